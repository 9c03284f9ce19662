/*
 * Keeps the ads fetched for one placement and serves them in list order. refresh starts a network
 * request through DLRequestHelper with this object as its callback, unless one is already running;
 * onStart and the result callbacks set and clear the loading flag. onSuccess replaces the whole
 * list, starts loading every background image and tells the listener. getValidAdData hands out the
 * first usable entry and drops stale ones on the way.
 */
package com.daldato.dl.ad.interstitial;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.daldato.dl.ad.base.AdData;
import com.daldato.dl.ad.base.AdModel;
import com.daldato.dl.utils.DLReportHelper;
import com.daldato.dl.utils.DLRequestHelper;
import com.daldato.dl.utils.ImageLoaderHelper;
import com.duapps.ad.AdError;
import com.duapps.ad.base.CommonUtils;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.RequestCallback;
import com.duapps.ad.stats.StatsReporter;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class InterstitialCacheManager implements RequestCallback<AdModel> {
	public static final String TAG = "InterstitialCacheManager";

	/**
	 * The synchronized wrapper makes single calls such as clear and addAll atomic; iteration still
	 * needs the explicit lock in getValidAdData.
	 */
	private List<AdData> adList = Collections.synchronizedList(new LinkedList<AdData>());
	private Context context;
	private int placementId;
	private InternalIsAdListener listener;
	/**
	 * True between onStart and onSuccess or onFail; refresh skips a new request while it is set.
	 */
	private boolean loading;

	public InterstitialCacheManager(Context context, int placementId, InternalIsAdListener listener) {
		this.context = context;
		this.placementId = placementId;
		this.listener = listener;
	}

	/**
	 * Returns the first entry that is valid and whose package is not installed, leaving it in the
	 * list. Earlier entries are removed: invalid ones silently, and valid ones whose app is
	 * installed after a reportIsInstalled. Example: [A invalid, B valid and installed, C valid]
	 * returns C and leaves [C]. An empty or fully stale list returns null.
	 */
	public AdData getValidAdData() {
		// The synchronized list must be locked by hand while it is iterated.
		synchronized (adList) {
			for (Iterator<AdData> it = adList.iterator(); it.hasNext();) {
				AdData data = it.next();
				if (data.isValid()) {
					if (!CommonUtils.isInstalled(this.context, data.getPkg())) {
						return data;
					}

					DLReportHelper.reportIsInstalled(this.context, data);
				}

				it.remove();
			}
		}

		return null;
	}

	public void onFail(int errorCode, String errorMsg) {
		this.loading = false;
		// The request's error code and message become one AdError for the listener.
		this.listener.onError(new AdError(errorCode, errorMsg));
	}

	public void onStart() {
		this.loading = true;
	}

	public void onSuccess(int code, AdModel adModel) {
		this.loading = false;
		// Clearing first means a new result fully replaces the old entries, including any not yet
		// shown.
		adList.clear();
		adList.addAll(adModel.getAdList());
		// An empty result is only reported as stats; the listener gets neither onAdLoaded nor
		// onError.
		if (adList.isEmpty()) {
			StatsReporter.reportEmptyResult(this.context, this.placementId);
		} else {
			for (AdData ad : adList) {
				// Background images are requested ahead of display. The loading listener only logs
				// start and completion, and failures are ignored.
				ImageLoaderHelper.getInstance(this.context).loadImage(ad.getBkgImg(), ImageLoaderHelper.getDefaultOptions(),
						new ImageLoadingListener() {
					public void onLoadingCancelled(String imageUri, View view) {
					}

					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						LogHelper.d(InterstitialCacheManager.TAG, "缓存成功插屏广告大图:" + imageUri);
					}

					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					public void onLoadingStarted(String imageUri, View view) {
						LogHelper.d(InterstitialCacheManager.TAG, "开始缓存插屏广告大图:" + imageUri);
					}
				});
			}

			// Fired right after the image requests start, without waiting for any of them to
			// finish.
			this.listener.onAdLoaded();
		}
	}

	public void refresh() {
		if (!this.loading) {
			DLRequestHelper.loadNetAd(this.context, this.placementId, this);
		}
	}
}
