/*
 * String keys naming prefetch kinds; UiActionPrefetchClient passes the video-list switch key to a
 * behavior's doPrefetch through Tools.
 */
package com.dalnorix.senwei.app.prefetch;

public class PrefetchTypes {
    public static final String PREFETCH_UI_ACTION = "prefetch-uiAction";

    /**
     * 视频列表预加载-切换节目列表(点击分类时)
     */
    public static final String PREFETCH_VIDEO_LIST_SWITCH_VIDEO_LIST = "prefetch-VideoList-switchVideoList";

    /**
     * 视频列表预加载-打开影片详情页
     */
    public static final String PREFETCH_VIDEO_LIST_OPEN_DETAIL = "prefetch-VideoList-openDetail";
}
