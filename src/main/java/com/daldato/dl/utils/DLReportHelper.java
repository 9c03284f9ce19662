/*
 * Builds JSON event records for the video ad and passes them to ToolStatsCore.reportEvent. Each
 * method first compares the configured report level with its threshold and returns early when the
 * level is too low. The object always carries the event key, slot id, ad package, ad id and a
 * timestamp, plus a log id when one is present. JSON errors are only logged. Show events file
 * under the ad's sType with ids as a one-element array, close and install events file under
 * behavior, and click events file under the status data's sType with 0 rather than 1 as the last
 * argument.
 */
package com.daldato.dl.utils;

import android.content.Context;
import android.text.TextUtils;

import com.daldato.dl.ad.base.AdData;
import com.duapps.ad.base.AdSettings;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.stats.ToolStatsCore;
import com.duapps.ad.stats.AdStatusData;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 统计上报
 *
 */
public class DLReportHelper {

    private DLReportHelper() {

    }

    /**
     * DL Video report Show event
     *
     * @param reason 未展示原因，0 表示已展示
     */
    public static void reportShow(final Context context, final AdData data, int reason) {
        // Each report is skipped when the level from getReportLevel() is below its threshold: 1 for
        // show, invoke and click events, 2 for close and installed events.
        if (1 > AdSettings.getInstance(context).getReportLevel()) {
            return;
        }
        ToolStatsCore core = ToolStatsCore.getInstance(context);

        // The fail field carries the caller's reason; VideoAdControler passes 0 when shown, 1 for
        // the first new-user pass, 2 for the interval, 3 for the count cap and 5 for a non-target
        // user.
        try {
            // key:show
            final JSONStringer js = new JSONStringer().object().key("key").value("show")
                    .key("sid")
                    .value(data.getsId()).key("adpkg").value(data.getPkg()).key("fail")
                    .value(reason).key("ids").array().value(data.getId()).endArray()
                    .key("ts").value(System.currentTimeMillis());

            // 添加 log id
            if (!TextUtils.isEmpty(data.getLogId())) {
                // A null or empty log id is left out rather than written as an empty value.
                js.key("logid").value(data.getLogId());
            }
            js.endObject();
            core.reportEvent(data.getsType(), js.toString(), 1);
        } catch (JSONException e) {
            if (LogHelper.isLogEnabled()) {
                LogHelper.d("ToolStatsHelper", "create report content failed.", e);
            }
        }
    }

    /**
     * DL Video report invokeShow event
     */
    public static void reportInvokeShow(final Context context, final AdData data) {
        // VideoAdControler sends this on every show attempt before its strategy check, so
        // invoke_show counts attempts while show records each outcome.
        if (1 > AdSettings.getInstance(context).getReportLevel()) {
            return;
        }
        ToolStatsCore core = ToolStatsCore.getInstance(context);

        try {
            // key:invoke_show
            final JSONStringer js = new JSONStringer().object().key("key").value("invoke_show")
                    .key("sid").value(data.getsId()).key("adpkg").value(data.getPkg())
                    .key("ids").array().value(data.getId()).endArray()
                    .key("ts").value(System.currentTimeMillis());

            // 添加 log id
            if (!TextUtils.isEmpty(data.getLogId())) {
                js.key("logid").value(data.getLogId());
            }
            js.endObject();
            core.reportEvent(data.getsType(), js.toString(), 1);
        } catch (JSONException e) {
            if (LogHelper.isLogEnabled()) {
                LogHelper.d("ToolStatsHelper", "create report content failed.", e);
            }
        }
    }

    /**
     * DL Video report Click event
     */
    public static void reportClick(Context context, AdStatusData st) {
        // tctc is the click itself; tctb, tctp and tct record where it led: browser, Play Store or
        // toast.
        reportStats(context, "tctc", st);
    }

    /**
     * Shared builder for click events; it writes a single id, not an array like the AdData
     * methods.
     */
    private static void reportStats(Context context, String key, AdStatusData st) {
        if (1 > AdSettings.getInstance(context).getReportLevel()) {
            return;
        }
        ToolStatsCore core = ToolStatsCore.getInstance(context);

        try {
            final JSONStringer stringer = new JSONStringer()
                    .object()
                    .key("key").value(key)
                    .key("sid").value(st.sid)
                    .key("adpkg").value(st.getPkg())
                    .key("id").value(st.getId())
                    .key("ts").value(System.currentTimeMillis());
            if (!TextUtils.isEmpty(st.getLogId())) {
                stringer.key("logid").value(st.getLogId());
            }
            if (key.equals("tctp")) {
                // Only Play Store events carry directgp, taken from the status data.
                stringer.key("directgp").value(st.isDirectToPlay());
            }
            stringer.endObject();

            core.reportEvent(st.sType, stringer.toString(), 0);
        } catch (JSONException e) {
            if (LogHelper.isLogEnabled()) {
                LogHelper.d("ToolStatsHelper", "create report content failed.", e);
            }
        }
    }

    /**
     * DL Video report Cick to Browser event
     */
    public static void reportClick2Browser(Context context, AdStatusData st) {
        reportStats(context, "tctb", st);
    }

    /**
     * DL Video report Click to Google Play event
     */
    public static void reportClick2Play(Context context, AdStatusData st) {
        reportStats(context, "tctp", st);
    }

    /**
     * DL Video report Click to toast event
     */
    public static void reportClick2Toast(Context context, AdStatusData st) {
        reportStats(context, "tct", st);
    }

    /**
     * DL Video report close button event
     */
    public static void reportClose(Context context, AdData data) {
        // A null context returns before AdSettings is read.
        if (context == null) {
            return;
        }
        if (2 > AdSettings.getInstance(context).getReportLevel()) {
            return;
        }
        ToolStatsCore core = ToolStatsCore.getInstance(context);

        try {
            // 通用上报
            final JSONStringer js = new JSONStringer().object().key("key").value("clz")
                    .key("sid").value(data.getsId()).key("adpkg").value(data.getPkg())
                    .key("id").value(data.getId()).key("ts").value(System.currentTimeMillis());

            if (!TextUtils.isEmpty(data.getLogId())) {// 添加 log id
                js.key("logid").value(data.getLogId());
            }
            js.endObject();
            // Filed under the fixed category behavior rather than the ad's sType.
            core.reportEvent("behavior", js.toString(), 1);
        } catch (JSONException e) {
            if (LogHelper.isLogEnabled()) {
                LogHelper.d("ToolStatsHelper", "create report content failed.", e);
            }
        }

    }

    /**
     * DL Video report app install button event
     */
    public static void reportIsInstalled(Context context, AdData data) {

        if (context == null) {
            return;
        }

        if (2 > AdSettings.getInstance(context).getReportLevel()) {
            return;
        }

        ToolStatsCore core = ToolStatsCore.getInstance(context);

        try {
            // 通用上报
            final JSONStringer js =
                    new JSONStringer().object().key("key").value("is_installed").key("sid")
                            .value(data.getsId()).key("adpkg").value(data.getPkg()).key("id")
                            .value(data.getId()).key("ts").value(System.currentTimeMillis());

            // 添加 log id
            if (!TextUtils.isEmpty(data.getLogId())) {
                js.key("logid").value(data.getLogId());
            }
            js.endObject();
            // Same shape and category as the close event; only the key differs.
            core.reportEvent("behavior", js.toString(), 1);
        } catch (JSONException e) {
            if (LogHelper.isLogEnabled()) {
                LogHelper.d("ToolStatsHelper", "create report content failed.", e);
            }
        }

    }

}
