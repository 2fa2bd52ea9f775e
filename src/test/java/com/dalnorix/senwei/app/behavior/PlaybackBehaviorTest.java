/*
 * Catch-up playback through real activities. UiManager opens the catch-up page, and each activity
 * is then built with Robolectric from the intent the app started. The test walks categories,
 * channels and days by firing focus actions and moving the looper's clock past the page's delays.
 * The first test marks channel c1 paid and checks that the newest player plays the stream derived
 * from the programme's media id. The second test leaves c1 unpaid and checks that a buy prompt
 * shows, no player is made and neither activity finishes.
 */
package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;

import com.dalnorix.senwei.app.CommonActivity;
import com.dalnorix.senwei.app.MediaPlayerActivity;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.widget.XulOverAllDialog;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Catch-up TV: category, channel and day chosen on the catch-up page, an ended programme plays in
 * the player. The main looper's clock moves only where the test says, so the page's delayed
 * selections run when the views a layout would build from its bindings are there.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackBehaviorTest {
    @Rule
    public final PageDriver app = new PageDriver();
    /**
     * The built activities, in opening order; tearDown destroys them newest first, so the player
     * goes before the page beneath it.
     */
    private final List<ActivityController<?>> pages = new ArrayList<ActivityController<?>>();
    private final List<MediaPlayer> players = app.players;

    @After
    public void tearDown() {
        // pause, stop and destroy walk each activity back through its lifecycle.
        for (int i = pages.size() - 1; i >= 0; i--) {
            pages.get(i).pause().stop().destroy();
        }
    }

    @Test
    public void endedProgrammeOfYesterdayPlaysInThePlayer() throws Exception {
        app.markPaid("c1");
        MediaPlayerActivity player = openEndedProgrammeOfYesterday();
        // The expected stream is derived from the media id the player was started with.
        String stream = stream(player.getIntent().getBundleExtra("xul_behavior_params").getString("mediaId"));
        // Waits until the newest player plays; only then is its data source compared.
        waitFor(() -> !players.isEmpty() && players.get(players.size() - 1).isPlaying());
        assertEquals(DataSource.toDataSource(stream), shadowOf(players.get(players.size() - 1)).getDataSource());
    }

    @Test
    public void unpaidProgrammeShowsTheBuyPromptInThePlayerOverTheCatchUpPage() throws Exception {
        MediaPlayerActivity player = openEndedProgrammeOfYesterday();
        // The player's channel bill, whose categories the prompt's hiding of the bill goes back to.
        XulArea categories = (XulArea) ((XulArea) renderContext(player).findItemById("player-playbill")).findItemById("category_list_area");
        // The player's bill must have its categories bound before itemViews() can give them their
        // focus actions.
        waitFor(() -> !categories.getBindingData().isEmpty());
        itemViews(categories, "category_item");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof XulOverAllDialog && ShadowDialog.getLatestDialog().isShowing());
        idleFor(1000);
        // No player was ever created while the prompt shows.
        assertTrue(players.isEmpty());
        assertFalse(player.isFinishing());
        assertFalse(pages.get(0).get().isFinishing());
    }

    /** Opens the catch-up page, picks yesterday's first programme of the first channel and opens the player on it. */
    private MediaPlayerActivity openEndedProgrammeOfYesterday() throws Exception {
        // As the home page's catch-up tile opens the page.
        XulDataNode info = XulDataNode.obtainDataNode("ext_info");
        // Built from "live", an empty part and "playback".
        info.appendChild("categoryId", DataModelUtils.buildCategoryId("live", "", "playback"));
        UiManager.openUiPage(PlaybackBehavior.PAGE_ID, info);
        XulRenderContext page = renderContext(open(CommonActivity.class));
        XulArea categories = (XulArea) page.findItemById("category_list_area");
        waitFor(() -> !categories.getBindingData().isEmpty());
        List<XulView> categoryItems = itemViews(categories, "category_item");

        // The server's first category lists all channels (after the collected and often watched).
        focus(categoryItems.get(2), 200);
        XulArea channels = (XulArea) page.findItemById("channel_list_massive");
        // The first channel category shows three channels.
        assertEquals(3, channels.getChildNum());
        XulView channel = channels.getChild(0);
        // Gives the channel the focus action its template would declare; after 500 ms the page
        // loads its bill.
        channel.setAction("focus", "channel_item", "", null);
        focus(channel, 500);
        XulArea playbill = (XulArea) page.findItemById("playbill_list_massive");
        waitFor(() -> playbill.getChildNum() > 0);

        // The days run from today back; the day before lists programmes that have all ended.
        String today = playbill.getChild(0).getDataString("id");
        focus(itemViews((XulArea) page.findItemById("date_list_area"), "date_item").get(1), 200);
        waitFor(() -> !today.equals(playbill.getChild(0).getDataString("id")));
        XulView programme = playbill.getChild(0);
        // Clicking a programme asks the app to open the player, whose intent open() then picks up.
        programme.setAction("click", "usr_cmd", "playbill_item", null);
        XulPage.invokeAction(programme, "click");
        String stream = stream(programme.getDataString("id"));
        // Registers the stream with a 60000 ms duration and no preparation delay, so the shadow
        // player has media to play from it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60000, 0));

        MediaPlayerActivity player = open(MediaPlayerActivity.class);
        Bundle params = player.getIntent().getBundleExtra("xul_behavior_params");
        // The player must receive the same media id that the programme carried, with the type
        // "playback".
        assertEquals(programme.getDataString("id"), params.getString("mediaId"));
        assertEquals("playback", DataModelUtils.parseMediaId(params.getString("mediaId")).videoType);
        return player;
    }

    /** The stream the server's play auth names for a programme of the paid channel c1 at its first quality: its day and begin in the server's zone. */
    private static String stream(String mediaId) {
        // The first comma-separated field of subIndex is the begin time in seconds; it is
        // multiplied by 1000 to get the milliseconds Date takes.
        long begin = Long.parseLong(DataModelUtils.parseMediaId(mediaId).subIndex.split(",")[0]);
        // The quoted parts are literal query text. Day and begin are formatted in GMT+08:00,
        // whatever zone the JVM runs in.
        SimpleDateFormat time = new SimpleDateFormat("'&day='yyyyMMdd'&begin='HHmmss");
        time.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return "http://127.0.0.1:18080/stream/playback.m3u8?video=c1&quality=hd" + time.format(new Date(begin * 1000));
    }

    /** The item views the area built from its bound list after its template, each taking focus with the action the template declares. */
    private static List<XulView> itemViews(XulArea area, String focusType) {
        List<XulView> views = new ArrayList<XulView>();
        // Starts at 1 because the area's first child is not one of the items.
        for (int i = 1; i < area.getChildNum(); i++) {
            area.getChild(i).setAction("focus", focusType, "", null);
            views.add(area.getChild(i));
        }
        // The page's own selections, due some ms after it bound the list, find the views.
        idleFor(500);
        return views;
    }

    /** The user moves the focus to the view; the page acts after its delay. */
    private static void focus(XulView view, long delayMs) {
        // Only the focus action runs here. Whatever the page does after its delay waits for
        // idleFor.
        XulPage.invokeAction(view, "focus");
        idleFor(delayMs);
    }

    private <T extends android.app.Activity> T open(Class<T> type) {
        // setup() runs create, start and resume; the controller is kept so tearDown can destroy
        // the activity.
        Intent intent = app.nextPage();
        ActivityController<T> page = Robolectric.buildActivity(type, intent).setup();
        pages.add(page);
        return page.get();
    }

    private static XulRenderContext renderContext(Object page) {
        return ReflectionHelpers.getField(page, "_renderContext");
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs what is posted to the main looper, without moving its clock, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 rounds of running what is due and sleeping 10 ms, so about 20 s in all. The
        // sleep gives other threads time to post their results.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
