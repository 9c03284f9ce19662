package com.duapps.ad.video;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.daldato.dl.ad.states.DLAdInit;
import com.duapps.ad.reward.ActivityHolder;
import com.duapps.ad.reward.AdConfig;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Entry of the rewarded video SDK: call init before building a loader.
 */
public class DuVideoAdSDK {
    /** Whether AdMob requests ask for test ads on the device AdMob names. */
    public static boolean enableTestDevice;
    /** The device that gets AdMob test ads, if the host names one. */
    public static String admobTestDeviceId;

    /**
     * @param context      the host's Activity or Application
     * @param placementIds each sid's channel placement id
     */
    public static void init(Context context, Map<Integer, String> placementIds) {
        // Kept as the application context; the casts below rely on it being the Application.
        AdConfig.appContext = context.getApplicationContext();
        AdConfig.setPlacementIds(placementIds);
        // The Activity is held weakly so that init doesn't keep it alive.
        if (context instanceof Activity) {
            ActivityHolder.getInstance().activityRef = new WeakReference<Activity>((Activity) context);
        }
        ((Application) AdConfig.appContext).unregisterActivityLifecycleCallbacks(ActivityHolder.getInstance());
        ((Application) AdConfig.appContext).registerActivityLifecycleCallbacks(ActivityHolder.getInstance());
        // the download channel plays from the video ads' cache
        DLAdInit.init(context);
    }

    public static String getAdmobTestDeviceId() {
        return admobTestDeviceId;
    }
}
