/*
 * Keeps one lazily created helper that owns two looper threads, each behind a Handler, and turns
 * request arguments into NetWorkTaskInfo objects wrapped in a DownloadTask or PostTask, which it
 * queues on one of those threads. Requests flagged high priority go to the priority handler and
 * all others to the normal handler, so tasks on the same handler run one after another on its
 * thread. Most entry points return at once and report only through the caller's listener. The
 * commonPost that returns an int instead blocks its caller until the task's onTaskEnd fires or 60
 * seconds pass.
 */
package com.daldato.library.dnet;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The class is a network thread tool.
 */
public class NetworkThreadHelper {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built helper: a thread
     * that sees a non-null INSTANCE also sees both Handler fields assigned.
     */
    private static volatile NetworkThreadHelper INSTANCE = null;

    /** 优先线程, 可以带延迟*/
    private final Handler mNetWorkPriorityHandler;

    /** 普通线程, 可以带延时*/
    private final Handler mNetWorkHandler;

    /**
     * Runs only through getInstance, so both looper threads start once; the priority thread gets 5
     * + 2 = 7 and the normal thread 10 - 2 = 8.
     */
    private NetworkThreadHelper() {
        mNetWorkPriorityHandler = createHandler("priority_thread",
                Thread.NORM_PRIORITY + 2);
        mNetWorkHandler = createHandler("normal_thread",
                Thread.MAX_PRIORITY - 2);
    }

    /**
     * start() must come before getLooper(), which waits for the new thread to prepare its Looper;
     * the returned Handler then runs every posted task on that thread.
     */
    private Handler createHandler(String name, int priority) {
        HandlerThread ht = new HandlerThread(name);
        ht.setPriority(priority);
        ht.start();
        return new Handler(getThreadLooper(ht));
    }

    private Looper getThreadLooper(HandlerThread ht) {
        return ht.getLooper();
    }

    /**
     * The three posting helpers share the singleton's lock; a task posted here joins the back of
     * the normal thread's queue.
     */
    private synchronized void postTask(NetworkTaskImpl task) {
        mNetWorkHandler.post(task);
    }

    private synchronized void postPriorityTaskDelayed(NetworkTaskImpl task, long delayMillis) {
        mNetWorkPriorityHandler.postDelayed(task, delayMillis);
    }

    private synchronized void postNormalTaskDelayed(NetworkTaskImpl task, long delayMillis) {
        mNetWorkHandler.postDelayed(task, delayMillis);
    }

