/*
 * Checks the highlighting ColorizedFilmNameGenerator gives titles in two ways: once end to end,
 * through the startup and search data providers with StubServer running, and once on the generator
 * directly. The matched characters are wrapped in a single font tag. With the matcher hl, the
 * result 长河落日 gets 河落 marked, one typed letter for each character's pinyin initial.
 */
package com.dalnorix.senwei.app.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Search titles are shown with the part the typed pinyin initials matched highlighted.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorizedFilmNameGeneratorTest {

    @Test
    public void searchResultsCarryTheirHighlightedTitles() throws Exception {
        // The result is written in a callback and read by the polling loop, so it is handed over
        // through an AtomicReference.
        final AtomicReference<XulDataNode> results = new AtomicReference<XulDataNode>();
        final XulDataService dataService = XulDataService.obtainDataService();
        StubServer server = StubServer.start(StubServer.DEFAULT_PORT);
        try {
            // What every page does first, then what the search page asks.
            dataService.query(TestProvider.DP_STARTUP).where("restart").is("false").exec(new XulDataCallback() {
                @Override
                public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                    // The search is chained inside the startup callback, so it runs only after
                    // startup has answered, whatever code it returned.
                    dataService.query(TestProvider.DP_SEARCH).where(TestProvider.DK_KEY).is("hl")
                            .where(TestProvider.DK_CATEGORY_ID).is("").pull(new XulDataCallback() {
                                @Override
                                public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                                    results.set(data);
                                }
                            });
                }
            });
            // At most 300 rounds of 100 ms looper time and 20 ms real time. If nothing arrives,
            // results.get() is still null below and the test fails there.
            for (int i = 0; i < 300 && results.get() == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
        } finally {
            server.stop();
            dataService.cancelClause();
        }
        // The first child of resultitem is the first film. Its name child keeps the plain title,
        // and its colorized_name attribute holds the marked-up one.
        XulDataNode film = results.get().getChildNode("resultitem").getFirstChild();
        assertEquals("长河落日", film.getChildNodeValue("name"));
        assertEquals("长<font color=\"#ffa800\">河落</font>日", film.getAttributeValue("colorized_name"));
    }

    @Test
    public void lettersMatchThemselvesAndChineseMatchesAnyReading() {
        ColorizedFilmNameGenerator generator = new ColorizedFilmNameGenerator();
        generator.setMatcher("P1");
        // Matching ignores case, but the marked text keeps the title's own case: the matcher P1
        // marks p1 in Top10.
        assertEquals("To<font color=\"#ffa800\">p1</font>0", generator.getSpannedLabelText("Top10"));
        // 长 reads chang or zhang.
        generator.setMatcher("zh");
        assertEquals("<font color=\"#ffa800\">长河</font>", generator.getSpannedLabelText("长河"));
        generator.setMatcher("xyz");
        // Without a match, the title comes back unchanged, with no font tag at all.
        assertEquals("长河落日", generator.getSpannedLabelText("长河落日"));
        assertEquals("长河", generator.getSpannedLabelText("长河"));
    }
}
