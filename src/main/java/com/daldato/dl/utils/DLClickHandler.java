/*
 * Overrides two launch paths of ClickHandler for this ad. One opens the url in a browser,
 * preferring a known browser that is installed. The other opens the url in the Play Store and
 * falls back to the browser path if that launch throws. Both check and set the inherited handled
 * flag, so an instance acts on one launch, and each outcome is reported as a browser, Play or
 * toast click.
 */
package com.daldato.dl.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.daldato.common.toolbox.R;
import com.duapps.ad.base.CommonUtils;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.stats.AdStatusData;
import com.duapps.ad.stats.ClickHandler;
import com.duapps.ad.stats.StatsReporter;

import java.util.List;

/**
 * Dl Click Handler Helper
 *
 */
public class DLClickHandler extends ClickHandler {

    public DLClickHandler(Context context) {
        super(context);
    }

    @Override
    protected void startBrowser(AdStatusData st, String url) {
        // The first launch wins; later calls on the same instance return without opening or
        // reporting anything.
        if (handled) {
            LogHelper.d(tag, "Has already report");
            return;
        }

        handled = true;

        if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PackageManager pm = context.getPackageManager();
            String packageName = null;

            // When no activity resolves the VIEW intent, the user gets a toast and a toast event
            // is reported instead of a browser event.
            if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d(tag, "Goto browser failed.");
                }

                showToast(R.string.duapps_ad_no_browser_play);

                LogHelper.d(tag, "No browser or Google Play installed");
                DLReportHelper.reportClick2Toast(context, st);
                return;
            } else {
                // Find out browsers that system has.
                List<ResolveInfo> resolveInfoList =
                        pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                // Get the most suitable browser
                for (String browser : CommonUtils.getPreferredBrowsers(context)) {
                    // The outer loop walks the preferred list in order, so the earliest preferred
                    // package that handles the intent wins; with preferences A then B and only B
                    // able to handle it, B is chosen.
                    for (ResolveInfo actInfo : resolveInfoList) {
                        LogHelper.d(tag,
                                "for loop browser : " + browser + ", actInfo.packageName : "
                                                + actInfo.activityInfo.packageName);
                        if (browser.equals(actInfo.activityInfo.packageName)) {
                            packageName = browser;
                            break;
                        }
                    }

                    if (packageName != null) {
                        break;
                    }
                }

                // With no preferred match, the first resolved activity's package is used.
                if (packageName == null) {
                    packageName = resolveInfoList.get(0).activityInfo.packageName;
                }

                // Pinning the package sends the intent straight to that app instead of a chooser.
                intent.setPackage(packageName);
            }
            if (LogHelper.isLogEnabled()) {
                LogHelper.d(tag, "Goto browser");
            }

            // Add session for custom tabs
            intent.putExtra("android.support.customtabs.extra.SESSION", context.getPackageName());
            intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
            context.startActivity(intent);

            DLReportHelper.reportClick2Browser(context, st);
        } else {
            if (LogHelper.isLogEnabled()) {
                LogHelper.d(tag, "startBrowser: url is null");
            }

            // A null url is counted as a toast outcome, though no toast is shown on this path.
            DLReportHelper.reportClick2Toast(context, st);
            LogHelper.d(tag, "Please check you network and try again.");
        }
    }

    @Override
    public void startGooglePlay(final AdStatusData st, String url) {
        // As on the browser path, a click is handled at most once per instance.
        if (handled) {
            LogHelper.d(tag, "Has already reported");
            return;
        }

        handled = true;

        // The parsed original is kept as a fallback: if filterUri throws, this uri is launched and
        // the failure is reported, as the message followed by the stack frames joined with commas.
        Uri uri = Uri.parse(url);
        try {
            uri = filterUri(st.getPkg(), url); // 过滤和修改uri
        } catch (Exception e) {
            StringBuilder data = new StringBuilder();

            data.append(e.getMessage());

            for (StackTraceElement ste : e.getStackTrace()) {
                data.append(',');
                data.append(ste);
            }

            // Report the filter failure
            StatsReporter.reportPlayUrlFilterFailure(context, st, data.toString());
        }

        // Report the original uri and the filtered uri
        StatsReporter.reportPlayUrl(context, st, url, uri.toString());

        // Launch Google Play
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The package restriction means startActivity throws when the Play Store app cannot take
        // the intent, which leads to the browser fallback below.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.vending");

        try {
            if (LogHelper.isLogEnabled()) {
                LogHelper.d(tag, "Goto Play");
            }

            context.startActivity(intent);

            DLReportHelper.reportClick2Play(context, st);
        } catch (Exception e) {
            if (LogHelper.isLogEnabled()) {
                LogHelper.d(tag, "Goto Play failed:", e);
            }
            // The flag is cleared first because startBrowser returns early when it is set; the
            // browser receives the original url, not the filtered uri.
            handled = false;
            startBrowser(st, url);
        }
    }
}
