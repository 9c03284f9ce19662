/*
 * Connects Unity's rewarded video to SdkRewardLoader. loadAd builds a new ad for the placement and
 * passes each SDK callback to the matching on* method, which updates the shared playing, reward
 * and click state and notifies listeners. The base class decides when loadAd runs and reaches
 * isAdLoaded, showAd and reportState through the channel it hands out after a load.
 */
package com.duapps.ad.reward;

import android.content.Context;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityVideoAd;

/**
 * Unity's rewarded video for one sid.
 */
public class UnityRewardLoader extends SdkRewardLoader {
    private UnityVideoAd ad;

    public UnityRewardLoader(Context context, int sid) {
        super(context, sid, "unity");
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    protected void loadAd(String placementId) {
        // Each load replaces the previous ad, so isAdLoaded and showAd act on the latest request.
        ad = new UnityVideoAd(context, placementId);
        ad.setListener(new IUnityAdsListener() {
            public void loaded() {
                onLoaded();
            }

            public void failed(int code) {
                onFailed(code);
            }

            public void opened() {
                onStarted();
            }

            // Completion and the reward callback both set the reward flag, so a close after either
            // reports a rewarded result.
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
        // The field stays null until the first posted load runs, so this returns false then
        // instead of throwing.
        return ad != null && ad.isLoaded();
    }

    @Override
    protected void showAd() {
        ad.show();
    }

    @Override
    protected void reportState(int state) {
        AdReportUtils.reportUnity(context, sid, state);
    }
}
