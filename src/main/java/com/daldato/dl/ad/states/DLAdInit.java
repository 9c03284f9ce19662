/*
 * Sets up video ad support: a background task prepares the video download cache, and an
 * application-wide lifecycle callback pauses, resumes or stops the shared video view as activities
 * change state. The callbacks decide whether an activity owns the video by looking up the
 * controller's video layout id in that activity's views. For pause and resume, they also accept
 * the activity the controller holds as its context. Cache setup is guarded by a static flag, but
 * the callbacks are registered again on every init call.
 */
package com.daldato.dl.ad.states;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.daldato.dl.ad.video.DuVideoView;
import com.daldato.dl.ad.video.VideoAdControler;
import com.daldato.dl.ad.video.VideoState;
import com.daldato.dl.utils.DownloadHelper;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.ThreadPool;

import java.io.File;

public class DLAdInit {

    /**
     * Set only by the background task once the cache is set up, so later init calls skip that
     * step.
     */
    private static boolean initialized = false;

    private static void registerActivityCallbacks(Context context) {
        Context appContext = context.getApplicationContext();
        // Only an Application can take lifecycle callbacks; with any other application context the
        // video view gets no automatic pause or resume.
        if (appContext instanceof Application) {
            ((Application)appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    VideoAdControler controler = VideoAdControler.getInstance();
                    DuVideoView videoView = controler.getDuVideoView();
                    if (videoView != null) {
                        // A non-null result means this activity's hierarchy contains the video
                        // layout, so its destruction should end playback.
                        View activityFromView = activity.findViewById(controler.getVideoLayout().getId());
                        if (activityFromView != null) {
                            videoView.stopComplete();
                        }
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    VideoAdControler controler = VideoAdControler.getInstance();
                    DuVideoView videoView = controler.getDuVideoView();
                    if (videoView == null) {
                        return;
                    }

                    View activityFromView = activity.findViewById(controler.getVideoLayout().getId());
                    // Pausing also applies when the layout is not found but the controller was
                    // built with this very activity.
                    if (activityFromView != null || controler.context == activity) {
                        videoView.pause();
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    VideoAdControler controler = VideoAdControler.getInstance();
                    DuVideoView videoView = controler.getDuVideoView();
                    if (videoView == null) {
                        return;
                    }

                    View activityFromView = activity.findViewById(controler.getVideoLayout().getId());
                    if (activityFromView != null) {
                        LogHelper.d("DX-Toolbox", activityFromView.toString() + "activityFromView");
                        VideoState state = videoView.getState();
                        // Only a paused or idle video is restarted; a video in any other state is
                        // left as it is.
                        if (state == VideoState.PAUSED || state == VideoState.IDLE) {
                            videoView.start();
                        }
                    } else if (controler.context == activity) {
                        VideoState state = videoView.getState();
                        if (state == VideoState.PAUSED || state == VideoState.IDLE) {
                            videoView.start();
                        }
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }
            });
        }
    }

    /**
     * Initializes the video download cache in the background and registers
     * activity callbacks that pause and resume the video ad.
     */
    public static void init(final Context context) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    // Passes a cache path made of two nested hidden folder names joined with the
                    // platform separator; DownloadHelper decides where it is rooted.
                    DownloadHelper.getInstance().init(context, ".ducache" + File.separator + ".dlVideo");
                    initialized = true;
                }
            }
        });

        // Runs at once on the calling thread, while cache setup is queued, so callbacks can fire
        // before the cache is ready.
        registerActivityCallbacks(context);
    }
}
