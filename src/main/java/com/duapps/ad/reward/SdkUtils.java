package com.duapps.ad.reward;

import android.content.Context;

import com.duapps.ad.base.CommonUtils;

public class SdkUtils {
    public static boolean isNetworkConnected(Context context) {
        return CommonUtils.isNetworkAvailable(context);
    }

    /** Whether a class of an optional SDK is on the classpath. */
    public static boolean isClassExist(String className) {
        try {
            // Passing false checks that the class is present without running its static
            // initializers.
            Class.forName(className, false, SdkUtils.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
