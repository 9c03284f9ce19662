/*
 * Holds one process-wide AdMob RewardedVideoAd and runs every SDK call on the main thread, posting
 * to a main-looper handler when called from elsewhere. init must run first with a live activity in
 * ActivityHolder; until the instance exists, loadAd and show do nothing and isLoaded returns
 * false. A single proxy listener receives all SDK callbacks and forwards each to one listener
 * registered per sid: load results go round-robin, and playback events go to the sid last passed
 * to show. Each load also records the mediation adapter's simple class name for the loaders'
 * reports.
 */
package com.duapps.ad.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.duapps.ad.base.DuAdNetwork;
import com.duapps.ad.video.DuVideoAdSDK;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AdmobRewardManager {
    /**
     * Replaced on every load by the text after the last dot of the adapter class name, e.g.
     * a.b.FacebookAdapter gives FacebookAdapter; a name without a dot is kept whole because
     * lastIndexOf returns -1.
     */
    public static String mediationName = "AdMobAdapter";
    private static final String TAG = "AdmobRewardManager";
    protected static RewardedVideoAd rewardedVideoAd;
    /**
     * Zero until show is first called and only assigned there, so after a playback it keeps
     * pointing at the last shown sid.
     */
    private static int playingSid;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 初始化广告数据
     */
    public static void init() {
        ActivityHolder holder = ActivityHolder.getInstance();
        Activity activity;
        // Without a live activity nothing is created, and loaders cannot load until a later init
        // succeeds.
        if (holder.activityRef == null) {
            activity = null;
        } else {
            activity = holder.activityRef.get();
        }
        if (activity == null) {
            AdLog.d("ActivityContext is not available and Admob init failed");
            return;
        }
        if (rewardedVideoAd == null) {
            boolean mainThread = (Looper.myLooper() == Looper.getMainLooper());
            if (mainThread) {
                rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
                rewardedVideoAd.setRewardedVideoAdListener(proxyListener);
                AdLog.d(TAG, "initAdmob: " + rewardedVideoAd);
            } else {
                final Activity activityCopy = activity;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activityCopy);
                        rewardedVideoAd.setRewardedVideoAdListener(proxyListener);
                        AdLog.d(TAG, "initAdmob: " + rewardedVideoAd);
                    }
                });
            }
        }
    }

    /**
     * 代理管理listeners
     */
    private static final Object lock = new Object();
    /**
     * Keyed by sid; adding a sid again replaces its listener, and no entry is ever removed.
     */
    private static SparseArray<RewardedVideoAdListener> listeners = new SparseArray<>();
    /**
     * Snapshot of the listeners in SparseArray key order, rebuilt on every add and read under its
     * own monitor for round-robin picks.
     */
    private static final List<RewardedVideoAdListener> listenerList = new ArrayList<>();
    /**
     * Written by the main-thread task in isLoaded and read by the waiting caller under lock.
     */
    static boolean isLoadedResult;
    private static int listenerIndex;
    private static RewardedVideoAdListener proxyListener = new RewardedVideoAdListener() {

        @Override
        public final void onRewarded(RewardItem reward) {
            RewardedVideoAdListener videoListener = nextListener(false);
            if (videoListener != null) {
                videoListener.onRewarded(reward);
            }
        }

        @Override
        public final void onRewardedVideoAdClosed() {
            AdLog.d("Admob onRewardedVideoAdClosed:");
            RewardedVideoAdListener videoListener = nextListener(false);
            if (videoListener != null) {
                videoListener.onRewardedVideoAdClosed();
            }
        }

        @Override
        public final void onRewardedVideoAdFailedToLoad(int errorCode) {
            AdLog.d("Admob onRewardedVideoAdFailedToLoad:" + errorCode);
            RewardedVideoAdListener videoListener = nextListener(true);
            if (videoListener != null) {
                videoListener.onRewardedVideoAdFailedToLoad(errorCode);
            }
        }

        @Override
        public final void onRewardedVideoAdLeftApplication() {
            RewardedVideoAdListener videoListener = nextListener(false);
            if (videoListener != null) {
                videoListener.onRewardedVideoAdLeftApplication();
            }
        }

        @Override
        public final void onRewardedVideoAdLoaded() {
            // The adapter name is captured before dispatch so the receiving loader's reports
            // already see it.
            String adapter = rewardedVideoAd.getMediationAdapterClassName();
            if (adapter != null) {
                mediationName = adapter.substring(adapter.lastIndexOf(".") + 1);
            }
            // Load results use the rotation, so the loader told may differ from the sid passed to
            // loadAd, which is only logged.
            RewardedVideoAdListener videoListener = nextListener(true);
            AdLog.d("Admob onRewardedVideoAdLoaded " + listeners.size() + ", " + videoListener);
            if (videoListener != null) {
                videoListener.onRewardedVideoAdLoaded();
            }
        }

        @Override
        public final void onRewardedVideoAdOpened() {
            RewardedVideoAdListener videoListener = nextListener(false);
            if (videoListener != null) {
                videoListener.onRewardedVideoAdOpened();
            }
        }

        @Override
        public final void onRewardedVideoCompleted() {
            RewardedVideoAdListener videoListener = nextListener(false);
            if (videoListener != null) {
                videoListener.onRewardedVideoCompleted();
            }
        }

        @Override
        public final void onRewardedVideoStarted() {
            RewardedVideoAdListener videoListener = nextListener(false);
            if (videoListener != null) {
                videoListener.onRewardedVideoStarted();
            }
        }
    };

    /**
     * 播放视频
     */
    public static void show(int sid) {
        if (rewardedVideoAd == null) {
            return;
        }
        playingSid = sid;
        AdLog.d("playing sid: " + playingSid + ", mediation: " + mediationName);
        boolean mainThread = (Looper.myLooper() == Looper.getMainLooper());
        if (mainThread) {
            rewardedVideoAd.show();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    rewardedVideoAd.show();
                }
            });
        }
    }

    static void addListener(int sid, RewardedVideoAdListener listener) {
        // Both collections change under the listenerList monitor, so nextListener never reads a
        // half-rebuilt list.
        synchronized (listenerList) {
            listeners.put(sid, listener);
            listenerList.clear();
            for (int i = 0; i < listeners.size(); i++) {
                listenerList.add(listeners.get(listeners.keyAt(i)));
            }
        }
    }

    private static RewardedVideoAdListener nextListener(boolean roundRobin) {
        if (listeners.size() == 0) {
            return null;
        }
        // Playback events go to the shown sid's listener, which is null if that sid never
        // registered, and the proxy then drops the event; before any show they fall through to the
        // rotation.
        if (!roundRobin) {
            if (playingSid != 0) {
                return listeners.get(playingSid);
            }
        }
        // The index is bumped before use, so the first pick is position 1: with three listeners
        // picks go 1, 2, 0, 1.
        listenerIndex++;
        synchronized (listenerList) {
            int index = listenerIndex % listenerList.size();
            return listenerList.get(index);
        }
    }

    /**
     * 加载视频数据
     */
    public static void loadAd(final String placementId, final int sid) {
        if (rewardedVideoAd == null) {
            AdLog.d("rewardedVideoAd == null and return");
            return;
        }
        final AdRequest.Builder builder = new AdRequest.Builder();

        // Any failure here, including a missing reflective method, is swallowed and the request
        // goes out without a test device.
        try {
            // A test device id from DuVideoAdSDK wins; otherwise, if enableTestDevice is set, one
            // is fetched by reflection from DuAdNetwork.getAdmobTestDeviceId.
            String deviceId = DuVideoAdSDK.getAdmobTestDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                builder.addTestDevice(deviceId);
                AdLog.d("your admobTestDeviceId is successfully set to " + deviceId);
            } else {
                if (DuVideoAdSDK.enableTestDevice) {
                    Method admobTestDeviceId = DuAdNetwork.class.getMethod("getAdmobTestDeviceId");
                    deviceId = (String) admobTestDeviceId.invoke(null);
                    if (!TextUtils.isEmpty(deviceId)) {
                        builder.addTestDevice(deviceId);
                        AdLog.d("your admobTestDeviceId is successfully set to " + deviceId);
                    }
                }
            }
        } catch (Throwable e) {
        }

        AdLog.d(TAG, sid + " ->load Admob ,pid: " + placementId);
        boolean mainThread = (Looper.myLooper() == Looper.getMainLooper());
        if (mainThread) {
            rewardedVideoAd.loadAd(placementId, builder.build());
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The request is built inside the posted task, on the main thread.
                    rewardedVideoAd.loadAd(placementId, builder.build());
                }
            });
        }
    }

    /**
     * Answered directly on the main thread; elsewhere the check is handed to the main thread and
     * the caller waits for its answer.
     */
    public static boolean isLoaded() {
        if (rewardedVideoAd == null) {
            return false;
        }
        boolean mainThread = (Looper.myLooper() == Looper.getMainLooper());
        if (mainThread) {
            return rewardedVideoAd.isLoaded();
        } else {
            try {
                // The caller holds lock while posting and the task cannot enter lock until wait
                // releases it, so notifyAll cannot fire before the caller waits; an interrupt
                // yields false.
                synchronized (lock) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (lock) {
                                isLoadedResult = rewardedVideoAd.isLoaded();
                                lock.notifyAll();
                            }
                        }
                    });
                    lock.wait();
                    return isLoadedResult;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
