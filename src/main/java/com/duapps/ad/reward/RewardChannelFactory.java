/*
 * Builds the loader for a channel name, creating a network's loader only when a marker class from
 * that network's SDK is present at runtime. A missing SDK logs a warning and returns null; an
 * unknown name calls AdConfig.reportUnsupported and returns null without logging.
 * filterSupportedChannels narrows a configured channel list to the names in AdChannels.SUPPORTED.
 */
package com.duapps.ad.reward;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RewardChannelFactory {
    private static final String TAG = "RewardChannelFactory";

    /**
     * 创建视频渠道
     */
    public static AbstractRewardLoader<RewardChannel> createChannel(int sid,
            String channelName, Context context) {
        // The download channel needs no third-party SDK, so it is created without a class check.
        if ("download".equals(channelName)) {
            return new DownloadRewardLoader(context, sid);
        }

        String error = null;
        if ("facebook".equals(channelName)) {
            if (SdkUtils.isClassExist("com.facebook.ads.RewardedVideoAdListener"))
                return new FacebookRewardLoader(context, sid);
            error = "Facebook rewarded video ad class not found";
        } else if ("admobv".equals(channelName)) {
            if (SdkUtils.isClassExist("com.google.android.gms.ads.reward.RewardedVideoAd"))
                return new AdmobRewardLoader(context, sid);
            error = "AdMob rewarded video ad class not found";
        } else if ("unity".equals(channelName)) {
            if (SdkUtils.isClassExist("com.unity3d.ads.IUnityAdsListener"))
                return new UnityRewardLoader(context, sid);
            error = "Unity rewarded video ad class not found";
        } else if ("vungle".equals(channelName)) {
            if (SdkUtils.isClassExist("com.vungle.publisher.VungleAdEventListener"))
                return new VungleRewardLoader(context, sid);
            error = "Vungle rewarded video ad class not found";
        } else if ("intowow".equals(channelName)) {
            if (SdkUtils.isClassExist("com.intowow.sdk.RewardedVideoAd"))
                return new IntowowRewardLoader(context, sid);
            error = "Intowow rewarded video ad class not found";
        } else if ("ironsource".equals(channelName)) {
            if (SdkUtils.isClassExist("com.ironsource.mediationsdk.sdk.RewardedVideoListener"))
                return new IronSourceRewardLoader(context, sid);
            error = "IronSource rewarded video ad class not found";
        } else if ("applovinvideo".equals(channelName)) {
            if (SdkUtils.isClassExist("com.applovin.sdk.AppLovinSdk"))
                return new ApplovinRewardLoader(context, sid);
            error = "Applovin rewarded video ad class not found";
        } else {
            // Unknown names leave here, so the warning below only covers known networks whose SDK
            // class is absent.
            error = "Unsupport error video channel:" + channelName;
            AdConfig.reportUnsupported();
            return null;
        }
        Log.w("AD_CHANNEL_ERROR", error);
        return null;
    }

    /**
     * 过滤出SDK支持的视频渠道
     */
    static List<String> filterSupportedChannels(List<String> channels){
        // Keeps input order and duplicates; e.g. [admobv, foo, admobv] becomes [admobv, admobv]
        // when only admobv is supported. The capacity is just a size hint.
        List<String> result = new ArrayList<>(AdChannels.SUPPORTED.length);
        List<String> supportList = Arrays.asList(AdChannels.SUPPORTED);
        for(int i = 0; i < channels.size(); i++){
            String channel = channels.get(i);
            if(supportList.contains(channel)){
                result.add(channel);
            }
        }
        return result;
    }
}
