package com.duapps.ad.reward;

import android.content.Context;

/**
 * A loaded rewarded video of one channel, handed on with the loaded event.
 */
public interface RewardChannel {
    String getName();

    /** Shows the video and reports the show. */
    void showReport(Context context, int sid);

    boolean isReady();

    boolean isAutoPlay();

    /**
     * Unlike isReady, this may also require somewhere to show the video, such as an activity.
     */
    boolean canShow();
}
