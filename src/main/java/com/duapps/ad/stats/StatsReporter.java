package com.duapps.ad.stats;

import android.content.Context;

import com.duapps.ad.base.LogHelper;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Reports of the ad cache.
 */
public class StatsReporter {
    /** The server answered with no ad for the pid. */
    public static void reportEmptyResult(Context context, int pid) {
        report(context, new String[]{"key", "empty"}, pid);
    }

    /** Whether a load found a valid ad in the cache: result "OK" or "FAIL". */
    public static void reportCacheResult(Context context, String result, int pid) {
        report(context, new String[]{"key", "cache", "result", result}, pid);
    }

    private static void report(Context context, String[] pairs, int pid) {
        try {
            JSONStringer js = new JSONStringer().object();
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
