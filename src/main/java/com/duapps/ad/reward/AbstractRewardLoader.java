package com.duapps.ad.reward;

import android.content.Context;

/**
 * Loads one channel's rewarded video for one sid and tells its listener: event 1 started, 2 closed
 * (with an AdResult), 3 loaded (with the channel), 4 failed (with an AdError).
 */
public abstract class AbstractRewardLoader<T> {
    /** Failed loads in a row that are retried; the next one waits for a new load. */
    private static final int MAX_RETRIES = 3;

    public interface EventListener {
        void onEvent(int event, Object data);
    }

    protected final Context context;
    protected final int sid;
    protected final String channelName;
    /**
     * Subclasses set this while a load runs. It is cleared when the load ends, by success or
     * failure.
     */
    protected boolean loading;
    /**
     * Failed loads in a row. A subclass resets it to 0 when a load succeeds.
     */
    protected int failCount;
    private EventListener listener;

    protected AbstractRewardLoader(Context context, int sid, String channelName) {
        this.context = context;
        this.sid = sid;
        this.channelName = channelName;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * With no listener set, the event is dropped.
     */
    protected void notifyEvent(int event, Object data) {
        if (listener != null) {
            listener.onEvent(event, data);
        }
    }

    /** Counts the failure and retries while the failures in a row stay few. */
    protected void onLoadFailed() {
        loading = false;
        // Pre-increment: failures 1 to 3 retry, and the 4th and later do not. E.g. failCount 3
        // becomes 4 and no retry runs.
        if (++failCount <= MAX_RETRIES) {
            retry();
        }
    }

    public abstract int getType();

    public abstract void release();

    public abstract void onPause();

    public abstract void scheduleLoad(long delay);

    public abstract void load(Context context, LoadParams params);

    public abstract void retry();
}
