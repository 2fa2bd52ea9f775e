/*
 * Drives the live-TV player's overlay UI from remote-control keys and a periodic timer message.
 * onKeyEvent records the time of every key in _lastKeyEvent. It then routes the key through a
 * priority chain: tip D, menu, back, tip B, tip C, mask, digit entry, control bar, playbill and
 * finally navigation keys. It returns whether the key was consumed. onUpdateTimer measures time
 * since that stamp and hides all UI after 3000, 4000 or 6000, depending on which views are
 * showing. Typed digits collect in the channel-number tip, and switchCurrentChannel asks the
 * controller to tune. The show overrides post delayed hide messages and call checkMaskEnable.
 */
package com.dalnorix.senwei.app.behavior.player;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.utils.XulLog;

public class LivePlayerUiSwitcher extends PlayerUiSwitcher {
    /**
     * Cached by getChannelNumberTip; stays null until TipFrameA exists, so the lookup is retried
     * on each call until it succeeds.
     */
    XulView _channelNumberTip;
    /**
     * Time of the last key or control-bar show, from XulUtils.timestamp; -1 means no countdown is
     * running, and the timer restarts it only once some view is visible.
     */
    long _lastKeyEvent = -1;

    public LivePlayerUiSwitcher(Player mp) {
        super(mp);
    }

