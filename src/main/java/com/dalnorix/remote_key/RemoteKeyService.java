/*
 * Ties the control server's lifetime to this service: onCreate starts it with the device model as
 * its name, and onDestroy shuts it down. onBind returns null, so the service cannot be bound and
 * is used only through start and stop.
 */
package com.dalnorix.remote_key;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the second-screen control server running while the service lives (TestActivity starts
 * and stops it by hand).
 */
public class RemoteKeyService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AirControlHost.InitParams params = new AirControlHost.InitParams();
		params.deviceName = Build.MODEL;
		AirControlHost.startUp(this, params);
	}

	@Override
	public void onDestroy() {
		AirControlHost.shutDown();
		super.onDestroy();
	}
}
