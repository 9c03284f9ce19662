/*
 * Hands out a random UUID token. It is created on the first request and kept in the "du_ad_token"
 * preferences, so later calls and later runs return the same value.
 */
package com.duapps.ad.base;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The request token: made once per installation and kept.
 */
public class TokenStore {
    private final SharedPreferences prefs;

    private TokenStore(Context context) {
        prefs = context.getSharedPreferences("du_ad_token", Context.MODE_PRIVATE);
    }

    public static TokenStore getInstance(Context context) {
        return new TokenStore(context.getApplicationContext());
    }

    public String getToken() {
        // The lock is on the class, not the instance, because getInstance makes a new object on
        // each call. Two threads must not each create a different token.
        synchronized (TokenStore.class) {
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).apply();
            }
            return token;
        }
    }
}
