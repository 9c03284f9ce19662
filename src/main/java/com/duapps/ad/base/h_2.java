package com.duapps.ad.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * The ad settings of this installation, in the "du_ad_settings" preferences.
 */
public class h_2 {
    /** A user counts as new for a day after the app's install. */
    private static final long NEW_USER_MS = 24L * 60 * 60 * 1000;
    private final Context context;
    private final SharedPreferences prefs;

    private h_2(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("du_ad_settings", Context.MODE_PRIVATE);
    }

    public static h_2 a(Context context) {
        return new h_2(context.getApplicationContext());
    }

    /** Report level: 0 reports nothing, 1 shows and clicks, 2 everything. */
    public int j() {
        return prefs.getInt("report_level", 2);
    }

    /** The "pk" request value; the app's package unless set. */
    public String y() {
        return prefs.getString("pk", context.getPackageName());
    }

    /** The server's relative time stored for the pid, 0 when none. */
    public long m(int pid) {
        return prefs.getLong("rt_" + pid, 0);
    }

    public void a(int pid, long relativeTime) {
        prefs.edit().putLong("rt_" + pid, relativeTime).apply();
    }

    public boolean Q() {
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            return System.currentTimeMillis() - installed < NEW_USER_MS;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
