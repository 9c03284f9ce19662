package com.daldato.dl.ad.video;

import com.duapps.ad.AdError;

/**
 * What a host app hears of its video ad, on the main thread.
 */
public interface VideoAdListener {
    /**
     * Like InterstitialAdListener, but without the display and dismiss callbacks.
     */
    void onAdLoaded(DLVideoAd ad);

    void onAdClicked(DLVideoAd ad);

    void onError(DLVideoAd ad, AdError error);
}
