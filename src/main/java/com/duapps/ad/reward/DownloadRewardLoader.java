/*
 * Loads the sid's video ads through VideoAdCacheManager and shows one as a full-screen overlay
 * over the activity that ActivityHolder tracks. Loads are posted on a main-thread handler, so
 * repeated requests collapse into one pending task. Cache results are moved onto that handler
 * before they touch loading, failCount or the listener. A loaded video is handed on as the channel
 * in event 3. Showing it reports the show, plays the cached file and sends event 1 on the first
 * start. Near the end it removes the overlay, sends event 2 and schedules the next load.
 */
package com.duapps.ad.reward;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daldato.common.toolbox.R;
import com.daldato.dl.ad.base.AdData;
import com.daldato.dl.ad.base.InternalAdListener;
import com.daldato.dl.ad.video.DuVideoView;
import com.daldato.dl.ad.video.PositionCallback;
import com.daldato.dl.ad.video.VideoAdCacheManager;
import com.daldato.dl.ad.video.VideoState;
import com.daldato.dl.ad.video.VideoStateListener;
import com.daldato.dl.utils.DLClickHandler;
import com.daldato.dl.utils.DLReportHelper;
import com.daldato.dl.utils.DownloadHelper;
import com.duapps.ad.AdError;
import com.duapps.ad.stats.AdStatusData;
import com.duapps.ad.video.AdResult;

/**
 * The project's own channel: the sid's video ads, requested and downloaded as the video ad does,
 * played over the current activity in the video ad's layout. The video counts as watched, and
 * closes, once it plays into its last second.
 */
public class DownloadRewardLoader extends AbstractRewardLoader<RewardChannel> implements InternalAdListener {
    /**
     * Loads, cache results and the close step all run on the UI thread through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VideoAdCacheManager cacheManager;
    private final Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            // loading is set before the refresh so that load() calls during it queue nothing more.
            // It is cleared in onAdLoaded or onLoadFailed.
            loading = true;
            cacheManager.refresh();
        }
    };
    private boolean clicked;

    public DownloadRewardLoader(Context context, int sid) {
        super(context, sid, "download");
        cacheManager = new VideoAdCacheManager(context, sid, this);
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void release() {
        // This only cancels a load that has not started yet; it does not stop a refresh already
        // begun.
        handler.removeCallbacks(loadTask);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void scheduleLoad(long delay) {
        // Removing first keeps at most one load pending, and a new call replaces the old one. For
        // example, scheduleLoad(0) after scheduleLoad(5000) runs now, and only once.
        handler.removeCallbacks(loadTask);
        handler.postDelayed(loadTask, delay);
    }

    @Override
    public void load(Context context, LoadParams params) {
        // Skipped while a refresh is in flight. The params are not used.
        if (!loading) {
            scheduleLoad(0);
        }
    }

    @Override
    public void retry() {
        // onLoadFailed calls this for the first three failures in a row, and each retry waits 500
        // ms.
        scheduleLoad(500L);
    }

    @Override
    public void onAdLoaded() {
        // Posted so that loading, failCount and the listener are handled on the same thread as the
        // loads.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                AdData ad = cacheManager.getValidAdData();
                if (ad == null || !ad.isVideo()) {
                    // only a video earns the reward
                    onError(AdError.NO_FILL);
                    return;
                }
                // A loaded video ends the run of failures, so later failures get three retries
                // again.
                failCount = 0;
                // The channel object, not the ad, is passed on, and the listener shows it through
                // showReport.
                notifyEvent(3, channel);
            }
        });
    }

    @Override
    public void onAdClicked() {
    }

    @Override
    public void onError(final AdError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener hears the failure before onLoadFailed clears loading and perhaps
                // schedules a retry.
                notifyEvent(4, error);
                onLoadFailed();
            }
        });
    }

    /**
     * The view of this loader given to its listener. showReport ignores its arguments and uses
     * this loader's own context and sid.
     */
    private final RewardChannel channel = new RewardChannel() {
        @Override
        public String getName() {
            return channelName;
        }

        @Override
        public void showReport(Context context, int sid) {
            show();
        }

        @Override
        public boolean isReady() {
            // Ready means the cache returns a video ad. show() calls setValid(false) on the ad it
            // plays.
            AdData ad = cacheManager.getValidAdData();
            return ad != null && ad.isVideo();
        }

        @Override
        public boolean isAutoPlay() {
            return true;
        }

        @Override
        public boolean canShow() {
            // This also needs a tracked activity reference. That reference may point to a cleared
            // activity, which show() checks separately.
            return isReady() && ActivityHolder.getInstance().activityRef != null;
        }
    };

