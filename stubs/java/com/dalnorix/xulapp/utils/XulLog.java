// Stand-in of the UI framework: logging over android.util.Log.
package com.dalnorix.xulapp.utils;

import android.util.Log;

/**
 * Arguments are formatted printf style when the first one holds a '%' and more follow, otherwise
 * concatenated; a Throwable among them adds its stack trace.
 */
public class XulLog {
    public enum LogType {
        VERBOSE, DEBUG, INFO, WARN, ERROR
    }

    private static volatile boolean allowLog = true;
    private static volatile LogType logLevel = LogType.VERBOSE;

    public static void setAllowLog(boolean allow) {
        allowLog = allow;
    }

    public static void setLogLevel(LogType level) {
        logLevel = level;
    }

    public static void d(String tag, Object... args) {
        log(LogType.DEBUG, Log.DEBUG, tag, args);
    }

    public static void i(String tag, Object... args) {
        log(LogType.INFO, Log.INFO, tag, args);
    }

    public static void w(String tag, Object... args) {
        log(LogType.WARN, Log.WARN, tag, args);
    }

    public static void e(String tag, Object... args) {
        log(LogType.ERROR, Log.ERROR, tag, args);
    }

    private static void log(LogType type, int priority, String tag, Object... args) {
        if (!allowLog || type.ordinal() < logLevel.ordinal()) {
            return;
        }
        Throwable error = null;
        StringBuilder text = new StringBuilder();
        if (args != null && args.length > 1 && args[0] instanceof String && ((String) args[0]).contains("%")) {
            Object[] rest = new Object[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            try {
                text.append(String.format((String) args[0], rest));
            } catch (RuntimeException e) {
                text.setLength(0);
                for (Object arg : args) {
                    text.append(arg);
                }
            }
            for (Object arg : rest) {
                if (arg instanceof Throwable) {
                    error = (Throwable) arg;
                }
            }
        } else if (args != null) {
            for (Object arg : args) {
                if (arg instanceof Throwable) {
                    error = (Throwable) arg;
                }
                text.append(arg);
            }
        }
        if (error != null) {
            text.append('\n').append(Log.getStackTraceString(error));
        }
        Log.println(priority, tag, text.toString());
    }
}
