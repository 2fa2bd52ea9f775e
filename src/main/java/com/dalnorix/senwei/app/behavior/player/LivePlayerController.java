/*
 * Runs the live-channel player: it loads the catalog for a start channel or category, fills the
 * category, channel, date and programme lists, gets play authorization and opens the stream. It
 * also moves within a time-shift window that ends at the current time. init chains the catalog
 * query, the channel list, the playbill query and the first doPlay. UI events then come in through
 * doAction and clickAction, and timer and player events through the @XulSubscriber methods. Shared
 * fields keep the playing channel (_mediaId) apart from the channel being browsed (_channelId),
 * the selected category (_channelCategoryId) and the selected date (_currentDate). Often-watched
 * and collected channels are kept in local maps and data-service records, and destroy saves the
 * last channel for the next init.
 */
package com.dalnorix.senwei.app.behavior.player;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.behavior.BaseBehavior;
import com.dalnorix.senwei.app.behavior.SWMainBehavior;
import com.dalnorix.senwei.app.bus.ChannelDataBase;
import com.dalnorix.senwei.app.helper.MediaQualityHelper;
import com.dalnorix.senwei.app.helper.preview.LivePreviewContext;
import com.dalnorix.senwei.app.helper.preview.LivePreviewDayMode;
import com.dalnorix.senwei.app.player.XulMediaPlayer;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.BuyConvertProductLogic;
import com.dalnorix.senwei.app.utils.CancellableRunnable;
import com.dalnorix.senwei.app.utils.GeneralUtils;
import com.dalnorix.senwei.app.utils.PlayBackClickLogic;
import com.dalnorix.senwei.app.widget.CustomToast;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.Utils.XulQuery;
import com.dalnorix.xul.Wrapper.XulGroupAreaWrapper;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.Wrapper.XulSliderAreaWrapper;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulQueryScheduler;
import com.dalnorix.xulapp.utils.XulExecutable;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulResPrefetchManager;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Live variant of BasePlayerController. Positions here are wall-clock milliseconds, not offsets
 * into a file, so the seek window, progress and recovery are all measured against the current
 * time.
 */
public class LivePlayerController extends BasePlayerController {
    /**
     * The simple class name doubles as the log tag and as the "src" value sent to the replay page
     * in jump2Replay.
     */
    public static final String TAG = LivePlayerController.class.getSimpleName();
    /**
     * Log tag used for every step of the play flow: init, authorization, open and recovery.
     */
    public static final String TAG_PLAY_VIDEO = "playVideo";
    /**
     * Programme states returned by calculateState: REPLAY for a programme that has ended, LIVE for
     * one on air, REVERSE for one not yet started, which can be booked.
     */
    public static final String TYPE_REPLAY = "REPLAY";
    public static final String TYPE_LIVE = "LIVE";
    public static final String TYPE_REVERSE = "REVERSE";
    public static final int SWITCH_CHANNEL_DELAY = 300;
    /**
     * Ids of the four massive lists. _getMassiveList finds them inside a UI component; the
     * CATEGORY id is also used inside ControlBar and Menu for their menu lists.
     */
    public final static String CATEGORY_MASSIVE_ID = "category";
    public final static String DATE_MASSIVE_ID = "date";
    public final static String PLAYBILL_MASSIVE_ID = "playbill";
    public final static String CHANNEL_MASSIVE_ID = "channels";
    /**
     * These mirror the literals that playEvent receives: -1 from onError, 0 from destroy, 1 on a
     * channel change or seek, 2 from onPrepared.
     */
    private static final int PLAYER_ERROR = -1;
    private static final int PLAYER_STOP = 0;
    private static final int PLAYER_CHANGE = 1;
    private static final int PLAYER_PREPARE = 2;

    /**
     * A position within 30,000 ms of the current time counts as live. setProgress, doSeek,
     * recoverPlayer and internalDoSeek all test against this value.
     */
    public static final int LIVE_PROTECT_DURATION = 30000;
    /**
     * Most recovery attempts made by recoverPlayer before an error is passed to the base class.
     * Each new play or seek starts the count again.
     */
    public static final int RECOVER_PLAYER_LIMIT = 3;

    /**
     * Logical component name, view id and layout file for each player overlay. The names in the
     * first column are the ones this class passes to _mp.getUiComponent.
     */
    private static PlayerController.UiComponentInfo[] defaultUiComponents = {
            new PlayerController.UiComponentInfo("TitleFrame", "live-title-frame", "xul_layouts/player/media_player_live_ui.xml"),
            new PlayerController.UiComponentInfo("ControlBar", "live_control_panel", "xul_layouts/player/media_player_live_ui.xml"),
            new PlayerController.UiComponentInfo("Menu", "live-splash", "xul_layouts/player/media_player_live_ui.xml"),
            new PlayerController.UiComponentInfo("Playbill", "media_player_live_channel", "xul_layouts/player/media_player_live_ui.xml"),
            new PlayerController.UiComponentInfo("TipFrameA", "channel_number_tip", "xul_layouts/player/media_player_live_ui.xml"),
            new PlayerController.UiComponentInfo("TipFrameB", "live-exit-tip", "xul_layouts/player/media_player_live_ui.xml"),
            new PlayerController.UiComponentInfo("TipFrameC", "preview_tip", "xul_layouts/player/media_player_live_ui.xml"),
            new PlayerController.UiComponentInfo("TipFrameD", "first_come_tip", "xul_layouts/player/media_player_live_ui.xml"),
            new PlayerController.UiComponentInfo("Mask", "live-buy-tip", "xul_layouts/player/media_player_live_ui.xml"),
            new PlayerController.UiComponentInfo("videoLoading", "loading_tip", "xul_layouts/player/media_player_live_ui.xml")
    };

    /**
     * Rebuilds the recommendation list in the TipFrameB exit tip from randomAllChannel. The list
     * is cleared first, so calls do not pile up items, and syncContentView makes the new items
     * appear.
     */
    private void initExitRecommend(){
        XulDataNode recommends = randomAllChannel();
        XulView tipFrame = _mp.getUiComponent("TipFrameB");
        XulView view = tipFrame.findItemById("recommend_massive");
        XulMassiveAreaWrapper wrapper = XulMassiveAreaWrapper.fromXulView(view);
        if(wrapper!= null){
            wrapper.clear();
            // Copies each child of the random result into the massive list in order.
            for (XulDataNode recommend = recommends.getFirstChild();recommend!=null;recommend=recommend.getNext()){
                wrapper.addItem(recommend);
            }
            wrapper.syncContentView();
        }
    }
    /**
     * Picks channels from the media bucket of _categoryInfo for the exit tip. With a "size"
     * attribute of 4 or less, the whole bucket is cloned. Otherwise getRandomNum fills randomHash
     * with channel indexes, and the loop below clones the channels at those indexes.
     */
    private XulDataNode randomAllChannel(){
        XulDataNode result = XulDataNode.obtainDataNode("result");
        // Selects the sub_items node whose type is media, which holds every channel item of the
        // catalog.
        XulQuery.XulQueryContext wrapperQuery = XulQuery.compile("sub_items", "[type=media]");
        XulDataNode newResult = wrapperQuery.select(_categoryInfo);
        int size = XulUtils.tryParseInt(newResult.getAttributeValue("size"));

        // Small buckets are returned whole, so no random pick is needed.
        if(size<=4) {
            result = newResult.makeClone();
        }
        else {
            // randomHash is an instance field, so it must be cleared before each draw or indexes
            // from the last call would leak in.
            randomHash.clear();
            getRandomNum(size);
            int i=0;
            XulDataNode mainCampaign = newResult.getFirstChild();
            // Walks the channels with a running index i and clones those whose index is a key in
            // randomHash. It stops when the result size passes 4 or the channels run out.
            while (result.size()<=4&&mainCampaign!=null){
                if(randomHash.get(i) != null) {
                    result.appendChild(mainCampaign.makeClone());
                }
                mainCampaign=mainCampaign.getNext();
                i++;
            }
        }
        return result;
    }
    /**
     * Keys are chosen channel indexes and values are draw order; only the keys are read, by
     * randomAllChannel.
     */
    HashMap<Integer, Integer> randomHash = new HashMap<Integer,Integer>();
    /**
     * Makes four draws in the range 0 to size-2 and stores them as keys. Duplicate draws collapse
     * into one key, so the method calls itself with a smaller size until the map has four keys or
     * size drops to 4 or less. Example: size 10 draws from 0..8; if the keys are 2, 5, 5, 7 (three
     * distinct), it recurses with size 7 and draws four more from 0..5 into the same map.
     */
    private void getRandomNum(int size){
        if(size > 4) {
            for(int i=0;i<4;i++){
                // The cast truncates, so (size-1) itself is never drawn. Size 10 gives values 0 to
                // 8.
                int nextInt = (int) (Math.random() * (size-1));
                randomHash.put(nextInt, i);
            }
            int randomNum = randomHash.size();
            // The count covers every key collected so far, including those from earlier recursive
            // calls.
            if(randomNum<4){
                getRandomNum(size - randomNum);
            }
        }
    }
    /**
     * Often-watched channels: channel id to channel node. getLocalChannelList and notifyChannelAdd
     * fill it, buildLocalChannelData reads it for the often category, and notifyChannelRemove
     * trims it.
     */
    private HashMap<String, XulDataNode> localLiveHistory = new HashMap<String, XulDataNode>() ;
    /**
     * Collected channels: channel id to channel node. checkIsCollect reads it, and a key whose
     * value is null counts as not collected.
     */
    private HashMap<String, XulDataNode> localLiveCollect = new HashMap<String, XulDataNode>();

    /**
     * The channel whose watch time is being measured, and the wall-clock ms when its timing began.
     * playEvent sets both.
     */
    private String id;
    private long time;
    /**
     * Does two jobs when the playing channel changes. It refreshes the exit recommendations, and
     * it closes the timing of the previous channel into history, then starts timing the new one.
     * mediaId must not be null, since equals is called on it. On the first call id is null, so
     * addHistory only logs an error.
     */
    private void playEvent(String mediaId,int playerState){
        // A new channel or an explicit channel-change event (state 1) refreshes the
        // recommendations. An empty id skips the refresh.
        if (!mediaId.equals(id)||1==playerState){
            if(!mediaId.isEmpty()){
                initExitRecommend();
            }
        }

        // Error (-1), stop (0) or a different channel closes the previous session. Example:
        // channel A timed from t0, switch to B at t0+2000 s, so addHistory passes 2000 s for A and
        // then starts B's clock.
        long cTime = XulTime.currentTimeMillis();
        //播放能够统计退出时间
        if (-1==playerState||0==playerState||!mediaId.equals(id)){
            //无资源，异常退出 记录播放时间
            addHistory();
            // Restarts the clock and owner only after addHistory has used the old values.
            this.time = cTime;
            this.id = mediaId ;

        }
    }

    /**
     * Sends the seconds watched on id to addLiveProgram. Air-push sessions and preview mode are
     * not recorded, and an empty id or a time that is not positive only logs an error.
     */
    private void addHistory() {
        if(!isAirPush && !"preview".equals(getMode())) {
            if (TextUtils.isEmpty(id)) {
                XulLog.e("allen", "addHistory error  id is null");
            } else if (time <= 0) {
                XulLog.e("allen", "addHistory error  time < 0");
            } else {
                // Elapsed ms divided by 1000, so the value reaches addLiveProgram in whole
                // seconds.
                addLiveProgram((((XulTime.currentTimeMillis() - time))) / 1000);
            }
        }
    }

    /**
     * Largest size of the often list. notifyChannelAdd trims anything past 30 entries through
     * notifyChannelRemove.
     */
    private final static int OFTEN_SIZE = 30;
    /**
     * Threshold in seconds, since addHistory passes seconds: 1800 s is 30 minutes.
     */
    private static final long INTERVAL_TIME = 1800;

    /**
     * A channel that is new to the often list needs more than 1800 s of watching to be added. A
     * channel already in localLiveHistory is re-recorded after any duration. Example: a new
     * channel watched 600 s is skipped; a known one watched 10 s still goes to addCommon.
     */
    private void addLiveProgram(long time) {
        boolean add=false;
        XulDataNode xulDataNode = localLiveHistory.get(id);
        if(xulDataNode == null){
            add = true;
        }

        // add is true only for unknown channels, so !add lets known channels through whatever the
        // time.
        if(time > INTERVAL_TIME || !add){
            addCommon(id, time);
        }
    }

