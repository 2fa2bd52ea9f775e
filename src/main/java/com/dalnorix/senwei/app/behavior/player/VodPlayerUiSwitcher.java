/*
 * Manages the on-demand player's overlays, which are the control bar, menu, playlist, tips and ad
 * image, on top of PlayerUiSwitcher. Key events are routed through a fixed order of checks that
 * show or hide these overlays. A false return leaves the key to another handler, such as the
 * loading page, playlist or tip pages. Each key stamps _lastKeyEvent, and the timer subscriber
 * hides all UI once enough time has passed since that stamp.
 */
package com.dalnorix.senwei.app.behavior.player;

import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.utils.XulLog;

public class VodPlayerUiSwitcher extends PlayerUiSwitcher {
	/**
	 * Timestamp of the last key, or of the moment tip A was hidden; -1 stops auto-hide until the
	 * next stamp.
	 */
	long _lastKeyEvent = -1;

	public VodPlayerUiSwitcher(Player mp) {
		super(mp);
	}

	/**
	 * On each timer message, the control bar is hidden after more than 6000 timestamp units; other
	 * overlays are hidden after more than 2000. A visible "continue" tip B is kept until 3000, so
	 * a gap of 2500 keeps it and 3100 hides it.
	 */
	@XulSubscriber(tag = CommonMessage.EVENT_PLAYER_UPDATE_TIMER)
	public void onUpdateTimer(Object data) {
		if (_lastKeyEvent < 0) {
			return;
		}
		// Overlays never auto-hide while paused or when no media is running.
		if (!_mp.isMediaRunning() || _mp.isPaused()) {
			return;
		}
		long curTime = XulUtils.timestamp();
		long timeout = curTime - _lastKeyEvent;
		if (_controlBarVisible) {
			if (timeout > 6 * 1000) {
				_lastKeyEvent = -1;
				showAllUI(false);
			}
		} else if (timeout > 2 * 1000) {
			// Nothing is hidden while tip A is up; hiding tip A restarts the countdown.
			if (!_tipAVisible) {
				VodPlayerController controller = (VodPlayerController) _mp.getController();
				String type = controller.getCurrentTipType();
				if ("continue".equals(type) && _tipBVisible && timeout < 3 * 1000) {
					XulLog.d("vodui", "自动消失逻辑，不满足续播消失");
				} else {
					XulLog.d("vodui", "自动消失逻辑，3秒消失");
					_lastKeyEvent = -1;
					showAllUI(false);
				}
			}
		}
	}

	/**
	 * Hiding tip A restamps the clock, so the auto-hide countdown starts from that moment.
	 */
	@Override
	public void showTipA(boolean show) {
		super.showTipA(show);
		if (!show) {
			_lastKeyEvent = XulUtils.timestamp();
			XulLog.d("vodui", "Loading隐藏");
		}
	}

	/**
	 * Showing tip B clears the menu, playlist and control bar so that they do not overlap it.
	 */
	@Override
	public void showTipB(boolean show) {
		super.showTipB(show);
		if (show) {
			showMenu(false);
			showPlayList(false);
			showControlBar(false);
		}
	}

	/**
	 * A show request with zero or one playlist entry is dropped without calling the base class;
	 * hide requests always pass.
	 */
	@Override
	public void showPlayList(boolean show) {
		VodPlayerController controller = (VodPlayerController) _mp.getController();
		if (show && controller.getPlaylist().size() <= 1) {
			return;
		}
		if (show) {
			_mp.buildMessage().setTag(CommonMessage.EVENT_PLAYER_VOD_PLAYLIST_SHOW).post();
		}
		super.showPlayList(show);
	}

	@Override
	public void showAllUI(boolean show) {
		super.showAllUI(show);
		if (!show) {
			// Hiding everything also posts a playbill-hide message after a delay of 100.
			_mp.buildMessage().setTag(CommonMessage.EVENT_PLAYER_PLAYBILL_HIDE).setDelay(100).post();
		}
	}

