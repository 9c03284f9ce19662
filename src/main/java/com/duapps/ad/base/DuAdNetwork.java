package com.duapps.ad.base;

import android.provider.Settings;

import com.daldato.library.dxbase.DXBHashUtils;
import com.duapps.ad.reward.AdConfig;

import java.util.Locale;

/**
 * The ad SDK's network entry; the reward code only looks its methods up by reflection.
 */
public class DuAdNetwork {
    /**
     * This device's AdMob test-device id: the MD5 of its ANDROID_ID in upper-case hex, as AdMob
     * prints it for addTestDevice; null before DuVideoAdSDK.init.
     */
    public static String getAdmobTestDeviceId() {
        // appContext is set by init. Before that there is no content resolver to read ANDROID_ID
        // with.
        if (AdConfig.appContext == null) {
            return null;
        }
        String androidId = Settings.Secure.getString(AdConfig.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Locale.US keeps the upper-case hex the same under any default locale, e.g. Turkish.
        return androidId == null ? null : DXBHashUtils.getStringMD5(androidId).toUpperCase(Locale.US);
    }
}
