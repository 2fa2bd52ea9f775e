/*
 * Drives the playback player's overlay UI from remote-control keys and a periodic timer message.
 * onKeyEvent records each key time, then routes the key through tip D, tip A, back/exit tip,
 * playbill, menu keys and playlist. It ends at the control bar, where it toggles pause or hands
 * seeks to dispatchSeekControllerEvents. onUpdateTimer hides all UI after 6000 idle with the
 * control bar shown, or 4000 otherwise, but only while media runs unpaused. Show overrides post a
 * matching show message with a short delay.
 */
package com.dalnorix.senwei.app.behavior.player;

import android.view.KeyEvent;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.message.XulSubscriber;

public class PlaybackPlayerUiSwitcher extends PlayerUiSwitcher {
    /**
     * -1 disables the timer; only a key restarts it, unlike the live switcher.
     */
    long _lastKeyEvent = -1;
    /**
     * Refreshed from _mp.getController() on each key while the playbill shows.
     */
    PlaybackPlayerController controller = null;
    private boolean playBillListFocused = false;

    public PlaybackPlayerUiSwitcher(Player mp) {
        super(mp);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_UPDATE_TIMER)
    public void onUpdateTimer(Object data) {
        // Paused or stopped media keeps the UI up indefinitely.
        if (_lastKeyEvent < 0 || !_mp.isMediaRunning() || _mp.isPaused()) {
            return;
        }
        long l = XulUtils.timestamp() - _lastKeyEvent;
        if (_controlBarVisible) {
            if (l > 6000) {
                _lastKeyEvent = -1;
                showAllUI(false);
            }
        } else {
            if (l > 4000) {
                _lastKeyEvent = -1;
                showAllUI(false);
            }
        }
    }

    @Override
    public void showAllUI(boolean show) {
        super.showAllUI(show);
        if (!show) {
            _mp.buildMessage()
                    .setTag(CommonMessage.EVENT_PLAYER_PLAYBILL_HIDE)
                    .setDelay(300)
                    .post();
        }
    }

    @Override
    public void showPlaybill(boolean show) {
        super.showPlaybill(show);
        if (show) {
            _mp.buildMessage().setTag(CommonMessage.EVENT_PLAYER_PLAYBACK_PLAYBILL_SHOW).setDelay(200).post();
        }
    }

    @Override
    public void showPlayList(boolean show) {
        super.showPlayList(show);
        if (show) {
            _mp.buildMessage().setTag(CommonMessage.EVENT_PLAYER_PLAYBACK_PLAYLIST_SHOW).setDelay(200).post();
        }
    }

    @Override
    public void showTipExit(boolean show) {
        super.showTipExit(show);
        if (show) {
            _mp.buildMessage().setTag(CommonMessage.EVENT_PLAYER_VOD_EXIT_SHOW).setDelay(100).post();
        }
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        _lastKeyEvent = XulUtils.timestamp();
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        // Tip D consumes only down-presses; the matching up-press then goes through the remaining
        // rules.
        if (_tipDVisible && action == KeyEvent.ACTION_DOWN) {
            showTipD(false);
            return true;
        }

        // While tip A shows, every key is left unconsumed for the caller.
        if (_tipAVisible) {
            return false;
        }

        // Back closes any open panel; with none open, each down-press toggles the exit tip.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (_controlBarVisible
                    || _menuVisible
                    || _playbillVisible
                    || _playlistVisible) {
                showAllUI(false);
                return true;
            } else if (action == KeyEvent.ACTION_DOWN) {
                showTipExit(!_tipExitVisible);
                return true;
            }
        }

        if (_tipExitVisible) {
            return false;
        }

        if (!_menuVisible) {
            // In the playbill, the channel database may take the key first, given the focus in the
            // Menu component's root layout. Otherwise Left/Right may fire a focus event, and the
            // key is reported unconsumed.
            if (_playbillVisible) {
                controller = (PlaybackPlayerController) _mp.getController();
                if (action == KeyEvent.ACTION_DOWN && controller.get_mChannelDataBase() != null) {
                    XulView content = _mp.getUiComponent("Menu");
                    XulView focusView = content.getRootLayout().getFocus();
                    if (controller.get_mChannelDataBase().handleKeyEvent(focusView, event)) {//本地view接管控制权
                        return true;
                    }
                }
                handleDirection(event);
                return false;
            }

            // Menu, star, F9 or pound opens the playbill and closes the other panels.
            if (keyCode == KeyEvent.KEYCODE_MENU
                    || keyCode == KeyEvent.KEYCODE_STAR
                    || keyCode == KeyEvent.KEYCODE_F9
                    || keyCode == KeyEvent.KEYCODE_POUND
            ) {
                showMenu(false);
                showPlaybill(true);
                showControlBar(false);
                showTipExit(false);
                return true;
            }

            if (_playlistVisible) {
                return false;
            }

            // Up/Down open the playlist and hide the ad image.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                showPlayList(true);
                showMenu(false);
                showControlBar(false);
                showTipExit(false);
                showAdImg(false);
                return true;
            }
        }

        // Left, right, rewind and forward open the control bar but fall through to the final
        // control-key test. Center, enter and play/pause open it and are consumed.
        if (!_controlBarVisible && !_menuVisible) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT //--left
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT//right
                    || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND //back
                    || keyCode == KeyEvent.KEYCODE_FORWARD //forward
                    || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {//forward
                showControlBar(true);
                showMenu(false);
                showTipExit(false);
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                showControlBar(true);
                showTipExit(false);
                return true;
            }
            return !_menuVisible && Utils.isControlKey(keyCode) && keyCode != KeyEvent.KEYCODE_BACK;
        } else if (_menuVisible) {
            return false;
        } else {
            // With the control bar up, center/enter/play-pause act on release: they toggle pause
            // and open the menu. Other keys go to seek handling, and unhandled control keys are
            // still swallowed.
            if ((keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                    && action == KeyEvent.ACTION_UP) {
                if (_mp.isMediaRunning()) {
                    togglePlayPause();
                    showMenu(true);
                    showTipExit(false);
                }
                return true;
            }

            if (!dispatchSeekControllerEvents(event)) {
                return Utils.isControlKey(keyCode);
            }
            return true;
        }
    }

    /**
     * Arms handleDirection; the flag is cleared only by fireEvent once the playbill list area is
     * found.
     */
    @Override
    public void setPlayBillFocused(boolean bFocus) {
        playBillListFocused = true;
    }

    private void handleDirection(KeyEvent event) {
        if (playBillListFocused) {
            int keyCode = event.getKeyCode();
            int action = event.getAction();

            if (action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    fireEvent(APPEVENT_LEFT);
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    fireEvent(APPEVENT_RIGHT);
                }
            }
        }
    }

    private XulView playBillXulView = null;
    private final String APPEVENT_RIGHT = "appEvents:focusedToRight";
    private final String APPEVENT_LEFT = "appEvents:focusedToLeft";

    /**
     * Finds playback_playbill_list_area in the Playbill component the first time and invokes the
     * action on it. If the area is missing, the flag stays set and the lookup is retried next
     * time.
     */
    private void fireEvent(String event) {
        if (playBillXulView == null) {
            playBillXulView = _mp.getUiComponent("Playbill").findItemById("playback_playbill_list_area");
        }
        if (playBillXulView != null) {
            XulPage.invokeActionWithArgs(playBillXulView, event);
            playBillListFocused = false;
        }
    }
}
