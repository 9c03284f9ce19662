package com.daldato.library.dxbase;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

/**
 * Network state of the running application; its callers pass no Context.
 */
public class DXBNetworkState {
    public static boolean isNetworkAvailable() {
        // A hidden platform call; it is null before the application exists, which reads as no
        // network.
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether a system proxy is set. */
    public static boolean isNeedProxy() {
        // True for any non-empty default proxy host.
        return !TextUtils.isEmpty(android.net.Proxy.getDefaultHost());
    }
}
