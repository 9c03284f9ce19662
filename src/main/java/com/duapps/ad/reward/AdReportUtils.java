/*
 * Builds small JSON events for the rewarded video channels and sends each through ToolStatsCore
 * under the "video" category. Every event carries a key naming the channel and event kind, the
 * sid, optional name-value fields and a millisecond timestamp. The per-channel methods only choose
 * the key and the fields.
 */
package com.duapps.ad.reward;

import android.content.Context;

import com.duapps.ad.stats.ToolStatsCore;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Reports of the rewarded video channels. A show state is 0 show asked, 1 started, 2 closed with
 * the reward, 3 closed without; a pull is a load's result code (200 loaded) and time in ms (-1 on
 * failure).
 */
public class AdReportUtils {
    public static void reportEvent(Context context, String json) {
        ToolStatsCore.getInstance(context).reportEvent("video", json, 1);
    }

    /** Reports key and sid with the name-value pairs. */
    private static void report(Context context, String key, int sid, Object... pairs) {
        // The pairs alternate name and value. For example, reportUnityClose(ctx, 3, true, 1200)
        // passes "rw", true, "stay", 1200 and yields
        // {"key":"unity_close","sid":3,"rw":true,"stay":1200,"ts":...}.
        try {
            JSONStringer js = new JSONStringer().object().key("key").value(key).key("sid").value(sid);
            // Names must be Strings and come in whole pairs. An odd count fails on the last
            // value's index, and neither that nor a cast failure is caught here.
            for (int i = 0; i < pairs.length; i += 2) {
                js.key((String) pairs[i]).value(pairs[i + 1]);
            }
            // "ts" is written last, after all caller fields.
            reportEvent(context, js.key("ts").value(System.currentTimeMillis()).endObject().toString());
        } catch (JSONException e) {
            // A JSONException, for example from a NaN or infinite number, drops the whole event
            // and only logs it.
            AdLog.d("report " + key + " failed: " + e);
        }
    }

    public static void reportAdmob(Context context, int sid, int state) {
        report(context, "admobv", sid, "st", state);
    }

    public static void reportFacebook(Context context, int sid, int state) {
        report(context, "facebook", sid, "st", state);
    }

    public static void reportUnity(Context context, int sid, int state) {
        report(context, "unity", sid, "st", state);
    }

    public static void reportIronSource(Context context, int sid, int state) {
        report(context, "ironsource", sid, "st", state);
    }

    public static void reportApplovin(Context context, int sid, int state) {
        report(context, "applovinvideo", sid, "st", state);
    }

    public static void reportVungle(Context context, int sid, int state) {
        report(context, "vungle", sid, "st", state);
    }

    public static void reportIntowow(Context context, int sid, int state) {
        report(context, "intowow", sid, "st", state);
    }

    /**
     * The pull reports take their context from AdConfig.appContext at call time, not from the
     * caller. The interval is the load time in ms, or -1 on failure.
     */
    public static void reportFacebookPull(int sid, int code, long interval) {
        report(AdConfig.appContext, "facebook_pull", sid, "co", code, "tsi", interval);
    }

    public static void reportApplovinPull(int sid, int code, long interval) {
        report(AdConfig.appContext, "applovinvideo_pull", sid, "co", code, "tsi", interval);
    }

    /**
     * The Unity and IronSource pulls carry only the result code, with no load time.
     */
    public static void reportUnityPull(Context context, int sid, int code) {
        report(context, "unity_pull", sid, "co", code);
    }

    public static void reportIronSourcePull(Context context, int sid, int code) {
        report(context, "ironsource_pull", sid, "co", code);
    }

    public static void reportFacebookClose(Context context, int sid, boolean rewarded) {
        report(context, "facebook_close", sid, "rw", rewarded);
    }

    public static void reportApplovinClose(Context context, int sid, boolean rewarded) {
        report(context, "applovinvideo_close", sid, "rw", rewarded);
    }

    /**
     * stayTime is passed through as given, and its unit is the caller's.
     */
    public static void reportUnityClose(Context context, int sid, boolean rewarded, long stayTime) {
        report(context, "unity_close", sid, "rw", rewarded, "stay", stayTime);
    }

    public static void reportIronSourceClose(Context context, int sid, boolean rewarded, long stayTime) {
        report(context, "ironsource_close", sid, "rw", rewarded, "stay", stayTime);
    }

    /** The user left the app from the channel's video, by a click. */
    public static void reportLeftApplication(Context context, String channel, int sid) {
        // The key is the channel plus "_click", so "facebook" gives "facebook_click". The event
        // has no fields besides sid and ts.
        report(context, channel + "_click", sid);
    }
}
