/*
 * Runs the network speed test end to end. The about page's speed menu opens the optimisation page,
 * and the test waits until the page's behavior object has its views before it sends start. It then
 * waits for the finished panel and checks the progress, the verdict built from two app strings,
 * and a speed given in mb/s.
 */
package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.xul.XulRenderContext;

import host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The network speed test page against the server stand-in: the server list (n26_a_1), the check of
 * the address book URL and the download of the listed link; the device's traceroute daemon is
 * absent here.
 */
@RunWith(RobolectricTestRunner.class)
public class NetOptimizeBehaviorTest {
    @Rule
    public final PageDriver app = new PageDriver();
    private final AppHost host = app.host;

    @Test
    public void speedTestDownloadsTheServersFileAndShowsTheMeasuredSpeed() {
        UiManager.openUiPage("page_about");
        assertTrue(host.runUntil(() -> isReady("page_about"), 30000));
        // doUiAction with the argument netOptimize is what opens the optimisation page.
        host.action("menu_speed", "click", "usr_cmd", "doUiAction", "netOptimize");
        assertTrue(host.runUntil(() -> isReady("network_optimization"), 10000));
        // The page takes its views once the app has started up.
        Object page = ReflectionHelpers.getField(host.topActivity(), "_behavior");
        // The behavior sits in the activity's private _behavior field. Start is sent only after
        // its startOptimizationView has been set.
        assertTrue(host.runUntil(() -> ReflectionHelpers.getField(page, "startOptimizationView") != null, 10000));

        host.action("start_optimization", "click", "usr_cmd", "start", null);
        XulRenderContext ctx = host.renderContext();
        // The running panel shows straight after start, before the download ends; the finished
        // panel can take up to 30000 ms.
        assertEquals("block", ctx.findItemById("optimization").getStyleString("display"));
        assertTrue(host.runUntil(() -> "block".equals(ctx.findItemById("optimization_finish").getStyleString("display")), 30000));
        assertEquals("100%", ctx.findItemById("progress_text").getAttrString("text"));
        // The stand-in sends for the listed 3 s as fast as the link takes it; over the loopback that is
        // far above 6 Mb/s: the fast verdict, in mb/s.
        String verdict = ctx.findItemById("result_title").getAttrString("text");
        // The verdict text is passed as the assertion message, so a failure shows what the page
        // wrote.
        assertTrue(verdict, verdict.startsWith(AppStringHelper.getStringById(1190)) && verdict.contains(AppStringHelper.getStringById(1191)));
        assertTrue(ctx.findItemById("speed_text").getAttrString("text").endsWith("mb/s"));
    }

    private boolean isReady(String pageId) {
        // Requires the page on top and a render context that reports ready.
        return app.isPage(pageId)
                && host.renderContext() != null && host.renderContext().isReady();
    }
}
