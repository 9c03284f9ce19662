package com.duapps.ad.base;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The request token: made once per installation and kept.
 */
public class n {
    private final SharedPreferences prefs;

    private n(Context context) {
        prefs = context.getSharedPreferences("du_ad_token", Context.MODE_PRIVATE);
    }

    public static n a(Context context) {
        return new n(context.getApplicationContext());
    }

    public String a() {
        synchronized (n.class) {
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).apply();
            }
            return token;
        }
    }
}
