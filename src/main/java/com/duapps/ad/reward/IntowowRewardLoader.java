/*
 * Adapts Intowow's rewarded video SDK to SdkRewardLoader's hooks for one sid, as channel "intowow"
 * with type 5. loadAd creates an ad for the placement, forwards each SDK callback to its inherited
 * hook and begins the load. isAdLoaded and showAd use that ad, and show states are reported
 * through reportIntowow.
 */
package com.duapps.ad.reward;

import android.content.Context;

import com.intowow.sdk.RewardedVideoAd;
import com.intowow.sdk.RewardedVideoAdListener;

/**
 * Intowow's rewarded video for one sid.
 */
public class IntowowRewardLoader extends SdkRewardLoader {
    private RewardedVideoAd ad;

    public IntowowRewardLoader(Context context, int sid) {
        super(context, sid, "intowow");
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    protected void loadAd(String placementId) {
        // Every load builds a fresh ad, dropping the previous one and its listener.
        ad = new RewardedVideoAd(context, placementId);
        ad.setListener(new RewardedVideoAdListener() {
            public void loaded() {
                onLoaded();
            }

            public void failed(int code) {
                onFailed(code);
            }

            public void opened() {
                onStarted();
            }

            // Completion and the reward callback both map to onRewarded.
            public void completed() {
                onRewarded();
            }

            public void rewarded() {
                onRewarded();
            }

            public void closed() {
                onClosed();
            }

            public void clicked() {
                onClicked();
            }
        });
        ad.load();
    }

    @Override
    protected boolean isAdLoaded() {
        return ad != null && ad.isLoaded();
    }

    @Override
    protected void showAd() {
        // loadAd must have run before this, or ad is still null.
        ad.show();
    }

    @Override
    protected void reportState(int state) {
        AdReportUtils.reportIntowow(context, sid, state);
    }
}
