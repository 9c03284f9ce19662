package com.google.android.gms.ads.reward;

/**
 * Stand-in for AdMob's reward (see MobileAds); the library only passes it on.
 */
public interface RewardItem {
}