	@Override
	public void showTipExit(boolean show) {
		super.showTipExit(show);
		if (show) {
			_mp.buildMessage().setTag(CommonMessage.EVENT_PLAYER_VOD_EXIT_SHOW).post();
		}
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		boolean ret = true;
		// Every key restarts the auto-hide clock, including keys this method does not consume.
		_lastKeyEvent = XulUtils.timestamp();
		int keyCode = event.getKeyCode();
		int action = event.getAction();
		// Tip D is dismissed on key down, and the key is consumed.
		if (_tipDVisible && action == KeyEvent.ACTION_DOWN) { // 隐藏D提示
			showTipD(false);
		} else if (_tipAVisible) { // 丢给loading页然后返回，loading页会拦截所有按键
			return false;
		} else {
			VodPlayerController controller = (VodPlayerController) _mp.getController();
			String curMediaId = controller.getCurrentMediaId();
			// With no current media, Back and volume keys pass on and all other keys are consumed.
			if (TextUtils.isEmpty(curMediaId)) { // 不在播放状态
				if (keyCode == KeyEvent.KEYCODE_BACK // 按了返回
						|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN // 减音量
						|| keyCode == KeyEvent.KEYCODE_VOLUME_UP /* 加音量 */) {
					return false;
				}
			} else { // 在播放状态
				String tipType = controller.getCurrentTipType();
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// With an overlay up, Back hides everything on both down and up.
					if (_controlBarVisible || _menuVisible || _playlistVisible) { // 有遮罩，返回键隐藏全部UI
						showAllUI(false);
						return ret;
					} else if (action == KeyEvent.ACTION_DOWN) { // 按下返回，弹出退出提示
						if ("continue".equals(tipType) && _tipBVisible) { // 续播推荐,已展示,从头播放,隐藏提示即可
							showTipB(false);
							controller.restoreToHead();
							XulLog.d("vodui", "按了返回，展示了续播，从头开始播放");
							return ret;
						}
						// A second Back down toggles the exit tip off again.
						showTipExit(!_tipExitVisible);
						return ret;
					}
				}

				// 续播提示页,截拦按键
				if ("continue".equals(tipType) && _tipBVisible && !_tipExitVisible) {
					return false;
				}

				// 退出提示页,截拦按键
				if (_tipExitVisible) {
					return false;
				}

				if (!_menuVisible) {
					// 选集列表显示时交给列表处理
					if (_playlistVisible) {
						return false;
					}
					// Up or down opens the playlist, and the key is consumed even when
					// showPlayList refuses a list of one entry.
					if (keyCode == KeyEvent.KEYCODE_DPAD_UP
							|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { // 上下控制选集
						showMenu(false); // 隐藏菜单
						showPlayList(true); // 显示选集
						showControlBar(false); // 隐藏控制条
						showTipB(false);
						showAdImg(false);
						return ret;
					}
				}

				if (!_controlBarVisible && !_menuVisible) { // 没有遮罩层
					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
							|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
							|| keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
							|| keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
							|| keyCode == KeyEvent.KEYCODE_FORWARD) {
						showControlBar(true);
						showTipB(false);
						showAdImg(false);
					}
					// Select keys show the control bar but leave the ad image as it is.
					if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
							|| keyCode == KeyEvent.KEYCODE_ENTER
							|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
						showControlBar(true);
						showTipB(false);
					}
					if (!_playlistVisible && !_menuVisible) {
						if (Utils.isControlKey(keyCode)) {
							if (keyCode != KeyEvent.KEYCODE_BACK) {
								return true;
							}
						}
					}
					// Keys that are not control keys, plus Back up, reach this line and pass on.
					ret = false;
				} else { // 有遮罩
					if (_menuVisible) { // 有菜单
						ret = false;
					} else { // 有控制条
						// Only key up toggles play and pause; the ad image shows when the result
						// is paused. Key down of these keys falls through to the seek handling.
						if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER
								|| keyCode == KeyEvent.KEYCODE_ENTER
								|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
								&& action == KeyEvent.ACTION_UP) {
							if (_mp.isMediaRunning()) {
								togglePlayPause();
								showMenu(true);
								showTipB(false);
								showAdImg(_mp.isPaused());
							}
							return ret;
						}

						showAdImg(false);
						// When the seek dispatcher does not handle a key, it is consumed only if
						// it is a control key.
						if (!dispatchSeekControllerEvents(event)) {
							ret = Utils.isControlKey(keyCode);
						}
					}
				}
			}
		}
		return ret;
	}
}
