/*
 * Shows one interstitial ad whose AdData arrives as the "ad_data" parcelable extra set by
 * startActivity. onCreate loads the background image first. Only a non-null bitmap makes the close
 * and ad views visible, sizes the background and loads the button image; a failed or empty load
 * finishes the activity. Every outcome is reported through DLReportHelper and forwarded to the
 * shared InterstitialControler's internalListener: displayed, clicked, error, and dismissed from
 * onDestroy. The button image pulses from onResume until onPause.
 */
package com.daldato.dl.ad.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.daldato.common.toolbox.R;
import com.daldato.dl.ad.base.AdData;
import com.daldato.dl.utils.DLClickHandler;
import com.daldato.dl.utils.DLReportHelper;
import com.daldato.dl.utils.ImageLoaderHelper;
import com.duapps.ad.AdError;
import com.duapps.ad.base.CommonUtils;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.stats.AdStatusData;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class InterstitialAdActivity extends Activity {
	public static final String TAG = "InterstitialAdActivity";

	private ImageView backgroundView;
	private ImageView actionView;
	private InterstitialControler controler;
	private AdData adData;
	/**
	 * Set to this activity in onCreate so the anonymous listeners below can pass it to the
	 * helpers.
	 */
	private Context context;

	/**
	 * Scales the background view to fit the image inside the padded window area.
	 */
	private void fitBackgroundSize(Bitmap bitmap) {

		int imgWidth = bitmap.getWidth();
		int imgHeight = bitmap.getHeight();

		View rootView = getWindow().getDecorView();

		// The decor view can report 0 width or height before it has been laid out, and the display
		// metrics then supply the full screen size instead.
		int screenWidth = rootView.getWidth();
		int screenHeight = rootView.getHeight();

		if (screenWidth == 0 || screenHeight == 0) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
		}

		// The padding dimension is subtracted once per side, so a 1080 px wide screen with 40 px
		// padding leaves 1000 px.
		int validWidth = screenWidth - CommonUtils.getDimensionPixelSize(context, R.dimen.dl_is_bg_padding_left_right) * 2;
		int validHeight = screenHeight - CommonUtils.getDimensionPixelSize(context, R.dimen.dl_is_bg_padding_top_bottom) * 2;

		int width;
		int height;

		// Compares aspect ratios so the image fills one dimension of the valid area and fits
		// inside the other. Example: a 600x900 image (ratio 1.5) in a 1000x1200 area (ratio 1.2)
		// is relatively taller, so height becomes 1200 and width 600*1200/900 = 800. A 900x600
		// image would instead take width 1000 and height 666.
		if (imgHeight * 1.0f / imgWidth > (validHeight * 1.0f / validWidth)) {
			width = (int) (imgWidth * 1.0f * validHeight / imgHeight);
			height = validHeight;
		} else {
			width = validWidth;
			height = (int) (imgHeight * 1.0f * width / imgWidth);
		}

		// Reusing the view's existing layout params keeps the layout's other fields and overrides
		// only the size.
		ViewGroup.LayoutParams lp = backgroundView.getLayoutParams();
		lp.width = width;
		lp.height = height;
		backgroundView.setLayoutParams(lp);
	}

	/**
	 * Runs in two phases about the view's centre. First comes a 300 ms entry scale from 0.5x to
	 * 1.1x. Once that ends, an endless pulse between 1.0x and 1.1x reverses every 500 ms with
	 * deceleration. Because onResume calls this each time, the entry phase replays after every
	 * resume.
	 */
	private void startScaleAnimation() {
		ScaleAnimation scale2 = new ScaleAnimation(0.5f, 1.1f, 0.5f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scale2.setDuration(300);
		scale2.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ScaleAnimation scale = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				scale.setDuration(500);
				scale.setInterpolator(new DecelerateInterpolator());
				scale.setRepeatMode(Animation.REVERSE);
				scale.setRepeatCount(Animation.INFINITE);
				// setAnimation stores the pulse on the view, so startAnimation restarts that same
				// object and onPause's clearAnimation can stop it.
				actionView.setAnimation(scale);
				actionView.startAnimation(actionView.getAnimation());
			}
		});
		actionView.startAnimation(scale2);

	}

	/**
	 * Entry point used by InterstitialControler.show. Android requires FLAG_ACTIVITY_NEW_TASK when
	 * the context is not an Activity. CLEAR_TOP closes activities stacked above an existing
	 * instance of this activity in its task.
	 */
	public static void startActivity(Context context, AdData adData) {

		Intent intent = new Intent(context, InterstitialAdActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("ad_data", adData);
		context.startActivity(intent);
	}

	/**
	 * Runs before setContentView in onCreate. From API 12 to 18, only the navigation bar is
	 * hidden, through the decor view. From KitKat on, the immersive flag is also set through the
	 * window attributes so the bar stays hidden while the user interacts. API 11 and lower get no
	 * flag. The translucent background applies on every version.
	 */
	protected void setImmersiveMode() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
			View v = this.getWindow().getDecorView();
			v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			window.setAttributes(params);
		}

		// set background color
		getWindow().setBackgroundDrawableResource(R.color.translucent);
	}

	@Override
	public void onBackPressed() {
		// Reports the close before the default handling finishes the activity.
		DLReportHelper.reportClose(context, adData);
		super.onBackPressed();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setImmersiveMode();
		setContentView(R.layout.dl_is_activity);
		this.context = this;
		View rlParent = findViewById(R.id.rl_parent);
		backgroundView = (ImageView) findViewById(R.id.iv_is_bg);
		final ImageView closeView = (ImageView) findViewById(R.id.iv_close);
		final ImageView adView = (ImageView) findViewById(R.id.iv_ad);
		actionView = (ImageView) findViewById(R.id.iv_is_action);
		// This singleton's internalListener receives every event raised below. It is fetched
		// before the null check so onDestroy can use it on every path.
		controler = InterstitialControler.getInstance();

		adData = (AdData) getIntent().getParcelableExtra("ad_data");

		// Without ad data nothing can be shown. The error goes to the listener, and the show
		// report carries code 6 with the null data. Returning here leaves no click or image
		// listeners registered.
		if (adData == null) {
			controler.internalListener.onError(AdError.INTERNAL_ERROR);
			DLReportHelper.reportShow(context, adData, 6);
			finish();
			return;
		}

		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DLReportHelper.reportClose(context, adData);
				InterstitialAdActivity.this.finish();
			}
		});

		// A tap anywhere in the parent layout counts as an ad click. It is reported, handed to
		// DLClickHandler with false as the second argument, then forwarded to the listener; the
		// activity stays open.
		rlParent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DLClickHandler mDLClickHandler = new DLClickHandler(context);
				AdStatusData adStatusData = new AdStatusData(adData.adEntity);
				DLReportHelper.reportClick(context, adStatusData);
				mDLClickHandler.handleClick(adStatusData, false);

				controler.internalListener.onAdClicked();
			}
		});

		String url = adData.getBkgImg();

		// The outcome of this background image load decides whether the ad appears at all.
		ImageLoaderHelper.getInstance(this).displayImage(url, backgroundView, ImageLoaderHelper.getDefaultOptions(), new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				// A failed download ends the ad with IMAGE_DOWNLOAD_FAIL_ERROR and a show report
				// with code 4.
				controler.internalListener.onError(AdError.IMAGE_DOWNLOAD_FAIL_ERROR);
				InterstitialAdActivity.this.finish();

				LogHelper.d(TAG, "report imgFail:" + imageUri + "sid:" + adData.getsId() + "id:" + adData.getId());
				DLReportHelper.reportShow(context, adData, 4);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
				if (bitmap != null) {
					// Displayed is signalled before the views are shown and sized. The button
					// image loads without a listener, so its failure does not affect the ad, and
					// the successful show is reported with code 0.
					controler.internalListener.onInterstitialDisplayed();

					// show view
					closeView.setVisibility(View.VISIBLE);
					adView.setVisibility(View.VISIBLE);
					fitBackgroundSize(bitmap);

					String actionUrl = adData.getButtonImg();

					ImageLoaderHelper.getInstance(context).displayImage(actionUrl, actionView,
							ImageLoaderHelper.getDefaultOptions());

					DLReportHelper.reportShow(context, adData, 0);
				} else {
					// A null bitmap also finishes with report code 4, but unlike onLoadingFailed
					// it sends no onError to the listener.
					InterstitialAdActivity.this.finish();
					DLReportHelper.reportShow(context, adData, 4);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs when the activity is destroyed, including after the early finish() calls in
		// onCreate, so the listener gets a dismissal even after an error callback.
		controler.internalListener.onInterstitialDismissed();
	}

	protected void onPause() {
		super.onPause();
		// Stops the endless pulse while the activity is not in front; onResume restarts it from
		// the entry phase.
		actionView.clearAnimation();
	}

	protected void onResume() {
		super.onResume();
		startScaleAnimation();
	}
}
