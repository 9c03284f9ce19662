/*
 * Sends all ad logs under the one "DuAd" tag, with the caller's tag as a prefix: d("Reward", "x")
 * logs "Reward: x". Debug and info lines print only when that tag is loggable at DEBUG. Error
 * lines print every time.
 */
package com.duapps.ad.base;

import android.util.Log;

/**
 * Ad logs, on when the "DuAd" tag is loggable at DEBUG.
 */
public class LogHelper {
    private static final String TAG = "DuAd";

    public static boolean isLogEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void d(String tag, String msg) {
        if (isLogEnabled()) {
            Log.d(TAG, tag + ": " + msg);
        }
    }

    public static void d(String tag, String msg, Throwable t) {
        if (isLogEnabled()) {
            Log.d(TAG, tag + ": " + msg, t);
        }
    }

    public static void i(String tag, String msg) {
        if (isLogEnabled()) {
            Log.i(TAG, tag + ": " + msg);
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(TAG, tag + ": " + msg, t);
    }
}
