package com.daldato.dl.ad.base;

import com.duapps.ad.AdError;

/**
 * What an ad's cache tells its controller.
 */
public interface InternalAdListener {
    /**
     * Same callbacks as VideoAdListener, minus the ad argument.
     */
    void onAdLoaded();

    void onAdClicked();

    void onError(AdError error);
}
