/*
 * Runs one process-wide video ad slot for a host screen. init stores the context, reads the slot
 * pid from shared preferences and creates a cache manager that is handed internalListener. loadAd
 * answers at once from a valid cached ad or asks the cache manager to refresh. show checks the
 * display strategy, advances the stored show count and time, marks the ad used, starts loading the
 * next one and inflates a title-and-action layout into the host container, holding either a video
 * player or an image. Host callbacks go through internalListener, which reposts them on the main
 * thread; init must come before the other calls, and destroy stops the player, detaches the
 * container and drops queued callbacks.
 */
package com.daldato.dl.ad.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldato.common.toolbox.R;
import com.daldato.dl.ad.base.AdData;
import com.daldato.dl.ad.base.InternalAdListener;
import com.daldato.dl.utils.DLClickHandler;
import com.daldato.dl.utils.DLReportHelper;
import com.daldato.dl.utils.DownloadHelper;
import com.daldato.dl.utils.ImageLoaderHelper;
import com.daldato.dl.utils.SharedPreUtils;
import com.duapps.ad.AdError;
import com.duapps.ad.base.AdSettings;
import com.duapps.ad.base.CommonUtils;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.stats.AdStatusData;
import com.duapps.ad.stats.StatsReporter;

import java.io.File;

/**
 * Dl Video Ad SDK 外部入口
 *
 */
public class VideoAdControler {

    private static final String TAG = "VideoAdControler";

    /**
     * Created lazily by getInstance; every caller shares this one controller and all of its
     * fields.
     */
    private static VideoAdControler instance;

    /**
     * Player created by playVideo for a video ad; it stays null for image ads and is cleared by
     * destroy.
     */
    private DuVideoView video;

    private VideoAdListener adListener;
    /**
     * Ad object passed back to the host in every listener callback; replaced on each init.
     */
    private DLVideoAd dlAd;
    private ViewGroup container; // 装载布局的容器
    /**
     * Result of inflating the layout into container, kept for getVideoLayout and cleared by
     * destroy.
     */
    private View layoutView;
    /**
     * Read from shared preferences on each init and also used as the pid in the cache-result
     * report.
     */
    private int adPid;// dl ad pid
    /**
     * Created only by the first init; later init calls keep this manager, with the context and pid
     * it was built with.
     */
    private VideoAdCacheManager cacheManager;

