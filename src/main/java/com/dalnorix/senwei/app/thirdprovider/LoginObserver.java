/*
 * Turns each EVENT_USER_CHANGED message into an app-wide broadcast with action
 * filter_action_login_changed. init keeps one static instance and unregisters the previous one
 * first, so repeated init leaves a single subscriber.
 */
package com.dalnorix.senwei.app.thirdprovider;

import android.content.Intent;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.utils.XulLog;

public class LoginObserver {

    private static final String TAG = "LoginObserver";

    private static LoginObserver observer = null;

    public static void init() {

        if (observer != null) {
            XulMessageCenter.getDefault().unregister(observer);
        }
        observer = new LoginObserver();
    }

    public LoginObserver() {
        // Registering in the constructor means any instance subscribes, including ones created
        // outside init.
        XulMessageCenter.getDefault().register(this);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_USER_CHANGED)
    public void userLoginChanged(Object userinfo) {
        XulLog.i(TAG, "userLoginChanged");
        Intent intent = new Intent();
        intent.setAction("filter_action_login_changed");
        App.getAppContext().sendBroadcast(intent);
    }


}
