package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import adsdk.FakeVideoAd;

/**
 * Stand-in for AdMob's entry, which no registry here serves: its rewarded video plays nothing
 * real (see adsdk.FakeVideoAd).
 */
public class MobileAds {
    /**
     * Each call returns a new instance here, unlike AdMob, whose rewarded video ad is a singleton.
     */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd() {
            private RewardedVideoAdListener listener;
            private final FakeVideoAd ad = new FakeVideoAd();

            {
                ad.setListener(new FakeVideoAd.Events() {
                public void loaded() {
                    listener.onRewardedVideoAdLoaded();
                }

                public void failed(int code) {
                    listener.onRewardedVideoAdFailedToLoad(code);
                }

                public void opened() {
                    listener.onRewardedVideoAdOpened();
                    listener.onRewardedVideoStarted();
                }

                public void completed() {
                    listener.onRewardedVideoCompleted();
                }

                public void rewarded() {
                    listener.onRewarded(new RewardItem() {
                    });
                }

                public void closed() {
                    listener.onRewardedVideoAdClosed();
                }

                public void clicked() {
                    listener.onRewardedVideoAdLeftApplication();
                }
            });
            }

            public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
                this.listener = listener;
            }

            // The ad unit id and request are ignored, unlike AdMob, which loads for that unit.
            public void loadAd(String adUnitId, AdRequest request) {
                ad.load();
            }

            public boolean isLoaded() {
                return ad.isLoaded();
            }

            public void show() {
                ad.show();
            }

            public String getMediationAdapterClassName() {
                return "com.google.ads.mediation.admob.AdMobAdapter";
            }
        };
    }
}
