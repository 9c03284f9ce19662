package com.ironsource.mediationsdk.sdk;

import adsdk.FakeVideoAd;

/**
 * Stand-in for IronSource's rewarded video listener (see adsdk.FakeVideoAd).
 */
public interface RewardedVideoListener extends FakeVideoAd.Events {
}
