// Stand-in of the UI framework's renderer: loads data by URL and keeps a drawable cache.
package com.dalnorix.xul;

import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

public class XulWorker {
    private static final String TAG = XulWorker.class.getSimpleName();
    private static final String APP_DATA_PREFIX = "file:///.app/";
    private static final String ASSETS_PREFIX = "file:///.assets/";
    private static final HashMap<String, XulDrawable> _drawableCache = new HashMap<String, XulDrawable>();

    public static class DownloadItem {
        public String url;
    }

    public static class DrawableItem extends DownloadItem {
        public int width;
        public int height;
        public int target_width;
        public int target_height;
    }

    /** Reads "file:///.app/" from the app's data, "file:///.assets/" from the APK assets, http(s) from the net; null on failure. */
    public static InputStream loadData(String url) {
        try {
            if (url.startsWith(APP_DATA_PREFIX)) {
                return XulApplication.getAppInstance().xulGetAppData(url.substring(APP_DATA_PREFIX.length()));
            }
            if (url.startsWith(ASSETS_PREFIX)) {
                return XulApplication.getAppInstance().xulGetAssets(url.substring(ASSETS_PREFIX.length()));
            }
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return new URL(url).openStream();
            }
        } catch (Exception e) {
            XulLog.e(TAG, "loadData failed: " + url, e);
        }
        return null;
    }

    public static synchronized void addDrawableToCache(String url, XulDrawable drawable) {
        _drawableCache.put(url, drawable);
    }

    public static synchronized void removeDrawableCachePermanently(String url) {
        _drawableCache.remove(url);
    }
}
