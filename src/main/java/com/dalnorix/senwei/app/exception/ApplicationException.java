/*
 * Turns string error codes into user-facing messages. A static setup call fills two code-to-key
 * maps: one holds language-resource keys for message text, the other holds keys for an
 * accompanying emoji or hint. The lookup methods read these maps and, for codes they know, either
 * return the raw key with the code appended or pass the key to App.xulQueryLang and return what it
 * gives back. initExceptionMap must run before any lookup; until it does, both maps are empty and
 * every lookup takes its fallback path.
 */
package com.dalnorix.senwei.app.exception;

import android.text.TextUtils;

import com.dalnorix.senwei.app.App;

import java.util.HashMap;

/**
 * Holds only static members and does not extend Throwable, so it is never thrown; callers pass
 * codes around as plain strings. Codes are matched by exact string equality, so a code with extra
 * spaces or a different length finds no entry.
 */
public class ApplicationException {
    public static final String EXCEPTION_MAIN_PAGE_NO_DATA = "10020202";
    public static final String EXCEPTION_MAIN_PAGE_DATA_ERROR = "10020203";
    public static final String EXCEPTION_SYNC_TIME_ERROR = "10020204";

    /**
     * These two constants have the same value, so they are the same key in exceptionMap; see the
     * second put for that value in initExceptionMap.
     */
    public static final String EXCEPTION_AUTH_FAILED = "101300202";//鉴权失败
    public static final String EXCEPTION_AUTH_PARAMS_ERROR = "101300202";//鉴权失败参数错误
    public static final String EXCEPTION_GET_WECHAT_QRCODE_ERROR = "101300203";//获取微信二维码失败
    public static final String EXCEPTION_CONNECT_SERVER_ERROR ="101200402";//鉴权成功，无法连接上服务器（socket连接失败）


    public static final String EXCEPTION_DETAIL_MEDIA_ID_ERROR = "10031011";//媒资详情传入参数有误
    public static final String EXCEPTION_DETAIL_MEDIA_INFO_ERROR = "10031001";//媒资详情获取失败
    public static final String EXCEPTION_DETAIL_MEDIA_CP_ID_ERROR = "103301503";//获取cmsid失败
    public static final String EXCEPTION_DETAIL_MEDIA_COLLECT_QUERY_ERROR = "103301504";//获取收藏状态失败
    public static final String EXCEPTION_DETAIL_MEDIA_COLLECT_INSERT_ERROR = "102301505";//收藏失败
    public static final String EXCEPTION_DETAIL_MEDIA_COLLECT_DELETE_ERROR = "10031006";//取消收藏失败
    public static final String EXCEPTION_DETAIL_MEDIA_INDEX_ERROR = "10031003";//媒资分集剧集获取失败或为空
    public static final String EXCEPTION_DETAIL_MEDIA_AUTH_ERROR = "10031004";//计费鉴权失败
    public static final String EXCEPTION_DETAIL_MEDIA_PLAY_LIST_ERROR = "102301509";//获取播放列表失败

    public static final String EXCEPTION_SPECIAL_ID_ERROR = "101301001";//专题播放详情ID错误
    public static final String EXCEPTION_SPECIAL_ONLINE_ERROR = "101301002";//专题播放详情获取失败
    public static final String EXCEPTION_SPECIAL_ITEM_LIST_ERROR = "101301003";//专题播放详情获取失败

    public static final String EXCEPTION_INTERFACE_ACCESS_ERROR = "101501401";//接口访问失败

    public static final String EXCEPTION_PRODUCT_LIST_EMPTY = "102300303";//获取产品列表失败
    public static final String EXCEPTION_FILM_OFFLINE = "102301506";//点播已下架
    public static final String EXCEPTION_VIDEO_UNKNOWN = "10031904";//无法播放
    public static final String EXCEPTION_VIDEO_URL_EMPTY = "10031905";//地址出错
    public static final String EXCEPTION_GET_URL_FAILED = "10031901";//获取播放地址为空
    public static final String EXCEPTION_CMS_ERROR = "10031902";//cms播放异常
    public static final String EXCEPTION_PLAY_AUTH_FAILED = "10031903";//计费鉴权失败
    public static final String EXCEPTION_GET_ASSET_ERROR = "101300609";//获取资产失败
    public static final String EXCEPTION_GET_CHANNEL_ERROR = "101300610";//获取频道地址失败
    public static final String EXCEPTION_NO_CATEGORY = "101300608";//未获取到品类

