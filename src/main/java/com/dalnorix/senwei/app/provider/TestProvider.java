/*
 * Defines the base data provider that turns a clause into a data operation, along with the shared
 * string vocabulary that clauses and cache entries use. The DP_, DK_, DKV_ and DF_ constants hold
 * provider names, keys, key values and function names. The CACHE_ constants are built from those
 * strings when the class is initialised. execClause reads the clause's verb code and hands the
 * clause to one of five hooks. Every hook returns null here, so a subclass supplies real behaviour
 * by overriding them. Static helpers create HTTP tasks by API id and post message-center events,
 * with or without a data payload.
 */
package com.dalnorix.senwei.app.provider;

import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataProvider;
import com.dalnorix.xulapp.model.XulDataServiceContext;

/**
 * The class is not abstract, so a plain instance works but answers every clause with null. Because
 * execClause only routes, a subclass changes results by overriding the exec*Clause hooks rather
 * than execClause.
 */
public class TestProvider extends XulDataProvider {

    /**
     * Provider name strings. These fields are static but not final, so any code can reassign them.
     * The CACHE_ keys further down copy the values these fields hold at class initialisation and
     * would not pick up a later change.
     */
    public static String DP_STARTUP = "startup";
    public static String DP_RECOMMENDATION = "recommendation";
    public static String DP_USERINFO = "user-info";
    public static String DP_PURCHASE = "purchase";
    public static String DP_COUPONCARD = "couponcard";
    public static String DP_NEWUSERCENTERPROVIDER = "newusercenter";
    public static String DP_USER_PRIVATE_DATA = "user-private-data";

    public static String DP_CATALOGS = "catalogs";
    public static String DP_MEDIAINFO = "media-info";
    public static String DP_TAGS = "tags";
    public static String DP_SEARCH = "search";

    public static String DP_SETTINGS = "settings";
    public static String DP_MESSAGE = "message";
    public static String DP_WEATHER = "weather";
    public static String DP_SYSTEM_INFO = "system-info";
    public static String DP_UPGRADE = "upgrade";

    public static String DP_MEDIA_COLLECT = "media-collect";

    public static String DP_MEDIA_PLAY_AUTH = "media-play-auth";
    public static String DP_MEDIA_INDEX = "media-index";
    public static String DP_SPECIAL = "special";

    public static String DP_BACKGROUND = "background";
    public static String DP_TEST_SPEED = "test-speed";
    public static String DP_FEEDBACK = "feedback";
    public static String DP_FAQ = "faq";
    public static String DP_SAFE_CERTIFICATE = "safe-certificate";

    public static String DP_CHANNEL_COLLECT = "channel-collect";

    public static String DP_EVENT_TYPE = "event-type";
    /**
     * Every event-type value in this group begins with '@', while the DP_EVENT_TYPE key above does
     * not. Lookups compare the exact text, prefix included.
     */
    public static String DP_APP_START_EVENT_AD = "@app-start-event-ad";
    public static String DP_APP_EXIT_EVENT_AD = "@app-exit-event-ad";
    public static String DP_SYS_START_EVENT_AD = "@sys-start-event-ad";
    public static String DP_SYS_EXIT_EVENT_AD = "@sys-exit-event-ad";
    public static String DP_PLAYER_EXIT_EVENT_AD = "@player-exit-event-ad";

    public static String DP_USER_AGENT = "user-agent";
    /**
     * The agent values share the '@' prefix with the event values above. They are distinct strings
     * only because their names after the prefix differ.
     */
    public static String DP_STB_AGENT = "@stb";
    public static String DP_PC_AGENT = "@pc";
    public static String DP_PHONE_AGENT = "@phone";
    public static String DP_PAD_AGENT = "@pad";

    public static String DP_GET_AD_INFO = "get-ad-info";
    public static String DP_EVENT_AD = "event-ad";
    public static String DP_PLAYER_AD = "player-ad";

    public static String DK_AD_POS_ID = "ad-pos-id";

    public static String DK_FETCH_SUB_ITEM_DATA = "fetch-sub-item-data";

