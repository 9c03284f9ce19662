package com.duapps.ad.reward;

public class AdChannels {
    /** The channel names RewardChannelFactory builds loaders for. */
    public static final String[] SUPPORTED = {
            "download", "facebook", "admobv", "unity", "vungle", "intowow", "ironsource", "applovinvideo"};
}
