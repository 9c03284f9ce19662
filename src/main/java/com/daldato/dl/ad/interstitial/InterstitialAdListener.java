package com.daldato.dl.ad.interstitial;

import com.duapps.ad.AdError;

/**
 * What a host app hears of its interstitial ad, on the main thread.
 */
public interface InterstitialAdListener {
    /**
     * ad is the instance the event concerns, for apps holding more than one.
     */
    void onAdLoaded(DLInterstitialAd ad);

    void onAdClicked(DLInterstitialAd ad);

    void onError(DLInterstitialAd ad, AdError error);

    void onInterstitialDisplayed(DLInterstitialAd ad);

    void onInterstitialDismissed(DLInterstitialAd ad);
}
