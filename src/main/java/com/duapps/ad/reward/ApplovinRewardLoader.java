/*
 * Adapts the AppLovin SDK's rewarded video to SdkRewardLoader's hooks for one sid, as channel
 * "applovinvideo" with type 7. loadAd builds an ad for the placement, forwards each SDK callback
 * to the matching inherited hook and starts the load. isAdLoaded and showAd then use that same ad,
 * and show states are reported through reportApplovin.
 */
package com.duapps.ad.reward;

import android.content.Context;

import com.applovin.sdk.AppLovinAdListener;
import com.applovin.sdk.AppLovinSdk;

/**
 * AppLovin's rewarded video for one sid.
 */
public class ApplovinRewardLoader extends SdkRewardLoader {
    private AppLovinSdk ad;

    public ApplovinRewardLoader(Context context, int sid) {
        super(context, sid, "applovinvideo");
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    protected void loadAd(String placementId) {
        // Each load replaces the previous ad object, so later checks and shows see only the newest
        // one.
        ad = new AppLovinSdk(context, placementId);
        ad.setListener(new AppLovinAdListener() {
            public void loaded() {
                onLoaded();
            }

            public void failed(int code) {
                onFailed(code);
            }

            public void opened() {
                onStarted();
            }

            // Completion and the reward callback both lead to onRewarded.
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
        // loadAd must have run first, because ad is null until then.
        ad.show();
    }

    @Override
    protected void reportState(int state) {
        AdReportUtils.reportApplovin(context, sid, state);
    }
}
