/*
 * Logs a fixed boot-completed message for any broadcast it receives, without checking the intent's
 * action. Two private helpers log initialization success, or failure with the clause message
 * translated through ApplicationException.
 */
package com.dalnorix.senwei.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnorix.senwei.app.exception.ApplicationException;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

public class BootCompleteReceiver extends BroadcastReceiver {
	private final static String TAG = BootCompleteReceiver.class.getSimpleName();

	@Override
	public void onReceive(final Context context, final Intent intent) {
		XulLog.d(TAG, "android.intent.action.BOOT_COMPLETED");
	}

	private void onInitError(XulDataService.Clause clause) {
		XulLog.d(TAG, "onInitError clause " + ApplicationException.getErrorInfoWithErrorCode(clause.getMessage()));
	}

	private void onInitSuccess() {
		XulLog.d(TAG, "onInitSuccess()");
	}
}
