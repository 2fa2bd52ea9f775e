/*
 * Binds a live player's control bar to its views. The constructor looks up the state view, the
 * seek bar and two time labels by id inside the frame inherited from PlayerControlBarAdapter, and
 * each override touches only the views that were found. Play states are shown by adding or
 * removing style classes on the state view. A view is re-rendered only when a class or its text
 * actually changes.
 */
package com.dalnorix.senwei.app.behavior.player;

import com.dalnorix.senwei.app.render.PlayerSeekBarRender;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulView;

public class LivePlayerControlPanelAdapter extends PlayerControlBarAdapter {
	private final XulView _playerState;
	private final XulView _playerPos;
	private final XulView _playerTimeInfoBegin;
	private final XulView _playerTimeInfoEnd;
	/**
	 * Null unless the player-pos view exists and its render is a PlayerSeekBarRender; progress and
	 * tip calls are then ignored.
	 */
	private final PlayerSeekBarRender _seekBarRender;

	public LivePlayerControlPanelAdapter(Player player) {
		super(player);

		_playerState = _controlBarFrame.findItemById("player-state");
		_playerPos = _controlBarFrame.findItemById("player-pos");
		_playerTimeInfoBegin = _controlBarFrame.findItemById("player-time-begin");
		_playerTimeInfoEnd = _controlBarFrame.findItemById("player-time-end");

		XulViewRender render = _playerPos == null ? null : _playerPos.getRender();
		if (render instanceof PlayerSeekBarRender) {
			_seekBarRender = (PlayerSeekBarRender) render;
		} else {
			_seekBarRender = null;
		}
	}

	@Override
	public void setProgress(float percent) {
		if (_seekBarRender != null) {
			_seekBarRender.setSeekBarPos(percent);
		}
	}

	@Override
	public void setProgressTips(String tips) {
		if (_seekBarRender != null) {
			_seekBarRender.setSeekBarTips(tips);
		}
	}

	@Override
	public void onPlayPaused(boolean paused) {
		if (_playerState == null) {
			return;
		}

		// addClass and removeClass report whether the class set changed; if nothing changed, no
		// re-render is done.
		boolean needRender = paused ? _playerState.addClass("player-state-paused") : _playerState.removeClass("player-state-paused");
		if (!needRender) {
			return;
		}
		_playerState.resetRender();
	}

	@Override
	public void onRewind(boolean seeking) {
		if (_playerState == null) {
			return;
		}

		boolean needRender = seeking? _playerState.addClass("player-state-rewind") : _playerState.removeClass("player-state-rewind");
		if (!needRender) {
			return;
		}
		// An actual change in rewind state also drops the paused class.
		if (_playerState.hasClass("player-state-paused")) {
			_playerState.removeClass("player-state-paused");
		}
		_playerState.resetRender();
	}

	@Override
	public void onFastForward(boolean seeking) {
		if (_playerState == null) {
			return;
		}

		boolean needRender = seeking? _playerState.addClass("player-state-fast-forward") : _playerState.removeClass("player-state-fast-forward");
		if (!needRender) {
			return;
		}
		// Same rule as rewind: a real fast-forward change also drops the paused class.
		if (_playerState.hasClass("player-state-paused")) {
			_playerState.removeClass("player-state-paused");
		}
		_playerState.resetRender();
	}

	@Override
	public void setTimeInfo(String begin, String end) {
		if (_playerTimeInfoBegin != null) {
			String attrVal = _playerTimeInfoBegin.getAttrString(XulPropNameCache.TagId.TEXT);
			// begin and end must be non-null, since equals is called on them. The text is set and
			// re-rendered only when it differs from what is shown.
			if (!begin.equals(attrVal)) {
				_playerTimeInfoBegin.setAttr(XulPropNameCache.TagId.TEXT, begin);
				_playerTimeInfoBegin.resetRender();
			}
		}
		if (_playerTimeInfoEnd != null) {
			String attrVal = _playerTimeInfoEnd.getAttrString(XulPropNameCache.TagId.TEXT);
			if (!end.equals(attrVal)) {
				_playerTimeInfoEnd.setAttr(XulPropNameCache.TagId.TEXT, end);
				_playerTimeInfoEnd.resetRender();
			}
		}
	}
}
