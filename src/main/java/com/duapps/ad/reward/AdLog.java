/*
 * Debug logging for the reward code through LogHelper, under the tag "Reward" unless the caller
 * gives one.
 */
package com.duapps.ad.reward;

import com.duapps.ad.base.LogHelper;

public class AdLog {
    public static void d(String msg) {
        LogHelper.d("Reward", msg);
    }

    public static void d(String tag, String msg) {
        LogHelper.d(tag, msg);
    }
}
