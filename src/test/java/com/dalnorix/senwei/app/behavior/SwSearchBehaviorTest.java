/*
 * Exercises the search page through AppHost. Before opens it and waits up to 30 s for the
 * hot_search binding; the tests then type initials through search and read the outcome through
 * results, which reads the massive result area, and ranges, which reads the searchrange binding.
 * Both read current state only, so every assertion on them polls with runUntil while the server's
 * answers arrive.
 */
package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;

import java.util.ArrayList;
import java.util.List;

import host.AppHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The search page: the server's hot words, and results for the initials typed on its keyboard,
 * counted and narrowed by the search ranges.
 */
@RunWith(RobolectricTestRunner.class)
public class SwSearchBehaviorTest {
    @Rule
    public final PageDriver app = new PageDriver();
    private final AppHost host = app.host;

    @Before
    public void open() {
        UiManager.openUiPage("page_sw_search");
        // topActivity is checked first so renderContext is not read before the page exists.
        assertTrue(host.runUntil(() -> host.topActivity() != null && host.renderContext().getBindings().containsKey("hot_search"), 30000));
    }

    @Test
    public void typedInitialsFindTitlesAndBackReturnsToTheHotWords() {
        List<String> hot = new ArrayList<>();
        for (XulDataNode word = host.renderContext().getBindings().get("hot_search").getFirstChild(); word != null; word = word.getNext()) {
            // Each entry is its index followed by its name, such as 1 followed by the first title.
            hot.add(word.getChildNodeValue("index") + word.getChildNodeValue("name"));
        }
        // The hot films, then the keywords.
        assertEquals(List.of("1长河落日", "2星河彼岸", "3青石巷", "4新闻", "5林远"), hot);

        search("XH");
        // Initials XH give one title, and the hot-word area is hidden while results show.
        assertTrue(host.runUntil(() -> results().equals(List.of("星河彼岸")), 10000));
        assertEquals("none", host.renderContext().findItemById("hot_word_area").getStyleString("display"));
        // The ranges show what each holds: the people, all, then each asset of the range that has any.
        assertTrue(host.runUntil(() -> ranges().equals(List.of("演员    0", "全部    1", "电影    1")), 5000));

        // BACK with results shown clears the key and shows the hot words again instead of
        // finishing the activity.
        host.key("BACK");
        assertEquals("", host.renderContext().findItemById("search_key_label").getAttrString("text"));
        assertEquals("block", host.renderContext().findItemById("hot_word_area").getStyleString("display"));
        assertFalse(host.topActivity().isFinishing());
    }

    @Test
    public void hotWordWithoutTitleIsSearchedByThePinyinInitialsOfItsName() {
        XulView word = host.renderContext().findItemById("hot_word_1");
        // The word's data has an empty videoId and pinyin and only historyname, so the key must
        // come from the name itself: the label shows QSX, the initials of its three characters.
        XulDataNode data = XulDataNode.obtainDataNode("item");
        data.appendChild("videoId", "");
        data.appendChild("pinyin", "");
        data.appendChild("historyname", "青石巷");
        word.setBindingCtx(data);
        host.action("hot_word_1", "click", "usr_cmd", "hotwords_open_detail_page", null);
        assertEquals("QSX", host.renderContext().findItemById("search_key_label").getAttrString("text"));
        assertTrue(host.runUntil(() -> results().equals(List.of("青石巷")), 10000));
    }

    @Test
    public void rangeAndActorTabsNarrowTheResults() {
        search("C");
        assertTrue(host.runUntil(() -> ranges().equals(List.of("演员    1", "全部    3", "电影    2", "电视剧    1")), 10000));

        // The range click carries JSON naming the category and range; tv#1000 narrows the three
        // results of C to the one TV title.
        host.action("range_tv", "click", "SearchPage_search_categroy_click", "{\"categroyid\":\"tv#1000\",\"rangename\":\"电视剧\"}", null);
        assertTrue(host.runUntil(() -> results().equals(List.of("长安月")), 10000));
        // rangename dosearchactor switches to the actor search, whose result is the person's name.
        host.action("range_actor", "click", "SearchPage_search_categroy_click",
                "{\"categroyid\":\"movie\",\"categroy\":\"1000\",\"rangename\":\"dosearchactor\"}", null);
        assertTrue(host.runUntil(() -> results().equals(List.of("陈默")), 10000));
    }

    /** Text typed on the page's keyboard, then its search key. */
    private void search(String key) {
        // The key is set as the label's text; doSearch on the label then runs the search.
        host.text("search_key_label", key);
        host.action("search_key_label", "click", "usr_cmd", "doSearch", null);
    }

    private List<String> results() {
        // Wraps area_result_massive and reads the name child of each of its itemNum items in
        // order.
        XulMassiveAreaWrapper list = XulMassiveAreaWrapper.fromXulView(host.renderContext().findItemById("area_result_massive"));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.itemNum(); i++) {
            names.add(list.getItem(i).getChildNodeValue("name"));
        }
        return names;
    }

    /** The range tabs shown, with their counts. */
    private List<String> ranges() {
        List<String> shown = new ArrayList<>();
        XulDataNode ranges = host.renderContext().getBindings().get("searchrange");
        // With no searchrange binding yet the list stays empty, so a polling check keeps waiting
        // instead of throwing.
        for (XulDataNode range = ranges == null ? null : ranges.getFirstChild(); range != null; range = range.getNext()) {
            // Only entries whose role is display count as tabs shown.
            if ("display".equals(range.getAttributeValue("role"))) {
                shown.add(range.getChildNodeValue("searchrangename"));
            }
        }
        return shown;
    }
}
