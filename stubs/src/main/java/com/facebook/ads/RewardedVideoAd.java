package com.facebook.ads;

import android.content.Context;

import adsdk.FakeVideoAd;

/**
 * Stand-in for Facebook's rewarded video, an ad service no registry here serves: it plays nothing real
 * (see adsdk.FakeVideoAd).
 */
public class RewardedVideoAd extends FakeVideoAd {
    /**
     * Context and placement id are ignored in this stub, unlike Facebook's, which loads for that
     * placement.
     */
    public RewardedVideoAd(Context context, String placementId) {
    }
}
