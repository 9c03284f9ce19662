/*
 * Reports playback position, buffered amount and duration together.
 */
package com.daldato.dl.ad.video;

public interface PositionCallback {
    void onPosition(int position, int buffered, int duration);
}
