package com.applovin.sdk;

import android.content.Context;

import adsdk.FakeVideoAd;

/**
 * Stand-in for AppLovin's rewarded video, an ad service no registry here serves: it plays nothing real
 * (see adsdk.FakeVideoAd).
 */
public class AppLovinSdk extends FakeVideoAd {
    public AppLovinSdk(Context context, String placementId) {
    }
}
