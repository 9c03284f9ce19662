package com.unity3d.ads;

import adsdk.FakeVideoAd;

/**
 * Stand-in for Unity's rewarded video listener (see adsdk.FakeVideoAd).
 */
public interface IUnityAdsListener extends FakeVideoAd.Events {
}
