/*
 * Drives one android.media.MediaPlayer at a time through its asynchronous life. open creates the
 * player or resets it, sets the url and starts prepareAsync. A play or seek asked for before
 * onPrepared is only recorded, then applied when onPrepared arrives. MediaPlayer callbacks are
 * passed on to the single XulMediaPlayerEvents listener, with a _buffering flag pairing each
 * buffering start with one end. The SurfaceHolder callbacks attach the display whenever a surface
 * exists, so open and surface creation may come in either order.
 */
package com.dalnorix.senwei.app.player.impl;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.dalnorix.senwei.app.player.XulMediaPlayer;
import com.dalnorix.xulapp.utils.XulLog;

/**
 * Player on android.media.MediaPlayer, showing the video on a SurfaceView in the container given
 * to init. A single player keeps one MediaPlayer for every url it opens, where others make a new one
 * each time; a disposable player releases its MediaPlayer on stop instead of keeping it.
 */
public class XulAndroidPlayer extends XulMediaPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
    private static final String TAG = XulAndroidPlayer.class.getSimpleName();

    private final boolean _singlePlayer;
    private final boolean _disposablePlayer;
    /**
     * Bound to the main looper; it carries only the deferred open-failure report, which open and
     * destroy drop with removeCallbacksAndMessages.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private MediaPlayer _mediaPlayer;
    private SurfaceView _surfaceView;
    private SurfaceHolder _surfaceHolder;
    private XulMediaPlayerEvents _eventListener;
    /**
     * True only from onPrepared until the next open, stop, error or release; while false, every
     * query returns 0 or false without touching the MediaPlayer.
     */
    private boolean _prepared;
    private boolean _playOnPrepared;
    /**
     * Set while a buffering start has been reported and its end has not, so endBuffering fires at
     * most once per start.
     */
    private boolean _buffering;
    // A seek asked for before the stream is prepared is done once it is; -1 means none.
    private long _seekOnPrepared = -1;

    public XulAndroidPlayer(boolean singlePlayer, boolean disposablePlayer) {
        _singlePlayer = singlePlayer;
        _disposablePlayer = disposablePlayer;
    }

    public XulAndroidPlayer(boolean singlePlayer) {
        this(singlePlayer, false);
    }

    public XulAndroidPlayer() {
        this(false);
    }

    @Override
    public View init(Context ctx, ViewGroup container) {
        _surfaceView = new SurfaceView(ctx);
        _surfaceView.getHolder().addCallback(this);
        container.addView(_surfaceView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return _surfaceView;
    }

    @Override
    public boolean open(String url) {
        // Drops an error report still pending from an earlier failed open, so it cannot be raised
        // against the new stream.
        _handler.removeCallbacksAndMessages(null);
        if (_mediaPlayer != null && !_singlePlayer) {
            releaseMediaPlayer();
        }
        // Reached with a null player on the first open, after a release, or for a non-single
        // player; otherwise the kept player is reused.
        if (_mediaPlayer == null) {
            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnErrorListener(this);
            _mediaPlayer.setOnInfoListener(this);
            _mediaPlayer.setOnSeekCompleteListener(this);
            _mediaPlayer.setOnVideoSizeChangedListener(this);
        } else {
            // reset returns the existing MediaPlayer to its idle state, the only state in which
            // setDataSource is accepted.
            _mediaPlayer.reset();
        }
        // Clears the per-stream requests, so a play or seek recorded for the previous url is not
        // applied to this one.
        _prepared = false;
        _playOnPrepared = false;
        _seekOnPrepared = -1;
        _buffering = true;
        fireBuffering(true, 0);
        try {
            _mediaPlayer.setDataSource(url);
            // With no surface yet, surfaceCreated attaches the display later.
            if (_surfaceHolder != null) {
                _mediaPlayer.setDisplay(_surfaceHolder);
            }
            // Returns at once; the outcome arrives later as onPrepared or onError.
            _mediaPlayer.prepareAsync();
            return true;
        } catch (Exception e) {
            XulLog.e(TAG, "open failed: " + url + " ", e);
            // Reported later, like the player's own errors, so the caller's play() comes first.
            final MediaPlayer failedPlayer = _mediaPlayer;
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // Skipped when a later open or destroy has replaced or released the player in
                    // the meantime, so a stale failure is never reported.
                    if (failedPlayer == _mediaPlayer) {
                        onError(failedPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                }
            });
            return false;
        }
    }

    @Override
    public boolean play() {
        if (_mediaPlayer == null) {
            return false;
        }
        // Before preparation this only records the wish and still returns true; onPrepared starts
        // playback.
        if (_prepared) {
            _mediaPlayer.start();
        } else {
            _playOnPrepared = true;
        }
        return true;
    }

    @Override
    public boolean pause() {
        // Cleared first, so a pause issued before preparation also cancels a recorded play.
        _playOnPrepared = false;
        if (!isPlaying()) {
            return false;
        }
        _mediaPlayer.pause();
        return true;
    }

    @Override
    public boolean stop() {
        if (_mediaPlayer == null) {
            return false;
        }
        // A released player is rebuilt by the next open; the reset path keeps the same
        // MediaPlayer.
        if (_disposablePlayer) {
            releaseMediaPlayer();
        } else {
            _mediaPlayer.reset();
            _prepared = false;
            _playOnPrepared = false;
        }
        // Closes a buffering period still open at stop, so the listener never waits for an end
        // that will not come.
        endBuffering();
        return true;
    }

    @Override
    public boolean seekTo(long msec) {
        if (_mediaPlayer == null) {
            return false;
        }
        if (_prepared) {
            // MediaPlayer takes an int position in milliseconds.
            _mediaPlayer.seekTo((int) msec);
        } else {
            // Only the last seek asked for before preparation is kept; onPrepared performs it.
            _seekOnPrepared = msec;
        }
        return true;
    }

    @Override
    public long getDuration() {
        return _prepared ? _mediaPlayer.getDuration() : 0;
    }

    @Override
    public long getCurrentPosition() {
        return _prepared ? _mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public boolean isPlaying() {
        // _prepared is tested first, so a released (null) or unprepared player is never asked.
        return _prepared && _mediaPlayer.isPlaying();
    }

    @Override
    public boolean setScaleMode(int mode) {
        // The scaling mode is only set on a prepared stream; an exception from MediaPlayer for the
        // mode gives false.
        if (!_prepared) {
            return false;
        }
        try {
            _mediaPlayer.setVideoScalingMode(mode);
            return true;
        } catch (Exception e) {
            XulLog.e(TAG, "setScaleMode failed: " + mode + " ", e);
            return false;
        }
    }

    @Override
    public void updateProgress() {
        XulMediaPlayerEvents listener = _eventListener;
        if (listener != null && isPlaying()) {
            listener.onProgress(this, getCurrentPosition());
        }
    }

    /**
     * No commands are known to this player.
     */
    @Override
    public boolean sendCommand(String cmd, Bundle params) {
        return false;
    }

    @Override
    public void setEventListener(XulMediaPlayerEvents eventListener) {
        _eventListener = eventListener;
    }

    @Override
    public void destroy() {
        // Releases the player, drops pending posts, then removes the video view from its parent.
        // The listener is cleared before onDestroy is sent, so nothing it triggers from there
        // reaches it again.
        releaseMediaPlayer();
        _handler.removeCallbacksAndMessages(null);
        if (_surfaceView != null && _surfaceView.getParent() instanceof ViewGroup) {
            ((ViewGroup) _surfaceView.getParent()).removeView(_surfaceView);
        }
        XulMediaPlayerEvents listener = _eventListener;
        _eventListener = null;
        if (listener != null) {
            listener.onDestroy(this);
        }
    }

    private void releaseMediaPlayer() {
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        _prepared = false;
        _playOnPrepared = false;
    }

    /**
     * Buffering starts with each open and at the player's stalls, and ends when the stream is
     * prepared or the stall is over; a start is always followed by its end before the next one.
     */
    private void fireBuffering(boolean buffering, float percentage) {
        XulMediaPlayerEvents listener = _eventListener;
        if (listener != null) {
            listener.onBuffering(this, buffering, percentage);
        }
    }

    /**
     * The end is always reported as 100 percent, whether the stream became ready or a stall ended.
     */
    private void endBuffering() {
        if (_buffering) {
            _buffering = false;
            fireBuffering(false, 100);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        _prepared = true;
        // The seek comes before start, so playback begins at the requested position rather than at
        // 0.
        if (_seekOnPrepared >= 0) {
            mp.seekTo((int) _seekOnPrepared);
            _seekOnPrepared = -1;
        }
        if (_playOnPrepared) {
            _playOnPrepared = false;
            mp.start();
        }
        // Buffering ends before the listener's onPrepared, so the listener sees the stream ready
        // with buffering already over.
        endBuffering();
        XulMediaPlayerEvents listener = _eventListener;
        if (listener != null) {
            listener.onPrepared(this);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // The !_buffering test stops a player stall that arrives while open's buffering is still
        // reported from firing a second start.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && !_buffering) {
            _buffering = true;
            fireBuffering(true, 0);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            endBuffering();
        }
        // false tells MediaPlayer the info was not handled here.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        XulMediaPlayerEvents listener = _eventListener;
        if (listener != null) {
            listener.onComplete(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        XulLog.e(TAG, "onError what=" + what + " extra=" + extra);
        // The MediaPlayer is unusable until the next open resets it.
        _prepared = false;
        _playOnPrepared = false;
        endBuffering();
        XulMediaPlayerEvents listener = _eventListener;
        if (listener != null) {
            listener.onError(this, what, String.valueOf(extra));
        }
        // Handled here, so MediaPlayer does not report a completion after the error.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        XulMediaPlayerEvents listener = _eventListener;
        if (listener != null) {
            // The position is read after the seek, so it is where playback actually landed.
            listener.onSeekComplete(this, getCurrentPosition());
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        XulMediaPlayerEvents listener = _eventListener;
        if (listener != null) {
            listener.onVideoSizeChanged(this, width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is kept so that players created by later opens can attach to it.
        _surfaceHolder = holder;
        if (_mediaPlayer != null) {
            _mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        _surfaceHolder = null;
        if (_mediaPlayer != null) {
            // Detaches the display so the MediaPlayer no longer draws to a surface that is gone.
            _mediaPlayer.setDisplay(null);
        }
    }
}
