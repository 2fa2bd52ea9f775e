/*
 * Checks the category poster list against a local server whose data gains fifteen extra action
 * films for each test, so the category holds 17 videos and needs a second 16-poster page. start
 * copies the stub data into a temporary file with the films inserted and restarts the server on
 * that copy before every test. openActionFilms opens the page, imitates the tag click the layout
 * makes once asset data is bound, and sets posters, which the name and filter helpers then read.
 * name returns null for a poster slot whose page has not arrived yet.
 */
package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The poster list of a category (page_vod_list), paged in from the server 16 posters at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class VodListBehaviorTest {
    @Rule
    public final PageDriver app = new PageDriver();
    /**
     * Assigned only by openActionFilms; name and the tests must not read it before that call.
     */
    private XulArea posters;

    @Before
    public void start() throws Exception {
        // The server's data with 15 more action films F1..F15 (the odd ones from Hong Kong, more
        // plays the higher the number): 17 in all, one page of 16 and one more.
        StringBuilder films = new StringBuilder();
        // Odd i gives "香港", so F1, F3 … F15 are the 8 Hong Kong films; play_count is 100 + i, so
        // F15 has 115 plays and F1 101.
        for (int i = 1; i <= 15; i++) {
            films.append(String.format("<video id=\"f%d\" asset=\"movie\" category=\"1001\" name=\"F%d\" kind=\"动作\" area=\"%s\""
                    + " year=\"2000\" score=\"6\" time_len=\"90\" play_count=\"%d\" view_type=\"0\">-</video>", i, i, i % 2 == 1 ? "香港" : "内地", 100 + i));
        }
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/data.xml")), StandardCharsets.UTF_8);
        Path file = Files.createTempFile("data", ".xml");
        // Inserting the films just before the closing data tag keeps the XML well formed; replace
        // touches every occurrence of that tag.
        Files.write(file, data.replace("</data>", films + "</data>").getBytes(StandardCharsets.UTF_8));
        // The server the rule started is stopped first so that only one reading the extended copy
        // answers.
        app.stopServer();
        app.startServer(file);
    }

    @Test
    public void categoryIsPagedInWhileTheUserMovesOnAndAPosterOpensItsDetail() {
        openActionFilms();
        // Index 15 is the last slot of the first page (0 to 15), so a name there means the first
        // page has been bound.
        assertTrue(app.waitFor(() -> name(15) != null));
        // The list already counts all 17 posters, but slot 16 stays a placeholder without data
        // until the second page is fetched.
        assertEquals(17, posters.getChildNum());
        assertEquals("17", app.view("label_total_video_number").getAttrString("text"));
        assertEquals("长河落日", name(0));
        assertNull(name(16));

        // Each focus on a poster asks for the next page.
        app.act(app.view("poster"), "focus", "m_focus_on_video_list", "");
        assertTrue(app.waitFor(() -> "F15".equals(name(16))));

        // The first poster is 长河落日; its click must carry both its media id and its category id to
        // the detail page.
        app.act(posters.getChild(0), "click", "usr_cmd", "on_poster_click");
        Intent detail = app.nextPage();
        assertEquals("page_video_detail", detail.getStringExtra("xul_page_id"));
        assertEquals("v1001", DataModelUtils.parseMediaId(detail.getBundleExtra("xul_behavior_params").getString("mediaId")).videoId);
        assertEquals("1001", DataModelUtils.parseCategoryId(detail.getBundleExtra("xul_behavior_params").getString("categoryId")).categoryId);
    }

    @Test
    public void filterLabelNarrowsTheListAndAllClearsItsRow() {
        openActionFilms();
        assertTrue(app.waitFor(() -> name(15) != null));
        // The rows as bound: sort, kind, area; each server row starts with "all".
        XulDataNode areaRow = app.page().getBindings().get("bind_label").getChildNode("sub_items").getLastChild().getChildNode("label_list");
        // The first label of the row is "all", so two steps along the sibling chain give the
        // second area value, which the next assertion expects to be 香港.
        clickLabel(areaRow.getFirstChild().getNext().getNext());
        assertEquals("香港", app.page().getBindings().get("filter_conditions").getLastChild().getChildNodeValue("name"));
        // Eight odd-numbered films remain, ordered from F15 down to F1, the highest play count
        // first.
        assertTrue(app.waitFor(() -> "F15".equals(name(0))));
        assertEquals(8, posters.getChildNum());
        assertEquals("F1", name(7));

        // Clicking the row's "all" label drops the area condition, so the list returns to all 17
        // and refills its first page.
        clickLabel(areaRow.getFirstChild());
        assertTrue(app.waitFor(() -> posters.getChildNum() == 17 && name(15) != null));
    }

    @Test
    public void unknownAssetShowsTheErrorAndItsButtonClosesThePage() {
        // The asset "none" is not in the server data, so the list cannot load and the page shows
        // its error.
        app.open("page_vod_list", "media_asset_id", "none", "category_id", "1", "categoryId", DataModelUtils.buildCategoryId("none", "", "vod"));
        assertTrue(app.waitFor(() -> "10020703".equals(app.errorCode())));
        app.host.action("btn_ok", "click", "usr_cmd", "onSelectionButtonClick", null);
        assertTrue(app.host.topActivity().isFinishing());
    }

    /** Opens the list as the home page's tile of the category does, and clicks the category's tag as the layout does once the asset's categories are bound. */
    private void openActionFilms() {
        app.open("page_vod_list", "media_asset_id", "movie", "category_id", "1001", "name", "动作", "content_type", "movie",
                "categoryId", DataModelUtils.buildCategoryId("movie", "", "vod"));
        assertTrue(app.waitFor(() -> app.page().getBindings().containsKey("asset_info") && app.page().getBindings().containsKey("bind_label")));
        XulView tag = app.view("tag_1001");
        // The tag's nns_category_id is copied from the first sub-item of asset_info, the value the
        // layout would bind, before the click is sent.
        tag.setAttr("nns_category_id", app.page().getBindings().get("asset_info").getChildNode("sub_items").getFirstChild().getChildNodeValue("id"));
        app.act(tag, "m_click_sort_type_tag", "usr_cmd", "");
        posters = (XulArea) app.view("area_massive_video_list");
    }

    /** A filter label as the layout shows it: its text, id, type and position from the label's data. */
    private void clickLabel(XulDataNode label) {
        // Filter views are found by "label_" plus the label's pos, so the data's pos must match a
        // view id in the layout.
        XulView view = app.view("label_" + label.getChildNodeValue("pos"));
        view.setAttr("text", label.getChildNodeValue("name"));
        view.setAttr("id", label.getChildNodeValue("id"));
        view.setAttr("type", label.getChildNodeValue("type"));
        view.setAttr("pos", label.getChildNodeValue("pos"));
        app.act(view, "click", "usr_cmd", "on_sub_filter_label_click");
    }

    /** The name of the poster at that place, null while it waits for its page. */
    private String name(int idx) {
        XulView poster = posters.getChild(idx);
        // A poster's first binding holds its video node; a missing child or placeholder yields
        // null.
        return poster == null ? null : poster.getBindingData(0).getChildNodeValue("name");
    }
}
