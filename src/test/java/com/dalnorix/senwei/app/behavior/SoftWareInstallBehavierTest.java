/*
 * Checks the installed-apps page against a package manager filled by install, running the page's
 * CommonActivity under Robolectric while a StubServer answers on its default port. The test opens
 * the page through UiManager, builds the activity from the next started intent, reads its private
 * render context and behavior by reflection, and then advances the main looper until the
 * soft_poster binding appears. A later ACTION_PACKAGE_ADDED broadcast must make the page rebuild
 * that binding. The finally block stops the server and takes the activity through pause, stop and
 * destroy.
 */
package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;

import com.dalnorix.senwei.app.CommonActivity;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The installed-apps page lists the launchable apps of the device, other than this one.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftWareInstallBehavierTest {
    /**
     * The Robolectric application whose shadow package manager and broadcasts the test uses.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void gridListsLaunchableAppsAndFollowsInstalls() throws Exception {
        install("com.example.video", "Video");
        install("com.example.album", "Album");
        // Started before the page is opened so the page's startup requests are answered; stopped
        // in finally even when an assertion fails.
        StubServer server = StubServer.start(StubServer.DEFAULT_PORT);
        ActivityController<CommonActivity> page = null;
        try {
            UiManager.openUiPage("page_software_install");
            // The intent UiManager started is handed to an activity controller; setup takes the
            // activity through create, start and resume.
            page = Robolectric.buildActivity(CommonActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            XulRenderContext renderContext = ReflectionHelpers.getField(page.get(), "_renderContext");
            // The page fills its grid once the app has started up.
            for (int i = 0; i < 300 && !renderContext.getBindings().containsKey("soft_poster"); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            XulDataNode apps = renderContext.getBindings().get("soft_poster");
            // Only the two installed apps are listed, Album before Video, even though Video was
            // installed first.
            assertEquals(2, apps.size());
            assertEquals("Album", apps.getFirstChild().getAttributeValue("name"));
            assertEquals("com.example.album", apps.getFirstChild().getAttributeValue("package_name"));
            assertEquals("Video", apps.getLastChild().getAttributeValue("name"));
            // Two tiles fit on one page, so the page-count label reads /1.
            assertEquals("/1", renderContext.findItemById("item_page_count").getAttrString("text"));
            // Each tile's icon is the app's own.
            XulUiBehavior behavior = ReflectionHelpers.getField(page.get(), "_behavior");
            String icon = apps.getFirstChild().getAttributeValue("icon");
            Bitmap bitmap = BitmapFactory.decodeStream(behavior.xulGetAppData(null, icon.substring("file:///.app/".length())));
            assertEquals(3, bitmap.getWidth());

            // A third app followed by the package-added broadcast and one looper idle must refresh
            // the same binding, with Games landing between Album and Video.
            install("com.example.games", "Games");
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.games")));
            shadowOf(Looper.getMainLooper()).idle();
            apps = renderContext.getBindings().get("soft_poster");
            assertEquals(3, apps.size());
            assertEquals("Games", apps.getFirstChild().getNext().getAttributeValue("name"));
        } finally {
            server.stop();
            if (page != null) {
                // page is null only when opening or building the activity failed, so there is
                // nothing to tear down.
                page.pause().stop().destroy();
            }
        }
    }

    /**
     * Registers packageName.Main as a launcher activity with the given label and icon resource id
     * 1, and maps that id to a 3x3 bitmap.
     */
    private void install(String packageName, String label) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        ActivityInfo activity = packages.addActivityIfNotPresent(main);
        // nonLocalizedLabel gives the label without resources; icon id 1 must equal the id passed
        // to addDrawableResolution below.
        activity.nonLocalizedLabel = label;
        activity.icon = 1;
        packages.addOrUpdateActivity(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        packages.addDrawableResolution(packageName, 1, new BitmapDrawable(app.getResources(), Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888)));
    }
}
