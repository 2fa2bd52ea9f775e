/*
 * Works out the box's identity lazily and caches it in static fields. getMac tries the sysfs
 * address files of eth0 and then wlan0, then the Java network interfaces. getDeviceId prefers the
 * serial property, then the Android id, then the MAC. Both getters are synchronized, so the first
 * caller computes the value once and every later caller gets the same string. The device-auth flag
 * is separate state, kept volatile and set from outside.
 */
package com.dalnorix.senwei.app.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.dalnorix.senwei.app.App;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Identity of the box sent with every server request: MAC, device id and the user id used before
 * login. Values are read once from the device and kept, so they stay the same for the whole run.
 */
public class DeviceInfo {
    private static final String TAG = DeviceInfo.class.getSimpleName();
    // Given when the device exposes no hardware address at all.
    private static final String NO_MAC = "00:00:00:00:00:00";

    private static String _mac;
    private static String _deviceId;
    private static volatile boolean _deviceAuthMode = false;

    /**
     * MAC of the wired interface, else of Wi-Fi, else of the first interface that has one, in the
     * form "00:11:22:aa:bb:cc".
     */
    public static synchronized String getMac() {
        if (_mac == null) {
            String mac = readMacFile("eth0");
            if (TextUtils.isEmpty(mac)) {
                mac = readMacFile("wlan0");
            }
            if (TextUtils.isEmpty(mac)) {
                mac = readInterfaceMac();
            }
            // Lower-casing makes every source give the same form.
            _mac = TextUtils.isEmpty(mac) ? NO_MAC : mac.toLowerCase(Locale.US);
            XulLog.i(TAG, "mac=" + _mac);
        }
        return _mac;
    }

    /**
     * The serial number of the box, else the Android id, else the MAC without separators.
     */
    public static synchronized String getDeviceId() {
        if (_deviceId == null) {
            String deviceId = getInfoFromSystem("ro.serialno");
            // A serial of "unknown" counts as missing, like an empty one.
            if (TextUtils.isEmpty(deviceId) || "unknown".equalsIgnoreCase(deviceId)) {
                Context context = App.getAppContext();
                // A missing app context skips the Android id and falls through to the MAC.
                deviceId = context == null ? null : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            if (TextUtils.isEmpty(deviceId)) {
                // Example: MAC "00:11:22:aa:bb:cc" gives the id "001122aabbcc".
                deviceId = getMac().replace(":", "");
            }
            _deviceId = deviceId;
            XulLog.i(TAG, "deviceId=" + _deviceId);
        }
        return _deviceId;
    }

    /**
     * User id sent before anyone logs in: the MAC without separators, e.g. "001122aabbcc".
     */
    public static String getDefaultUserId() {
        return getMac().replace(":", "");
    }

    /**
     * The box has no smart card reader, so there is no card number to report.
     */
    public static String getSmartCardId() {
        return "";
    }

    public static String getInfoFromSystem(String sysProp) {
        return SystemPropProxy.get(App.getAppContext(), sysProp);
    }

    /**
     * True while the user is signed in through device authorisation (set by UserInfoProvider).
     */
    public static boolean isDeviceAuthMode() {
        // Not synchronized; volatile alone makes a change seen at once by other threads.
        return _deviceAuthMode;
    }

    public static void setDeviceAuthMode(boolean deviceAuthMode) {
        _deviceAuthMode = deviceAuthMode;
    }

    private static String readMacFile(String interfaceName) {
        File file = new File("/sys/class/net/" + interfaceName + "/address");
        // An interface that does not exist, or whose file is unreadable, gives null, so getMac
        // tries the next source.
        if (!file.canRead()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            // A line equal to NO_MAC counts as no address, so the search goes on.
            return line == null || NO_MAC.equals(line.trim()) ? null : line.trim();
        } catch (Exception e) {
            XulLog.w(TAG, "read mac of " + interfaceName + " failed");
            return null;
        }
    }

    private static String readInterfaceMac() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = networkInterface.getHardwareAddress();
                // Only 6-byte hardware addresses are taken; loopback and others with none are
                // skipped.
                if (address == null || address.length != 6) {
                    continue;
                }
                StringBuilder mac = new StringBuilder();
                for (byte b : address) {
                    if (mac.length() > 0) {
                        mac.append(':');
                    }
                    // & 0xff turns a signed byte into 0 to 255, e.g. byte -86 becomes 170, printed
                    // as "aa".
                    mac.append(String.format("%02x", b & 0xff));
                }
                if (!NO_MAC.equals(mac.toString())) {
                    return mac.toString();
                }
            }
        } catch (Exception e) {
            XulLog.w(TAG, "read mac of network interfaces failed");
        }
        return null;
    }
}
