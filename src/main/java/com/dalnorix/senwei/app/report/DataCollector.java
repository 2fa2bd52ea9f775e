/*
 * Subscribes one instance to the app message center and turns each posted app event into a report
 * data node that it sends with reportData(). The events covered are page lifecycle, service
 * errors, startup, clicks, load times, registration, detail page actions, the four player kinds,
 * purchases, searches and speed tests. Most handlers build a fresh node from the message payload,
 * send it and log it, so they share nothing with each other. Page events instead pass through
 * reportPageEvent and a helper that may drop them, service errors reuse one locked node, and
 * player open and stop handlers set and clear the play state that the repeating heartbeat reports.
 * The constructor registers and starts the heartbeat, and release() undoes both.
 */
package com.dalnorix.senwei.app.report;

import com.dalnorix.senwei.app.CommonActivity;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.report.datanode.DetailPageBuyOkDataNode;
import com.dalnorix.senwei.app.report.datanode.DetailPageCollectClickDataNode;
import com.dalnorix.senwei.app.report.datanode.DetailPageExitDataNode;
import com.dalnorix.senwei.app.report.datanode.DetailPagePlayClickDataNode;
import com.dalnorix.senwei.app.report.datanode.DetailPageRecommendClickDataNode;
import com.dalnorix.senwei.app.report.datanode.ErrorDataNode;
import com.dalnorix.senwei.app.report.datanode.HeartbeatDataNode;
import com.dalnorix.senwei.app.report.datanode.MainPageLoadTimeDataNode;
import com.dalnorix.senwei.app.report.datanode.MainPageTopClickDataNode;
import com.dalnorix.senwei.app.report.datanode.OttRegisterDataNode;
import com.dalnorix.senwei.app.report.datanode.PageEventDataNode;
import com.dalnorix.senwei.app.report.datanode.PlayBackDataNode;
import com.dalnorix.senwei.app.report.datanode.PlayBackOpenDataNode;
import com.dalnorix.senwei.app.report.datanode.PlayerDataNode;
import com.dalnorix.senwei.app.report.datanode.PlayerLiveDataNode;
import com.dalnorix.senwei.app.report.datanode.PlayerOpenDataNode;
import com.dalnorix.senwei.app.report.datanode.PlayerTimeShiftDataNode;
import com.dalnorix.senwei.app.report.datanode.PurchaseExitDataNode;
import com.dalnorix.senwei.app.report.datanode.PurchaseOKDataNode;
import com.dalnorix.senwei.app.report.datanode.PurchaseStartDataNode;
import com.dalnorix.senwei.app.report.datanode.PurchaseSuccessDataNode;
import com.dalnorix.senwei.app.report.datanode.PurchaseViewDataNode;
import com.dalnorix.senwei.app.report.datanode.RecommondClickDataNode;
import com.dalnorix.senwei.app.report.datanode.SearchClickDataNode;
import com.dalnorix.senwei.app.report.datanode.SearchDataNode;
import com.dalnorix.senwei.app.report.datanode.SearchQueryNullDataNode;
import com.dalnorix.senwei.app.report.datanode.SearchResultDataNode;
import com.dalnorix.senwei.app.report.datanode.SpeedTestDataNode;
import com.dalnorix.senwei.app.report.datanode.StartAPKDataNode;
import com.dalnorix.senwei.app.report.datanode.VideoListLoadTimeDataNode;
import com.dalnorix.senwei.app.report.datanode.VodRemmondShowDataNode;
import com.dalnorix.senwei.app.utils.DateTools;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.message.XulThreadMode;
import com.dalnorix.xulapp.utils.XulLog;

/**
 * Turns bus messages into report data nodes and sends each one with reportData(). Every handler
 * runs in ASYNC mode, so several may run at once and out of posting order. The only shared mutable
 * state is playState with playStateData, heartbeatData and serviceErrorData.
 */
public class DataCollector {
    /**
     * Log tag taken from the class's simple name.
     */
    private static final String TAG = DataCollector.class.getSimpleName();

    /**
     * One error node reused for every service error instead of a new one per message;
     * onServiceError locks on it so the code, reason and send of one error stay together.
     */
    private final ErrorDataNode serviceErrorData;
    /**
     * Volatile because the open and stop handlers write it on one async thread while the heartbeat
     * handler reads it on another. It holds one of the PLAY_STATE_* values and goes back to
     * PLAY_STATE_VIEW when the player that set it stops.
     */
    private volatile String playState;
    /**
     * The player data of the open that set playState. A stop of another player, handled after the
     * next player's open, leaves the state alone.
     */
    private XulDataNode playStateData;
    /**
     * Built once in the constructor and reused by every heartbeat; only its event type changes
     * between sends, set from playState just before each one.
     */
    private HeartbeatDataNode heartbeatData;
    /**
     * Handle returned by the repeating heartbeat post, kept so release() can cancel it.
     */
    private final XulMessageCenter.MessageHelper heartbeatMessage;
    /**
     * Heartbeat event types. VIEW is the start value and the value after the opening player stops;
     * each of the others is set by exactly one open handler: LIVE by onLiveMD, SHIFT by
     * onTimeShiftMD, VOD by onOpenPlayerMD and VODA by onOpenPlayBackMD.
     */
    public static final String PLAY_STATE_VIEW = "view";
    public static final String PLAY_STATE_LIVE = "live";
    public static final String PLAY_STATE_SHIFT = "shift";
    public static final String PLAY_STATE_VOD = "vod";
    public static final String PLAY_STATE_VODA = "voda";


