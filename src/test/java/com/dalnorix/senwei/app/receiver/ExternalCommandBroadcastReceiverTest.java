/*
 * Sends the app's external-command broadcast the way another app would and checks that the
 * broadcast starts the splash activity with page_splash. The first test then runs that splash with
 * no signed-in user, and checks that the login page it opens carries the video detail page and its
 * ids as behavior params. Both tests use Robolectric's one application object. The first test
 * removes the persisted user_info node and writes it back in its finally block, so later tests
 * keep their signed-in user.
 */
package com.dalnorix.senwei.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.dalnorix.senwei.app.ExternalBroadCastParams;
import com.dalnorix.senwei.app.SplashActivity;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.xul.XulDataNode;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * External commands: a broadcast names a page, which the app opens through its splash.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalCommandBroadcastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void commandOpensItsPageThroughTheSplash() throws Exception {
        app.sendBroadcast(new Intent(ExternalBroadCastParams.EXTERNAL_ACTION)
                .putExtra(ExternalBroadCastParams.EXT_CMD, ExternalBroadCastParams.OPEN_VIDEO_DETAIL_PAGE)
                .putExtra("video_id", "v1001").putExtra("video_type", "0").putExtra("video_index", "0")
                .putExtra("media_asset_id", "movie").putExtra("category_id", "1001"));
        // The broadcast is delivered through the main looper, so the looper has to be idled before
        // getNextStartedActivity can return the splash intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("page_splash", splash.getStringExtra("xul_page_id"));

        // The splash starts the app and then hands the page on; without a signed-in user, to the
        // login page, which opens it after the login.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("language", "zh_CN").commit();
        // user_info is read before it is removed so that the finally block can write it back. When
        // no user was stored, this is null and nothing is restored.
        XulDataNode user = ProviderCacheManager.loadPersistentXulDataNode("user_info");
        ProviderCacheManager.removePersistentCache("user_info");
        // StubServer is started before the splash is set up. It is stopped in finally, even when
        // an assertion fails.
        StubServer server = StubServer.start(StubServer.DEFAULT_PORT);
        ActivityController<SplashActivity> splashPage = null;
        try {
            splashPage = Robolectric.buildActivity(SplashActivity.class, splash).setup();
            Intent next = null;
            // Each of the at most 300 rounds moves the looper clock 100 ms and sleeps 20 ms of
            // real time, so work on other threads can post back. That gives at most 30 s of looper
            // time, about 6 s of wall time, before next stays null.
            for (int i = 0; i < 300 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                next = shadowOf(app).getNextStartedActivity();
            }
            assertEquals("page_login", next.getStringExtra("xul_page_id"));
            Bundle params = next.getBundleExtra("xul_behavior_params");
            assertEquals("page_video_detail", params.getString("page_id"));
            // The ids are built from the broadcast extras: video_id, video_type and video_index
            // make mediaId, and media_asset_id with category_id make categoryId.
            assertEquals(DataModelUtils.buildMediaId("v1001", "0", "0"), params.getString("mediaId"));
            assertEquals(DataModelUtils.buildCategoryId("movie", "1001"), params.getString("categoryId"));
        } finally {
            server.stop();
            if (splashPage != null) {
                // The splash is driven through pause, stop and destroy so it does not keep running
                // into the next test.
                splashPage.pause().stop().destroy();
            }
            if (user != null) {
                ProviderCacheManager.persistentXulDataNode("user_info", user);
            }
        }
    }

    @Test
    public void unknownCommandStartsTheSplashPlainly() {
        // m_no_such_page is not a command the app knows. The splash still starts, but the null
        // bundle below shows that no page is handed on.
        app.sendBroadcast(new Intent(ExternalBroadCastParams.EXTERNAL_ACTION).putExtra(ExternalBroadCastParams.EXT_CMD, "m_no_such_page"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals("page_splash", splash.getStringExtra("xul_page_id"));
        assertNull(splash.getBundleExtra("xul_behavior_params"));
    }
}
