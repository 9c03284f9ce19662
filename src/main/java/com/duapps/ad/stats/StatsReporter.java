package com.duapps.ad.stats;

import android.content.Context;
import android.text.TextUtils;

import com.duapps.ad.base.LogHelper;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Reports of the ad requests, the ad cache and Play links.
 */
public class StatsReporter {
    /** The server answered with no ad for the pid. */
    public static void reportEmptyResult(Context context, int pid) {
        // Sent as {"key":"empty","sid":pid,"ts":...}.
        report(context, new String[]{"key", "empty"}, pid);
    }

    /** Whether a load found a valid ad in the cache: result "OK" or "FAIL". */
    public static void reportCacheResult(Context context, String result, int pid) {
        // Sent as {"key":"cache","result":"OK","sid":pid,"ts":...}.
        report(context, new String[]{"key", "cache", "result", result}, pid);
    }

    /** The outcome of an ad request: the HTTP status or a negative local code, and its cost. */
    public static void reportRequestResult(Context context, int pid, int code, long costMs, String logId) {
        try {
            // The sid key holds the pid.
            JSONStringer js = new JSONStringer().object().key("key").value("srv").key("sid").value(pid)
                    .key("co").value(code).key("tsi").value(costMs).key("ts").value(System.currentTimeMillis());
            // logid is left out when there is none, rather than sent empty.
            if (!TextUtils.isEmpty(logId)) {
                js.key("logid").value(logId);
            }
            // Request reports go under type "native" at priority 1; the Play-link reports below
            // use the ad's sType at priority 0.
            ToolStatsCore.getInstance(context).reportEvent("native", js.endObject().toString(), 1);
        } catch (JSONException e) {
            LogHelper.e("StatsReporter", "create report content failed.", e);
        }
    }

    /** A Play link as given and as opened. */
    public static void reportPlayUrl(Context context, AdStatusData st, String url, String filteredUrl) {
        try {
            String js = new JSONStringer().object().key("key").value("gpurl").key("sid").value(st.sid)
                    .key("id").value(st.getId()).key("url").value(url).key("furl").value(filteredUrl)
                    .key("ts").value(System.currentTimeMillis()).endObject().toString();
            ToolStatsCore.getInstance(context).reportEvent(st.sType, js, 0);
        } catch (JSONException e) {
            LogHelper.e("StatsReporter", "create report content failed.", e);
        }
    }

    /** A Play link that could not be filtered, with the failure. */
    public static void reportPlayUrlFilterFailure(Context context, AdStatusData st, String error) {
        try {
            String js = new JSONStringer().object().key("key").value("gpfail").key("sid").value(st.sid)
                    .key("id").value(st.getId()).key("err").value(error)
                    .key("ts").value(System.currentTimeMillis()).endObject().toString();
            ToolStatsCore.getInstance(context).reportEvent(st.sType, js, 0);
        } catch (JSONException e) {
            LogHelper.e("StatsReporter", "create report content failed.", e);
        }
    }

    /**
     * pairs alternate key and value and must have even length; an odd length throws
     * ArrayIndexOutOfBoundsException. sid and ts are always added last.
     */
    private static void report(Context context, String[] pairs, int pid) {
        try {
            JSONStringer js = new JSONStringer().object();
            // Example: {"key","cache","result","FAIL"} with pid 7 gives
            // {"key":"cache","result":"FAIL","sid":7,"ts":...}.
            for (int i = 0; i < pairs.length; i += 2) {
                js.key(pairs[i]).value(pairs[i + 1]);
            }
            js.key("sid").value(pid).key("ts").value(System.currentTimeMillis()).endObject();
            ToolStatsCore.getInstance(context).reportEvent("native", js.toString(), 1);
        } catch (JSONException e) {
            LogHelper.e("StatsReporter", "create report content failed.", e);
        }
    }
}