    public static final String EXCEPTION_NET_OPTIMIZE_ERROR = "101301404";//优选访问失败

    public static final String EXCEPTION_ACCOUNT_INVALID = "102301601";//帐号失效

    public static final String EXCEPTION_GET_VIDEO_LIST_ERROR = "101501403";//获取分集列表失败
    public static final String EXCEPTION_GET_MORE_VIDEO_ERROR = "101501404";//获取海报墙下媒资列表失败

    public static final String EXCEPTION_GET_PLAY_BILL_ERROR = "101300604";//播单获取失败

    public static final String EXCEPTION_GET_PLAYBILL_RECOM_ERROR = "103300806";//获取直播播单推荐失败
    public static final String EXCEPTION_GET_VOD_RECOM_ERROR = "103301405";//获取点播推荐失败

    public static final String EXCEPTION_SEARCH_ERROR = "10031701";//搜索失败
    public static final String EXCEPTION_HOT_WORD_ERROR = "10031702";//获取热播词列表失败
    public static final String EXCEPTION_SEARCH_RANGE_ERROR = "10031703";//获取筛选项列表失败
    public static final String EXCEPTION_SEARCH_ACTOR_ERROR = "10031704";//获取演员列表失败
    public static final String EXCEPTION_SEARCH_RECOMMEN_ERROR = "10031705";//获取热播推荐列表失败

    public static final String EXCEPTION_PLAYER_BUFFER_TIMEOUT = "101400402";//播放器缓存超时

    public static final String EXCEPTION_NETWORK_DISCONNECTED ="10010101";//网络已断开连接
    public static final String EXCEPTION_AUTH_MAC_FAILED ="101100203";//mac鉴权失败
    public static final String EXCEPTION_AUTH_IP_LIMITED ="101100204";//IP鉴权失败
    public static final String EXCEPTION_OFFLINE = "10030102";//设备已下线,请重试

    public static final String EXCEPTION_AUTO_LOGIN_ERROR = "10030302";//自动登陆失败
    public static final String EXCEPTION_LOGIN_ERROR = "10030301";//登陆失败

    public static final String EXCEPTION_RESET_PASSWORD_ERROR = "10030401";//重置密码失败

    public static final String EXCEPTION_REGISTER_ERROR = "10030501";//注册失败

    public static final String EXCEPTION_PAYMENT_NO_AVAILABLE_PAYMENT_CHANNEL = "10031204";//没有可用的收银台
    public static final String EXCEPTION_PAYMENT_FAIL_TO_FETCH_WECHAT_QRCODE = "10031205";//获取微信二维码失败
    public static final String EXCEPTION_PAYMENT_FAIL_TO_CREATE_ORDER = "10031201"; //创建订单失败
    public static final String EXCEPTION_PAYMENT_TOKEN_OUT_OF_DATE = "10031206"; //token环节过期

    /**
     * Both constants have the same value, so looking up either one returns whatever
     * initExceptionMap registered under EXCEPTION_N1A1_ERROR.
     */
    public static final String EXCEPTION_N1A1_ERROR = "10020201"; //N1A1登陆失败
    public static final String EXCEPTION_N36_ERROR = "10020201"; //N36登陆失败

    public static final String EXCEPTION_VOD_LIST_FAIL_TO_GET_BIND_LABELS = "10020701"; //获取大分类的细分条件（标签）失败
    public static final String EXCEPTION_VOD_LIST_FAIL_TO_GET_VOD_LIST = "10020702"; //获取大分类下的非细分条件时失败
    public static final String EXCEPTION_VOD_LIST_FAIL_TO_GET_CATEGORY_LIST = "10020703"; //获取全部大分类失败
    public static final String EXCEPTION_VOD_LIST_FAIL_TO_GET_VOD_LIST_BY_BIND_LABELS = "10020704";//获取大分类下的细分条件时失败
    /**
     * Maps an error code to a language-resource key for the message text. It stays empty until
     * initExceptionMap runs, and put order matters where two constants share a value, because the
     * later put replaces the earlier one.
     */
    private static final HashMap<String, String> exceptionMap = new HashMap<>();
    /**
     * Maps an error code to the resource key used by getErrorEmoji. It holds fewer codes than
     * exceptionMap, and any code missing here gives an empty string.
     */
    private static final HashMap<String, String> exceptionEmojiMap = new HashMap<>();

