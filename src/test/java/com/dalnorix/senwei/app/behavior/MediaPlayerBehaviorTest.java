/*
 * Drives the media player page on films and a series, with Robolectric's ShadowMediaPlayer doing
 * the playback. Each stream URL is registered with a duration or an exception before the player
 * opens it. app.players collects every MediaPlayer that is created, so last() is the current one.
 * openPlayer builds an ext_info node with the media, category and asset ids and opens media_player
 * through UiManager; markPaid and the server's play auth decide whether anything plays. tearDown
 * removes play history and playlist records, so that a resume point one test leaves does not
 * change the next.
 */
package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.dalnorix.remote_key.AirControlHost;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.provider.UserPrivateDataProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulDataService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import host.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The player page on a film: the play auth of the server stand-in decides whether it plays, and
 * what it plays is the stream the auth names.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerBehaviorTest {
    /** The stream the server's play auth names for the paid film v1001 at the first quality the film offers. */
    private static final String STREAM = "http://127.0.0.1:18080/stream/vod.m3u8?video=v1001&quality=hd&index=0";
    private static final String MEDIA_ID = DataModelUtils.buildMediaId("v1001", "vod");
    /** A film data.xml lets play without buying, and the stream the server names for it. */
    private static final String FREE_MEDIA_ID = DataModelUtils.buildMediaId("v1003", "vod");
    private static final String FREE_STREAM = "http://127.0.0.1:18080/stream/vod.m3u8?video=v1003&quality=hd&index=0";
    /**
     * Episode indices start at 0, so "4" is the fifth of the six episodes.
     */
    private static final String SERIES_EPISODE_5 = DataModelUtils.buildMediaId("v2001", "vod", "4");
    /**
     * 6,000,000 ms is 100 minutes, so one percent of the film is 60,000 ms.
     */
    private static final int DURATION_MS = 6000000;

    @Rule
    public final PageDriver app = new PageDriver();
    private final AppHost host = app.host;
    private final List<MediaPlayer> players = app.players;

    @After
    public void tearDown() {
        app.closePages();
        // The play history and the episodes played are kept for the whole JVM.
        for (String mediaId : new String[] {MEDIA_ID, FREE_MEDIA_ID, SERIES_EPISODE_5}) {
            // The history record is looked up first, because the playlist cache is deleted by the
            // record's key attribute, not by media id.
            XulDataNode played = UserPrivateDataProvider.getRecordByTypeAndCp(TestProvider.DKV_TYPE_HISTORY, "0", mediaId);
            if (played != null) {
                UserPrivateDataProvider.getCollectionByType(TestProvider.DKV_TYPE_PLAYLIST).deleteDataCache(played.getAttributeValue(UserPrivateDataProvider.ATTR_KEY));
            }
            // The history entry itself is then deleted by id and by cp_id "0".
            XulDataService.obtainDataService().delete(TestProvider.DP_USER_PRIVATE_DATA)
                    .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_HISTORY)
                    .where("id").is(mediaId).where("cp_id").is("0").exec(null);
        }
    }

    @Test
    public void unpaidFilmAsksToBuyAndDoesNotPlayOncePaidItPlaysTheStreamTheAuthNames() {
        openPlayer(MEDIA_ID);
        // Without payment the purchase dialog appears; waits up to 20 s for it.
        assertTrue(host.runUntil(this::dialogShown, 20000));
        assertEquals(AppStringHelper.getStringById(1500), dialogText("item_showText"));
        // No MediaPlayer was created while the film was unpaid.
        assertTrue(players.isEmpty());
        // Declining the purchase leaves the player.
        host.key("BACK");
        // A null top activity means the player page has closed and no other page is open.
        assertTrue(host.runUntil(() -> host.topActivity() == null, 5000));

        playPaidFilm();
        // Once paid, the same media id plays exactly STREAM, and no dialog is left showing.
        assertEquals(DataSource.toDataSource(STREAM), shadowOf(last()).getDataSource());
        assertTrue(!dialogShown());
    }

    @Test
    public void freeFilmPlaysUnboughtTheStreamTheAuthNamesForIt() {
        // The free film is registered for playback but never marked paid.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FREE_STREAM), new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        openPlayer(FREE_MEDIA_ID);
        assertTrue(host.runUntil(() -> !players.isEmpty() && last().isPlaying(), 20000));
        assertEquals(DataSource.toDataSource(FREE_STREAM), shadowOf(last()).getDataSource());
    }

    @Test
    public void streamThatCannotBeOpenedShowsThePlayErrorAndItsDismissalLeavesThePlayer() {
        app.markPaid("v1001");
        // Registering an exception for the URL makes the shadow player throw when it is given this
        // data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
        openPlayer(MEDIA_ID);
        assertTrue(host.runUntil(this::dialogShown, 20000));
        // Only the end of the error code text is checked, because the view may show the code with
        // a prefix.
        assertTrue(dialogText("item_errcode").endsWith("10031904"));
        // Clicking OK on the error dialog must close the player.
        host.action("btn_ok", "click", "usr_cmd", "onSelectionButtonClick", null);
        assertTrue(host.runUntil(() -> host.topActivity() == null, 5000));
    }

    @Test
    public void eachSeekKeyPressMovesOnePercentOnFromThePlayingPosition() {
        playPaidFilm();
        // From here on the clock moves only when the test says: a progress tick shows the first frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The position jumps to 3,000,000 ms, half of the film.
        shadowOf(last()).setCurrentPosition(DURATION_MS / 2);
        long halfway = last().getCurrentPosition();
        // The next tick reports the playing position, at most 500 ms on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // The first press brings up the control bar, the next ones seek.
        host.key("DPAD_RIGHT");
        host.key("DPAD_RIGHT");
        // The player completes the seek on its looper.
        shadowOf(Looper.getMainLooper()).idle();
        long sought = last().getCurrentPosition();
        // Worked numbers: with halfway at 3,000,000 and one percent at 60,000, the seek must land
        // above 3,060,000 and at most 3,060,500; the extra 500 ms allows for the tick that may
        // have moved the position on.
        assertTrue(sought + " after " + halfway, sought > halfway + DURATION_MS / 100 && sought <= halfway + 500 + DURATION_MS / 100);
        host.key("DPAD_RIGHT");
        shadowOf(Looper.getMainLooper()).idle();
        // With no time passing between presses, the third press moves exactly one more percent:
        // sought plus 60,000 ms.
        assertEquals(sought + DURATION_MS / 100, last().getCurrentPosition());
        // Left at its start, the film keeps no resume point.
        shadowOf(last()).setCurrentPosition(0);
    }

    @Test
    public void filmLeftHalfwayResumesThereWithTheContinueTip() {
        playPaidFilm();
        // The player is left at half, and step lets the closing page handle the finish.
        shadowOf(last()).setCurrentPosition(DURATION_MS / 2);
        host.topActivity().finish();
        host.step();

        openPlayer(MEDIA_ID);
        // The resume must land between 3,000,000 and 3,010,000 ms, that is, at the saved point.
        assertTrue(host.runUntil(() -> last().isPlaying() && last().getCurrentPosition() >= DURATION_MS / 2, 10000));
        assertTrue(last().getCurrentPosition() < DURATION_MS / 2 + 10000);
        assertTrue(host.renderContext().findItemById("common-tip").getAttrString("text").contains("长河落日"));

        // Back on the tip plays from the start, which is then kept as the resume point.
        host.key("BACK");
        shadowOf(Looper.getMainLooper()).idle();
        // After BACK the film plays again within its first 10 s.
        assertTrue(last().isPlaying() && last().getCurrentPosition() < 10000);
    }

    @Test
    public void episodeRunsOnToTheNextAndTheLastOneClosesThePlayer() {
        app.markPaid("v2001");
        for (String index : new String[] {"4", "5"}) {
            // Episodes 5 and 6 last 3,000 ms each, so each ends within the waits below.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:18080/stream/vod.m3u8?video=v2001&quality=hd&index=" + index),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        // The series is opened with asset "tv" and category 2001, not the film defaults.
        openPlayer(SERIES_EPISODE_5, "tv", "2001");
        // The fifth of the six episodes runs on to the sixth, whose end closes the player.
        assertTrue(host.runUntil(() -> "第5集".equals(subTitle()), 20000));
        assertTrue(host.runUntil(() -> "第6集".equals(subTitle()), 10000));
        // No next episode after the sixth, so its end leaves no activity on top.
        assertTrue(host.runUntil(() -> host.topActivity() == null, 10000));
    }

    @Test
    public void phonePausesAndResumesAsTheOkKeyDoesAndOnceThePlayerClosedNothingPlays() throws Exception {
        // page_faq is opened first, so a page stays after the player closes and the test can wait
        // for it to be on top.
        app.open("page_faq");
        playPaidFilm();
        // The socket below talks to this host on port 18090.
        AirControlHost.startUp(RuntimeEnvironment.getApplication(), new AirControlHost.InitParams());
        try (Socket phone = new Socket("127.0.0.1", 18090)) {
            // The 10 s read timeout makes a missing answer fail the test instead of hanging it.
            phone.setSoTimeout(10000);
            BufferedReader answers = new BufferedReader(new InputStreamReader(phone.getInputStream(), StandardCharsets.UTF_8));
            ask(phone, answers, "pauseVideo");
            assertTrue(host.runUntil(() -> !last().isPlaying(), 5000));
            assertEquals("in_pause", ask(phone, answers, "getPlayState"));
            ask(phone, answers, "resumeVideo");
            assertTrue(host.runUntil(() -> last().isPlaying(), 5000));
            assertEquals("in_play", ask(phone, answers, "getPlayState"));

            host.topActivity().finish();
            // the page list drops the player when its destroyed event is delivered
            assertTrue(host.runUntil(() -> app.isPage("page_faq") && UiManager.getAllActivities().stream()
                    .noneMatch(page -> page.get() != null && "media_player".equals(page.get().xulGetCurPageId())), 5000));
            // Once the page list has dropped the player, the state is not_play.
            assertEquals("not_play", ask(phone, answers, "getPlayState"));
        } finally {
            // Shut down in finally, so this also happens when an assertion fails.
            AirControlHost.shutDown();
        }
    }

    /** A phone's message and the play state in its answer. */
    private static String ask(Socket phone, BufferedReader answers, String name) throws Exception {
        // Each call writes one line with id 1 and reads exactly one answer line, so calls must
        // alternate and answers stay in order.
        phone.getOutputStream().write(("{\"id\":1,\"type\":\"message\",\"name\":\"" + name + "\"}\n").getBytes(StandardCharsets.UTF_8));
        // An answer without a state gives an empty string here, which fails the equality checks
        // above.
        return new JSONObject(answers.readLine()).getJSONObject("data").optString("state");
    }

    /** The episode the player's title names, once the player is open. */
    private String subTitle() {
        // Returns null until the player page exists, so runUntil can poll from the moment the page
        // is opened.
        if (host.renderContext() == null) {
            return null;
        }
        XulArea title = (XulArea) host.renderContext().findItemById("title-frame");
        // The sub title is looked up within the title frame only.
        return title.getOwnerPage().findItemById(title, "media-sub-title").getAttrString("text");
    }

    private MediaPlayer last() {
        // Throws when no player exists yet; callers that poll check isEmpty first.
        return players.get(players.size() - 1);
    }

    private boolean dialogShown() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, hence the isShowing check.
        return dialog != null && dialog.isShowing();
    }

    private String dialogText(String viewId) {
        return host.renderContext().findItemById(viewId).getAttrString("text");
    }

    /** Opens the player on the film once it is paid and its stream can be opened, and waits until it plays. */
    private void playPaidFilm() {
        app.markPaid("v1001");
        // The registered duration lets the shadow player prepare and start this stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        openPlayer(MEDIA_ID);
        assertTrue(host.runUntil(() -> !players.isEmpty() && last().isPlaying(), 20000));
    }

    private void openPlayer(String mediaId) {
        // Films use asset "movie" and category "1001".
        openPlayer(mediaId, "movie", "1001");
    }

    private void openPlayer(String mediaId, String assetId, String categoryId) {
        XulDataNode info = XulDataNode.obtainDataNode("ext_info");
        info.appendChild("mediaId", mediaId);
        info.appendChild("categoryId", DataModelUtils.buildCategoryId(assetId, categoryId));
        info.appendChild("media_asset_id", assetId);
        UiManager.openUiPage("media_player", info);
    }
}
