// Stand-in of the UI framework: the application base that boots the framework and holds the app's path hooks.
package com.dalnorix.xulapp;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.cache.XulCacheDomain;

import java.io.IOException;
import java.io.InputStream;

public class XulApplication extends Application {
    /** Lifetime of the image cache domain, in ms (one week). */
    protected static final long CACHE_LIFETIME = 7L * 24 * 60 * 60 * 1000;

    private static XulApplication _instance;

    protected XulCacheDomain _xulCacheDomain;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());

    public XulApplication() {
        // Set here, so getAppInstance/getAppContext work in the subclass's onCreate before super.onCreate.
        _instance = this;
    }

    public static XulApplication getAppInstance() {
        return _instance;
    }

    public static Context getAppContext() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initCacheCenter();
        onLoadXul();
        onRegisterXulBehaviors();
    }

    protected void initCacheCenter() {
    }

    public void onLoadXul() {
    }

    public void onRegisterXulBehaviors() {
    }

    public void xulLoadLayouts(String assetPath) {
        XulManager.loadXulFile(assetPath);
    }

    /** Rewrites an image or data path before it is loaded; unchanged by default. */
    public String xulResolvePath(XulWorker.DownloadItem item, String path) {
        return path;
    }

    /** Transforms a decoded image; unchanged by default. */
    public Bitmap xulPreprocessImage(XulWorker.DrawableItem item, Bitmap bitmap) {
        return bitmap;
    }

    /** Data for "file:///.app/&lt;path&gt;"; the app has none by default. */
    public InputStream xulGetAppData(String path) {
        return null;
    }

    /** Data for "file:///.assets/&lt;path&gt;": the APK asset, or null when there is none. */
    public InputStream xulGetAssets(String path) {
        try {
            return getAssets().open(path);
        } catch (IOException e) {
            return null;
        }
    }

    public void postToMainLooper(Runnable runnable) {
        _mainHandler.post(runnable);
    }

    public void postDelayToMainLooper(Runnable runnable, long delayMs) {
        _mainHandler.postDelayed(runnable, delayMs);
    }
}
