/*
 * Tells whether a key code drives the player UI: true only for the four D-pad arrows, D-pad
 * center, Enter, media play/pause and Back.
 */
package com.dalnorix.senwei.app.behavior.player;

import android.view.KeyEvent;

public class Utils {
	public static boolean isControlKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return false;
	}
}
