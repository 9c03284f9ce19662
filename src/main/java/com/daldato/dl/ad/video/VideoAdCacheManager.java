/*
 * Fetches ads for one slot and keeps them in memory until a caller picks one. refresh() asks
 * DLRequestHelper for ads with this object as the callback. onSuccess replaces the list and drops
 * ads whose package is installed. If the first remaining ad is a video, it is downloaded with this
 * object as the callback again, and onCompletion signals the listener; other ads are signalled at
 * once. getValidAdData() hands out the first valid ad only when its media is ready, and
 * loadNextVideo() prefetches one more video.
 */
package com.daldato.dl.ad.video;

import android.content.Context;
import android.text.TextUtils;

import com.daldato.dl.ad.base.AdData;
import com.daldato.dl.ad.base.AdModel;
import com.daldato.dl.ad.base.InternalAdListener;
import com.daldato.dl.utils.DLReportHelper;
import com.daldato.dl.utils.DLRequestHelper;
import com.daldato.dl.utils.DownloadHelper;
import com.duapps.ad.AdError;
import com.duapps.ad.base.CommonUtils;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.RequestCallback;
import com.duapps.ad.stats.StatsReporter;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 视频原生广告组件使用的缓存/数据请求处理类
 */
public class VideoAdCacheManager implements DownloadHelper.DownloadCallback, RequestCallback<AdModel> {
    public static final String TAG = VideoAdCacheManager.class.getSimpleName();

    private List<AdData> adList = Collections.synchronizedList(new LinkedList<AdData>());
    private Context context;
    private int adSlot;

    private InternalAdListener adListener;

    /**
     * isDownloading is set by progress callbacks and cleared on completion or error. Together with
     * isRequesting, it makes refresh() do nothing while work is in flight.
     */
    private volatile boolean isDownloading = false;
    private boolean isRequesting = false;

    /**
     * 构造函数
     */
    public VideoAdCacheManager(Context context, int slot, InternalAdListener adListener) {
        this.context = context;
        this.adSlot = slot;
        this.adListener = adListener;
    }

    /**
     * 获取缓存里面有效的广告
     */
    public AdData getValidAdData() {
        // Only the first valid ad is considered, and invalid ads before it are removed. If its
        // video file is not cached, or a non-video ad has no icon URL, null is returned without
        // looking further.
        for (Iterator<AdData> it = adList.iterator(); it.hasNext();) {
            AdData adData = it.next();
            if (!adData.isValid()) {
                it.remove();
                continue;
            }

            if (adData.isVideo()) {
                String videoKey = DownloadHelper.getInstance().getCacheKey(adData.getVideoUrl());
                if (TextUtils.isEmpty(videoKey)) {
                    return null;
                }

                File file = DownloadHelper.getInstance().getCachedFile(videoKey);
                if (!file.exists()) {
                    return null;
                }
            } else {
                if (TextUtils.isEmpty(adData.getIconUrl())) {
                    return null;
                }
            }

            return adData;
        }

        return null;
    }

    /**
     * 加载下一条视频
     */
    public void loadNextVideo() {
        if (isDownloading) {
            return;
        }

        // Each call starts at most one download, for the first video ad not yet loaded. Its
        // callback marks that ad loaded but, unlike this object's own onCompletion, does not
        // notify the listener.
        for (AdData adData : adList) {
            // 下载预加载下一条视频
            if (adData.isVideo() && !adData.isVideoLoaded()) {
                DownloadHelper.getInstance().enqueueDownload(adData.getVideoUrl(), new DownloadHelper.DownloadCallback() {
                    @Override
                    public void onCompletion(String videoUri, String videoKey, int videoLength, boolean cached) {
                        LogHelper.d(TAG, "下一条视频下载完成");

                        isDownloading = false;

                        AdData adData = null;
                        for (AdData data : adList) {
                            if (TextUtils.equals(data.getVideoUrl(), videoUri)) {
                                adData = data;
                                break;
                            }
                        }

                        if (adData != null) {
                            adData.setVideoLoaded(true);
                        }
                    }

                    @Override
                    public void onError(Object errorMsg) {
                        isDownloading = false;
                    }

                    @Override
                    public void onProgress(String videoUri, int percent) {
                        isDownloading = true;
                    }
                });

                break;
            }
        }
    }

    @Override
    public void onCompletion(String videoUri, String videoKey, int videoLength, boolean cached) {
        LogHelper.d(TAG, "下载视频完成" + videoUri);
        isDownloading = false;

        // Handles the first video queued by onSuccess. The ad is found by URL, and
        // TextUtils.equals also matches null URLs.
        AdData adData = null;
        for (AdData data : adList) {
            if (TextUtils.equals(data.getVideoUrl(), videoUri)) {
                adData = data;
                break;
            }
        }

        if (adData != null) {
            adData.setVideoLoaded(true);
        }

        adListener.onAdLoaded();
    }

    @Override
    public void onError(Object errorMsg) {
        isDownloading = false;
        // A failed download reaches the listener as an internal error.
        adListener.onError(AdError.INTERNAL_ERROR);
    }

    @Override
    public void onFail(int errorCode, String errorMsg) {
        isRequesting = false;
        adListener.onError(new AdError(errorCode, errorMsg));
    }

    @Override
    public void onProgress(String videoUri, int percent) {
        isDownloading = true;
    }

    @Override
    public void onStart() {
        isRequesting = true;
    }

    @Override
    public void onSuccess(int code, AdModel data) {
        isRequesting = false;
        adList.clear();

        adList.addAll(data.getAdList());

        //没获取到广告的情况，需要上报数据
        if (adList.isEmpty()) {
            StatsReporter.reportEmptyResult(context, adSlot);
            return;
        }

        // 过滤已安装广告
        for (Iterator<AdData> it = adList.iterator(); it.hasNext();) {
            AdData adData = it.next();
            if (CommonUtils.isInstalled(context, adData.getPkg())) {
                DLReportHelper.reportIsInstalled(context, adData);
                it.remove();
            }
        }

        // 只看第一条广告
        Iterator<AdData> it = adList.iterator();
        // The listener hears nothing when every ad was removed as installed, or when the first ad
        // is a video while another download is running.
        if (it.hasNext()) {
            AdData adData = it.next();
            if (adData.isVideo()) {
                // 下载第一条视频广告
                if (!isDownloading) {
                    DownloadHelper.getInstance().enqueueDownload(adData.getVideoUrl(), this);
                    return;
                }
            } else {
                adListener.onAdLoaded();
            }
        }
    }

    /**
     * 拉取数据
     */
    public void refresh() {
        // Skipped while a request or a download is in flight. onStart() sets isRequesting, and
        // onSuccess or onFail clears it.
        if (isRequesting || isDownloading) {
            return;
        }

        // 请求新数据
        DLRequestHelper.loadNetAd(context, adSlot, this);
    }
}
