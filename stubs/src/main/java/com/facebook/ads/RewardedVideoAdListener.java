package com.facebook.ads;

import adsdk.FakeVideoAd;

/**
 * Stand-in for Facebook's rewarded video listener (see adsdk.FakeVideoAd).
 */
public interface RewardedVideoAdListener extends FakeVideoAd.Events {
}
