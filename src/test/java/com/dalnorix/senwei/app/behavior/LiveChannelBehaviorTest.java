/*
 * Exercises the channel management page through PageDriver, a JUnit rule whose AppHost steps the
 * looper until a condition holds or a timeout passes. Each test opens the settings and waits until
 * start-up has persisted the channel asset id. It then opens the channel page through the
 * manage_channel action and fakes row button clicks with operate. The collected and reordered list
 * lives in a data service kept for the whole JVM, so tearDown deletes its "all" entry and every
 * test starts from the server's order. The other tests open the player and check that its playbill
 * and channel keys follow the list, or that they work after a catch-up catalog query.
 */
package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.text.TextUtils;

import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AppHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The channel management page: the server's channels, collected and reordered by the user, kept
 * in the local channel list for the next visit.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveChannelBehaviorTest {
    @Rule
    public final PageDriver app = new PageDriver();
    /**
     * Field initialisers run in order, so the rule instance app already exists when its host is
     * read here.
     */
    private final AppHost host = app.host;

    @After
    public void tearDown() {
        // Pages are closed before the stored channel list is deleted.
        app.closePages();
        // The local channel list is kept for the whole JVM.
        XulDataService.obtainDataService().delete(TestProvider.DP_CHANNEL_COLLECT)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_CHANNEL_COLLECT)
                .where(TestProvider.DK_KEY).is("all").exec(null);
    }

    @Test
    public void theSettingsOpenTheChannelsWhereCollectedAndMovedOnesAreKeptForTheNextVisit() {
        openSettings();
        openChannels();
        // This is the server's order before any change.
        assertEquals(Arrays.asList("综合频道", "新闻频道", "体育频道"), channels());

        // Row 1, 新闻频道, is collected; the "up" on row 2 then swaps 体育频道 with it, giving 综合, 体育, 新闻.
        operate(1, "collect");
        operate(2, "up");
        assertEquals(Arrays.asList("综合频道", "体育频道", "新闻频道"), channels());

        // Back to the settings and in again.
        host.topActivity().finish();
        assertTrue(host.runUntil(() -> app.isPage("page_setting"), 5000));
        openChannels();
        assertEquals(Arrays.asList("综合频道", "体育频道", "新闻频道"), channels());
        // After re-entry, row 1 is 体育频道, which was only moved, so it shows NORMAL; row 2 is 新闻频道,
        // collected earlier, so it shows ADD.
        assertEquals(LiveChannelBehavior.CHANNEL_COLLECT_NORMAL, item(1).getAttributeValue(LiveChannelBehavior.CHANNEL_COLLECT));
        assertEquals(LiveChannelBehavior.CHANNEL_COLLECT_ADD, item(2).getAttributeValue(LiveChannelBehavior.CHANNEL_COLLECT));
    }

    @Test
    public void channelDeletedHereIsGoneFromLivePlayAndTheOnesCollectedHereAreInItsCollection() {
        openSettings();
        openChannels();
        // Deletes 新闻频道, the row at index 1.
        operate(1, "del");
        // 体育频道 has taken the deleted channel's place; 综合频道 is collected too.
        operate(1, "collect");
        operate(0, "collect");
        host.topActivity().finish();
        assertTrue(host.runUntil(() -> app.isPage("page_setting"), 5000));

        // Only c1 is paid; c1 and c3 get media info so that their streams can be opened by the
        // shadow player.
        app.markPaid("c1");
        for (String channel : new String[] {"c1", "c3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream(channel)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // The player starts on channel c1 within live category 3001.
        app.open("media_player", "mediaId", DataModelUtils.buildMediaId("c1", "live"),
                "categoryId", DataModelUtils.buildCategoryId("live", "3001", "live"));
        XulArea playbill = (XulArea) host.renderContext().findItemById("player-playbill");
        XulArea live = (XulArea) playbill.findItemById("channels");
        // Waits up to 20 s until the playbill's live list is filled and c1 is playing.
        assertTrue(host.runUntil(() -> live.getChildNum() > 0 && playing("c1"), 20000));
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < live.getChildNum(); i++) {
            names.add(live.getChild(i).getBindingData(0).getChildNodeValue("name"));
        }
        assertEquals(Arrays.asList("综合频道"), names);
        // The first category, 收藏, holds the channels collected here.
        XulDataNode collected = ((XulArea) playbill.findItemById("category")).getChild(0).getBindingData(0);
        assertEquals("收藏", collected.getChildNodeValue("name"));
        // Two sub items: 综合频道 and 体育频道, the two channels collected on the management page.
        assertEquals(2, collected.getChildNode("sub_items").size());
        assertTrue(collected.getChildNode("sub_items").toString().contains("体育频道"));

        // The channel keys pass over the deleted channel both ways (the first key dismisses the first visit's tip).
        host.key("DPAD_CENTER");
        // From c1, DPAD_UP must reach c3 and DPAD_DOWN must come back to c1, so c2 is never played
        // in between.
        host.key("DPAD_UP");
        assertTrue(host.runUntil(() -> playing("c3"), 10000));
        host.key("DPAD_DOWN");
        assertTrue(host.runUntil(() -> playing("c1"), 10000));
    }

    @Test
    public void theChannelKeysPlayLiveAfterTheCatchUpListOfTheSameChannels() {
        // The catch-up page's list of the same channels, fetched first.
        XulDataNode[] playback = new XulDataNode[1];
        // The result arrives through a callback, so it is stored in a one-element array that the
        // anonymous class can write and the wait below can read.
        XulDataService.obtainDataService().query(TestProvider.DP_CATALOGS)
                .where(TestProvider.DK_CAT).is(DataModelUtils.buildCategoryId("live", "", "playback"))
                .where(TestProvider.DK_FILTER).is(TestProvider.DKV_FILTER_ALL)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        playback[0] = data;
                    }
                });
        // If the query answers with null data, this wait runs to its 10 s limit and fails.
        assertTrue(host.runUntil(() -> playback[0] != null, 10000));

        // Both channels are paid and given media info, so either one can play.
        for (String channel : new String[] {"c1", "c2"}) {
            app.markPaid(channel);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream(channel)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        app.open("media_player", "mediaId", DataModelUtils.buildMediaId("c1", "live"),
                "categoryId", DataModelUtils.buildCategoryId("live", "3001", "live"));
        assertTrue(host.runUntil(() -> playing("c1"), 20000));
        host.key("DPAD_CENTER");
        host.key("DPAD_UP");
        // From c1, the up key must reach c2.
        assertTrue(host.runUntil(() -> playing("c2"), 10000));
    }

    private static String stream(String channel) {
        // The URL must match the one the player receives exactly, because the DataSource
        // comparison below compares these strings.
        return "http://127.0.0.1:18080/stream/live.m3u8?video=" + channel + "&quality=hd";
    }

    private boolean playing(String channel) {
        // The newest player in the list is the current one; an empty list means nothing has been
        // opened yet.
        MediaPlayer player = app.players.isEmpty() ? null : app.players.get(app.players.size() - 1);
        // The data source check tells the channels apart, since isPlaying alone would also hold
        // for any other channel.
        return player != null && player.isPlaying() && DataSource.toDataSource(stream(channel)).equals(shadowOf(player).getDataSource());
    }

    private void openSettings() {
        UiManager.openUiPage("page_setting");
        // The settings name the server's channel asset once the start-up has fetched it.
        assertTrue(host.runUntil(() -> app.isPage("page_setting")
                && !TextUtils.isEmpty(ProviderCacheManager.loadPersistentString(ProviderCacheManager.ALL_CHANNEL_ASSET_ID)), 20000));
    }

    /** The settings item that manages the channels. */
    private void openChannels() {
        host.action("manage_channel", "click", "usr_cmd", "doUiAction", "manageChannel");
        // The rows come in asynchronously, so the page id alone is not enough; the wait also needs
        // at least one row.
        assertTrue(host.runUntil(() -> app.isPage(LiveChannelBehavior.PAGE_ID) && list().getChildNum() > 0, 10000));
    }

    private XulArea list() {
        return (XulArea) host.renderContext().findItemById("channel_list_massive");
    }

    private XulDataNode item(int idx) {
        // The row's binding data at index 0 is its channel node, read for the name and the collect
        // attribute.
        return list().getChild(idx).getBindingData(0);
    }

    private List<String> channels() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list().getChildNum(); i++) {
            names.add(item(i).getChildNodeValue("name"));
        }
        return names;
    }

    /** What a row's operation button does when clicked: the row is an "item_class" area holding the buttons. */
    private void operate(int row, String button) {
        XulView item = list().getChild(row);
        item.addClass("item_class");
        XulView view = item.findItemById(button);
        // Every button gets the same liveChannelOperate command, so the only thing that differs
        // between collect, up and del is the view passed to invokeAction.
        view.setAction("click", "usr_cmd", "liveChannelOperate", null);
        XulPage.invokeAction(view, "click");
        // Runs queued work once, so that the list shows the operation before the next read or
        // click.
        host.step();
    }
}
