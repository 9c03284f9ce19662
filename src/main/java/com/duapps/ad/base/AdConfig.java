package com.duapps.ad.base;

import android.content.Context;

/**
 * Remote ad configuration, kept in the "du_ad_settings" preferences.
 */
public class AdConfig {
    private final Context context;

    private AdConfig(Context context) {
        this.context = context;
    }

    public static AdConfig getInstance(Context context) {
        // A new object on each call holding the application context; the state lives in the
        // preferences.
        return new AdConfig(context.getApplicationContext());
    }

    /** The remote switch; on unless the server turned it off. */
    public boolean isSwitchOn() {
        // True when the key was never written.
        return context.getSharedPreferences("du_ad_settings", Context.MODE_PRIVATE).getBoolean("switch_on", true);
    }
}
