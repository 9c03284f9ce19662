/*
 * Plays one video from a Uri on this TextureView through a MediaPlayer. It keeps what the player
 * is doing in currentState and what callers asked for in targetState, and reports each state
 * change to the listener. setup() builds or resets the player and prepares it asynchronously.
 * Playback begins once the player is prepared and the SurfaceTexture is available, whichever of
 * onPrepared and onSurfaceTextureAvailable comes last. stop() saves the position in
 * pendingSeekPosition and releases the player, so the next start() rebuilds it and seeks back.
 */
package com.daldato.dl.ad.video;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.MediaController;

import com.duapps.ad.base.LogHelper;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class DuVideoView extends TextureView implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener,
        TextureView.SurfaceTextureListener,

        IVideoControl,
        MediaController.MediaPlayerControl {
    private static final String TAG = DuVideoView.class.getSimpleName();
    /**
     * A random number from 0 to 9999999, drawn once per view and returned as text by
     * getUniqueId().
     */
    private final String uniqueId = String.valueOf(new Random().nextInt(10000000));

    private PositionCallback positionCallback;
    private Timer progressTimer;
    /**
     * Period of the position timer in milliseconds; the first report comes after a fifth of it,
     * 200 ms at the default of 1000.
     */
    private long progressInterval = 1000;

    /**
     * currentState is what the player is doing; targetState is STARTED after start() and IDLE
     * after stop(), and it decides whether onPrepared or a newly available surface starts
     * playback.
     */
    private VideoState currentState = VideoState.IDLE;
    private VideoState targetState = VideoState.IDLE;

    private MediaController mediaController;
    private VideoStateListener stateListener;

    private MediaPlayer mediaPlayer;
    private MediaMetadataRetriever metadataRetriever;
    private Uri uri;
    private Surface surface;
    /**
     * Position in milliseconds to seek to on the next start(); 0 means none. stop() fills it from
     * the player, onSeekComplete and stopComplete() clear it, and onPrepared drops it when it is
     * not before the end.
     */
    private int pendingSeekPosition = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Requested volume for both channels, 0 until setRequestedVolume is called; kept here so
     * onPrepared can apply it to a new player.
     */
    private float volume = 0;
    private long initialBufferTime;

    private View controlsAnchorView;
    private boolean fullScreen = false;
    /**
     * Player position taken just before the last seekTo() call, passed to the listener in
     * onSeekComplete.
     */
    private int lastPosition = 0;
    /**
     * Once hide() sets this, both touch listeners consume touches without toggling the controller.
     */
    private boolean controlsHidden = false;

    public DuVideoView(Context context) {
        super(context);
    }

    /**
     * Any running timer is cancelled first, so at most one timer reports at a time.
     */
    private void startVideoProgressTimer() {
        if (progressTimer != null) {
            stopVideoProgressTimer();
        }

        progressTimer = new Timer();
        // The task runs on the Timer's own thread, not the UI thread, so the callback receives
        // positions there. It reports only while the player is playing, and any exception from the
        // player calls is caught and printed.
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (positionCallback != null && mediaPlayer != null) {
                    try {
                        if (mediaPlayer.isPlaying()) {
                            int position = mediaPlayer.getCurrentPosition();
                            int duration = mediaPlayer.getDuration();
                            // Reaching the duration ends reporting; only a later start() creates a
                            // new timer.
                            if (position >= duration) {
                                stopVideoProgressTimer();
                                return;
                            }

                            positionCallback.onPosition(position, 0, duration);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }, progressInterval / 5, progressInterval);
    }

    /**
     * States in which the player accepts start and seekTo directly; in any other state seekTo
     * only records the position and start waits for onPrepared.
     */
    private boolean isInPlaybackState() {
        return (currentState == VideoState.PREPARED ||
                 currentState == VideoState.STARTED ||
                 currentState == VideoState.PAUSED ||
                 currentState == VideoState.PLAYBACK_COMPLETED);
    }

    /**
     * Listeners hear only real changes. Each call also passes the current target, so callers that
     * change targetState do it before calling this.
     */
    private void setVideoState(VideoState state) {
        if (state != currentState) {
            currentState = state;

            if (stateListener != null) {
                stateListener.onStateChange(state, targetState);
            }
        }
    }
    
    /**
     * Pausing is refused only while the player is preparing; seeking is always reported as
     * allowed.
     */
    @Override
    public boolean canPause() {
        return currentState != VideoState.PREPARING;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        if (mediaPlayer != null) {
            return mediaPlayer.getAudioSessionId();
        }

        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }

        return 0;
    }

    @Override
    public int getDuration() {
        if (mediaPlayer == null) {
            return 0;
        }

        return mediaPlayer.getDuration();
    }

    /**
     * The second argument goes unchanged to getFrameAtTime, which reads its time in microseconds,
     * and option picks how the retriever chooses the nearest frame. The result is also null after
     * stop() has released the retriever.
     */
    public Bitmap getFrameBitmap(int second, int option) {
        // the retriever only exists for non-asset sources
        if (metadataRetriever == null) {
            return null;
        }

        LogHelper.d(TAG, "get frame at ----> " + second);
        return metadataRetriever.getFrameAtTime(second, option);
    }

    @Override
    public long getInitialBufferTime() {
        return initialBufferTime;
    }

    @Override
    public VideoState getState() {
        return currentState;
    }

    @Override
    public VideoState getTargetState() {
        return targetState;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    /**
     * Hides the controller, if one exists, and marks the controls hidden for both touch listeners.
     */
    @Override
    public void hide(boolean bLoading) {
        if (mediaController != null) {
            mediaController.setVisibility(View.GONE);
        }

        controlsHidden = true;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        LogHelper.d(TAG, "onBufferingUpdate : " + percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    /**
     * ERROR is set before stop(), so stop() skips reading the position and skips
     * MediaPlayer.stop(); the listener then sees IDLE. Returning true tells MediaPlayer the error
     * was handled, so onCompletion is not called.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        setVideoState(VideoState.ERROR);
        stop();
        return true;
    }

    /**
     * Buffering start and end switch the reported state between BUFFERING and STARTED; the other
     * codes are only logged or ignored.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                LogHelper.d(TAG, "--MEDIA_INFO_BUFFERING_START-->" + extra);
                setVideoState(VideoState.BUFFERING);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                LogHelper.d(TAG, "--MEDIA_INFO_BUFFERING_END-->" + extra);
                setVideoState(VideoState.STARTED);
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                LogHelper.d(TAG, "--MEDIA_INFO_VIDEO_RENDERING_START-->" + extra);
                break;
        }
        
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Before the video size is known both fields are 0, so View.getDefaultSize gives the spec
        // size for AT_MOST or EXACTLY and 0 for UNSPECIFIED.
        int videoWidth = getDefaultSize(this.videoWidth, widthMeasureSpec);
        int videoHeight = getDefaultSize(this.videoHeight, heightMeasureSpec);
        if (this.videoWidth > 0 && this.videoHeight > 0) {
            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

            if (widthSpecMode == MeasureSpec.EXACTLY
                    && heightSpecMode == MeasureSpec.EXACTLY) {
                videoWidth = widthSpecSize;
                videoHeight = heightSpecSize;

                // With both sides fixed, one side shrinks to keep the video's aspect ratio. For a
                // 1920x1080 video in an exact 1000x1000 spec, 1920*1000 exceeds 1000*1080, so
                // height becomes 1000*1080/1920 = 562 and the view measures 1000x562.
                if (this.videoWidth * videoHeight < videoWidth
                        * this.videoHeight) {
                    videoWidth = videoHeight
                            * this.videoWidth / this.videoHeight;
                } else if (this.videoWidth * videoHeight > videoWidth
                        * this.videoHeight) {
                    videoHeight = videoWidth
                            * this.videoHeight / this.videoWidth;
                }
            } else if (widthSpecMode == MeasureSpec.EXACTLY) {
                videoWidth = widthSpecSize;
                // Height follows the aspect ratio and is then clipped to an AT_MOST bound without
                // recomputing width. A 1920x1080 video at exact width 720 gives height 405, and
                // under AT_MOST 300 the view measures 720x300.
                videoHeight = videoWidth
                        * this.videoHeight / this.videoWidth;
                if (heightSpecMode == MeasureSpec.AT_MOST
                        && videoHeight > heightSpecSize) {
                    videoHeight = heightSpecSize;
                }
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                videoHeight = heightSpecSize;
                videoWidth = videoHeight
                        * this.videoWidth / this.videoHeight;
                if (widthSpecMode == MeasureSpec.AT_MOST
                        && videoWidth > widthSpecSize) {
                    videoWidth = widthSpecSize;
                }
            } else {
                // With no exact side, it starts from the video's own size and scales down to each
                // AT_MOST bound, height first and then width, keeping the ratio.
                videoWidth = this.videoWidth;
                videoHeight = this.videoHeight;
                if (heightSpecMode == MeasureSpec.AT_MOST
                        && videoHeight > heightSpecSize) {
                    videoHeight = heightSpecSize;
                    videoWidth = videoHeight
                            * this.videoWidth / this.videoHeight;
                }
                if (widthSpecMode == MeasureSpec.AT_MOST
                        && videoWidth > widthSpecSize) {
                    videoWidth = widthSpecSize;
                    videoHeight = videoWidth
                            * this.videoHeight / this.videoWidth;
                }
            }
        }

        setMeasuredDimension(videoWidth, videoHeight);
    }

    /**
     * Runs when prepareAsync() finishes. The controller is created only in full screen mode,
     * anchored to the anchor view if one is set and otherwise to this view.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setVideoState(VideoState.PREPARED);

        if (fullScreen) {
            mediaController = new MediaController(getContext());
            mediaController.setAnchorView(controlsAnchorView == null ? this : controlsAnchorView);
            mediaController.setMediaPlayer(this);
            mediaController.setEnabled(true);
        }

        // Volume requests made while preparing were only stored; the state is now PREPARED, so
        // this one reaches the player.
        setRequestedVolume(volume);

        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        // A saved position at or past the new duration is dropped, so playback starts from the
        // beginning instead.
        if (pendingSeekPosition > 0 && pendingSeekPosition >= mediaPlayer.getDuration()) {
            pendingSeekPosition = 0;
        }

        // If the surface is not there yet, onSurfaceTextureAvailable starts playback once it
        // appears.
        if (targetState == VideoState.STARTED && isAvailable()) {
            start();
        }
    }

    /**
     * Reports the position before the seek and the seek target, then clears the pending position
     * so the next start() does not seek again. Seeks issued from start() do not update
     * lastPosition.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (stateListener != null) {
            stateListener.onSeekComplete(lastPosition, pendingSeekPosition);
        }
        pendingSeekPosition = 0;
    }

    /**
     * Attaches the surface to the player and starts playback if it was wanted and the player is
     * already prepared; when no player exists yet, setup() attaches the surface later.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
        LogHelper.d(TAG, "onSurfaceTextureAvailable-> w&h:" + w + "," + h);
        // One Surface is kept for the life of the SurfaceTexture and released in
        // onSurfaceTextureDestroyed.
        if (this.surface == null) {
            this.surface = new Surface(surface);
        }

        if (mediaPlayer != null) {
            mediaPlayer.setSurface(this.surface);
            if (targetState == VideoState.STARTED && currentState == VideoState.PREPARED) {
                start();
            }
        }
    }
    
    /**
     * Releases the Surface and, through stop(), the player, with its position saved so a later
     * start() resumes from it.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        LogHelper.d(TAG, "onSurfaceTextureDestroyed->");

        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        
        targetState = VideoState.STARTED;
        stop();

        // Returning true lets the view release the SurfaceTexture itself.
        return true;
    }
    
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
        LogHelper.d(TAG, "onSurfaceTextureSizeChanged-> w&h:" + w + "," + h);
    }
    
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
    
    /**
     * Zero sizes are skipped, so onMeasure keeps its spec-based size until real dimensions arrive.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        if (videoWidth != 0 && videoHeight != 0) {
            requestLayout();
        }

    }

    /**
     * Without a player, only the state is reported as IDLE. A completed video is paused but keeps
     * PLAYBACK_COMPLETED.
     */
    @Override
    public void pause() {
        if (mediaPlayer != null) {
            if (!canPause()) {
                return;
            }

            mediaPlayer.pause();

            if (currentState == VideoState.PLAYBACK_COMPLETED) {
                return;
            }

            setVideoState(VideoState.PAUSED);
        } else {
            setVideoState(VideoState.IDLE);
        }
    }

    /**
     * While prepared, playing, paused or completed, only targets strictly between 0 and the
     * duration are sent and others are ignored; in any other state the value is just stored for
     * the next start().
     */
    @Override
    public void seekTo(int milliSecond) {
        if (mediaPlayer != null && isInPlaybackState()) {
            // With a 30000 ms duration, seekTo(45000) and seekTo(0) do nothing, while
            // seekTo(12000) records the current position in lastPosition and seeks.
            if (milliSecond < getDuration() && milliSecond > 0) {
                lastPosition = getCurrentPosition();
                pendingSeekPosition = milliSecond;
                mediaPlayer.seekTo(milliSecond);
            }
        } else {
            pendingSeekPosition = milliSecond;
        }
    }

    /**
     * Every touch on the anchor view is consumed. A finger lift toggles the controller once it
     * exists, which is only after onPrepared in full screen mode.
     */
    @Override
    public void setControlsAnchorView(View v) {
        controlsAnchorView = v;
        controlsAnchorView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (controlsHidden) {
                    return true;
                }

                if (mediaController != null && event.getAction() == MotionEvent.ACTION_UP) {
                    if (mediaController.isShowing()) {
                        mediaController.hide();
                    } else {
                        mediaController.show();
                    }
                }
                
                return true;
            }
        });
    }

    /**
     * The flag is read only in onPrepared, so it affects the next preparation. Passing false
     * removes neither a touch listener installed earlier nor an existing controller.
     */
    @Override
    public void setFullScreen(boolean yes) {
        fullScreen = yes;
        if (fullScreen) {
            setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (controlsHidden) {
                                return true;
                            }

                            if (mediaController != null && event.getAction() == MotionEvent.ACTION_UP) {
                                if (mediaController.isShowing()) {
                                    mediaController.hide();
                                } else {
                                    mediaController.show();
                                }
                            }

                            return true;
                        }
                    });
        }
    }

    public void setPositionCallback(PositionCallback callback) {
        positionCallback = callback;
    }

    /**
     * The value is always stored, and the same value is used for left and right. It reaches the
     * player now only after preparation; otherwise onPrepared applies it.
     */
    @Override
    public void setRequestedVolume(float range) {
        volume = range;
        if (mediaPlayer != null && currentState != VideoState.PREPARING && currentState != VideoState.IDLE) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void setVideoMPD(String path) {
    }

    @Override
    public void setVideoStateChangeListener(VideoStateListener listener) {
        stateListener = listener;
    }

    /**
     * Resets an existing player to its idle state or creates a new one, then sets the data source,
     * registers this view for every player callback and starts asynchronous preparation. The state
     * becomes PREPARING, and onPrepared continues from there.
     */
    @Override
    public void setup(Uri uri) {
        this.uri = uri;

        MediaPlayer mp = mediaPlayer;

        if (mp != null) {
            // The surface is detached here and attached again after prepareAsync() if the view has
            // one.
            mediaPlayer.reset();
            mediaPlayer.setSurface(null);
        } else {
            mp = new MediaPlayer();
        }

        try {
            // An asset Uri names the file by its path without the leading slash, so a path of
            // /clip.mp4 opens the asset clip.mp4.
            if (uri.getScheme().equals("asset")) {
                AssetFileDescriptor fd = null;
                try {
                    fd = getContext().getAssets().openFd(uri.getPath().substring(1));
                    mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } catch (IOException ex) {
                    LogHelper.d(TAG, "Failed to open assets " + ex);
                    setVideoState(VideoState.ERROR);
                } catch (SecurityException ex) {
                    LogHelper.d(TAG, "Failed to open assets " + ex);
                    setVideoState(VideoState.ERROR);
                } finally {
                    if (fd != null) {
                        try {
                            fd.close();
                        } catch (IOException ex) {
                            LogHelper.d(TAG, "Unable to close" + ex);
                        }
                    }
                }
            } else {
                mp.setDataSource(getContext(), uri);
                if (metadataRetriever != null) {
                    try {
                        metadataRetriever.release();
                    } catch (IOException e) {
                        LogHelper.d(TAG, "Unable to release retriever" + e);
                    }
                }
                // Each non-asset source gets a new retriever, made after the previous one is
                // released, and getFrameBitmap reads frames from it.
                metadataRetriever = new MediaMetadataRetriever();
                metadataRetriever.setDataSource(getContext(), uri);
            }

            // A looping player restarts at the end instead of reporting completion.
            mp.setLooping(true);
            mp.setOnBufferingUpdateListener(this);
            mp.setOnCompletionListener(this);
            mp.setOnErrorListener(this);
            mp.setOnInfoListener(this);
            mp.setOnPreparedListener(this);
            mp.setOnVideoSizeChangedListener(this);
            mp.setOnSeekCompleteListener(this);

            mp.prepareAsync();
            if (surface != null) {
                mp.setSurface(surface);
            }
            
            mediaPlayer = mp;
            setVideoState(VideoState.PREPARING);
        } catch (Exception e) {
            // Any failure, including a Uri with no scheme, ends in ERROR, and the player is
            // released and dropped, so a later start() sets up a new one.
            setVideoState(VideoState.ERROR);
            mp.release();
            mediaPlayer = null;
            LogHelper.e(TAG, "Cannot prepare media player with SurfaceTexture: ", e);
        }
        
        // Registered even after a failure, so surface events still reach this view.
        setSurfaceTextureListener(this);
    }

    @Override
    public void start() {
        // Recorded first, so onPrepared or a later available surface knows to start playback.
        targetState = VideoState.STARTED;
        if (mediaPlayer == null) {
            setup(uri);
            return;
        }

        // While preparing, onPrepared starts the player, since the target is now STARTED.
        if (isAvailable() && isInPlaybackState()) {
            mediaPlayer.start();
            setVideoState(VideoState.STARTED);
        }

        // The saved position is applied after start so playback resumes where stop() left off;
        // while preparing, the start from onPrepared applies it.
        if (pendingSeekPosition > 0 && isInPlaybackState()) {
            mediaPlayer.seekTo(pendingSeekPosition);
        }

        // The timer starts even while the player is preparing; its task reports nothing until the
        // player is playing.
        startVideoProgressTimer();
    }

    @Override
    public void stop() {
        targetState = VideoState.IDLE;
        if (null != mediaPlayer) {
            // Position 0 keeps any earlier pending seek. The timer is stopped before the player is
            // released and nulled; start() later recreates the player through setup. After an error
            // the player gives no position.
            int position = currentState == VideoState.ERROR ? 0 : mediaPlayer.getCurrentPosition();
            if (position > 0) {
                pendingSeekPosition = position;
            }

            stopVideoProgressTimer();
            // The player refuses stop() while preparing or after an error; reset() takes any state.
            if (currentState != VideoState.PREPARING && currentState != VideoState.ERROR) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;

            if (mediaController != null) {
                mediaController.hide();
                mediaController.setEnabled(false);
            }
        }

        if (null != metadataRetriever) {
            try {
                // declared to throw from API 29 on
                metadataRetriever.release();
            } catch (IOException e) {
                LogHelper.d(TAG, "Unable to release retriever" + e);
            }
            metadataRetriever = null;
        }

        setVideoState(VideoState.IDLE);
    }

    /**
     * Reports PLAYBACK_COMPLETED, releases everything through stop(), then clears the saved
     * position so the next start() plays from the beginning. The listener sees PLAYBACK_COMPLETED
     * followed by IDLE.
     */
    @Override
    public void stopComplete() {
        setVideoState(VideoState.PLAYBACK_COMPLETED);
        stop();
        pendingSeekPosition = 0;
    }

    /**
     * Can be called from the timer task itself, as the end-of-video check does. cancel() stops
     * further runs and purge() drops the cancelled tasks.
     */
    public void stopVideoProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }
    }
}
