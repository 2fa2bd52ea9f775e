/*
 * Forwards player calls to a wrapped host XulMediaPlayer; most calls answer false, 0 or null when
 * there is no host. Events do not go from the host to the listener directly. setEventListener
 * gives the host the filter made by createEventFilter, and that filter passes each event on to the
 * stored _eventHandler, so subclasses can override createEventFilter to act on events before the
 * listener sees them.
 */
package com.dalnorix.senwei.app.player.impl;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dalnorix.senwei.app.player.XulMediaPlayer;

public class ProxyPlayer extends XulMediaPlayer {
    protected XulMediaPlayer _hostPlayer;
    /**
     * Created once in the constructor and reused for every listener set later.
     */
    private XulMediaPlayerEvents _eventFilter;
    protected XulMediaPlayerEvents _eventHandler;

    public ProxyPlayer(XulMediaPlayer player) {
        // createEventFilter runs here, inside the superclass constructor, so an override runs
        // before the subclass's own fields are initialized and before its constructor body runs.
        this._eventFilter = createEventFilter();
        this._hostPlayer = player;
    }

    protected XulMediaPlayerEvents createEventFilter() {
        return new MediaPlayerEventFilter();
    }

    @Override
    public View init(Context ctx, ViewGroup container) {
        return _hostPlayer == null ? null : _hostPlayer.init(ctx, container);
    }

    @Override
    public boolean setScaleMode(int mode) {
        return _hostPlayer == null ? false : _hostPlayer.setScaleMode(mode);
    }

    @Override
    public long getDuration() {
        return _hostPlayer == null ? 0 : _hostPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return _hostPlayer == null ? 0 : _hostPlayer.getCurrentPosition();
    }

    @Override
    public boolean seekTo(long msec) {
        return _hostPlayer == null ? false : _hostPlayer.seekTo(msec);
    }

    @Override
    public boolean stop() {
        return _hostPlayer == null ? false : _hostPlayer.stop();
    }

    @Override
    public boolean pause() {
        return _hostPlayer == null ? false : _hostPlayer.pause();
    }

    @Override
    public boolean play() {
        return _hostPlayer == null ? false : _hostPlayer.play();
    }

    @Override
    public boolean open(String url) {
        return _hostPlayer == null ? false : _hostPlayer.open(url);
    }

    @Override
    public void destroy() {
        // After this the host is null, so the other calls fall back to their default results.
        _hostPlayer.destroy();
        _hostPlayer = null;
    }

    @Override
    public void updateProgress() {
        if (_hostPlayer != null) {
            _hostPlayer.updateProgress();
        }
    }

    @Override
    public boolean sendCommand(String cmd, Bundle params) {
        return _hostPlayer == null ? false : _hostPlayer.sendCommand(cmd, params);
    }

    @Override
    public void setEventListener(XulMediaPlayerEvents eventListener) {
        _eventHandler = eventListener;
        if (_hostPlayer != null) {
            // A null listener detaches the filter from the host. Any non-null listener installs
            // the same filter, which reads _eventHandler at each event, so changing listeners
            // needs no new filter.
            _hostPlayer.setEventListener(eventListener == null ? null : _eventFilter);
        }
    }

    @Override
    public boolean isPlaying() {
        return _hostPlayer == null ? false : _hostPlayer.isPlaying();
    }

    /**
     * An inner rather than static class, so each method reads the owning player's current
     * _eventHandler; with no handler the boolean events report false and the others do nothing.
     */
    public class MediaPlayerEventFilter implements XulMediaPlayerEvents {
        @Override
        public boolean onError(XulMediaPlayer xmp, int what, String extra) {
            return _eventHandler == null ? false : _eventHandler.onError(xmp, what, extra);
        }

        @Override
        public boolean onPrepared(XulMediaPlayer xmp) {
            return _eventHandler == null ? false : _eventHandler.onPrepared(xmp);
        }

        @Override
        public boolean onSeekComplete(XulMediaPlayer xmp, long msec) {
            return _eventHandler == null ? false : _eventHandler.onSeekComplete(xmp, msec);
        }

        @Override
        public boolean onComplete(XulMediaPlayer xmp) {
            return _eventHandler == null ? false : _eventHandler.onComplete(xmp);
        }

        @Override
        public boolean onBuffering(XulMediaPlayer xmp, boolean isBuffering, float percentage) {
            return _eventHandler == null ? false : _eventHandler.onBuffering(xmp, isBuffering, percentage);
        }

        @Override
        public boolean onProgress(XulMediaPlayer xmp, long msec) {
            return _eventHandler == null ? false : _eventHandler.onProgress(xmp, msec);
        }

        @Override
        public void onDestroy(XulMediaPlayer player) {
            if (_eventHandler != null) {
                _eventHandler.onDestroy(player);
            }
        }

        @Override
        public void onVideoSizeChanged(XulMediaPlayer amp, int width, int height) {
            if (_eventHandler != null) {
                _eventHandler.onVideoSizeChanged(amp, width, height);
            }
        }
    }
}
