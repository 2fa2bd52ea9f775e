/*
 * Process-wide key/value store for providers, reached only through static methods on one shared
 * instance. The cache methods keep values in an in-memory HashMap held for as long as the class is
 * loaded. The persistent and load methods write to and read from a XulCacheDomain built from the
 * persistent cache id. The string constants are the keys callers use with these methods.
 */
package com.dalnorix.senwei.app.provider;

import com.dalnorix.senwei.app.CommonCacheId;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;

import java.util.HashMap;
import java.util.Map;

public class ProviderCacheManager {
	
	 /** 从MediaAssetsInfo 的 id  */
    public static final String CATCH_MEDIA_INFO = "catch_media_info";
    /** 从AssetItemInfo 的 id */
    public static final String PLAY_MEDIA_INFO = "play_media_info";
    /** 记录首页推荐id   */
    public static final String ID_MAIN_PAGE_ID = "main_page_id";
    /** 记录直播播放id  */
    public static final String LIVE_PLAYER_MEDIA_INFO = "live_player";
    /** 直播播放记录  */
    public static final String LIVE_PLAY_HISTORY = "live_play_history";
    /** 记录首页播放 id  */
    public static final String ID_MAIN_LIVE_MEDIA_INFO = "home_media";

    public static final String COLLECTION_MEDIA_INFO = "collection_media_info";

    public static final String TERMINAL_VDA_BBS_URL = "terminal_vda_bbs_url"; //网视社区地址，包括视频报料
    public static final String TERMINAL_FEEDBACK_URL = "terminal_feedback_url"; //内容反馈链接
    public static final String TERMINAL_SCAN_CODE_DOWNLOAD_URL = "terminal_scan_code_download_url"; //扫码下载地址，有参数
    public static final String ALL_CHANNEL_ASSET_ID = "terminal_default_channel_asset_id"; //元数据id，用来获全量频道
    public static final String TERMINAL_PAYMENT_EXPIRE_TIME_LENGTH = "payment_expire_time_length"; //支付超时时长
    public static final String ASPECT_RATIO = "aspect_ratio";//横竖屏显示
    public final static String USER_INFO = "user_info";
    public final static String FREE_PLAY_TIME_SECOND = "free_play_time_second";
    /**启动广告信息*/
    public final static String CACHE_BOOT_AD_INFO = "cache_boot_ad_info";
    /**
     * 记录文稿清晰度。
     */
    public static final String CACHE_MEDIA_QUALITY_MAP = "media_quality_map";

    /**
     * Created when the class loads; every static method goes through this single instance.
     */
    static ProviderCacheManager _instance = new ProviderCacheManager();

    /**
     * Plain map with no eviction, so entries stay until a later put with the same key replaces
     * them.
     */
    HashMap<String, Object> _tmpCache = new HashMap<String, Object>();

    /**
     * Memory domain capped at 2 MB (1024 * 1024 * 2 bytes); its flag value is passed through as
     * is.
     */
    XulCacheDomain _memCache = XulCacheCenter.buildCacheDomain(CommonCacheId.CACHE_ID_PROVIDER_MEMORY)
            .setDomainFlags(131072).setMaxMemorySize(1024 * 1024 * 2).build();

    /**
     * Backs every persistent and load method; only its flags are set, with no size cap.
     */
    XulCacheDomain _persistentCache = XulCacheCenter.buildCacheDomain(CommonCacheId.CACHE_ID_PROVIDER_PERSISTENT)
            .setDomainFlags(65553).build();

    public static void persistentString(String key, String val) {
        _instance._persistentCache.put(key, val);
    }

    public static String loadPersistentString(String key) {
        return _instance._persistentCache.getAsString(key);
    }

    public static void persistentXulDataNode(String key, XulDataNode val) {
        _instance._persistentCache.put(key, val);
    }

    public static void persistentMap(String key, Map val) {
        _instance._persistentCache.put(key, val);
    }

    /**
     * The cast means a key holding a value that is not a Map throws ClassCastException here.
     */
    public static Map loadPersistentMap(String key) {
        return (Map) _instance._persistentCache.getAsObject(key);
    }

    public static XulDataNode loadPersistentXulDataNode(String key) {
        return (XulDataNode) _instance._persistentCache.getAsObject(key);
    }

    public static void cacheString(String key, String val) {
        _instance._tmpCache.put(key, val);
    }

    public static String getCachedString(String key) {
        // Casts the stored value, so a key that holds an object from cacheObject throws
        // ClassCastException if that object is not a String.
        return (String) _instance._tmpCache.get(key);
    }

    public static <T> void cacheObject(String key, T val) {
        _instance._tmpCache.put(key, val);
    }

    /**
     * The type comes from the caller's assignment, so the cast is unchecked and a wrong type fails
     * only where the value is later used.
     */
    public static <T> T getCachedObject(String key) {
        return (T) _instance._tmpCache.get(key);
    }

    public static <T> void savePersistentObject(String key, T val) {
        _instance._persistentCache.put(key, val);
    }

    public static void removePersistentCache(String key) {
        _instance._persistentCache.remove(key);
    }
}
