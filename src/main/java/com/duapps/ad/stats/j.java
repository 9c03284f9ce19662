package com.duapps.ad.stats;

import android.content.Context;

import com.duapps.ad.base.LogHelper;

import org.json.JSONException;
import org.json.JSONStringer;

public class j {
    /** A Play link that could not be filtered, with the failure. */
    public static void a(Context context, h_2 st, String error) {
        try {
            String js = new JSONStringer().object().key("key").value("gpfail").key("sid").value(st.b)
                    .key("id").value(st.c()).key("err").value(error)
                    .key("ts").value(System.currentTimeMillis()).endObject().toString();
            ToolStatsCore.getInstance(context).reportEvent(st.c, js, 0);
        } catch (JSONException e) {
            LogHelper.e("j", "create report content failed.", e);
        }
    }
}
