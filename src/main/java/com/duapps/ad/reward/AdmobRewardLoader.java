/*
 * Drives rewarded video loading for one sid through the process-wide AdmobRewardManager and turns
 * its callbacks into loader events and network reports. load creates the main-thread handler and
 * initializes the manager; scheduleLoad and retry then post message 10, whose handling picks a
 * placement id, registers this sid's listener once and requests an ad. The listener tracks
 * clicked, rewarded and playing across one playback so the close event can carry an AdResult, and
 * each close queues the next load. Every report is routed by the manager's current mediation
 * adapter name.
 */
package com.duapps.ad.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.duapps.ad.AdError;
import com.duapps.ad.video.AdResult;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

public class AdmobRewardLoader extends AbstractRewardLoader<RewardChannel> implements Handler.Callback {
    private static final String TAG = "AdmobRewardLoader";

    /**
     * Created in load, so load must run before scheduleLoad or retry post to it.
     */
    private Handler handler;
    /**
     * Elapsed-realtime of the latest load request; used for the load duration and, on close, for
     * the stay time sent to IronSource and Unity.
     */
    private long loadStartTime;

    private boolean clicked;
    private boolean rewarded;
    /**
     * Set by whichever of opened or started fires first and cleared by completion, reward or
     * close, so the start event and report happen once per playback.
     */
    private boolean playing;

    private int loadCount;
    private List<String> placementIds = new ArrayList<String>();
    private boolean listenerRegistered;

    public AdmobRewardLoader(Context context, int sid) {
        super(context, sid, "admobv");
        clicked = false;
        rewarded = false;
        playing = false;
        listenerRegistered = false;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public void release() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void scheduleLoad(long delay) {
        handler.sendEmptyMessageDelayed(10, delay);
    }

    @Override
    public void load(Context context, LoadParams params) {
        // loading is set only when the ad instance already exists; when init still has to create
        // it, loading stays false and a later load call goes through again.
        if (loading)
            return;
        if (AdmobRewardManager.rewardedVideoAd != null) {
            loading = true;
        }
        // The handler runs on the main looper with this loader as its callback, so handleMessage
        // and the requests it makes run on the main thread.
        handler = new Handler(Looper.getMainLooper(), this);
        AdmobRewardManager.init();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 10) {
            // Pending duplicates are dropped, so several scheduleLoad calls before this runs yield
            // a single request.
            handler.removeMessages(10);
            // With no network the attempt counts as a failure and nothing is requested.
            if (!SdkUtils.isNetworkConnected(context)) {
                onLoadFailed();
                return false;
            }

            // The placement id is read once from AdConfig and cached; an empty id returns without
            // calling onLoadFailed, so nothing is requested or counted.
            if (placementIds.isEmpty()) {
                String pid = AdConfig.getPlacementId(sid);
                if (TextUtils.isEmpty(pid)) {
                    AdLog.d(TAG, sid + "-> no admob Pid");
                    return false;
                }
                placementIds.add(pid);
            }

            if (!listenerRegistered) {
                AdmobRewardManager.addListener(sid, videoListener);
                listenerRegistered = true;
            }
            // Only one id is ever added above, so the index is always 0; with two ids, loadCount
            // 0, 1, 2 would pick index 0, 1, 0.
            AdmobRewardManager.loadAd(placementIds.get(loadCount++ % placementIds.size()), sid);
            loadStartTime = SystemClock.elapsedRealtime();//统计load时长
        }
        return false;
    }

    @Override
    public void retry() {
        scheduleLoad(500L);
    }

    /**
     * Builds a flat JSON event with key amve, the sid, result code co, load time tsi and
     * wall-clock ts; a JSONException drops the report silently.
     */
    private void reportAdmobPull(int code, long interval) {
        try {
            String report = new JSONStringer().object().key("key").value("amve").key("sid").value(sid)
                    .key("co").value(code).key("tsi").value(interval)
                    .key("ts").value(System.currentTimeMillis()).endObject().toString();
            AdReportUtils.reportEvent(AdConfig.appContext, report);
        } catch (JSONException e) {
        }
    }

