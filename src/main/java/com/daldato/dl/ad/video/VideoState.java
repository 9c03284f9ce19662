/*
 * The states a video player moves through, starting at IDLE.
 */
package com.daldato.dl.ad.video;

public enum VideoState {
    IDLE, PREPARING, PREPARED, BUFFERING, STARTED, PAUSED, ERROR, PLAYBACK_COMPLETED
}
