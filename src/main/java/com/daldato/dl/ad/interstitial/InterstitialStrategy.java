/*
 * Decides whether an interstitial may be shown and records shows, with separate stored settings
 * and counters for the "is" and "is_no_ad" types. The constructor reads that type's settings from
 * SharedPreUtils once, so an instance reflects the values at its creation, and show() updates only
 * the stored values. strategy returns true to block and reports a reason code with each block.
 */
package com.daldato.dl.ad.interstitial;

import android.content.Context;
import android.text.TextUtils;

import com.daldato.dl.ad.base.AdData;
import com.daldato.dl.utils.DLReportHelper;
import com.daldato.dl.utils.SharedPreUtils;
import com.duapps.ad.base.AdConfig;

public class InterstitialStrategy {
	private Context context;
	private String type;
	private int switchMode = 0;
	private int newUserNoAd = 0;
	private int showTotal = 0;
	private int showNum = 0;
	private long showTime = 0L;
	private long timeInterval = 0L;

	public InterstitialStrategy(Context context, String type) {
		this.context = context;
		this.type = type;
		// typeIndex is 1 for "is", 0 for "is_no_ad" and -1 for anything else; a null type fails on
		// hashCode.
		byte typeIndex = -1;
		switch (type.hashCode()) {
		case 3370:
			if (type.equals("is")) {
				typeIndex = 1;
			}
			break;
		case 119957516:
			if (type.equals("is_no_ad")) {
				typeIndex = 0;
			}
		}

		// An unknown type reads no settings, so switchMode stays 0 and strategy always blocks it
		// with code 5.
		switch (typeIndex) {
		case 0:
			this.switchMode = SharedPreUtils.getDLIsSwitchNoAd(this.context);
			this.newUserNoAd = SharedPreUtils.getDLIsNewUserNoAd(this.context);
			this.showTotal = SharedPreUtils.getDLIsShowTotalNoAd(this.context);
			this.showNum = SharedPreUtils.getDLIsShowNumNoAd(this.context);
			this.showTime = SharedPreUtils.getDLIsShowTimeNoAd(this.context);
			this.timeInterval = SharedPreUtils.getDLIsTimeIntervalNoAd(this.context);
			break;
		case 1:
			this.switchMode = SharedPreUtils.getDLIsSwitch(this.context);
			// Forced to 0 so the new-user check in strategy always applies to "is".
			this.newUserNoAd = 0;
			this.showTotal = SharedPreUtils.getDLIsShowTotal(this.context);
			this.showNum = SharedPreUtils.getDLIsShowNum(this.context);
			this.showTime = SharedPreUtils.getDLIsShowTime(this.context);
			this.timeInterval = SharedPreUtils.getDLIsTimeInterval(this.context);
		default:
		}
	}

	/**
	 * Increments the stored show count and records the show time for this type; an unknown type
	 * changes nothing.
	 */
	public void show() {
		byte typeIndex = -1;
		switch (this.type.hashCode()) {
		case 3370:
			if (this.type.equals("is")) {
				typeIndex = 1;
			}
			break;
		case 119957516:
			if (this.type.equals("is_no_ad")) {
				typeIndex = 0;
			}
		}

		switch (typeIndex) {
		case 0:
			SharedPreUtils.setDLIsShowNumNoAd(this.context, SharedPreUtils.getDLIsShowNumNoAd(this.context) + 1);
			SharedPreUtils.setDLIsShowTimeNoAd(this.context);
			break;
		case 1:
			SharedPreUtils.setDLIsShowNum(this.context, SharedPreUtils.getDLIsShowNum(this.context) + 1);
			SharedPreUtils.setDLIsShowTime(this.context);
		}

	}

	/**
	 * Checks run in order, and the first failing one reports its code and blocks. switchMode 1
	 * passes only while the AdConfig switch is on, 2 only while it is off, and 3 always; any other
	 * value blocks with code 5.
	 */
	public boolean strategy(AdData ad) {
		boolean swithStatus = AdConfig.getInstance(this.context).isSwitchOn();
		if ((this.switchMode != 1 || !swithStatus) && (this.switchMode != 2 || swithStatus) && this.switchMode != 3) {
			DLReportHelper.reportShow(this.context, ad, 5);
			return true;
		} else {
			// The first attempt for a new user is blocked with code 1 and flips the stored flag to
			// 1, so only that attempt is skipped.
			if (this.newUserNoAd == 0) {
				if (TextUtils.equals(this.type, "is_no_ad")) {
					if (SharedPreUtils.getDLIsNewUserNoAd(this.context) == 0) {
						SharedPreUtils.setDLIsNewUserNoAd(this.context, 1);
						DLReportHelper.reportShow(this.context, ad, 1);
						return true;
					}
				} else if (TextUtils.equals(this.type, "is") && SharedPreUtils.getDLIsNewUser(this.context) == 0) {
					SharedPreUtils.setDLIsNewUser(this.context, 1);
					DLReportHelper.reportShow(this.context, ad, 1);
					return true;
				}
			}

			// showTotal 0 means no limit; with showTotal 3 and showNum 3 the ad is blocked with
			// code 3.
			if (this.showTotal != 0 && this.showNum >= this.showTotal) {
				DLReportHelper.reportShow(this.context, ad, 3);
				return true;
			} else if (System.currentTimeMillis() - this.showTime < this.timeInterval) {
				DLReportHelper.reportShow(this.context, ad, 2);
				return true;
			} else {
				return false;
			}
		}
	}
}
