/*
 * Drives the video detail page through the PageDriver rule and checks what it binds and shows in
 * three cases: a paid series, an unpaid film, and a page opened without a media id. Each test
 * opens the page with the extras a poster list passes and uses app.waitFor to wait for
 * asynchronous binding. It then fires the same actions the layout's buttons carry and reads the
 * resulting bindings, styles or started intent. The private open helper keeps those extras
 * identical across the tests that need a real video.
 */
package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The video detail page (page_video_detail): detail, episodes, play or preview, favourite.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailBehaviorTest {
    @Rule
    public final PageDriver app = new PageDriver();

    @Test
    public void boughtSeriesOffersItsEpisodesKeepsAFavouriteAndPlays() {
        // Marking the video paid before opening makes the page focus the episode button and hide
        // the preview; the unpaid test checks the opposite choice.
        app.markPaid("v2001");
        open("v2001", "tv", "2001");
        XulView episodeButton = app.view("item_episode_btn");
        assertTrue(app.waitFor(episodeButton::isFocused));
        assertEquals("none", app.view("item_preview_btn").getStyleString("display"));
        assertEquals("播放", app.view("item_play_btn").getAttrString("text"));
        XulDataNode info = app.page().getBindings().get("media_detail_info");
        assertEquals("青石巷", info.getChildNodeValue("name"));
        assertEquals("6", app.page().getBindings().get("media_index").getAttributeValue("total"));

        XulView collect = app.view("item_collect_btn");
        // The same action twice toggles the state: the first click adds already_collect and the
        // "已收藏" text, the second returns to plain collect_btn, so the test leaves no favourite
        // behind.
        app.act(collect, "click", "usr_cmd", "onCollectButtonClick");
        assertTrue(app.waitFor(() -> collect.hasClass("already_collect")));
        assertEquals("已收藏", collect.getAttrString("text"));
        app.act(collect, "click", "usr_cmd", "onCollectButtonClick");
        assertTrue(app.waitFor(() -> collect.hasClass("collect_btn") && !collect.hasClass("already_collect")));

        // The play button shows the media it plays, from the first episode when none was watched.
        XulView play = app.view("item_play_btn");
        // The click handler reads the media from the button's binding context, so the detail node
        // is attached by hand as the bound layout would supply it.
        play.setBindingCtx(info);
        app.act(play, "click", "usr_cmd", "onPlayButtonClick");
        Intent player = app.nextPage();
        assertEquals("media_player", player.getStringExtra("xul_page_id"));
        DataModelUtils.MediaId played = DataModelUtils.parseMediaId(player.getBundleExtra("xul_behavior_params").getString("mediaId"));
        assertEquals("v2001", played.videoId);
        assertEquals("0", played.subIndex);
    }

    @Test
    public void unboughtVideoOffersOnlyThePreview() {
        open("v1001", "movie", "1001");
        XulView preview = app.view("item_preview_btn");
        assertTrue(app.waitFor(preview::isFocused));
        assertEquals("none", app.view("item_play_btn").getStyleString("display"));
        // The asset's other five films are recommended, not this one.
        assertTrue(app.waitFor(() -> app.page().getBindings().containsKey("recommendation")));
        XulDataNode recommended = app.page().getBindings().get("recommendation");
        assertEquals("5", recommended.getAttributeValue("size"));
        // Walks the sibling chain of the recommendation node; the size of 5 is already checked, so
        // the loop only proves the opened film is excluded.
        for (XulDataNode film = recommended.getFirstChild(); film != null; film = film.getNext()) {
            assertFalse("v1001".equals(film.getChildNodeValue("video_id")));
        }
    }

    @Test
    public void pageWithoutMediaShowsTheErrorAndItsButtonClosesIt() {
        // Only a categoryId is passed, with no mediaId, so the page has no media to load and must
        // raise its error.
        app.open("page_video_detail", "categoryId", DataModelUtils.buildCategoryId("movie", "1001"));
        assertTrue(app.waitFor(() -> "10031011".equals(app.errorCode())));
        assertFalse(app.page().getBindings().containsKey("media_detail_info"));
        // The error's ok button is fired through the host, and closing it finishes the whole page
        // rather than just the message.
        app.host.action("btn_ok", "click", "usr_cmd", "onSelectionButtonClick", null);
        assertTrue(app.host.topActivity().isFinishing());
    }

    /** Opens the detail as a poster of the category's list does. */
    private void open(String videoId, String assetId, String categoryId) {
        // Both sub-indices of the media id are "0"; contenttype repeats the asset id, and
        // sourcePath names the list page as where the user came from.
        app.open("page_video_detail", "mediaId", DataModelUtils.buildMediaId(videoId, "0", "0"),
                "categoryId", DataModelUtils.buildCategoryId(assetId, categoryId), "media_asset_id", assetId,
                "sourcePath", "page_vod_list", "contenttype", assetId);
    }
}
