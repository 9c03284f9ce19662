/*
 * Single process-wide coordinator for interstitial ads. init must run first, since load,
 * isReadyToShow and show all go through the cache manager it creates. load answers from the cache
 * or triggers a network refresh. show asks an InterstitialStrategy whether display is allowed
 * before starting InterstitialAdActivity. All events from the cache manager and the activity pass
 * through internalListener, which reposts them to the app's listener on the main thread together
 * with the DLInterstitialAd given to init.
 */
package com.daldato.dl.ad.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.daldato.dl.ad.base.AdData;
import com.daldato.dl.utils.DLReportHelper;
import com.daldato.dl.utils.SharedPreUtils;
import com.duapps.ad.AdError;
import com.duapps.ad.base.CommonUtils;
import com.duapps.ad.stats.StatsReporter;

public class InterstitialControler {
	private static InterstitialControler instance;
	private Context context;
	private InterstitialCacheManager cacheManager;
	private int placementId;
	private DLInterstitialAd ad;
	private InterstitialAdListener adListener;
	/**
	 * Bound to the main looper so listener callbacks run on the UI thread, whatever thread raised
	 * the event.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	private InterstitialControler() {

	}

	/**
	 * Drops events still waiting on the shared handler; the listener, the cache manager and the
	 * instance stay in place.
	 */
	public void destroy() {
		mainHandler.removeCallbacksAndMessages(null);
	}

	public static InterstitialControler getInstance() {
		if (instance == null) {
			synchronized (InterstitialControler.class) {
				if (instance == null) {
					instance = new InterstitialControler();
				}
			}
		}

		return instance;
	}

	/**
	 * The placement id is reread on each call, but the cache manager is built only on the first
	 * call. It therefore keeps the first context and placement id for the life of the process.
	 */
	public synchronized void init(Context context, DLInterstitialAd ad) {
		this.context = context;
		this.placementId = SharedPreUtils.getDLIsPid(this.context);
		this.ad = ad;
		if (this.cacheManager == null) {
			this.cacheManager = new InterstitialCacheManager(context, this.placementId, this.internalListener);
		}

	}

	public boolean isReadyToShow() {
		// Not a pure check: getValidAdData also removes stale entries from the cache.
		return this.cacheManager.getValidAdData() != null;
	}

	public void load() {
		AdData ad = this.cacheManager.getValidAdData();
		// The cache result is reported as "OK" or "FAIL" before deciding what to do.
		StatsReporter.reportCacheResult(this.context, ad == null ? "FAIL" : "OK", this.placementId);
		// A usable cached ad answers at once, and no network gives NETWORK_ERROR. Otherwise a
		// refresh is requested, which does nothing while one is already loading.
		if (ad != null) {
			this.internalListener.onAdLoaded();
		} else if (!CommonUtils.isNetworkAvailable(this.context)) {
			this.internalListener.onError(AdError.NETWORK_ERROR);
		} else {
			this.cacheManager.refresh();
		}

	}

	public void setAdListener(InterstitialAdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * type picks the strategy settings, "is" or "is_no_ad". A blocked strategy yields
	 * DL_STRATEGY_ERROR, and the ad stays valid for a later try. An allowed one records the show,
	 * launches the activity and then marks the ad invalid so the next getValidAdData removes it.
	 * An empty cache yields NO_FILL.
	 */
	public synchronized void show(String type) {
		AdData ad = this.cacheManager.getValidAdData();
		if (ad != null) {
			DLReportHelper.reportInvokeShow(this.context, ad);
			InterstitialStrategy strategy = new InterstitialStrategy(this.context, type);
			if (strategy.strategy(ad)) {
				this.internalListener.onError(AdError.DL_STRATEGY_ERROR);
				return;
			}

			strategy.show();
			InterstitialAdActivity.startActivity(this.context, ad);
			ad.setValid(false);
		} else {
			this.internalListener.onError(AdError.NO_FILL);
		}

	}

	/**
	 * Each callback checks adListener when the event arrives and, if one is set, posts the call to
	 * the main handler; without a listener the event is dropped.
	 */
	public InternalIsAdListener internalListener = new InternalIsAdListener() {
		public void onAdClicked() {
			if (InterstitialControler.this.adListener != null) {
				InterstitialControler.mainHandler.post(new Runnable() {
					public void run() {
						InterstitialControler.this.adListener.onAdClicked(InterstitialControler.this.ad);
					}
				});
			}

		}

		public void onAdLoaded() {
			if (InterstitialControler.this.adListener != null) {
				InterstitialControler.mainHandler.post(new Runnable() {
					public void run() {
						InterstitialControler.this.adListener.onAdLoaded(InterstitialControler.this.ad);
					}
				});
			}

		}

		public void onError(final AdError e) {
			if (InterstitialControler.this.adListener != null) {
				InterstitialControler.mainHandler.post(new Runnable() {
					public void run() {
						InterstitialControler.this.adListener.onError(InterstitialControler.this.ad, e);
					}
				});
			}

		}

		public void onInterstitialDismissed() {
			if (InterstitialControler.this.adListener != null) {
				InterstitialControler.mainHandler.post(new Runnable() {
					public void run() {
						InterstitialControler.this.adListener.onInterstitialDismissed(InterstitialControler.this.ad);
					}
				});
			}

		}

		public void onInterstitialDisplayed() {
			if (InterstitialControler.this.adListener != null) {
				InterstitialControler.mainHandler.post(new Runnable() {
					public void run() {
						InterstitialControler.this.adListener.onInterstitialDisplayed(InterstitialControler.this.ad);
					}
				});
			}

		}
	};
}
