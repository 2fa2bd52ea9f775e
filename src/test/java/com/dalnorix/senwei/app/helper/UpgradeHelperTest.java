package com.dalnorix.senwei.app.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dalnorix.senwei.app.CommonActivity;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.behavior.NewUpgradeBehavior;
import com.dalnorix.xulapp.XulBaseActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The upgrade page's check (UpgradeHelper, the upgrade data provider, API n22_a_1) against the
 * server stand-in, which answers that this is the newest version.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeHelperTest {
    @Test
    public void checkWithNoNewerVersionShowsUpToDateAndNoDialog() throws Exception {
        StubServer server = StubServer.start(18080);
        try {
            UiManager.openUiPage("page_new_upgrade");
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            ActivityController<CommonActivity> controller = Robolectric.buildActivity(CommonActivity.class, intent).setup();
            Field field = XulBaseActivity.class.getDeclaredField("_behavior");
            field.setAccessible(true);
            NewUpgradeBehavior page = (NewUpgradeBehavior) field.get(controller.get());
            // The page is initialised once the app's start-up has succeeded.
            waitFor(() -> page.item_upgrade != null);

            page.xulDispatchAction(page.item_upgrade, "click", "usr_cmd", "start_check", null);
            // "Up to date": the check button is hidden.
            waitFor(() -> !page.item_upgrade.isVisible());
            assertTrue(ShadowDialog.getShownDialogs().isEmpty());
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper, where data results and messages arrive, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
