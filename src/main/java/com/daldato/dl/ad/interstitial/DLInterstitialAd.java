package com.daldato.dl.ad.interstitial;

import android.content.Context;

/**
 * The interstitial ad a host app creates: load it, then show it when ready.
 */
public class DLInterstitialAd {
    private final InterstitialControler controler = InterstitialControler.getInstance();

    public DLInterstitialAd(Context context) {
        // The controller is handed this wrapper along with the context.
        controler.init(context, this);
    }

    public void setAdListener(InterstitialAdListener listener) {
        controler.setAdListener(listener);
    }

    public void load() {
        controler.load();
    }

    /**
     * A ready ad may still not show; the show strategy decides in show.
     */
    public boolean isReadyToShow() {
        return controler.isReadyToShow();
    }

    /** Opens the ad's screen if the show strategy allows it. */
    public void show() {
        controler.show("is");
    }

    public void destroy() {
        controler.destroy();
    }
}
