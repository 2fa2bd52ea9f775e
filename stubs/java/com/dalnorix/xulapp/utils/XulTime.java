// Stand-in of the UI framework: wall clock synchronised with the server, and the app's time zone.
package com.dalnorix.xulapp.utils;

import com.dalnorix.xul.XulUtils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Wall time is XulUtils.timestamp() (monotonic) plus an offset: first taken from the device clock,
 * then from each accepted server sync.
 */
public class XulTime {
    /** A sync whose round trip took longer than this is too inaccurate and is refused. */
    private static final long MAX_SYNC_ROUND_TRIP = 3000;

    private static volatile long offset = System.currentTimeMillis() - XulUtils.timestamp();
    private static volatile TimeZone timeZone = TimeZone.getDefault();

    public static long currentTimeMillis() {
        return XulUtils.timestamp() + offset;
    }

    public static TimeZone getTimeZone() {
        return timeZone;
    }

    /** Sets a fixed "GMT+hh:00" zone. */
    public static void setTimeZoneOffset(int hours) {
        timeZone = TimeZone.getTimeZone(String.format("GMT%+03d:00", hours));
    }

    /** Takes the server time, half the round trip added; false when the round trip is too long. */
    public static boolean syncTime(long serverTimeMs, long roundTripMs) {
        if (roundTripMs < 0 || roundTripMs > MAX_SYNC_ROUND_TRIP) {
            return false;
        }
        offset = serverTimeMs + roundTripMs / 2 - XulUtils.timestamp();
        return true;
    }

    public static long timestampToTime(long timestamp) {
        return timestamp + offset;
    }

    public static long timeToTimestamp(long time) {
        return time - offset;
    }

    public static boolean isSameDate(long msA, long msB) {
        Calendar a = Calendar.getInstance(timeZone);
        a.setTimeInMillis(msA);
        Calendar b = Calendar.getInstance(timeZone);
        b.setTimeInMillis(msB);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
