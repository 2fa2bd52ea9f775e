/*
 * Answers network questions from three sources. The active NetworkInfo of ConnectivityManager
 * gives connectivity and type, NetworkInterface enumeration gives the local address, and the
 * kernel route table gives the gateway, with Wi-Fi DHCP info as a fallback. Every method is static
 * and stateless and queries the system on each call. Methods without a Context parameter use
 * App.getAppContext(). Errors never propagate: they turn into false, NONE, "" or an internal null.
 */
package com.dalnorix.senwei.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.dalnorix.senwei.app.App;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Network state of the box: connectivity, connection type, local and gateway addresses.
 */
public class NetTools {
    private static final String TAG = NetTools.class.getSimpleName();

    /**
     * Connection type, as reported to other apps (getValue()).
     */
    public enum NetState {
        NONE("none"),
        ETHERNET("ethernet"),
        WIFI("wifi"),
        MOBILE("mobile"),
        OTHER("other");

        private final String value;

        NetState(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Whether the active network is connected; uses the application context.
     */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo(App.getAppContext());
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static NetState getNetState(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A disconnected active network and no network at all both give NONE, so callers cannot
        // tell these two cases apart.
        if (info == null || !info.isConnected()) {
            return NetState.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return NetState.ETHERNET;
            case ConnectivityManager.TYPE_WIFI:
                return NetState.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetState.MOBILE;
            // Any type other than the three above, for example a VPN or Bluetooth network, is
            // reported as OTHER.
            default:
                return NetState.OTHER;
        }
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, or "" when there is
     * none.
     */
    public static String getLocalIpAddress() {
        try {
            // Interfaces are tried in the order the system lists them, so when both Ethernet and
            // Wi-Fi are up, whichever comes first wins.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 addresses are skipped, so an interface that has only IPv6 addresses
                    // gives nothing.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            XulLog.w(TAG, "getLocalIpAddress failed", e);
        }
        return "";
    }

    /**
     * The gateway of the default route (from the kernel route table, else from Wi-Fi DHCP), e.g.
     * "192.168.1.1". Without one the result is the literal "", which TestSpeedProvider compares
     * by reference.
     */
    public static String getGatewayIp() {
        // The route table is tried first because it also covers Ethernet, while DhcpInfo only
        // describes the Wi-Fi link.
        String gateway = readDefaultGateway();
        if (gateway != null) {
            return gateway;
        }
        try {
            Context context = App.getAppContext();
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager == null ? null : wifiManager.getDhcpInfo();
            // A gateway of 0 means DHCP supplied none, so the method falls through to "".
            if (dhcpInfo != null && dhcpInfo.gateway != 0) {
                return intToIp(dhcpInfo.gateway);
            }
        } catch (Exception e) {
            XulLog.w(TAG, "getGatewayIp from dhcp failed", e);
        }
        return "";
    }

    /**
     * A null context or a missing service gives null, which callers treat as not connected.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * /proc/net/route lists "Iface Destination Gateway ..." in little-endian hex; the default
     * route has destination 00000000.
     */
    private static String readDefaultGateway() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/route"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The header line has "Destination" in fields[1], so it never matches and is
                // skipped.
                String[] fields = line.trim().split("\\s+");
                // A default route without a gateway (00000000) is skipped, and the search goes on
                // to later lines.
                if (fields.length > 2 && "00000000".equals(fields[1]) && !"00000000".equals(fields[2])) {
                    // Long.parseLong is used because values above 7FFFFFFF would overflow
                    // Integer.parseInt; the cast keeps the low 32 bits. For example, "0101A8C0"
                    // becomes 0x0101A8C0, which prints as 192.168.1.1.
                    return intToIp((int) Long.parseLong(fields[2], 16));
                }
            }
        } catch (Exception e) {
            // Any read or parse error gives null, which sends getGatewayIp to the DHCP fallback.
            XulLog.w(TAG, "read /proc/net/route failed");
        }
        return null;
    }

    private static String intToIp(int ip) {
        // Reads the low byte first, which matches the little-endian order of both sources; masking
        // with 0xff makes the sign of the shift irrelevant. Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }
}
