/*
 * Adapts IronSource's rewarded video to SdkRewardLoader's hooks for one sid, as channel
 * "ironsource" with type 6. loadAd creates an ad for the placement, passes each SDK callback to
 * the matching inherited hook and starts the load. isAdLoaded and showAd work on that ad, and show
 * states go to reportIronSource.
 */
package com.duapps.ad.reward;

import android.content.Context;

import com.ironsource.mediationsdk.IronSourceVideoAd;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

/**
 * IronSource's rewarded video for one sid.
 */
public class IronSourceRewardLoader extends SdkRewardLoader {
    private IronSourceVideoAd ad;

    public IronSourceRewardLoader(Context context, int sid) {
        super(context, sid, "ironsource");
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    protected void loadAd(String placementId) {
        // Each load swaps in a new ad object, so checks and shows always act on the latest load.
        ad = new IronSourceVideoAd(context, placementId);
        ad.setListener(new RewardedVideoListener() {
            public void loaded() {
                onLoaded();
            }

            public void failed(int code) {
                onFailed(code);
            }

            public void opened() {
                onStarted();
            }

            // The completion and reward callbacks both end in onRewarded.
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
        // A prior loadAd is required here, since ad is null until the first load.
        ad.show();
    }

    @Override
    protected void reportState(int state) {
        AdReportUtils.reportIronSource(context, sid, state);
    }
}
