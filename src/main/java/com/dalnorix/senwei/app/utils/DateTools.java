/*
 * Wraps SimpleDateFormat for parsing and formatting with a caller's pattern in the device's
 * default zone and locale. getUtcTime fixes both the pattern and the zone to UTC.
 */
package com.dalnorix.senwei.app.utils;

import com.dalnorix.xulapp.utils.XulLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date parsing and formatting in the device's zone, and report timestamps in UTC.
 */
public class DateTools {
    private static final String TAG = DateTools.class.getSimpleName();
    private static final String UTC_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Parses time with the given pattern; a null or unparsable time gives 0.
     */
    public static long getTime(String pattern, String time) {
        if (time == null) {
            return 0;
        }
        try {
            // A new SimpleDateFormat is made on each call, since instances are not thread-safe,
            // and these static methods can be called from any thread.
            Date date = new SimpleDateFormat(pattern, Locale.getDefault()).parse(time);
            return date.getTime();
        } catch (Exception e) {
            // A pattern that is invalid throws too and likewise gives 0.
            XulLog.w(TAG, "getTime failed, pattern=" + pattern + ", time=" + time);
            return 0;
        }
    }

    public static String formatTime(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * The time as "yyyy-MM-dd HH:mm:ss" in UTC, e.g. 0 gives "1970-01-01 00:00:00".
     */
    public static String getUtcTime(long millis) {
        // Locale.US keeps the digits ASCII whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat(UTC_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
