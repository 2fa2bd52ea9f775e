/*
 * Abstract face of the player page. Controllers, UI switchers and control bar adapters hold a
 * Player and reach the media player, data service, UI components, dialogs, messages and aspect
 * ratio only through it. The implementing page therefore decides how each is shown.
 * PlayerController marks the media running when a stream is prepared and not running on completion
 * or stop.
 */
package com.dalnorix.senwei.app.behavior.player;

import android.view.KeyEvent;

import com.dalnorix.senwei.app.behavior.BaseBehavior;
import com.dalnorix.senwei.app.player.XulMediaPlayer;
import com.dalnorix.senwei.app.widget.XulOverAllDialog;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulPullDataCollection;

/**
 * What the player page offers its controller, UI switcher and control bar: the media player, the
 * page's UI components, dialogs and messages. It also keeps the paused and media-running states.
 */
public abstract class Player {
    /**
     * Written by the subclass. PlayerController reads it through isPaused to clear a pause when a
     * new stream is prepared.
     */
    protected boolean _paused = false;
    /**
     * Set true by PlayerController.onPrepared and false by its onComplete and stop.
     */
    private boolean _mediaRunning = false;

    public boolean isPaused() {
        return _paused;
    }

    public boolean isMediaRunning() {
        return _mediaRunning;
    }

    public void setMediaRunning(boolean running) {
        _mediaRunning = running;
    }

    /**
     * ui is a component name as PlayerUiSwitcher passes it, such as "ControlBar" or "Mask".
     */
    public abstract void showUI(String ui, boolean isShow);

    public abstract XulMediaPlayer getMediaPlayer();

    public abstract XulDataService getDataService();

    public abstract SeekController getSeekController();

    public abstract PlayerUiSwitcher getUiSwitcher();

    public abstract PlayerController getController();

    public abstract XulView getUiComponent(String componentName);

    /**
     * pos runs from 0 to 100.
     */
    public abstract void setProgress(float pos);

    public abstract XulMessageCenter.MessageHelper buildMessage();

    /**
     * Returns whether the seek controller used the key; PlayerUiSwitcher forwards keys here.
     */
    public abstract boolean dispatchSeekControllerEvents(KeyEvent event);

    public abstract void onPlayPaused(boolean isPaused);

    public abstract void showErrorDialog(String errorMsg);

    public abstract void showAuthDialog(String mode, String mediaId, XulDataNode data, boolean isDealPlayError, XulOverAllDialog.onDealListener dealListener);

    public abstract void showPreviewCompleteDialog(String mediaId, XulDataNode data, boolean isDealPlayError, BaseBehavior.SelfDialogListener dealListener);

    public abstract XulOverAllDialog showCommonDialog(String error, XulOverAllDialog.onPositiveClickListener listener);

    public abstract void showToast(String error);

    public abstract void destroy();

    public abstract String makePlayUrl(String playUrl, XulDataNode playItem);

    public abstract String getAspectRatio();

    public abstract void setAspectRatio(String aspectRatio);

    public abstract XulUiBehavior.XulCancelable xulSyncMassiveData(XulUiBehavior.XulDataNodeHelper dataHelper, XulView massiveView, XulPullDataCollection pullDS, XulDataNode parentData, int prefetchSize);
}
