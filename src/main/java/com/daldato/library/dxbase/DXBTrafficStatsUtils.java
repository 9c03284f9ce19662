/*
 * Tags, then clears, the calling thread's network traffic for TrafficStats accounting.
 */
package com.daldato.library.dxbase;

import android.net.TrafficStats;

public class DXBTrafficStatsUtils {
    public static void setThreadStatsTag(int tag) {
        TrafficStats.setThreadStatsTag(tag);
    }

    public static void clearThreadStatsTag() {
        TrafficStats.clearThreadStatsTag();
    }
}
