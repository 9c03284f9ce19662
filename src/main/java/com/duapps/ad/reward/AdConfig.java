package com.duapps.ad.reward;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONStringer;

import java.util.HashMap;
import java.util.Map;

/**
 * What DuVideoAdSDK.init sets for the reward code.
 */
public class AdConfig {
    public interface ClickListener {
        void onClick(int sid, String channel);
    }

    /**
     * Null until init. The test-device id and the pull reports read it.
     */
    public static Context appContext;
    /** Told when a user clicks a rewarded video; set by the host. */
    public static ClickListener clickListener;
    private static final Map<Integer, String> placementIds = new HashMap<Integer, String>();

    /**
     * Replaces the whole map, so a sid missing from ids has no placement afterwards.
     */
    public static synchronized void setPlacementIds(Map<Integer, String> ids) {
        placementIds.clear();
        placementIds.putAll(ids);
    }

    /** The channel placement of the sid, null when none is set. */
    public static synchronized String getPlacementId(int sid) {
        return placementIds.get(sid);
    }

    /** Reports that a channel name this SDK does not know was asked for. */
    static void reportUnsupported() {
        try {
            // Unlike the other reward reports, this one carries no sid, only the key and the time.
            AdReportUtils.reportEvent(appContext, new JSONStringer().object().key("key").value("unsupport")
                    .key("ts").value(System.currentTimeMillis()).endObject().toString());
        } catch (JSONException e) {
            // A report that cannot be built is only logged, and the caller is not told.
            AdLog.d("unsupport report failed: " + e);
        }
    }
}
