package com.intowow.sdk;

import adsdk.FakeVideoAd;

/**
 * Stand-in for Intowow's rewarded video listener (see adsdk.FakeVideoAd).
 */
public interface RewardedVideoAdListener extends FakeVideoAd.Events {
}
