/*
 * Checks the upgrade page's version check against a local StubServer. Each test starts its own
 * server, opens page_new_upgrade, reads its NewUpgradeBehavior by reflection, and fires the check
 * button's start_check action. With the unchanged data the page hides the check button and shows
 * no dialog. With a copy announcing 1.1.0 it downloads the package, shows an UpgradeDialog, and
 * its ok button starts an install intent for the saved file. waitFor pumps the main looper with
 * short sleeps because results from background work reach the page through it.
 */
package com.dalnorix.senwei.app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dalnorix.senwei.app.CommonActivity;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.behavior.NewUpgradeBehavior;
import com.dalnorix.senwei.app.widget.UpgradeDialog;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The upgrade page's check (UpgradeHelper, the upgrade data provider, API n22_a_1) against the
 * server stand-in, which offers data.xml's version when it is above the app's.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeHelperTest {
    @Test
    public void checkWithNoNewerVersionShowsUpToDateAndNoDialog() throws Exception {
        StubServer server = StubServer.start(18080);
        // The server is stopped in finally so the port is freed even when an assertion fails.
        try {
            ActivityController<CommonActivity> controller = openPage();
            NewUpgradeBehavior page = behavior(controller);
            // Dispatches the action the check button carries in the layout.
            page.xulDispatchAction(page.item_upgrade, "click", "usr_cmd", "start_check", null);
            // "Up to date": the check button is hidden.
            waitFor(() -> !page.item_upgrade.isVisible());
            assertTrue(ShadowDialog.getShownDialogs().isEmpty());
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    @Test
    public void checkWithNewerVersionDownloadsOffersItAndOkInstalls() throws Exception {
        Path data = Files.createTempFile("data", ".xml");
        // Only the exact text of the upgrade tag's opening is replaced; if it ever differs, the
        // copy still says 1.0.0 and the dialog wait fails.
        Files.writeString(data, Files.readString(Paths.get("stubs/server/data.xml")).replace("<upgrade version=\"1.0.0\"", "<upgrade version=\"1.1.0\""));
        StubServer server = StubServer.start(18080, data);
        try {
            ActivityController<CommonActivity> controller = openPage();
            NewUpgradeBehavior page = behavior(controller);
            page.xulDispatchAction(page.item_upgrade, "click", "usr_cmd", "start_check", null);
            // The dialog shows once the package is downloaded.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog && ShadowDialog.getLatestDialog().isShowing());
            // The dialog's render context is a private field, read by reflection.
            XulRenderContext dialog = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "_xulRenderContext");
            assertEquals("1.1.0", dialog.getBindings().get("upgrade_info").getChildNodeValue("version_name"));

            XulView ok = dialog.findItemById("btn_ok");
            // The button's action is attached by hand, as the dialog's layout would attach it.
            ok.setAction("click", "usr_cmd", "onSelectionButtonClick", null);
            XulPage.invokeAction(ok, "click");
            Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // A non-empty file at the intent's path shows the package was downloaded before
            // installing.
            assertTrue(new File(install.getData().getPath()).length() > 0);
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    /** Opens the upgrade page and waits until it is initialised, once the app's start-up has succeeded. */
    private static ActivityController<CommonActivity> openPage() throws Exception {
        UiManager.openUiPage("page_new_upgrade");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<CommonActivity> controller = Robolectric.buildActivity(CommonActivity.class, intent).setup();
        // item_upgrade is set while the page initialises, so a non-null value means the page is
        // ready.
        waitFor(() -> behavior(controller).item_upgrade != null);
        return controller;
    }

    private static NewUpgradeBehavior behavior(ActivityController<CommonActivity> controller) {
        // The behaviour is a private field of the activity, read by reflection.
        return ReflectionHelpers.getField(controller.get(), "_behavior");
    }

    /** Runs the main looper, where data results and messages arrive, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of idle plus 10 ms sleep, about ten seconds, which gives background
        // threads time to post their results.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold once the rounds run out.
        assertTrue(condition.getAsBoolean());
    }
}
