/*
 * Drives the remote-control path end to end under Robolectric. A test activity starts and stops
 * RemoteKeyService, and that service's lifetime decides whether AirControl answers a ping.
 * AirControlHost reads newline-separated JSON events from a local socket. It turns key names into
 * KeyEvents and text into input for the resumed CommonActivity page, and it answers getDeviceInfo
 * with the model and MAC. Listeners registered with AirControlHost receive the KeyEvents directly.
 * The host's calls are static, so each test undoes what it starts with shutDown, unregister or
 * destroy, either in a finally block or at its end.
 */
package com.dalnorix.remote_key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import com.dalnorix.ott.AirControl;
import com.dalnorix.senwei.app.CommonActivity;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.utils.DeviceInfo;
import com.dalnorix.xul.Wrapper.XulSliderAreaWrapper;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The second-screen remote: a phone's events come in through the native library's stand-in to AirControlHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AirControlHostTest {
    /**
     * The Robolectric application of the current test. Its shadow records, in order, the services
     * and activities started and stopped, and the tests read them back from there.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void testActivityStartsAndStopsTheControlServer() {
        ActivityController<TestActivity> activity = Robolectric.buildActivity(TestActivity.class).setup();
        // Clears the services recorded during setup, so that getNextStartedService below returns
        // the one the Start button launches.
        shadowOf(app).clearStartedServices();
        activity.get().findViewById(R.id.btnStart).performClick();
        // What the system does with the started service.
        ServiceController<RemoteKeyService> service = Robolectric.buildService(RemoteKeyService.class, shadowOf(app).getNextStartedService()).create();
        // With the service created, AirControl answers a ping with 0. After the stop and destroy
        // below it answers -1.
        assertEquals(0, AirControl.doAction("ping", ""));

        activity.get().findViewById(R.id.btnStop).performClick();
        // Checks by component class name that btnStop asked for RemoteKeyService to be stopped.
        assertEquals(RemoteKeyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Under Robolectric a stop request is only recorded by the shadow; destroy is what runs
        // the service's teardown before the second ping.
        service.destroy();
        assertEquals(-1, AirControl.doAction("ping", ""));
        activity.destroy();
    }

    @Test
    public void phoneKeyAndTextReachTheResumedPageAndThePhoneGetsTheDeviceInfo() throws Exception {
        UiManager.openUiPage("page_faq");
        // openUiPage only leaves an intent with the shadow. Building the activity from
        // getNextStartedActivity is what creates and resumes the FAQ page.
        ActivityController<CommonActivity> page = Robolectric.buildActivity(CommonActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Reads the page's private _renderContext so the test can look up views by id.
        XulRenderContext renderContext = ReflectionHelpers.getField(page.get(), "_renderContext");
        // Starts the host with default InitParams after the page is resumed, so key and text
        // events find a page to take them.
        AirControlHost.startUp(app, new AirControlHost.InitParams());

        // A phone on the control server's port (the native stand-in's default) sends one event a line.
        try (Socket phone = new Socket("127.0.0.1", 18090)) {
            // Bounds each readLine to ten seconds, so a missing answer fails the test instead of
            // hanging it.
            phone.setSoTimeout(10000);
            BufferedReader answers = new BufferedReader(new InputStreamReader(phone.getInputStream(), StandardCharsets.UTF_8));
            // Both events go in one write. Each reply line carries the id of its request, 1 for
            // the key and 2 for the message, and the replies are read in that order.
            phone.getOutputStream().write("{\"id\":1,\"type\":\"key\",\"key\":\"DOWN\"}\n{\"id\":2,\"type\":\"message\",\"name\":\"getDeviceInfo\"}\n".getBytes(StandardCharsets.UTF_8));
            // A handled key is answered with result 0 and an empty data object.
            assertEquals("{\"id\":1,\"result\":0,\"type\":\"key\",\"data\":{}}", answers.readLine());
            JSONObject info = new JSONObject(answers.readLine());
            assertEquals(2, info.getInt("id"));
            assertEquals(Build.MODEL, info.getJSONObject("data").getString("name"));
            assertEquals(DeviceInfo.getMac(), info.getJSONObject("data").getString("mac"));
        } finally {
            // Shuts the host down whether or not the asserts pass, so later tests do not find it
            // still running.
            AirControlHost.shutDown();
        }
        // The FAQ page scrolls its text one step down on the remote's DOWN key.
        shadowOf(Looper.getMainLooper()).idle();
        // The key is applied through the main looper, so the scroll position is read only after
        // the looper is idled.
        assertEquals(100, XulSliderAreaWrapper.fromXulView(renderContext.findItemById("faq_slider")).getScrollPos());
        // The back key is left to the phone side.
        assertFalse(AirControlHost.dispatchKey("RETURN"));

        // A phone's text goes to the focused edit box.
        XulView box = renderContext.findItemById("search_box");
        // Focus is set through the page's layout so that the box is the focused view when the text
        // event arrives.
        renderContext.getLayout().requestFocus(box);
        // handleEvent takes the same JSON line the socket carries, without a socket. The text
        // lands only after the main looper runs.
        AirControlHost.handleEvent("{\"id\":3,\"type\":\"text\",\"text\":\"abc\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("abc", box.getAttrString("text"));

        // A paused page no longer listens.
        page.pause();
        // dispatchKey returns false when no listener takes the key. The page is then stopped and
        // destroyed so it is gone before the next test.
        assertFalse(AirControlHost.dispatchKey("DOWN"));
        page.stop().destroy();
    }

    @Test
    public void keyNamesBecomeKeyEventsWithKeyMapModifiers() throws Exception {
        final ArrayList<KeyEvent> received = new ArrayList<KeyEvent>();
        // Records every KeyEvent and accepts it by returning the result of add, which is true for
        // an ArrayList. Text and messages are declined.
        IAirCommandListener listener = new IAirCommandListener.Stub() {
            @Override
            public boolean onKeyEvent(KeyEvent keyEvent) {
                return received.add(keyEvent);
            }

            @Override
            public boolean onTextInput(String text) {
                return false;
            }

            @Override
            public boolean onMessage(String msg, Bundle data) {
                return false;
            }
        };
        AirControlHost.registerAirCommandListener(listener);
        try {
            // A capital letter comes with shift and COPY maps to C with ctrl. A lower-case letter
            // has no meta state, and an unknown name gives false with no event; the events are
            // checked after the listener is removed.
            assertTrue(AirControlHost.dispatchKey("A"));
            assertTrue(AirControlHost.dispatchKey("COPY"));
            assertTrue(AirControlHost.dispatchKey("a"));
            assertFalse(AirControlHost.dispatchKey("NO_SUCH_KEY"));
        } finally {
            // Unregistered in finally so the listener does not receive events from other tests.
            AirControlHost.unregisterAirCommandListener(listener);
        }
        // Three events, because the unknown name produced none.
        assertEquals(3, received.size());
        assertKey(KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON, received.get(0));
        assertKey(KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON, received.get(1));
        assertKey(KeyEvent.KEYCODE_A, 0, received.get(2));
    }

    /**
     * Each dispatched name yields a single ACTION_DOWN event with the given key code and meta
     * state.
     */
    private static void assertKey(int code, int meta, KeyEvent event) {
        assertEquals(KeyEvent.ACTION_DOWN, event.getAction());
        assertEquals(code, event.getKeyCode());
        assertEquals(meta, event.getMetaState());
    }
}
