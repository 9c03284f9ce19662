package com.duapps.ad.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.duapps.ad.AdError;
import com.duapps.ad.video.AdResult;

/**
 * A loader over one third-party SDK's rewarded video, in the shape of AdmobRewardLoader: loads on
 * the main thread, reports through the channel's AdReportUtils methods, and loads the next video
 * after a close. Subclasses hold the SDK's ad and pass its callbacks to the on* methods from an
 * inner listener, so that a loader class loads without its SDK and the factory can say it's absent.
 */
abstract class SdkRewardLoader extends AbstractRewardLoader<RewardChannel> {
    /**
     * Loads, retries and reloads after a close all run on the main thread, whatever thread asks
     * for them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            loadNow();
        }
    };
    private long loadStartTime;
    private boolean playing;
    private boolean rewarded;
    private boolean clicked;

    SdkRewardLoader(Context context, int sid, String channelName) {
        super(context, sid, channelName);
    }

    /** Loads the placement's video in the SDK. */
    protected abstract void loadAd(String placementId);

    protected abstract boolean isAdLoaded();

    protected abstract void showAd();

    /** Reports a show state through the channel's AdReportUtils method. */
    protected abstract void reportState(int state);

    /**
     * Only cancels a pending load; the SDK's ad is left as it is.
     */
    @Override
    public void release() {
        handler.removeCallbacks(loadTask);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void load(Context context, LoadParams params) {
        // A load already in flight is not doubled: loading is set just before the SDK call and
        // cleared in onLoaded.
        if (!loading) {
            scheduleLoad(0);
        }
    }

    @Override
    public void scheduleLoad(long delay) {
        // Removing first keeps at most one pending load, so the latest delay wins over earlier
        // ones.
        handler.removeCallbacks(loadTask);
        handler.postDelayed(loadTask, delay);
    }

    @Override
    public void retry() {
        scheduleLoad(500L);
    }

    private void loadNow() {
        // With no network the SDK is never called and loading stays false, so a later load can
        // start at once.
        if (!SdkUtils.isNetworkConnected(context)) {
            onLoadFailed();
            return;
        }
        String placementId = AdConfig.getPlacementId(sid);
        // A sid with no placement id ends quietly: no event, no failure count and no retry until
        // load is called again.
        if (TextUtils.isEmpty(placementId)) {
            AdLog.d(channelName, sid + "-> no placement id");
            return;
        }
        loading = true;
        loadStartTime = SystemClock.elapsedRealtime();
        loadAd(placementId);
    }

    protected void onLoaded() {
        loading = false;
        failCount = 0;
        AdLog.d(channelName, sid + "-> loaded in " + (SystemClock.elapsedRealtime() - loadStartTime) + " ms");
        // isReady and canShow ask the SDK each time they are called instead of keeping the state
        // as of this load.
        notifyEvent(3, new RewardChannel() {
            @Override
            public String getName() {
                return channelName;
            }

            @Override
            public void showReport(Context context, int sid) {
                // Shows first, then reports state 0 for the show.
                showAd();
                reportState(0);
            }

            @Override
            public boolean isReady() {
                return isAdLoaded();
            }

            @Override
            public boolean isAutoPlay() {
                return true;
            }

            @Override
            public boolean canShow() {
                return isAdLoaded();
            }
        });
    }

    protected void onFailed(int code) {
        notifyEvent(4, new AdError(code, channelName + " errorCode: " + code));
        onLoadFailed();
    }

    protected void onStarted() {
        // A repeated open callback during one play sends event 1 and state 1 only once; the reward
        // and click flags start false for each play.
        if (!playing) {
            playing = true;
            rewarded = false;
            clicked = false;
            notifyEvent(1, null);
            reportState(1);
        }
    }

    protected void onRewarded() {
        // May be called twice for one play, since more than one SDK callback leads here; setting
        // true again changes nothing.
        rewarded = true;
    }

    protected void onClicked() {
        clicked = true;
        AdReportUtils.reportLeftApplication(context, channelName, sid);
        if (AdConfig.clickListener != null) {
            AdConfig.clickListener.onClick(sid, channelName);
        }
    }

    /**
     * The close sends the play's result, reports 2 when rewarded and 3 otherwise, then loads the
     * next video 500 ms later.
     */
    protected void onClosed() {
        playing = false;
        notifyEvent(2, new AdResult(rewarded, clicked));
        reportState(rewarded ? 2 : 3);
        scheduleLoad(500L);
    }
}