    /**
     * Bound to the main looper, so host callbacks run on the UI thread whichever thread raised the
     * event.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public Context context;

    private VideoAdControler() {

    }

    /**
     * Each callback does nothing when no host listener is set; otherwise it posts the call, with
     * the current dlAd, to the main thread.
     */
    private InternalAdListener internalListener = new InternalAdListener() {
        @Override
        public void onAdLoaded() {
            if (adListener != null) {// 通知广告加载成功
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adListener.onAdLoaded(dlAd);
                    }
                });
            }
        }

        @Override
        public void onAdClicked() {
            if (adListener != null) {// 通知广告被点击
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adListener.onAdClicked(dlAd);
                    }
                });
            }
        }

        @Override
        public void onError(final AdError error) {
            if (adListener != null) { // 回调广告加载失败
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adListener.onError(dlAd, error);
                    }
                });
            }
        };

    };

    /**
     * 返回布局中播放控件的对象
     */
    public DuVideoView getDuVideoView() {
        return video;
    }

    /**
     * 返回加载的布局对象
     */
    public View getVideoLayout() {
        return layoutView;
    }

    /**
     * get ad Controler
     */
    public static VideoAdControler getInstance() {
        // The outer test skips the lock once the instance exists; the inner test stops two threads
        // that both passed the outer test from each building one.
        if (instance == null) {
            synchronized (VideoAdControler.class) {
                if (instance == null) {
                    instance = new VideoAdControler();
                }
            }
        }
        return instance;
    }

    /**
     * init
     */
    public synchronized void init(Context context, DLVideoAd dlAd) {
        // Each call replaces context and dlAd, but the pid only reaches the cache manager on the
        // call that creates it.
        this.context = context;
        adPid = SharedPreUtils.getDLVdPid(context);
        this.dlAd = dlAd;
        if (cacheManager == null) {
            cacheManager = new VideoAdCacheManager(context, adPid, internalListener);
        }
    }

    /**
     * Detect whether is ad ready to show
     *
     * @return true if ad is ready to show
     */
    public boolean isReadyToShow() {
        // Needs init first, since cacheManager is null until then.
        AdData data = cacheManager.getValidAdData();
        return data != null;
    }

    /**
     * load ad 从网络获取广告数据
     *
     */
    public void loadAd() {
        AdData resp = cacheManager.getValidAdData();
        // Reports OK or FAIL according to whether a valid ad is already cached, before the network
        // is checked.
        StatsReporter.reportCacheResult(context, resp == null ? "FAIL" : "OK", adPid);
        if (resp != null) {
            // 直接返回成功
            internalListener.onAdLoaded();
        } else {
            // Without a connection the host gets NETWORK_ERROR at once and no refresh is started.
            if (!CommonUtils.isNetworkAvailable(context)) {// 网络不可用
                internalListener.onError(AdError.NETWORK_ERROR);
                return;
            }
            // The cache manager was built with internalListener, so it has the listener it needs
            // to report the fetch outcome.
            cacheManager.refresh();
        }
    }

    /**
     * Every step checks for null first, so a second call only clears the handler again.
     */
    public void destroy() {
        if (video != null) {
            video.stop();
            video = null;
        }

        if (container != null) {
            container.removeAllViews();
            // The host's container outlives the ad: its click listener and the references go.
            container.setOnClickListener(null);
            container = null;
            layoutView = null;
        }

        // Drops posted listener calls so none reaches the host after destroy; because the handler
        // is static, this clears everything queued on it.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * set listener
     */
    public void setAdListener(VideoAdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * 填充显示布局到容器中
     *
     * @param container 容器
     */
    public void show(ViewGroup container) {
        // The container is stored before any check, so destroy can detach it even when nothing was
        // shown.
        this.container = container;
        AdData resp = cacheManager.getValidAdData();
        LogHelper.d(TAG, "开始 show");
        if (resp != null) {
            DLReportHelper.reportInvokeShow(context, resp);
            // checkShowStrategy reports its own refusal reason; the counters below only advance
            // when the show is allowed.
            if (checkShowStrategy(resp)) {// 不满足展示条件
                // 通知错误
                internalListener.onError(AdError.DL_STRATEGY_ERROR);
                return;
            }
            // 更新展示次数
            int showTimes = SharedPreUtils.getDLVdShowNum(context);
            // Pre-increment stores the new count; for example, a stored 2 becomes 3, and
            // checkShowStrategy compares this count with the configured total.
            SharedPreUtils.setDLVdShowNum(context, ++showTimes);
            // 更新展示时间
            SharedPreUtils.setDLVdShowTime(context);
            resp.setValid(false);// 当前resp已经显示过了，所以要更新为失效

            // 加载下一个
            cacheManager.loadNextVideo();
            // 填充
            ViewGroup root = inflateLayout(resp);
            // inflateLayout runs first because it returns the frame that the player or the image
            // is placed into.
            if (resp.isVideo()) {
                playVideo(root, resp);
            } else {
                renderImage(root, resp);
            }
            // 0: 展示成功
            DLReportHelper.reportShow(context, resp, 0);
        } else {
            // With no valid cached ad the host gets NO_FILL and the container is left as it was.
            internalListener.onError(AdError.NO_FILL);
        }
    }

    /**
     * 渲染图片广告
     */
    private void renderImage(ViewGroup root, AdData resp) {
        // Empties the frame from the layout, then adds one image that fills it, stretched by
        // FIT_XY.
        root.removeAllViews();
        // Render image
        ImageView imageView = new ImageView(context);
        root.addView(imageView);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // addView has already given the view default layout params, so getLayoutParams is not null
        // here.
        ViewGroup.LayoutParams ilp = imageView.getLayoutParams();
        ilp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        ilp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        imageView.setLayoutParams(ilp);
        // 设置封面显示
        ImageLoaderHelper.getInstance(context)
                .displayImage(resp.getIconUrl(), imageView, ImageLoaderHelper.getDefaultOptions());

    }

    /**
     * 检查 广告展示策略
     *
     * @return 是否展示，true:不展示
     */
    private boolean checkShowStrategy(final AdData resp) {
        // 判断 当前用户终端是否是目标终端
        boolean isNew = AdSettings.getInstance(context).isNewUser(); // 判断是否新用户

        // 开关决定哪些用户可以看到广告
        int status = SharedPreUtils.getDLVdSwitch(context);
        int total = 0;
        // Switch value 1 targets new users only, 2 existing users only and 3 everyone; any other
        // value, 0 included, falls through to the non-target report with reason 5.
        if (status == 1 && isNew
                || status == 2 && !isNew
                || status == 3) {
            // 是否是第一次给新用户展示
            int newUserShow = SharedPreUtils.getDLVdNewUser(context);
            // The first eligible show is only recorded, with reason 1, and every later call goes
            // on to the limit checks.
            if (newUserShow == 0) {// 第一次不展示，只记录
                SharedPreUtils.setDLVdNewUser(context, 1);// 设置新用户广告展示过
                DLReportHelper.reportShow(context, resp, 1);
                return true;
            }

            // 判断累计显示次数
            total = SharedPreUtils.getDLVdShowTotal(context);
            // A total of 0 means no cap; with a total of 5, the stored count reaches 5 after five
            // shows, so the sixth is refused with reason 3.
            if (total != 0 && SharedPreUtils.getDLVdShowNum(context) >= total) {
                LogHelper.d(TAG, "Video 超出展示次数" + SharedPreUtils.getDLVdShowNum(context));
                DLReportHelper.reportShow(context, resp, 3);
                return true;
            }
            // 判断时间间隔
            long time = System.currentTimeMillis() - SharedPreUtils.getDLVdShowTime(context);
            if (time < SharedPreUtils.getDLVdTimeInterval(context)) {
                DLReportHelper.reportShow(context, resp, 2);
                return true;
            }
            return false;
        }
        // 当前用户非目标用户
        DLReportHelper.reportShow(context, resp, 5);
        return true;
    }

    /**
     * 加载布局
     */
    private ViewGroup inflateLayout(final AdData resp) {
        // Clears the container first; inflate with a non-null root attaches the layout and returns
        // that root, so layoutView ends up being the container itself.
        container.removeAllViews();
        layoutView = LayoutInflater.from(context).inflate(R.layout.dl_video_layout, container);

        FrameLayout frameMain = (FrameLayout) layoutView.findViewById(R.id.frame_container);
        TextView title = (TextView) layoutView.findViewById(R.id.tv_title);
        TextView action = (TextView) layoutView.findViewById(R.id.tv_action);

        final String titleTxt = resp.getTitle();
        final String actionTxt = resp.getButtonDes();

        title.setText(titleTxt);

        action.setText(actionTxt);

        // The listener is set on the whole container, and each click builds a new click handler
        // from the shown ad's entity, reports the click, opens the target and then tells the host.
        container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final DLClickHandler handler = new DLClickHandler(context);
                AdStatusData st = new AdStatusData(resp.adEntity);
                DLReportHelper.reportClick(context, st);
                handler.handleClick(st, false);
                internalListener.onAdClicked();
            }
        });
        return frameMain;
    }

    /**
     * 视频播放
     */
    private void playVideo(ViewGroup root, final AdData data) {
        // The video plays from the downloaded cache file looked up by its url key, not from the
        // url itself; the file path becomes a file uri.
        video = new DuVideoView(context);
        root.removeAllViews();
        root.addView(video);

        ViewGroup.LayoutParams vlp = video.getLayoutParams();
        vlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        vlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        video.setLayoutParams(vlp);
        DownloadHelper helper = DownloadHelper.getInstance();
        String videoKey = helper.getCacheKey(data.getVideoUrl());
        File cachedFile = helper.getCachedFile(videoKey);
        String uri = Uri.fromFile(cachedFile).toString();
        video.setup(Uri.parse(uri));
        LogHelper.d(TAG, "video uri -> " + uri);

        video.setVideoStateChangeListener(new VideoStateListener() {

            @Override
            public void onSeekComplete(int position, int duration) {
            }

            @Override
            public void onStateChange(VideoState newState, VideoState oldState) {
                // Apart from PREPARED, every state is only logged.
                switch (newState) {
                    case IDLE:
                        LogHelper.d(TAG, "IDLE");
                        break;
                    case PREPARING:
                        LogHelper.d(TAG, "preparing");
                        break;
                    case PREPARED:
                        LogHelper.d(TAG, "prepared");
                        // Starts playback once the player is prepared, but not when PREPARED
                        // follows STARTED.
                        if (oldState != VideoState.STARTED) {
                            video.start();
                        }
                        break;
                    case BUFFERING:
                        LogHelper.d(TAG, "BUFFERING");
                        break;
                    case STARTED:
                        LogHelper.d(TAG, "STARTED");
                        break;
                    case PAUSED:
                        LogHelper.d(TAG, "PAUSED");
                        break;
                    case ERROR:
                        LogHelper.d(TAG, "ERROR");
                        break;
                    case PLAYBACK_COMPLETED:
                        LogHelper.d(TAG, "播放完成");
                        break;
                }
            }
        });
    }

}
