/*
 * Outcome of a closed rewarded video: whether the reward was earned and whether the ad was
 * clicked.
 */
package com.duapps.ad.video;

/**
 * How a rewarded video ended.
 */
public class AdResult {
    public final boolean rewarded;
    public final boolean clicked;

    public AdResult(boolean rewarded, boolean clicked) {
        this.rewarded = rewarded;
        this.clicked = clicked;
    }
}
