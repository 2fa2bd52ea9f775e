/*
 * Tracks a playing position and a seek position, both in percent. setPlayPos feeds the playing
 * position. The first held key copies it into the seek position, each down event steps the seek
 * position and reports it to the host, and a release adopts it as the playing position. Every
 * change of the rewind and fast-forward flags is reported to the host, except in destroy.
 */
package com.dalnorix.senwei.app.behavior.player;

import android.view.KeyEvent;

/**
 * Turns held rewind and fast-forward keys into seek callbacks on the host. Each key press moves
 * the seek position, from 0 to 100, by one step; a key's release ends its hold. Both directions
 * may be held at once, and each reports its own start and end.
 */
public class SeekController {
    /**
     * Receives the seek position and the hold changes; the host does the actual seek.
     */
    protected SeekableHost _host;
    private float _playPos = 0;
    /**
     * The position being sought. It is kept between holds until a new hold copies the playing
     * position.
     */
    private float _seekPos = 0;
    private boolean _rewinding = false;
    private boolean _fastForwarding = false;

    public SeekController(SeekableHost host) {
        _host = host;
    }

    /**
     * Left and the media rewind key seek back, right and the media fast-forward key seek forward;
     * other keys are left to the caller.
     */
    public boolean onKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean rewind = keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND;
        if (!rewind && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT && keyCode != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            return false;
        }
        boolean held = rewind ? _rewinding : _fastForwarding;
        // Key repeats arrive as further down events, so a held key keeps stepping, while setHeld
        // runs only on the first one.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!held) {
                // A new hold starts from the playing position, unless the other direction is
                // already held.
                if (!_rewinding && !_fastForwarding) {
                    _seekPos = _playPos;
                }
                setHeld(rewind, true);
            }
            float step = getSeekStep(event);
            // Clamped to 0 to 100, so from 0.5 a rewind step of 1 gives 0, not -0.5.
            _seekPos = Math.max(0, Math.min(100, _seekPos + (rewind ? -step : step)));
            _host.onSeekPositionChanged(_seekPos);
        } else if (event.getAction() == KeyEvent.ACTION_UP && held) {
            // The sought position counts as playing until the player reports again.
            _playPos = _seekPos;
            setHeld(rewind, false);
        }
        // Every seek key is reported as handled, including a release without a hold.
        return true;
    }

    private void setHeld(boolean rewind, boolean held) {
        if (rewind) {
            _rewinding = held;
            _host.onSeekRewindChanged(held);
        } else {
            _fastForwarding = held;
            _host.onSeekFastForwardChanged(held);
        }
    }

    /**
     * The step of one key press, in percent of the media.
     */
    protected float getSeekStep(KeyEvent event) {
        return 1;
    }

    /**
     * percent runs from 0 to 100.
     */
    public void setPlayPos(float percent) {
        _playPos = percent;
    }

    public void destroy() {
        // Clears the holds without telling the host, so no end callbacks follow.
        _rewinding = false;
        _fastForwarding = false;
    }
}
