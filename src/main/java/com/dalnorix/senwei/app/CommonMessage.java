/*
 * Integer tags for messages posted through the message center. Most tags are a category plus a
 * small offset, where each category is a multiple of `EVENT_CAT_BASE` (0x00100000); others are
 * plain values in the 0x1000 range with no category. Synchronized static methods hand out further
 * message ids and categories from two shared counters.
 */
package com.dalnorix.senwei.app;

public class CommonMessage {
    /**
     * Category step. For example, `CAT_ACTIVITY` = 2 × 0x00100000 = 0x00200000 and
     * `CAT_PLAYER_DATA` = 0x00600000. An offset must stay below 0x00100000, or the tag lands in
     * the next category.
     */
    private static final int EVENT_CAT_BASE = 0x00100000;
    private static final int EVENT_ID_BASE = 0x00004000;
    /**
     * Counter behind both message-id generators. It starts at 0x4000, so the first generated id is
     * 0x4001.
     */
    private static volatile int _currentBaseMsgId = EVENT_ID_BASE;
    /**
     * Category counter. It starts at 0x02000000 (32 steps), so the first generated category is
     * 0x02100000.
     */
    private static volatile int _currentCatBase = 0x02000000;

    /**
     * The multipliers are declared out of order (2, 3, 4, 6, 8, 9, 5, 128, 7); check the numbers,
     * not the position, when adding a category.
     */
    public static final int CAT_ACTIVITY = EVENT_CAT_BASE * 2;
    public static final int CAT_APP_EVENT = EVENT_CAT_BASE * 3;
    public static final int CAT_REPORT_PURCHASE_DATA = EVENT_CAT_BASE * 4;
    public static final int CAT_PLAYER_DATA = EVENT_CAT_BASE * 6;
    public static final int CAT_DETAIL_PAGE = EVENT_CAT_BASE * 8;
    public static final int CAT_ERROR_EVENT = EVENT_CAT_BASE * 9;
    public static final int CAT_SEARCH_EVENT = EVENT_CAT_BASE * 5;
    /**
     * 128 × 0x00100000 = 0x08000000.
     */
    public static final int CAT_ANDROID_SYSTEM = EVENT_CAT_BASE * 128;
    public static final int CAT_MAIN_PAGE_EVENT = EVENT_CAT_BASE * 7;

    //充值页---支付
    public static final int EVENT_REFRESH_TOKEN = 0x1004;
    /**
     * These plain 0x10xx ids have no category bits, and they sit below `EVENT_ID_BASE`, so
     * generated ids, which start above 0x4000, never equal them.
     */
    public static final int EVENT_PURCHASE_PAYING = 0x1005;
    public static final int EVENT_PURCHASE_SUCCESS = 0x1006;
    public static final int EVENT_PURCHASE_FAILED = 0x1007;
    public static final int EVENT_PURCHASE_FAILED_ON_NETWORK_DISCONNECTED = 0x1031;
    public static final int EVENT_ON_USER_REGISER = 0x1012;
    public static final int EVENT_STARTUP_BEGIN = 0x1000;
    public static final int EVENT_USER_LOGIN = 0x1030;
    //更新时间和天气
    public static final int EVENT_UPDATE_WEATHER = 0x1008;
    public static final int EVENT_UPDATE_ONE_SECOND = 0x1009;
    public static final int EVENT_STARTUP_END = 0x1001;
    /**
     * 0x00300000 + 1 = 0x00300001.
     */
    public static final int EVENT_APP_STARTUP = CAT_APP_EVENT + 0x1;
    public static final int EVENT_APP_HEARTBEAT = CAT_APP_EVENT + 0x2;
    /**
     * Written in decimal, unlike the hex values around it.
     */
    public static final int SEND_UPGRADE_MESSAGE = 113109;

    public static final int EVENT_UPDATE_HALF_SECOND = 0x1003;

    //定时器刷新
    public static final int EVENT_PLAYER_UPDATE_TIMER = CAT_PLAYER_DATA + 1;
    public static final int EVENT_PLAYER_NEXT_MEDIA = CAT_PLAYER_DATA + 2;
    public static final int EVENT_PLAYER_PREV_MEDIA = CAT_PLAYER_DATA + 3;
    public static final int EVENT_PLAYER_PLAYLIST_FINISHED = CAT_PLAYER_DATA + 4;
    public static final int EVENT_PLAYER_PROGRAM_BEGIN = CAT_PLAYER_DATA + 5;
    public static final int EVENT_PLAYER_PLAYBILL_HIDE = CAT_PLAYER_DATA + 6;
    public static final int EVENT_PLAYER_LIVE_PROGRAM_UPDATE = CAT_PLAYER_DATA + 7;