    /**
     * Returns the cached tip, or looks up "channel-number-tip" inside TipFrameA; returns null
     * while that frame is unavailable.
     */
    private XulView getChannelNumberTip() {
        if (_channelNumberTip != null) {
            return _channelNumberTip;
        }
        XulView tipFrame = _mp.getUiComponent("TipFrameA");
        if (tipFrame == null) {
            return null;
        }

        _channelNumberTip = tipFrame.findItemById("channel-number-tip");
        return _channelNumberTip;
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_UPDATE_TIMER)
    public void onUpdateTimer(Object data) {
        // A -1 stamp means idle; the first tick while any view is showing starts the countdown
        // instead of hiding, so a view opened without a key still hides later.
        if (_lastKeyEvent < 0) {
            if (!isAnyViewVisible()) {
                return;
            }
            _lastKeyEvent = XulUtils.timestamp();
            return;
        }
        long l = XulUtils.timestamp() - _lastKeyEvent;

        // Channel entry (tip A) wins: after 3000 idle, digits still pending are committed, e.g.
        // typing "12" and waiting tunes 12 and restarts the countdown instead of hiding.
        if (_tipAVisible) {
            if (l > 3000) {
                XulView channelNumberTip = getChannelNumberTip();
                if (channelNumberTip != null) {
                    String text = channelNumberTip.getAttrString(XulPropNameCache.TagId.TEXT);
                    if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text)) {
                        switchCurrentChannel(channelNumberTip, text);
                        _lastKeyEvent = XulUtils.timestamp();
                        return;
                    }
                    // Non-digit text, such as the empty-tips message left by a failed switch, is
                    // cleared before everything hides.
                    channelNumberTip.setAttr(XulPropNameCache.TagId.TEXT, "");
                    channelNumberTip.resetRender();
                }
                _lastKeyEvent = -1;
                showAllUI(false);
                XulLog.d("allen", "hide all ui");
            }
        } else if (_maskVisible && (_controlBarVisible || _playbillVisible) && l > 6000) {
            // Mask plus control bar or playbill uses the longer 6000 limit; this is tested before
            // the paused check, so it also applies while paused.
            _lastKeyEvent = -1;
            showAllUI(false);
        } else if (!_mp.isMediaRunning() || _mp.isPaused()) {
            // While stopped or paused only tip B auto-hides, after 4000; the return keeps the
            // control bar and other views up until a key closes them.
            if (_tipBVisible && l > 4000) {
                _lastKeyEvent = -1;
                showAllUI(false);
                XulLog.d("allen", "hide all ui");
            }
            return;
        }

        // Reached only while playing: playbill or control bar get 6000, anything else 4000.
        if (_playbillVisible || _controlBarVisible) {
            if (l > 6000) {
                _lastKeyEvent = -1;
                showAllUI(false);
            }
        } else {
            if (l > 4000) {
                _lastKeyEvent = -1;
                showAllUI(false);
                XulLog.d("allen", "hide all ui");
            }
        }
    }

    /**
     * Mask and tip C are not counted, so on their own they never start the countdown.
     */
    private boolean isAnyViewVisible() {
        return _controlBarVisible || _menuVisible || _playlistVisible || _playbillVisible || _tipAVisible || _tipBVisible;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Every key restarts the hide countdown, even one that is then swallowed.
        _lastKeyEvent = XulUtils.timestamp();
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        // Tip D is dismissed by any key event, down or up, and the key is consumed.
        if (_tipDVisible) {
            showTipD(false);
            return true;
        }
        if (_menuVisible) {//拦截遥控按键消息
            return true;
        }

        // Back closes the control bar or playbill together with tip B; otherwise each down-press
        // toggles tip B. An unhandled Back up falls through.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LivePlayerController controller = (LivePlayerController) _mp.getController();
            if (_controlBarVisible || _menuVisible || _playbillVisible) {
                showAllUI(false);
                showTipB(false);
                return true;
            } else if (!_tipBVisible && action == KeyEvent.ACTION_DOWN) {
                showTipB(false);
                showTipB(true);
                return true;
            } else if (_tipBVisible && action == KeyEvent.ACTION_DOWN) {
                showTipB(false);
                return true;
            }
        }

        // While tip B is up, every other key is left unconsumed for the caller.
        if (_tipBVisible) {
            return false;
        }

        // With tip C shown and no channel entry in progress, key 1 posts the buy message and
        // closes tip C.
        if (_tipCVisible && !_tipAVisible
                && keyCode == KeyEvent.KEYCODE_1) {
            _mp.buildMessage()
                    .setTag(CommonMessage.EVENT_PLAYER_BUY_LOGIC)
                    .post();
            showTipC(false);
            return true;
        }

        // While the mask shows, these keys are passed on unconsumed.
        if (_maskVisible && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER)) {
            return false;
        }

        // Each digit down-press appends event.getNumber() to the tip, up to 4 digits: typing 1, 2,
        // 3 shows "123" and consumes each key, and a fourth digit making "1234" switches at once.
        // Leftover non-digit text is dropped first, so a new number starts fresh.
        if (!_playbillVisible && !_menuVisible
                && keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 && action == KeyEvent.ACTION_DOWN) {
            XulView channelNumberTip = getChannelNumberTip();
            if (channelNumberTip != null) {
                String text = channelNumberTip.getAttrString(XulPropNameCache.TagId.TEXT);
                if (TextUtils.isEmpty(text) && text == null) {
                    text = "";
                }
                if (!TextUtils.isDigitsOnly(text)) {
                    text = "";
                }
                // If 4 digits are already present, the new digit is not appended and the existing
                // text is switched again.
                if (text.length() < 4) {
                    text += String.valueOf(event.getNumber());
                    channelNumberTip.setAttr(XulPropNameCache.TagId.TEXT, text);
                    channelNumberTip.resetRender();
                    showTipA(true);
                    if (text.length() < 4) {
                        return true;
                    }
                }
                if (TextUtils.isDigitsOnly(text)) {
                    return switchCurrentChannel(channelNumberTip, text);
                }
                return false;
            }
        }

        // Enter or center while tip A shows commits the digits typed so far without waiting for
        // the timer.
        if (_tipAVisible && action == KeyEvent.ACTION_DOWN
                && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER)) {
            XulView channelNumberTip = getChannelNumberTip();
            if (channelNumberTip != null) {
                String text = channelNumberTip.getAttrString(XulPropNameCache.TagId.TEXT);
                if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text)) {
                    return switchCurrentChannel(channelNumberTip, text);
                }
            }
        }

        // With the control bar up, Menu swaps it for the playbill. Up/Down on collect_btn step to
        // the previous/next channel and resume if paused. Other keys return unconsumed.
        if (_controlBarVisible) {
            if (keyCode == KeyEvent.KEYCODE_MENU && action == KeyEvent.ACTION_DOWN) {
                showControlBar(false);
                showPlaybill(true);
                showTipB(false);
                return true;
            } else {
                XulArea controlBarArea = (XulArea) _mp.getUiComponent("ControlBar");
                XulView focus = controlBarArea.findItemById("collect_btn");
                if (focus.isFocused()) {
                    if (action == KeyEvent.ACTION_DOWN &&
                            keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        _mp.buildMessage().setTag(CommonMessage.EVENT_PLAYER_PREV_MEDIA).post();
                        showControlBar(true);
                        showTipB(false);
                        //在场控的功能按钮上点击方向上，停止pause。
                        closePauseIcon();
                        return true;
                    } else if (action == KeyEvent.ACTION_DOWN &&
                            keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        _mp.buildMessage().setTag(CommonMessage.EVENT_PLAYER_NEXT_MEDIA).post();
                        showControlBar(true);
                        showTipB(false);
                        closePauseIcon();
                        return true;
                    }
                }
                return false;
            }
        }

        // Playbill open: Menu posts add-collect with "menu" as data; other keys are left
        // unconsumed.
        if (_playbillVisible) {
            if (keyCode == KeyEvent.KEYCODE_MENU && action == KeyEvent.ACTION_DOWN) {
                _mp.buildMessage()
                        .setTag(CommonMessage.EVENT_ADD_CHANNEL_COLLECT)
                        .setData("menu")
                        .post();
                return true;
            }
            return false;
        }

        // Past this point neither control bar nor playbill is visible, since both branches above
        // return, so the !_controlBarVisible tests always hold.
        if (!_controlBarVisible && keyCode == KeyEvent.KEYCODE_DPAD_CENTER && action == KeyEvent.ACTION_DOWN) {
            showControlBar(true);
            showTipB(false);
            return true;
        }

        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_MENU) && !_controlBarVisible && action == KeyEvent.ACTION_DOWN){
            showControlBar(false);
            showPlaybill(true);
            showTipB(false);
            return true;
        }

        // With nothing open, Up/Down change channel directly and show the control bar. Right posts
        // add-collect without data. Play/pause only shows the control bar.
        if (!_controlBarVisible && action == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            _mp.buildMessage().setTag(CommonMessage.EVENT_PLAYER_PREV_MEDIA).post();
            showControlBar(true);
            showTipB(false);
            closePauseIcon();
            return true;
        } else if (!_controlBarVisible && action == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            _mp.buildMessage().setTag(CommonMessage.EVENT_PLAYER_NEXT_MEDIA).post();
            showControlBar(true);
            showTipB(false);
            closePauseIcon();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && action == KeyEvent.ACTION_DOWN) {
            _mp.buildMessage()
                    .setTag(CommonMessage.EVENT_ADD_CHANNEL_COLLECT)
                    .post();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            showControlBar(true);
            showTipB(false);
            return true;
        }

        // Remaining keys accepted by Utils.isControlKey are swallowed, except Back; everything
        // else passes through.
        return Utils.isControlKey(keyCode) && keyCode != KeyEvent.KEYCODE_BACK;
    }

    /**
     * Resumes playback after a channel step, but only when the player is paused.
     */
    private void closePauseIcon() {
        if (_mp.isPaused()) {
            togglePlayPause();
        }
    }

    @Override
    public void showControlBar(boolean show) {
        // The countdown restarts on every show request, even one skipped below.
        if (show) {
            _lastKeyEvent = XulUtils.timestamp();
        }

        // The bar is never shown over the playbill or menu.
        if (show && (_playbillVisible || _menuVisible)) {
            return;
        }
        super.showControlBar(show);
        if (!show) {
            _mp.buildMessage()
                    .setTag(CommonMessage.EVENT_PLAYER_CONTROLBAR_HIDE)
                    .setDelay(300)
                    .post();
        } else {
            // Focus goes to collect_btn, the button whose Up/Down handling onKeyEvent checks.
            XulArea controlBarArea = (XulArea) _mp.getUiComponent("ControlBar");
            XulView collectBtnView = controlBarArea.findItemById("collect_btn");
            controlBarArea.getRootLayout().requestFocus(collectBtnView);
        }
    }

    @Override
    public void showAllUI(boolean show) {
        // On hide, playbill-hide and control-bar-hide messages post with a 300 delay; the mask is
        // rechecked whether showing or hiding.
        super.showAllUI(show);
        if (!show) {
            _mp.buildMessage()
                    .setTag(CommonMessage.EVENT_PLAYER_PLAYBILL_HIDE)
                    .setDelay(300)
                    .post();
            _mp.buildMessage()
                    .setTag(CommonMessage.EVENT_PLAYER_CONTROLBAR_HIDE)
                    .setDelay(300)
                    .post();
        }
        checkMaskEnable();
    }

    @Override
    public void showMenu(boolean show) {
        // The Menu UI is toggled only when its state actually changes.
        if (_menuVisible != show) {
            _mp.showUI("Menu", show);
            _menuVisible = show;
        }

        checkMaskEnable();
    }

    @Override
    public void showMask(boolean show) {
        super.showMask(show);

        checkMaskEnable();
    }

    @Override
    public void showPlaybill(boolean show) {
        super.showPlaybill(show);

        checkMaskEnable();
    }

    /**
     * Asks the controller to tune by the typed number. On success it shows the control bar, hides
     * tip B, and 800 later on the main looper clears the text and hides tip A. On failure the tip
     * shows its "empty-tips" text, which the timer later clears as non-digit. It always returns
     * true.
     */
    private boolean switchCurrentChannel(final XulView channelNumberTip, String text) {
        LivePlayerController controller = (LivePlayerController) _mp.getController();
        if (controller.switchChannelById(text)) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    channelNumberTip.setAttr(XulPropNameCache.TagId.TEXT, "");
                    channelNumberTip.resetRender();
                    showTipA(false);
                }
            }, 800);
            showControlBar(true);
            showTipB(false);
        } else {
            channelNumberTip.setAttr(XulPropNameCache.TagId.TEXT, channelNumberTip.getAttrString("empty-tips"));
            channelNumberTip.resetRender();
        }
        return true;
    }

    /**
     * Only while the mask shows: it is enabled exactly when neither playbill nor menu is visible,
     * and takes focus then.
     */
    protected void checkMaskEnable() {
        if (!_maskVisible) {
            return;
        }

        XulArea maskFrame = (XulArea) _mp.getUiComponent("Mask");
        boolean enable = !_playbillVisible && !_menuVisible;
        maskFrame.setEnabled(enable);
        maskFrame.resetRender();
        if (enable) {
            maskFrame.getRootLayout().requestFocus(maskFrame);
        }
    }
}
