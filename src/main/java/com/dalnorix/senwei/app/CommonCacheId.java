/*
 * Integer ids that name caches. Small ids are `CACHE_ID_BASE` (0x2000) plus an offset; for
 * example, `CACHE_ID_API` is 0x2001 and `CACHE_ID_REPORT_SPEED_TEST_DATA` is 0x200A. Per-user
 * bases sit in the high range from 0x10000000 to 0x50000000, and channel lists use 0x60000000
 * through 0x60000003.
 */
package com.dalnorix.senwei.app;

public class CommonCacheId {

    /**
     * Offsets in use are 1, 2, 3, 4, 9 and 10; a new id needs an offset not yet taken.
     */
    private static final int CACHE_ID_BASE = 0x00002000;

    public static final int CACHE_ID_API = CACHE_ID_BASE + 1;

    public static final int CACHE_ID_USER_FAVORITES_BASE = 0x20000000;
    public static final int CACHE_ID_USER_HISTORY_BASE = 0x10000000;
    public static final int CACHE_ID_USER_APPOINTMENTS_BASE = 0x40000000;
    public static final int CACHE_ID_USER_FOLLOWS_BASE = 0x30000000;
    public static final int CACHE_ID_USER_PLAYLIST_BASE = 0x50000000;

    public static final int CACHE_ID_PREVIEW_CHANNEL = 0x60000000;
    public static final int CACHE_ID_USER_CHANNEL_COLLECT = 0x60000001;
    public static final int CACHE_ID_USER_CHANNEL_OFTEN = 0x60000002;
    public static final int CACHE_ID_USER_CHANNEL_BOOKED = 0x60000003;

    public static final int CACHE_ID_PROVIDER_MEMORY = CACHE_ID_BASE + 2;
    public static final int CACHE_ID_PROVIDER_PERSISTENT = CACHE_ID_BASE + 3;

    public static final int CACHE_ID_OTT_CONFIG = CACHE_ID_BASE + 4;

    public static final int CACHE_ID_REPORT_DATA = CACHE_ID_BASE + 9;
    public static final int CACHE_ID_REPORT_SPEED_TEST_DATA = CACHE_ID_BASE + 10;

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            hashCode();
        }
    };
}
