/*
 * The contract shared by the ad types: load, check readiness, release.
 */
package com.daldato.dl.ad.base;

public interface Ad {
    void destroy();

    boolean isReadyToShow();

    void loadAd();
}
