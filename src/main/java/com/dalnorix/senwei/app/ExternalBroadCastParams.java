package com.dalnorix.senwei.app;

public class ExternalBroadCastParams {

    /**
     * @用途 接收页面跳转的参数
     * @参数 EXT_CMD
     */
    public static String ENTRANCE = "external_entrance";
    /**
     * Action name for jump requests coming from outside the app.
     */
    public static String EXTERNAL_ACTION = "com.dalnorix.external";

    /**
     * @用途 接收页面跳转的参数
     * @参数 EXT_CMD
     */
    public static String EXT_CMD = "ext_cmd";

    /**
     * @用途 跳转到搜索页面
     */
    public static String OPEN_SEARCH_PAGE = "m_open_search_page";

    /**
     * @用途 跳转到频道页面
     */
    public static String OPEN_CHANNELS_PAGE = "m_open_channels_page";

    /**
     * @用途 跳转到视频详情页面
     */
    public static String OPEN_VIDEO_DETAIL_PAGE = "m_open_detail_page";

    /**
     * @用途 跳转到历史播放页面
     */
    public static String OPEN_HISTORY_PAGE = "m_open_history_page";
}
