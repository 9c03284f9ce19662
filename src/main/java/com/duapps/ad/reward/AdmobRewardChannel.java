/*
 * Exposes the shared AdMob rewarded video through the channel interface. Readiness checks go to
 * AdmobRewardManager.isLoaded, and showReport starts playback for a sid and then sends a show
 * report to whichever network mediated the last loaded ad.
 */
package com.duapps.ad.reward;

import android.content.Context;

public final class AdmobRewardChannel implements RewardChannel {

	@Override
	public String getName() {
		return "admobv";
	}

	@Override
	public void showReport(Context context, int sid) {
        // Playback starts first and sets the manager's playingSid, so the SDK's playback callbacks
        // reach this sid's loader.
        AdmobRewardManager.show(sid);
        final String mediationName = AdmobRewardManager.mediationName;
        AdLog.d("AdMob mediationName: " + mediationName + ", showReport");
        // mediationName is the adapter's simple class name from the last load; the default
        // AdMobAdapter and any unlisted name fall through to the AdMob report.
        if (mediationName.equals("ApplovinAdapter")) {
            AdReportUtils.reportApplovin(context, sid, 0);
        } else if (mediationName.equals("FacebookAdapter")) {
            AdReportUtils.reportFacebook(context, sid, 0);
        } else if (mediationName.equals("IronSourceRewardedAdapter")) {
            AdReportUtils.reportIronSource(context, sid, 0);
        } else if (mediationName.equals("UnityAdapter")) {
            AdReportUtils.reportUnity(context, sid, 0);
        } else {
            AdReportUtils.reportAdmob(context, sid, 0);
        }
	}

	@Override
	public boolean isReady() {
		return AdmobRewardManager.isLoaded();
	}

	@Override
	public boolean isAutoPlay() {
		return true;
	}

	@Override
	public boolean canShow() {
		return AdmobRewardManager.isLoaded();
	}

}