    /**
     * Get the singleton of NetworkThreadHelper.
     *
     * @return the singleton instance
     */
    public static NetworkThreadHelper getInstance() {
        // The unlocked check keeps later calls cheap; the second check under the class lock stops
        // two racing first callers from each building a helper and starting four threads.
        if (INSTANCE == null) {
            synchronized (NetworkThreadHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NetworkThreadHelper();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * saveName is stored as info.netType. High priority posts with zero delay to the priority
     * thread, otherwise the task joins the normal queue. The returned object is the queued task
     * itself, so the caller can still control it afterwards.
     */
    public IDownloadController commonGet(@NonNull Context context,  int requestType, @NonNull String url,@NonNull String saveName
    ,  @NonNull INetworkProgressListener listener,  boolean isHighPriority) {
        NetWorkTaskInfo info = new NetWorkTaskInfo(url);
        info.requestType = requestType;
        info.netType = saveName;
        DownloadTask task = new DownloadTask(context, info, listener);
        if (isHighPriority) {
            postPriorityTaskDelayed(task, 0);
        } else {
            postTask(task);
        }
        return task;
    }

    /**
     * Same routing as the shorter overload, but it also records a target path and expected length,
     * and delayTime applies to whichever thread is chosen.
     */
    public IDownloadController commonGet(@NonNull Context context, int requestType, @NonNull String url, @NonNull String netType,
                                        @NonNull String path, long length, @NonNull INetworkProgressListener listener,
                                        boolean isHighPriority, long delayTime) {
        NetWorkTaskInfo info = new NetWorkTaskInfo(url, path);
        info.length = length;
        info.requestType = requestType;
        info.netType = netType;
        DownloadTask task = new DownloadTask(context, info, listener);
        if (isHighPriority) {
            postPriorityTaskDelayed(task, delayTime);
        } else {
            postNormalTaskDelayed(task, delayTime);
        }
        return task;
    }

    /**
     * Fire-and-forget on the normal thread: nothing is returned, so results reach the caller only
     * through the listener.
     */
    public void commonGet(@NonNull Context context, int requestType, @NonNull String url, @NonNull INetworkProgressListener listener) {
        NetWorkTaskInfo info = new NetWorkTaskInfo(url);
        info.requestType = requestType;
        DownloadTask task = new DownloadTask(context, info, listener);
        postTask(task);
    }

    public void commonGet(@NonNull Context context, int requestType, @NonNull String url,
                          @NonNull String netType, @NonNull String path, long length,
                          @NonNull INetworkProgressListener listener) {
        //设置NetWorkTaskInfo信息
        NetWorkTaskInfo info = new NetWorkTaskInfo(url, path);
        info.length = length;
        info.requestType = requestType;
        info.netType = netType;
        //封装DownloadTask
        DownloadTask task = new DownloadTask(context, info, listener);
        //执行
        postTask(task);
    }

    public void commonGet(@NonNull Context context, int requestType, @NonNull String url, @Nullable List<String> headerKeys,
                          @Nullable Map<String, List<String>> headerKeysWithMultiValue,
                          @Nullable Map<String, String> headerKeyValuePairs,
                          @NonNull INetworkProgressListener listener) {
        NetWorkTaskInfo info = new NetWorkTaskInfo(url);
        info.headerKeys = headerKeys;
        info.headerKeysWithMultiValue = headerKeysWithMultiValue;
        info.headerKeyValuePairs = headerKeyValuePairs;
        info.requestType = requestType;
        DownloadTask task = new DownloadTask(context, info, listener);
        postTask(task);
    }

    /**
     * Synchronous post: isAsync is false, and a private listener captures the final status instead
     * of a caller-supplied one.
     */
    public int commonPost(@NonNull Context context, int requestType, @NonNull String url, @NonNull byte[] data,
                          @Nullable Map<String, String> headers, @NonNull String netType) {
        NetWorkTaskInfo info = new NetWorkTaskInfo(url);
        info.headerKeyValuePairs = headers;
        info.requestType = requestType;
        info.netType = netType;
        info.isAsync = false;
        // The one-element array lets the listener, which runs on the normal thread, hand back the
        // status; counting down the latch orders that write before the read after await.
        final int[] resultValue = new int[1];
        final CountDownLatch latch = new CountDownLatch(1);
        INetworkProgressListener listener = new INetworkProgressListener() {
            @Override
            public void onTaskStart(@NonNull Context context, @NonNull NetWorkTaskInfo info, long totalSize) {

            }

            @Override
            public void onUpdateProgress(@NonNull Context context, @NonNull NetWorkTaskInfo info, long progress) {

            }

            @Override
            public void onTaskEnd(@NonNull Context context, @NonNull NetWorkTaskInfo info, @Nullable byte[] data) {
                // With PostTask this status is 200 after a successful read, 497 when retries run
                // out, or the code of an HttpStatusException such as 195 for no network.
                resultValue[0] = info.status;
                latch.countDown();
            }
        };
        PostTask task = new PostTask(context, data, info, listener);
        postTask(task);
        try {
            // The boolean from await is ignored, so after 60 seconds without onTaskEnd the method
            // returns the untouched 0. Called from the normal thread itself, this blocks the very
            // queue the post waits in and always waits the full timeout.
            latch.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt yields 195, the same code PostTask uses when no network is available.
            return 195;
        }
        return resultValue[0];
    }

    /**
     * Asynchronous post on the normal thread; the three header arguments travel in the task info.
     */
    public void commonPost(@NonNull Context context, int requestType, @NonNull String url, @NonNull byte[] data,
                           @Nullable List<String> headerKeys, @Nullable Map<String, List<String>> headerKeysWithMultiValue,
                           @Nullable Map<String, String> headerKeyValuePairs, @NonNull INetworkProgressListener listener) {
        NetWorkTaskInfo info = new NetWorkTaskInfo(url);
        info.headerKeys = headerKeys;
        info.headerKeysWithMultiValue = headerKeysWithMultiValue;
        info.headerKeyValuePairs = headerKeyValuePairs;
        info.requestType = requestType;
        PostTask task = new PostTask(context, data, info, listener);
        postTask(task);
    }

    /**
     * Quits the looper of the thread passed in, which discards the messages still queued on it.
     */
    public synchronized void destroy(HandlerThread ht) {
        getThreadLooper(ht).quit();
    }
}
