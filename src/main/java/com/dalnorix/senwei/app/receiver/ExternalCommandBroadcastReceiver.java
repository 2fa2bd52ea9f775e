/*
 * Forwards every received intent unchanged to ExternalBroadcastCommand.dispatch, which does all
 * command handling.
 */
package com.dalnorix.senwei.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnorix.senwei.app.utils.ExternalBroadcastCommand;

public class ExternalCommandBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ExternalBroadcastCommand.dispatch(intent);
	}
}
