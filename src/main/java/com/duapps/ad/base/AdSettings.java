package com.duapps.ad.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * The ad settings of this installation, in the "du_ad_settings" preferences.
 */
public class AdSettings {
    /** A user counts as new for a day after the app's install. */
    private static final long NEW_USER_MS = 24L * 60 * 60 * 1000;
    private final Context context;
    private final SharedPreferences prefs;

    private AdSettings(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("du_ad_settings", Context.MODE_PRIVATE);
    }

    /**
     * Each call makes a new instance over the same preferences. Using the application context
     * keeps an activity from being held.
     */
    public static AdSettings getInstance(Context context) {
        return new AdSettings(context.getApplicationContext());
    }

    /** Report level: 0 reports nothing, 1 shows and clicks, 2 everything. */
    public int getReportLevel() {
        // Until a level is stored, the default 2 reports everything.
        return prefs.getInt("report_level", 2);
    }

    /** The "pk" request value; the app's package unless set. */
    public String getPk() {
        return prefs.getString("pk", context.getPackageName());
    }

    /** The server's relative time stored for the pid, 0 when none. */
    public long getRelativeTime(int pid) {
        // Stored per pid under "rt_<pid>", e.g. "rt_12" for pid 12.
        return prefs.getLong("rt_" + pid, 0);
    }

    public void setRelativeTime(int pid, long relativeTime) {
        // apply writes in the background, but a read right after already sees the new value.
        prefs.edit().putLong("rt_" + pid, relativeTime).apply();
    }

    public boolean isNewUser() {
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            // New for 24 h after the first install, e.g. installed at 10:00, new until 10:00 the
            // next day.
            return System.currentTimeMillis() - installed < NEW_USER_MS;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found counts as not new.
            return false;
        }
    }
}
