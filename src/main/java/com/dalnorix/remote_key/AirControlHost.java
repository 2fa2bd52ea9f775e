/*
 * Runs the second-screen control server and feeds its events to the page listeners. startUp
 * configures AirControl and starts a daemon thread. The thread polls getEvent and passes each
 * event string to handleEvent, which parses it, routes it by type to a dispatch method and answers
 * through AirControl. shutDown clears the thread field, which ends the loop at its next check, and
 * stops the server. Dispatch works on a copy of the static listener list, so listeners may
 * register or unregister while an event is being handled.
 */
package com.dalnorix.remote_key;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.dalnorix.ott.AirControl;
import com.dalnorix.xulapp.utils.XulLog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Starts the second-screen control server through AirControl, takes its events in a loop and
 * hands keys, texts and messages to the listeners the pages register. An event is a JSON object:
 * {"id":1,"type":"key","key":"UP"}, {"id":2,"type":"text","text":"abc"} or
 * {"id":3,"type":"message","name":"getDeviceInfo","params":{...}}; each is answered with
 * replyEvent, carrying what a message listener wrote into its Bundle.
 */
public class AirControlHost {
	private static final String TAG = AirControlHost.class.getSimpleName();
	/**
	 * Shared by all callers, and every access locks on the list itself. Registration ignores null
	 * and duplicates.
	 */
	private static final ArrayList<IAirCommandListener> _listeners = new ArrayList<IAirCommandListener>();
	/**
	 * The running loop thread, or null when stopped. The loop keeps going only while this field
	 * still points at it, so clearing it is the stop signal.
	 */
	private static Thread _eventLoop;

	public static class InitParams {
		public String deviceId;
		public String deviceName;
		public String mac;
		public String url;
	}

	/**
	 * Starts the server once; later calls while it runs are ignored.
	 */
	public static synchronized void startUp(Context context, InitParams params) {
		// Also returns when AirControl reports it cannot be used. _eventLoop then stays null, so a
		// later call may try again.
		if (_eventLoop != null || !AirControl.isValid()) {
			return;
		}
		AirControl.setConfig("device_id", params.deviceId);
		AirControl.setConfig("device_name", params.deviceName);
		AirControl.setConfig("mac", params.mac);
		AirControl.setConfig("url", params.url);
		// A nonzero result is a failure. No thread is started and _eventLoop stays null, so
		// startUp can be called again.
		if (AirControl.start(0, params.url) != 0) {
			XulLog.e(TAG, "air control failed to start");
			return;
		}
		_eventLoop = new Thread(new Runnable() {
			@Override
			public void run() {
				// Comparing with the current thread, not just checking for null, also ends an old
				// loop that a shutDown and a new startUp have replaced.
				while (_eventLoop == Thread.currentThread()) {
					String event = AirControl.getEvent();
					if (event == null) {
						try {
							// Polls every 500 ms while no event is queued; an interrupt ends the
							// loop.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							return;
						}
					} else {
						handleEvent(event);
					}
				}
			}
		}, "air-control");
		// A daemon thread, so the loop never keeps the process alive.
		_eventLoop.setDaemon(true);
		_eventLoop.start();
	}

	public static synchronized void shutDown() {
		if (_eventLoop != null) {
			// Cleared before stopping, so the loop leaves at its next check; a poll already under
			// way still finishes.
			_eventLoop = null;
			AirControl.stop();
		}
	}

	public static void registerAirCommandListener(IAirCommandListener listener) {
		synchronized (_listeners) {
			if (listener != null && !_listeners.contains(listener)) {
				_listeners.add(listener);
			}
		}
	}

	public static void unregisterAirCommandListener(IAirCommandListener listener) {
		synchronized (_listeners) {
			_listeners.remove(listener);
		}
	}

	/**
	 * Any parse or dispatch error is logged, and that event gets no reply.
	 */
	static void handleEvent(String event) {
		try {
			JSONObject json = new JSONObject(event);
			// A missing type gives "", which matches no branch. Such an event is still answered,
			// with status -1.
			String type = json.optString("type");
			Bundle data = new Bundle();
			boolean done = false;
			if ("key".equals(type)) {
				done = dispatchKey(json.optString("key"));
			} else if ("text".equals(type)) {
				done = dispatchText(json.optString("text"));
			} else if ("message".equals(type)) {
				// Every param value is copied as a string, so numbers and nested objects reach the
				// listener as their text.
				JSONObject params = json.optJSONObject("params");
				if (params != null) {
					for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
						String key = keys.next();
						data.putString(key, params.optString(key));
					}
				}
				done = dispatchMessage(json.optString("name"), data);
			}
			JSONObject reply = new JSONObject();
			// The reply carries whatever the Bundle holds after dispatch. For a message that is
			// the params plus what the listener added; for keys and texts it is an empty object.
			for (String key : data.keySet()) {
				reply.put(key, String.valueOf(data.get(key)));
			}
			// Status is 0 when a listener took the event and -1 otherwise; a missing id gives 0.
			AirControl.replyEvent(json.optInt("id"), done ? 0 : -1, type, reply.toString());
		} catch (Exception e) {
			XulLog.e(TAG, e);
		}
	}

	/**
	 * Key names go through KeyMap; its shift (0x10000) and ctrl (0x20000) flags become meta state.
	 */
	static boolean dispatchKey(String keyName) throws RemoteException {
		// A negative code means the name is unknown, and then no listener is asked.
		int code = KeyMap.getKeyCode(keyName);
		if (code < 0) {
			return false;
		}
		// For example, code 0x10013 gives META_SHIFT_ON and, after the 0xFFFF mask, key code 0x13.
		int meta = ((code & 0x10000) != 0 ? KeyEvent.META_SHIFT_ON : 0)
				| ((code & 0x20000) != 0 ? KeyEvent.META_CTRL_ON : 0);
		long now = SystemClock.uptimeMillis();
		// Only a down event is sent, with no matching up, and its repeat count is 0.
		KeyEvent keyEvent = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code & 0xFFFF, 0, meta);
		// Listeners are asked in registration order, and the first one that returns true ends the
		// dispatch.
		for (IAirCommandListener listener : listeners()) {
			if (listener.onKeyEvent(keyEvent)) {
				return true;
			}
		}
		return false;
	}

	static boolean dispatchText(String text) throws RemoteException {
		for (IAirCommandListener listener : listeners()) {
			if (listener.onTextInput(text)) {
				return true;
			}
		}
		return false;
	}

	static boolean dispatchMessage(String name, Bundle data) throws RemoteException {
		for (IAirCommandListener listener : listeners()) {
			if (listener.onMessage(name, data)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A copy taken under the lock, so callbacks run without holding it and may change the list.
	 */
	private static ArrayList<IAirCommandListener> listeners() {
		synchronized (_listeners) {
			return new ArrayList<IAirCommandListener>(_listeners);
		}
	}
}
