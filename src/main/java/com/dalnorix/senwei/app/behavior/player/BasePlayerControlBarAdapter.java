/*
 * Feeds player state into the control bar's views. The constructor looks up the views once in the
 * frame the parent adapter holds. The setters write progress and tips to the seek bar render and
 * time texts to the two text views. The play-state callbacks toggle classes on the state view. A
 * view is re-rendered only when a text or class change actually alters it.
 */
package com.dalnorix.senwei.app.behavior.player;

import com.dalnorix.senwei.app.render.PlayerSeekBarRender;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulView;

/**
 * The standard control bar: the state icon by class on "player-state", the progress and its tip on
 * the seek bar "player-pos", and the time texts "player-time-begin" and "player-time-end". Views
 * missing from the bar are skipped.
 */
public class BasePlayerControlBarAdapter extends PlayerControlBarAdapter {
    private final XulView _playerState;
    private final XulView _playerTimeInfoBegin;
    private final XulView _playerTimeInfoEnd;
    private final PlayerSeekBarRender _seekBarRender;

    public BasePlayerControlBarAdapter(Player player) {
        super(player);
        _playerState = _controlBarFrame.findItemById("player-state");
        _playerTimeInfoBegin = _controlBarFrame.findItemById("player-time-begin");
        _playerTimeInfoEnd = _controlBarFrame.findItemById("player-time-end");
        XulView playerPos = _controlBarFrame.findItemById("player-pos");
        XulViewRender render = playerPos == null ? null : playerPos.getRender();
        // The seek bar is used only if player-pos renders with PlayerSeekBarRender. With any other
        // render, progress and tips are ignored.
        _seekBarRender = render instanceof PlayerSeekBarRender ? (PlayerSeekBarRender) render : null;
    }

    @Override
    public void setProgress(float progress) {
        if (_seekBarRender != null) {
            _seekBarRender.setSeekBarPos(progress);
        }
    }

    @Override
    public void setProgressTips(String progressTips) {
        if (_seekBarRender != null) {
            _seekBarRender.setSeekBarTips(progressTips);
        }
    }

    @Override
    public void setTimeInfo(String currentTime, String totalTime) {
        setText(_playerTimeInfoBegin, currentTime);
        setText(_playerTimeInfoEnd, totalTime);
    }

    private void setText(XulView view, String text) {
        // When the text already matches, both the attribute write and the re-render are skipped.
        if (view != null && !text.equals(view.getAttrString(XulPropNameCache.TagId.TEXT))) {
            view.setAttr(XulPropNameCache.TagId.TEXT, text);
            view.resetRender();
        }
    }

    @Override
    public void onPlayPaused(boolean paused) {
        setState("player-state-paused", paused);
    }

    @Override
    public void onFastForward(boolean enabled) {
        setState("player-state-fast-forward", enabled);
    }

    @Override
    public void onRewind(boolean enabled) {
        setState("player-state-rewind", enabled);
    }

    /**
     * Seeking clears the paused icon, so the two never show at once.
     */
    private void setState(String stateClass, boolean enabled) {
        if (_playerState == null) {
            return;
        }
        // addClass and removeClass report whether the class set changed. Nothing is redrawn when
        // it did not, for example on pausing twice.
        boolean changed = enabled ? _playerState.addClass(stateClass) : _playerState.removeClass(stateClass);
        if (changed) {
            if (!"player-state-paused".equals(stateClass)) {
                _playerState.removeClass("player-state-paused");
            }
            // One reset covers both the state class change and the removal of the paused class.
            _playerState.resetRender();
        }
    }
}
