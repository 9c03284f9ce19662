package com.daldato.dl.ad.video;

import android.app.Activity;
import android.view.ViewGroup;

import com.daldato.dl.ad.base.Ad;

/**
 * The video ad a host app creates in an Activity: load it, then show it in a container when ready.
 * Call DLAdInit.init first.
 */
public class DLVideoAd implements Ad {
    private final VideoAdControler controler = VideoAdControler.getInstance();

    /**
     * The controller gets the Activity together with this wrapper.
     */
    public DLVideoAd(Activity activity) {
        controler.init(activity, this);
    }

    public void setAdListener(VideoAdListener listener) {
        controler.setAdListener(listener);
    }

    /**
     * Loads through the controller; poll isReadyToShow before calling show.
     */
    @Override
    public void loadAd() {
        controler.loadAd();
    }

    @Override
    public boolean isReadyToShow() {
        return controler.isReadyToShow();
    }

    /** Fills the container with the ad if the show strategy allows it. */
    public void show(ViewGroup container) {
        controler.show(container);
    }

    /**
     * Hands the release to the controller.
     */
    @Override
    public void destroy() {
        controler.destroy();
    }
}
