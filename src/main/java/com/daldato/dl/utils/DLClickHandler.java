package com.daldato.dl.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.daldato.common.toolbox.R;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.s;
import com.duapps.ad.stats.c_2;
import com.duapps.ad.stats.f_2;
import com.duapps.ad.stats.h_2;
import com.duapps.ad.stats.j;

import java.util.List;

/**
 * Dl Click Handler Helper
 *
 */
public class DLClickHandler extends f_2 {

    public DLClickHandler(Context context) {
        super(context);
    }

    @Override
    protected void a(h_2 st, String url) {
        // Handles a click at most once per instance; later calls return without opening anything
        // or reporting.
        if (f) {
            LogHelper.d(d, "Has already report");
            return;
        }

        f = true;

        if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PackageManager pm = a.getPackageManager();
            String packageName = null;

            // With no activity able to open the url, a toast is shown and the click is reported as
            // a toast event.
            if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d(d, "Goto browser failed.");
                }

                a(R.string.duapps_ad_no_browser_play);

                LogHelper.d(d, "No browser or Google Play installed");
                DLReportHelper.reportClick2Toast(a, st);
                return;
            } else {
                // Find out browsers that system has.
                List<ResolveInfo> resolveInfoList =
                        pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                // Get the most suitable browser
                for (String browser : s.b(a)) {
                    for (ResolveInfo actInfo : resolveInfoList) {
                        LogHelper.d(d,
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

                if (packageName == null) {
                    // If none of the preferred browsers match, the first resolved activity is
                    // used; the list is non-empty because resolveActivity succeeded.
                    packageName = resolveInfoList.get(0).activityInfo.packageName;
                }

                intent.setPackage(packageName);
            }
            if (LogHelper.isLogEnabled()) {
                LogHelper.d(d, "Goto browser");
            }

            // Add session for custom tabs
            intent.putExtra("android.support.customtabs.extra.SESSION", a.getPackageName());
            intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
            a.startActivity(intent);

            DLReportHelper.reportClick2Browser(a, st);
        } else {
            if (LogHelper.isLogEnabled()) {
                LogHelper.d(d, "startBrowser: url is null");
            }

            DLReportHelper.reportClick2Toast(a, st);
            LogHelper.d(d, "Please check you network and try again.");
        }
    }

    @Override
    public void startGooglePlay(final h_2 st, String url) {
        // As on the browser path, a click is handled at most once per instance.
        if (f) {
            LogHelper.d(d, "Has already reported");
            return;
        }

        f = true;

        Uri uri = Uri.parse(url);
        try {
            // If filtering throws, the original parsed url is kept and the exception with its
            // stack is reported.
            uri = filterUri(st.b(), url); // 过滤和修改uri
        } catch (Exception e) {
            StringBuilder data = new StringBuilder();

            data.append(e.getMessage());

            for (StackTraceElement ste : e.getStackTrace()) {
                data.append(',');
                data.append(ste);
            }

            // Report the filter failure
            j.a(a, st, data.toString());
        }

        // Report the original uri and the filtered uri
        c_2.a(a, st, url, uri.toString());

        // Launch Google Play
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Pins the intent to the Play Store app; startActivity throws if it is absent.
        intent.setPackage("com.android.vending");

        try {
            if (LogHelper.isLogEnabled()) {
                LogHelper.d(d, "Goto Play");
            }

            a.startActivity(intent);

            DLReportHelper.reportClick2Play(a, st);
        } catch (Exception e) {
            if (LogHelper.isLogEnabled()) {
                LogHelper.d(d, "Goto Play failed:", e);
            }
            // The flag is reset so the browser fallback is not rejected as an already handled
            // click.
            f = false;
            a(st, url);
        }
    }
}
