package com.ironsource.mediationsdk;

import android.content.Context;

import adsdk.FakeVideoAd;

/**
 * Stand-in for IronSource's rewarded video, an ad service no registry here serves: it plays nothing real
 * (see adsdk.FakeVideoAd).
 */
public class IronSourceVideoAd extends FakeVideoAd {
    public IronSourceVideoAd(Context context, String placementId) {
    }
}