    /**
     * The DK_ key strings mix hyphens, underscores and camel case. For example, DK_MEDIA_ID is
     * "media-id", but DK_MEDIAASSET_ID is "media_assets_id". Each must be sent or compared exactly
     * as written.
     */
    public static String DK_KEY = "key";
    /**
     * DK_CAT holds the same text, "category", as DKV_FILTER_CAT. Equal strings compare equal, so a
     * check against one also matches the other.
     */
    public static String DK_CAT = "category";
    public static String DK_PRODUCT_ID = "productId";
    public static String DK_VIDEO_TYPE = "video_type";
    public static String DK_SORT_TYPE = "sort_type";
    public static String DK_ITEMS_PER_PAGE = "items_per_page";
    public static String DK_CUR_REQ_PAGE = "current_request_page";
    /**
     * DK_BIND_LABELS and DKV_FILTER_BIND_LABELS both hold "bind_labels". Editing one of them does
     * not change the other.
     */
    public static String DK_BIND_LABELS = "bind_labels";

    /**
     * Category values in this group all start with '@'. This keeps them textually apart from plain
     * category ids that share the same key.
     */
    public static String DKV_CAT_SERVICE = "@service";
    public static String DKV_CAT_DEFAULT = "@default";
    public static String DKV_CAT_HOTWORDS = "@hotwords";
    public static String DKV_SEARCH_ACTOR = "@searchactor";
    public static String DKV_CAT_CPPIC = "@cppic";
    public static String DKV_CAT_CURRENT_PLAYBILL = "@current_playbill";
    //推荐
    public static String DK_TEMPLATE = "template";
    /**
     * Key whose values are the DKV_TYPE_ strings below. Several of those values also form the
     * second part of the CACHE_ keys.
     */
    public static String DK_TYPE = "type";

    public static String DKV_TYPE_MAINPAGE = "@mainpage";
    public static String DKV_TYPE_TEMPLATE = "@template";
    public static String DKV_TYPE_CP_TOP = "@cp-top3";
    public static String DKV_TYPE_CP = "@cp";
    public static String DKV_TYPE_MAINPAGE_TOOLS = "@mainpage-tools";
    public static String DKV_TYPE_TH_MAINPAGE_TOOLS = "@th_mainpage-tools";
    public static String DKV_TYPE_MAINPAGE_MENU = "@mainpage-menu";
    public static String DKV_TYPE_MAINPAGE_MENU_FOR_OLD = "@mainpage-menu-old";
    public static String DKV_TYPE_SEARCHPAGE_SEARCH_RANGE = "@searchpage-search-range";
    public static String DKV_TYPE_USERCENTER_MENU = "@usercenter-menu";
    public static String DKV_TYPE_SERVICE_FAQ = "@service-faq";

    public static String DKV_TYPE_MEDIA = "@media";
    public static String DKV_TYPE_USER = "@user";
    public static String DKV_TYPE_FAVORITES = "@favorites";
    public static String DKV_TYPE_HISTORY = "@history";
    public static String DKV_TYPE_UNSUBSCRIBE = "@unsubscribe";
    public static String DKV_TYPE_FOLLOWS = "@follows";
    public static String DKV_TYPE_APPOINTMENTS = "@appointments";
    public static String DKV_TYPE_PLAYLIST = "@playlist";
    public static String DKV_TYPE_PRODUCT = "@product";
    public static String DKV_TYPE_PRICETAG = "@pricetag";
    public static String DKV_TYPE_CHANNEL = "@channel";

    public static String DKV_TYPE_BACKGROUND_TOPIC = "@background-topic";
    public static String DKV_TYPE_BACKGROUND_SCREENSAVER = "@background-screensaver";
    public static String DKV_TYPE_BACKGROUND_WEATHER = "@background-weather";

    public static String DKV_TYPE_VIDEO_INFO_V3 = "@video-info-v3";
    public static String DKV_TYPE_VIDEO_INFO = "@video-info";
    public static String DKV_TYPE_QRCODE = "@qr-code";
    public static String DKV_QRCODE_TYPE = "@qr-code-type";
    public static String DKV_QRCODE_TYPE_WEIXIN = "@code-weixin";
    public static String DKV_QRCODE_TYPE_PHONE = "@code-phone";

