/*
 * Defines the contract between the app and a video backend. The owner calls init to place the
 * video view, then open to load a url, and then play, pause, seekTo and stop to drive it.
 * Prepared, buffering, seek, size, error and destroy notices come back through the listener.
 * Duration and position are read on demand, while progress is pushed only when updateProgress is
 * called.
 */
package com.dalnorix.senwei.app.player;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * A video player shown in a container view. Positions and durations are in milliseconds; events go
 * to the one listener set with setEventListener.
 */
public abstract class XulMediaPlayer {

    /**
     * Each callback carries the player that raised it, so one listener can tell several players
     * apart.
     */
    public interface XulMediaPlayerEvents {
        boolean onError(XulMediaPlayer xmp, int what, String extra);

        boolean onPrepared(XulMediaPlayer xmp);

        boolean onSeekComplete(XulMediaPlayer xmp, long msec);

        boolean onComplete(XulMediaPlayer xmp);

        void onDestroy(XulMediaPlayer xmp);

        /**
         * percentage runs from 0 to 100.
         */
        boolean onBuffering(XulMediaPlayer xmp, boolean isBuffering, float percentage);

        boolean onProgress(XulMediaPlayer xmp, long msec);

        void onVideoSizeChanged(XulMediaPlayer xmp, int width, int height);
    }

    /**
     * Adds the video view to the container and returns it.
     */
    public abstract View init(Context ctx, ViewGroup container);

    public abstract boolean setScaleMode(int mode);

    public abstract long getDuration();

    public abstract long getCurrentPosition();

    public abstract boolean seekTo(long msec);

    public abstract boolean stop();

    public abstract boolean pause();

    public abstract boolean play();

    public abstract boolean open(String url);

    public abstract void destroy();

    /**
     * Called on a timer by the owner; reports the position through onProgress while playing.
     */
    public abstract void updateProgress();

    public abstract boolean sendCommand(String cmd, Bundle params);

    public abstract void setEventListener(XulMediaPlayerEvents eventListener);

    public abstract boolean isPlaying();
}
