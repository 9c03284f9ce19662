/*
 * Controls a video player beyond basic media-player control: setup from a Uri, stopping, state,
 * volume, view and listener.
 */
package com.daldato.dl.ad.video;

import android.net.Uri;
import android.view.View;

/**
 * The video player's controls beside MediaController.MediaPlayerControl.
 */
public interface IVideoControl {
    void setup(Uri uri);

    void stop();

    void stopComplete();

    VideoState getState();

    /**
     * The state last asked for, which can differ from getState while a change is under way.
     */
    VideoState getTargetState();

    View getView();

    float getVolume();

    void setRequestedVolume(float volume);

    long getInitialBufferTime();

    void hide(boolean loading);

    void setControlsAnchorView(View view);

    void setFullScreen(boolean fullScreen);

    void setVideoMPD(String path);

    void setVideoStateChangeListener(VideoStateListener listener);
}
