package com.vungle.publisher;

import android.content.Context;

import adsdk.FakeVideoAd;

/**
 * Stand-in for Vungle's rewarded video, an ad service no registry here serves: it plays nothing real
 * (see adsdk.FakeVideoAd).
 */
public class VungleVideoAd extends FakeVideoAd {
    public VungleVideoAd(Context context, String placementId) {
    }
}
