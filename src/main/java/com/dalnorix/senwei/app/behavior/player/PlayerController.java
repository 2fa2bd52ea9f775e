/*
 * Base controller for the player page. It takes the media player and data service from the Player
 * it wraps, and keeps the Player's running and paused states from the media events. It also turns
 * seek percentages into offsets. Subclasses supply the UI components, the control bar adapter and
 * doPlay. delayDoPlay and intelligentDoPlay debounce doPlay through one pending runnable on the
 * main looper, which stop and destroy cancel.
 */
package com.dalnorix.senwei.app.behavior.player;

import android.os.Bundle;

import com.dalnorix.senwei.app.player.XulMediaPlayer;
import com.dalnorix.senwei.app.utils.CancellableRunnable;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.model.XulDataService;

/**
 * Plays media on the player page: gets the media player's events and the page's actions, and
 * names the UI components its layouts fill in.
 */
public abstract class PlayerController implements XulMediaPlayer.XulMediaPlayerEvents {

    /**
     * The component componentId of layoutFile is shown in the page's placeholder targetUi.
     */
    public static class UiComponentInfo {
        public String targetUi;
        public String componentId;
        public String layoutFile;

        public UiComponentInfo(String targetUi, String componentId, String layoutFile) {
            this.targetUi = targetUi;
            this.componentId = componentId;
            this.layoutFile = layoutFile;
        }
    }

    /**
     * The page this controller plays for; every UI and state change goes through it.
     */
    protected Player _mp;
    /**
     * The play waiting on the main looper, or null. At most one is pending at a time.
     */
    private CancellableRunnable _delayedPlay;
    /**
     * Time of the last intelligentDoPlay call, 0 before the first one.
     */
    private long _lastPlayRequestTime;

    public PlayerController(Player mp) {
        _mp = mp;
    }

    public XulMediaPlayer getMediaPlayer() {
        return _mp.getMediaPlayer();
    }

    public XulDataService getDataService() {
        return _mp.getDataService();
    }

    public abstract UiComponentInfo[] getUiComponents();

    public abstract PlayerControlBarAdapter createControlBarAdapter();

    public abstract void doPlay(String mediaId);

    public void init(Bundle behaviorParameters) {
    }

    public boolean doAction(XulView view, String action, String type, String command, Object userData) {
        return false;
    }

    /**
     * percent runs from 0 to 100; for example 25 of 120000 ms gives 30000.
     */
    public long percentageToOffset(float percent, long duration) {
        // The multiplication is done in float before the cast, so fractions of a percent count,
        // and the result is truncated toward zero: 0.5 of 1000 ms gives 5.
        return (long) (percent * duration / 100);
    }

    public long doSeek(float percent) {
        XulMediaPlayer mediaPlayer = getMediaPlayer();
        // Uses the duration the media player reports now, and the offset is returned as well as
        // applied.
        long offset = percentageToOffset(percent, mediaPlayer.getDuration());
        mediaPlayer.seekTo(offset);
        return offset;
    }

    public boolean doTogglePlayPause() {
        XulMediaPlayer mediaPlayer = getMediaPlayer();
        // The branch follows the state before the call, and ret is the result of pause or play.
        boolean ret = mediaPlayer.isPlaying() ? mediaPlayer.pause() : mediaPlayer.play();
        // isPlaying is read again after the toggle, so the page gets the state the player reports,
        // not the one requested.
        _mp.onPlayPaused(!mediaPlayer.isPlaying());
        return ret;
    }

    /**
     * Plays after delayMs; a later request made before then replaces this one, so only the last
     * of several quick requests plays.
     */
    public void delayDoPlay(final String mediaId, int delayMs) {
        // Cancels any pending play first, so only this one remains.
        cancelDelayedPlay();
        _delayedPlay = new CancellableRunnable() {
            @Override
            protected void doRun() {
                // Cleared before doPlay, so a later cancel does not act on a play that has already
                // run.
                _delayedPlay = null;
                doPlay(mediaId);
            }
        };
        XulApplication.getAppInstance().postDelayToMainLooper(_delayedPlay, delayMs);
    }

    /**
     * A request on its own plays at once; one that follows the previous request within delayMs
     * (keys pressed in a row) waits delayMs, so switching through several items plays only the
     * last.
     */
    public void intelligentDoPlay(String mediaId, int delayMs) {
        long now = XulUtils.timestamp();
        // With delayMs 500, two requests 200 ms apart count as in a row and the second waits 500
        // ms. A request 800 ms after the last gets delay 0, though it is still posted rather than
        // run at once.
        boolean inRow = now - _lastPlayRequestTime < delayMs;
        // Updated on every request, so a steady run of presses keeps delaying until the presses
        // stop.
        _lastPlayRequestTime = now;
        delayDoPlay(mediaId, inRow ? delayMs : 0);
    }

    private void cancelDelayedPlay() {
        if (_delayedPlay != null) {
            _delayedPlay.cancel();
            _delayedPlay = null;
        }
    }

    public void resume() {
    }

    public void pause() {
    }

    public void stop() {
        cancelDelayedPlay();
        // A stopped stream no longer counts as running, even before any completion event.
        _mp.setMediaRunning(false);
    }

    public void destroy() {
        cancelDelayedPlay();
    }

    @Override
    public boolean onError(XulMediaPlayer xmp, int what, String extra) {
        return false;
    }

    @Override
    public boolean onPrepared(XulMediaPlayer xmp) {
        _mp.setMediaRunning(true);
        // A new stream plays, so a pause of the previous one is over.
        if (_mp.isPaused()) {
            _mp.onPlayPaused(false);
        }
        return false;
    }

    @Override
    public boolean onSeekComplete(XulMediaPlayer xmp, long msec) {
        return false;
    }

    @Override
    public boolean onComplete(XulMediaPlayer xmp) {
        // Playback has ended, so the page no longer counts the media as running.
        _mp.setMediaRunning(false);
        return false;
    }

    @Override
    public void onDestroy(XulMediaPlayer xmp) {
    }

    @Override
    public boolean onBuffering(XulMediaPlayer xmp, boolean isBuffering, float percentage) {
        return false;
    }

    @Override
    public boolean onProgress(XulMediaPlayer xmp, long msec) {
        return false;
    }

    @Override
    public void onVideoSizeChanged(XulMediaPlayer xmp, int width, int height) {
    }
}