    //播放器
    public static final int EVENT_PLAYER_PLAY = CAT_PLAYER_DATA + 8;
    public static final int EVENT_PLAYER_LOAD = CAT_PLAYER_DATA + 9;
    public static final int EVENT_PLAYER_PAUSE = CAT_PLAYER_DATA + 10;
    public static final int EVENT_PLAYER_RESUME = CAT_PLAYER_DATA + 11;
    public static final int EVENT_PLAYER_DRAG = CAT_PLAYER_DATA + 12;
    public static final int EVENT_PLAYER_BUFFER = CAT_PLAYER_DATA + 13;
    public static final int EVENT_PLAYER_STOP = CAT_PLAYER_DATA + 14;
    public static final int EVENT_PLAYER_MD = CAT_PLAYER_DATA + 15;

    /**
     * Playback, live and timeshift each use eight consecutive offsets (16–23, 24–31, 32–39), with
     * MD at the lowest and stop at the highest. Player MD is the exception: it is last, at 15,
     * after play at 8.
     */
    public static final int EVENT_PLAYBACK_PLAY = CAT_PLAYER_DATA + 18;
    public static final int EVENT_PLAYBACK_LOAD = CAT_PLAYER_DATA + 17;
    public static final int EVENT_PLAYBACK_PAUSE = CAT_PLAYER_DATA + 19;
    public static final int EVENT_PLAYBACK_RESUME = CAT_PLAYER_DATA + 20;
    public static final int EVENT_PLAYBACK_DRAG = CAT_PLAYER_DATA + 21;
    public static final int EVENT_PLAYBACK_BUFFER = CAT_PLAYER_DATA + 22;
    public static final int EVENT_PLAYBACK_STOP = CAT_PLAYER_DATA + 23;
    public static final int EVENT_PLAYBACK_MD = CAT_PLAYER_DATA + 16;

    public static final int EVENT_LIVE_MD = CAT_PLAYER_DATA + 24;
    public static final int EVENT_LIVE_PLAY = CAT_PLAYER_DATA + 26;
    public static final int EVENT_LIVE_LOAD = CAT_PLAYER_DATA + 25;
    public static final int EVENT_LIVE_PAUSE = CAT_PLAYER_DATA + 27;
    public static final int EVENT_LIVE_RESUME = CAT_PLAYER_DATA + 28;
    public static final int EVENT_LIVE_DRAG = CAT_PLAYER_DATA + 29;
    public static final int EVENT_LIVE_BUFFER = CAT_PLAYER_DATA + 30;
    public static final int EVENT_LIVE_STOP = CAT_PLAYER_DATA + 31;

    public static final int EVENT_TIMESHIFT_MD = CAT_PLAYER_DATA + 32;
    public static final int EVENT_TIMESHIFT_PLAY = CAT_PLAYER_DATA + 34;
    public static final int EVENT_TIMESHIFT_LOAD = CAT_PLAYER_DATA + 33;
    public static final int EVENT_TIMESHIFT_PAUSE = CAT_PLAYER_DATA + 35;
    public static final int EVENT_TIMESHIFT_RESUME = CAT_PLAYER_DATA + 36;
    public static final int EVENT_TIMESHIFT_DRAG = CAT_PLAYER_DATA + 37;
    public static final int EVENT_TIMESHIFT_BUFFER = CAT_PLAYER_DATA + 38;
    public static final int EVENT_TIMESHIFT_STOP = CAT_PLAYER_DATA + 39;
    public static final int EVENT_PLAYER_MENU_SHOW = CAT_PLAYER_DATA + 40;
    public static final int EVENT_PLAYER_BUY_LOGIC = CAT_PLAYER_DATA + 41;

    /**
     * Offsets 48 to 52 are decimal and are declared out of numeric order.
     */
    public static final int EVENT_PLAYER_REPLAY_AUTH_RESULT = CAT_PLAYER_DATA + 50;
    public static final int EVENT_PLAYER_AD_COMPLETED = CAT_PLAYER_DATA + 48;
    public static final int EVENT_PLAYER_AD_TIMEOUT = CAT_PLAYER_DATA + 49;

    public static final int EVENT_BOOKED_CHECK = CAT_PLAYER_DATA + 51;
    public static final int EVENT_BOOKED_SHOW = CAT_PLAYER_DATA + 52;