    public static String DKV_TYPE_CHANNEL_COLLECT = "@channel_collect";
    public static String DKV_TYPE_CHANNEL_OFTEN = "@channel_often";
    public static String DKV_TYPE_CHANNEL_BOOKED = "@channel_booked";



    /**
     * The filter values carry no '@' prefix, unlike most DKV_ strings. A comparison that expects
     * the prefix would not match them.
     */
    public static String DK_FILTER = "filter";
    public static String DKV_FILTER_AUTO = "auto";
    public static String DKV_FILTER_CAT = "category";
    public static String DKV_FILTER_BIND_LABELS = "bind_labels";
    public static String DKV_FILTER_FETCH_VIDEO_LIST_BY_BIND_LABELS = "fetch_video_list_by_bind_labels";
    public static String DKV_FILTER_MEDIA = "media";
    public static String DKV_FILTER_ALL = "all";

    /**
     * These two values have no '@' either. They serve as the second part of CACHE_CP_LIST and
     * CACHE_CP_CURRENT, each paired with DKV_TYPE_CP.
     */
    public static String DKV_TYPE_CP_LIST = "cp_list";
    public static String DKV_TYPE_CP_CURRENT = "cp_current";
    public static String DK_ACTION = "action";
    public static String DKV_ACT_LIST = "@act-list";

    public static String DKV_ACT_PURCHASE = "@act-create-order";
    public static String DKV_ACT_PURCHASE_BY_WECHAT = "@act-create-order-by-wechat";
    public static String DKV_ACT_QUERY_ORDER_STATE = "@act-query-order";
    public static String DKV_ACT_PURCHASE_QUERY_PAY_STATE = "@act-query-pay-state";
    public static String DKV_ACT_QUERY_WECHAT_QRCODE = "@act-query-wechat-qrcode";
    public static String DKV_ACT_STOP_QUERY_PAY_STATE = "@act-stop-query-pay-state";
    public static String DKV_ACT_QUERY_LOGIN_STATE = "@act-login-state";

    public static String DKV_ACT_GET_WEATHER = "@act-get-weather";

    public static String DKV_ACT_AUTH_PLAY = "@act-auth-play";
    public static String DKV_ACT_APPLY_PLAY = "@act-apply-play";
    public static String DKV_ACT_APPLY_PREVIEW_PLAY = "@act-apply-preview-play";
    public static String DKV_ACT_SPECIAL_ITEM_LIST = "@act-special-item-list";
    public static String DKV_ACT_SPECIAL_ONLINE = "@act-special-online";
    public static String DKV_ACT_GET_PLAYBILL_RECOM = "@act-get-play-recom";

    public static String DKV_ACT_GET_FEEDBACK = "@act-get-feedback";
    public static String DKV_ACT_POST_FEEDBACK = "@act-post-feedback";
    public static String DKV_ACT_GET_FAQ = "@act-get-faq";
    public static String DKV_ACT_CHECK_ROM = "@act-check-rom";
    public static String DKV_ACT_CHECK_SIGN = "@act-check-sign";
    public static String DKV_ACT_SYNC_RECORD = "@sync_records";//for 同步接口

    /**
     * Identifier keys used alongside the DK_ACTION values. Hyphens and underscores are mixed here
     * as well, as in DK_MEDIAASSET_ID.
     */
    public static String DK_MEDIA_ID = "media-id";
    public static String DK_MEDIAASSET_ID = "media_assets_id";
    public static String DK_MEDIA_NAME = "media-name";
    public static String DK_CATEGORY_ID = "category-id";
    public static String DK_RESOLUTION = "resolution";
    public static String DK_COLLECT_ID = "collect-id";
    public static String DK_SPECIAL_ID = "special-id";

    public static String DK_LIVE_OFFSET = "live-offset";
    public static String DK_BREAK_POINT = "break-point";

