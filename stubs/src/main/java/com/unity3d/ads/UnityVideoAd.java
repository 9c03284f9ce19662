package com.unity3d.ads;

import android.content.Context;

import adsdk.FakeVideoAd;

/**
 * Stand-in for Unity's rewarded video, an ad service no registry here serves: it plays nothing real
 * (see adsdk.FakeVideoAd).
 */
public class UnityVideoAd extends FakeVideoAd {
    public UnityVideoAd(Context context, String placementId) {
    }
}
