/*
 * Reads and writes the show-control values of the two ad types as individual keys in one private
 * preferences file. Interstitial keys start with "is_" and video keys with "vd_". The interstitial
 * has a second set, with "_no_ad" keys, kept apart from the first. Only the new-user flags, show
 * counts and show times have setters here; the rest only read, and fall back to their defaults
 * when nothing stored them. The counters are not changed atomically: callers read a value, change
 * it and write it back.
 */
package com.daldato.dl.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the interstitial (DLIs) and video (DLVd) ads, in the "dl_ad_settings" preferences.
 * What no code writes (pid, switch mode, show total, interval) reads with defaults that let an ad
 * show: pid 0, switch mode 3 (every user), total 0 (no cap), interval 0.
 */
public class SharedPreUtils {
    /**
     * Each call looks up the same named preferences file, so every reader sees what any setter
     * stored.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("dl_ad_settings", Context.MODE_PRIVATE);
    }

    private static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    private static void setInt(Context context, String key, int value) {
        // apply() saves asynchronously. A getter called right after still returns the new value,
        // because the in-memory preferences update at once.
        prefs(context).edit().putInt(key, value).apply();
    }

    private static long getTime(Context context, String key) {
        // 0 means the time was never stored.
        return prefs(context).getLong(key, 0);
    }

    private static void setTimeNow(Context context, String key) {
        // Wall-clock milliseconds, so a change to the device clock moves the stored time with it.
        prefs(context).edit().putLong(key, System.currentTimeMillis()).apply();
    }

    public static int getDLIsPid(Context context) {
        return getInt(context, "is_pid", 0);
    }

    public static int getDLIsSwitch(Context context) {
        // Default 3 when never stored. The switch-no-ad and video switch getters use the same
        // default.
        return getInt(context, "is_switch", 3);
    }

    public static int getDLIsSwitchNoAd(Context context) {
        return getInt(context, "is_switch_no_ad", 3);
    }

    public static int getDLIsNewUser(Context context) {
        // 0 until setDLIsNewUser stores another value.
        return getInt(context, "is_new_user", 0);
    }

    public static void setDLIsNewUser(Context context, int value) {
        setInt(context, "is_new_user", value);
    }

    public static int getDLIsNewUserNoAd(Context context) {
        return getInt(context, "is_new_user_no_ad", 0);
    }

    public static void setDLIsNewUserNoAd(Context context, int value) {
        setInt(context, "is_new_user_no_ad", value);
    }

    public static int getDLIsShowTotal(Context context) {
        // Default 0, which the class notes treat as no cap on the number of shows.
        return getInt(context, "is_show_total", 0);
    }

    public static int getDLIsShowTotalNoAd(Context context) {
        return getInt(context, "is_show_total_no_ad", 0);
    }

    public static int getDLIsShowNum(Context context) {
        // The stored show count. It starts at 0 and changes only through setDLIsShowNum.
        return getInt(context, "is_show_num", 0);
    }

    public static void setDLIsShowNum(Context context, int value) {
        setInt(context, "is_show_num", value);
    }

    public static int getDLIsShowNumNoAd(Context context) {
        return getInt(context, "is_show_num_no_ad", 0);
    }

    public static void setDLIsShowNumNoAd(Context context, int value) {
        setInt(context, "is_show_num_no_ad", value);
    }

    public static long getDLIsShowTime(Context context) {
        return getTime(context, "is_show_time");
    }

    /** Stores now as the last show time. */
    public static void setDLIsShowTime(Context context) {
        setTimeNow(context, "is_show_time");
    }

    public static long getDLIsShowTimeNoAd(Context context) {
        return getTime(context, "is_show_time_no_ad");
    }

    public static void setDLIsShowTimeNoAd(Context context) {
        setTimeNow(context, "is_show_time_no_ad");
    }

    /** Milliseconds that must pass between two shows. */
    public static int getDLIsTimeInterval(Context context) {
        return getInt(context, "is_time_interval", 0);
    }

    public static int getDLIsTimeIntervalNoAd(Context context) {
        // Same unit as getDLIsTimeInterval, but kept under its own key.
        return getInt(context, "is_time_interval_no_ad", 0);
    }

    public static int getDLVdPid(Context context) {
        // The video ad's pid, default 0, read from its own "vd_" key.
        return getInt(context, "vd_pid", 0);
    }

    public static int getDLVdSwitch(Context context) {
        return getInt(context, "vd_switch", 3);
    }

    public static int getDLVdNewUser(Context context) {
        return getInt(context, "vd_new_user", 0);
    }

    public static void setDLVdNewUser(Context context, int value) {
        setInt(context, "vd_new_user", value);
    }

    public static int getDLVdShowTotal(Context context) {
        return getInt(context, "vd_show_total", 0);
    }

    public static int getDLVdShowNum(Context context) {
        return getInt(context, "vd_show_num", 0);
    }

    public static void setDLVdShowNum(Context context, int value) {
        setInt(context, "vd_show_num", value);
    }

    public static long getDLVdShowTime(Context context) {
        return getTime(context, "vd_show_time");
    }

    public static void setDLVdShowTime(Context context) {
        setTimeNow(context, "vd_show_time");
    }

    public static int getDLVdTimeInterval(Context context) {
        // Default 0. Milliseconds, as with the interstitial interval.
        return getInt(context, "vd_time_interval", 0);
    }
}
