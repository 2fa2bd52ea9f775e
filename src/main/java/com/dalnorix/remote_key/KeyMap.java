package com.dalnorix.remote_key;

import android.view.KeyEvent;

import java.util.HashMap;

/**
 * Translates key names sent by a remote into Android key codes; bits above 0xFFFF carry a modifier
 * flag that callers must strip before using the low bits as a KeyEvent code.
 */
public class KeyMap {

	// 0x10000 marks a key sent with shift held, 0x20000 a key sent with ctrl held
	private static HashMap<String, Integer> keyCodeMap = new HashMap<String, Integer>();

	static {
		// "0" and "DIGIT0" both yield KEYCODE_0 (7).
		keyCodeMap.put("0", KeyEvent.KEYCODE_0);
		keyCodeMap.put("1", KeyEvent.KEYCODE_1);
		keyCodeMap.put("2", KeyEvent.KEYCODE_2);
		keyCodeMap.put("3", KeyEvent.KEYCODE_3);
		keyCodeMap.put("4", KeyEvent.KEYCODE_4);
		keyCodeMap.put("5", KeyEvent.KEYCODE_5);
		keyCodeMap.put("6", KeyEvent.KEYCODE_6);
		keyCodeMap.put("7", KeyEvent.KEYCODE_7);
		keyCodeMap.put("8", KeyEvent.KEYCODE_8);
		keyCodeMap.put("9", KeyEvent.KEYCODE_9);
		
		keyCodeMap.put("DIGIT0", KeyEvent.KEYCODE_0);
		keyCodeMap.put("DIGIT1", KeyEvent.KEYCODE_1);
		keyCodeMap.put("DIGIT2", KeyEvent.KEYCODE_2);
		keyCodeMap.put("DIGIT3", KeyEvent.KEYCODE_3);
		keyCodeMap.put("DIGIT4", KeyEvent.KEYCODE_4);
		keyCodeMap.put("DIGIT5", KeyEvent.KEYCODE_5);
		keyCodeMap.put("DIGIT6", KeyEvent.KEYCODE_6);
		keyCodeMap.put("DIGIT7", KeyEvent.KEYCODE_7);
		keyCodeMap.put("DIGIT8", KeyEvent.KEYCODE_8);
		keyCodeMap.put("DIGIT9", KeyEvent.KEYCODE_9);

		// Upper case letters reuse the lower case key code plus the shift flag, e.g. "A" is
		// KEYCODE_A (29) + 0x10000 = 65565.
		keyCodeMap.put("A", KeyEvent.KEYCODE_A + 0x10000);
		keyCodeMap.put("B", KeyEvent.KEYCODE_B + 0x10000);
		keyCodeMap.put("C", KeyEvent.KEYCODE_C + 0x10000);
		keyCodeMap.put("D", KeyEvent.KEYCODE_D + 0x10000);
		keyCodeMap.put("E", KeyEvent.KEYCODE_E + 0x10000);
		keyCodeMap.put("F", KeyEvent.KEYCODE_F + 0x10000);
		keyCodeMap.put("G", KeyEvent.KEYCODE_G + 0x10000);
		keyCodeMap.put("H", KeyEvent.KEYCODE_H + 0x10000);
		keyCodeMap.put("I", KeyEvent.KEYCODE_I + 0x10000);

		keyCodeMap.put("J", KeyEvent.KEYCODE_J + 0x10000);
		keyCodeMap.put("K", KeyEvent.KEYCODE_K + 0x10000);
		keyCodeMap.put("L", KeyEvent.KEYCODE_L + 0x10000);
		keyCodeMap.put("M", KeyEvent.KEYCODE_M + 0x10000);
		keyCodeMap.put("N", KeyEvent.KEYCODE_N + 0x10000);
		keyCodeMap.put("O", KeyEvent.KEYCODE_O + 0x10000);
		keyCodeMap.put("P", KeyEvent.KEYCODE_P + 0x10000);
		keyCodeMap.put("Q", KeyEvent.KEYCODE_Q + 0x10000);
		keyCodeMap.put("R", KeyEvent.KEYCODE_R + 0x10000);
		keyCodeMap.put("S", KeyEvent.KEYCODE_S + 0x10000);

		keyCodeMap.put("T", KeyEvent.KEYCODE_T + 0x10000);
		keyCodeMap.put("U", KeyEvent.KEYCODE_U + 0x10000);
		keyCodeMap.put("V", KeyEvent.KEYCODE_V + 0x10000);
		keyCodeMap.put("W", KeyEvent.KEYCODE_W + 0x10000);
		keyCodeMap.put("X", KeyEvent.KEYCODE_X + 0x10000);
		keyCodeMap.put("Y", KeyEvent.KEYCODE_Y + 0x10000);
		keyCodeMap.put("Z", KeyEvent.KEYCODE_Z + 0x10000);

		keyCodeMap.put("a", KeyEvent.KEYCODE_A);
		keyCodeMap.put("b", KeyEvent.KEYCODE_B);
		keyCodeMap.put("c", KeyEvent.KEYCODE_C);
		keyCodeMap.put("d", KeyEvent.KEYCODE_D);
		keyCodeMap.put("e", KeyEvent.KEYCODE_E);
		keyCodeMap.put("f", KeyEvent.KEYCODE_F);
		keyCodeMap.put("g", KeyEvent.KEYCODE_G);
		keyCodeMap.put("h", KeyEvent.KEYCODE_H);
		keyCodeMap.put("i", KeyEvent.KEYCODE_I);

		keyCodeMap.put("j", KeyEvent.KEYCODE_J);
		keyCodeMap.put("k", KeyEvent.KEYCODE_K);
		keyCodeMap.put("l", KeyEvent.KEYCODE_L);
		keyCodeMap.put("m", KeyEvent.KEYCODE_M);
		keyCodeMap.put("n", KeyEvent.KEYCODE_N);
		keyCodeMap.put("o", KeyEvent.KEYCODE_O);
		keyCodeMap.put("p", KeyEvent.KEYCODE_P);
		keyCodeMap.put("q", KeyEvent.KEYCODE_Q);
		keyCodeMap.put("r", KeyEvent.KEYCODE_R);
		keyCodeMap.put("s", KeyEvent.KEYCODE_S);

		keyCodeMap.put("t", KeyEvent.KEYCODE_T);
		keyCodeMap.put("u", KeyEvent.KEYCODE_U);
		keyCodeMap.put("v", KeyEvent.KEYCODE_V);
		keyCodeMap.put("w", KeyEvent.KEYCODE_W);
		keyCodeMap.put("x", KeyEvent.KEYCODE_X);
		keyCodeMap.put("y", KeyEvent.KEYCODE_Y);
		keyCodeMap.put("z", KeyEvent.KEYCODE_Z);
		
		keyCodeMap.put("+", KeyEvent.KEYCODE_PLUS);
		keyCodeMap.put("-", KeyEvent.KEYCODE_MINUS);
		keyCodeMap.put("*", KeyEvent.KEYCODE_STAR);
		keyCodeMap.put(",", KeyEvent.KEYCODE_COMMA);
		keyCodeMap.put(".", KeyEvent.KEYCODE_PERIOD);
		keyCodeMap.put(";", KeyEvent.KEYCODE_SEMICOLON);
		keyCodeMap.put("=", KeyEvent.KEYCODE_EQUALS);
		keyCodeMap.put("\\", KeyEvent.KEYCODE_BACKSLASH);
		keyCodeMap.put("/", KeyEvent.KEYCODE_SLASH);
		keyCodeMap.put(" ", KeyEvent.KEYCODE_SPACE);
		keyCodeMap.put("@", KeyEvent.KEYCODE_AT);
		keyCodeMap.put("[", KeyEvent.KEYCODE_LEFT_BRACKET);
		keyCodeMap.put("]", KeyEvent.KEYCODE_RIGHT_BRACKET);
		keyCodeMap.put("'", KeyEvent.KEYCODE_APOSTROPHE);
		keyCodeMap.put("`", KeyEvent.KEYCODE_GRAVE);
		
		// Shifted symbols follow a US keyboard layout, where each is the base key with shift held.
		// There is no "@" here because it has its own key code above.
		keyCodeMap.put(")", KeyEvent.KEYCODE_0 + 0x10000);
		keyCodeMap.put("!", KeyEvent.KEYCODE_1 + 0x10000);
		keyCodeMap.put("#", KeyEvent.KEYCODE_3 + 0x10000);
		keyCodeMap.put("$", KeyEvent.KEYCODE_4 + 0x10000);
		keyCodeMap.put("%", KeyEvent.KEYCODE_5 + 0x10000);
		keyCodeMap.put("^", KeyEvent.KEYCODE_6 + 0x10000);
		keyCodeMap.put("&", KeyEvent.KEYCODE_7 + 0x10000);
		// This second put for "*" replaces the KEYCODE_STAR entry above, since HashMap keeps only
		// the last value per key, so "*" resolves to shifted KEYCODE_8. Looking up "STAR" still
		// gives plain KEYCODE_STAR.
		keyCodeMap.put("*", KeyEvent.KEYCODE_8 + 0x10000);
		keyCodeMap.put("(", KeyEvent.KEYCODE_9 + 0x10000);
		keyCodeMap.put("_", KeyEvent.KEYCODE_MINUS + 0x10000);
		keyCodeMap.put("|", KeyEvent.KEYCODE_BACKSLASH + 0x10000);
		keyCodeMap.put("<", KeyEvent.KEYCODE_COMMA + 0x10000);
		keyCodeMap.put(">", KeyEvent.KEYCODE_PERIOD + 0x10000);
		keyCodeMap.put(":", KeyEvent.KEYCODE_SEMICOLON + 0x10000);
		keyCodeMap.put("?", KeyEvent.KEYCODE_SLASH + 0x10000);
		keyCodeMap.put("{", KeyEvent.KEYCODE_LEFT_BRACKET + 0x10000);
		keyCodeMap.put("}", KeyEvent.KEYCODE_RIGHT_BRACKET + 0x10000);
		keyCodeMap.put("\"", KeyEvent.KEYCODE_APOSTROPHE + 0x10000);
		keyCodeMap.put("~", KeyEvent.KEYCODE_GRAVE + 0x10000);

		keyCodeMap.put("APOSTROPHE", KeyEvent.KEYCODE_APOSTROPHE);
		keyCodeMap.put("AT", KeyEvent.KEYCODE_AT);
		keyCodeMap.put("BACKSLASH", KeyEvent.KEYCODE_BACKSLASH);
		keyCodeMap.put("COMMA", KeyEvent.KEYCODE_COMMA);
		keyCodeMap.put("EQUALS", KeyEvent.KEYCODE_EQUALS);
		keyCodeMap.put("GRAVE", KeyEvent.KEYCODE_GRAVE);
		keyCodeMap.put("MINUS", KeyEvent.KEYCODE_MINUS);
		keyCodeMap.put("PLUS", KeyEvent.KEYCODE_PLUS);
		keyCodeMap.put("PERIOD", KeyEvent.KEYCODE_PERIOD);
		keyCodeMap.put("SLASH", KeyEvent.KEYCODE_SLASH);
		keyCodeMap.put("SEARCH", KeyEvent.KEYCODE_SEARCH);
		keyCodeMap.put("SEMICOLON", KeyEvent.KEYCODE_SEMICOLON);
		keyCodeMap.put("SPACE", KeyEvent.KEYCODE_SPACE);
		keyCodeMap.put("STAR", KeyEvent.KEYCODE_STAR);
		
		keyCodeMap.put("ENTER", KeyEvent.KEYCODE_ENTER);
		// Several remote names share one key code, so the mapping is many to one and cannot be
		// reversed to recover the name sent.
		keyCodeMap.put("GAME_ENTER", KeyEvent.KEYCODE_ENTER);
		keyCodeMap.put("GAME_A", KeyEvent.KEYCODE_ENTER);
		
		keyCodeMap.put("RETURN", KeyEvent.KEYCODE_BACK);
		keyCodeMap.put("EXIT", KeyEvent.KEYCODE_BACK);
		keyCodeMap.put("GAME_EXIT", KeyEvent.KEYCODE_BACK);
		keyCodeMap.put("HOME", KeyEvent.KEYCODE_HOME);
		keyCodeMap.put("FIRSTPAGE", KeyEvent.KEYCODE_HOME);
		
		keyCodeMap.put("POWER", KeyEvent.KEYCODE_POWER);
		keyCodeMap.put("VOL_UP", KeyEvent.KEYCODE_VOLUME_UP);
		keyCodeMap.put("VOL_DOWN", KeyEvent.KEYCODE_VOLUME_DOWN);
		keyCodeMap.put("FINGERS_UP", KeyEvent.KEYCODE_VOLUME_UP);
		keyCodeMap.put("FINGERS_DOWN", KeyEvent.KEYCODE_VOLUME_DOWN);
		
		keyCodeMap.put("MENU", KeyEvent.KEYCODE_MENU);
		
		keyCodeMap.put("BACKSPACE", KeyEvent.KEYCODE_DEL);
		keyCodeMap.put("DELETE", KeyEvent.KEYCODE_DEL);
		// The same delete key with shift held, kept apart from plain BACKSPACE and DELETE so the
		// receiver can tell the two apart by the flag.
		keyCodeMap.put("DELETE_BACK", KeyEvent.KEYCODE_DEL + 0x10000);
		keyCodeMap.put("ERASE", KeyEvent.KEYCODE_DEL + 0x10000);
		
		keyCodeMap.put("CENTER", KeyEvent.KEYCODE_DPAD_CENTER);
		keyCodeMap.put("UP", KeyEvent.KEYCODE_DPAD_UP);
		keyCodeMap.put("DOWN", KeyEvent.KEYCODE_DPAD_DOWN);
		keyCodeMap.put("LEFT", KeyEvent.KEYCODE_DPAD_LEFT);
		keyCodeMap.put("RIGHT", KeyEvent.KEYCODE_DPAD_RIGHT);
		keyCodeMap.put("GAME_UP", KeyEvent.KEYCODE_DPAD_UP);
		keyCodeMap.put("GAME_DOWN", KeyEvent.KEYCODE_DPAD_DOWN);
		keyCodeMap.put("GAME_LEFT", KeyEvent.KEYCODE_DPAD_LEFT);
		keyCodeMap.put("GAME_RIGHT", KeyEvent.KEYCODE_DPAD_RIGHT);
		
		keyCodeMap.put("MEDIA_PLAY_PAUSE", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		keyCodeMap.put("MEDIA_NEXT", KeyEvent.KEYCODE_MEDIA_NEXT);
		keyCodeMap.put("MEDIA_PREVIOUS", KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		keyCodeMap.put("MEDIA_FAST_FORWARD", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
		keyCodeMap.put("MEDIA_REWIND", KeyEvent.KEYCODE_MEDIA_REWIND);
		keyCodeMap.put("MEDIA_STOP", KeyEvent.KEYCODE_MEDIA_STOP);
		
		keyCodeMap.put("CAMERA", KeyEvent.KEYCODE_CAMERA);
		keyCodeMap.put("ENDCALL", KeyEvent.KEYCODE_ENDCALL);
		keyCodeMap.put("CALL", KeyEvent.KEYCODE_CALL);
		keyCodeMap.put("ENVELOPE", KeyEvent.KEYCODE_ENVELOPE);
		keyCodeMap.put("TAB", KeyEvent.KEYCODE_TAB);
		keyCodeMap.put("EXPLORER", KeyEvent.KEYCODE_EXPLORER);
		keyCodeMap.put("LEFT_BRACKET", KeyEvent.KEYCODE_LEFT_BRACKET);
		keyCodeMap.put("RIGHT_BRACKET", KeyEvent.KEYCODE_RIGHT_BRACKET);
		keyCodeMap.put("NUM", KeyEvent.KEYCODE_NUM);
		keyCodeMap.put("MUTE", KeyEvent.KEYCODE_MUTE);
		keyCodeMap.put("POUND", KeyEvent.KEYCODE_POUND);
		
		// Clipboard names map to ctrl plus the letter, e.g. "COPY" is KEYCODE_C (31) + 0x20000 =
		// 131103.
		keyCodeMap.put("CUT", KeyEvent.KEYCODE_X + 0x20000);
		keyCodeMap.put("PASTE", KeyEvent.KEYCODE_V + 0x20000);
		keyCodeMap.put("COPY", KeyEvent.KEYCODE_C + 0x20000);
		keyCodeMap.put("SELECT_ALL", KeyEvent.KEYCODE_A + 0x20000);
		
	}
	
	/**
	 * Lookup is exact and case sensitive: "a" and "A" give different codes, and "enter" is not
	 * found. A null keyStr also returns -1, since HashMap allows a null key.
	 */
	public static int getKeyCode(String keyStr) {
		Integer keyVal = keyCodeMap.get(keyStr);
		if (keyVal == null) {
			// -1 is the "no such key" result, which no entry can produce because every mapped
			// value is non-negative.
			return -1;
		}
		return keyVal;
	}
}
