package com.applovin.sdk;

import adsdk.FakeVideoAd;

/**
 * Stand-in for AppLovin's rewarded video listener (see adsdk.FakeVideoAd).
 */
public interface AppLovinAdListener extends FakeVideoAd.Events {
}
