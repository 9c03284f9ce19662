/*
 * Small device and package queries for the ad code. They tell whether a network is connected,
 * whether a package is installed, a dimension resource in pixels, and which browser packages to
 * try when opening an ad. Each is read from the given Context's system services, package manager
 * or resources.
 */
package com.duapps.ad.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class CommonUtils {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline; neither
        // throws.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int getDimensionPixelSize(Context context, int resId) {
        return context.getResources().getDimensionPixelSize(resId);
    }

    /** The browsers to open ads with, best first: the default browser, then Chrome and the stock one. */
    public static List<String> getPreferredBrowsers(Context context) {
        List<String> browsers = new ArrayList<String>();
        ResolveInfo def = context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), PackageManager.MATCH_DEFAULT_ONLY);
        // A match in the "android" package is the system's own chooser, not a browser, so it is
        // left out.
        if (def != null && def.activityInfo != null && !"android".equals(def.activityInfo.packageName)) {
            browsers.add(def.activityInfo.packageName);
        }
        // Chrome and the stock browser are appended whether or not they are installed, and even
        // when one of them is already the default. Callers must check installation themselves.
        browsers.add("com.android.chrome");
        browsers.add("com.android.browser");
        return browsers;
    }
}
