package com.vungle.publisher;

import adsdk.FakeVideoAd;

/**
 * Stand-in for Vungle's rewarded video listener (see adsdk.FakeVideoAd).
 */
public interface VungleAdEventListener extends FakeVideoAd.Events {
}