    private void show() {
        final AdData ad = cacheManager.getValidAdData();
        Activity activity = ActivityHolder.getInstance().activityRef == null ? null
                : ActivityHolder.getInstance().activityRef.get();
        // Nothing happens, and no event is sent, when there is no video or no live activity.
        if (ad == null || !ad.isVideo() || activity == null) {
            return;
        }
        // Done before any view is built: if building the overlay then fails, the ad stays marked
        // and the show stays reported with 0.
        ad.setValid(false);
        DLReportHelper.reportShow(context, ad, 0);
        // clicked is reset for each show and later sent in the close event's AdResult.
        clicked = false;
        final FrameLayout overlay = new FrameLayout(activity);
        // The overlay covers the activity's content at full size. A tap anywhere that no child
        // view takes counts as an ad click.
        activity.addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Inflating with the overlay as root attaches the layout to it and returns the overlay, so
        // the views are looked up under it.
        View layout = LayoutInflater.from(activity).inflate(R.layout.dl_video_layout, overlay);
        ((TextView) layout.findViewById(R.id.tv_title)).setText(ad.getTitle());
        ((TextView) layout.findViewById(R.id.tv_action)).setText(ad.getButtonDes());
        final DuVideoView video = new DuVideoView(activity);
        ((FrameLayout) layout.findViewById(R.id.frame_container)).addView(video,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Each tap reports a click and runs the click handler again; repeated taps are not
        // filtered.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdStatusData st = new AdStatusData(ad.adEntity);
                DLReportHelper.reportClick(context, st);
                new DLClickHandler(context).handleClick(st, false);
                clicked = true;
                if (AdConfig.clickListener != null) {
                    AdConfig.clickListener.onClick(sid, channelName);
                }
            }
        });
        video.setVideoStateChangeListener(new VideoStateListener() {
            // started limits event 1 to the first STARTED state, even if playback later restarts.
            private boolean started;

            @Override
            public void onStateChange(VideoState newState, VideoState targetState) {
                if (newState == VideoState.STARTED && !started) {
                    started = true;
                    notifyEvent(1, null);
                }
            }

            @Override
            public void onSeekComplete(int position, int seekTo) {
            }
        });
        video.setPositionCallback(new PositionCallback() {
            private boolean closed;

            @Override
            public void onPosition(int position, int buffered, final int duration) {
                // Close fires once the position reaches the last second: for a 30000 ms video, at
                // 29000 ms or later. A video under 1 s closes on its first report, and closed
                // keeps later reports from firing again.
                if (position >= duration - 1000 && !closed) {
                    closed = true;
                    // Posted so that the views are changed on the UI thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            video.stopComplete();
                            ((ViewGroup) overlay.getParent()).removeView(overlay);
                            // The first AdResult value is always true here, since a close only
                            // comes from reaching the end; the second is the click flag.
                            notifyEvent(2, new AdResult(true, clicked));
                            // Every close starts loading the next ad after 500 ms.
                            scheduleLoad(500L);
                        }
                    });
                }
            }
        });
        DownloadHelper helper = DownloadHelper.getInstance();
        // Plays the local file that the download helper cached under the key for the ad's video
        // URL; the video is not streamed.
        video.setup(Uri.fromFile(helper.getCachedFile(helper.getCacheKey(ad.getVideoUrl()))));
        video.start();
    }
}