    /**
     * 0x35 is 53, one past `EVENT_BOOKED_SHOW` at 52. Decimal and hex offsets in this class must
     * be compared as numbers: 0x40 is 64, and 0x50 is 80.
     */
    public static final int EVENT_ADD_CHANNEL_OFTEN = CAT_PLAYER_DATA + 0x35;
    public static final int EVENT_ADD_CHANNEL_COLLECT = CAT_PLAYER_DATA + 0x36;
    public static final int EVENT_ADD_CHANNEL_COMMON = CAT_PLAYER_DATA + 0x37;
    public static final int EVENT_ADD_CHANNEL_BOOKED = CAT_PLAYER_DATA + 0x41;

    public static final int EVENT_REMOVE_CHANNEL_COLLECT = CAT_PLAYER_DATA + 0x40;
    public static final int EVENT_REMOVE_CHANNEL_COMMON = CAT_PLAYER_DATA + 0x38;
    public static final int EVENT_REMOVE_CHANNEL_BOOKED = CAT_PLAYER_DATA + 0x42;

    public static final int EVENT_UPDATE_PLAYBILL = CAT_PLAYER_DATA + 0x43;
    public static final int EVENT_LOAD_CURRENT_PLAYBILL = CAT_PLAYER_DATA + 0x44;
    public static final int EVENT_PLAYER_CONTROLBAR_HIDE = CAT_PLAYER_DATA + 0x45;
    public static final int EVENT_PLAYER_VOD_DATA_SYNC_LOCAL = CAT_PLAYER_DATA + 0x46;
    public static final int EVENT_PLAYER_VOD_EXIT_SHOW = CAT_PLAYER_DATA + 0x47;
    public static final int EVENT_PLAYER_VOD_PLAYLIST_SHOW = CAT_PLAYER_DATA + 0x48;
    public static final int EVENT_PLAYER_PLAYBACK_PLAYBILL_SHOW = CAT_PLAYER_DATA + 0x49;
    public static final int EVENT_PLAYER_PLAYBACK_PLAYLIST_SHOW = CAT_PLAYER_DATA + 0x50;

    public static final int EVENT_DETAIL_PAGE_PLAY_CLICK = CAT_DETAIL_PAGE + 0x1;
    public static final int EVENT_DETAIL_PAGE_COLLECT_CLICK = CAT_DETAIL_PAGE + 0x2;
    public static final int EVENT_DETAIL_PAGE_BUY_OK = CAT_DETAIL_PAGE + 0x3;
    public static final int EVENT_DETAIL_PAGE_RECOMMEND_CLICK = CAT_DETAIL_PAGE + 0x4;
    public static final int EVENT_DETAIL_PAGE_EXIT = CAT_DETAIL_PAGE + 0x5;

    /**
     * Search offsets start at 0x101, so 0x00500000 + 0x101 = 0x00500101.
     */
    public static final int EVENT_SEARCH_SEARCHED = CAT_SEARCH_EVENT + 0x101;
    public static final int EVENT_SEARCH_RESULT = CAT_SEARCH_EVENT + 0x102;
    public static final int EVENT_SEARCH_HOT_CLICK = CAT_SEARCH_EVENT + 0x103;
    public static final int EVENT_SEARCH_QUERY_NULL = CAT_SEARCH_EVENT + 0x104;

    /**
     * `CommonActivity` posts these tags from its lifecycle methods. The offsets do not follow
     * lifecycle order: started is 6 and paused is 7, after destroyed at 4.
     */
    public static final int EVENT_ACTIVITY_CREATED = CAT_ACTIVITY + 0x01;
    public static final int EVENT_ACTIVITY_RESUMED = CAT_ACTIVITY + 0x02;
    public static final int EVENT_ACTIVITY_STOPPED = CAT_ACTIVITY + 0x03;
    public static final int EVENT_ACTIVITY_DESTROYED = CAT_ACTIVITY + 0x04;
    public static final int EVENT_ACTIVITY_FOCUS_CHANGED = CAT_ACTIVITY + 0x05;
    public static final int EVENT_ACTIVITY_STARTED = CAT_ACTIVITY + 0x06;
    public static final int EVENT_ACTIVITY_PAUSED = CAT_ACTIVITY + 0x07;

    /**
     * Main page offsets 0x34 to 0x37 give 0x00700034 to 0x00700037.
     */
    public static final int EVENT_ACTIVITY_MAIN_PAGE_CLICK = CAT_MAIN_PAGE_EVENT + 0x34;
    public static final int EVENT_ACTIVITY_MAIN_PAGE_LOAD = CAT_MAIN_PAGE_EVENT + 0x35;
    public static final int EVENT_ACTIVITY_VIDEO_LIST_LOAD = CAT_MAIN_PAGE_EVENT + 0x36;
    public static final int EVENT_ACTIVITY_MAIN_PAGE_REFRESH = CAT_MAIN_PAGE_EVENT + 0x37;