    public static String DK_RECORD_ID = "record_id";

    public static String DK_CELL_PHONE = "cell-phone";
    public static String DK_PRO_ID = "pro-id";
    public static String DK_PRO_NAME = "pro-name";
    public static String DK_OLD_CELL_PHONE = "old-cell-phone";
    public static String DK_CP_ID = "cp_id";
    public static String DK_PLATFORM_TYPE = "platform_type";
    public static String DK_VERIFY_CODE = "verify-code";
    public static String DK_USER_PASS = "password";
    public static String DK_USER_ID = "user-id";
    public static String DK_USER_LOGIN_TYPE = "login-type";
    public static String DK_USER_FROM = "user-from";
    public static String DK_THIRD_AUTH_CODE = "third-app-code";
    public static String DK_PLAYBILL_RANGE = "playbill-range";
    public static String DK_AREA_CODE = "area_code";
    public static String DK_FEEDBACK_ID = "question_id";

    /**
     * Function name strings. None of them carries the '@' prefix. DF_USER_EXIST and
     * DF_RESET_PASSWORD use underscores where the rest use hyphens.
     */
    public static String DF_RECOVER_USER_PASSWORD = "recover-user-password";
    public static String DF_USER_REGISTER = "register-by-telephone";
    public static String DF_USER_MODIFY = "modify-telephone";
    public static String DF_VERIFY_TELEPHONE = "verify-telephone";
    public static String DF_GET_VERIFY_CODE = "get-verify-code";
    public static String DF_CHANGE_PASSWORD = "change-password";
    public static String DF_LOGIN = "login";
    public static String DF_USER_EXIST = "user_exist";
    public static String DF_RESET_PASSWORD = "reset_password";
    public static String DF_TICKET_LOGIN = "ticket-login";
    public static String DF_LOGOUT = "logout";
    /**
     * This is a DK_ key despite sitting among the DF_ names. Its value uses underscores.
     */
    public static String DK_MEDIA_GROUP_PAGE_SIZE = "media_group_page_size";



    /**
     * Each cache key is computed once, when the class is initialised, by passing a comma separator
     * and the parts to XulUtils.join. Static fields initialise in source order, so the DP_ and
     * DKV_ values declared above are already set at that point. For example, this key combines
     * DP_RECOMMENDATION with DKV_TYPE_MAINPAGE.
     */
    public static final String CACHE_RECOMMENDATION_MAIN_PAGE = XulUtils.join(",", DP_RECOMMENDATION, DKV_TYPE_MAINPAGE);
    public static final String CACHE_SETTINGS_MAIN_PAGE_MENU = XulUtils.join(",", DP_SETTINGS, DKV_TYPE_MAINPAGE_MENU);
    public static final String CACHE_SETTINGS_MAIN_PAGE_TOOLS = XulUtils.join(",", DP_SETTINGS, DKV_TYPE_MAINPAGE_TOOLS);
    public static final String CACHE_SETTINGS_FAQ = XulUtils.join(",", DP_SETTINGS, DKV_TYPE_SERVICE_FAQ);
    public static final String CACHE_CATALOGS_SERVICE = XulUtils.join(",", DP_CATALOGS, DKV_CAT_SERVICE);
    public static final String CACHE_USERCENTER_PAGE_MENU = XulUtils.join(",", DP_SETTINGS, DKV_TYPE_USERCENTER_MENU);
    /**
     * Only one part, DP_RECOMMENDATION, is passed here, so this prefix is built from the provider
     * name alone.
     */
    public static final String CACHE_TEMPLATE_PREFIX = XulUtils.join(",", DP_RECOMMENDATION);
    /**
     * Unlike most cache keys, this one starts from DKV_TYPE_CP_TOP rather than a DP_ name. The
     * second part is the literal suffix in the call, not a constant.
     */
    public static final String CACHE_IQY_TOP_CHART = XulUtils.join(",", DKV_TYPE_CP_TOP, "IQY");
    public static final String CACHE_MGTV_TOP_CHART = XulUtils.join(",", DKV_TYPE_CP_TOP, "MGTV");

