/*
 * Adapts Facebook's rewarded video SDK to SdkRewardLoader's hooks for one sid, as channel
 * "facebook" with type 2. loadAd builds an ad for the placement, routes every SDK callback to the
 * matching inherited hook and starts loading. isAdLoaded and showAd act on that same ad, and show
 * states go to reportFacebook.
 */
package com.duapps.ad.reward;

import android.content.Context;

import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

/**
 * Facebook's rewarded video for one sid.
 */
public class FacebookRewardLoader extends SdkRewardLoader {
    private RewardedVideoAd ad;

    public FacebookRewardLoader(Context context, int sid) {
        super(context, sid, "facebook");
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    protected void loadAd(String placementId) {
        // A new ad replaces the old one on each load, so only the latest listener and ad stay in
        // use.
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

            // Both completion and the reward callback end in onRewarded.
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
        // This needs a prior loadAd, since ad is null before the first load.
        ad.show();
    }

    @Override
    protected void reportState(int state) {
        AdReportUtils.reportFacebook(context, sid, state);
    }
}