    /**
     * Drops history entries whose "health" child is "initial". Removal goes through the iterator
     * so the map is not changed under an active loop.
     */
    private void validateHistory(HashMap<String, XulDataNode> localLiveHistory) {
        Iterator<Map.Entry<String, XulDataNode>> iterator = localLiveHistory.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, XulDataNode> next = iterator.next();
            XulDataNode value = next.getValue();
            String health = value.getChildNodeValue("health");
            // Only the exact value "initial" is dropped. A missing health child keeps the entry.
            if("initial".equals(health)){
                iterator.remove();
            }
        }
    }

    /**
     * Replaces the history map with the persisted "live_play_history" map when one exists, then
     * filters it through validateHistory. The cast is unchecked, so the stored values must be
     * XulDataNode.
     */
    private void loadLocalLiveHistory() {
        localLiveHistory.clear();
        Map  user = ProviderCacheManager.loadPersistentMap("live_play_history");
        if(user!=null){
            // The field now points at the persisted map itself, not at a copy, so later puts
            // change that map.
            localLiveHistory = (HashMap<String, XulDataNode>) user;
            validateHistory(localLiveHistory);
        }
    }

    /**
     * Sets root/key to value, creating the child if it is missing. Returns false only when root is
     * null.
     */
    private boolean setNodeData(XulDataNode root, String key, String value) {
        boolean ret = false;
        if(root != null) {
            XulDataNode _key = root.getChildNode(key);
            if(_key == null) {
                _key = root.appendChild(key);
            }
            _key.setValue(value);
            ret = true;
        }
        return ret;
    }

    /**
     * Replaces root/key with a fresh node that holds child, removing any old key node first so
     * only one copy exists. Returns false only when root is null.
     */
    private boolean setNodeData(XulDataNode root, String key, XulDataNode child) {
        boolean ret = false;
        if(root != null) {
            XulDataNode _key = root.getChildNode(key);
            if(_key != null) {
                root.removeChild(_key);
            }
            _key = root.appendChild(key);
            _key.appendChild(child);
            ret = true;
        }
        return ret;
    }
    /**
     * Scratch Date objects reused by calculateState and formatTimeInfo so each call does not
     * allocate. Because they are shared, those methods must not run at the same time.
     */
    protected Date _tmpDate = new Date();
    protected Date _now = new Date();
    /**
     * Weekday names indexed from 0 for Sunday, matching Calendar.DAY_OF_WEEK - 1 in
     * formatDateInfo.
     */
    public static String[] WEEKS = new String[7];
    public static String TODAY ;
    public static String YESTERDAY ;
    private static String EXIT_TIP;
    public static final String COMMON_CATEGORY = "commonCategory";
    public static final String COLLECT_CATEGORY = "collectCategory";

    /**
     * Loads the localized weekday, today, yesterday and exit strings into the static fields. init
     * calls it before any list is built, because formatDateInfo and setTipType read these fields.
     */
    public static void initString() {
        WEEKS[0] = AppStringHelper.getStringById(AppStringHelper.ID_WEEKDAY_ZHOURI);
        WEEKS[1] = AppStringHelper.getStringById(AppStringHelper.ID_WEEKDAY_ZHOUYI);
        WEEKS[2] = AppStringHelper.getStringById(AppStringHelper.ID_WEEKDAY_ZHOUER);
        WEEKS[3] = AppStringHelper.getStringById(AppStringHelper.ID_WEEKDAY_ZHOUSAN);
        WEEKS[4] = AppStringHelper.getStringById(AppStringHelper.ID_WEEKDAY_ZHOUSI);
        WEEKS[5] = AppStringHelper.getStringById(AppStringHelper.ID_WEEKDAY_ZHOUWU);
        WEEKS[6] = AppStringHelper.getStringById(AppStringHelper.ID_WEEKDAY_ZHOULIU);
        TODAY = AppStringHelper.getStringById(AppStringHelper.ID_BEHAVIOR_DAY_TODAY);
        YESTERDAY = AppStringHelper.getStringById(AppStringHelper.ID_BEHAVIOR_DAY_YESTERDAY);
        EXIT_TIP = AppStringHelper.getStringById(AppStringHelper.ID_EXIT_LIVE_PLAYER);
    }

    /**
     * Opens the media_player page for a past programme of the channel being browsed (_channelId),
     * not the one playing. PlayBackClickLogic is given the channel, programme and date before the
     * page opens. _currentDate must be a key of _dateList, which holds after initPlaybillList.
     */
    private void jump2Replay(String mediaId, ArrayList<XulDataNode> bindingData) {
        XulDataNode playbillInfo = bindingData.get(0);
        XulDataNode curChannelInfo = queryChannelByMediaId(_channelId);

        if(curChannelInfo != null) {
            // The date code of the selected date entry becomes the id of the date node given to
            // the replay page.
            String currentDate = _dateList.get(_currentDate).info.getChildNodeValue("date");
            XulDataNode seletedDate = XulDataNode.obtainDataNode("date");
            seletedDate.appendChild("id", currentDate);
            // 设置点击的频道节点
            PlayBackClickLogic.setSelectChannelNode(transforPlaybackChannelNode(curChannelInfo));
            // 设置点击的节目单节点
            PlayBackClickLogic.setSelectPlayBillNode(playbillInfo.getChildNode("sub_items"));
            // 设置所选择的时间节点
            PlayBackClickLogic.setSelectDateNode(seletedDate);
            // Programme name, channel name, channel number and media id go to the replay page as
            // extInfo, with TAG as the source.
            String playbillName = playbillInfo.getChildNodeValue("name");
            String channelNum = queryChannelNumberByNode(curChannelInfo);
            XulDataNode params = XulDataNode.obtainDataNode("extInfo");
            params.appendChild("name", playbillName);
            params.appendChild("channelName", curChannelInfo.getChildNodeValue("name"));
            params.appendChild("channelNum", channelNum);
            params.appendChild("mediaId",mediaId);
            params.appendChild("src",TAG);
            // Opened after the selection is stored in PlayBackClickLogic. clickAction then
            // pre-authorizes the replay and destroys this player.
            UiManager.openUiPage("media_player",params);
        }
    }

    /**
     * Works on a clone so _categoryInfo is not changed. The channel id and every playlist item id
     * are rewritten to their playback form. The channel node must have "id" and "playlist"
     * children.
     */
    private XulDataNode transforPlaybackChannelNode(XulDataNode channelNode) {
        XulDataNode newChannelNode = channelNode.makeClone();
        String channelMid = newChannelNode.getChildNodeValue("id");
        XulDataNode idNode = newChannelNode.getChildNode("id");
        idNode.setValue(buildPlaybackID(channelMid));
        XulDataNode pageNode = newChannelNode.getChildNode("playlist");
        // Items without an id child are left as they are.
        XulDataNode idNodeItem = pageNode.getFirstChild();
        while (idNodeItem != null) {
            XulDataNode mediaIdNode = idNodeItem.getChildNode("id");
            if (mediaIdNode != null) {
                String mediaMid = idNodeItem.getChildNodeValue("id");
                mediaIdNode.setValue(buildPlaybackID(mediaMid));
            }
            idNodeItem = idNodeItem.getNext();
        }

        return newChannelNode;
    }

    /**
     * Parses the id and rebuilds it with the "playback" type, keeping videoId and subIndex.
     */
    private String buildPlaybackID(String id) {
        DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(id);
        String bid = DataModelUtils.buildMediaId(mediaId.videoId, "playback", mediaId.subIndex);
        return bid;
    }

    /**
     * The channel number is the value of the tags/tag node whose type is channel. This is the
     * number matched by queryChannelByChannelNumber and shown in the control bar.
     */
    private String queryChannelNumberByNode(XulDataNode channelNode) {
        XulQuery.XulQueryContext categoryCtx = XulQuery.compile("tags", "tag", "[type=channel]");
        return categoryCtx.selectValue(channelNode);
    }

    /**
     * Scans the channel items of the catalog and returns a clone of the first one whose parsed
     * videoId equals that of mediaId. Ids that differ only in type or subIndex, such as a playback
     * id built by buildPlaybackID, match the same channel. Returns null when nothing matches.
     */
    private XulDataNode queryChannelByMediaId(String mediaId) {
        XulQuery.XulQueryContext pageCtx = XulQuery.compile("sub_items", "[type=media]");
        XulDataNode pageNode = pageCtx.select(_categoryInfo);
        XulDataNode item = pageNode.getChildNode("item");
        while (item != null) {
            String itemMid = item.getChildNodeValue("id");
            // Each comparison parses both ids again; the argument is parsed inside the loop for
            // every item.
            if(DataModelUtils.parseMediaId(itemMid).videoId.equals(DataModelUtils.parseMediaId(mediaId).videoId)) {
                return item.makeClone();
            }
            item = item.getNext();
        }
        return null;
    }
    /**
     * Exact string match on the channel-number tag, so switchChannelById pads the number to the
     * same width first. Returns a clone, or null.
     */
    private XulDataNode queryChannelByChannelNumber(String _num) {
        XulQuery.XulQueryContext pageCtx = XulQuery.compile("sub_items", "[type=media]");
        XulDataNode pageNode = pageCtx.select(_categoryInfo);
        XulDataNode item = pageNode.getChildNode("item");
        while (item != null) {
            String channelNumber = queryChannelNumberByNode(item);
            if (_num.equals(channelNumber)) {
                return item.makeClone();
            }
            item = item.getNext();
        }
        return null;
    }

    /**
     * Pending debounced switches. Each new request cancels the one waiting before it, so rapid key
     * presses only apply the last one.
     */
    private CancellableRunnable delaySwitchChannel;
    private CancellableRunnable delaySwitchCategory;
    private CancellableRunnable delaySwitchDate;
    /**
     * Either "live" or "timeshift", set through setCuurentMode. It chooses the mask wording and
     * whether playPrevMedia hides the mask.
     */
    private String currentMode;

    /**
     * Debounces date changes by 200 ms. Choosing the date already selected only re-enables the
     * playbill list. Otherwise the check mark moves at once and the programme list is rebuilt when
     * the runnable fires.
     */
    private void delaySwitchDate(String itemDataId) {
        if (_currentDate.equals(itemDataId)) {
            enableMassiveLists(true, PLAYBILL_MASSIVE_ID);
        } else {
            if (delaySwitchDate != null) {
                delaySwitchDate.cancel();
            }
            // The playbill list stays disabled until syncPlaybillList enables it, so programmes of
            // the old date cannot be clicked during the delay.
            enableMassiveLists(false, PLAYBILL_MASSIVE_ID);
            _currentDate = itemDataId;
            syncDateListFocus();
            // The runnable reads _dateList again when it fires, because the list may have been
            // rebuilt during the delay. An unknown date then does nothing.
            delaySwitchDate = new CancellableRunnable() {
                @Override
                protected void doRun() {
                    PlayerListItem pli = _dateList.get(itemDataId);
                    // A null entry leaves the playbill list disabled until another rebuild.
                    if(pli != null) {
                        _currentDate = itemDataId;
                        _currentPlaybillInfo = pli.info;
                        syncPlaybillList();
                    }
                }
            };
            XulApplication.getAppInstance().postDelayToMainLooper(delaySwitchDate, 200);
        }
    }

    /**
     * Debounces channel browsing by 500 ms. The same channel re-enables the date and playbill
     * lists. A different one marks the channel at once, disables both lists, and fetches its
     * playbill when the runnable fires.
     */
    private void delaySwitchChannel(String itemDataId) {
        if (_channelId.equals(itemDataId)) {
            enableMassiveLists(true, DATE_MASSIVE_ID, PLAYBILL_MASSIVE_ID);
        } else {
            if (delaySwitchChannel != null) {
                delaySwitchChannel.cancel();
            }
            // initPlaybillList and syncPlaybillList set these lists enabled again once the
            // playbill arrives.
            enableMassiveLists(false, DATE_MASSIVE_ID, PLAYBILL_MASSIVE_ID);
            _channelId = itemDataId;
            syncChannelFocus();
            delaySwitchChannel = new CancellableRunnable() {
                @Override
                protected void doRun() {
                    fetchPlayBill(null, itemDataId);
                }
            };
            XulApplication.getAppInstance().postDelayToMainLooper(delaySwitchChannel, 500);
        }
    }

    /**
     * Shows the logo and name of the browsed channel in the Playbill tip. The logo is the first
     * poster whose type attribute is "main", or an empty url when there is none.
     */
    private void changePlaybillTip(String itemDataId) {
        XulDataNode channel=queryChannelByMediaId(itemDataId);
        XulView playListFrame = _mp.getUiComponent("Playbill");
        if (playListFrame == null || channel == null) {
            return;
        }
        if(channel.getFirstChild()!=null){
            String url = "";
            XulDataNode image = channel.getChildNode("posters", "image");
            for (; image!=null; image = image.getNext()){
                // Stops at the first main poster, so later main posters are ignored.
                if(image.getAttributeValue("type").equals("main")){
                    url = image.getValue();
                    break;
                }
            }
            String channelValue = channel.getChildNodeValue("name");
            XulView logoImg = playListFrame.findItemById("tip_channel_logo");
            XulView nameLabel = playListFrame.findItemById("tip_channel_name");
            logoImg.setAttr("img.0",url);
            nameLabel.setAttr("text", channelValue);
            logoImg.resetRender();
            nameLabel.resetRender();
        }
    }

    /**
     * Debounces category changes by 200 ms and disables the three lower lists. When the runnable
     * fires, fetchChannelList rebuilds them for the new category.
     */
    private void delaySwitchCategory(String itemDataId) {
        if (_channelCategoryId.equals(itemDataId)) {
            enableMassiveLists(true, CHANNEL_MASSIVE_ID, DATE_MASSIVE_ID, PLAYBILL_MASSIVE_ID);
        } else {

            if (delaySwitchCategory != null) {
                delaySwitchCategory.cancel();
            }
            enableMassiveLists(false, CHANNEL_MASSIVE_ID, DATE_MASSIVE_ID, PLAYBILL_MASSIVE_ID);
            _channelCategoryId = itemDataId;
            syncCategoryListCheck();
            delaySwitchCategory = new CancellableRunnable() {
                @Override
                protected void doRun() {
                    fetchChannelList(null, itemDataId, false);
                }
            };
            XulApplication.getAppInstance().postDelayToMainLooper(delaySwitchCategory, 200);
        }
    }

    /**
     * Id of the catalog category the player opened with. init fills it from extras or from the
     * catalog result, and doAddCollect stores it with a favourite.
     */
    String _assetCategoryId = "";
    String _channelCategoryId = "";
    /**
     * Channel being browsed in the Playbill lists. It can differ from _mediaId until the user
     * plays it.
     */
    String _channelId = "";
    /**
     * Id of the channel actually playing or being authorized. Empty until the first channel is
     * chosen, and many handlers return early while it is empty.
     */
    String _mediaId = "";
    /**
     * Set when authorization asks for purchase instead of giving a stream. Saved as canPlay by
     * sendLiveMediaMessage.
     */
    boolean cannotDirPlayMedia = false;
    /**
     * Channel to open first, from extras or from the saved live_player node. It also picks the
     * first category and channel focus.
     */
    String _initialMediaId = "";
    /**
     * Key of the selected date in _dateList.
     */
    String _currentDate = "";
    /**
     * Category the current channel was played from. When not empty, restorePlayingState uses it
     * instead of the channel's own category.
     */
    private String _categoryId = "";
    /**
     * Clone of the catalog query result; every channel lookup searches it. _channelInfo is the
     * category node listed in the channel list.
     */
    XulDataNode _categoryInfo;
    XulDataNode _channelInfo;
    /**
     * Built-in "collect" and "often" category nodes, rebuilt by createCommonCategory each time the
     * category list is built.
     */
    XulDataNode _oftenChannelInfo;
    XulDataNode _collectChannelInfo;

    /**
     * Fills _dateList and the date massive list (_extInfo) from a playbill result through the
     * overrides below. Dates use a localized format string and programme times use HH:mm.
     */
    private DataModelUtils.PlayBillSplitter _playBillSplitter = new DataModelUtils.PlayBillSplitter<XulMassiveAreaWrapper>(AppStringHelper.getStringById(AppStringHelper.ID_BEHAVIOR_PLAYBACK_DATE_FORMAT), "HH:mm") {
        Calendar calendar = Calendar.getInstance();
        @Override
        protected void addDateInfo(String code, XulDataNode info) {
            // The index is the map size before the put, so it equals the item's position in the
            // date list, which gets the same item next.
            PlayerListItem playerListItem = new PlayerListItem(_dateList.size(), info);
            _dateList.put(code, playerListItem);
            _extInfo.addItem(info);
        }

        @Override
        protected XulDataNode getDateInfo(String code) {
            PlayerListItem playerListItem = _dateList.get(code);
            return playerListItem == null ? null : playerListItem.info;
        }

        @Override
        protected void setCurrentDate(String currentDate) {
            // The splitter reports the current day here, and the programmes of that day become the
            // list that syncPlaybillList shows.
            _currentDate = currentDate;
            _currentPlaybillInfo = getDateInfo(currentDate);
        }

        @Override
        protected String formatDateInfo(Date cursor, String dateStr, boolean isToday) {
            String weekStr;

            if(isToday) {
                weekStr = TODAY;
            } else {
                calendar.setTime(cursor);
                // DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting 1 gives the WEEKS index.
                // Example: Wednesday is 4, giving WEEKS[3].
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                if(dayOfWeek < 0) {
                    dayOfWeek = 0;
                }
                weekStr = WEEKS[dayOfWeek];
            }
            // Weekday, or the today label, on the first line and the date on the second.
            return weekStr + "\n" + dateStr;
        }

        @Override
        protected StringBuffer formatTimeInfo(long startTime, long endTime, StringBuffer sb) {
            // endTime is in seconds, so it is scaled to ms. Only the end time is written, using
            // _timeFormat from the base class.
            _tmpDate.setTime(endTime * 1000);
            _timeFormat.format(_tmpDate, sb, new FieldPosition(0));
            return sb;
        }
    };
    /**
     * Date node whose sub_items are the programmes currently listed.
     */
    XulDataNode _currentPlaybillInfo;
    /**
     * Date code to list position and node. LinkedHashMap keeps the order the splitter added them
     * in.
     */
    LinkedHashMap<String, PlayerListItem> _dateList = new LinkedHashMap<String, PlayerListItem>();
    /**
     * Programme id to list position and node, rebuilt by syncPlaybillList.
     */
    LinkedHashMap<String, PlayerListItem> _playbillList = new LinkedHashMap<String, PlayerListItem>();
    LinkedHashMap<String, XulDataNode> _allChannelList;
    /**
     * Timestamp (XulUtils scale) where the current stream starts. It is now for live play, or the
     * seek target for time-shift. getCurrentPlayPos adds elapsed play time to it.
     */
    private long _currentLiveOffsetBase = 0;
    /**
     * Size of the time-shift window; 150 minutes until syncMediaInfo reads the channel's
     * live/shift max.
     */
    private long _maximumOffset = 1000L * 60 * 150;
    /**
     * Smallest time-shift distance. calculateState also uses it as the lag between a programme's
     * boundary and its change of state.
     */
    private long _minimumOffset = 10000;
    private long _defaultOffset = 30000;
    /**
     * Start of playback and start of the current stall. getCurrentPlayPos and onBuffering use them
     * to leave stalled time out of the position.
     */
    private long _playingBeginTime = 0;
    private long _pausedBeginTime = 0;
    private long _pausedDuration = 0;
    /**
     * When the playbill classes should next be refreshed; Long.MAX_VALUE means no refresh is due.
     */
    private long _nextPlaybillListUpdateTime = Long.MAX_VALUE;
    /**
     * Formats positions as HH:mm:ss; onPrepared sets its time zone to XulTime's.
     */
    private SimpleDateFormat _timeConvert = new SimpleDateFormat("HH:mm:ss");

    /**
     * Pairs a node with its list position so focus can be set by index.
     */
    private static class PlayerListItem {
        public final int idx;
        public final XulDataNode info;

        public PlayerListItem(int idx, XulDataNode info) {
            this.idx = idx;
            this.info = info;
        }
    }

    /**
     * Marks the row of the playing channel (_mediaId) with "playing-channel" while
     * syncChannelFocus moves the check mark. It returns false because syncMassiveSelection ignores
     * the return value.
     */
    private syncMassiveSelectionFilter playingChannelFilter = new syncMassiveSelectionFilter() {
        @Override
        boolean filter(XulView itemView, String itemId, XulDataNode bindingData) {
            if(itemId == null || !itemId.equals(_mediaId)) {
                // addClass and removeClass return true only on a real change, so rows are
                // re-rendered only when their look changes.
                if(itemView.removeClass("playing-channel")) {
                    itemView.resetRender();
                }
            } else {
                if(itemView.addClass("playing-channel")) {
                    itemView.resetRender();
                }
            }
            return false;
        }
    };


    public LivePlayerController(Player mp) {
        super(mp);
        _allChannelList = new LinkedHashMap<String, XulDataNode>();
    }

    @Override
    public PlayerController.UiComponentInfo[] getUiComponents() {
        return defaultUiComponents;
    }

    /**
     * Wall-clock ms of the frame on screen. Before playback it is the stream's start point. After
     * that it is the start point plus elapsed time, minus finished stalls, paused ticks and any
     * stall still going on. Example: start 20:00:00, 60 s since playback began, 5 s of finished
     * stalls, nothing else, gives 20:00:55.
     */
    @Override
    protected long getCurrentPlayPos() {
        // No playback yet, so the position is the requested start point itself.
        if(_playingBeginTime <= 0 ) {
            return XulTime.timestampToTime(_currentLiveOffsetBase);
        }
        long ts = XulUtils.timestamp();
        // _passedTime grows by 500 on each paused tick, so pause time also comes off the position.
        long pos = ts - _playingBeginTime - _pausedDuration - _passedTime;
        if(_pausedBeginTime > 0) {
            pos -= ts - _pausedBeginTime;
        }

        return XulTime.timestampToTime(_currentLiveOffsetBase) + pos;
    }

    /**
     * Records when a stall begins and adds its length when it ends. The guards stop repeated
     * buffering events from starting or closing a stall twice.
     */
    @Override
    public boolean onBuffering(XulMediaPlayer xmp, boolean buffering, float frac) {
        showLoading(buffering);
        // Only the first buffering=true event of a stall sets the start.
        if(buffering && _pausedBeginTime <= 0) {
            _pausedBeginTime = XulUtils.timestamp();
        } else if(!buffering && _pausedBeginTime > 0) {
            _pausedDuration += XulUtils.timestamp() - _pausedBeginTime;
            _pausedBeginTime = 0;
        }
        return super.onBuffering(xmp, buffering, frac);
    }

    /**
     * Toggles only while media is running; otherwise it returns false. _mp is told the new paused
     * state, and each event collector gets onPlay or onPaused with the current position.
     */
    @Override
    public boolean doTogglePlayPause() {
        boolean ret = false;
        if(_mp.isMediaRunning()) {
            XulMediaPlayer mp = getMediaPlayer();
            if (mp.isPlaying()) {
                mp.pause();
            } else {
                mp.play();
            }
            // The state is read again after the toggle, so the flag matches what the player did.
            _mp.onPlayPaused(!mp.isPlaying());
            ret = true;
            for (EventCollector eventCollector : eventCollectors) {
                if (ret && eventCollector != null) {
                    if (getMediaPlayer().isPlaying()) {
                        eventCollector.onPlay(getCurrentPlayPos());
                    } else {
                        eventCollector.onPaused(getCurrentPlayPos());
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Creates one control-bar adapter and returns it on every later call. Its setProgress adds the
     * preview time limit and the live versus time-shift label to the base progress display.
     */
    @Override
    public PlayerControlBarAdapter createControlBarAdapter() {
        // Already built, so the same adapter is handed back.
        if(_controlBarAdapter != null) {
            return _controlBarAdapter;
        }
        _controlBarAdapter = new LivePlayerControlPanelAdapter(_mp) {
            long _lastProgress;
            @Override
            public void setProgress(float progressInPercentage) {
                long beginTime = getMediaBeginTime();
                long endTime = getMediaEndTime();
                long totalTime = endTime - beginTime;
                // Turns the fraction into an ms offset within the window. The +500 rounds to the
                // nearest second.
                long dest = (long)(totalTime * progressInPercentage + 500);
                if(_lastProgress != dest) {
                    _lastProgress = dest;
                }
                super.setProgress(progressInPercentage);

                // Preview mode only: once the ms since playback began exceed freePlayTime seconds,
                // playback pauses and the preview-complete dialog opens.
                if("preview".equals(getMode()))
                {
                    // endTime is now, so this is the wall-clock ms since playback began.
                    long curpos = endTime - XulTime.timestampToTime(_playingBeginTime);
                    if(curpos/1000 > freePlayTime)
                    {
                        getMediaPlayer().pause();
                        showLoading(false);
                        _mp.getUiSwitcher().showTipC(false);
                        _mp.showPreviewCompleteDialog(_mediaId, authData, false, new BaseBehavior.SelfDialogListener() {
                            @Override
                            public void onButtonClick(String buttonId) {

                            }
                            @Override
                            public void onBack() {
                                // Going back from the dialog clears the mask's remembered focus,
                                // resets the preview button and shows the buy mask again.
                                XulArea mask = (XulArea) (_mp.getUiComponent("Mask"));
                                mask.setDynamicFocus(null);
                                getAndSetPreviewButtonEnabled(canPreview(_mediaId));
                                _mp.getUiSwitcher().showMask(true);
                            }
                        });
                    }
                }

                // Within 30 s of the window end counts as live: the time-shift tip is hidden and
                // the playing label shown. Otherwise the position is shown. Example: a 150-minute
                // window (9,000,000 ms) at fraction 0.999 gives dest 8,991,500, leaving 8,500 ms,
                // which is under 30,000, so it counts as live.
                if(totalTime - dest < LIVE_PROTECT_DURATION) {
                    setTimeShiftVisible(false);
                    setProgressTips(AppStringHelper.getStringById(AppStringHelper.LIVEPLAYERCONTROLLER_PLAYING));
                } else {
                    setTimeShiftVisible(true);
                    setProgressTips(convertPlayingPos(beginTime + _lastProgress));
                }
            }
        };
        return _controlBarAdapter;
    }

    /**
     * Last value given to setTimeShiftVisible, so the label and the collector's open type are
     * updated only on a change.
     */
    private boolean _preTimeShitTipShow;

    /**
     * Shows or hides the media-tips label in the title frame, and tells the event collector
     * whether playback is time-shift or live.
     */
    private void setTimeShiftVisible(boolean visible) {
        if(_preTimeShitTipShow != visible) {
            XulArea playerTitleFrame;
            playerTitleFrame = (XulArea) (_mp.getUiComponent("TitleFrame"));
            XulView mediaTipsLabel = playerTitleFrame.getOwnerPage().findItemById(playerTitleFrame, "media-tips");
            mediaTipsLabel.setStyle("display", visible ? "block" : "none");
            mediaTipsLabel.resetRender();
            _preTimeShitTipShow = visible;
            PlayerEventCollector _eventCollector = getPlayerEventCollector();
            if(_eventCollector != null) {
                if(visible) {
                    _eventCollector.setOpenType("timeShift");
                } else {
                    _eventCollector.setOpenType("live");
                }
            }
        }
    }
    @Override
    protected String getCurrentMediaId(){
        return _mediaId;
    }
    /**
     * Reads the start channel and category, then starts the chain catalog query, category and
     * channel lists, playbill, doPlay through one query scheduler. doHandler plays the chosen
     * channel and errHandler shows an error code.
     */
    @Override
    public void init(Bundle extInfo) {
        // Set before super.init. _mediaId is still empty at this point.
        currentMediaId = _mediaId;
        currentPlayerType = "live";
        super.init(extInfo);
        _assetCategoryId = extInfo.getString("categoryId", "");
        _initialMediaId = extInfo.getString("mediaId", "");
        // Without a mediaId in the extras, the channel and aspect ratio saved by
        // sendLiveMediaMessage on the last destroy are used.
        XulDataNode historyData = ProviderCacheManager.loadPersistentXulDataNode("live_player");
        //看看是否有缓存的信息
        if (_initialMediaId.isEmpty() && historyData!=null){
            _initialMediaId = historyData.getChildNodeValue("mediaId", "");
            ratio = historyData.getChildNodeValue("ratio", "");
            // An empty saved ratio keeps the player's current aspect ratio.
            if(!ratio.isEmpty())
                _mp.setAspectRatio(ratio);

        }
        XulLog.d(TAG_PLAY_VIDEO, "mediaId = "+_initialMediaId + " init live player");
        initString();
        // Shows the Menu component (the loading screen) until onPrepared hides it.
        _mp.getUiSwitcher().showMenu(true);
        XulDataService dataService = getDataService();
        // With an error code other than -1 that code is shown. Otherwise a numeric message is
        // shown, and anything else falls back to a fixed code.
        XulExecutable errHandler = new XulExecutable() {
            @Override
            public boolean exec(XulDataService.Clause clause) {
                if (clause!=null){
                    if(clause.getError()!=-1){
                        showErrorDialog(String.valueOf(clause.getError()));
                    }
                    else{
                        if (GeneralUtils.isNumeric(clause.getMessage())){
                            showErrorDialog(clause.getMessage());
                        }
                        else{
                            showErrorDialog("101501401");
                        }
                    }
                }
                XulLog.d(TAG_PLAY_VIDEO,"mediaId = "+_initialMediaId + "init failed");
                return false;
            }
        };

        // Plays _mediaId, which fetchChannelList has set by the time this handler runs in the
        // chain.
        XulExecutable doHandler = new XulExecutable() {
            @Override
            public boolean exec(XulDataService.Clause clause) {
                XulLog.d(TAG_PLAY_VIDEO,"mediaId = "+ _mediaId +"init success--->  doPlay" );
                resetBuyLogic();
                doPlay(_mediaId);
                return false;
            }
        };
        // doHandler is scheduled with 0 and errHandler with 1. Callbacks wrapped by this scheduler
        // take part in the chain that queryScheduler.exec starts.
        XulQueryScheduler queryScheduler = XulQueryScheduler.create();
        queryScheduler.schedule(doHandler, 0);
        queryScheduler.schedule(errHandler, 1);
        // The saved order, hidden and collected channels come before the channel list.
        initSortAndCollectLiveChannel();
        {
            // The catalog is queried by the start channel when there is one, otherwise by the
            // asset category, always with the all filter.
            XulDataService.QueryClause queryClause = dataService.query(TestProvider.DP_CATALOGS);
            if (TextUtils.isEmpty(_initialMediaId))
                queryClause.where(TestProvider.DK_CAT).is(_assetCategoryId);
            else
                queryClause.where(TestProvider.DK_MEDIA_ID).is(_initialMediaId);
            queryClause.where(TestProvider.DK_FILTER).is(TestProvider.DKV_FILTER_ALL);
            queryClause.exec(queryScheduler.wrap(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int startOffset, XulDataNode result) {
                            // 查询频道列表
                            _categoryInfo = result.makeClone();

                            // Without a category from the extras, the catalog's own id is used.
                            if(_assetCategoryId.isEmpty()) {
                                _assetCategoryId = _categoryInfo.getChildNodeValue("id");
                            }
                            // The browsed channel starts at the start channel so its row gets the
                            // first focus.
                            if(!_initialMediaId.isEmpty()){
                                _channelId = _initialMediaId;
                            }
                            // Starts the queries that fill localLiveCollect and localLiveHistory.
                            // syncCategoryList then builds the collect and often categories from
                            // whatever those maps hold at that moment.
                            getLocalChannelList();
                            // Returns the category to show first, or an empty string when the
                            // catalog has no categories.
                            String curCat = syncCategoryList(null);
                            XulLog.d(TAG_PLAY_VIDEO, "getChannelSuccess");
                            // With no category the clause is marked with an error code instead of
                            // going on to the channel list.
                            if(TextUtils.isEmpty(curCat)) {
                                clause.setError(XulUtils.tryParseInt("101300608"));
                            } else {
                                syncMenu();
                                fetchChannelList(queryScheduler, curCat, false);
                            }
                        }
                    }));
        }

        // Starts the scheduled chain; the queries above were only set up until now.
        queryScheduler.exec();

        // Loads a colour image and the date focus image into the resource cache ahead of use.
        XulResPrefetchManager.prefetchImage("@color:E60C0F1F", 0 ,0, -1);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/live/date_item_focus.png", 0 ,0, -1);
    }

    /**
     * sortList holds every saved channel record (order, hidden flag, collect flag). collectList
     * holds the saved records that are both shown and collected.
     */
    private List<XulDataNode> sortList = new ArrayList<XulDataNode>();
    private List<XulDataNode> collectList =new ArrayList<XulDataNode>();
    /**
     * Clones every saved record into sortList. Records with channel_type "1" and channel_collect
     * "1" also go into collectList and localLiveCollect, keyed by id. Then collectList is sorted
     * by channel number.
     */
    private void initSortAndCollectLiveChannel(){
        XulDataService dataService = getDataService();
        XulDataService.QueryClause queryClause =
                dataService.query(TestProvider.DP_CHANNEL_COLLECT)
                        .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_CHANNEL_COLLECT)
                        .where(TestProvider.DK_KEY).is("allValues");
        queryClause.exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int startOffset, XulDataNode result) {
                if (result!=null){
                    XulDataNode firstChild = result.getFirstChild();
                    XulDataNode xulDataNode;
                    while (firstChild !=null){
                        xulDataNode = firstChild.makeClone();
                        sortList.add(xulDataNode);
                        // channel_type "0" marks a hidden channel (see isDeletedChannel), so only
                        // visible collected channels are added.
                        if("1".equals(xulDataNode.getAttributeValue("channel_type")) &&
                                "1".equals(xulDataNode.getAttributeValue("channel_collect"))){
                            collectList.add(xulDataNode);
                            localLiveCollect.put(xulDataNode.getChildNodeValue("id"), xulDataNode);
                        }
                        firstChild = firstChild.getNext();
                    }
                    //给已收藏的频道排序
                    if(collectList!=null&&collectList.size()>0){
                        Collections.sort(collectList, liveChannelComparator);
                    }
                }
            }
        });
    }

    /**
     * Two nodes are the same channel when their "id" children are equal. A null argument never
     * matches.
     */
    private boolean equalsLiveChannel(XulDataNode l, XulDataNode r) {
        if (l == null || r == null) {
            return false;
        }
        String id1 = l.getChildNodeValue("id");
        String id2 = r.getChildNodeValue("id");
        return TextUtils.equals(id1, id2);
    }

    /**
     * Linear search of sortList for the saved record of a channel; null when there is none.
     */
    private XulDataNode getSaveLiveChannel(XulDataNode dataNode) {
        if (dataNode == null) {
            return null;
        }
        for (XulDataNode node : sortList) {
            if (equalsLiveChannel(dataNode, node)) {
                return node;
            }
        }
        return null;
    }

    /**
     * True only when a saved record exists with channel_type "0". Channels without a saved record
     * count as present.
     */
    private boolean isDeletedChannel(XulDataNode item) {
        XulDataNode dataNode = getSaveLiveChannel(item);
        return "0".equals(dataNode!=null?dataNode.getAttributeValue("channel_type"):"");
    }

    /**
     * Orders channels by the numeric value of their channel tag, so "7" sorts before "012".
     * Collections.sort is stable, so equal numbers keep their earlier order.
     */
    private Comparator<XulDataNode> liveChannelComparator =  new Comparator<XulDataNode>() {
        @Override
        public int compare(XulDataNode lhs, XulDataNode rhs) {
            // Compiled on every comparison. The query is the same for both sides.
            XulQuery.XulQueryContext tagInfoCtx =XulQuery.compile("tags", "tag", "[type=channel]");
            // Sorts by the channel-number tag of the channel: two levels above a video node, or a
            // saved channel itself. A missing or non-numeric number becomes 99999 so the channel sorts last.
            int l_sort = XulUtils.tryParseInt(tagInfoCtx.select(lhs.getParent() != null ? lhs.getParent().getParent() : lhs).getValue(), -1);
            int r_sort = XulUtils.tryParseInt(tagInfoCtx.select(rhs.getParent() != null ? rhs.getParent().getParent() : rhs).getValue(), -1);
            // Missing or unparsable numbers become 99999 and so go after any real channel number.
            if(l_sort == -1)
                l_sort = 99999;
            if(r_sort == -1)
                r_sort = 99999;
            // Integer comparison, not string comparison, so leading zeros do not matter.
            return Integer.valueOf(l_sort).compareTo(r_sort);
        }
    };

    /**
     * Loads favourites from user private data into localLiveCollect, and often channels from the
     * channel-collect provider into localLiveHistory. Each id is resolved against the catalog.
     * Both queries are asynchronous and fill the maps when they answer.
     */
    public void getLocalChannelList(){
        XulDataService dataService = getDataService();
        dataService.query(TestProvider.DP_USER_PRIVATE_DATA)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_FAVORITES)
                .where(TestProvider.DK_CP_ID).is("default_cp_id")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int startOffset, XulDataNode result) {
                        // A null result leaves the map unchanged.
                        if(result!=null) {
                            XulDataNode childNode = result.getFirstChild();
                            while (childNode != null) {
                                String id = childNode.getChildNodeValue("id");
                                if(!id.isEmpty()) {
                                    // The lookup returns null for ids missing from the current
                                    // catalog. A null value is still stored; buildLocalChannelData
                                    // skips it and checkIsCollect treats it as not collected.
                                    XulDataNode channel = queryChannelByMediaId(id);
                                    localLiveCollect.put(id,channel);
                                }
                                childNode = childNode.getNext();
                            }
                        }
                    }
        });

        // Often channels come from the channel-collect provider with the often type and the
        // "allValues" key, the same key initSortAndCollectLiveChannel uses for the collect type.
        dataService
                .query(TestProvider.DP_CHANNEL_COLLECT)
                .where(TestProvider.DK_TYPE)
                .is(TestProvider.DKV_TYPE_CHANNEL_OFTEN)
                .where(TestProvider.DK_KEY)
                .is("allValues")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int startOffset, XulDataNode result) {
                        if(result!=null) {
                            XulDataNode childNode = result.getFirstChild();
                            while (childNode != null) {
                                String id = childNode.getChildNodeValue("id");
                                if (!id.isEmpty()) {
                                    XulDataNode channel = queryChannelByMediaId(id);
                                    localLiveHistory.put(id, channel);
                                }
                                childNode = childNode.getNext();
                            }
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errorCode) {
                        super.onError(clause, errorCode);
                    }
                });
    }

    /**
     * Only "playbill_cmd" actions are handled here; any other type returns false without calling
     * super. A click is tried first, then the sync commands, and what is left goes to
     * super.doAction.
     */
    @Override
    public boolean doAction(XulView action, String actionType, String type, String data, Object userData) {
        boolean ret = false;
        // Other action types fall through to return false.
        if("playbill_cmd".equals(type)) {
            if("click".equals(actionType)) {
                if(clickAction(action, data)) {
                    ret = true;
                }
            }
            // Short-circuit: the sync commands are checked only when clickAction did not take the
            // action.
            ret = ret || SyncItemFocus(data);

            if(!ret) {
                ret = super.doAction(action, actionType, type, data, userData);
            }
        }

        return ret;
    }

    /**
     * Sends a button or list action, named by data, to its handler. mediaId is the "id" of the
     * item's first bound node, or stays null when the view has no binding data.
     */
    private boolean clickAction(XulView action, String data) {
        String mediaId = null;
        XulDataNode channelInfo;

        // Channel, date and programme rows carry their node as the first binding-data entry.
        ArrayList<XulDataNode> bindingData = action.getBindingData();
        if (bindingData != null && !bindingData.isEmpty() && bindingData.get(0) != null) {
            channelInfo = bindingData.get(0);
            mediaId = channelInfo.getChildNodeValue("id");
            XulLog.d("allen", "itemDataId" + mediaId);
        }

        // EVENT_PLAYER_BUY_LOGIC is received by payLogic, which opens ordering or login.
        if("purchaseNow".equals(data)) {
            _mp.buildMessage().setTag(CommonMessage.EVENT_PLAYER_BUY_LOGIC).post();
            _mp.getUiSwitcher().showMask(false);
            return true;
        } else if ("BackToPlayBill".equals(data)) {
            _mp.getUiSwitcher().showPlaybill(true);
            _mp.getUiSwitcher().showMask(true);
            _mp.getUiSwitcher().showControlBar(false);
            return true;
        } else if("previewLive".equals(data)){
            doPreview(_mediaId, 0, true);
            _mp.getUiSwitcher().showMask(false);
            return true;
        } else if ("ClickPlaybill".equals(data)) {
            // The programme's timing picks the action: future programmes do nothing, past ones
            // open replay, and the programme on air switches playback to the browsed channel.
            String type = calculateState(action);
            // A programme that has not started only logs a message and still returns true.
            if (TYPE_REVERSE.equals(type)) {
                XulLog.d("allen", "未到播放时间");
            } else if (TYPE_REPLAY.equals(type)) {
                // Opens the replay page, requests authorization for it, then destroys this player.
                // The order lets the auth result be posted to the page after it opens.
                jump2Replay(mediaId, bindingData);
                preAuthReplayVideo(mediaId, bindingData);
                _mp.destroy();
                return true;
            } else if (TYPE_LIVE.equals(type)) {
                // The browsed channel is already playing, so nothing restarts.
                if (_mediaId.equals(_channelId)){
                    return true;
                }
                else {
                    // Plays the channel the playbill belongs to.
                    _mediaId = _channelId;
                    syncResolution();//根据频道切换清晰度信息
                    syncChannelFocus();
                }
                // playEvent runs before doPlay so the watch time is charged to the old channel
                // while the timer's id is still the old one.
                playEvent(_mediaId,1);
                resetBuyLogic();
                doPlay(_mediaId);
                return true;
            }
            return true;
        } else if ("PlayVideo".equals(data)) {
            // Clicking the playing channel again only closes the buy mask (when it is showing) and
            // the overlays.
            if(_mediaId.equals(mediaId)){
                if(_mp.getUiSwitcher()._maskVisible){
                    XulArea mask = (XulArea) (_mp.getUiComponent("Mask"));
                    mask.setDynamicFocus(null);
                    _mp.getUiSwitcher().showAllUI(false);
                }
                return true;
            }
            // The category is remembered in _categoryId so restorePlayingState returns to the list
            // the channel was picked from.
            _mediaId = mediaId;
            // _channelCategoryId is the category shown in the channel list at the time of the
            // click.
            _categoryId = _channelCategoryId;
            syncResolution();//根据频道切换清晰度信息
            syncChannelFocus();

            playEvent(_mediaId,1);
            resetBuyLogic();
            doPlay(mediaId);
            return true;
        } else if("exitButtonClick".equals(data)){
            // Leaving from the exit tip destroys the player; destroy saves the channel for next
            // time.
            _mp.getUiSwitcher().showTipB(false);
            _mp.destroy();
            return true;
        } else if("recommendItemClick".equals(data)){
            _mp.getUiSwitcher().showTipB(false);
            // restorePlayingState runs before doPlay, so it still sees the old _mediaId and does
            // nothing unless the playbill and mask are hidden.
            restorePlayingState(null);
            doPlay(mediaId);
            return true;
        }else if ("doCollectTask".equals(data)) {
            //获取当前正在播放的Id
            String currentMediaId = getCurrentMediaId();
            //判断是否是收藏
            boolean isCollect = checkIsCollect(currentMediaId);
            //收藏或取消收藏
            doCollectAction(isCollect, currentMediaId);
            return true;
        }
        else if("SwitchSubItem".equals(data)) {
            // Applies a choice from the control bar's resolution or aspect-ratio sub-list.
            switchSubItem(mediaId);
            return true;
        }
        else if("SwitchMenuCategory".equals(data)) {
            // This branch does not return, so it reaches return false, and doAction then passes
            // the action on to super.doAction as well.
            switchMenuCategory(mediaId);
        }
        else if("SwitchCategory".equals(data)) {
            // Debounced; the lists are rebuilt after the delay in delaySwitchCategory.
            delaySwitchCategory(mediaId);
            return true;
        }
        else if("SwitchChannel".equals(data)) {
            // Debounced; the playbill loads after the delay in delaySwitchChannel.
            delaySwitchChannel(mediaId);
            return true;
        }
        else if("SwitchDate".equals(data)) {
            // Debounced; the programmes load after the delay in delaySwitchDate.
            delaySwitchDate(mediaId);
            return true;
        }
        // Unknown commands return false so doAction can try the sync commands.
        return false;
    }

    /**
     * Sets the collect_btn_check class to match localLiveCollect for the given id, then re-renders
     * the view.
     */
    private void changeCollectState(XulView view,String currentMediaId){
        boolean isCollect = checkIsCollect(currentMediaId);
        if (isCollect){
            view.addClass("collect_btn_check");
            view.resetRender();
        }else{
            view.removeClass("collect_btn_check");
            view.resetRender();
        }
    }

    /**
     * Toggles the booking of a future programme on the browsed channel. The booking key is the day
     * from changeDayFormat, the programme's playback time and _channelId. A channel missing from
     * the catalog only logs.
     */
    private void bookChannel(XulView view, XulDataNode data) {
        XulDataNode channelInfo = queryChannelByMediaId(_channelId);
        if(channelInfo == null){
            XulLog.d(TAG,"bookChannel channelNode null:" + _channelId);
            return;
        }
        // _currentDate must contain the month marker for changeDayFormat to parse it.
        String day = changeDayFormat(_currentDate);
        XulLog.d(TAG,"bookChannel day:" + day);
        XulDataNode time_node = data.getChildNode("playback");
        String time = time_node.getChildNodeValue("time");
        // The same day, time and channel triple is used to check, add and remove a booking.
        boolean has = LiveBookedCollector.getInstance().hasBooked(day,time, _channelId);
        // An existing booking is removed and the row switches to the bookable style. Otherwise a
        // booking is stored with the channel's number and name. noShortCutOR evaluates both class
        // changes before it is called, so both always apply.
        if(has){
            //如果预约了 点击可以取消预约
            if(noShortCutOR(view.addClass("book-can-program"),view.removeClass("booked-program"))) {
                view.resetRender();
            }
            LiveBookedCollector.getInstance().removeBooked(day,time, _channelId);
            CustomToast.showToast(App.getAppContext(), "已取消预约该节目！");
        }else{
            //如果没预约 点击预约
            if(noShortCutOR(view.addClass("booked-program"), view.removeClass("book-can-program"))) {
                view.resetRender();
            }
            CustomToast.showToast(App.getAppContext(), "节目预约成功！");
            String channelNum = queryChannelNumberByNode(channelInfo);
            String channelName = channelInfo.getChildNodeValue("name");
            String itemName = data.getChildNodeValue("name");
            // The booking record is filled field by field and kept in memory by
            // LiveBookedCollector.
            LiveBookedCollector.BookedList.Booked booked = new LiveBookedCollector.BookedList.Booked();
            booked.select_day = day;
            booked.channel_id = _channelId;
            booked.channel_name = channelName;
            booked.channel_num = channelNum;
            booked.item_name = itemName;
            booked.start_time = time;
            LiveBookedCollector.getInstance().addBookedToMem(booked);
        }
    }

    /**
     * Runs the sync command named by data and returns true; unknown names return false.
     */
    private boolean SyncItemFocus(String data) {
        if("SyncCategoryFocus".equals(data)) {
            syncCategoryListCheck();
        }
        else if("SyncChannelFocus".equals(data)) {
            syncChannelFocus();
        }
        else if("SyncPlaybillFocus".equals(data)) {
            syncPlaybillListFocus();
        }
        else if("SyncDateListFocus".equals(data)) {
            syncDateListFocus();
        }
        else if("SyncMenuCategoryFocus".equals(data)) {
            syncMenuCategorySelection();
        }
        else if("SyncMenuSubItemFocus".equals(data)) {
            syncMenuSubItemsSelection();
        }
        else if("ClearControlBarSubItem".equals(data)) {
            clearControlBarSubItem();
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Id of the current aspect ratio. sendLiveMediaMessage saves it and init reapplies it.
     */
    private String ratio = "";

    /**
     * With the resolution category open, a new clarity reopens the stream at the current position.
     * With the aspect-ratio category open, the ratio applies at once. Choosing the current value
     * returns early. Afterwards the check marks are moved.
     */
    private void switchSubItem(String data) {
        if(_menuCategoryId.equals("resolution")) {
            if(videoClarity.equals(data)) {
                return;
            }
            videoClarity = data;
            // The argument is an absolute wall-clock position. internalDoSeek requests
            // authorization again with the new videoClarity, switches the mode to timeshift, and
            // jumps to live when the position is within 30 s of now.
            doSeekByOffsetMS(getCurrentPlayPos());
        } else if(_menuCategoryId.equals("aspectRatio")) {
            if(ratio.equals(data)) {
                return;
            }
            ratio = data;
            // The aspect ratio changes without reloading the stream.
            _mp.setAspectRatio(data);

        }

        // Runs even when _menuCategoryId matches neither branch; syncMenuSubItemsSelection then
        // changes nothing.
        syncMenuSubItemsSelection();
    }

    /**
     * Unchecks every menu category and hides the sub-item list. Clearing _menuCategoryId lets the
     * next switchMenuCategory rebuild the sub-items even for the same category.
     */
    private void clearControlBarSubItem() {
        XulArea playListFrame = (XulArea) (_mp.getUiComponent("ControlBar"));
        XulView menuCategoryView = playListFrame.getOwnerPage().findItemById("control-item-radio");
        XulView menuSubItemsView = playListFrame.getOwnerPage().findItemById("subItems");
        XulGroupAreaWrapper wrapper = XulGroupAreaWrapper.fromXulView(menuCategoryView);
        wrapper.setAllUnchecked();
        // syncResolution and syncAspectRatio do nothing while this is empty.
        _menuCategoryId = "";
        menuSubItemsView.setStyle("display", "none");
        menuSubItemsView.resetRender();
    }

    /**
     * Builds the sub-item list for "resolution" or "aspectRatio" when the category changes. Any
     * other id leaves _menuCategoryId as it was and only refreshes the check marks.
     */
    private void switchMenuCategory(String data) {
        if(!_menuCategoryId.equals(data)) {
            XulArea playListFrame = (XulArea) (_mp.getUiComponent("ControlBar"));
            XulView collectSubItemRadio = playListFrame.getOwnerPage().findItemById("control-sub-item-radio");
            XulGroupAreaWrapper wrapper = XulGroupAreaWrapper.fromXulView(collectSubItemRadio);
            // Clears the radio state of the old sub-items before the list is refilled.
            wrapper.setAllUnchecked();
            if("resolution".equals(data)) {
                _menuCategoryId = "resolution";
                syncResolution();
            }
            else if("aspectRatio".equals(data)) {
                _menuCategoryId = "aspectRatio";
                syncAspectRatio();
            }
            // Moves the category check mark to the new _menuCategoryId.
            syncMenuCategorySelection();
        }
    }

    /**
     * Puts the channels of a category in the channel list. When called to realign (syncPlaybill)
     * while the playbill is visible, the list is only re-enabled so the user's view is left alone.
     * On the first call, with nothing playing, the focused channel becomes _mediaId and its
     * playbill is fetched through the init scheduler.
     */
    protected void fetchChannelList(XulQueryScheduler queryScheduler, String category, boolean syncPlaybill) {
        _channelCategoryId = category;
        // _playbillVisible tells whether the user is looking at the lists.
        if(syncPlaybill && _mp.getUiSwitcher()._playbillVisible) {
            enableMassiveLists(true, CHANNEL_MASSIVE_ID);
        } else {
            // The built-in categories use clones of the synthetic nodes. Other ids are looked up
            // among the catalog's categories.
            if(COMMON_CATEGORY.equals(_channelCategoryId)) {
                _channelInfo = _oftenChannelInfo.makeClone();
            }else if (COLLECT_CATEGORY.equals(_channelCategoryId)){
                _channelInfo = _collectChannelInfo.makeClone();
            }
            else {
                // An id not found among the categories leaves _channelInfo pointing at the
                // previous category.
                XulQuery.XulQueryContext categoryCtx = XulQuery.compile("sub_items", "[type=category]");
                XulDataNode categoryBucket = categoryCtx.select(_categoryInfo);
                XulDataNode item = categoryBucket.getChildNode("item");
                while (item != null) {
                    String code = item.getChildNodeValue("id");
                    if (code.equals(category)) {
                        _channelInfo = item.makeClone();
                        break;
                    }
                    item = item.getNext();
                }

            }
            // Returns the focused channel id and also stores it in _channelId.
            String curChannelId = syncChannelList(_channelId, syncPlaybill);
            // Only the first listing picks a channel to play. After that the playing channel does
            // not change while browsing.
            if(TextUtils.isEmpty(_mediaId)) {
                _mediaId = curChannelId;
                syncResolution();//获取分组后获取当前播放频道的清晰度列表
                fetchPlayBill(queryScheduler, _channelId);
            }
        }
    }

    /**
     * Fills the ControlBar menu category list: picture quality first, aspect ratio second. The ids
     * "resolution" and "aspectRatio" are the ones switchMenuCategory checks.
     */
    private void syncMenu() {
        XulMassiveAreaWrapper wrapper = _getAndResetMassiveList(CATEGORY_MASSIVE_ID, "ControlBar");
        XulDataNode itemNode1 = XulDataNode.obtainDataNode("category");
        itemNode1.appendChild("name", AppStringHelper.getStringById(AppStringHelper.LIVEPLAYERCONTROLLER_ASPECTRATIO));
        itemNode1.appendChild("id", "aspectRatio");
        XulDataNode itemNode2 = XulDataNode.obtainDataNode("category");
        itemNode2.appendChild("name", AppStringHelper.getStringById(AppStringHelper.LIVEPLAYERCONTROLLER_IMAGEQUALITY));
        itemNode2.appendChild("id", "resolution");
        // Items are added in this order, so resolution is at index 0.
        wrapper.addItem(itemNode2);
        wrapper.addItem(itemNode1);
        wrapper.syncContentView();
    }

    /**
     * With the aspect-ratio category open, lists every entry of aspectRatios (id, name). Dynamic
     * focus goes to the player's current ratio, or to index 0 when none matches.
     */
    private void syncAspectRatio() {
        if (_menuCategoryId.equals("aspectRatio")) {

            XulMassiveAreaWrapper wrapper = _getAndResetMassiveList("subItems", "ControlBar");
            int idx = 0;
            // The player's current ratio, not the ratio field, decides the focused entry.
            String curRatio = _mp.getAspectRatio();
            for (int i = 0; i < aspectRatios.size(); i++) {
                Pair<String, String> clarity = aspectRatios.get(i);
                XulDataNode subItem = XulDataNode.obtainDataNode("ratio");
                subItem.appendChild("id", clarity.first);
                subItem.appendChild("name", clarity.second);
                wrapper.addItem(subItem);
                if (curRatio.equals(clarity.first)) {
                    idx = i;
                }
            }
            wrapper.syncContentView();
            syncMenuSubItemDynamicFocus(wrapper, idx);
        }
    }

    /**
     * With the resolution category open, lists the clarities offered by the playing channel,
     * sorted by RESOLUTION_SORT rank, and focuses videoClarity. The many calls from play paths do
     * nothing while another category is open.
     */
    private void syncResolution() {
        if (_menuCategoryId.equals("resolution")) {
            XulMassiveAreaWrapper wrapper = _getAndResetMassiveList("subItems", "ControlBar");

            // The comma-separated clarity list comes from the first main-playlist video whose id
            // equals _mediaId and whose resolution is not empty.
            XulQuery.XulQueryContext categoryCtx = XulQuery.compile("sub_items", "[type=media]");
            XulDataNode bucket = categoryCtx.select(_categoryInfo);
            XulQuery.XulQueryContext mainPage = XulQuery.compile("playlist", "[type=main]");
            XulDataNode mediaInfo = null;
            List<XulDataNode> array = new ArrayList<XulDataNode>();
            // The search stops at the first matching video across all channels.
            XulDataNode item = bucket.getChildNode("item");
            while (item != null) {
                XulDataNode mainPageInfo = mainPage.select(item);
                if (mainPageInfo != null) {
                    XulDataNode video = mainPageInfo.getFirstChild();
                    while (video != null) {
                        if (_mediaId.equals(video.getChildNodeValue("id"))) {
                            String resolution = video.getChildNodeValue("resolution");
                            if (!TextUtils.isEmpty(resolution)) {
                                mediaInfo = video.makeClone();
                                break;
                            }
                        }
                        video = video.getNext();
                    }
                    if (mediaInfo != null) {
                        break;
                    }
                }
                item = item.getNext();
            }

            // If no matching video is found, the old list stays cleared and nothing is shown.
            if (mediaInfo != null) {
                int idx = 0;
                String resolution = mediaInfo.getChildNodeValue("resolution");
                String[] resolutions = resolution.split(",");
                for (int i = 0; i < resolutions.length; i++) {
                    XulDataNode itemNode = XulDataNode.obtainDataNode("resolution");
                    // This is a substring test on the raw comma list. An empty or absent
                    // videoClarity takes the first entry on the first pass; after that the test
                    // holds and later entries leave it alone. Example: "hd,sd,auto" with
                    // videoClarity "4k" gives "hd".
                    if (videoClarity.isEmpty() || !resolution.contains(videoClarity)) {
                        videoClarity = resolutions[i];
                    }
                    itemNode.appendChild("id", resolutions[i]);
                    // 判断是否是auto,并修改文案
                    if ("auto".equals(resolutions[i])) {
                        itemNode.appendChild("name", AppStringHelper.getStringById(AppStringHelper.LIVEPLAYERCONTROLLER_AUTO));
                    } else {
                        itemNode.appendChild("name", MediaQualityHelper.getQualityName(resolutions[i]));
                    }

                    array.add(itemNode);

                }
                // Ids missing from RESOLUTION_SORT, or empty ids, compare as equal, so they keep
                // their order among themselves.
                if (array.size() > 1) {
                    Collections.sort(array, new Comparator<XulDataNode>() {
                        @Override
                        public int compare(XulDataNode obj1, XulDataNode obj2) {
                            String l_id = obj1.getChildNodeValue("id");
                            String r_id = obj2.getChildNodeValue("id");

                            if (TextUtils.isEmpty(l_id) || TextUtils.isEmpty(r_id))
                                return 0;

                            // Lookup is by lower-cased id, so "HD" and "hd" share a rank.
                            Integer value_1 = BasePlayerController.RESOLUTION_SORT.get(l_id.toLowerCase());
                            Integer value_2 = BasePlayerController.RESOLUTION_SORT.get(r_id.toLowerCase());

                            if (value_1 == null || value_2 == null)
                                return 0;

                            return value_1.compareTo(value_2);
                        }
                    });

                }
                // Finds the index of videoClarity in the sorted order and adds every item to the
                // list.
                for (int i = 0; i < array.size(); i++) {
                    XulDataNode data = array.get(i);
                    String id = data.getChildNodeValue("id");
                    if (!TextUtils.isEmpty(videoClarity) && videoClarity.equals(id)) {
                        idx = i;
                    }
                    wrapper.addItem(data);
                }
                wrapper.syncContentView();
                syncMenuSubItemDynamicFocus(wrapper, idx);
            }
        }
    }

    /**
     * Scrolls the sub-item slider until item idx shows, then sets the list's dynamic focus to that
     * item's view.
     */
    private void syncMenuSubItemDynamicFocus(final XulMassiveAreaWrapper wrapper, final int idx) {
        XulArea playListFrame = (XulArea) (_mp.getUiComponent("ControlBar"));
        final XulArea menuSubItemsView = (XulArea)playListFrame.getOwnerPage().findItemById(playListFrame, "subItems");

        final int finalSelectItem = idx;
        // The item view is fetched in the callback, after makeChildVisible has brought it into
        // view.
        wrapper.makeChildVisible(menuSubItemsView.findParentByType("slider"), finalSelectItem, false, new Runnable() {
            @Override
            public void run() {
                XulView childView = wrapper.getItemView(finalSelectItem);
                menuSubItemsView.setDynamicFocus(childView);

            }
        });
    }


    /**
     * Rebuilds the category list: collect and often first, then the catalog's categories. It picks
     * the focus category from the argument, from the start channel's category, or else the first
     * category. It stores the choice in _channelCategoryId and returns it; an empty result means
     * the catalog has no categories.
     */
    private String syncCategoryList(String foucsCategoryId) {
        XulMassiveAreaWrapper wrapper = _getAndResetMassiveList(CATEGORY_MASSIVE_ID );

        // The two built-in categories take positions 0 and 1, so catalog categories start at
        // position 2.
        createCommonCategory(wrapper);
        int idx = -1;
        // i is both the list position and the index given to CategoryType.getCategoryTypeByIndex,
        // starting at 2 to match.
        int i = 2;
        String curCategoryId = "";
        // Only without an explicit focus category does the start channel's category decide.
        if(!TextUtils.isEmpty(_initialMediaId) && TextUtils.isEmpty(foucsCategoryId)) {
            curCategoryId = queryCategoryByMediaId(_initialMediaId);
        }

        XulQuery.XulQueryContext categoryCtx = XulQuery.compile("sub_items", "[type=category]");
        XulDataNode categoryBucket = categoryCtx.select(_categoryInfo);
        XulDataNode item = categoryBucket.getChildNode("item");
        while (item != null) {
            String code = item.getChildNodeValue("id");
            String name = item.getChildNodeValue("name");
            ChannelDataBase.CategoryItem.CategoryType index = ChannelDataBase.CategoryItem.CategoryType.getCategoryTypeByIndex(i);
            ChannelDataBase.CategoryItem categoryItem = new ChannelDataBase.CategoryItem(code, name, index);
            XulDataNode parse = categoryItem.parse();
            XulDataNode images = parse.getChildNode("images");
            // The images from CategoryItem.parse are attached to the catalog item itself, so the
            // bound data carries them.
            item.appendChild(images);

            // The match is code.contains(curCategoryId), so a category id that includes the start
            // channel's category id also matches. The last match wins.
            if(!TextUtils.isEmpty(curCategoryId) && code.contains(curCategoryId)) {
                foucsCategoryId = code;
                idx = i;
            }
            wrapper.addItem(item);
            item = item.getNext();
            i++;
        }

        // When still unset, the first category's id child becomes the focus.
        if(TextUtils.isEmpty(foucsCategoryId)) {
            // 默认焦点设到第一个分类
            item = categoryBucket.getChildNode("item", "id");
            // The value of the "id" child under the first item; null when there are no categories.
            if(item != null) {
                foucsCategoryId = item.getValue();
            }
        }
        // Stored before the list is marked, since syncCategoryListDynamicFocus reads
        // _channelCategoryId.
        _channelCategoryId = foucsCategoryId;
        wrapper.syncContentView();
        makeCategoryItemVisible(wrapper, idx);
        syncCategoryListDynamicFocus();
        return foucsCategoryId;
    }

    /**
     * Builds a category node for collect or often. Its id is collectCategory or commonCategory,
     * matching the COLLECT_CATEGORY and COMMON_CATEGORY constants. Its media sub_items are the
     * non-null channel nodes in localLiveCollect or localLiveHistory, followed by the images from
     * CategoryItem.parse.
     */
    private XulDataNode buildLocalChannelData(ChannelDataBase.CategoryItem.CategoryType collect) {
        XulDataNode xulData = XulDataNode.obtainDataNode("item");
        String code ;
        ChannelDataBase.CategoryItem categoryItem ;
        switch (collect){
            case COLLECT:
                categoryItem = new ChannelDataBase.CategoryItem("category_collect", "收藏", ChannelDataBase.CategoryItem.CategoryType.COLLECT);
                code = "collectCategory";
                break;
            default:
                categoryItem = new ChannelDataBase.CategoryItem("category_common", "常看", ChannelDataBase.CategoryItem.CategoryType.COMMON);
                code = "commonCategory";
                break;
        }
        // These ids are the values fetchChannelList and syncChannelList compare against.
        xulData.appendChild("id",code);
        xulData.appendChild("name",categoryItem.name);
        XulDataNode subItems = xulData.appendChild("sub_items");
        subItems.setAttribute("type","media");

        HashMap<String,XulDataNode> tempList = new HashMap<String, XulDataNode>();
        // Only the two ids set in the first switch occur here.
        switch (categoryItem.id){
            case "category_collect":
                tempList.putAll(localLiveCollect);
                break;
            case "category_common":
                tempList.putAll(localLiveHistory);
                break;
        }
        // HashMap values come in no set order, so the channel order of these categories is not the
        // insertion order.
        List<XulDataNode> list = new ArrayList<XulDataNode>(tempList.values());

        // Null entries, from ids not found in the catalog, are skipped.
        for (XulDataNode i : list) {
            if(i!=null)
                subItems.appendChild(i);
        }
        XulDataNode parse = categoryItem.parse();
        XulDataNode images = parse.getChildNode("images");
        xulData.appendChild(images);
        return xulData;
    }

    /**
     * Scrolls the category slider so item idx sits mid-view (0.5). A negative idx, when no
     * category matched, scrolls to the first item.
     */
    private void makeCategoryItemVisible(final XulMassiveAreaWrapper wrapper, final int idx) {
        int index = idx < 0 ? 0 : idx;
        wrapper.makeChildVisible(wrapper.getAsArea().findParentByType("slider"),
                 index,0.5f, Float.NaN, false);

    }


    /**
     * Returns the "id" attribute of the channel's category child, or "" when the channel or the
     * child is missing.
     */
    private String queryCategoryByMediaId(String mediaId) {
        String ret = "";
        XulDataNode channel = queryChannelByMediaId(mediaId);
        if(channel != null) {
            XulDataNode category = channel.getChildNode("category");
            if(category != null) {
                ret = category.getAttributeValue("id");
            }
        }
        return ret;
    }

    /**
     * Rebuilds both built-in categories from the local maps and adds them at positions 0 and 1:
     * collect, then often.
     */
    private void createCommonCategory(XulMassiveAreaWrapper wrapper) {
        _collectChannelInfo = buildLocalChannelData(ChannelDataBase.CategoryItem.CategoryType.COLLECT);
        _oftenChannelInfo = buildLocalChannelData(ChannelDataBase.CategoryItem.CategoryType.COMMON);
        wrapper.addItem(_collectChannelInfo);
        wrapper.addItem(_oftenChannelInfo);
    }

    /**
     * Fills the channel list from _channelInfo with one row per main-playlist video, skipping
     * hidden channels. It picks the focus channel, sets collect and current-programme fields on
     * each row, and places focus. Returns the focus id, which is also stored in _channelId.
     */
    private String syncChannelList(String foucusChannelId, boolean focusList) {
        XulMassiveAreaWrapper wrapper = _getAndResetMassiveList(CHANNEL_MASSIVE_ID);

        int idx = -1;
        int j = -1;
        List<XulDataNode> array = new ArrayList<XulDataNode>();
        XulQuery.XulQueryContext mainPage = XulQuery.compile("playlist", "[type=main]");
        // The first channel item under sub_items; the loop moves by getNext.
        XulDataNode item = _channelInfo.getChildNode("sub_items", "item");

        // Items without a main playlist are skipped entirely.
        while (item != null) {
            XulDataNode mainPageInfo = mainPage.select(item);

            if (mainPageInfo != null) {
                // A saved record with channel_type "0" hides the channel from the list.
                XulDataNode dataNode = getSaveLiveChannel(item);
                if("0".equals(dataNode!=null?dataNode.getAttributeValue("channel_type"):"") ){
                    item = item.getNext();
                    continue;
                }
                // Each row is a video node of the main playlist, not the channel item, so row ids
                // are video ids.
                XulDataNode video = mainPageInfo.getFirstChild();
                while (video != null) {
                    String code = video.getChildNodeValue("id");
                    // Only an empty focus id is replaced. Without a start channel the first video
                    // is used; with one, the first video of the item whose own id equals
                    // _initialMediaId.
                    if(TextUtils.isEmpty(foucusChannelId)) {
                        if (TextUtils.isEmpty(_initialMediaId)) {
                            foucusChannelId = code;
                        } else {
                            String curMediaId = item.getChildNodeValue("id");
                            if(_initialMediaId.equals(curMediaId)) {
                                foucusChannelId = code;
                            }
                        }
                    }
                    array.add(video);
                    // Asks for the programme now on air. The answer lands in curShowInfo later, so
                    // the "playing" field below may be empty on this build.
                    queryCurrentPlaybill(code);
                    video = video.getNext();
                }
            }
            item = item.getNext();
        }
        // Stored before sorting; the focus id does not depend on order.
        _channelId = foucusChannelId;

        //常看和收藏不用排序
        if(!_channelCategoryId.equals(COMMON_CATEGORY)&& !_channelCategoryId.equals(COLLECT_CATEGORY))
            Collections.sort(array,liveChannelComparator);

        // Adds the current programme name and the collected state and icon to every row, and finds
        // the positions of the focus channel (idx) and the playing channel (j).
        for (int i = 0; i < array.size(); ++i) {
            XulDataNode data = array.get(i);
            String code = data.getChildNodeValue("id");
            // Reads curShowInfo at this moment; answers from queryCurrentPlaybill that come later
            // are not applied to this row.
            data.appendChild("playing", curShowInfo.get(code));

            // checkIsCollect is true only for a non-null entry in localLiveCollect.
            if (checkIsCollect(code)) {
                data.appendChild("collectState",String.valueOf(true));
                data.appendChild("collected","file:///.assets/images/live/collected.png");
            }else{
                data.appendChild("collectState",String.valueOf(false));
                data.appendChild("collected","");
            }
            // Row positions are taken after sorting, so idx and j match what is shown.
            if(code.equals(foucusChannelId) ) {
                idx = i;
            }
            if(code.equals(_mediaId)) {
                j = i;
            }
            wrapper.addItem(data);
        }
        wrapper.syncContentView();

        // 设置频道列表可用，防止操作太快问题
        wrapper.getAsView().setEnabled(true);

        XulArea massive = wrapper.getAsArea();
        XulArea all = massive.findParentByType("component");

        // Layout is forced so makeChildVisible below works from the new item positions.
        XulRenderContext rc = massive.getRender().getRenderContext();
        rc.doLayout();
        // 隐藏空提示
        hideChannelEmptyTip();
        // The empty tip is hidden first and shown again only for an empty list, so it never stays
        // from a previous category.
        if(array.size() == 0)
            showChannelEmptyTip();
        // When neither the component nor any remembered dynamic focus exists (first display), real
        // focus goes to the focus channel. Otherwise only dynamic focus moves, falling back to the
        // playing channel and then to the first row.
        if (!all.hasFocus() && all.getDynamicFocus()==null) {
            if (idx == -1) {
                idx = 0;
            }
            int selectedChannelItem = idx;
            wrapper.makeChildVisible(massive.findParentByType("slider"), selectedChannelItem, 0.614f, Float.NaN, false, new Runnable() {
                @Override
                public void run() {
                    XulView childView = wrapper.getItemView(selectedChannelItem);
                    XulArea parent = childView.getRootLayout();
                    parent.requestFocus(childView);
                }
            });
        } else {

            // No focus match: use the playing channel's row when it is listed, else row 0.
            if (idx < 0) {
                if (j < 0) {
                    idx = 0;
                } else {
                    idx = j;
                }
            }
            channelMassiveRequestDynamicFocus(focusList, wrapper, massive, idx);
        }
        // This may be empty if the list had no rows and the caller passed an empty id.
        return foucusChannelId;
    }

    /**
     * True only when localLiveCollect holds a non-null node for the id.
     */
    private boolean checkIsCollect(String mediaId) {
        XulDataNode xulDataNode = localLiveCollect.get(mediaId);
        return xulDataNode != null;
    }

    /**
     * Reaches channel_empty through the channel list's layer parent and removes the hide class.
     */
    private void showChannelEmptyTip() {
        XulView channelEmpty = getMassiveById("channels").findParentByType("layer").findItemById("channel_empty");
        channelEmpty.removeClass("hide");
        channelEmpty.resetRender();
    }
    /**
     * Reaches channel_empty through the root layout and adds the hide class.
     */
    private void hideChannelEmptyTip() {
        XulArea channels = getMassiveById("channels");
        XulView channel_empty = channels.getRootLayout().findItemById("channel_empty");
        channel_empty.addClass("hide");
        channel_empty.resetRender();
    }
    /**
     * The same image path that syncChannelList and dealCollectEvent write as literals.
     */
    private final String collectedImg = "file:///.assets/images/live/collected.png";
    /**
     * Video id to name of the programme now on air, filled by queryCurrentPlaybill.
     */
    Map<String,String> curShowInfo = new HashMap<String, String>();
    /**
     * Asks the catalog for the current programme of one channel and stores the first item's name
     * under the full id. A null result stores nothing.
     */
    public void queryCurrentPlaybill(String id){
        // The video id part is sent with a leading comma as the queryIds value.
        String param = String.format(",%s", DataModelUtils.parseMediaId(id).videoId);
        XulDataService ds = getDataService();
        ds.query(TestProvider.DP_CATALOGS)
                .where(TestProvider.DK_CAT).is(TestProvider.DKV_CAT_CURRENT_PLAYBILL)
                .where("queryIds").is(param)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int startOffset, XulDataNode result) {
                        if(result!=null){
                            // Keyed by the full id passed in, which is the row id syncChannelList
                            // later looks up.
                            curShowInfo.put(id,result.getChildNode("item","name").getValue());
                        }
                    }
                    @Override
                    public void onError(XulDataService.Clause clause, int errorCode) {
                        super.onError(clause, errorCode);
                    }
                });
    }

    /**
     * Scrolls the channel list to the row and sets it as dynamic focus of the list and its slider.
     * With focusList set and the playbill hidden, it also makes the row the Playbill's dynamic
     * focus and takes real focus when the control bar is hidden.
     */
    private void channelMassiveRequestDynamicFocus(boolean focusList, final XulMassiveAreaWrapper wrapper, final XulArea massive, final int finalFocusedItemIdx) {
        wrapper.makeChildVisible(massive.findParentByType("slider"), finalFocusedItemIdx, 0.614f, Float.NaN, false, new Runnable() {
            @Override
            public void run() {
                XulView childView = wrapper.getItemView(finalFocusedItemIdx);
                massive.setDynamicFocus(childView);
                massive.findParentByType("slider").setDynamicFocus(childView);
                // Only when realigning to the playing channel while the lists are hidden.
                if (focusList && !_mp.getUiSwitcher()._playbillVisible) {
                    XulArea playListFrame = (XulArea) (_mp.getUiComponent("Playbill"));
                    playListFrame.setDynamicFocus(childView);
                    if (!_mp.getUiSwitcher()._controlBarVisible) {
                        playListFrame.getRootLayout().requestFocus(childView);
                    }
                    // With _channelId empty, the next delaySwitchChannel never takes the
                    // same-channel shortcut, so any channel chosen next loads its playbill.
                    _channelId = "";
                    syncCategoryListDynamicFocus();
                }
            }
        });
    }

    /**
     * Requests the playbill for a channel, covering six days back through today, and rebuilds the
     * date and programme lists when it answers. The callback is wrapped when a scheduler is
     * passed, as during init.
     */
    protected void fetchPlayBill(XulQueryScheduler queryScheduler, final String mediaId) {
        _channelId = mediaId;
        XulDataService dataService = getDataService();
        XulDataCallback cb = new XulDataCallback() {
            @Override
            public void onResult(final XulDataService.Clause clause, int startOffset, XulDataNode result) {
                XulLog.d(TAG_PLAY_VIDEO, "mediaId = "+_mediaId + "getPlaybillSuccess");
                changePlaybillTip(mediaId);
                initPlaybillList(result);
            }
        };

        // Wrapping makes the answer part of the scheduler's chain.
        if(queryScheduler != null) {
            cb = queryScheduler.wrap(cb);
        }

        // The date and playbill lists stay disabled until initPlaybillList and syncPlaybillList
        // enable them.
        enableMassiveLists(false, DATE_MASSIVE_ID, PLAYBILL_MASSIVE_ID);

        // "-6,0" is the day range relative to today, sent as a string.
        dataService.query(TestProvider.DP_MEDIAINFO)
                .where(TestProvider.DK_MEDIA_ID).is(_channelId)
                .where(TestProvider.DK_PLAYBILL_RANGE).is("-6,0")
                .exec(cb);
    }

    /**
     * Clears the dates, lets the splitter fill _dateList and the date list and choose the current
     * date, then focuses that date and rebuilds the programme list.
     */
    protected void initPlaybillList(XulDataNode playlistResult) {
        XulMassiveAreaWrapper wrapper = _getAndResetMassiveList(DATE_MASSIVE_ID );

        _dateList.clear();
        _currentDate = "";
        // The splitter calls addDateInfo for each day and setCurrentDate for today, which also
        // sets _currentPlaybillInfo.
        _playBillSplitter.split(playlistResult, wrapper);

        wrapper.syncContentView();
        // When no current date was set, no date gets dynamic focus.
        PlayerListItem pli = _dateList.get(_currentDate);
        if(pli != null) {
            XulView childView = wrapper.getItemView(pli.idx);
            wrapper.getAsArea().setDynamicFocus(childView);
        }

        // 设置日期列表可用，防止操作太快问题
        wrapper.getAsView().setEnabled(true);
        // Built from _currentPlaybillInfo, which setCurrentDate has just set.
        syncPlaybillList();
    }

    /**
     * Lists the programmes of _currentPlaybillInfo, records them in _playbillList, and focuses the
     * programme on air. When none is on air the first is focused.
     */
    private void syncPlaybillList() {
        XulMassiveAreaWrapper wrapper = _getAndResetMassiveList(PLAYBILL_MASSIVE_ID);
        int idx = 0;
        _playbillList.clear();
        if(_currentPlaybillInfo != null) {
            int j = 0;
            // A null date node gives an empty list.
            XulDataNode child = _currentPlaybillInfo.getChildNode("sub_items", "item");
            while (child != null) {
                String code = child.getChildNodeValue("id");
                PlayerListItem pli = new PlayerListItem(j ,child);

                _playbillList.put(code, pli);

                wrapper.addItem(child);
                // If more than one row is LIVE, the last one wins.
                String status = calculateState(child);
                if (TYPE_LIVE.equals(status)) {
                    idx = j;
                }
                child = child.getNext();
                j++;
            }
        }
        wrapper.syncContentView();

        // 设置节目单列表可用，防止操作太快问题
        wrapper.getAsView().setEnabled(true);

        XulArea massive = wrapper.getAsArea();
        XulArea all = massive.findParentByType("slider");

        // Layout is forced so the scroll below uses the new rows.
        XulRenderContext rc = massive.getRender().getRenderContext();
        rc.doLayout();
        final int finalFocusedItemIdx = idx;
        // Centres the focused programme near 0.614 of the slider, then sets the list and slider
        // dynamic focus once it shows.
        wrapper.makeChildVisible(all, idx, 0.614f, Float.NaN, false, new Runnable() {
            @Override
            public void run() {
                XulView childView = wrapper.getItemView(finalFocusedItemIdx);
                massive.setDynamicFocus(childView);
                all.setDynamicFocus(childView);
            }
        });
    }

    /**
     * Gets a massive list and empties it: the slider scrolls to the top, dynamic focus is cleared,
     * then the items. Callers add items and must call syncContentView.
     */
    private XulMassiveAreaWrapper _getAndResetMassiveList(String listId, String massive_name) {
        XulMassiveAreaWrapper wrapper = _getMassiveList(listId, massive_name);
        XulArea massive = wrapper.getAsArea();
        XulArea all = massive.findParentByType("slider");
        XulSliderAreaWrapper sliderWrapper = XulSliderAreaWrapper.fromXulView(all);
        // Scrolls without animation, so the new content starts at the top.
        sliderWrapper.scrollTo(0, false);

        // 清除动态焦点
        massive.setDynamicFocus(null);
        // Cleared last, after focus has been dropped.
        wrapper.clear();
        return wrapper;
    }
    /**
     * Shortcut for lists in the Playbill component.
     */
    private XulMassiveAreaWrapper _getAndResetMassiveList(String listId) {
        return  _getAndResetMassiveList(listId,"Playbill");
    }

    /**
     * Finds the list by id inside the named UI component and wraps it.
     */
    private XulMassiveAreaWrapper _getMassiveList(String listId, String massive_name) {
        XulArea playListFrame = (XulArea) (_mp.getUiComponent(massive_name));
        XulPage ownerPage = playListFrame.getOwnerPage();
        XulArea xulView = (XulArea) ownerPage.findItemById(playListFrame, listId);
        XulMassiveAreaWrapper wrapper = XulMassiveAreaWrapper.fromXulView(xulView);
        return wrapper;
    }

    /**
     * Turns the listed Playbill lists on or off; ids not found are skipped.
     */
    private void enableMassiveLists(boolean enabled, String... listIds) {
        XulArea playListFrame = (XulArea) (_mp.getUiComponent("Playbill"));
        XulPage ownerPage = playListFrame.getOwnerPage();

        for(String id: listIds) {
            XulArea xulView = (XulArea) ownerPage.findItemById(playListFrame, id);
            // A missing view is ignored, not treated as an error.
            if(xulView != null) {
                xulView.setEnabled(enabled);
            }
        }
    }

    /**
     * Refreshes the programme rows: the check class follows _mediaId, and the filter reapplies
     * each row's live, replay and booking classes through syncProgramBill.
     */
    private void syncPlaybillListFocus() {
        XulArea playListFrame = (XulArea) (_mp.getUiComponent("Playbill"));
        XulArea xulView = (XulArea) playListFrame.getOwnerPage().findItemById(playListFrame, PLAYBILL_MASSIVE_ID);
        // The filter returns false; syncMassiveSelection ignores the return value and goes on to
        // the check class.
        syncMassiveSelection(xulView, _mediaId, "playbill-program-item_checked", new syncMassiveSelectionFilter() {
            @Override
            boolean filter(XulView itemView, String itemId, XulDataNode bindingData) {
                syncProgramBill(itemView);
                return false;
            }
        });
    }

    /**
     * Moves the date check mark to _currentDate.
     */
    private void syncDateListFocus() {
        XulArea playListFrame = (XulArea) (_mp.getUiComponent("Playbill"));
        XulArea dateList = (XulArea) playListFrame.getOwnerPage().findItemById(playListFrame, DATE_MASSIVE_ID);
        syncMassiveSelection(dateList, _currentDate, "playbill-date-item_checked");
    }

    /**
     * Adds control-category-item_checked to the ControlBar menu row equal to _menuCategoryId and
     * removes it from the others.
     */
    private void syncMenuCategorySelection() {
        XulArea playListFrame = (XulArea) (_mp.getUiComponent("ControlBar"));
        final XulArea xulView = (XulArea) playListFrame.getOwnerPage().findItemById(playListFrame, CATEGORY_MASSIVE_ID);

        xulView.eachView(new XulArea.XulViewIterator() {
            @Override
            public boolean onXulView(int idx, XulView itemView) {
                XulDataNode xmlNode = itemView.getBindingData().get(0);
                String itemId = xmlNode.getChildNodeValue("id");

                if (itemId.equals(_menuCategoryId)) {
                    if (itemView.addClass("control-category-item_checked")) {
                        itemView.resetRender();
                    }
                } else {
                    if (itemView.removeClass("control-category-item_checked")) {
                        itemView.resetRender();
                    }
                }
                return super.onXulView(idx, itemView);
            }
        });
    }

    /**
     * Checks the sub-item matching videoClarity in the resolution category, or the player's aspect
     * ratio in the aspect-ratio category. Other categories leave the classes as they are.
     */
    private void syncMenuSubItemsSelection() {
        XulArea playListFrame = (XulArea) (_mp.getUiComponent("ControlBar"));
        final XulArea xulView = (XulArea) playListFrame.getOwnerPage().findItemById(playListFrame, "subItems");

        xulView.eachView(new XulArea.XulViewIterator() {
            @Override
            public boolean onXulView(int idx, XulView itemView) {
                XulDataNode xmlNode = itemView.getBindingData().get(0);
                String itemId = xmlNode.getChildNodeValue("id");

                // The category open decides which value marks the checked row.
                if(_menuCategoryId.equals("resolution")) {
                    if (itemId.equals(videoClarity)) {
                        if (itemView.addClass("control-sub-item_checked")) {
                            itemView.resetRender();
                        }
                    } else {
                        if (itemView.removeClass("control-sub-item_checked")) {
                            itemView.resetRender();
                        }
                    }
                } else if(_menuCategoryId.equals("aspectRatio")) {
                    if (itemId.equals(_mp.getAspectRatio())) {
                        if (itemView.addClass("control-sub-item_checked")) {
                            itemView.resetRender();
                        }
                    } else {
                        if (itemView.removeClass("control-sub-item_checked")) {
                            itemView.resetRender();
                        }
                    }
                }
                return super.onXulView(idx, itemView);
            }
        });
    }

    /**
     * Shows the playing channel's number and name. It refreshes the programme labels, or clears
     * them when refreshProgram is false, and reads the time-shift limits from the first playlist
     * item's live/shift attributes. An unknown channel returns early and keeps the previous
     * limits.
     */
    private void syncMediaInfo(boolean refreshProgram) {
        final XulDataNode info = queryChannelByMediaId(_mediaId);
        if (info == null) {
            return;
        }
        // The first playlist item holds the name and shift limits; the live/shift node must exist.
        final XulDataNode mediaInfo = info.getChildNode("playlist", "item");
        String videoName = mediaInfo.getChildNodeValue("name");

        XulArea controlBarFrame, playerTitleFrame;
        controlBarFrame = (XulArea) (_mp.getUiComponent("ControlBar"));
        playerTitleFrame = (XulArea) (_mp.getUiComponent("TitleFrame"));

        XulView channelNumLabel = controlBarFrame.findItemById("channel_num");
        XulView channelNameLabel = controlBarFrame.findItemById("channel_name");
        XulView posterImg = playerTitleFrame.getOwnerPage().findItemById(playerTitleFrame, "media-title");
        syncProgramInfo(controlBarFrame, refreshProgram);

        String channelNum = queryChannelNumberByNode(info);

        // The title frame's media-title shows the channel number.
        posterImg.setAttr(XulPropNameCache.TagId.TEXT, channelNum);
        channelNumLabel.setAttr(XulPropNameCache.TagId.TEXT, channelNum);
        channelNameLabel.setAttr(XulPropNameCache.TagId.TEXT, videoName);
        posterImg.resetRender();
        channelNumLabel.resetRender();
        channelNameLabel.resetRender();
        // Attributes are in seconds and scaled to ms. Example: min 10, max 9000, begin 30 give
        // 10,000, 9,000,000 and 30,000 ms.
        XulDataNode live = mediaInfo.getChildNode("live", "shift");
        _minimumOffset = XulUtils.tryParseLong(live.getAttributeValue("min"))*1000;
        _maximumOffset = XulUtils.tryParseLong(live.getAttributeValue("max"))*1000;
        _defaultOffset = XulUtils.tryParseLong(live.getAttributeValue("begin"))*1000;
    }

    /**
     * Keeps the control-bar programme labels current. It caches the last playbill result per
     * channel, so later refreshes for the same channel are computed locally, and only the newest
     * query's answer is used.
     */
    class syncProgramInfoHelper extends XulDataCallback {
        private XulDataService.QueryClause queryClause;
        private XulDataNode programInfo;
        private XulMessageCenter.MessageHelper messageHelper;
        private XulView current;
        private XulView next;
        private XulView currentTime;
        private XulView nextTime;
        private XulView collectBtn;
        private String programId;

        /**
         * Caches the four labels and the collect button. With refreshProgram false the labels are
         * cleared. With true, the collect button is synced, then the cached playbill is reused for
         * the same channel, or a new one is requested for the day of the play position.
         */
        public void doSync(XulArea controlBarFrame, boolean refreshProgram ) {
            current = controlBarFrame.findItemById("current_program_name");
            next = controlBarFrame.findItemById("next_program_name");
            currentTime = controlBarFrame.findItemById("current_play_time");
            nextTime = controlBarFrame.findItemById("next_play_time");
            collectBtn = controlBarFrame.findItemById("collect_btn");
            // The false path is used by delayDoPlay while the switch is waiting.
            if(!refreshProgram) {
                current.setAttr(XulPropNameCache.TagId.TEXT, "");
                current.resetRender();
                currentTime.setAttr(XulPropNameCache.TagId.TEXT, "");
                currentTime.resetRender();
                next.setAttr(XulPropNameCache.TagId.TEXT, "");
                next.resetRender();
                nextTime.setAttr(XulPropNameCache.TagId.TEXT, "");
                nextTime.resetRender();
            } else {
                // Updates the collect button for the playing channel on every refresh.
                changeCollectState(collectBtn, getCurrentMediaId());
                // Same channel as the cached result: recompute from cache, for example when the
                // next programme begins.
                if (_mediaId.equals(programId)) {
                    syncProgramInfo(programInfo);
                }else {
                    programId = _mediaId;
                    long playTime = getCurrentPlayPos();
                    // Whole days since the epoch, by integer division of ms, for now and for the
                    // play position. Their difference picks the playbill day. Example:
                    // time-shifting into the day before gives dayOffset -1 and range "-1,0".
                    long currentDay = XulTime.currentTimeMillis() / (1000 * 60 * 60 * 24);
                    long progDay = playTime / (1000 * 60 * 60 * 24);
                    long dayOffset = progDay - currentDay;
                    queryClause = getDataService().query(TestProvider.DP_MEDIAINFO);
                    // The range covers the play day and the day after, so a next programme past
                    // midnight can be found.
                    queryClause.where(TestProvider.DK_MEDIA_ID).is(_mediaId)
                            .where(TestProvider.DK_PLAYBILL_RANGE).is(String.format("%d,%d", dayOffset, 1 + dayOffset))
                            .exec(this);
                }
            }
        }

        @Override
        public void onResult(XulDataService.Clause clause, int startOffset, XulDataNode result) {
            // Answers whose clause is not the latest queryClause are logged and dropped.
            if(queryClause != clause) {
                XulLog.e(TAG, "invalid data response, do not handle !!!");
                return;
            }
            programInfo = result;

            syncProgramInfo(programInfo);
        }

        /**
         * Finds the programme on air at the play position and shows its name and start time, then
         * the next programme's name and start. It schedules EVENT_PLAYER_PROGRAM_BEGIN 500 ms
         * after the next start. A null result does nothing.
         */
        private void syncProgramInfo(XulDataNode result) {
            if(result == null) {
                return ;
            }
            // Items without playback/time are skipped.
            XulDataNode childNode = result.getChildNode("playlist", "item");
            while (childNode != null) {
                XulDataNode current_program = childNode.getChildNode("playback", "time");
                if(current_program == null) {
                    childNode = childNode.getNext();
                    continue;
                }
                // begin and end are seconds, scaled to ms to compare with getCurrentPlayPos.
                long start_time = XulUtils.tryParseLong(current_program.getAttributeValue("begin")) * 1000;
                long end_time = XulUtils.tryParseLong(current_program.getAttributeValue("end")) * 1000;

                long playTime = getCurrentPlayPos();
                // Strict bounds: a position exactly on a boundary matches neither programme.
                if (playTime > start_time && playTime < end_time) {
                    current.setAttr(XulPropNameCache.TagId.TEXT, childNode.getChildNodeValue("name"));
                    current.resetRender();
                    // Times show in XulTime's zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    sdf.setTimeZone(XulTime.getTimeZone());
                    currentTime.setAttr(XulPropNameCache.TagId.TEXT, sdf.format(start_time));
                    currentTime.resetRender();
                    childNode = childNode.getNext();
                    if(childNode != null) {
                        next.setAttr(XulPropNameCache.TagId.TEXT, childNode.getChildNodeValue("name"));
                        next.resetRender();
                        // The next item must have playback/time, since its begin is read directly.
                        long begin = XulUtils.tryParseLong(childNode.getChildNode("playback", "time").getAttributeValue("begin")) * 1000;
                        nextTime.setAttr(XulPropNameCache.TagId.TEXT, sdf.format(begin));
                        nextTime.resetRender();
                        // Only one pending begin message is kept; the older one is cancelled.
                        if(messageHelper != null) {
                            messageHelper.cancel();
                        }
                        // Fires 500 ms after the next programme starts at the current position.
                        // Example: position 20:59:30, next start 21:00:00, delay 30,500 ms.
                        // onNextProgramBegin then refreshes from cache.
                        messageHelper = _mp.buildMessage()
                                .setTag(CommonMessage.EVENT_PLAYER_PROGRAM_BEGIN)
                                .setDelay(begin - playTime + 500);
                        messageHelper.post();
                    } else {
                        next.setAttr(XulPropNameCache.TagId.TEXT, "");
                        next.resetRender();
                        nextTime.setAttr(XulPropNameCache.TagId.TEXT, "");
                        nextTime.resetRender();
                    }
                    break;
                }
                childNode = childNode.getNext();
            }
        }

        @Override
        public void onError(XulDataService.Clause clause, int errorCode) {
            super.onError(clause, errorCode);
            XulLog.d("allen", "onError");
        }
    }

    /**
     * Created on the first syncProgramInfo call and reused, so its cache lasts for the whole
     * session.
     */
    private syncProgramInfoHelper _syncProgramInfoHelper;

    /**
     * The first call creates the helper and sets the qr_code background from
     * SWMainBehavior.feedbackurl. Each call then syncs the labels.
     */
    private void syncProgramInfo(XulArea rootLayout, boolean refreshProgram) {
        if(_syncProgramInfoHelper == null) {
            _syncProgramInfoHelper = new syncProgramInfoHelper();
            XulView qrCode = rootLayout.findItemById("qr_code");
            qrCode.setStyle("background-image", SWMainBehavior.feedbackurl);
            qrCode.resetRender();
        }
        _syncProgramInfoHelper.doSync(rootLayout, refreshProgram);
    }


    /**
     * Marks the category row equal to _channelCategoryId and makes it the list's dynamic focus.
     */
    private void syncCategoryListDynamicFocus() {
        XulArea playListFrame = (XulArea) (_mp.getUiComponent("Playbill"));
        final XulArea categoryView = (XulArea) playListFrame.getOwnerPage().findItemById(playListFrame, CATEGORY_MASSIVE_ID);
        syncMassiveSelection(categoryView, _channelCategoryId, "playbill-category-item_checked", new syncMassiveSelectionFilter() {
            @Override
            boolean filter(XulView itemView, String itemId, XulDataNode bindingData) {
                if (itemId!=null&&itemId.equals(_channelCategoryId)) {
                    categoryView.setDynamicFocus(itemView);
                }
                return false;
            }
        });
    }

    /**
     * Marks the category row equal to _channelCategoryId without moving focus.
     */
    private void syncCategoryListCheck() {
        syncMassiveSelection(getMassiveById(CATEGORY_MASSIVE_ID), _channelCategoryId, "playbill-category-item_checked");
    }

    /**
     * Marks the browsed channel (_channelId), and through playingChannelFilter marks the playing
     * one (_mediaId).
     */
    private void syncChannelFocus() {
        XulArea xulView = getMassiveById(CHANNEL_MASSIVE_ID);
        syncMassiveSelection(xulView, _channelId, "playbill-channel-item_checked", playingChannelFilter);
    }

    /**
     * Looks up a list by id inside the Playbill component.
     */
    private XulArea getMassiveById(String massive_id) {
        XulArea playListFrame = (XulArea) (_mp.getUiComponent("Playbill"));
        return (XulArea) playListFrame.getOwnerPage().findItemById(playListFrame, massive_id);
    }

    private void syncMassiveSelection(XulArea xulView, String itemId, String flagStyle) {
        syncMassiveSelection(xulView, itemId, flagStyle, null);
    }

    /**
     * For every row, reads the id of its first bound node, runs the optional filter, then adds
     * flagStyle to the row equal to itemId and removes it from the others. Every row must have
     * binding data.
     */
    private void syncMassiveSelection(XulArea xulView, final String itemId, final String flagStyle, final syncMassiveSelectionFilter filter) {
        xulView.eachView(new XulArea.XulViewIterator() {
            @Override
            public boolean onXulView(int idx, XulView itemView) {
                // Rows without binding data would fail here, so every massive row must be bound.
                XulDataNode xmlNode = itemView.getBindingData().get(0);
                String code = xmlNode.getChildNodeValue("id");

                // The filter runs before the class change and may set its own classes.
                if(filter != null) {
                    filter.filter(itemView, code, xmlNode);
                }
                if (code.equals(itemId)) {
                    if (itemView.addClass(flagStyle)) {
                        itemView.resetRender();
                    }
                } else {
                    if (itemView.removeClass(flagStyle)) {
                        itemView.resetRender();
                    }
                }
                return super.onXulView(idx, itemView);
            }
        });
    }
    /**
     * Per-row hook for syncMassiveSelection; its boolean result is not read.
     */
    private abstract static class syncMassiveSelectionFilter {
        abstract boolean filter(XulView itemView, String itemId, XulDataNode bindingData);
    }

    /**
     * Applies the style for the programme's state. When a live row first turns live, or when the
     * first future row is seen with no refresh due, it schedules the next refresh. Future rows
     * also show whether they are booked. The refresh time adds _minimumOffset because
     * calculateState lags the clock by that amount, so the state changes only then.
     */
    private void syncProgramBill(XulView programBill) {
        String state = calculateState(programBill);
        if(TYPE_LIVE.equals(state)) {
            // noShortCutOR gets all four results already evaluated, so every class change applies.
            // The row re-renders only if one changed.
            if(noShortCutOR(programBill.addClass("live-program"),
                    programBill.removeClass("playback-program"),
                    programBill.removeClass("booked-program"),
                    programBill.removeClass("book-can-program"))) {
                programBill.resetRender();

                ArrayList<XulDataNode> bindingData = programBill.getBindingData();
                XulDataNode xulDataNode = bindingData.get(0);
                XulDataNode playback = xulDataNode.getChildNode("playback", "time");
                String item_id = xulDataNode.getChildNodeValue("id");
                // End in seconds to ms, plus 500 ms. Example: end E s with the default 10,000 ms
                // minimum gives a refresh at E*1000 + 10,500.
                long end_time = XulUtils.tryParseLong(playback.getAttributeValue("end"))*1000+500;
                // Set only when this row's classes changed, that is, when it first became live.
                _nextPlaybillListUpdateTime = end_time + _minimumOffset;
            }
        } else if(TYPE_REPLAY.equals(state)) {
            // Past programmes get only the playback style.
            if(noShortCutOR(programBill.addClass("playback-program"),
                    programBill.removeClass("live-program"),
                    programBill.removeClass("booked-program"),
                    programBill.removeClass("book-can-program"))) {
                programBill.resetRender();
            }
        } else if(TYPE_REVERSE.equals(state)) {
            // Only the first future row seen, while no refresh is due, sets the refresh to its
            // start plus 500 ms and _minimumOffset.
            if(_nextPlaybillListUpdateTime >= Long.MAX_VALUE) {
                ArrayList<XulDataNode> bindingData = programBill.getBindingData();
                XulDataNode xulDataNode = bindingData.get(0);
                XulDataNode playback = xulDataNode.getChildNode("playback", "time");
                long start_time = XulUtils.tryParseLong(playback.getAttributeValue("begin"))*1000+500;
                _nextPlaybillListUpdateTime = start_time + _minimumOffset;
            }
            // Clears the state classes before the booking class is chosen below.
            if(noShortCutOR(programBill.removeClass("live-program"),
                    programBill.removeClass("playback-program"),
                    programBill.removeClass("booked-program"),
                    programBill.removeClass("book-can-program"))) {
                programBill.resetRender();

            }
            //显示预约图标
            ArrayList<XulDataNode> bindingData = programBill.getBindingData();
            // The booking lookup needs the row's node, which needs playback/time.
            if (bindingData!=null&&bindingData.size()>=1) {
                XulDataNode data = bindingData.get(0);
                String day = changeDayFormat(_currentDate);
                boolean has = LiveBookedCollector.getInstance().hasBooked(day,data.getChildNode("playback").getChildNodeValue("time"), _channelId);
                if (has) {
                    if (noShortCutOR(programBill.addClass("booked-program"),
                            programBill.removeClass("book-can-program"))) {
                        programBill.resetRender();
                    }
                } else {
                    if (noShortCutOR(programBill.addClass("book-can-program"),
                            programBill.removeClass("booked-program"))) {
                        programBill.resetRender();
                    }
                }
            }
        }
    }

    /**
     * Turns a date code of the form month, the 月 marker, day and one trailing character into the
     * device's current four-digit year followed by month and day, without padding. The code must
     * contain the marker; otherwise substring fails on index -1.
     */
    private String changeDayFormat(String _currentDate) {
        int i = _currentDate.indexOf("月");
        String substring = _currentDate.substring(0, i);
        // Drops the last character after the day.
        String substring1 = _currentDate.substring(i + 1, _currentDate.length() - 1);
        SimpleDateFormat y = new SimpleDateFormat("yyyy");
        Date date = new Date();
        // The year comes from the device clock, not from XulTime.
        String format = y.format(date);
        return format+substring+substring1;
    }

    /**
     * Returns true if any argument is true. Java evaluates every argument before the call, so all
     * the class changes passed in always apply.
     */
    private static boolean noShortCutOR(boolean... condes) {
        for(boolean c: condes) {
            if(c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the row's first bound node.
     */
    private String calculateState(XulView programBill) {
        ArrayList<XulDataNode> bindingData = programBill.getBindingData();
        XulDataNode xulDataNode = bindingData.get(0);
        return calculateState(xulDataNode);
    }

    /**
     * Classifies a programme against now minus _minimumOffset: starting after that is REVERSE,
     * ending before it is REPLAY, otherwise LIVE. Example: with a 10 s lag, a programme that ended
     * 5 s ago is still LIVE.
     */
    private String calculateState(XulDataNode xulDataNode) {
        String state;// 回看、直播或预约
        // Shifts "now" back by the minimum offset used for time-shift.
        _now.setTime(XulTime.currentTimeMillis() - _minimumOffset);

        XulDataNode presentPlaybill = xulDataNode;
        XulDataNode playback = presentPlaybill.getChildNode("playback", "time");
        long start_time = XulUtils.tryParseLong(playback.getAttributeValue("begin"));
        long end_time = XulUtils.tryParseLong(playback.getAttributeValue("end"));

        _tmpDate.setTime(start_time * 1000);
        // begin and end are in seconds, so both are scaled to ms.
        if(_tmpDate.after(_now)) {
            state = TYPE_REVERSE;
        } else {
            _tmpDate.setTime(end_time * 1000);
            // A programme ending exactly at the lagged now is LIVE, not REPLAY.
            if (_tmpDate.before(_now)) {
                state = TYPE_REPLAY;
            } else {
                state = TYPE_LIVE;
            }
        }
        return state;
    }

    /**
     * Plays the channel whose number tag equals the entered digits, padded to three. Returns false
     * when there is no match. It also clears the remembered category and realigns the lists.
     */
    public boolean switchChannelById(String channelNum){
        boolean ret = false;
        XulLog.d(TAG_PLAY_VIDEO,"switchChannelById");
        // Pads short inputs with zeros: "7" becomes "007" and "42" becomes "042"; three or more
        // digits are kept.
        channelNum = channelNum.length()<3? "000".substring(0, 3 - channelNum.length())+channelNum : channelNum;
        XulDataNode node = queryChannelByChannelNumber(channelNum);
        if (node!=null){
            _categoryId="";
            // Runs before doPlay, so this uses the previous _mediaId.
            syncResolution();//根据频道切换清晰度信息
            resetBuyLogic();
            String codeChild = node.getChildNodeValue("id");
            doPlay(codeChild);
            restorePlayingState(null);
            ret=true;
        }
        return ret;
    }

    /**
     * Refreshes the programme labels when a programme starts, only while media is running.
     * onPrepared also calls it once.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_PROGRAM_BEGIN)
    public void onNextProgramBegin(Object data) {
        if(_mp.isMediaRunning()) {
            syncProgramInfo((XulArea) (_mp.getUiComponent("ControlBar")), true);
        }
    }

    /**
     * Timer tick: once the scheduled time passes, the refresh time resets and the programme styles
     * are recomputed, which may schedule the next refresh.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_UPDATE_TIMER)
    public void onPlayBillUpdate(Object data) {
        if(XulTime.currentTimeMillis() >= _nextPlaybillListUpdateTime) {
            // Reset before the sync so syncProgramBill can set the next time.
            _nextPlaybillListUpdateTime = Long.MAX_VALUE;
            syncPlaybillListFocus();
        }
    }

    /**
     * Moves to the following channel in catalog order, wrapping from the last to the first and
     * skipping hidden channels. The loop stops if it comes back to the current channel. Nothing
     * happens while no channel is playing.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_PREV_MEDIA)
    public void playPrevMedia(Object data) {
        if(TextUtils.isEmpty(_mediaId)) {
            return;
        }
        // In time-shift mode a showing buy mask is hidden before the switch.
        if ("timeshift".equals(currentMode)){
            if(_mp.getUiSwitcher()._maskVisible) {
                _mp.getUiSwitcher().showMask(false);
            }
        }
        resetBuyLogic();
        // Cleared so restorePlayingState uses the new channel's own category.
        _categoryId="";
        XulQuery.XulQueryContext categoryCtx = XulQuery.compile( "sub_items", "[type=media]");
        XulDataNode bucket = categoryCtx.select(_categoryInfo);

        XulDataNode prev = null;
        XulDataNode item = bucket.getChildNode("item");
        while (item != null) {
            String code = item.getChildNodeValue("id");
            if(code.equals(_mediaId)) {
                // Wraps from the last item to the first; with a single channel the target is the
                // current channel itself.
                if(item == bucket.getLastChild()) {
                    prev = bucket.getFirstChild();
                } else {
                    prev = item.getNext();
                }
                // Skips hidden channels. The prev != item check ends the loop when every other
                // channel is hidden.
                while (isDeletedChannel(prev) && prev != item) {
                    prev = prev == bucket.getLastChild() ? bucket.getFirstChild() : prev.getNext();
                }
                break;
            }
            item = item.getNext();
        }
        // Without a match for _mediaId nothing is played, but the lists are still realigned.
        if(prev != null) {
            // found
            _channelId = prev.getChildNodeValue("id");
            intelligentDoPlay(_channelId, 300);
        }
        restorePlayingState(null);
    }
    /**
     * Moves to the preceding channel in catalog order, wrapping from the first to the last and
     * skipping hidden channels, as the mirror of playPrevMedia.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_NEXT_MEDIA)
    public void playNextMedia(Object data) {
        if(TextUtils.isEmpty(_mediaId)) {
            return;
        }
        _categoryId="";
        resetBuyLogic();
        XulQuery.XulQueryContext categoryCtx = XulQuery.compile("sub_items", "[type=media]");
        XulDataNode bucket = categoryCtx.select(_categoryInfo);

        XulDataNode next = null;
        XulDataNode item = bucket.getChildNode("item");
        while (item != null) {
            String code = item.getChildNodeValue("id");
            if(code.equals(_mediaId)) {
                // Wraps from the first item to the last.
                if(item == bucket.getFirstChild()) {
                    next = bucket.getLastChild();
                } else {
                    next = item.getPrev();
                }
                // Stops if the walk gets back to the current channel.
                while (isDeletedChannel(next) && next != item) {
                    next = next == bucket.getFirstChild() ? bucket.getLastChild() : next.getPrev();
                }
                break;
            }
            item = item.getNext();
        }
        if(next != null) {
            // found
            _channelId = next.getChildNodeValue("id");
            intelligentDoPlay(_channelId, 300);
        }
        restorePlayingState(null);
    }

    /**
     * Timer tick: updates the title-frame clock when the second changes. While paused it refreshes
     * progress and adds 500 ms to _passedTime. It also updates the loading indicator.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_UPDATE_TIMER)
    private void updateClock(Object data) {
        if(_clockLabel != null) {
            long timestamp = XulTime.currentTimeMillis();
            // Compares whole seconds, so several ticks in the same second do nothing.
            if (timestamp / 1000 != _clockDate.getTime() / 1000) {
                _clockDate.setTime(timestamp);

                _clockDateFormat.setTimeZone(XulTime.getTimeZone());
                String time = _clockDateFormat.format(_clockDate);
                String oldTime = _clockLabel.getAttrString(XulPropNameCache.TagId.TEXT);
                if (!oldTime.equals(time)) {
                    _clockLabel.setAttr(XulPropNameCache.TagId.TEXT, time);
                    _clockLabel.resetRender();
                }
            }
        } else {
            XulArea playerTitleFrame;
            playerTitleFrame = (XulArea) (_mp.getUiComponent("TitleFrame"));
            // The first tick only finds the label; the time shows from the next tick.
            _clockLabel = playerTitleFrame.getOwnerPage().findItemById(playerTitleFrame, "live-time");
        }
        // Each tick while paused adds 500 ms, which getCurrentPlayPos takes off the position.
        if(_mp.isPaused()) {
            syncProgressTimeInfo();
            _passedTime += 500;
            super.onProgress(null, 0);
        }
        // Called on every tick, so the four-tick delay in toggleLoadingView counts these ticks.
        toggleLoadingView();
    }

    /**
     * When the Playbill lists and the mask are hidden, points the lists back at the playing
     * channel: browsed channel, category scroll and channel list. Nothing happens while no channel
     * is playing.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_PLAYBILL_HIDE)
    private void restorePlayingState(Object data) {
        XulLog.i("allen", "EVENT_PLAYER_PLAYBILL_HIDE");
        if(TextUtils.isEmpty(_mediaId)) {
            return ;
        }
        // If the user is still looking at the lists or the mask, they are left as they are.
        if(!_mp.getUiSwitcher()._playbillVisible && !_mp.getUiSwitcher()._maskVisible) {
            _channelId = _mediaId;
            // Runs the livePlaybillAlign action on the category list's parent without a popup.
            XulPage.invokeActionNoPopup(getMassiveById(CATEGORY_MASSIVE_ID).getParent(), "appEvents:livePlaybillAlign");
            while(true) {
                String curCategoryId = queryCategoryByMediaId(_mediaId);
                // A category remembered from a PlayVideo click takes priority over the channel's
                // own category.
                if(!TextUtils.isEmpty(_categoryId)){
                    curCategoryId = _categoryId;
                }
                XulQuery.XulQueryContext categoryCtx = XulQuery.compile( "sub_items", "[type=category]");
                XulDataNode bucket = categoryCtx.select(_categoryInfo);
                XulDataNode item = bucket.getChildNode("item");
                int idx = 0;
                while (item != null) {
                    String code = item.getChildNodeValue("id");
                    // Matches by contains, like syncCategoryList. idx counts catalog categories
                    // from 0.
                    if (!TextUtils.isEmpty(curCategoryId) && code.contains(curCategoryId)) {
                        _channelCategoryId = code;
                        XulMassiveAreaWrapper wrapper = XulMassiveAreaWrapper.fromXulView(getMassiveById(CATEGORY_MASSIVE_ID));
                        makeCategoryItemVisible(wrapper, idx);
                        // The playbill is hidden, so fetchChannelList rebuilds the channel list
                        // and focuses the playing channel through the focusList path.
                        fetchChannelList(null, _channelCategoryId, true);
                        return ;
                    }
                    idx++;
                    item = item.getNext();
                }
                return;
            }
        }
    }


    /**
     * When the control bar and mask are hidden, resets the control bar for the next showing:
     * sub-items cleared, collect button checked and focused if the playbill is also hidden.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_CONTROLBAR_HIDE)
    private void restorePanelState(Object data) {

        // 没有正在播放的频道时不做操作
        if(TextUtils.isEmpty(_mediaId)) {
            return ;
        }
        // 控制条或遮罩显示时不用恢复
        if(!_mp.getUiSwitcher()._controlBarVisible && !_mp.getUiSwitcher()._maskVisible) {

            XulLog.i(TAG, "restorePanelState:  ", "receive msg  EVENT_PLAYER_CONTROLBAR_HIDE");
            XulArea rootLayout;
            rootLayout = (XulArea) (_mp.getUiComponent("ControlBar"));
            XulView itemRadio = rootLayout.findItemById("control-item-radio");
            XulArea massiveArea = (XulArea) rootLayout.findItemById("subItems");
            XulView collect_btn = rootLayout.findItemById("collect_btn");
            XulMassiveAreaWrapper wrapper =  XulMassiveAreaWrapper.fromXulView(massiveArea);
            // The sub-item list is rebuilt when a menu category is chosen again.
            wrapper.clear();
            //清除动态焦点，为了导航框显示到第一个位置
            massiveArea.setDynamicFocus(null);
            XulGroupAreaWrapper wrapper2 = XulGroupAreaWrapper.fromXulView(itemRadio);
            // 选中收藏按钮
            wrapper2.setChecked(collect_btn);
            // 节目单未显示时把焦点移到收藏按钮
            if (!_mp.getUiSwitcher()._playbillVisible){
                rootLayout.getRootLayout().requestFocus(collect_btn);
            }

        }
    }

    /**
     * When the Menu shows, scrolls its category list to "resolution" and focuses it. It first
     * clears _menuCategoryId so switchMenuCategory rebuilds the resolution items even when that
     * category was already open.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_MENU_SHOW)
    private void syncMenuFocus(Object data) {
        final XulArea menuFrame = (XulArea) (_mp.getUiComponent("Menu"));
        XulArea menuCategoryView = (XulArea) menuFrame.getOwnerPage().findItemById(menuFrame, CATEGORY_MASSIVE_ID);
        final XulMassiveAreaWrapper wrapper = XulMassiveAreaWrapper.fromXulView(menuCategoryView);
        int idx = 0;
        // Without a resolution item, index 0 is used.
        for (int i = 0; i < wrapper.itemNum(); i++) {
            if (wrapper.getItem(i).getChildNodeValue("id").equals("resolution")) {
                idx = i;
                XulLog.d("allen", "syncMenuDynamicFocus find idx" + idx);
                break;
            }
        }
        final int finalSelectItem = idx;
        wrapper.makeChildVisible(menuCategoryView.findParentByType("slider"), finalSelectItem, false, new Runnable() {
            @Override
            public void run() {
                // Cleared inside the callback so the rebuild below always runs.
                _menuCategoryId = "";
                switchMenuCategory("resolution");
                XulView childView = wrapper.getItemView(finalSelectItem);
                menuFrame.getRootLayout().requestFocus(childView);
            }
        });
    }


    /**
     * Toggles collection of the focused channel row, only while the channel list has focus. In the
     * collect category the row is removed at once, and when that empties the list, focus goes to
     * the first category.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_ADD_CHANNEL_COLLECT)
    private void dealCollectEvent(Object data) {
        XulArea channelMassive = getMassiveById(CHANNEL_MASSIVE_ID);
        // Ignored unless the channel list has focus, since the row to act on is the focused one.
        if(channelMassive.hasFocus()) {
            XulView focus = channelMassive.getRootLayout().getFocus();
            XulDataNode dataNode = focus.getBindingData().get(0);
            String id = dataNode.getChildNodeValue("id");
            // The removed row's dataNode and id were read before removal and are used below.
            if (_channelCategoryId.equals(COLLECT_CATEGORY)){
                XulMassiveAreaWrapper wrapper = XulMassiveAreaWrapper.fromXulView(channelMassive);
                wrapper.removeItem(focus);
                // An empty collect list shows the empty tip and gives focus to the category list.
                if (channelMassive.getChildNum()==0){
                    showChannelEmptyTip();
                    XulArea categoryMassive = getMassiveById(CATEGORY_MASSIVE_ID);
                    categoryMassive.getRootLayout().requestFocus(categoryMassive.getChild(0));
                }

            }

            // The row's collectState flips and its icon changes at once; the store is updated
            // through doCollectAction.
            XulDataNode childNode = dataNode.getChildNode("collectState");
            boolean isCollect = "true".equalsIgnoreCase(childNode.getValue());
            childNode.setValue(isCollect?"false":"true");
            focus.setAttr("img.0",isCollect?"":"file:///.assets/images/live/collected.png");
            focus.resetRender();
            // Passes the old state: true removes the favourite, false adds it.
            doCollectAction(isCollect, id);
        }
    }

    /**
     * true means currently collected, so it deletes; false adds.
     */
    private void doCollectAction(boolean isCollect, String currentMediaId) {
        if(isCollect) {
            doDeleteCollect(getDataService(), currentMediaId);
        }else {
            doAddCollect(getDataService(), currentMediaId);
        }
    }

    /**
     * Deletes the favourite from user private data. On success notifyChannelRemove drops it from
     * the collect category and updates the button.
     */
    private void doDeleteCollect(XulDataService ds, final String mediaId) {
        ds.delete(TestProvider.DP_USER_PRIVATE_DATA)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_FAVORITES)
                .where("id").is(mediaId)
                .where(TestProvider.DK_CP_ID).is("default_cp_id")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int startOffset, XulDataNode result) {
                        notifyChannelRemove(mediaId, ChannelDataBase.CategoryItem.CategoryType.COLLECT);
                    }
                });
    }

    /**
     * Adds a favourite only when the channel is not yet collected and exists in the catalog. On
     * success notifyChannelAdd puts it at the front of the collect category.
     */
    private void doAddCollect(XulDataService ds, final String mediaId) {
        XulDataNode xulDataNode = localLiveCollect.get(mediaId);
        // An existing entry makes the call a no-op, so repeated adds do not insert twice.
        if(xulDataNode==null) {
            final XulDataNode data = queryChannelByMediaId(mediaId);
            if(data != null) {
                // The stored value is a clone renamed "media".
                final XulDataNode curMediaInfo = data.makeClone("media");
                ds.insert(TestProvider.DP_USER_PRIVATE_DATA)
                        .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_FAVORITES)
                        .where("id").is(mediaId)
                        .where("categoryid").is(_assetCategoryId)
                        .set("cp_info", "default_cp_id", "")
                        .value(curMediaInfo)
                        .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int startOffset, XulDataNode result) {
                        notifyChannelAdd(mediaId, ChannelDataBase.CategoryItem.CategoryType.COLLECT);
                    }
                });
            }
        }
    }

    /**
     * Updates the local state after a store insert. Collect: map entry, front of the collect
     * category, button. Often: only for new ids, front of the often category, then trim to
     * OFTEN_SIZE.
     */
    private void notifyChannelAdd(String historyData, ChannelDataBase.CategoryItem.CategoryType type) {

        XulDataNode newInfo = queryChannelByMediaId(historyData);
        if(ChannelDataBase.CategoryItem.CategoryType.COLLECT.equals(type)){
            if (newInfo != null) {
                localLiveCollect.put(historyData, newInfo);
                _collectChannelInfo.getChildNode("sub_items").prependChild(newInfo);
            }
            XulView collect = ((XulArea) (_mp.getUiComponent("ControlBar"))).findItemById("collect_btn");
            changeCollectState(collect, historyData);
        } else {
            // Known often channels change nothing here; the insert has already refreshed their
            // record.
            if (localLiveHistory.get(historyData) == null) {
                if (newInfo != null) {
                    localLiveHistory.put(historyData,newInfo);
                    _oftenChannelInfo.getChildNode("sub_items").prependChild(newInfo);
                }
                // The surplus is passed as a count. Example: 31 entries give 1, so one entry is
                // removed from the end.
                int size = localLiveHistory.size() - OFTEN_SIZE;
                if (size > 0) {
                    notifyChannelRemove(size + "", ChannelDataBase.CategoryItem.CategoryType.COMMON);
                }
            }
        }
    }
    /**
     * For COLLECT, param is a channel id, removed from the map and the collect category. For
     * COMMON, param is a count in decimal text, and that many entries are removed from the end of
     * the often category and from the store.
     */
    private void notifyChannelRemove(String param, ChannelDataBase.CategoryItem.CategoryType type) {
        if(ChannelDataBase.CategoryItem.CategoryType.COLLECT.equals(type)){
            XulDataNode removeData = null;
            // The node removed is the first sub_item whose id equals param.
            XulDataNode childNode = _collectChannelInfo.getChildNode("sub_items");
            XulDataNode next = childNode.getFirstChild();
            while (next!=null){
                if(next.getChildNodeValue("id").equals(param)) {
                    removeData = next;
                    localLiveCollect.remove(param);
                    break;
                }
                next = next.getNext();
            }
            XulView collect = ((XulArea) (_mp.getUiComponent("ControlBar"))).findItemById("collect_btn");
            changeCollectState(collect, param);
            if(removeData!=null) {
                _collectChannelInfo.getChildNode("sub_items").removeChild(removeData);
                XulLog.w(TAG,"notifyChannelRemove: ","remove COLLECT success");
            }
        }else{
            XulDataNode childNode = _oftenChannelInfo.getChildNode("sub_items");
            // An unparsable count removes nothing.
            int size = XulUtils.tryParseInt(param);

            XulArrayList<XulDataNode> removeList = new XulArrayList<XulDataNode>();
            XulDataNode last = childNode.getLastChild();
            // Walks from the last child, the oldest, since additions are prepended.
            while (size>0&&last!=null){
                String id = last.getChildNodeValue("id");
                removeCommon(id);
                localLiveHistory.remove(id);
                removeList.add(last);
                last = last.getPrev();
                size--;
            }
            // Nodes are collected first and removed after, so the getPrev walk above is not
            // changed under it.
            for (XulDataNode tem:
                    removeList) {
                _oftenChannelInfo.getChildNode("sub_items").removeChild(tem);
            }
        }
    }
    /**
     * Records a channel as often watched with its play length in seconds. On success
     * notifyChannelAdd updates the often category. Channels not in the catalog only log.
     */
    public void addCommon(String histdata, long len) {

        final XulDataNode livePro = queryChannelByMediaId(histdata);
        if(livePro==null){
            XulLog.e(TAG, "addCommon: ","add history error");
        }else {
            // histdata is the key, so one record per channel.
            getDataService().insert(TestProvider.DP_CHANNEL_COLLECT)
                    .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_CHANNEL_OFTEN)
                    .where(TestProvider.DK_KEY).is(histdata)
                    .where("play_len").is(String.valueOf(len))
                    .where("valid").is("1")
                    .value(livePro)
                    .exec(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int startOffset, XulDataNode result) {
                            notifyChannelAdd(histdata, ChannelDataBase.CategoryItem.CategoryType.COMMON);
                        }
                    });
        }
    }
    /**
     * Deletes the often record of a channel; no callback.
     */
    public void removeCommon(String historyData) {
        getDataService().delete(TestProvider.DP_CHANNEL_COLLECT)
                .where(TestProvider.DK_KEY).is(historyData)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_CHANNEL_OFTEN)
                .exec(null);
    }

    /**
     * The stream is ready: play-time counters and the retry counter reset, the loading menu gives
     * way to the control bar, programme info refreshes and the channel's watch timing starts. In
     * preview mode with the tip requested, the preview tip shows.
     */
    @Override
    public boolean onPrepared(XulMediaPlayer xmp) {
        XulLog.d(TAG_PLAY_VIDEO, "mediaId = "+_mediaId + "videoPrepared");
        resetBuyLogic();
        // Playback time is measured from here, after any earlier stall.
        _playingBeginTime = XulUtils.timestamp();
        _pausedDuration = 0;
        _pausedBeginTime = 0;
        _retryCounter = 0;

        _timeConvert.setTimeZone(XulTime.getTimeZone());

        // The Menu component opened by init is the loading screen.
        _mp.getUiSwitcher().showMenu(false);
        _mp.getUiSwitcher().showControlBar(true);
        boolean ret = super.onPrepared(xmp);
        // Fills the programme labels for the new channel.
        onNextProgramBegin(null);
        playEvent(_mediaId,2);
        // showPreviewTip is set only by doPreview.
        if("preview".equals(getMode()) && showPreviewTip) {
            setTipType("preview");
            _mp.getUiSwitcher().showTipB(true);
        }
        return ret;
    }

    /**
     * 设置提示语
     */
    public void setTipType(String type){
        // "exit" and "preview" pass their text to setCommonTip. Any type is stored in
        // currentTipType.
        if("exit".equals(type)){
            setCommonTip(EXIT_TIP,"exit");
            XulLog.d("allen", "设置退出");
        }else if("preview".equals(type)){
            setCommonTip(createPreviewTip(),"preview");
            XulLog.d("allen", "设置试看提示");
        }
        currentTipType = type;
    }
    /**
     * Builds the preview tip from freePlayTime: seconds below 60, otherwise whole minutes.
     */
    private String createPreviewTip(){
        String result;
        // Example: 45 gives the seconds form with 45.
        if (super.freePlayTime<60){
            result = AppStringHelper.getStringById(AppStringHelper.LIVEPLAYERCONTROLLER_BUYTOWATCH) + super.freePlayTime + AppStringHelper.getStringById(AppStringHelper.LIVEPLAYERCONTROLLER_SECONDS);
        }else{
            // Integer division: 90 seconds shows as 1 minute.
            int i = super.freePlayTime / 60;
            result = AppStringHelper.getStringById(AppStringHelper.LIVEPLAYERCONTROLLER_BUYTOWATCH) + i + AppStringHelper.getStringById(AppStringHelper.LIVEPLAYERCONTROLLER_MINUTS);
        }
        return result;
    }
    private final String previewTipOrder = "，按数字键“1”立即订购";

    private void setCommonTip(String timeString,String type){
        XulArea component = (XulArea) (_mp.getUiComponent("TipFrameB"));
        XulView exit_tip = component.getOwnerPage().findItemById(component, "exit-tip");
        XulView exit_tip_icon = component.getOwnerPage().findItemById(component, "preview_tip_icon");
    }

    /**
     * Records the watch time, then, while fewer than three retries have been used, reports the
     * error and starts a recovery. After that, loading is hidden and the base class handles the
     * error.
     */
    @Override
    public boolean onError(XulMediaPlayer xmp, int what, String message) {

        playEvent(_mediaId,-1);
        boolean ret = false;
        // Example: errors with counter 0, 1 and 2 each recover. With counter 3 the base class
        // takes over.
        if(isPlayerRecoverable()) {
            fireEventPlayError(what, message);
            recoverPlayer();
            ret = true;
        } else {
            showLoading(false);
            ret = super.onError(xmp, what, message);
        }
        return ret;
    }

    /**
     * Paused time counted in 500 ms steps. Every play and seek resets it, and getCurrentPlayPos
     * subtracts it.
     */
    private long _passedTime;

    /**
     * Adds 500 ms while paused and returns true without calling super.
     */
    @Override
    public boolean onProgress(XulMediaPlayer xmp, long ts) {
        if(_mp.isPaused()) {
            _passedTime += 500;
        }
        return true;
    }

    /**
     * The window starts _maximumOffset ms before now.
     */
    @Override
    protected long getMediaBeginTime() {
        return XulTime.currentTimeMillis() - _maximumOffset;
    }

    /**
     * The window ends at now, the live edge.
     */
    @Override
    protected long getMediaEndTime() {
        return XulTime.currentTimeMillis();
    }
    /**
     * One data service shared by all play authorizations, so each new play or seek can drop the
     * previous pending request with cancelClause.
     */
    private XulDataService _cancelDataService;
    /**
     * Created on first use.
     */
    public XulDataService xulGetCancelDataService() {
        if(_cancelDataService == null) {
            _cancelDataService = XulDataService.obtainDataService();
        }
        return _cancelDataService;
    }

    /**
     * A fresh play resets the retry counter, so retries from an earlier attempt do not count.
     */
    @Override
    public void doPlay(final String mediaId) {
        _retryCounter = 0;
        internalDoPlay(mediaId);
    }

    /**
     * Switches the mask text to the live wording, then plays with no retry index.
     */
    private void internalDoPlay(final String mediaId) {
        setCuurentMode("live");
        internalDoPlay(mediaId, 0);
    }

    /**
     * Stops the current stream and authorizes mediaId at videoClarity. It then opens the url,
     * shows the buy mask, or shows an error. retryCounter tags the request so stale answers can be
     * recognised. The position base becomes now, the live edge.
     */
    private void internalDoPlay(final String mediaId, final int retryCounter) {
        setMode("live");
        freePlayTime = 0;
        _pausedDuration = 0;
        _passedTime = 0;
        // Starting the stall clock here counts the gap until the first frame as buffering;
        // onBuffering or onPrepared closes it.
        _playingBeginTime = _pausedBeginTime = XulUtils.timestamp();
        fireEventPrePlay(mediaId,"live");

        // Cancelling here drops any pending answer from the last play or seek.
        XulDataService dataService = xulGetCancelDataService();
        dataService.cancelClause();
        XulMediaPlayer mediaPlayer = getMediaPlayer();

        // The old stream stops before _mediaId changes, so the UI reflects the new channel.
        mediaPlayer.stop();
        showPreviewTip = false;
        _mediaId = mediaId;
        XulLog.d(TAG_PLAY_VIDEO, "mediaId = "+_mediaId+" doPlay "+_categoryId);
        // The labels refresh at once and the time-shift limits are read again.
        syncMediaInfo(true);
        authData = null;
        getAndSetPreviewButtonEnabled(false);
        _mp.getUiSwitcher().showTipC(false);
        _mp.setMediaRunning(false);
        // Timestamp scale, matching getCurrentPlayPos.
        _currentLiveOffsetBase = XulUtils.timestamp();
        // The play-auth request goes through the shared cancellable service.
        dataService.query(TestProvider.DP_MEDIA_PLAY_AUTH)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_APPLY_PLAY)
                .where(TestProvider.DK_MEDIA_ID).is(mediaId)
                .where(TestProvider.DK_RESOLUTION).is(videoClarity)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(final XulDataService.Clause clause, int startOffset, XulDataNode result) {
                        // Dropped if a newer retry started or the channel changed. Example: retry
                        // 2 answers after retry 3 began, and 2 is not 3, so it is ignored. A first
                        // attempt (0) is checked only against the channel.
                        if((retryCounter > 0 && retryCounter != _retryCounter)
                                || !_mediaId.equals(mediaId)) {
                            return;
                        }
                        // A null result shows an error code.
                        if(result == null) {
                            showErrorDialog("10031903");
                        } else {

                            XulLog.d(TAG_PLAY_VIDEO, "mediaId = "+_mediaId + "playAuthSuccess");
                            String code = result.getChildNodeValue("code");
                            String preview = result.getChildNodeValue("preview");
                            String preview_seconds = result.getChildNodeValue("preview_seconds");
                            freePlayTime=0;
                            try {
                                freePlayTime = Integer.valueOf(preview_seconds);
                            } catch (NumberFormatException ignored) {

                            }

                            // Preview needs code "1", a positive preview_seconds and preview
                            // "true". Only then is authData kept, which payLogic and the preview
                            // button rely on.
                            if("1".equals(code) && freePlayTime > 0 && String.valueOf(Boolean.TRUE).equals(preview)) {
                                authData = result;
                                getAndSetPreviewButtonEnabled(canPreview(mediaId));
                            }
                            // A true result from processCMSCode means the channel cannot play
                            // directly; the buy notice takes over and no url is opened.
                            if(processCMSCode(_mediaId, code, result)) {
                                cannotDirPlayMedia = true;
                                showLoading(false);
                                checkDisplayConvertBuyNotice();
                            } else {
                                _mp.getUiSwitcher().showMask(false);
                                cannotDirPlayMedia = false;
                                // An empty url shows an error code instead of opening the player.
                                String url = result.getChildNodeValue("url");
                                if (TextUtils.isEmpty(url)) {
                                    showErrorDialog("10031905");
                                } else {
                                    showLoading(false);
                                    XulLog.d(TAG_PLAY_VIDEO, "mediaId = "+_mediaId+"openVideoBegin");
                                    mediaPlayer.open(_mp.makePlayUrl(url, result));
                                    XulLog.d(TAG_PLAY_VIDEO, "mediaId = "+_mediaId+"openVideoEnd");
                                    mediaPlayer.play();
                                    fireEventPostPlay(url);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errorCode) {
                        if((retryCounter > 0 && retryCounter != _retryCounter)
                                || !_mediaId.equals(mediaId)) {
                            return;
                        }

                        // Only a retry goes on to the next recovery; a first attempt fails to an
                        // error at once.
                        if(retryCounter > 0 && recoverPlayer()) {
                            return;
                        }
                        _mp.getUiSwitcher().showMask(false);
                        XulLog.d(TAG_PLAY_VIDEO, "mediaId = " + _mediaId + "playAuthFailed");
                        showErrorDialog("10031903");

                    }
                });
    }

    /**
     * Adds the hide class to the mask's preview button and re-renders it.
     */
    private void getAndSetPreviewButtonEnabled(boolean canPreview) {
        XulArea mask = (XulArea) (_mp.getUiComponent("Mask"));
        XulView previewButton = mask.findItemById("preview-button");
        previewButton.addClass("hide");
        previewButton.resetRender();
    }

    /**
     * Sets the preview context's mode to a new LivePreviewDayMode and returns true when the
     * channel is not yet marked as previewed.
     */
    private boolean canPreview(String mediaId) {
        LivePreviewContext instance = LivePreviewContext.getInstance();
        instance.setMode(new LivePreviewDayMode());
        boolean previewedChannel = instance.isPreviewedChannel(mediaId);
        return !previewedChannel;
    }

    /**
     * Hides the loading state first so the dialog is not covered by the spinner.
     */
    private void showErrorDialog(String errorStr) {
        showLoading(false);
        _mp.showErrorDialog(errorStr);
    }

    /**
     * Stops the stream and asks for preview authorization of mediaId, then opens the preview url
     * with tip C showing. The same stale-answer checks as internalDoPlay apply. _mediaId is not
     * changed, so callers pass the playing channel.
     */
    private void doPreview(final String mediaId, final int retryCounter,boolean showTips) {
        setMode("preview");
        XulDataService dataService = xulGetCancelDataService();
        dataService.cancelClause();
        final XulMediaPlayer mediaPlayer = getMediaPlayer();
        mediaPlayer.stop();
        _mp.getUiSwitcher().showTipC(false);
        showPreviewTip = showTips;
        // Uses the preview action instead of the play action.
        dataService.query(TestProvider.DP_MEDIA_PLAY_AUTH)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_APPLY_PREVIEW_PLAY)
                .where(TestProvider.DK_MEDIA_ID).is(mediaId)
                .where(TestProvider.DK_RESOLUTION).is(videoClarity)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(final XulDataService.Clause clause, int startOffset, XulDataNode result) {
                        if((retryCounter > 0 && retryCounter != _retryCounter)
                                || !_mediaId.equals(mediaId)) {
                            return;
                        }
                        XulLog.d(TAG_PLAY_VIDEO, "mediaId = "+_mediaId + "playAuthSuccess");
                        String code = result.getChildNodeValue("code");
                        boolean bProcess;
                        // Code "1" switches back to live mode and processes the stored play
                        // authData instead of this result.
                        if("1".equals(code)) {
                            setMode("live");
                            // authData comes from the last play authorization.
                            bProcess = processCMSCode(_mediaId, code, authData);
                        } else {
                            bProcess = processCMSCode(_mediaId, code, result);
                        }
                        // A handled code shows the buy notice and stops here.
                        if(bProcess){
                            showLoading(false);
                            checkDisplayConvertBuyNotice();
                            return;
                        }

                        _mp.getUiSwitcher().showMask(false);
                        String url = result.getChildNodeValue("url");
                        if (TextUtils.isEmpty(url)) {
                            showErrorDialog("10031905");
                        } else {
                            showLoading(false);
                            // Tip C marks that preview playback is running.
                            _mp.getUiSwitcher().showTipC(true);
                            XulLog.d(TAG_PLAY_VIDEO, "mediaId = "+_mediaId+"openVideoBegin");
                            mediaPlayer.open(_mp.makePlayUrl(url, result));
                            XulLog.d(TAG_PLAY_VIDEO, "mediaId = "+_mediaId+"openVideoEnd");
                            mediaPlayer.play();
                            fireEventPostPlay(url);
                        }
                    }

                    @Override
                    public void onError(final XulDataService.Clause clause, int errorCode) {
                        if((retryCounter > 0 && retryCounter != _retryCounter)
                                || !_mediaId.equals(mediaId)) {
                            return;
                        }

                        if(retryCounter > 0 && recoverPlayer()) {
                            return;
                        }
                        _mp.getUiSwitcher().showMask(false);
                        XulLog.d(TAG_PLAY_VIDEO, "mediaId = "+_mediaId + "playAuthFailed");
                        showErrorDialog("10031903");
                    }
                });
    }

    /**
     * Updates the UI for the new channel at once: id, resolution list, watch timing and cleared
     * programme labels. The base class then plays it after the delay.
     */
    @Override
    public void delayDoPlay(String mediaId, int delav) {
        _mediaId = mediaId;
        syncResolution();//根据频道切换清晰度信息
        playEvent(_mediaId,1);

        // false clears the programme labels until the new playbill arrives.
        syncMediaInfo(false);


        // The actual play happens in the base class after the delay.
        super.delayDoPlay(mediaId, delav);
    }

    /**
     * Starts a purchase from the last preview-capable authorization: records the buy info, joins
     * the product ids, then opens the order centre when the user is online or the login page
     * otherwise. Without authData nothing happens.
     */
    @XulSubscriber(tag=CommonMessage.EVENT_PLAYER_BUY_LOGIC)
    private void payLogic(Object data){
        // authData is set only when authorization allowed a preview.
        if(authData == null){
            XulLog.d("allen", "auth data is null");
            return;
        }
        XulDataNode productListNode = authData.getChildNode("product_list");
        final String buyInfo = authData.getChildNodeValue("buy_info");
        recordBuyInfos(_mediaId,buyInfo);
        if(productListNode==null){
            showErrorDialog("102300303");
            return;
        }
        XulDataNode product = productListNode.getFirstChild();
        String productIds = "";
        // Builds ",a,b" from products a and b.
        while (product!=null){
            productIds += "," + product.getChildNodeValue("id");
            product = product.getNext();
        }
        // Drops the leading comma: ",a,b" becomes "a,b". product_list must have at least one
        // child, since substring(1) needs a non-empty string.
        productIds = productIds.substring(1);
        final XulDataService ds = getDataService();
        final String finalProductIds = productIds;
        final XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
        ds.query(TestProvider.DP_USERINFO)
                .exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int startOffset, XulDataNode result) {
                // The user info result must have a "state" child.
                XulDataNode childNode = result.getChildNode("state");
                String value = childNode.getValue();
                if("online".equals(value)){
                    //已经登录
                    extInfo.appendChild("mediaId",_mediaId);
                    extInfo.appendChild("productIds", finalProductIds);
                    extInfo.appendChild("buyInfos", buyInfo);
                    UiManager.openUiPage("page_order_center", extInfo);
                }else {
                    extInfo.appendChild("login_action","true");
                    UiManager.openUiPage("page_login", extInfo);
                }
            }
        });
    }
    /**
     * Seeks by fraction of the window. When playback is live and the target also falls within 30 s
     * of the window end, the seek is ignored and the current position is returned. Otherwise the
     * time-shift stream opens at the target.
     */
    @Override
    public long doSeek(float percent) {
        _passedTime = 0;
        _retryCounter = 0;
        long ts = getCurrentPlayPos();
        long totalSize = getMediaEndTime() - getMediaBeginTime();
        boolean inLiveRange = false;

        // The current position is within 30 s of now.
        if(getMediaEndTime() - ts < LIVE_PROTECT_DURATION) {
            // --- 当前播放的位置在直播范围内;
            inLiveRange = true;
        }

        long offset = percentageToOffset(percent, totalSize);
        // Example: at the live edge, a target 10 s from the window end is under 30,000 ms, so
        // nothing changes.
        if(totalSize - offset < LIVE_PROTECT_DURATION && inLiveRange) {
            // --- 不能够seek 到直播位置;
            return ts;
        }
        // fireEventSeekTo reports the old and new positions.
        long toTs = defaultDoSeek(percent);
        fireEventSeekTo(ts, toTs);
        return toTs;
    }
    /**
     * The argument is an absolute wall-clock target, not an offset. Resets retries and opens the
     * time-shift stream there.
     */
    private long doSeekByOffsetMS(long offsetMS) {
        _retryCounter = 0;
        return internalDoSeek(offsetMS);
    }

    /**
     * True while fewer than RECOVER_PLAYER_LIMIT recoveries have been used.
     */
    private boolean isPlayerRecoverable() {
        return _retryCounter < RECOVER_PLAYER_LIMIT;
    }

    /**
     * Recovery attempts for the current stream. doPlay, seeks and onPrepared reset it, and
     * stale-answer checks compare against it.
     */
    private int _retryCounter = 0;
    /**
     * Restarts playback after a failure: live play when the position is within 30 s of now,
     * otherwise time-shift at the same position. Both carry the retry index. Past the limit the
     * counter resets and false is returned.
     */
    private boolean recoverPlayer() {
        // Example: counts 1 to 3 return true; the fourth call resets to 0 and returns false, so
        // the caller shows an error.
        if(++_retryCounter > RECOVER_PLAYER_LIMIT) {
            _retryCounter = 0;
            return false;
        }
        long ts = getCurrentPlayPos();
        long totalSize = getMediaEndTime();
        boolean inLiveRange = false;

        // totalSize is the window end (now), so this measures the distance to live.
        if(totalSize - ts < LIVE_PROTECT_DURATION) {
            // --- 当前播放的位置在直播范围内;
            inLiveRange = true;
        }
        XulLog.d(TAG_PLAY_VIDEO,"mediaId = "+_mediaId + "recoverPlayer(", _retryCounter, ") : ",
                convertPlayingPos(getMediaBeginTime()), convertPlayingPos(ts), convertPlayingPos(totalSize),
                inLiveRange ? "LIVE" : "TIMESHIFT");

        // Live recovery reopens the live stream; time-shift recovery seeks back to the position it
        // failed at.
        if(inLiveRange) {
            internalDoPlay(_mediaId, _retryCounter);
        } else {
            internalDoSeek(ts, _retryCounter);
        }

        return true;
    }

    /**
     * Maps percent on a 0 to 100 scale linearly into the window. Example: a 150-minute window at
     * 50 gives begin plus 75 minutes.
     */
    @Override
    protected long defaultDoSeek(float percent) {
        long beginTs = getMediaBeginTime();
        long endTs = getMediaEndTime();
        long totalSize = endTs - beginTs;
        // Dividing by 100.0 makes this floating-point before the cast.
        long toTs = (long) (beginTs + totalSize / (100.0) * percent);
        return internalDoSeek(toTs);
    }

    /**
     * Any seek puts the mask text into time-shift wording first.
     */
    private long internalDoSeek(long toTs) {
        setCuurentMode("timeshift");
        return internalDoSeek(toTs, 0);
    }
    /**
     * Opens the stream at toTs. Targets within 30 s of now become now (plain live). When
     * _minimumOffset is above 30 s, targets nearer than that are pulled back to now minus
     * _minimumOffset. Timing resets with the base at the target, authorization runs with the
     * offset in seconds, and the clamped target is returned.
     */
    private long internalDoSeek(final long toTs, final int retryCounter) {
        XulDataService dataService = xulGetCancelDataService();
        dataService.cancelClause();
        final XulMediaPlayer mediaPlayer = getMediaPlayer();
        long beginTs = getMediaBeginTime();
        long endTs = getMediaEndTime();
        long toTs_r = toTs;
        // Example: now minus 20 s becomes now, so no live offset is sent and the live stream
        // opens.
        if (endTs - toTs_r < LIVE_PROTECT_DURATION) {
            toTs_r = endTs;
        } else if (endTs - toTs_r < _minimumOffset){
            toTs_r = endTs - _minimumOffset;
        }
        // The event type follows the last time-shift label state.
        fireEventPrePlay(_mediaId,_preTimeShitTipShow ? "timeShift" : "live");
        showPreviewTip = false;
        setMode("live");
        mediaPlayer.stop();
        playEvent(_mediaId,1);
        final long toTs1 = toTs_r;
        // getCurrentPlayPos counts forward from the target.
        _currentLiveOffsetBase = XulTime.timeToTimestamp(toTs1);
        _pausedDuration = 0;
        _passedTime = 0;
        authData = null;
        _playingBeginTime = _pausedBeginTime = XulUtils.timestamp();
        getAndSetPreviewButtonEnabled(false);
        _mp.getUiSwitcher().showTipC(false);
        // onProgress only adds to _passedTime when paused; it returns true without calling super.
        onProgress(getMediaPlayer(), getCurrentPlayPos());
        XulLog.d(TAG_PLAY_VIDEO,"mediaId = "+_mediaId + "doSeekByOffsetMS : ", convertPlayingPos(beginTs),
                convertPlayingPos(toTs1), convertPlayingPos(endTs));
        final String mediaId = _mediaId;

        XulDataService.QueryClause queryClause = dataService.query(TestProvider.DP_MEDIA_PLAY_AUTH)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_APPLY_PLAY)
                .where(TestProvider.DK_MEDIA_ID).is(mediaId)
                .where(TestProvider.DK_RESOLUTION).is(videoClarity);
        // The offset, in seconds, is sent only for a target before now.
        if(toTs1 < endTs) {
            queryClause.where(TestProvider.DK_LIVE_OFFSET).is(String.valueOf(toTs1/1000));
        }
        queryClause.exec(new XulDataCallback() {
                    @Override
                    public void onResult(final XulDataService.Clause clause, int startOffset, XulDataNode result) {
                        // Same stale-answer check as internalDoPlay.
                        if((retryCounter > 0 && retryCounter != _retryCounter)
                                || !_mediaId.equals(mediaId)) {
                            return;
                        }
                        XulLog.d(TAG_PLAY_VIDEO, "mediaId = "+_mediaId + "playTimeShiftAuthSuccess");
                        String code = result.getChildNodeValue("code");
                        // A true result shows the buy notice instead of opening the stream.
                        if(processCMSCode(_mediaId, code, result)) {
                            showLoading(false);
                            checkDisplayConvertBuyNotice();
                        } else {
                            _mp.getUiSwitcher().showMask(false);
                            String url = result.getChildNodeValue("url");
                            if (TextUtils.isEmpty(url)) {
                                showErrorDialog("10031905");
                            } else {
                                showLoading(false);
                                XulLog.d(TAG_PLAY_VIDEO, "mediaId = "+_mediaId+"openVideoBegin");
                                mediaPlayer.open(_mp.makePlayUrl(url, result));
                                XulLog.d(TAG_PLAY_VIDEO, "mediaId = "+_mediaId+"openVideoEnd");
                                mediaPlayer.play();
                                fireEventPostPlay(url);
                            }
                        }
                    }

                    @Override
                    public void onError(final XulDataService.Clause clause, int errorCode) {
                        if((retryCounter > 0 && retryCounter != _retryCounter)
                                || !_mediaId.equals(mediaId)) {
                            return;
                        }

                        if(retryCounter > 0 && recoverPlayer()) {
                            return;
                        }
                        _mp.getUiSwitcher().showMask(false);
                        showErrorDialog("10031903");
                    }
                });
        return toTs1;
    }

    /**
     * Formats a wall-clock ms value as HH:mm:ss in the zone set in onPrepared.
     */
    @Override
    protected String convertPlayingPos(long ts) {
        return _timeConvert.format(ts);
    }

    /**
     * On resume the playing channel restarts from live through doPlay; a time-shift position is
     * not kept.
     */
    @Override
    public void resume() {
        super.resume();
        if(!TextUtils.isEmpty(_mediaId)) {
            doPlay(_mediaId);
        }
    }

    /**
     * After the base teardown it records the watch time (state 0), saves the channel, ratio and
     * purchase state, and cancels any pending play authorization.
     */
    @Override
    public void destroy() {
        super.destroy();
        // Stop event: the current channel's time goes to history.
        playEvent(_mediaId, 0);
        sendLiveMediaMessage();
        xulGetCancelDataService().cancelClause();
    }

    /**
     * Saves the node that init reads on the next launch when no mediaId is given: mediaId and
     * ratio are read back, and canPlay and defaultOffset are stored with them.
     */
    private void sendLiveMediaMessage() {
        XulLog.d(TAG, "sendLiveMediaMessage cannotDirPlayMedia = " + cannotDirPlayMedia);
        XulDataNode program = XulDataNode.obtainDataNode("program");
        program.appendChild("mediaId", _mediaId);
        program.appendChild("canPlay", cannotDirPlayMedia ? "0" : "1");
        program.appendChild("defaultOffset", String.valueOf(_defaultOffset));
        program.appendChild("ratio", ratio);
        // Stored under "live_player", the key init loads.
        ProviderCacheManager.persistentXulDataNode("live_player", program);
    }

    private long _lastSpeedUpdate;
    /**
     * The received-bytes baseline is taken when the object is built.
     */
    private long preRxBytes = getNetworkRxBytes();

    /**
     * At most once a second, turns the change in received bytes into a speed text and shows it on
     * the visible loading view. A negative change becomes 0.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_UPDATE_TIMER)
    public void calculateNetSpeed(Object data) {
        if(_mp == null || _mp.getUiSwitcher() == null) {
            return;
        }
        // Ticks less than 1000 ms apart are skipped.
        if(XulUtils.timestamp() - _lastSpeedUpdate > 1000 ) {
            long curRxBytes = getNetworkRxBytes();
            long dta = curRxBytes - preRxBytes;
            preRxBytes = curRxBytes;
            // dta/1024 is integer division of longs, so the value is a whole number of KB before
            // the rounding terms. Below 1024 the text reads like "500.0KB/S".
            double netSpeed = Math.floor(dta/1024+ 0.5);
            if(netSpeed < 0) {
                netSpeed = 0;
            }
            String speedText = netSpeed + "KB/S";
            _lastSpeedUpdate = XulUtils.timestamp();
            // Example: 1,536,000 bytes give 1500 KB, over 1024, so 1500/1024 shows as "1.46MB/S".
            if(netSpeed > 1024) {
                netSpeed /= 1024;
                DecimalFormat df = new DecimalFormat("#.00");
                speedText = df.format(netSpeed) + "MB/S";
            }
            // The Menu (loading screen) and the video loading tip each get the text only while
            // shown.
            if(_mp.getUiSwitcher()._menuVisible) {
                syncPreLoadingSpeedView(speedText);
            }
            if(_mp.getUiSwitcher()._videoLoadingVisible) {
                syncLoadingSpeedView(speedText);
            }
        }
    }

    /**
     * Spins the loading image and shows the speed and the playing channel's name on the Menu
     * screen. It returns early while neither the catalog nor a channel is known.
     */
    @Override
    protected void syncPreLoadingSpeedView(String speed) {
        // Both must be missing to skip; either one lets the update run.
        if(_categoryInfo == null && _mediaId.isEmpty()) {
            return ;
        }
        XulArea rootLayout = (XulArea) _mp.getUiComponent("Menu");
        XulView img = rootLayout.getOwnerPage().findItemById(rootLayout, "loading_img_view");
        XulView speedTextView = rootLayout.getOwnerPage().findItemById(rootLayout, "speed");
        if(speedTextView != null) {
            if(img.addClass("rotate_ani")) {
                img.resetRender();
            }
            speedTextView.setAttr(XulPropNameCache.TagId.TEXT, speed);
            speedTextView.resetRender();
            XulView tipsText = rootLayout.getOwnerPage().findItemById(rootLayout, "video_name");
            XulDataNode playChan = queryChannelByMediaId(_mediaId);
            String name = "";
            if(playChan != null) {
                name = playChan.getChildNodeValue("name");
            }
            tipsText.setAttr(XulPropNameCache.TagId.TEXT, name);
            tipsText.resetRender();
        }
    }

    // ---- 下面代码用于检测播放缓冲动画是否显示
    private int checkShowLoadingCount = -100;

    /**
     * checkShowLoadingCount is -100 when the spinner is off and counts ticks from 0 while
     * buffering. true starts the count only when it is not already running; a second true while
     * counting falls to the else branch and resets it to -100, as false does.
     */
    private void showLoading(boolean showLoading) {
        if(showLoading && checkShowLoadingCount < 0) {
            checkShowLoadingCount = 0;
        } else {
            checkShowLoadingCount = -100;
        }
    }

    /**
     * Per timer tick: the spinner stays hidden while the count is off, or while paused or not
     * running. Otherwise the count grows and the spinner shows once it passes 3. Example:
     * buffering starts, ticks 1 to 3 count up, and the fourth tick shows the spinner.
     */
    private void toggleLoadingView() {
        if(checkShowLoadingCount < 0) {
            showLoadingView(false);
        } else if(_mp.isPaused() || !_mp.isMediaRunning()) {
            showLoadingView(false);
        } else {
            checkShowLoadingCount ++;
            // Needs more than three counted ticks, so short stalls never show it.
            if(checkShowLoadingCount > 3) {
                showLoadingView(true);
            }
        }
    }

    /**
     * Authorizes the replay stream at _resolution and posts the result, or the error code, wrapped
     * in an authData node with the media id. The replay page opened by jump2Replay receives it
     * through EVENT_PLAYER_REPLAY_AUTH_RESULT.
     */
    private void preAuthReplayVideo(final String mediaId, ArrayList<XulDataNode> bindingData) {
        XulDataService dataService = getDataService();
        dataService.query(TestProvider.DP_MEDIA_PLAY_AUTH)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_APPLY_PLAY)
                .where(TestProvider.DK_MEDIA_ID).is(mediaId)
                .where(TestProvider.DK_RESOLUTION).is(_resolution)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int startOffset, XulDataNode result) {
                        // The result is nested under authData beside the media id.
                        XulDataNode authData = XulDataNode.obtainDataNode("authData");
                        authData.appendChild("mediaId", mediaId);
                        authData.appendChild(result);

                        sendMessageToPlayBack(authData);
                    }
                    @Override
                    public void onError(XulDataService.Clause clause, int errorCode) {
                        // On failure the error code goes in a "code" child.
                        XulDataNode authData = XulDataNode.obtainDataNode("authData");
                        authData.appendChild("mediaId", mediaId);
                        authData.appendChild(XulDataNode.obtainDataNode("code", String.valueOf(errorCode)));
                        sendMessageToPlayBack(authData);
                    }
                });
    }

    /**
     * Posts through the global message centre, not through _mp, so the other page receives it.
     */
    private void sendMessageToPlayBack(Object updateData) {
        XulMessageCenter.buildMessage()
                .setTag(CommonMessage.EVENT_PLAYER_REPLAY_AUTH_RESULT)
                .setData(updateData)
                .post();
    }

    /**
     * Stores the buy info for mediaId in BuyConvertProductLogic; payLogic calls it before
     * ordering.
     */
    private void recordBuyInfos(String mediaId,String buyInfos){
        BuyConvertProductLogic.setBuyInfos(mediaId,buyInfos);
    }
    private void resetBuyLogic(){
        BuyConvertProductLogic.reset();
    }
    /**
     * Shows a continue-purchase toast when BuyConvertProductLogic reports one is needed.
     */
    private void checkDisplayConvertBuyNotice() {
        boolean needNoticeContinueBuyProduct = BuyConvertProductLogic.needNoticeContinueBuyProduct();
        if(needNoticeContinueBuyProduct){
            _mp.showToast("请继续完成购买。");
        }
    }

    /**
     * Stores the mode and rewrites the mask text at once to match.
     */
    private void setCuurentMode(String mode) {
        currentMode = mode;
        syncMaskText();
    }

    /**
     * Writes the two mask labels: the first names the channel ("number name") and the service
     * missing, live in live mode and time-shift otherwise. The second holds the OK-key prompt.
     * Nothing changes when there is no mask.
     */
    private void syncMaskText() {
        String channelName = getChannelNameAndNum();
        XulArea mask = (XulArea) (_mp.getUiComponent("Mask"));
        StringBuffer sb = new StringBuffer("<font color='#ffffff'>点击</font>");
        sb.append("<font color='#FAA06E'>OK键</font>");
        sb.append("<font color='#ffffff'>立即开通</font>");
        // The label views must exist in the mask.
        if (mask!=null) {
            XulView pt1 = mask.findItemById("tip_label");
            XulView pt2 = mask.findItemById("tip_hint_label");
            // Any mode other than "live", including an unset one, gets the time-shift wording.
            if ("live".equals(currentMode)) {
                StringBuffer sb1 = new StringBuffer("<font color='#ffffff'>亲，您尚未开通(</font>");
                sb1.append("<font color='#FAA06E'>").append(channelName).append("</font>");
                sb1.append("<font color='#ffffff'>)收视业务</font>");
                pt1.setAttr(XulPropNameCache.TagId.TEXT, sb1.toString());
                pt2.setAttr(XulPropNameCache.TagId.TEXT, sb.toString());
            } else {
                StringBuffer sb1 = new StringBuffer("<font color='#ffffff'>亲，您尚未开通(</font>");
                sb1.append("<font color='#FAA06E'>").append(channelName).append("</font>");
                sb1.append("<font color='#ffffff'>)时移回看业务</font>");
                pt1.setAttr(XulPropNameCache.TagId.TEXT, sb1.toString());
                pt2.setAttr(XulPropNameCache.TagId.TEXT, sb.toString());
            }
            pt1.resetRender();
            pt2.resetRender();
        }

    }

    /**
     * Returns "number name" for the playing channel, or "" when it is not in the catalog.
     */
    private String getChannelNameAndNum() {
        String mediaChannelName;
        XulDataNode mediaInfo = queryChannelByMediaId(_mediaId);
        if (mediaInfo == null) {
            mediaChannelName = "";
        } else {
            String mediaName = mediaInfo.getChildNodeValue("name");
            String mediaChannelNum = "";
            XulQuery.XulQueryContext categoryCtx = XulQuery.compile("tags", "tag", "[type=channel]");
            XulDataNode categoryBucket = categoryCtx.select(mediaInfo);
            if (categoryBucket != null) {
                mediaChannelNum = categoryBucket.getValue();
            }
            // A missing number tag still leaves the leading space before the name.
            mediaChannelName = String.format("%s %s", mediaChannelNum, mediaName);
        }
        return mediaChannelName;
    }

    /**
     * Lets the base class handle the code and returns its result, which callers treat as not
     * directly playable. For code "1" the mask text is refreshed with the current channel.
     */
    @Override
    public boolean processCMSCode(String mediaId, String cmsCode, XulDataNode cmsInfo) {
        boolean ret = false;
        ret = super.processCMSCode(mediaId, cmsCode, cmsInfo);
        // The refresh runs whatever the base class returned.
        if("1".equals(cmsCode) ) {
            syncMaskText();
        }
        return ret;
    }

}