    /**
     * Returns the raw resource key with the code in square brackets, without resolving it through
     * App.xulQueryLang. A null, empty or unregistered code comes back unchanged.
     */
    public static final String getErrorInfoWithErrorCode(String errorCode) {
        String result = errorCode;
        // TextUtils.isEmpty is true for both null and "", so neither reaches the map lookup, and
        // the caller gets back exactly what it passed in.
        if (!TextUtils.isEmpty(errorCode)) {
            String info = exceptionMap.get(errorCode);
            if (info != null) {
                // For example, "10031904" gives
                // "#lang/exception/EXCEPTION_VIDEO_UNKNOWN[10031904]" once initExceptionMap has
                // run.
                result = info + String.format("[%s]", errorCode);
            }
        }
        return result;
    }

    /**
     * Resolves a code to display text. A registered code becomes the result of App.xulQueryLang on
     * its resource key, and anything else returns the input itself, so a caller may show a bare
     * code such as "10031703" when no entry exists.
     */
    public static final String getErrorInfo(String errorCode) {
        String result = errorCode;
        if (!TextUtils.isEmpty(errorCode)) {
            String info = exceptionMap.get(errorCode);
            if (info != null) {
                // The second argument is an empty string, and the result is returned as is without
                // any check or fallback to the code.
                result = App.xulQueryLang(info, "");
            }
        }
        return result;
    }

    /**
     * Unlike the two methods above, falls back to "" rather than the input. So a null, empty or
     * unregistered code always yields an empty string, which callers can test to decide whether to
     * show anything.
     */
    public static final String getErrorEmoji(String errorCode) {
        String result = "";
        if (!TextUtils.isEmpty(errorCode)) {
            String info = exceptionEmojiMap.get(errorCode);
            if (info != null) {
                result = App.xulQueryLang(info, "");
            }
        }
        return result;
    }

