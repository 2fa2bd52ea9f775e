package com.dalnorix.remote_key;

import android.view.KeyEvent;
import android.os.Bundle;

// A page's listener for commands from the second-screen remote (BaseBehavior implements it).
interface IAirCommandListener {
	boolean onKeyEvent(in KeyEvent keyEvent);
	boolean onTextInput(String text);
	boolean onMessage(String msg, inout Bundle data);
}
