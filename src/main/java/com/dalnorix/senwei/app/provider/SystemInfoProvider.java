/*
 * Reports network connectivity as a data provider. It reads the active network when constructed
 * and again on every connectivity broadcast, then posts a sticky connected or disconnected
 * message, cancelling the one it posted before.
 */
package com.dalnorix.senwei.app.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.model.XulDataService;

public class SystemInfoProvider extends TestProvider {
    public static final String TARGET_NAME = DP_SYSTEM_INFO;
    XulMessageCenter.MessageHelper _connectivityMessage = null;
    /**
     * Registered for CONNECTIVITY_ACTION in the constructor, so every connectivity broadcast
     * re-runs the check.
     */
    BroadcastReceiver _networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkConnectivityState();
        }
    };
    private final ConnectivityManager _connectivityManager;

    public SystemInfoProvider() {
        _connectivityManager = (ConnectivityManager) XulApplication.getAppInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        // 检查当前连网状态
        checkConnectivityState();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        XulApplication.getAppInstance().registerReceiver(_networkStateReceiver, intentFilter);
    }

    private void checkConnectivityState() {
        // 判断网络是否连接
        NetworkInfo mNetworkInfo = _connectivityManager.getActiveNetworkInfo();
        // The previous sticky message is cancelled first, so only one state message from this
        // instance stays posted.
        if (_connectivityMessage != null) {
            _connectivityMessage.cancel();
        }

        // A null active network counts as disconnected, just like one that is not available.
        if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
            _connectivityMessage = XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_NETWORK_CONNECTED);
        } else {
            _connectivityMessage = XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_NETWORK_DISCONNECTED);
        }
        _connectivityMessage.postSticky();
    }


    public static void register() {
        // Each call creates a new instance, and its constructor registers a new broadcast
        // receiver.
        XulDataService.registerDataProvider(TARGET_NAME, 1, new SystemInfoProvider());
    }
}
