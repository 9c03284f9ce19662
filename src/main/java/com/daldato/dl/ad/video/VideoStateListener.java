package com.daldato.dl.ad.video;

/**
 * Set on an IVideoControl through setVideoStateChangeListener.
 */
public interface VideoStateListener {
    /** @param targetState the state the caller asked for when the change came */
    void onStateChange(VideoState newState, VideoState targetState);

    void onSeekComplete(int position, int seekTo);
}
