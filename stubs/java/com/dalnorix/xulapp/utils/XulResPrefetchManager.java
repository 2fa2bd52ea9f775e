// Stand-in of the UI framework: image prefetch; the stand-in renderer draws nothing, so there is no image cache to warm.
package com.dalnorix.xulapp.utils;

public class XulResPrefetchManager {
    private static final String TAG = XulResPrefetchManager.class.getSimpleName();

    public static void prefetchImage(String url, int width, int height, int flags) {
        XulLog.d(TAG, "prefetchImage ", url);
    }

    public static void prefetchImage(String url, int width, int height, int option1, int option2, int flags) {
        XulLog.d(TAG, "prefetchImage ", url);
    }
}