    public static final String CACHE_TH_MAIN_PAGE_FUNCTION = XulUtils.join(",", DP_SETTINGS, DKV_TYPE_TH_MAINPAGE_TOOLS);
    /**
     * Both CP cache keys start from DKV_TYPE_CP. They differ only by their second part,
     * DKV_TYPE_CP_LIST or DKV_TYPE_CP_CURRENT.
     */
    public static final String CACHE_CP_LIST = XulUtils.join(",", DKV_TYPE_CP, DKV_TYPE_CP_LIST);
    public static final String CACHE_CP_CURRENT = XulUtils.join(",", DKV_TYPE_CP, DKV_TYPE_CP_CURRENT);
    public static final String CACHE_MAIN_MENU_FOR_OLD = XulUtils.join(",", DP_SETTINGS, DKV_TYPE_MAINPAGE_MENU_FOR_OLD);
    public static final String CACHE_SEARCH_RANGE = XulUtils.join(",", DP_SETTINGS, DKV_TYPE_SEARCHPAGE_SEARCH_RANGE);


    /**
     * getClass() resolves at run time, so in a subclass instance TAG holds that subclass's simple
     * name, not "TestProvider".
     */
    protected final String TAG = getClass().getSimpleName(); // for log

    @Override
    public XulDataOperation execClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        // The verb is compared as an exact integer. A value that is a combination of codes, such
        // as 3, matches no case.
        int action = clauseInfo.getVerb();
        XulDataOperation operation;
        // verb codes: 1 query, 2 delete, 4 update, 8 insert, 16 invoke
        switch (action) {
            case 2:
                operation = execDeleteClause(ctx, clauseInfo);
                break;
            case 4:
                operation = execUpdateClause(ctx, clauseInfo);
                break;
            case 8:
                operation = execInsertClause(ctx, clauseInfo);
                break;
            case 1:
                operation = execQueryClause(ctx, clauseInfo);
                break;
            case 16:
                // The function name is taken from the clause here and passed separately, so an
                // invoke override can branch on func directly. It still receives the full clause
                // for its arguments.
                operation = execInvokeClause(ctx, clauseInfo.getFunc(), clauseInfo);
                break;
            default:
                // Any verb outside the five codes produces no operation, and no exception is
                // thrown.
                operation = null;
                break;
        }
        return operation;
    }

    /**
     * Invoke hook; returns null until overridden.
     */
    public XulDataOperation execInvokeClause(XulDataServiceContext ctx, String func, XulClauseInfo clauseInfo) throws XulDataException {
        return null;
    }

    /**
     * The context argument is accepted but not used. This overload returns the same kind of task
     * as the one below for the same apiId.
     */
    protected static XulHttpStack.XulHttpTask createApiHttpTask(XulDataServiceContext ctx, String apiId) {
        return XulHttpStack.newTask(apiId);
    }

    /**
     * Creates a new HTTP task for the given API id. Nothing is sent by this call.
     */
    protected static XulHttpStack.XulHttpTask createApiHttpTask(String apiId) {
        return XulHttpStack.newTask(apiId);
    }

    /**
     * Insert hook; returns null until overridden.
     */
    public XulDataOperation execInsertClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        return null;
    }

    /**
     * Delete hook; returns null until overridden.
     */
    public XulDataOperation execDeleteClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        return null;
    }

    /**
     * Update hook; returns null until overridden.
     */
    public XulDataOperation execUpdateClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        return null;
    }

    /**
     * Query hook; returns null until overridden.
     */
    public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        return null;
    }

    /**
     * Posts a message whose tag is the event code and which carries no data.
     */
    protected static void notifyEvent(int event) {
        XulMessageCenter.buildMessage().setTag(event).post();
    }

    /**
     * Same as the single-argument form, but attaches dataNode to the message before posting.
     */
    protected static void notifyEvent(int event, Object dataNode) {
        XulMessageCenter.buildMessage().setTag(event).setData(dataNode).post();
    }
}
