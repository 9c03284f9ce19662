/*
 * Writes debug and error logs under the single tag "DXBase".
 */
package com.daldato.library.dxbase;

import android.util.Log;

public class DXBLOG {
    private static final String TAG = "DXBase";

    public static void logD(String msg) {
        Log.d(TAG, msg);
    }

    public static void logE(String msg) {
        Log.e(TAG, msg);
    }

    public static void logE(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