    public static final int EVENT_SERVICE_ERROR = CAT_ERROR_EVENT + 0x01;
    public static final int EVENT_SYSTEM_ERROR = CAT_ERROR_EVENT + 0x02;
    public static final int EVENT_CLEAR_START_INFO = CAT_ERROR_EVENT + 0x03;

    /**
     * All the plain 0x10xx ids declared in this class are distinct, and several values in the
     * range, such as 0x100A to 0x100F, are still unused; a new one must not repeat an existing
     * value.
     */
    public static final int EVENT_USER_CHANGED = 0x1002;
    public static final int EVENT_TOKEN_EXPIRED = 0x1023;
    public static final int EVENT_REPORT_SPEED_TEST_DATA = 0x1024;
    public static final int EVENT_USER_ARREARAGE = 0x1025;
    public static final int EVENT_TICKET_DESTROY = 0x1027;
    public static final int EVENT_PAYMENT_RETRY = 0x1028;
    public static final int EVENT_REQUEST_QRCODE_RETRY = 0x1029;
    public static final int EVENT_MESSAGE_QUERY = 0x1026;
    public static final int EVENT_DEVICE_OFFLINE = 0x1020;
    public static final int EVENT_STOP_TEST_SPEED = 0x1021;
    public static final int EVENT_VOD_RECOMMOND_SHOW_CODE = 0x1011;
    public static final int EVENT_RECOMMOND_CLICK_CODE = 0x1010;
    public static final int EVENT_RECORD_CHANGE = 0x1013;
    public static final int EVENT_VOD_MAIN_PAGE_UPDATE = 0x1014;
    public static final int EVENT_OLD_MAIN_PAGE_UPDATE = 0x1015;
    public static final int EVENT_AIR_CONTROL_PLAYER = 0x1016;

    public static final int EVENT_REFRESH_N36_DATA = 0x1017;
    public static final int EVENT_TEST_SPEED_SERVER_FINISH = 0x1018;
    public static final int EVENT_USER_OFFLINE = 0x1019;
    public static final int EVENT_TEST_SPEED_SERVER_START = 0x1022;

    //充值
    public static final int EVENT_REPORT_PURCHASE_OK = CAT_REPORT_PURCHASE_DATA + 0x1;
    public static final int EVENT_REPORT_PURCHASE_EXIT = CAT_REPORT_PURCHASE_DATA + 0x2;
    public static final int EVENT_REPORT_PURCHASE_SUCCESS = CAT_REPORT_PURCHASE_DATA + 0x3;
    public static final int EVENT_REPORT_PURCHASE_START = CAT_REPORT_PURCHASE_DATA + 0x4;
    public static final int EVENT_REPORT_PURCHASE_VIEW = CAT_REPORT_PURCHASE_DATA + 0x5;

    //网络状态
    public static final int EVENT_NETWORK_DISCONNECTED = CAT_ANDROID_SYSTEM + 0x1;
    public static final int EVENT_NETWORK_CONNECTED = CAT_ANDROID_SYSTEM + 0x2;

    //语言改变
    public static final int EVENT_LOCALE_LANG_CHANGED = CAT_APP_EVENT + 0x3;


    /**
     * Pre-increments the shared counter, so successive calls return 0x4001, 0x4002 and so on;
     * `synchronized` keeps concurrent callers from getting the same value.
     */
    public static synchronized int GENERAGE_UNIQUE_MSG_ID() {
        return ++_currentBaseMsgId;
    }

    /**
     * Uses the same counter as the no-argument version and adds the category. For example, with
     * the counter at 0x4000 and `cat` = `CAT_ACTIVITY`, it returns 0x00204001. The no-argument and
     * category versions draw from one sequence, so the low parts of their ids never repeat between
     * them.
     */
    public static synchronized int GENERAGE_UNIQUE_MSG_ID(int cat) {
        return ++_currentBaseMsgId + cat;
    }

    /**
     * Each call adds one step: the first returns 0x02100000 and the second 0x02200000.
     */
    public static synchronized int GENERAGE_UNIQUE_CAT_ID() {
        _currentCatBase += EVENT_CAT_BASE;
        return _currentCatBase;
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            hashCode();
        }
    };
}