    /**
     * Fills both maps; the message map is filled first and the emoji map last. Calling it again
     * puts the same pairs into the same HashMaps, so their contents stay the same.
     */
    public static final void initExceptionMap() {
        exceptionMap.put(ApplicationException.EXCEPTION_CONNECT_SERVER_ERROR, "#lang/exception/EXCEPTION_CONNECT_SERVER_ERROR"); //服务器返回不正确的响应数据
        // The N1A1 code shows the same text as the server-connection code, because both entries
        // point at the EXCEPTION_CONNECT_SERVER_ERROR resource key.
        exceptionMap.put(ApplicationException.EXCEPTION_N1A1_ERROR, "#lang/exception/EXCEPTION_CONNECT_SERVER_ERROR"); //服务器返回不正确的响应数据
        exceptionMap.put(ApplicationException.EXCEPTION_OFFLINE, "#lang/exception/EXCEPTION_OFFLINE"); //idc登陆失败
        exceptionMap.put(ApplicationException.EXCEPTION_LOGIN_ERROR, "#lang/exception/EXCEPTION_LOGIN_ERROR"); //登陆失败
        exceptionMap.put(ApplicationException.EXCEPTION_AUTO_LOGIN_ERROR, "#lang/exception/EXCEPTION_AUTO_LOGIN_ERROR"); //自动登录失败，请检查网络设置
        exceptionMap.put(ApplicationException.EXCEPTION_MAIN_PAGE_DATA_ERROR, "#lang/exception/EXCEPTION_MAIN_PAGE_DATA_ERROR"); //获取首页数据错误，请重新启动
        exceptionMap.put(ApplicationException.EXCEPTION_SYNC_TIME_ERROR, "#lang/exception/EXCEPTION_SYNC_TIME_ERROR"); //与服务器时间同步失败,请检查时间设定
        exceptionMap.put(ApplicationException.EXCEPTION_RESET_PASSWORD_ERROR, "#lang/exception/EXCEPTION_RESET_PASSWORD_ERROR"); //重置密码失败,请检查网络设定
        exceptionMap.put(ApplicationException.EXCEPTION_REGISTER_ERROR, "#lang/exception/EXCEPTION_REGISTER_ERROR"); //注册失败
        // EXCEPTION_AUTH_FAILED and EXCEPTION_AUTH_PARAMS_ERROR share "101300202", so the next put
        // replaces this entry. After setup, that code resolves through
        // "#lang/exception/EXCEPTION_AUTH_PARAMS_ERROR".
        exceptionMap.put(ApplicationException.EXCEPTION_AUTH_FAILED, "#lang/exception/EXCEPTION_AUTH_FAILED");//鉴权失败，请重试
        exceptionMap.put(ApplicationException.EXCEPTION_AUTH_PARAMS_ERROR, "#lang/exception/EXCEPTION_AUTH_PARAMS_ERROR");//鉴权失败参数错误
        exceptionMap.put(ApplicationException.EXCEPTION_GET_WECHAT_QRCODE_ERROR, "#lang/exception/EXCEPTION_GET_WECHAT_QRCODE_ERROR");//获取微信二维码失败

        exceptionMap.put(ApplicationException.EXCEPTION_DETAIL_MEDIA_ID_ERROR, "#lang/exception/EXCEPTION_DETAIL_MEDIA_ID_ERROR");//获取媒资详情失败
        exceptionMap.put(ApplicationException.EXCEPTION_DETAIL_MEDIA_INFO_ERROR, "#lang/exception/EXCEPTION_DETAIL_MEDIA_INFO_ERROR");//获取媒资详情失败
        exceptionMap.put(ApplicationException.EXCEPTION_DETAIL_MEDIA_CP_ID_ERROR, "#lang/exception/EXCEPTION_DETAIL_MEDIA_CP_ID_ERROR");//获取媒资详情失败
        exceptionMap.put(ApplicationException.EXCEPTION_DETAIL_MEDIA_COLLECT_QUERY_ERROR, "#lang/exception/EXCEPTION_DETAIL_MEDIA_COLLECT_QUERY_ERROR");//获取收藏状态失败
        exceptionMap.put(ApplicationException.EXCEPTION_DETAIL_MEDIA_COLLECT_INSERT_ERROR, "#lang/exception/EXCEPTION_DETAIL_MEDIA_COLLECT_INSERT_ERROR");//收藏失败
        exceptionMap.put(ApplicationException.EXCEPTION_DETAIL_MEDIA_COLLECT_DELETE_ERROR, "#lang/exception/EXCEPTION_DETAIL_MEDIA_COLLECT_DELETE_ERROR");//取消收藏失败
        exceptionMap.put(ApplicationException.EXCEPTION_DETAIL_MEDIA_INDEX_ERROR, "#lang/exception/EXCEPTION_DETAIL_MEDIA_INDEX_ERROR");//获取剧集失败
        exceptionMap.put(ApplicationException.EXCEPTION_DETAIL_MEDIA_AUTH_ERROR, "#lang/exception/EXCEPTION_DETAIL_MEDIA_AUTH_ERROR");//鉴权失败
        exceptionMap.put(ApplicationException.EXCEPTION_DETAIL_MEDIA_PLAY_LIST_ERROR, "#lang/exception/EXCEPTION_DETAIL_MEDIA_PLAY_LIST_ERROR");//获取播放列表失败

        exceptionMap.put(ApplicationException.EXCEPTION_SPECIAL_ID_ERROR, "#lang/exception/EXCEPTION_SPECIAL_ID_ERROR");//专题播放详情ID错误
        exceptionMap.put(ApplicationException.EXCEPTION_SPECIAL_ONLINE_ERROR, "#lang/exception/EXCEPTION_SPECIAL_ONLINE_ERROR");//专题播放详情获取失败
        exceptionMap.put(ApplicationException.EXCEPTION_SPECIAL_ITEM_LIST_ERROR, "#lang/exception/EXCEPTION_SPECIAL_ITEM_LIST_ERROR");//专题播放详情获取失败

        exceptionMap.put(ApplicationException.EXCEPTION_INTERFACE_ACCESS_ERROR, "#lang/exception/EXCEPTION_INTERFACE_ACCESS_ERROR");//接口访问失败

        exceptionMap.put(ApplicationException.EXCEPTION_VIDEO_UNKNOWN, "#lang/exception/EXCEPTION_VIDEO_UNKNOWN");//无法播放
        exceptionMap.put(ApplicationException.EXCEPTION_VIDEO_URL_EMPTY, "#lang/exception/EXCEPTION_VIDEO_URL_EMPTY");//地址出错
        exceptionMap.put(ApplicationException.EXCEPTION_GET_URL_FAILED, "#lang/exception/EXCEPTION_GET_URL_FAILED");//播放地址为空
        exceptionMap.put(ApplicationException.EXCEPTION_CMS_ERROR, "#lang/exception/EXCEPTION_CMS_ERROR");//CMS
        exceptionMap.put(ApplicationException.EXCEPTION_FILM_OFFLINE, "#lang/exception/EXCEPTION_FILM_OFFLINE");//点播已下架
        exceptionMap.put(ApplicationException.EXCEPTION_PRODUCT_LIST_EMPTY, "#lang/exception/EXCEPTION_PRODUCT_LIST_EMPTY");//获取产品列表失败
        exceptionMap.put(ApplicationException.EXCEPTION_PLAY_AUTH_FAILED, "#lang/exception/EXCEPTION_PLAY_AUTH_FAILED");//自动鉴权失败
        exceptionMap.put(ApplicationException.EXCEPTION_NO_CATEGORY, "#lang/exception/EXCEPTION_NO_CATEGORY");//未获取到品类
        exceptionMap.put(ApplicationException.EXCEPTION_NET_OPTIMIZE_ERROR, "#lang/exception/EXCEPTION_NET_OPTIMIZE_ERROR");//优选失败
        exceptionMap.put(ApplicationException.EXCEPTION_GET_ASSET_ERROR, "#lang/exception/EXCEPTION_GET_ASSET_ERROR");//获取资产失败
        exceptionMap.put(ApplicationException.EXCEPTION_GET_CHANNEL_ERROR, "#lang/exception/EXCEPTION_GET_CHANNEL_ERROR");//获取频道地址失败
        exceptionMap.put(ApplicationException.EXCEPTION_ACCOUNT_INVALID, "#lang/exception/EXCEPTION_ACCOUNT_INVALID");//帐号失效
        exceptionMap.put(ApplicationException.EXCEPTION_GET_VIDEO_LIST_ERROR, "#lang/exception/EXCEPTION_GET_VIDEO_LIST_ERROR");//获取分集列表失败
        exceptionMap.put(ApplicationException.EXCEPTION_GET_MORE_VIDEO_ERROR, "#lang/exception/EXCEPTION_GET_MORE_VIDEO_ERROR");//获取海报墙下媒资列表失败

        exceptionMap.put(ApplicationException.EXCEPTION_GET_PLAY_BILL_ERROR, "#lang/exception/EXCEPTION_GET_PLAY_BILL_ERROR");//播单获取失败

        exceptionMap.put(ApplicationException.EXCEPTION_GET_PLAYBILL_RECOM_ERROR, "#lang/exception/EXCEPTION_GET_PLAYBILL_RECOM_ERROR");//获取直播播单推荐失败
        exceptionMap.put(ApplicationException.EXCEPTION_GET_VOD_RECOM_ERROR, "#lang/exception/EXCEPTION_GET_VOD_RECOM_ERROR");//获取点播推荐失败

        // Only these two search codes are registered. EXCEPTION_SEARCH_RANGE_ERROR,
        // EXCEPTION_SEARCH_ACTOR_ERROR and EXCEPTION_SEARCH_RECOMMEN_ERROR have no entry, so
        // getErrorInfo returns them unchanged.
        exceptionMap.put(ApplicationException.EXCEPTION_SEARCH_ERROR, "#lang/exception/EXCEPTION_SEARCH_ERROR");//搜索失败
        exceptionMap.put(ApplicationException.EXCEPTION_HOT_WORD_ERROR, "#lang/exception/EXCEPTION_HOT_WORD_ERROR");//获取热播词列表失败

        exceptionMap.put(ApplicationException.EXCEPTION_PLAYER_BUFFER_TIMEOUT, "#lang/exception/EXCEPTION_PLAYER_BUFFER_TIMEOUT");//播放器缓存超时
        exceptionMap.put(ApplicationException.EXCEPTION_NETWORK_DISCONNECTED, "#lang/exception/EXCEPTION_NETWORK_DISCONNECTED");//网络已断开链接，请检查网络
        exceptionMap.put(ApplicationException.EXCEPTION_AUTH_MAC_FAILED, "#lang/exception/EXCEPTION_AUTH_MAC_FAILED");//mac鉴权失败
        exceptionMap.put(ApplicationException.EXCEPTION_AUTH_IP_LIMITED, "#lang/exception/EXCEPTION_AUTH_IP_LIMITED");//IP鉴权失败

        //支付中的，错误码
        exceptionMap.put(ApplicationException.EXCEPTION_PAYMENT_NO_AVAILABLE_PAYMENT_CHANNEL, "#lang/exception/EXCEPTION_NO_AVAILABLE_PAYMENT_CHANNEL");//支付中的，SP不支持任何的支付方式
        // From here on, several resource keys do not repeat their constant names (this one keeps
        // PAYMENT_, while the others in this group and the label group drop it). Renaming a
        // constant therefore does not tell you which language key to edit.
        exceptionMap.put(ApplicationException.EXCEPTION_PAYMENT_FAIL_TO_CREATE_ORDER, "#lang/exception/EXCEPTION_PAYMENT_FAIL_TO_CREATE_ORDER");//支付中的，创建订单失败
        exceptionMap.put(ApplicationException.EXCEPTION_PAYMENT_FAIL_TO_FETCH_WECHAT_QRCODE, "#lang/exception/EXCEPTION_FAIL_TO_FETCH_QRCODE");//支付中的，获取支付二维码失败
        exceptionMap.put(ApplicationException.EXCEPTION_PAYMENT_TOKEN_OUT_OF_DATE, "#lang/exception/EXCEPTION_TOKEN_OUT_OF_DATE");//token环节过期

        exceptionMap.put(ApplicationException.EXCEPTION_VOD_LIST_FAIL_TO_GET_BIND_LABELS, "#lang/exception/EXCEPTION_FAIL_TO_GET_BIND_LABELS");//无法获取大分类的细分条件的，错误码
        exceptionMap.put(ApplicationException.EXCEPTION_VOD_LIST_FAIL_TO_GET_VOD_LIST_BY_BIND_LABELS, "#lang/exception/EXCEPTION_FAIL_TO_GET_VOD_LIST_BY_BIND_LABELS");//无法获取大分类下的细分条件时的，错误码
        exceptionMap.put(ApplicationException.EXCEPTION_VOD_LIST_FAIL_TO_GET_VOD_LIST, "#lang/exception/EXCEPTION_FAIL_TO_GET_VOD_LIST");//无法获取大分类下的非细分条件时的，错误码
        exceptionMap.put(ApplicationException.EXCEPTION_VOD_LIST_FAIL_TO_GET_CATEGORY_LIST, "#lang/exception/EXCEPTION_FAIL_TO_GET_CATEGORY_LIST");//无法获取所有大分类的，错误码
        exceptionMap.put(ApplicationException.EXCEPTION_MAIN_PAGE_NO_DATA, "#lang/exception/EXCEPTION_MAIN_PAGE_NO_DATA");//获取首页数据错误，请重新启动

        // Filling the emoji map from here means one public call sets up both maps;
        // initExceptionEmojiMap is private and has no other caller in this class.
        initExceptionEmojiMap();
    }

