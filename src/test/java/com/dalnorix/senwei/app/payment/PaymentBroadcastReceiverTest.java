/*
 * Checks the payment broadcast a CP app sends. The first test registers a launchable CP activity,
 * sends the broadcast with a full set of extras, and expects an intent for CommonActivity that
 * opens page_vip under ProductListBehavior with parameters taken from the extras. Pressing back
 * must relaunch the CP's main activity and clear the receiver's static cpHolder. The second sends
 * a request without cp_id and expects no activity and an unchanged holder.
 */
package com.dalnorix.senwei.app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.dalnorix.senwei.app.CommonActivity;
import com.dalnorix.senwei.app.provider.DataModelUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A CP app's payment request opens the product list page with the CP's extras; back returns to the CP.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentBroadcastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cpRequestOpensTheProductListAndBackReturnsToTheCp() {
        ComponentName cpApp = new ComponentName("com.example.cp", "com.example.cp.Main");
        // The CP activity gets a launcher filter so that back can resolve a launch intent for its
        // package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cpApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cpApp, launcher);

        // An explicit intent to the receiver; package_name names the CP that back returns to.
        app.sendBroadcast(new Intent(app, PaymentBroadcastReceiver.class).putExtra("session_id", "session-1")
                .putExtra("package_name", "com.example.cp").putExtra("cp_id", "cp1").putExtra("cp_video_id", "v1001")
                .putExtra("video_source_id", "source-1").putExtra("products", "vip_month,vip_year").putExtra("ex_data", "extra"));
        // Runs the main looper so the broadcast is delivered before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(CommonActivity.class.getName(), app.getPackageManager().resolveActivity(request, 0).activityInfo.name);

        ActivityController<CommonActivity> page = Robolectric.buildActivity(CommonActivity.class, request).setup();
        assertEquals("page_vip", page.get().xulGetCurPageId());
        assertEquals("ProductListBehavior", page.get().xulGetCurBehaviorName());
        Bundle params = page.get().xulGetBehaviorParams();
        // The page's mediaId is built from cp_video_id with "vod".
        assertEquals(DataModelUtils.buildMediaId("v1001", "vod"), params.getString("mediaId"));
        assertEquals("vip_month,vip_year", params.getString("productIds"));
        assertEquals("source-1", params.getString("cpSourceId"));
        assertEquals("cp1", params.getString("cpId"));

        page.get().onBackPressed();
        // Back starts the CP's launcher activity and releases the static holder.
        assertEquals(cpApp, shadowOf(app).getNextStartedActivity().getComponent());
        assertNull(PaymentBroadcastReceiver.cpHolder);
        page.pause().stop().destroy();
    }

    @Test
    public void requestWithoutCpIdOpensNothing() {
        // Whatever holder earlier state left is kept, so the request without a cp_id must leave
        // the same object in place.
        PaymentHelper pending = PaymentBroadcastReceiver.cpHolder;
        app.sendBroadcast(new Intent(app, PaymentBroadcastReceiver.class).putExtra("cp_video_id", "v1001").putExtra("products", "vip_month"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertSame(pending, PaymentBroadcastReceiver.cpHolder);
    }
}
