/*
 * Opens the media detail page through PageDriver and checks which buttons it shows and what
 * clicking them does. The media id is built from a video id, and the source path is page_special.
 * The bought-series test marks v2001 paid first. The unbought-film test removes the persisted
 * user_info so that the app sees a guest, and restores it in finally so later tests in the same
 * JVM keep that user.
 */
package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The media detail page (page_media_detail) a topic's film opens: detail, episodes, buy, favourite.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaDetailBehaviorTest {
    @Rule
    public final PageDriver app = new PageDriver();

    @Test
    public void boughtSeriesListsItsEpisodesAndKeepsAFavourite() {
        app.markPaid("v2001");
        open("v2001");
        XulView episodeButton = app.view("item_episode_btn");
        // Focus on the episode button is the sign that the detail has loaded; waitFor steps the
        // looper until it holds.
        assertTrue(app.waitFor(episodeButton::isFocused));
        // A paid item hides the buy button.
        assertEquals("none", app.view("item_buy_btn").getStyleString("display"));
        assertEquals("青石巷", app.page().getBindings().get("media_detail_info").getChildNodeValue("name"));
        // The length-and-count text must mention the six episodes, matching the six children of
        // area_episode below.
        assertTrue(app.view("item_length_and_episode_count").getAttrString("text").contains("6"));
        XulArea episodes = (XulArea) app.view("area_episode");
        assertEquals(6, episodes.getChildNum());

        // The episode list opens over the page; back closes it and leaves the page open.
        app.act(episodeButton, "click", "usr_cmd", "onEpisodeButtonClick");
        XulView episodeList = app.view("area_media_select_episode");
        assertTrue(app.waitFor(() -> !episodeList.hasClass("hide")));
        app.host.key("BACK");
        // BACK is handled within the key call, so the list is hidden at once without a wait.
        assertTrue(episodeList.hasClass("hide"));
        assertFalse(app.host.topActivity().isFinishing());

        XulView collect = app.view("item_collect_btn");
        app.act(collect, "click", "usr_cmd", "onCollectButtonClick");
        // Each click toggles the favourite: the first adds already_collect, the second returns the
        // button to plain collect_btn.
        assertTrue(app.waitFor(() -> collect.hasClass("already_collect")));
        app.act(collect, "click", "usr_cmd", "onCollectButtonClick");
        assertTrue(app.waitFor(() -> collect.hasClass("collect_btn") && !collect.hasClass("already_collect")));
    }

    @Test
    public void unboughtFilmOffersTheBuyButtonWhichSendsAGuestToLogin() {
        // The user is saved before removal; when none was stored this is null and nothing is
        // restored afterwards.
        XulDataNode user = ProviderCacheManager.loadPersistentXulDataNode("user_info");
        ProviderCacheManager.removePersistentCache("user_info");
        try {
            open("v1005");
            XulView buy = app.view("item_buy_btn");
            assertTrue(app.waitFor(buy::isFocused));
            // Without a purchase the play button is hidden, and focus goes to buy.
            assertEquals("none", app.view("item_play_btn").getStyleString("display"));
            app.act(buy, "click", "usr_cmd", "onBuyButtonClick");
            assertTrue(app.waitFor(() -> "page_login".equals(app.host.topActivity().xulGetCurPageId())));
            // The login page is told, through its behaviour params bundle, that it was opened by a
            // login action.
            assertEquals("true", app.host.topActivity().getIntent().getBundleExtra("xul_behavior_params").getString("login_action"));
        } finally {
            if (user != null) {
                ProviderCacheManager.persistentXulDataNode("user_info", user);
            }
        }
    }

    /** Opens the detail as a film of a topic does. */
    private void open(String videoId) {
        app.open("page_media_detail", "mediaId", DataModelUtils.buildMediaId(videoId, "0", "0"), "sourcePath", "page_special");
    }
}