    /**
     * Registers a subset of the codes. Only codes put here give a non-empty result from
     * getErrorEmoji.
     */
    private static final void initExceptionEmojiMap(){
        exceptionEmojiMap.put(ApplicationException.EXCEPTION_NETWORK_DISCONNECTED, "#lang/exceptionEmoji/EXCEPTION_EMOJI_NETWORK_ERROR");//网络已断开链接，请检查网络

        // The server-connection code and the three playback codes below all share the WAITING key,
        // so they show the same emoji resource.
        exceptionEmojiMap.put(ApplicationException.EXCEPTION_CONNECT_SERVER_ERROR, "#lang/exceptionEmoji/EXCEPTION_EMOJI_WAITING");

        exceptionEmojiMap.put(ApplicationException.EXCEPTION_GET_URL_FAILED, "#lang/exceptionEmoji/EXCEPTION_EMOJI_WAITING");//播放地址为空
        exceptionEmojiMap.put(ApplicationException.EXCEPTION_CMS_ERROR, "#lang/exceptionEmoji/EXCEPTION_EMOJI_WAITING");//CMS
        exceptionEmojiMap.put(ApplicationException.EXCEPTION_PLAY_AUTH_FAILED, "#lang/exceptionEmoji/EXCEPTION_EMOJI_WAITING");//自动鉴权失败


        exceptionEmojiMap.put(ApplicationException.EXCEPTION_NET_OPTIMIZE_ERROR, "#lang/exceptionEmoji/EXCEPTION_EMOJI_NETWORK_ERROR");//优选失败
        // Codes can share one resource key. This one uses POWEROFF, the network-style codes around
        // it use NETWORK_ERROR, and the account code below uses ARREARAGE.
        exceptionEmojiMap.put(ApplicationException.EXCEPTION_VIDEO_UNKNOWN, "#lang/exceptionEmoji/EXCEPTION_EMOJI_POWEROFF");//无法播放
        exceptionEmojiMap.put(ApplicationException.EXCEPTION_PLAYER_BUFFER_TIMEOUT, "#lang/exceptionEmoji/EXCEPTION_EMOJI_NETWORK_ERROR");//播放器缓存超时

        exceptionEmojiMap.put(ApplicationException.EXCEPTION_INTERFACE_ACCESS_ERROR, "#lang/exceptionEmoji/EXCEPTION_EMOJI_NETWORK_ERROR");//接口访问失败
        exceptionEmojiMap.put(ApplicationException.EXCEPTION_ACCOUNT_INVALID, "#lang/exceptionEmoji/EXCEPTION_EMOJI_ARREARAGE");//接口访问失败（欠费）

        // The payment entries use the same "#lang/exception/" keys that exceptionMap holds for
        // these codes. So for these codes getErrorEmoji resolves the same key, and returns the
        // same text, as getErrorInfo.
        exceptionEmojiMap.put(ApplicationException.EXCEPTION_PAYMENT_NO_AVAILABLE_PAYMENT_CHANNEL, "#lang/exception/EXCEPTION_NO_AVAILABLE_PAYMENT_CHANNEL");//支付中的，SP不支持任何的支付方式
        exceptionEmojiMap.put(ApplicationException.EXCEPTION_PAYMENT_FAIL_TO_CREATE_ORDER, "#lang/exception/EXCEPTION_PAYMENT_FAIL_TO_CREATE_ORDER");//支付中的，创建订单失败
        exceptionEmojiMap.put(ApplicationException.EXCEPTION_PAYMENT_FAIL_TO_FETCH_WECHAT_QRCODE, "#lang/exception/EXCEPTION_FAIL_TO_FETCH_QRCODE");//支付中的，获取支付二维码失败
        exceptionEmojiMap.put(ApplicationException.EXCEPTION_PAYMENT_TOKEN_OUT_OF_DATE, "#lang/exception/EXCEPTION_TOKEN_OUT_OF_DATE");//token环节过期


        // The VOD-list and main-page-no-data entries also reuse exceptionMap's keys. A change to
        // one of these message keys in exceptionMap must also be made here for the two lookups to
        // match.
        exceptionEmojiMap.put(ApplicationException.EXCEPTION_VOD_LIST_FAIL_TO_GET_BIND_LABELS,"#lang/exception/EXCEPTION_FAIL_TO_GET_BIND_LABELS");//无法获取大分类的细分条件的，错误码
        exceptionEmojiMap.put(ApplicationException.EXCEPTION_VOD_LIST_FAIL_TO_GET_VOD_LIST_BY_BIND_LABELS,"#lang/exception/EXCEPTION_FAIL_TO_GET_VOD_LIST_BY_BIND_LABELS");//无法获取大分类下的细分条件时的，错误码
        exceptionEmojiMap.put(ApplicationException.EXCEPTION_VOD_LIST_FAIL_TO_GET_VOD_LIST,"#lang/exception/EXCEPTION_FAIL_TO_GET_VOD_LIST");//无法获取大分类下的非细分条件时的，错误码
        exceptionEmojiMap.put(ApplicationException.EXCEPTION_VOD_LIST_FAIL_TO_GET_CATEGORY_LIST,"#lang/exception/EXCEPTION_FAIL_TO_GET_CATEGORY_LIST");//无法获取所有大分类的，错误码
        exceptionEmojiMap.put(ApplicationException.EXCEPTION_MAIN_PAGE_NO_DATA,"#lang/exception/EXCEPTION_MAIN_PAGE_NO_DATA");//获取首页数据错误，请重新启动
    }
}
