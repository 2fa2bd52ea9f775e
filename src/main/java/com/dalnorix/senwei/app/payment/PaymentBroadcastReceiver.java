/*
 * Receives payment requests from a content provider's app, keeps their details in the static
 * cpHolder and opens the product list screen for the requested video. backToCp later launches that
 * provider's app again and clears the held details. Only one request is held at a time, so a new
 * broadcast overwrites the previous one.
 */
package com.dalnorix.senwei.app.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.utils.XulLog;

public class PaymentBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = PaymentBroadcastReceiver.class.getSimpleName();
    public static PaymentHelper cpHolder = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        XulMessageCenter.getDefault().register(this);
        String sessionId = intent.getStringExtra("session_id");//自定义的一个通信id，在回调的时候为了确定是哪一次调用，传回收银台
        String packageName = intent.getStringExtra("package_name");// 用于回跳cp
        String cpId = intent.getStringExtra("cp_id");// 二计费用到的cpId
        String videoId = intent.getStringExtra("cp_video_id");// 内容id
        String cpSourceId = intent.getStringExtra("video_source_id");// 到其他界面的一个标示
        String products = intent.getStringExtra("products");//需要发起购买的产品id 例： “p000000000000000000001000000000xx,p000000000000000000001000000000xx”
        String exData = intent.getStringExtra("ex_data");
        // Without a cp id nothing is stored and no screen opens.
        if (TextUtils.isEmpty(cpId)) {
            XulLog.d(TAG, "CPID is empty !!!");
        } else {
            cpHolder = new PaymentHelper(cpId, sessionId, packageName, products, exData);
            // The product screen takes a vod media id built from the incoming video id, not the
            // raw id.
            String mediaId = DataModelUtils.buildMediaId(videoId, "vod");
            Intent productIntent = new Intent("com.dalnorix.show.product.list");
            Bundle extras = new Bundle();
            extras.putString("mediaId", mediaId);
            extras.putString("productIds", products);
            extras.putString("cpSourceId", cpSourceId);
            extras.putString("cpId", cpId);
            productIntent.putExtra("xul_behavior_params", extras);
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an activity.
            productIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            App.getAppContext().startActivity(productIntent);
        }
    }

    /**
     * 返回CP
     */
    public static boolean backToCp() {
        // Returns true once the held request is used up, even when the package has no launch
        // intent and nothing starts. It returns false when no request is held or when starting
        // throws, and in the throwing case cpHolder is kept.
        boolean result = false;
        if (cpHolder != null) {
            try {
                Intent launchIntent = App.getAppContext().getPackageManager().getLaunchIntentForPackage(cpHolder.packageName);
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getAppContext().startActivity(launchIntent);
                }
                cpHolder = null;
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
