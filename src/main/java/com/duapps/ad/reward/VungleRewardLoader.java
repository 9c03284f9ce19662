/*
 * Connects Vungle's rewarded video to SdkRewardLoader in the same way as the Unity loader. Each
 * load creates a fresh ad whose listener forwards the SDK's load, failure, open, reward, close and
 * click callbacks to the base class's on* methods. Those methods keep the playing, reward and
 * click flags, notify listeners and schedule the next load after a close.
 */
package com.duapps.ad.reward;

import android.content.Context;

import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleVideoAd;

/**
 * Vungle's rewarded video for one sid.
 */
public class VungleRewardLoader extends SdkRewardLoader {
    private VungleVideoAd ad;

    public VungleRewardLoader(Context context, int sid) {
        super(context, sid, "vungle");
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    protected void loadAd(String placementId) {
        // A new ad per load, so the channel's readiness check and show always use the latest
        // request.
        ad = new VungleVideoAd(context, placementId);
        ad.setListener(new VungleAdEventListener() {
            public void loaded() {
                onLoaded();
            }

            public void failed(int code) {
                onFailed(code);
            }

            public void opened() {
                onStarted();
            }

            // Either completion or the reward callback counts as rewarded for the result sent on
            // close.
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
        // False while no load has run yet, rather than a null dereference.
        return ad != null && ad.isLoaded();
    }

    @Override
    protected void showAd() {
        ad.show();
    }

    @Override
    protected void reportState(int state) {
        AdReportUtils.reportVungle(context, sid, state);
    }
}
