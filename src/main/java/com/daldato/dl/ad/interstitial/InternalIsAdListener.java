package com.daldato.dl.ad.interstitial;

import com.duapps.ad.AdError;

/**
 * What the interstitial's parts tell its controller.
 */
public interface InternalIsAdListener {
    /**
     * InterstitialAdListener's callbacks without the ad argument.
     */
    void onAdLoaded();

    void onAdClicked();

    void onError(AdError error);

    void onInterstitialDisplayed();

    void onInterstitialDismissed();
}
