/*
 * Exercises the booking reminder. A singleton collector keeps bookings in memory, and with the app
 * clock pinned to 20:30:10 today, two seconds on the main looper let its check run. The first test
 * opens a page, adds a booking for the current minute, and expects a shown XulBookedDialog whose
 * list binds that booking and whose item click starts the player on its channel. The second adds
 * bookings just outside the current minute or day and expects neither a BOOKED_FILTER broadcast
 * nor a booked list. tearDown removes every test booking and resets the clock because the
 * collector outlives each test.
 */
package com.dalnorix.senwei.app.behavior.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.dalnorix.senwei.app.CommonActivity;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.behavior.BaseBehavior;
import com.dalnorix.senwei.app.widget.XulBookedDialog;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Booking reminders: the check the app starts finds a booked programme starting now, broadcasts
 * BOOKED_FILTER, and the page in front shows the booked dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveBookedCollectorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same instance is shared by every test in the JVM, so bookings stay until tearDown
     * removes them.
     */
    private final LiveBookedCollector collector = LiveBookedCollector.getInstance();
    private String today;
    private String tomorrow;

    @Before
    public void setUp() {
        // The app's clock at 20:30:10 today, so the check two seconds on still falls in 20:30.
        Calendar now = Calendar.getInstance();
        // Only hour, minute and second change, so the date stays today; 20:30:10 plus the two idle
        // seconds gives 20:30:12, still inside the 20:30 minute.
        now.set(Calendar.HOUR_OF_DAY, 20);
        now.set(Calendar.MINUTE, 30);
        now.set(Calendar.SECOND, 10);
        XulTime.syncTime(now.getTimeInMillis(), 0);
        // Same pattern as the select_day values the bookings carry, so today and tomorrow compare
        // as the collector sees them.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        today = day.format(now.getTime());
        // The long literal keeps the day's milliseconds, 86,400,000, in long arithmetic.
        tomorrow = day.format(new Date(now.getTimeInMillis() + 24 * 3600 * 1000L));
    }

    @After
    public void tearDown() {
        collector.removeBooked(today, "20:30", "c1");
        collector.removeBooked(today, "20:29", "c2");
        collector.removeBooked(tomorrow, "20:30", "c3");
        // Puts the app clock back on real time so later tests do not inherit 20:30:10.
        XulTime.syncTime(System.currentTimeMillis(), 0);
    }

    @Test
    public void programmeStartingNowShowsTheBookedDialogThatOpensThePlayer() {
        ActivityController<CommonActivity> page = openPage();
        collector.addBookedToMem(booking(today, "20:30", "c1", "黄金剧场"));
        // idleFor advances the looper clock by two seconds and runs what is due, which is when the
        // collector's check fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        XulBookedDialog dialog = null;
        // Keeps the last booked dialog that is still showing, since the shadow's list can also
        // hold dialogs that were dismissed.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof XulBookedDialog && shown.isShowing()) {
                dialog = (XulBookedDialog) shown;
            }
        }
        // The dialog's render context is a private field read by reflection, so renaming it breaks
        // this test.
        XulRenderContext dialogPage = ReflectionHelpers.getField(dialog, "_xulRenderContext");
        XulDataNode item = dialogPage.getBindings().get("booked_list").getFirstChild();
        assertEquals("c1", item.getChildNodeValue("channel_id"));
        assertEquals("黄金剧场", item.getChildNodeValue("item_name"));

        // Choosing the programme plays its channel.
        XulView poster = dialogPage.findItemById("booked_item");
        // The item's binding and click action are set by hand, as the bound layout would set them.
        poster.setBindingCtx(item);
        poster.setAction("click", "usr_cmd", "item_click", null);
        // Clearing first makes the next started activity the one the click launches.
        shadowOf(app).clearNextStartedActivities();
        XulPage.invokeAction(poster, "click");
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals("media_player", player.getStringExtra("xul_page_id"));
        assertEquals("c1", player.getBundleExtra("xul_behavior_params").getString("mediaId"));
        assertFalse(dialog.isShowing());
        // Tearing the page down keeps it from receiving broadcasts in later tests.
        page.pause().stop().destroy();
    }

    @Test
    public void onlyTodaysBookingInItsStartMinuteIsReminded() {
        // 20:29 lies one minute before now, and c3 is tomorrow at the current minute, so each
        // booking misses exactly one condition.
        collector.addBookedToMem(booking(today, "20:29", "c2", "晚间新闻"));
        collector.addBookedToMem(booking(tomorrow, "20:30", "c3", "黄金剧场"));
        // Only broadcasts sent during the following idle are inspected.
        shadowOf(app).clearBroadcastIntents();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse(BaseBehavior.BOOKED_FILTER.equals(sent.getAction()));
        }
        // With no booking matched, the collector builds no list node.
        assertNull(collector.getBookedListNode());
    }

    private ActivityController<CommonActivity> openPage() {
        // Opening a page only records an intent; the activity is built from that intent and set up
        // by hand.
        UiManager.openUiPage("page_faq");
        return Robolectric.buildActivity(CommonActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private static LiveBookedCollector.BookedList.Booked booking(String day, String time, String channel, String programme) {
        LiveBookedCollector.BookedList.Booked booked = new LiveBookedCollector.BookedList.Booked();
        booked.select_day = day;
        booked.start_time = time;
        booked.channel_id = channel;
        booked.item_name = programme;
        return booked;
    }
}
