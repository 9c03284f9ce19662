package com.duapps.ad.stats;

import android.content.Context;
import android.text.TextUtils;

import com.duapps.ad.base.LogHelper;

import org.json.JSONException;
import org.json.JSONStringer;

public class c_2 {
    /** The outcome of an ad request: the HTTP status or a negative local code, and its cost. */
    public static void a(Context context, int pid, int code, long costMs, String logId) {
        try {
            JSONStringer js = new JSONStringer().object().key("key").value("srv").key("sid").value(pid)
                    .key("co").value(code).key("tsi").value(costMs).key("ts").value(System.currentTimeMillis());
            if (!TextUtils.isEmpty(logId)) {
                js.key("logid").value(logId);
            }
            ToolStatsCore.getInstance(context).reportEvent("native", js.endObject().toString(), 1);
        } catch (JSONException e) {
            LogHelper.e("c_2", "create report content failed.", e);
        }
    }

    /** A Play link as given and as opened. */
    public static void a(Context context, h_2 st, String url, String filteredUrl) {
        try {
            String js = new JSONStringer().object().key("key").value("gpurl").key("sid").value(st.b)
                    .key("id").value(st.c()).key("url").value(url).key("furl").value(filteredUrl)
                    .key("ts").value(System.currentTimeMillis()).endObject().toString();
            ToolStatsCore.getInstance(context).reportEvent(st.c, js, 0);
        } catch (JSONException e) {
            LogHelper.e("c_2", "create report content failed.", e);
        }
    }
}
