/*
 * Base for control-bar adapters: the constructor caches the "ControlBar" component, and subclasses
 * render time, progress, pause, fast-forward and rewind states; setProgressTips does nothing
 * unless overridden.
 */
package com.dalnorix.senwei.app.behavior.player;

import com.dalnorix.xul.XulView;

public abstract class PlayerControlBarAdapter {
    protected Player _mp;
    protected XulView _controlBarFrame;

    public PlayerControlBarAdapter(Player player) {
        _mp = player;
        _controlBarFrame = _mp.getUiComponent("ControlBar");
    }

    public abstract void setTimeInfo(String currentTime, String totalTime);
    public abstract void setProgress(float progress);
    public void setProgressTips(String progressTips) {
    }
    public abstract void onPlayPaused(boolean paused);
    public abstract void onFastForward(boolean enabled);
    public abstract void onRewind(boolean enabled);
}
