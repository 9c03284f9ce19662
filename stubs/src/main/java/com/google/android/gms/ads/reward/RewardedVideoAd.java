package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for AdMob's rewarded video (see MobileAds).
 */
public interface RewardedVideoAd {
    /**
     * AdMob's interface also has pause, resume and destroy, absent here.
     */
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest request);

    boolean isLoaded();

    void show();

    String getMediationAdapterClassName();
}
