/*
 * Plays a live channel on the media_player page and checks its stream, its playbill and channel
 * switching. setUp marks both channels paid and registers each stream URL with ShadowMediaPlayer
 * so the shadow player can prepare and play it. The test opens channel c1 in category 3001, runs
 * the host until the latest player plays c1's stream and the playbill has items, then sends keys
 * and waits for c2's stream. playing always inspects the most recently created player, and
 * tearDown closes the pages and deletes the stored often-watched channels.
 */
package com.dalnorix.senwei.app.behavior.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.behavior.PageDriver;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulDataService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Live TV on the player page: a channel plays the stream its play auth names, its playbill is
 * listed, and the channel keys switch channels.
 */
@RunWith(RobolectricTestRunner.class)
public class LivePlayerControllerTest {
    @Rule
    public final PageDriver app = new PageDriver();
    private final AppHost host = app.host;
    private final List<MediaPlayer> players = app.players;

    @Before
    public void setUp() {
        for (String channel : new String[] {"c1", "c2"}) {
            app.markPaid(channel);
            // MediaInfo gives a duration of 60000 ms and a preparation delay of 0.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream(channel)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    @After
    public void tearDown() {
        app.closePages();
        // The often watched channels are kept for the whole JVM.
        XulDataService.obtainDataService().delete(TestProvider.DP_CHANNEL_COLLECT)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_CHANNEL_OFTEN)
                .where(TestProvider.DK_KEY).is("all").exec(null);
    }

    @Test
    public void channelPlaysWithItsPlaybillAndTheChannelKeySwitchesToTheNextChannel() {
        XulDataNode info = XulDataNode.obtainDataNode("ext_info");
        info.appendChild("mediaId", DataModelUtils.buildMediaId("c1", "live"));
        info.appendChild("categoryId", DataModelUtils.buildCategoryId("live", "3001", "live"));
        UiManager.openUiPage("media_player", info);
        // Both conditions must hold within 20000 ms, since the stream and the playbill arrive
        // separately.
        assertTrue(host.runUntil(() -> playing(stream("c1")) && playbill().getChildNum() > 0, 20000));

        // Today's programmes of the channel (stubs/server/data.xml).
        List<String> programmes = new ArrayList<String>();
        XulArea playbill = playbill();
        for (int i = 0; i < playbill.getChildNum(); i++) {
            // Each playbill item's first binding holds its programme node.
            programmes.add(playbill.getChild(i).getBindingData(0).getChildNodeValue("name"));
        }
        assertEquals(Arrays.asList("夜间剧场", "早间新闻", "生活百科", "午间新闻", "午后剧场", "晚间新闻", "黄金剧场"), programmes);

        // A first visit shows a tip that the first key only dismisses; channel up then plays
        // the next channel of the list.
        host.key("DPAD_CENTER");
        host.key("DPAD_UP");
        assertTrue(host.runUntil(() -> playing(stream("c2")), 10000));
        // The exit tip recommends the three channels once, however often the channel changed.
        XulArea exitTip = (XulArea) host.renderContext().findItemById("tip-frame-b");
        // Three recommendations, one per channel, however many switches happened.
        assertEquals(3, ((XulArea) exitTip.findItemById("recommend_massive")).getChildNum());
    }

    private XulArea playbill() {
        return (XulArea) host.renderContext().findItemById("playbill");
    }

    /** The stream the server's play auth names for a paid channel at its first quality. */
    private static String stream(String channel) {
        // The URL must equal both the one registered in setUp and the one the player receives,
        // since playing compares data sources.
        return "http://127.0.0.1:18080/stream/live.m3u8?video=" + channel + "&quality=hd";
    }

    private boolean playing(String url) {
        // Players are appended as they are created, so the last one is the one now in use.
        MediaPlayer player = players.isEmpty() ? null : players.get(players.size() - 1);
        return player != null && player.isPlaying() && DataSource.toDataSource(url).equals(shadowOf(player).getDataSource());
    }
}
