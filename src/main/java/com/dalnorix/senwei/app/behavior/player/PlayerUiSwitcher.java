/*
 * Keeps the player page's overlay components in step with flags that record which ones are shown.
 * Each show method asks the Player to show or hide one named component and then stores the new
 * state, so subclasses can read the flags when routing keys or hiding the UI when idle.
 * togglePlayPause and dispatchSeekControllerEvents pass straight through to the controller and the
 * Player. The key, focus and destroy hooks do nothing here.
 */
package com.dalnorix.senwei.app.behavior.player;

import android.view.KeyEvent;

/**
 * Shows and hides the player page's UI components and keeps which are visible; subclasses route
 * the keys and hide the UI when idle.
 */
public class PlayerUiSwitcher {
    protected Player _mp;
    /**
     * The flags change only through these methods, not through direct Player.showUI calls.
     */
    protected boolean _controlBarVisible = false;
    protected boolean _menuVisible = false;
    protected boolean _playbillVisible = false;
    protected boolean _playlistVisible = false;
    protected boolean _tipAVisible = false;
    protected boolean _tipBVisible = false;
    protected boolean _tipCVisible = false;
    protected boolean _tipDVisible = false;
    protected boolean _tipExitVisible = false;
    protected boolean _maskVisible = false;
    protected boolean _videoLoadingVisible = false;

    public PlayerUiSwitcher(Player mp) {
        _mp = mp;
    }

    public void showControlBar(boolean show) {
        _mp.showUI("ControlBar", show);
        _controlBarVisible = show;
    }

    public void showMenu(boolean show) {
        _mp.showUI("Menu", show);
        _menuVisible = show;
    }

    public void showPlaybill(boolean show) {
        _mp.showUI("Playbill", show);
        _playbillVisible = show;
    }

    public void showPlayList(boolean show) {
        _mp.showUI("PlayList", show);
        _playlistVisible = show;
    }

    public void showTipA(boolean show) {
        _mp.showUI("TipFrameA", show);
        _tipAVisible = show;
    }

    public void showTipB(boolean show) {
        _mp.showUI("TipFrameB", show);
        _tipBVisible = show;
    }

    public void showTipC(boolean show) {
        _mp.showUI("TipFrameC", show);
        _tipCVisible = show;
    }

    public void showTipD(boolean show) {
        _mp.showUI("TipFrameD", show);
        _tipDVisible = show;
    }

    public void showTipExit(boolean show) {
        _mp.showUI("TipExitRecommend", show);
        _tipExitVisible = show;
    }

    public void showMask(boolean show) {
        _mp.showUI("Mask", show);
        _maskVisible = show;
    }

    public void showVideoLoading(boolean show) {
        _mp.showUI("videoLoading", show);
        _videoLoadingVisible = show;
    }

    /**
     * The pause ad and the ad time have no flag, so nothing here records whether they are shown.
     */
    public void showAdImg(boolean show) {
        _mp.showUI("pauseAD", show);
    }

    public void showVideoAdLeftTime(boolean show) {
        _mp.showUI("videoAdLeftTime", show);
    }

    /**
     * Shows or hides the panels, tips A to C, the exit tip and the mask at once, without going
     * through the single show methods. The first-come tip D waits for a key, and the loading and
     * ad views follow the playback.
     */
    public void showAllUI(boolean show) {
        String[] uis = {"ControlBar", "Menu", "Playbill", "PlayList", "TipFrameA", "TipFrameB", "TipFrameC", "TipExitRecommend", "Mask"};
        for (String ui : uis) {
            _mp.showUI(ui, show);
        }
        // Chained assignment gives every listed flag the same value; _tipDVisible and
        // _videoLoadingVisible keep theirs.
        _controlBarVisible = _menuVisible = _playbillVisible = _playlistVisible = show;
        _tipAVisible = _tipBVisible = _tipCVisible = _tipExitVisible = _maskVisible = show;
    }

    public void setPlayBillFocused(boolean focused) {
    }

    public void togglePlayPause() {
        // Goes through the controller, which also reports the new paused state to the Player.
        _mp.getController().doTogglePlayPause();
    }

    public boolean dispatchSeekControllerEvents(KeyEvent event) {
        return _mp.dispatchSeekControllerEvents(event);
    }

    /**
     * By default no key is handled; returning false leaves the key to the caller.
     */
    public boolean onKeyEvent(KeyEvent event) {
        return false;
    }

    public void destroy() {
    }
}
