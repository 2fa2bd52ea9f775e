/*
 * Reads a system property by calling the static get(String) of the hidden SystemProperties class
 * through reflection. Any lookup failure or null value comes back as "", so callers cannot tell an
 * unset property from an unreadable one.
 */
package com.dalnorix.senwei.app.utils;

import android.content.Context;

import com.dalnorix.xulapp.utils.XulLog;

import java.lang.reflect.Method;

/**
 * Reads Android system properties; android.os.SystemProperties is hidden API, so it is reached by
 * reflection through the app's class loader.
 */
public class SystemPropProxy {
    private static final String TAG = SystemPropProxy.class.getSimpleName();

    /**
     * The value of the property, or "" when it is unset or cannot be read.
     */
    public static String get(Context context, String key) {
        String ret = "";
        try {
            // Without a context, this class's own loader is used, so a null context does not fail.
            ClassLoader classLoader = context != null ? context.getClassLoader() : SystemPropProxy.class.getClassLoader();
            Class<?> systemProperties = classLoader.loadClass("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            // The receiver is null because get is static; if the invoke throws, ret stays "".
            ret = (String) get.invoke(null, key);
        } catch (Exception e) {
            XulLog.e(TAG, "get " + key + " failed", e);
        }
        return ret == null ? "" : ret;
    }
}