    /**
     * Registered with the manager under this sid; the manager's proxy calls it for load results in
     * rotation and for playback events of the shown sid.
     */
    private RewardedVideoAdListener videoListener = new RewardedVideoAdListener() {

        public final void onRewardedVideoAdLoaded() {
            AdLog.d(TAG, sid + "-> onRewardedVideoAdLoaded:");
            failCount = 0;
            long loadEndTime = SystemClock.elapsedRealtime();
            long loadInterval = loadEndTime - loadStartTime;
            // Event 3 carries a new channel object that reads the shared manager state when used.
            notifyEvent(3, new AdmobRewardChannel());
            final String mediationName = AdmobRewardManager.mediationName;
            AdLog.d("AdMob mediationName: " + mediationName + ", onRewardedVideoAdPullEndReport");
            // Applovin and Facebook pull reports get the load duration; IronSource and Unity ones
            // get only the code 200.
            if (mediationName.equals("ApplovinAdapter")) {
                AdReportUtils.reportApplovinPull(sid, 200, loadInterval);
            } else if (mediationName.equals("FacebookAdapter")) {
                AdReportUtils.reportFacebookPull(sid, 200, loadInterval);
            } else if (mediationName.equals("IronSourceRewardedAdapter")) {
                AdReportUtils.reportIronSourcePull(context, sid, 200);
            } else if (mediationName.equals("UnityAdapter")) {
                AdReportUtils.reportUnityPull(context, sid, 200);
            } else {
                reportAdmobPull(200, loadInterval);
            }
        }

        public final void onRewardedVideoAdLeftApplication() {
            clicked = true;
            final String mediationName = AdmobRewardManager.mediationName;
            AdLog.d("AdMob mediationName: " + mediationName + ", onRewardedVideoAdLeftApplicationReport");
            String channel;
            if (mediationName.equals("ApplovinAdapter")) {
                channel = "applovin";
            } else if (mediationName.equals("FacebookAdapter")) {
                channel = "facebook";
            } else if (mediationName.equals("IronSourceRewardedAdapter")) {
                channel = "ironsource";
            } else if (mediationName.equals("UnityAdapter")) {
                channel = "unity";
            } else {
                channel = "admobv";
            }
            // The report uses the mediated network name, while the click listener below is always
            // told admobv.
            AdReportUtils.reportLeftApplication(context, channel, sid);
            if (AdConfig.clickListener != null) {
                // A throwing click listener is caught so the callback still returns normally.
                try {
                    AdConfig.clickListener.onClick(sid, "admobv");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public final void onRewardedVideoAdOpened() {
            AdLog.d(TAG, sid + "-> onRewardedVideoAdOpened");
            // Opened and started share this body; the playing guard lets only the first of them
            // reset the flags and fire event 1 with report code 1.
            if (!playing) {
                playing = true;
                clicked = false;
                rewarded = false;
                notifyEvent(1, null);
                final String mediationName = AdmobRewardManager.mediationName;
                AdLog.d("AdMob mediationName: " + mediationName + ", onStartReport");
                if (mediationName.equals("ApplovinAdapter")) {
                    AdReportUtils.reportApplovin(context, sid, 1);
                } else if (mediationName.equals("FacebookAdapter")) {
                    AdReportUtils.reportFacebook(context, sid, 1);
                } else if (mediationName.equals("IronSourceRewardedAdapter")) {
                    AdReportUtils.reportIronSource(context, sid, 1);
                } else if (mediationName.equals("UnityAdapter")) {
                    AdReportUtils.reportUnity(context, sid, 1);
                } else {
                    AdReportUtils.reportAdmob(context, sid, 1);
                }
            }
        }

        public final void onRewardedVideoAdClosed() {
            AdLog.d(TAG, sid + "-> onRewardedVideoAdClosed");
            // The result is built before the flags are cleared below, so it reflects this
            // playback.
            notifyEvent(2, new AdResult(rewarded, clicked));
            final String mediationName = AdmobRewardManager.mediationName;
            AdLog.d("AdMob mediationName: " + mediationName + ", ononRewardedVideoAdClosedReport");
            // Measured from the last load request, not from the moment the ad opened.
            long stayTime = SystemClock.elapsedRealtime() - loadStartTime;
            if (mediationName.equals("ApplovinAdapter")) {
                AdReportUtils.reportApplovinClose(context, sid, rewarded);
            } else if (mediationName.equals("FacebookAdapter")) {
                AdReportUtils.reportFacebookClose(context, sid, rewarded);
            } else if (mediationName.equals("IronSourceRewardedAdapter")) {
                AdReportUtils.reportIronSourceClose(context, sid, rewarded, stayTime);
            } else if (mediationName.equals("UnityAdapter")) {
                AdReportUtils.reportUnityClose(context, sid, rewarded, stayTime);
            } else {
                // AdMob close reports use code 2 when rewarded and 3 when not.
                AdReportUtils.reportAdmob(context, sid, rewarded ? 2 : 3);
            }

            clicked = false;
            rewarded = false;
            playing = false;
            // Each close queues the next ad load after 500 ms.
            scheduleLoad(500);
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            // Listeners get event 4 with the SDK error code before the failure is counted; the
            // pull reports pass -1 as the duration.
            notifyEvent(4, new AdError(errorCode, "AdMob errorCode: " + errorCode));
            onLoadFailed();
            final String mediationName = AdmobRewardManager.mediationName;
            AdLog.d("AdMob mediationName: " + mediationName + ", onRewardedVideoAdPullEndReport");
            if (mediationName.equals("ApplovinAdapter")) {
                AdReportUtils.reportApplovinPull(sid, errorCode, -1);
            } else if (mediationName.equals("FacebookAdapter")) {
                AdReportUtils.reportFacebookPull(sid, errorCode, -1);
            } else if (mediationName.equals("IronSourceRewardedAdapter")) {
                AdReportUtils.reportIronSourcePull(context, sid, errorCode);
            } else if (mediationName.equals("UnityAdapter")) {
                AdReportUtils.reportUnityPull(context, sid, errorCode);
            } else {
                reportAdmobPull(errorCode, -1);
            }
        }

        @Override
        public void onRewardedVideoCompleted() {
            // Completion and onRewarded both mark the reward and clear playing; if onRewarded came
            // first, playing is already false here and this branch instead queues a load after 500
            // ms.
            if (playing) {
                rewarded = true;
                playing = false;
            } else {
                scheduleLoad(500);
            }
        }

        @Override
        public void onRewardedVideoStarted() {
            AdLog.d(TAG, sid + "-> onRewardedVideoStarted");
            if (!playing) {
                playing = true;
                clicked = false;
                rewarded = false;
                notifyEvent(1, null);
                final String mediationName = AdmobRewardManager.mediationName;
                AdLog.d("AdMob mediationName: " + mediationName + ", onStartReport");
                if (mediationName.equals("ApplovinAdapter")) {
                    AdReportUtils.reportApplovin(context, sid, 1);
                } else if (mediationName.equals("FacebookAdapter")) {
                    AdReportUtils.reportFacebook(context, sid, 1);
                } else if (mediationName.equals("IronSourceRewardedAdapter")) {
                    AdReportUtils.reportIronSource(context, sid, 1);
                } else if (mediationName.equals("UnityAdapter")) {
                    AdReportUtils.reportUnity(context, sid, 1);
                } else {
                    AdReportUtils.reportAdmob(context, sid, 1);
                }
            }
        }

        @Override
        public void onRewarded(RewardItem reward) {
            // Ignored when no playback is active, for example after completion already granted the
            // reward.
            if (playing) {
                rewarded = true;
                playing = false;
            }
        }
    };
}
