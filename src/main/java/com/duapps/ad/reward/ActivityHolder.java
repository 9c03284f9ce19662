/*
 * Tracks the last activity created or resumed as a weak reference, so ad code can draw over it
 * without keeping it alive. It holds anything only after it is registered as the application's
 * activity lifecycle callbacks.
 */
package com.duapps.ad.reward;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * The activity on screen, for channels that show over it; kept up to date from the activity
 * lifecycle once registered.
 */
public class ActivityHolder implements Application.ActivityLifecycleCallbacks {
    private static final ActivityHolder INSTANCE = new ActivityHolder();
    /**
     * Volatile, so a read on any thread sees the latest write. It is null when nothing is tracked,
     * and even when set its referent may already be cleared.
     */
    public volatile WeakReference<Activity> activityRef;

    public static ActivityHolder getInstance() {
        return INSTANCE;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The field is cleared only when the destroyed activity is the tracked one. Destroying a
        // background activity keeps the current reference.
        if (activityRef != null && activityRef.get() == activity) {
            activityRef = null;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }
}