    /**
     * Gap between heartbeats, passed to setInterval in whatever unit it takes; with the repeat
     * count of Integer.MAX_VALUE the heartbeat keeps coming until release() cancels it.
     */
    private static final int REPORT_HEARTBEAT_INTERVAL = 180000;

    public DataCollector() {
        // playState must be set before the heartbeat node is built, because that node takes its
        // first event type from it, so the node starts at view.
        playState = PLAY_STATE_VIEW;
        serviceErrorData = new ErrorDataNode("service");
        heartbeatData = new HeartbeatDataNode(playState);


        XulLog.d(TAG, "onCreate DataCollector");
        // Registering is what lets the annotated handlers below receive messages; it happens
        // before the heartbeat is posted so a handler is already subscribed for it.
        XulMessageCenter.getDefault().register(this);

        // repeating heartbeat message, handled by onReportHeartbeatData
        heartbeatMessage = XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_APP_HEARTBEAT).setInterval(REPORT_HEARTBEAT_INTERVAL).setRepeat(Integer.MAX_VALUE).post();
    }

    /**
     * Undoes the constructor: the service calls it when it is destroyed, so a service created again
     * does not leave this collector reporting beside the new one.
     */
    void release() {
        // Unregistering first keeps any later message, the heartbeat included, away from these
        // handlers; cancel then ends the repeating post itself.
        XulMessageCenter.getDefault().unregister(this);
        heartbeatMessage.cancel();
    }


    /**************************************************************************************************************
     * 界面事件数据上报
     **************************************************************************************************************/
    @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_CREATED, mode = XulThreadMode.ASYNC)
    private void onPageCreated(CommonActivity.PageEventInfo pageInfo) {
        // Each lifecycle handler makes a fresh node, so concurrent async page events never share
        // one; only the event type differs between them, and reportPageEvent fills the rest.
        PageEventDataNode pageEventData = new PageEventDataNode();
        pageEventData.setEventType("page_created");
        reportPageEvent(pageInfo, pageEventData);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_STARTED, mode = XulThreadMode.ASYNC)
    private void onPageStarted(CommonActivity.PageEventInfo pageInfo) {
        // Same path as onPageCreated, tagged page_started.
        PageEventDataNode pageEventData = new PageEventDataNode();
        pageEventData.setEventType("page_started");
        reportPageEvent(pageInfo, pageEventData);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_RESUMED, mode = XulThreadMode.ASYNC)
    private void onPageResumed(CommonActivity.PageEventInfo pageInfo) {
        // Resume, pause, stop and destroy below differ from the handlers above only in the event
        // type string they set.
        PageEventDataNode pageEventData = new PageEventDataNode();
        pageEventData.setEventType("page_resumed");
        reportPageEvent(pageInfo, pageEventData);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_PAUSED, mode = XulThreadMode.ASYNC)
    private void onPagePaused(CommonActivity.PageEventInfo pageInfo) {
        PageEventDataNode pageEventData = new PageEventDataNode();
        pageEventData.setEventType("page_paused");
        reportPageEvent(pageInfo, pageEventData);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_STOPPED, mode = XulThreadMode.ASYNC)
    private void onPageStopped(CommonActivity.PageEventInfo pageInfo) {
        PageEventDataNode pageEventData = new PageEventDataNode();
        pageEventData.setEventType("page_stopped");
        reportPageEvent(pageInfo, pageEventData);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_DESTROYED, mode = XulThreadMode.ASYNC)
    private void onPageDestroyed(CommonActivity.PageEventInfo pageInfo) {
        PageEventDataNode pageEventData = new PageEventDataNode();
        pageEventData.setEventType("page_destroyed");
        reportPageEvent(pageInfo, pageEventData);
    }


    private void reportPageEvent(CommonActivity.PageEventInfo pageInfo, PageEventDataNode pageEventData) {
        // pageId is copied as is; eventTime goes through DateTools.getUtcTime so the report
        // carries a UTC time rather than the raw value from the page info.
        pageEventData.pageId = pageInfo.pageId;
        pageEventData.eventTime = DateTools.getUtcTime(pageInfo.eventTime);
        // Cleared before the helper runs, so the only eventTypeChild and sourcePath the report can
        // carry are those the helper sets.
        pageEventData.eventTypeChild = null;
        pageEventData.sourcePath = null;

        // The helper may change the node and decides whether it is sent at all; on false the event
        // is dropped without a send or a log line.
        if (SpecialPageDataReportHelper.handleEventData(pageInfo, pageEventData)) {
            pageEventData.reportData();
            XulLog.d(TAG, "Report PageEventInfo Data = ", pageEventData);
        }
    }


    /**************************************************************************************************************
     * 错误事件数据上报
     **************************************************************************************************************/


    /**
     * 收到服务的错误
     *
     * @param dataNode : dataNode.getChildNode("code"), <br>
     *                 dataNode.getChildNode("reason");
     */
    @XulSubscriber(tag = CommonMessage.EVENT_SERVICE_ERROR, mode = XulThreadMode.ASYNC)
    private void onServiceError(XulDataNode dataNode) {
        // Locks the shared node for the whole fill-and-send: without it two concurrent errors
        // could mix, for example error A's code with error B's reason, and both sends would carry
        // the same values.
        synchronized (serviceErrorData) {
            serviceErrorData.code = dataNode.getChildNodeValue("code");
            serviceErrorData.reason = dataNode.getChildNodeValue("reason");
            serviceErrorData.reportData();
            XulLog.d(TAG, "onServiceError serviceErrorData = " + serviceErrorData);
        }
    }


    /**************************************************************************************************************
     * 心跳事件上报
     **************************************************************************************************************/


    @XulSubscriber(tag = CommonMessage.EVENT_APP_HEARTBEAT, mode = XulThreadMode.ASYNC)
    private void onReportHeartbeatData(Object param) {
        // param is ignored; the heartbeat carries only the current play state. playState is read a
        // second time for the log, so if an open or stop lands in between, the log line can show a
        // newer state than the one sent.
        heartbeatData.setEventType(playState);
        heartbeatData.reportData();
        XulLog.d(TAG, "Report heartbeat Data, state=", playState);
    }


    /**************************************************************************************************************
     * 启动事件上报
     **************************************************************************************************************/
    @XulSubscriber(tag = CommonMessage.EVENT_APP_STARTUP, mode = XulThreadMode.ASYNC)
    private void onReportStartAPKData(Object param) {
        // param is not used; the startup node is built with no input from the message.
        StartAPKDataNode startAPKData = new StartAPKDataNode();
        startAPKData.reportData();
        XulLog.d(TAG, "onReportStartAPKData startAPKData:" + startAPKData);
    }

    /**************************************************************************************************************
     * 首页操作事件上报
     **************************************************************************************************************/
    @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_MAIN_PAGE_CLICK, mode = XulThreadMode.ASYNC)
    private void onReportMainPageClickData(String param) {
        // The string payload is logged raw, then passed unchanged to the node, which decides how
        // it is reported.
        XulLog.d(TAG, "onReportMainPageClickData:" + param);
        MainPageTopClickDataNode data = new MainPageTopClickDataNode(param);
        data.reportData();
        XulLog.d(TAG, "onReportMainPageClickData data:" + data);
    }


    /**************************************************************************************************************
     * 推荐位点击事件上报
     **************************************************************************************************************/
    @XulSubscriber(tag = CommonMessage.EVENT_RECOMMOND_CLICK_CODE, mode = XulThreadMode.ASYNC)
    private void onRecommondClick(XulDataNode dataNode) {
        // The whole message node goes to the data node's constructor, which picks out its own
        // fields; the VOD recommend show and all detail page handlers below follow the same
        // pattern.
        RecommondClickDataNode data = new RecommondClickDataNode(dataNode);
        data.reportData();
        XulLog.d(TAG, "onRecommondClick data:" + data);
    }


    /**************************************************************************************************************
     * vod推荐位展示数据上报
     **************************************************************************************************************/
    @XulSubscriber(tag = CommonMessage.EVENT_VOD_RECOMMOND_SHOW_CODE, mode = XulThreadMode.ASYNC)
    private void onVodRecommondShow(XulDataNode dataNode) {
        VodRemmondShowDataNode data = new VodRemmondShowDataNode(dataNode);
        data.reportData();
        XulLog.d(TAG, "onVodRecommondShow data:" + data);
    }

    /**************************************************************************************************************
     * 首页加载时长事件上报
     **************************************************************************************************************/
    @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_MAIN_PAGE_LOAD, mode = XulThreadMode.ASYNC)
    private void onReportMainPageLoadTimeData(String param) {
        XulLog.d(TAG, "onReportMainPageLoadTimeData:" + param);
        // The load time arrives as a string and is handed over without parsing.
        MainPageLoadTimeDataNode data = new MainPageLoadTimeDataNode(param);
        data.reportData();
        XulLog.d(TAG, "onReportMainPageLoadTimeData data:" + data);
    }

    /**************************************************************************************************************
     * 列表显示时长事件上报
     **************************************************************************************************************/
    @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_VIDEO_LIST_LOAD, mode = XulThreadMode.ASYNC)
    private void onReportVideoListLoadTimeData(String param) {
        XulLog.d(TAG, "onReportVideoListLoadTimeData:" + param);
        // Only the middle argument comes from the message; the first and last are the same fixed
        // strings for every list load report.
        VideoListLoadTimeDataNode data = new VideoListLoadTimeDataNode("VideoList", param, "VideoHome");
        data.reportData();
        XulLog.d(TAG, "onReportVideoListLoadTimeData data:" + data);
    }



    /**************************************************************************************************************
     * 云平台注册事件上报
     **************************************************************************************************************/
    @XulSubscriber(tag = CommonMessage.EVENT_ON_USER_REGISER, mode = XulThreadMode.ASYNC)
    private void onUserRegister(XulDataNode dataNode) {
        // The three values are read by child name and passed in this order to OttRegisterDataNode.
        String userId = dataNode.getChildNodeValue("userId");
        String userName = dataNode.getChildNodeValue("userName");
        String userFrom = dataNode.getChildNodeValue("userFrom");


        OttRegisterDataNode data = new OttRegisterDataNode(userId, userName, userFrom);
        data.reportData();
        XulLog.d(TAG, "onUserRegister data:" + data);
    }



    /**************************************************************************************************************
     * 详情页
     **************************************************************************************************************/
    @XulSubscriber(tag = CommonMessage.EVENT_DETAIL_PAGE_PLAY_CLICK, mode = XulThreadMode.ASYNC)
    private void onDetaiPagePlayClick(XulDataNode dataNode) {
        DetailPagePlayClickDataNode data = new DetailPagePlayClickDataNode(dataNode);
        data.reportData();
        XulLog.d(TAG, "onDetaiPagePlayClick data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_DETAIL_PAGE_COLLECT_CLICK, mode = XulThreadMode.ASYNC)
    private void onDetaiPageCollectClick(XulDataNode dataNode) {
        DetailPageCollectClickDataNode data = new DetailPageCollectClickDataNode(dataNode);
        data.reportData();
        XulLog.d(TAG, "onDetaiPageCollectClick data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_DETAIL_PAGE_BUY_OK, mode = XulThreadMode.ASYNC)
    private void onDetaiPageBuyOk(XulDataNode dataNode) {
        // Unlike the purchase flow handlers further down, which pick out product ids, this passes
        // the whole node.
        DetailPageBuyOkDataNode data = new DetailPageBuyOkDataNode(dataNode);
        data.reportData();
        XulLog.d(TAG, "onDetaiPageBuyOk data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_DETAIL_PAGE_RECOMMEND_CLICK, mode = XulThreadMode.ASYNC)
    private void onDetaiPageRecommendClick(XulDataNode dataNode) {
        DetailPageRecommendClickDataNode data = new DetailPageRecommendClickDataNode(dataNode);
        data.reportData();
        XulLog.d(TAG, "onDetaiPageRecommendClick data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_DETAIL_PAGE_EXIT, mode = XulThreadMode.ASYNC)
    private void onDetaiPageExit(XulDataNode dataNode) {
        // Exit is reported from the node alone; it does not touch playState, which only player
        // open and stop handlers change.
        DetailPageExitDataNode data = new DetailPageExitDataNode(dataNode);
        data.reportData();
        XulLog.d(TAG, "onDetaiPageExit data:" + data);
    }



    /**************************************************************************************************************
     * 点播播放器事件上报
     **************************************************************************************************************/
    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_MD, mode = XulThreadMode.ASYNC)
    private void onOpenPlayerMD(XulDataNode xulDataNode) {
        // The state is set before the open report, so any heartbeat handled from here on reports
        // vod, and this node becomes the one whose stop may reset it.
        setPlayState(PLAY_STATE_VOD, xulDataNode);
        String event_time = xulDataNode.getChildNodeValue("event_time");
        // VOD uses a fixed page id, and its open node gets page_created as its event type, the
        // same name the page lifecycle reports use.
        String page_id = "media_player";
        PlayerOpenDataNode data = new PlayerOpenDataNode(xulDataNode, "page_created", page_id, event_time);
        data.reportData();
        XulLog.d(TAG, "onOpenPlayerMD data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_LOAD, mode = XulThreadMode.ASYNC)
    private void onPlayerLoad(XulDataNode xulDataNode) {
        // Each VOD event passes a name plus a second value that depends on the event: event_time
        // for load and pause, buffer_time for buffer, time_length for drag, and an empty string
        // for play, resume and stop.
        String eventTime = xulDataNode.getChildNodeValue("event_time");
        PlayerDataNode data = new PlayerDataNode(xulDataNode, "page_started", eventTime);
        data.reportData();
        XulLog.d(TAG, "onPlayerLoad data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_PLAY, mode = XulThreadMode.ASYNC)
    private void onPlayerPlay(XulDataNode xulDataNode) {
        // Play carries no time value, so an empty string goes where the other events pass a child
        // value.
        PlayerDataNode data = new PlayerDataNode(xulDataNode, "play", "");
        data.reportData();
        XulLog.d(TAG, "onPlayerPlay data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_PAUSE, mode = XulThreadMode.ASYNC)
    private void onPlayerPause(XulDataNode xulDataNode) {
        String eventTime = xulDataNode.getChildNodeValue("event_time");
        PlayerDataNode data = new PlayerDataNode(xulDataNode, "pause", eventTime);
        data.reportData();
        XulLog.d(TAG, "onPlayerPause data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_RESUME, mode = XulThreadMode.ASYNC)
    private void onPlayerResume(XulDataNode xulDataNode) {
        // Resume, like play, sends an empty time value; only pause reads event_time.
        PlayerDataNode data = new PlayerDataNode(xulDataNode, "resume", "");
        data.reportData();
        XulLog.d(TAG, "onPlayerResume data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_BUFFER, mode = XulThreadMode.ASYNC)
    private void onPlayerBuffer(XulDataNode xulDataNode) {
        // Buffer takes its value from buffer_time, not event_time.
        String eventTime = xulDataNode.getChildNodeValue("buffer_time");
        PlayerDataNode data = new PlayerDataNode(xulDataNode, "buffer", eventTime);
        data.reportData();
        XulLog.d(TAG, "onPlayerBuffer data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_DRAG, mode = XulThreadMode.ASYNC)
    private void onPlayerDrag(XulDataNode xulDataNode) {
        // Drag takes its value from time_length.
        String eventTime = xulDataNode.getChildNodeValue("time_length");
        PlayerDataNode data = new PlayerDataNode(xulDataNode, "drag", eventTime);
        data.reportData();
        XulLog.d(TAG, "onPlayerDrag data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_STOP, mode = XulThreadMode.ASYNC)
    private void onPlayerStop(XulDataNode xulDataNode) {
        // Stop sends an empty time value before the play state is reset.
        PlayerDataNode data = new PlayerDataNode(xulDataNode, "stop", "");
        data.reportData();
        // The state is reset only after the stop report, so the stop itself still belongs to the
        // VOD session. Any heartbeat after this reports view, unless another player has opened.
        resetPlayState(xulDataNode);
        XulLog.d(TAG, "onPlayerStop data:" + data);
    }


    /**
     * Synchronized with resetPlayState so the state and its owning node change as one pair and the
     * reset's compare never sees one updated without the other; playState is also volatile so the
     * unsynchronized heartbeat read sees the latest write.
     */
    private synchronized void setPlayState(String state, XulDataNode playerData) {
        playState = state;
        playStateData = playerData;
    }

    private synchronized void resetPlayState(XulDataNode playerData) {
        // Compared by reference, not equals, so the stop must carry the very node object the open
        // carried. Example: VOD opens with node A (vod, A), live opens with node B (live, B), then
        // A's stop arrives; A is not B so the state stays live, and only B's stop turns it back to
        // view.
        if (playerData == playStateData) {
            playState = PLAY_STATE_VIEW;
        }
    }


    /**************************************************************************************************************
     * 回看播放器事件上报
     **************************************************************************************************************/
    @XulSubscriber(tag = CommonMessage.EVENT_PLAYBACK_MD, mode = XulThreadMode.ASYNC)
    private void onOpenPlayBackMD(XulDataNode xulDataNode) {
        // Playback open also sets the state first, to voda, but its open node gets md and an empty
        // string instead of page_created and an event time.
        setPlayState(PLAY_STATE_VODA, xulDataNode);
        PlayBackOpenDataNode data = new PlayBackOpenDataNode(xulDataNode, "md", "");
        data.reportData();
        XulLog.d(TAG, "onOpenPlayBackMD data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYBACK_LOAD, mode = XulThreadMode.ASYNC)
    private void onPlayBackLoad(XulDataNode xulDataNode) {
        // The playback handlers pick the same child per event as the VOD ones: event_time for load
        // and pause, buffer_time for buffer, time_length for drag, and an empty string otherwise.
        String eventTime = xulDataNode.getChildNodeValue("event_time");
        PlayBackDataNode data = new PlayBackDataNode(xulDataNode, "page_started", eventTime);
        data.reportData();
        XulLog.d(TAG, "onPlayBackLoad data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYBACK_PLAY, mode = XulThreadMode.ASYNC)
    private void onPlayBackPlay(XulDataNode xulDataNode) {
        PlayBackDataNode data = new PlayBackDataNode(xulDataNode, "play", "");
        data.reportData();
        XulLog.d(TAG, "onPlayBackPlay data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYBACK_PAUSE, mode = XulThreadMode.ASYNC)
    private void onPlayBackPause(XulDataNode xulDataNode) {
        String eventTime = xulDataNode.getChildNodeValue("event_time");
        PlayBackDataNode data = new PlayBackDataNode(xulDataNode, "pause", eventTime);
        data.reportData();
        XulLog.d(TAG, "onPlayBackPause data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYBACK_RESUME, mode = XulThreadMode.ASYNC)
    private void onPlayBackResume(XulDataNode xulDataNode) {
        PlayBackDataNode data = new PlayBackDataNode(xulDataNode, "resume", "");
        data.reportData();
        XulLog.d(TAG, "onPlayBackResume data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_PLAYBACK_BUFFER, mode = XulThreadMode.ASYNC)
    private void onPlayBackBuffer(XulDataNode xulDataNode) {
        String eventTime = xulDataNode.getChildNodeValue("buffer_time");
        PlayBackDataNode data = new PlayBackDataNode(xulDataNode, "buffer", eventTime);
        data.reportData();
        XulLog.d(TAG, "onPlayBackBuffer data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_PLAYBACK_DRAG, mode = XulThreadMode.ASYNC)
    private void onPlayBackDrag(XulDataNode xulDataNode) {
        String eventTime = xulDataNode.getChildNodeValue("time_length");
        PlayBackDataNode data = new PlayBackDataNode(xulDataNode, "drag", eventTime);
        data.reportData();
        XulLog.d(TAG, "onPlayBackDrag data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYBACK_STOP, mode = XulThreadMode.ASYNC)
    private void onPlayBackStop(XulDataNode xulDataNode) {
        PlayBackDataNode data = new PlayBackDataNode(xulDataNode, "stop", "");
        data.reportData();
        // Same ordering as onPlayerStop; the reset takes effect only if this node opened the
        // current state.
        resetPlayState(xulDataNode);
        XulLog.d(TAG, "onPlayBackStop data:" + data);
    }



    /**************************************************************************************************************
     * 直播播放器事件上报
     **************************************************************************************************************/
    @XulSubscriber(tag = CommonMessage.EVENT_LIVE_MD, mode = XulThreadMode.ASYNC)
    private void onLiveMD(XulDataNode xulDataNode) {
        // Live sets its state before reporting, like the VOD open. No pause or resume handler
        // exists for live or time shift in this class, so those players report only open, load,
        // play, buffer, drag and stop.
        setPlayState(PLAY_STATE_LIVE, xulDataNode);
        String event_time = xulDataNode.getChildNodeValue("event_time");
        // Unlike the VOD open, no page id is passed; the live node gets only the event type and
        // time.
        PlayerLiveDataNode data = new PlayerLiveDataNode(xulDataNode, "page_created", event_time);
        data.reportData();
        XulLog.d(TAG, "onLiveMD data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_LIVE_LOAD, mode = XulThreadMode.ASYNC)
    private void onLiveLoad(XulDataNode xulDataNode) {
        String eventTime = xulDataNode.getChildNodeValue("event_time");
        PlayerLiveDataNode data = new PlayerLiveDataNode(xulDataNode, "page_started", eventTime);
        data.reportData();
        XulLog.d(TAG, "onLiveLoad data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_LIVE_PLAY, mode = XulThreadMode.ASYNC)
    private void onLivePlay(XulDataNode xulDataNode) {
        PlayerLiveDataNode data = new PlayerLiveDataNode(xulDataNode, "play", "");
        data.reportData();
        XulLog.d(TAG, "onLivePlay data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_LIVE_BUFFER, mode = XulThreadMode.ASYNC)
    private void onLiveBuffer(XulDataNode xulDataNode) {
        // Live buffer, like the other players, takes buffer_time as its time value.
        String eventTime = xulDataNode.getChildNodeValue("buffer_time");
        PlayerLiveDataNode data = new PlayerLiveDataNode(xulDataNode, "buffer", eventTime);
        data.reportData();
        XulLog.d(TAG, "onLiveBuffer data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_LIVE_DRAG, mode = XulThreadMode.ASYNC)
    private void onLiveDrag(XulDataNode xulDataNode) {
        String eventTime = xulDataNode.getChildNodeValue("time_length");
        PlayerLiveDataNode data = new PlayerLiveDataNode(xulDataNode, "drag", eventTime);
        data.reportData();
        XulLog.d(TAG, "onLiveDrag data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_LIVE_STOP, mode = XulThreadMode.ASYNC)
    private void onLiveStop(XulDataNode xulDataNode) {
        PlayerLiveDataNode data = new PlayerLiveDataNode(xulDataNode, "stop", "");
        data.reportData();
        // Resets to view only if this live node is still the one that set the state, so a stop
        // handled after another player's open leaves that player's state in place.
        resetPlayState(xulDataNode);
        XulLog.d(TAG, "onLiveStop data:" + data);
    }


    /**************************************************************************************************************
     * 直播时移事件上报
     **************************************************************************************************************/
    @XulSubscriber(tag = CommonMessage.EVENT_TIMESHIFT_MD, mode = XulThreadMode.ASYNC)
    private void onTimeShiftMD(XulDataNode xulDataNode) {
        // Time shift gets its own state value, shift, so the heartbeat tells it apart from live.
        setPlayState(PLAY_STATE_SHIFT, xulDataNode);
        String event_time = xulDataNode.getChildNodeValue("event_time");
        PlayerTimeShiftDataNode data = new PlayerTimeShiftDataNode(xulDataNode, "page_created", event_time);
        data.reportData();
        XulLog.d(TAG, "onTimeShiftMD data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_TIMESHIFT_LOAD, mode = XulThreadMode.ASYNC)
    private void onTimeShiftLoad(XulDataNode xulDataNode) {
        String eventTime = xulDataNode.getChildNodeValue("event_time");
        PlayerTimeShiftDataNode data = new PlayerTimeShiftDataNode(xulDataNode, "page_started", eventTime);
        data.reportData();
        XulLog.d(TAG, "onTimeShiftLoad data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_TIMESHIFT_PLAY, mode = XulThreadMode.ASYNC)
    private void onTimeShiftPlay(XulDataNode xulDataNode) {
        PlayerTimeShiftDataNode data = new PlayerTimeShiftDataNode(xulDataNode, "play", "");
        data.reportData();
        XulLog.d(TAG, "onTimeShiftPlay data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_TIMESHIFT_BUFFER, mode = XulThreadMode.ASYNC)
    private void onTimeShiftBuffer(XulDataNode xulDataNode) {
        String eventTime = xulDataNode.getChildNodeValue("buffer_time");
        PlayerTimeShiftDataNode data = new PlayerTimeShiftDataNode(xulDataNode, "buffer", eventTime);
        data.reportData();
        XulLog.d(TAG, "onTimeShiftBuffer data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_TIMESHIFT_DRAG, mode = XulThreadMode.ASYNC)
    private void onTimeShiftDrag(XulDataNode xulDataNode) {
        String eventTime = xulDataNode.getChildNodeValue("time_length");
        PlayerTimeShiftDataNode data = new PlayerTimeShiftDataNode(xulDataNode, "drag", eventTime);
        data.reportData();
        XulLog.d(TAG, "onTimeShiftDrag data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_TIMESHIFT_STOP, mode = XulThreadMode.ASYNC)
    private void onTimeShiftStop(XulDataNode xulDataNode) {
        PlayerTimeShiftDataNode data = new PlayerTimeShiftDataNode(xulDataNode, "stop", "");
        data.reportData();
        // Ends the shift state only if this node's open set it.
        resetPlayState(xulDataNode);
        XulLog.d(TAG, "onTimeShiftStop data:" + data);
    }



    /**************************************************************************************************************
     * 购买流程
     **************************************************************************************************************/
    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PURCHASE_OK, mode = XulThreadMode.ASYNC)
    private void onBuyProductOk(XulDataNode dataNode) {
        // The purchase handlers read only named ids from the message: productId here, and also
        // payChannel for success and pageId for view.
        String productId = dataNode.getChildNodeValue("productId");

        PurchaseOKDataNode data = new PurchaseOKDataNode(productId);

        XulLog.d(TAG, "CommonMessage.EVENT_REPORT_PURCHASE_OK productId = " + productId);
        data.reportData();
        XulLog.d(TAG, "onBuyProductOk data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PURCHASE_EXIT, mode = XulThreadMode.ASYNC)
    private void onPurchaseExit(XulDataNode dataNode) {
        // A missing productId child is passed to the node as whatever getChildNodeValue returns;
        // nothing here checks it.
        String productId = dataNode.getChildNodeValue("productId");

        PurchaseExitDataNode data = new PurchaseExitDataNode(productId);

        XulLog.d(TAG, "CommonMessage.EVENT_REPORT_PURCHASE_EXIT productId = " + productId);
        data.reportData();
        XulLog.d(TAG, "onPurchaseExit data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PURCHASE_SUCCESS, mode = XulThreadMode.ASYNC)
    private void onPurchaseSuccess(XulDataNode dataNode) {
        // The payChannel child is held as channelId and goes first into the node, before
        // productId.
        String channelId = dataNode.getChildNodeValue("payChannel");
        String productId = dataNode.getChildNodeValue("productId");

        PurchaseSuccessDataNode data = new PurchaseSuccessDataNode(channelId, productId);

        XulLog.d(TAG, "CommonMessage.EVENT_REPORT_PURCHASE_SUCCESS productId = " + productId + ",  channelId = " + channelId);
        data.reportData();
        XulLog.d(TAG, "onPurchaseSuccess data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PURCHASE_START, mode = XulThreadMode.ASYNC)
    private void onPurchaseStart(XulDataNode dataNode) {
        String productId = dataNode.getChildNodeValue("productId");

        PurchaseStartDataNode data = new PurchaseStartDataNode(productId);

        XulLog.d(TAG, "CommonMessage.EVENT_REPORT_PURCHASE_START productId = " + productId);
        data.reportData();
        XulLog.d(TAG, "onPurchaseStart data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PURCHASE_VIEW, mode = XulThreadMode.ASYNC)
    private void onPurchaseView(XulDataNode dataNode) {
        String productId = dataNode.getChildNodeValue("productId");
        // pageId is passed to the node but left out of the log line below.
        String pageId = dataNode.getChildNodeValue("pageId");


        PurchaseViewDataNode data = new PurchaseViewDataNode(productId, pageId);

        XulLog.d(TAG, "CommonMessage.EVENT_REPORT_PURCHASE_VIEW productId = " + productId);
        data.reportData();
        XulLog.d(TAG, "onPurchaseView data:" + data);
    }



    /**************************************************************************************************************
     * 埋点数据上报
     **************************************************************************************************************/
    @XulSubscriber(tag = CommonMessage.EVENT_SEARCH_SEARCHED, mode = XulThreadMode.ASYNC)
    private void onSearchEnter(XulDataNode dataNode) {
        XulLog.d(TAG, "CommonMessage.EVENT_SEARCH_SEARCHED");
        // Search entry ignores the message node entirely: all five fields are sent as empty
        // strings.
        String media_asset_id = "";
        String category_id = "";
        String video_id = "";
        String live_id = "";
        String live_name = "";
        SearchDataNode data = new SearchDataNode(media_asset_id, category_id, video_id, live_id, live_name);
        data.reportData();
        XulLog.d(TAG, "onSearchEnter data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_SEARCH_QUERY_NULL, mode = XulThreadMode.ASYNC)
    private void onQueryNull(XulDataNode dataNode) {
        XulLog.d(TAG, "CommonMessage.EVENT_SEARCH_QUERY_NULL");
        String media_asset_id = "";
        String category_id = "";
        String video_id = "";
        String live_id = "";
        String live_name = "";
        // Only the keyword comes from the message; the other five fields are sent empty.
        String key_word = dataNode.getChildNodeValue("keyword");
        SearchQueryNullDataNode data = new SearchQueryNullDataNode(media_asset_id, category_id, video_id, live_id, live_name, key_word);
        data.reportData();
        XulLog.d(TAG, "onSearchQueryNull data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_SEARCH_HOT_CLICK, mode = XulThreadMode.ASYNC)
    private void onSearchClickEnter(XulDataNode dataNode) {
        XulLog.d(TAG, "CommonMessage.EVENT_SEARCH_HOT_CLICK");

        // Hot click reads media_asset_id and video_id from the message; category and live fields
        // stay empty.
        String media_asset_id = dataNode.getChildNodeValue("media_asset_id");
        String category_id = "";
        String video_id = dataNode.getChildNodeValue("video_id");
        String live_id = "";
        String live_name = "";
        SearchClickDataNode data = new SearchClickDataNode(media_asset_id, category_id, video_id, live_id, live_name);
        data.reportData();
        XulLog.d(TAG, "onSearchClickEnter data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_SEARCH_RESULT, mode = XulThreadMode.ASYNC)
    private void onSearchResultEnter(XulDataNode dataNode) {
        XulLog.d(TAG, "CommonMessage.EVENT_SEARCH_RESULT");
        // Same two children as the hot click handler, sent through SearchResultDataNode instead.
        String media_asset_id = dataNode.getChildNodeValue("media_asset_id");
        String category_id = "";
        String video_id = dataNode.getChildNodeValue("video_id");
        String live_id = "";
        String live_name = "";
        SearchResultDataNode data = new SearchResultDataNode(media_asset_id, category_id, video_id, live_id, live_name);
        data.reportData();
        XulLog.d(TAG, "onSearchResultEnter data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_SPEED_TEST_DATA, mode = XulThreadMode.ASYNC)
    private void onReportSpeedTest(XulDataNode dataNode) {
        // The speed test node reads the whole message node itself; unlike every other handler this
        // one sends without a log line.
        SpeedTestDataNode speedTestDataNode = new SpeedTestDataNode(dataNode);
        speedTestDataNode.reportData();
    }
}
