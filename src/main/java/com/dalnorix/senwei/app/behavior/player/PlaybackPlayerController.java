/*
 * Plays back past programs of a channel inside the shared player. It reads the launch Bundle,
 * loads media info, asks for play authorization at the chosen resolution and opens the returned
 * URL on the XulMediaPlayer. A MediaPlayerChannelDataBase, built again on each load, supplies the
 * category, channel, date and playbill lists. Clicks in those lists either switch the program in
 * place or open a live player page and destroy this controller. The EVENT_PLAYER_UPDATE_TIMER
 * subscriptions act as a heartbeat for the clock, first-frame detection, the next-program
 * countdown, the delayed loading indicator and the network speed label. Async callbacks compare
 * _mediaId with the id they were issued for, so results for a replaced program are dropped.
 */
package com.dalnorix.senwei.app.behavior.player;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.bus.ChannelDataBase;
import com.dalnorix.senwei.app.bus.MediaPlayerChannelDataBase;
import com.dalnorix.senwei.app.bus.PlaybackChannelHelper;
import com.dalnorix.senwei.app.helper.MediaQualityHelper;
import com.dalnorix.senwei.app.player.XulMediaPlayer;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.BuyConvertProductLogic;
import com.dalnorix.senwei.app.utils.PlayBackClickLogic;
import com.dalnorix.senwei.app.widget.XulOverAllDialog;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.Wrapper.XulGroupAreaWrapper;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.Wrapper.XulSliderAreaWrapper;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fields used here but not declared, such as _resolution, playPos, _menuCategoryId,
 * _mChannelDataBase, _clockLabel, isAirPush and initPlayPos, are inherited from
 * BasePlayerController; several methods below read and write them as shared state.
 */
public class PlaybackPlayerController extends BasePlayerController {
    public static final String CATEGORY_MASSIVE_ID = "category";
    /**
     * Margin compared against seconds in isInProtectTime, applied at both the start and the end of
     * the media.
     */
    private static final int CONTINUE_PLAY_LIMIT = 10;
    /**
     * Starting value of the countdown that runs while the next-program dialog is shown, counted in
     * timer ticks. The dialog text prints leftTime / 2, so a fresh countdown of 32 reads 16.
     */
    public static final int NOTICE_TIME_LENGTH = 32;

    private final static String TAG = PlaybackPlayerController.class.getSimpleName();
    private long _lastSpeedUpdate;
    /**
     * All components come from the same layout file. The first string of each entry is the key
     * that every _mp.getUiComponent(...) call below uses, so renaming one here breaks those
     * lookups.
     */
    private static PlayerController.UiComponentInfo[] defaultUiComponents = new PlayerController.UiComponentInfo[]{
            new PlayerController.UiComponentInfo("TitleFrame", "media-player-title-frame", "xul_layouts/player/media_player_playback_ui.xml"),
            new PlayerController.UiComponentInfo("ControlBar", "media-player-control-bar", "xul_layouts/player/media_player_playback_ui.xml"),
            new PlayerController.UiComponentInfo("Menu", "playback-menu", "xul_layouts/player/media_player_playback_ui.xml"),
            new PlayerController.UiComponentInfo("Playbill", "media_player_playback_channel", "xul_layouts/player/media_player_playback_ui.xml"),
            new PlayerController.UiComponentInfo("PlayList", "media_playback_playlist", "xul_layouts/player/media_player_playback_ui.xml"),
            new PlayerController.UiComponentInfo("TipFrameA", "vod-splash", "xul_layouts/player/media_player_playback_ui.xml"),
            new PlayerController.UiComponentInfo("TipFrameD", "first_come_tip", "xul_layouts/player/media_player_playback_ui.xml"),
            new PlayerController.UiComponentInfo("videoLoading", "loading_tip", "xul_layouts/player/media_player_playback_ui.xml"),
            new PlayerController.UiComponentInfo("TipExitRecommend", "tip-exit-recommend", "xul_layouts/player/media_player_playback_ui.xml"),
    };

    @Override
    public PlayerController.UiComponentInfo[] getUiComponents() {
        return defaultUiComponents;
    }

    @Override
    protected String getCurrentMediaId() {
        return _mediaId;
    }

    /**
     * Id of the program currently requested. doPlay, switchToPlay, onUserCheck2Play and
     * onReceivePreAuthResult overwrite it, and async callbacks compare against it to ignore
     * results for an older request.
     */
    String _mediaId;
    private XulDataNode _mediaInfo;
    private String paramCategoryId;
    private String _oldMediaID = "";
    String channelNum = "";
    String channelName = "";
    String programName = "";
    /**
     * Milliseconds subtracted from the current time in calculateState. The intent key
     * "minimumOffset" can replace the default of 10000.
     */
    private long _minimumOffset = 10 * 1000;
    protected Date _tmpDate = new Date();
    protected Date _now = new Date();
    private String resource;
    private String recommendId;
    private boolean recommendType;

    /**
     * Countdown for the next-program dialog. doPlay resets it and checkExitPlayer decrements it on
     * each timer tick while the dialog shows.
     */
    private int leftTime = NOTICE_TIME_LENGTH;
    /**
     * Set when the object is constructed, so the first speed sample in calculateNetSpeed measures
     * the bytes received since construction.
     */
    private long preRxBytes = getNetworkRxBytes();
    private final String channelMassiveID = "channel_list_massive";
    private final String playbillMassiveID = "playbill_list_massive";
    private XulView categoryListView = null;
    private int _mChannelFocusPos = 0;
    private int _mPlayBillFocusPos = 0;
    /**
     * Playback position seen on the first tick after an open that reported a position above zero.
     * processAuthResult resets it to 0 before each open so checkFirstFrame can fire again.
     */
    private long NEW_PLAYING_FIRST_FRAME = 0;
    /**
     * A negative value means no buffering is pending, and -100 is the idle marker. Zero or above
     * counts timer ticks since buffering started, and toggleLoadingView shows the loading view
     * only once the count passes 3.
     */
    private int checkShowLoadingCount = -100;

    public PlaybackPlayerController(Player mp) {
        super(mp);
    }

    /**
     * Base init runs first, then the intent values are read, and only then is the splash shown and
     * loading started. syncPreLoadingView and doPlayVideo both rely on programName and _mediaId
     * that getIntentData fills.
     */
    @Override
    public void init(Bundle intent) {
        currentMediaId = _mediaId;
        currentPlayerType = "playback";
        super.init(intent);
        getIntentData(intent);
        syncPreLoadingView(true);
        doPlayVideo();
    }

    /**
     * Stops any current stream and marks the player as not running before the async media-info
     * query. getPlayBill is started alongside it so the next-program lookup has data by the time
     * playback completes.
     */
    private void doPlayVideo() {
        final XulMediaPlayer mediaPlayer = getMediaPlayer();
        mediaPlayer.stop();
        _mp.setMediaRunning(false);
        getPlayBill(_mediaId);
        XulDataService xulDataService = getDataService();
        xulDataService.query(TestProvider.DP_MEDIAINFO)
                .where(TestProvider.DK_MEDIA_ID).is(_mediaId)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_VIDEO_INFO)
                .pull(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        _mediaInfo = data;
                        syncMediaTitle();
                        syncPlayBackChannel();
                        _menuCategoryId = "resolution";
                        syncResolution();
                        // When the page was opened with src equal to LivePlayerController.TAG,
                        // this first load skips doPlay and clears resource, so later reloads
                        // through this path do call doPlay.
                        if (!TextUtils.isEmpty(resource) && resource.equals(LivePlayerController.TAG)) {
                            resource = "";
                        } else {
                            doPlay(_mediaId);
                        }
                        super.onResult(clause, code, data);
                    }
                });
    }

    private void syncPlayBackChannel() {
        // A fresh channel database is created on every load. The listener lets it check that the
        // control bar's render context is still alive and not suspended before it touches views.
        _mChannelDataBase = new MediaPlayerChannelDataBase(new ChannelDataBase.ChannelDataBusListener() {
            @Override
            public boolean isXulRenderContextValid() {
                XulRenderContext xulRenderContext = _mp.getUiComponent("ControlBar").getRender().getRenderContext();
                return xulRenderContext != null && !xulRenderContext.isDestroyed() && !xulRenderContext.isSuspended();
            }
        });
        // The database object already exists at this point, so other methods that use
        // _mChannelDataBase still get an instance when both ids are empty; only view binding and
        // list loading are skipped.
        if (TextUtils.isEmpty(paramCategoryId) && TextUtils.isEmpty(_mediaId)) {
            return;
        }
        initView();
        _mChannelDataBase.setCategoryID(paramCategoryId);
        _mChannelDataBase.preSetSelectProgram();
        _mChannelDataBase.setPlayer(_mp);
        _mChannelDataBase.setCategoryDefaultFocus(ChannelDataBase.CategoryItem.CategoryType.ALL);
        _mChannelDataBase.getDateList();
        // The exit-recommendation list is filled only after the channel list has loaded, because
        // initExitRecommend reads allChannelList.
        _mChannelDataBase.getCategoryChannelList(_mediaId, paramCategoryId, new Runnable() {
            @Override
            public void run() {
                initExitRecommend();
            }
        });
    }

    /**
     * Binds the left channel-list component and the right playlist component to the channel
     * database.
     */
    private void initView() {
        XulArea ChannelBill = (XulArea) _mp.getUiComponent("Playbill");
        XulArea PlayBill = (XulArea) _mp.getUiComponent("PlayList");
        _mChannelDataBase.initViews(ChannelBill, PlayBill);
    }

    /**
     * Rebuilds the resolution sub-menu from the comma-separated "resolution" field of the entry in
     * the current channel's playlist whose id equals the channel id. It returns quietly, leaving
     * the list cleared, when the menu category is not resolution or when any of the needed nodes
     * is missing.
     */
    private void syncResolution() {
        if (!_menuCategoryId.equals("resolution"))
            return;

        XulMassiveAreaWrapper menuSubItemsMassive = _getAndResetMassiveList("subItems", "Menu");

        //获取当前频道信息
        XulDataNode curChannelDataNode = _mChannelDataBase.getCurChannelDataNode();
        if (curChannelDataNode == null) {
            return;
        }
        String curChannelID = curChannelDataNode.getChildNodeValue("id");
        if (TextUtils.isEmpty(curChannelID)) {
            return;
        }

        XulDataNode palyNode = curChannelDataNode.getChildNode("playlist");
        if (palyNode == null) {
            return;
        }

        XulDataNode playingNode = null;
        for (XulDataNode node = palyNode.getFirstChild(); node != null; node = node.getNext()) {
            if (curChannelID.equals(node.getChildNodeValue("id"))) {
                playingNode = node;
                break;
            }
        }
        if (playingNode == null) {
            return;
        }
        String resolution = playingNode.getChildNodeValue("resolution");
        String[] resolutions = resolution.split(",");
        int idx = 0;
        for (int i = 0; i < resolutions.length; ++i) {
            XulDataNode resolutionNode = XulDataNode.obtainDataNode("resolution");

            // The current _resolution is kept while it appears in the full string, which is a
            // substring test on the comma-separated text. Otherwise it takes the entry of that
            // loop pass. Example: with "auto,hd" and an empty _resolution, pass 0 sets "auto" with
            // idx 0, and pass 1 keeps it because "auto,hd" contains "auto".
            if (_resolution.isEmpty()) {
                _resolution = resolutions[i];
                idx = i;
            } else if (!resolution.contains(_resolution)) {
                _resolution = resolutions[i];
                idx = i;
            }

            resolutionNode.appendChild("id", resolutions[i]);
            // "auto" gets a localized label; every other id is named through MediaQualityHelper.
            if ("auto".equals(resolutions[i])) {
                resolutionNode.appendChild("name", AppStringHelper.getStringById(AppStringHelper.PLAYBACKPLAYERCONTROLLER_AUTO));
            } else {
                resolutionNode.appendChild("name", MediaQualityHelper.getQualityName(resolutions[i]));
            }
            menuSubItemsMassive.addItem(resolutionNode);
        }
        menuSubItemsMassive.syncContentView();
        // Scrolls the new list so item idx is visible and gives it dynamic focus.
        syncMenuSubItemDynamicFocus(menuSubItemsMassive, idx);
    }

    /**
     * Copies the launch values into fields. A missing key leaves a null field, except categoryId,
     * which defaults to "". recommendType is true only when media_type is exactly "recommend".
     */
    private void getIntentData(Bundle intent) {
        channelName = intent.getString("channelName");
        channelNum = intent.getString("channelNum");
        programName = intent.getString("name");
        _mediaId = intent.getString("mediaId");
        resource = intent.getString("src");
        recommendId = intent.getString("recomend_id");
        recommendType = "recommend".equals(intent.getString("media_type"));
        // A missing or non-numeric "minimumOffset" throws inside parseLong and is swallowed, so
        // the default offset stays in place.
        try {
            _minimumOffset = Long.parseLong(intent.getString("minimumOffset"));
        } catch (Exception e) {

        }
        paramCategoryId = intent.getString("categoryId", "");
        XulLog.d(TAG, "channelName:" + channelName + " channelNum:" + channelNum
                + " programName:" + programName + " _mediaId:" + _mediaId
                + " resource:" + resource + " recommendId:" + recommendId
                + " recommendType:" + recommendType
                + " paramCategoryId:" + paramCategoryId);
    }

    /**
     * Fills the menu's category list with a single image-quality entry whose id "resolution"
     * matches what switchCategory and the selection sync compare against.
     */
    private void syncMenu() {
        XulMassiveAreaWrapper categoryMassive = _getAndResetMassiveList(CATEGORY_MASSIVE_ID, "Menu");

        XulDataNode resolutionNode = XulDataNode.obtainDataNode(CATEGORY_MASSIVE_ID);
        resolutionNode.appendChild("name", AppStringHelper.getStringById(AppStringHelper.PLAYBACKPLAYERCONTROLLER_IMAGEQUALITY));
        resolutionNode.appendChild("id", "resolution");
        categoryMassive.addItem(resolutionNode);

        _menuCategoryId = "resolution";
        categoryMassive.syncContentView();
    }

    /**
     * Fills the exit-recommendation list with up to four channels taken from the loaded channel
     * list. Nothing happens while the database or its channel list is missing or empty.
     */
    private void initExitRecommend() {
        if (_mChannelDataBase == null)
            return;
        List<XulDataNode> allChannels = _mChannelDataBase.allChannelList;
        if (allChannels == null || allChannels.size() <= 0)
            return;
        List<XulDataNode> recommends = randomAllChannel(allChannels);
        XulView recommendMassive = _mp.getUiComponent("TipExitRecommend").findItemById("recommend_massive");

        XulMassiveAreaWrapper massiveAreaWrapper = XulMassiveAreaWrapper.fromXulView(recommendMassive);
        if (massiveAreaWrapper != null) {
            for (XulDataNode channel : recommends) {
                massiveAreaWrapper.addItem(channel);
            }
            massiveAreaWrapper.syncContentView();
        }
    }

    /**
     * Lists of four or fewer entries are returned as the same list object. Longer lists yield four
     * distinct entries, because each one picked is removed from the pool before the next draw.
     */
    private List<XulDataNode> randomAllChannel(List<XulDataNode> allData) {
        if (allData.size() <= 4)
            return allData;
        // pick from a copy so the shared channel list keeps all its entries
        List<XulDataNode> pool = new ArrayList<>(allData);
        List<XulDataNode> result = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // The index is Math.random() scaled by pool.size() - 1 and truncated. With a pool of
            // 10 it falls in 0..8.
            result.add(pool.remove((int) (Math.random() * (pool.size() - 1))));
        }
        return result;
    }

    /**
     * Selecting the category that is already active does nothing. Only "resolution" and
     * "aspectRatio" rebuild the sub-item list, but the category highlight is re-synced for any new
     * id.
     */
    private void switchCategory(String itemDataId) {
        if (_menuCategoryId.equals(itemDataId))
            return;

        if ("resolution".equals(itemDataId)) {
            _menuCategoryId = itemDataId;
            syncResolution();
        } else if ("aspectRatio".equals(itemDataId)) {
            _menuCategoryId = itemDataId;
            syncAspectRatio();
        }

        syncMenuCategorySelection();
    }

    /**
     * A new resolution restarts playback of the same media through doPlay at the current position,
     * saved in playPos and applied after the next open. An aspect-ratio change goes straight to
     * the player without reopening.
     */
    private void switchSubItem(String itemDataId) {
        if (_menuCategoryId.equals("resolution")) {
            if (_resolution.equals(itemDataId)) {
                return;
            }

            _resolution = itemDataId;
            long curPlayPos = getCurrentPlayPos();
            playPos = curPlayPos;
            doPlay(_mediaId);
        } else if (_menuCategoryId.equals("aspectRatio")) {
            if (_mp.getAspectRatio().equals(itemDataId)) {
                return;
            }
            _mp.setAspectRatio(itemDataId);
        }
        syncMenuSubItemsSelection();
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_UPDATE_TIMER)
    private void updateClock(Object obj) {
        if (_clockLabel != null) {
            long currentTimeMillis = XulTime.currentTimeMillis();
            // Comparing whole seconds skips formatting when several ticks fall in the same second.
            // The label is re-rendered only if the formatted text actually differs.
            if (currentTimeMillis / 1000 != _clockDate.getTime() / 1000) {
                _clockDate.setTime(currentTimeMillis);
                _clockDateFormat.setTimeZone(XulTime.getTimeZone());
                String curTimeStr = _clockDateFormat.format(_clockDate);
                String clockTimeStr = _clockLabel.getAttrString(XulPropNameCache.TagId.TEXT);
                if (!clockTimeStr.equals(curTimeStr)) {
                    _clockLabel.setAttr(XulPropNameCache.TagId.TEXT, curTimeStr);
                    _clockLabel.resetRender();
                }
            }
        } else {
            XulArea titleFrame = (XulArea) _mp.getUiComponent("TitleFrame");
            _clockLabel = titleFrame.getOwnerPage().findItemById(titleFrame, "playback-time");
        }
        checkFirstFrame();
        checkExitPlayer();
        toggleLoadingView();
    }

    /**
     * Counts down only while the next-program dialog is open. When leftTime reaches 1 the
     * playlist-finished event is posted; otherwise the dialog text is refreshed with the new
     * remaining count.
     */
    private void checkExitPlayer() {
        if (commonDialog != null && commonDialog.isShowing()) {
            leftTime--;
            if (leftTime <= 1) {
                _mp.buildMessage().setTag(CommonMessage.EVENT_PLAYER_PLAYLIST_FINISHED).post();
            } else {
                commonDialog.setContentText(buildNoticeContent());
            }
        }
    }

    /**
     * Marks the sub-item matching the active selection with the checked class and unmarks the
     * rest, re-rendering a view only when addClass or removeClass reports a change. For
     * resolution, the checked item's name is also copied onto the quality button.
     */
    private void syncMenuSubItemsSelection() {
        XulArea menuFrame = (XulArea) _mp.getUiComponent("Menu");
        XulArea menuSubItemsView = (XulArea) menuFrame.getOwnerPage().findItemById(menuFrame, "subItems");
        menuSubItemsView.eachView(new XulArea.XulViewIterator() {
            @Override
            public boolean onXulView(int pos, XulView view) {
                XulDataNode xulDataNode = view.getBindingData().get(0);
                String itemId = xulDataNode.getChildNodeValue("id");
                if (_menuCategoryId.equals("resolution")) {
                    if (itemId.equals(_resolution)) {
                        if (view.addClass("menu-sub-item_checked")) {
                            view.resetRender();
                        }
                        syncCurResolution(xulDataNode);
                    } else {
                        if (view.removeClass("menu-sub-item_checked")) {
                            view.resetRender();
                        }
                    }
                } else if (_menuCategoryId.equals("aspectRatio")) {
                    if (itemId.equals(_mp.getAspectRatio())) {
                        if (view.addClass("menu-sub-item_checked")) {
                            view.resetRender();
                        }
                    } else {
                        if (view.removeClass("menu-sub-item_checked")) {
                            view.resetRender();
                        }
                    }
                }
                return super.onXulView(pos, view);
            }
        });
    }

    /**
     * Puts the selected resolution's display name on the "btn_quality_control" button. An empty
     * name or a missing button leaves the button unchanged.
     */
    private void syncCurResolution(XulDataNode dataNode) {
        String CurResolution = dataNode.getChildNodeValue("name");
        if (!TextUtils.isEmpty(CurResolution)) {
            XulArea menuFrame = (XulArea) _mp.getUiComponent("Menu");
            XulView menuSubItemsView = menuFrame.getOwnerPage().findItemById(menuFrame, "btn_quality_control");
            if (menuSubItemsView != null) {
                menuSubItemsView.setAttr("text",CurResolution);
                menuSubItemsView.resetRender();
            }
        }
    }

    /**
     * Same checked-class toggling as the sub-item sync, applied to the category list and keyed on
     * _menuCategoryId. It returns early if the category list is not in the menu.
     */
    private void syncMenuCategorySelection() {
        XulArea menuFrame = (XulArea) _mp.getUiComponent("Menu");
        XulArea menuCategoryView = (XulArea) menuFrame.getOwnerPage().findItemById(menuFrame, CATEGORY_MASSIVE_ID);
        if (menuCategoryView == null)
            return;

        menuCategoryView.eachView(new XulArea.XulViewIterator() {
            @Override
            public boolean onXulView(int pos, XulView view) {
                XulDataNode xulDataNode = view.getBindingData().get(0);
                String itemId = xulDataNode.getChildNodeValue("id");
                if (itemId.equals(_menuCategoryId)) {
                    if (view.addClass("menu-category-item_checked")) {
                        view.resetRender();
                    }
                } else {
                    if (view.removeClass("menu-category-item_checked")) {
                        view.resetRender();
                    }
                }
                return super.onXulView(pos, view);
            }
        });
    }

    /**
     * Lists every entry of aspectRatios, pairs of id and display name, and remembers the index
     * whose id equals the player's current ratio for focus. When no id matches, index 0 is used.
     */
    private void syncAspectRatio() {
        if (!_menuCategoryId.equals("aspectRatio"))
            return;
        XulMassiveAreaWrapper menuSubItemsMassive = _getAndResetMassiveList("subItems", "Menu");
        int idx = 0;
        String id = _mp.getAspectRatio();
        for (int i = 0; i < aspectRatios.size(); ++i) {
            Pair<String, String> ratio = aspectRatios.get(i);
            XulDataNode aspectRatioNode = XulDataNode.obtainDataNode("ratio");
            aspectRatioNode.appendChild("id", ratio.first);
            aspectRatioNode.appendChild("name", ratio.second);
            menuSubItemsMassive.addItem(aspectRatioNode);
            if (id.equals(ratio.first)) {
                idx = i;
            }
        }

        menuSubItemsMassive.syncContentView();
        syncMenuSubItemDynamicFocus(menuSubItemsMassive, idx);
    }

    /**
     * makeChildVisible first scrolls the enclosing slider. Dynamic focus is set in its completion
     * callback, so the item view exists once the scroll has laid it out.
     */
    private void syncMenuSubItemDynamicFocus(final XulMassiveAreaWrapper menuSubItemsMassive, final int idx) {
        XulArea menuFrame = (XulArea) _mp.getUiComponent("Menu");
        final XulArea subMenuView = (XulArea) menuFrame.getOwnerPage().findItemById(menuFrame, "subItems");
        int finalSelectItem = idx;
        menuSubItemsMassive.makeChildVisible(subMenuView.findParentByType("slider"), finalSelectItem, false, new Runnable() {
            @Override
            public void run() {
                XulView itemView = menuSubItemsMassive.getItemView(finalSelectItem);
                subMenuView.setDynamicFocus(itemView);
            }
        });
    }

    @Override
    public boolean doAction(XulView source, String action, String type, String command, Object userdata) {
        if (_mChannelDataBase.handleAction(source, action, type, command, userdata))
            return true;
        if ("click".equals(action)) {
            if ("TogglePlay".equals(command)) {
                _mp.getUiSwitcher().togglePlayPause();
                return true;
            } else if ("switchCategory_quality".equals(command)) {
                switchCategory("resolution");
                return true;
            } else if ("switchCategory_ratio".equals(command)) {
                switchCategory("aspectRatio");
                return true;
            } else if ("liveButtonClick".equals(command)) {
                // liveBtnClick always returns true, so this command is always consumed here.
                if (liveBtnClick())
                    return true;
            } else if ("exitButtonClick".equals(command)) {
                _mp.destroy();
                return true;
            } else if ("Channel_Item_Click".equals(command)) {
                if ((channelClickToLive(source)))
                    return true;
            }
            // Commands not handled above reach this point. The remaining click commands all need
            // the id of the clicked item's first binding node.
            String itemDataId = source.getBindingData().get(0).getChildNodeValue("id");
            if ("SwitchSubItem".equals(command)) {
                switchSubItem(itemDataId);
                return true;
            }

            if ("playbill_item".equals(command)) {
                // Clicking the playbill entry that is already playing is consumed without
                // restarting it.
                if (itemDataId.equals(_mediaId)) {
                    return true;
                } else if (playbillClick(source, itemDataId)) {
                    return true;
                }
            } else if ("recommendChannelClick".equals(command)) {
                if (recommendChannelClick(source)) {
                    return true;
                }
            }
        } else if ("focus".equals(action)) {
            // Focus on the feedback or toggle buttons clears every radio item in the menu's
            // sub-item group.
            if ("feedback_btn_focus".equals(command) || "Toggle_btn_Focus".equals(command)) {
                setAllUnchecked();
                return true;
            }
        }
        // Focus-sync commands are tried next, and anything still unhandled goes to the base
        // controller.
        return syncItemFocus(command) || super.doAction(source, action, type, command, userdata);
    }

    private void setAllUnchecked() {
        XulArea controlBarFrame = (XulArea) _mp.getUiComponent("Menu");
        XulView controlSubItemRadio = controlBarFrame.getOwnerPage().findItemById("control_subItem_radio");
        XulGroupAreaWrapper subItemRadio = XulGroupAreaWrapper.fromXulView(controlSubItemRadio);
        subItemRadio.setAllUnchecked();
    }

    /**
     * Converts the clicked channel's id into a live media id and a live category id, opens the
     * media_player page with them, then destroys this player. Opening comes before destroy so the
     * new page gets the request while this one is still alive.
     */
    private boolean channelClickToLive(XulView source) {
        XulDataNode xulDataNode = source.getBindingData().get(0);
        if (xulDataNode != null) {
            String id = xulDataNode.getChildNodeValue("id");
            DataModelUtils.MediaId channelMediaId = DataModelUtils.parseMediaId(id);
            DataModelUtils.CategoryId category = DataModelUtils.parseCategoryId(paramCategoryId);
            XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
            extInfo.appendChild("mediaId", DataModelUtils.buildMediaId(channelMediaId.videoId, "live"));
            extInfo.appendChild("categoryId", DataModelUtils.buildCategoryId(category.assetId, category.categoryId, "live"));
            UiManager.openUiPage("media_player", extInfo);
            _mp.destroy();
            return true;
        }
        return false;
    }

    /**
     * Same hand-off to the live page as channelClickToLive, using the channel currently selected
     * in the database instead of a clicked item.
     */
    private boolean liveBtnClick() {
        XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
        XulDataNode curChannelDataNode = _mChannelDataBase.getCurChannelDataNode();
        String id = curChannelDataNode.getChildNodeValue("id");
        DataModelUtils.MediaId channelMediaId = DataModelUtils.parseMediaId(id);
        DataModelUtils.CategoryId category = DataModelUtils.parseCategoryId(paramCategoryId);
        extInfo.appendChild("mediaId", DataModelUtils.buildMediaId(channelMediaId.videoId, "live"));
        extInfo.appendChild("categoryId", DataModelUtils.buildCategoryId(category.assetId, category.categoryId, "live"));
        UiManager.openUiPage("media_player", extInfo);
        _mp.destroy();
        return true;
    }

    /**
     * The chosen channel, playbill and date are stored in PlayBackClickLogic before the state
     * check, so they are recorded even when the click is not handled. It returns false only when a
     * node is missing or the state is 2.
     */
    private boolean playbillClick(XulView source, String playbillID) {
        XulDataNode playbill = source.getBindingData(0);
        XulDataNode channel = _mChannelDataBase.getCurChannelDataNode();
        XulDataNode date = _mChannelDataBase.getSelectedDateNode();
        if (playbill != null && channel != null && date != null) {
            PlayBackClickLogic.setSelectChannelNode(channel);
            PlayBackClickLogic.setSelectPlayBillNode(playbill);
            PlayBackClickLogic.setSelectDateNode(date);
            int status = _mChannelDataBase.checkPlaybillState(playbill, XulTime.currentTimeMillis());
            if (status == 2) {
                return false;
            } else if (status == 1) {
                sycCurPlaybillInfo(channel, playbill, date);
                syncPreLoadingView(true);
                XulMediaPlayer mediaPlayer = getMediaPlayer();
                mediaPlayer.pause();
                _mp.setMediaRunning(false);
                switchToPlay(playbillID);
            } else if (status == 0 || status == 4) {
                XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
                String id = channel.getChildNodeValue("id");
                DataModelUtils.MediaId channelMediaId = DataModelUtils.parseMediaId(id);
                extInfo.appendChild("mediaId", DataModelUtils.buildMediaId(channelMediaId.videoId, "live"));
                extInfo.appendChild("categoryId", paramCategoryId);
                UiManager.openUiPage("media_player", extInfo);
                _mp.destroy();
            }
            return true;
        }
        return false;
    }

    private boolean recommendChannelClick(XulView source) {
        XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
        XulDataNode recommendChannelNode = source.getBindingData(0);
        String id = recommendChannelNode.getChildNodeValue("id");
        DataModelUtils.MediaId channelMediaId = DataModelUtils.parseMediaId(id);
        DataModelUtils.CategoryId category = DataModelUtils.parseCategoryId(paramCategoryId);
        extInfo.appendChild("mediaId", DataModelUtils.buildMediaId(channelMediaId.videoId, "live"));
        extInfo.appendChild("categoryId", DataModelUtils.buildCategoryId(category.assetId, category.categoryId, "live"));
        UiManager.openUiPage("media_player", extInfo);
        _mp.destroy();
        return true;
    }

    /**
     * Returns true for the three focus-sync commands. "SyncChannelFocus" is consumed without doing
     * anything, and every other command returns false.
     */
    private boolean syncItemFocus(String command) {
        if ("SyncMenuCategoryFocus".equals(command)) {
            syncMenuCategorySelection();
        } else if ("SyncMenuSubItemFocus".equals(command)) {
            syncMenuSubItemsSelection();
        } else if (!"SyncChannelFocus".equals(command)) {
            return false;
        }
        return true;
    }

    /**
     * Records the new channel and date as the playing ones in the database and refreshes the title
     * fields. The title prefix is added later by syncMediaTitle.
     */
    private void sycCurPlaybillInfo(XulDataNode channelNode, XulDataNode playBillNode, XulDataNode dateNode) {
        if (channelNode != null) {
            _mChannelDataBase.playingChannelNode = channelNode;
            _mChannelDataBase.playingDateNode = dateNode;
            channelNum = ChannelDataBase.getChannelNum(channelNode);
            channelName = channelNode.getChildNodeValue("name");
            programName = playBillNode.getChildNodeValue("name");
        }
    }

    /**
     * Like doPlayVideo, but without refetching the playbill or rebuilding the channel database. It
     * hides all overlays before doPlay.
     */
    private void switchToPlay(String mediaID) {
        _mediaId = mediaID;
        XulDataService xulDataService = getDataService();
        xulDataService.query(TestProvider.DP_MEDIAINFO)
                .where(TestProvider.DK_MEDIA_ID).is(mediaID)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_VIDEO_INFO)
                .pull(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        _mediaInfo = data;
                        syncMediaTitle();
                        _mp.getUiSwitcher().showAllUI(false);
                        syncResolution();
                        doPlay(_mediaId);
                        super.onResult(clause, code, data);
                    }
                });
    }

    @Override
    public void doPlay(final String mediaId) {
        XulLog.d(TAG, "play mediaId:" + mediaId);
        fireEventPrePlay(mediaId, "playback");
        leftTime = NOTICE_TIME_LENGTH;
        final XulMediaPlayer mediaPlayer = getMediaPlayer();
        mediaPlayer.stop();
        _mediaId = mediaId;
        _mp.setMediaRunning(false);

        XulDataService xulDataService = getDataService();

        xulDataService.query(TestProvider.DP_MEDIA_PLAY_AUTH)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_APPLY_PLAY)
                .where(TestProvider.DK_MEDIA_ID).is(mediaId)
                .where(TestProvider.DK_RESOLUTION).is(_resolution)
                .exec(new XulDataCallback() {

                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        // Results are applied only if no later doPlay or switch replaced _mediaId
                        // while the query was pending.
                        if (_mediaId.equals(mediaId)) {
                            processAuthResult(data, mediaPlayer);
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause selection, int err) {
                        if (_mediaId.equals(mediaId)) {
                            showErrorDialog("10031903");
                        }
                    }
                });
    }

    @Override
    public void resume() {
        super.resume();
        XulLog.d(TAG, "PlayBack playing resume, _mediaId:" + _mediaId);
        if (!TextUtils.isEmpty(_mediaId)) {
            doPlay(_mediaId);
        }
    }

    /**
     * When processCMSCode handles the returned code, no stream is opened: loading is cleared and,
     * if a purchase is pending, a toast asks the user to finish it. Otherwise an empty URL shows
     * an error and a non-empty one is opened and played.
     */
    private void processAuthResult(XulDataNode data, final XulMediaPlayer mediaPlayer) {
        String errCode = data.getChildNodeValue("code");
        if (processCMSCode(_mediaId, errCode, data)) {
            showLoading(false);
            if (BuyConvertProductLogic.needNoticeContinueBuyProduct()) {
                _mp.showToast("请继续完成购买。");
            }
        } else {
            String playUrl = data.getChildNodeValue("url");
            _mp.setProgress(0);
            if (TextUtils.isEmpty(playUrl)) {
                showErrorDialog("10031905");
                return;
            }
            // Runs before _oldMediaID is overwritten, so the exit recommendations are rebuilt only
            // when the channel part of the media id differs from the previous play.
            checkChannelChanged();
            showLoading(false);
            NEW_PLAYING_FIRST_FRAME = 0;
            mediaPlayer.open(_mp.makePlayUrl(playUrl, data));
            mediaPlayer.play();
            // playPos is a one-shot value set by switchSubItem. It is cleared after the seek so
            // later opens start normally.
            if (playPos > 0) {
                mediaPlayer.seekTo(playPos);
                playPos = 0;
            }
            _mChannelDataBase.freshPlaybillList();
            fireEventPostPlay(playUrl);
        }
    }

    @Override
    public void delayDoPlay(final String mediaId, int delay) {
        _mediaId = mediaId;
        syncMediaTitle();
        super.delayDoPlay(mediaId, delay);
    }

    @Override
    public boolean onComplete(XulMediaPlayer xmp) {
        if (_mp.isMediaRunning()) {
            super.onComplete(xmp);
            _mp.buildMessage().setTag(CommonMessage.EVENT_PLAYER_NEXT_MEDIA).post();
        } else {
            super.onComplete(xmp);
            XulLog.e(TAG, "invalid onComplete event!!!");
            showLoading(false);
            showErrorDialog("10031904");
        }
        return true;
    }

    /**
     * Next-program dialog. checkExitPlayer uses whether it is showing to drive the countdown.
     */
    private XulOverAllDialog commonDialog;

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_NEXT_MEDIA)
    public void playNextMedia(Object obj) {
        // Posted to the main looper because this path may show a dialog. No next program, or one
        // that is not REPLAY, ends the playlist at once.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!checkPlayNextProgramNotice()) {
                    _mp.buildMessage().setTag(CommonMessage.EVENT_PLAYER_PLAYLIST_FINISHED).post();
                } else {
                    showLoading(false);
                }
            }
        });
    }

    /**
     * The first play, when _oldMediaID is empty, never rebuilds recommendations. The id is
     * recorded in every case.
     */
    private void checkChannelChanged() {
        if (!TextUtils.isEmpty(_oldMediaID) && !TextUtils.isEmpty(_mediaId)) {
            DataModelUtils.MediaId oldMediaId = DataModelUtils.parseMediaId(_oldMediaID);
            DataModelUtils.MediaId newMediaId = DataModelUtils.parseMediaId(_mediaId);
            if (!oldMediaId.videoId.equals(newMediaId.videoId)) {
                initExitRecommend();
            }
        }
        _oldMediaID = _mediaId;
    }

    /**
     * programName is overwritten with its prefixed form, so the splash and the next-program notice
     * also read the prefixed text afterward.
     */
    private void syncMediaTitle() {
        setTitleInfo("media-num", channelNum);
        setTitleInfo("media-channel-name", channelName);
        programName = appendMediaTitle(programName);
        setTitleInfo("media-title", programName);
    }

    private void setTitleInfo(String id, String name) {
        XulArea titleFrame = (XulArea) _mp.getUiComponent("TitleFrame");
        XulView mediaChannelName = titleFrame.getOwnerPage().findItemById(titleFrame, id);
        mediaChannelName.setAttr(XulPropNameCache.TagId.TEXT, name);
        mediaChannelName.resetRender();
    }

    private String appendMediaTitle(String in) {
        return "正在回看：" + in;
    }

    /**
     * Scrolls the owning slider back to the start, drops its dynamic focus and empties the list,
     * so callers can refill it from index 0.
     */
    private XulMassiveAreaWrapper _getAndResetMassiveList(String listId, String componentID) {
        XulMassiveAreaWrapper massiveWrapper = _getMassiveList(listId, componentID);
        XulArea massiveList = massiveWrapper.getAsArea();

        XulArea slider = massiveList.findParentByType("slider");
        XulSliderAreaWrapper.fromXulView(slider).scrollTo(0, false);

        massiveList.setDynamicFocus(null);
        massiveWrapper.clear();

        return massiveWrapper;
    }

    private XulMassiveAreaWrapper _getMassiveList(String listId, String componentID) {
        XulArea menuFrame = (XulArea) _mp.getUiComponent(componentID);
        XulPage ownerPage = menuFrame.getOwnerPage();
        XulArea massiveList = (XulArea) ownerPage.findItemById(menuFrame, listId);
        XulMassiveAreaWrapper massiveWrapper = XulMassiveAreaWrapper.fromXulView(massiveList);
        return massiveWrapper;
    }

    /**
     * Shows the confirm dialog only when a following entry exists and has already ended (REPLAY).
     * Confirming plays it. Cancelling posts playlist-finished, and the negative button is hidden.
     */
    private boolean checkPlayNextProgramNotice() {
        final XulDataNode nextProgram = getNextProgram();
        if (nextProgram == null) {
            return false;
        }
        if ("REPLAY".equals(calculateState(nextProgram))) {
            String content = buildNoticeContent();
            commonDialog = _mp.showCommonDialog(content, new XulOverAllDialog.onPositiveClickListener() {
                @Override
                public void onPositiveClick() {
                    onUserCheck2Play(nextProgram);
                }
            });
            commonDialog.setNegativeBtnVisiable(false);
            commonDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    _mp.buildMessage().setTag(CommonMessage.EVENT_PLAYER_PLAYLIST_FINISHED).post();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Built from two localized strings, the program name and the remaining count halved with
     * integer division. Example: leftTime 7 shows 3.
     */
    private String buildNoticeContent() {
        return AppStringHelper.getStringById(AppStringHelper.PLAYBACKPLAYERCONTROLLER_DEAR) + programName + AppStringHelper.getStringById(AppStringHelper.PLAYBACKPLAYERCONTROLLER_PLAYCOMPLETETONEXT) + leftTime / 2 + ")";
    }

    /**
     * Switches to the confirmed next entry through the full doPlayVideo path. For recommendation
     * lists the channel name is also taken from the entry.
     */
    private void onUserCheck2Play(XulDataNode nextProgram) {
        _mp.getUiSwitcher().showControlBar(false);
        _mediaId = nextProgram.getChildNodeValue("id");
        programName = nextProgram.getChildNodeValue("name");
        if (recommendType) {
            channelName = nextProgram.getChildNodeValue("channel_name");
        }
        syncPreLoadingView(true);
        doPlayVideo();
    }

    private XulDataNode currentChannelProgramData;

    /**
     * Finds the entry whose id equals _mediaId and returns the entry after it. It returns null
     * when the list has not arrived yet, when the id is absent, or when the current entry is last.
     * Recommendation data is read from "sub_items", channel data from "playlist".
     */
    private XulDataNode getNextProgram() {
        XulDataNode node = null;
        if (currentChannelProgramData == null) {
            return node;
        }
        if (recommendType) {
            for (node = currentChannelProgramData.getChildNode("sub_items", "item"); node != null; node = node.getNext()) {
                if (_mediaId.equals(node.getChildNodeValue("id"))) {
                    break;
                }
            }
            return node == null ? null : node.getNext();
        } else {
            for (node = currentChannelProgramData.getChildNode("playlist", "item"); node != null; node = node.getNext()) {
                if (_mediaId.equals(node.getChildNodeValue("id"))) {
                    break;
                }
            }
            return node == null ? null : node.getNext();
        }
    }

    /**
     * Both branches store their result in currentChannelProgramData when the callback fires;
     * getNextProgram reads it later. Recommendation mode queries by recommendId, otherwise media
     * info for the given id.
     */
    private void getPlayBill(final String channelId) {
        if (recommendType) {
            XulDataCallback playbillHandler = new XulDataCallback() {
                @Override
                public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                    currentChannelProgramData = data;
                }
            };
            getDataService().query(TestProvider.DP_RECOMMENDATION).where(TestProvider.DK_CAT).is(recommendId).pull(playbillHandler);
        } else {
            XulDataCallback dataHandler = new XulDataCallback() {
                @Override
                public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                    XulLog.d(TAG, data);
                    currentChannelProgramData = data;
                }
            };
            getDataService()
                    .query(TestProvider.DP_MEDIAINFO)
                    .where(TestProvider.DK_MEDIA_ID).is(channelId)
                    .exec(dataHandler);
        }
    }

    /**
     * Program times are in seconds and are compared against now minus _minimumOffset. Example: now
     * 1,000,000 s with a 10,000 ms offset gives 999,990 s, so a program ending at 999,995 s is
     * LIVE, and one ending at 999,980 s is REPLAY.
     */
    private String calculateState(XulDataNode xulDataNode) {
        _now.setTime(XulTime.currentTimeMillis() - _minimumOffset);
        XulDataNode playbackTime = xulDataNode.getChildNode("playback", "time");
        long begin = XulUtils.tryParseLong(playbackTime.getAttributeValue("begin"));
        long end = XulUtils.tryParseLong(playbackTime.getAttributeValue("end"));
        String result;
        _tmpDate.setTime(begin * 1000);
        if (_tmpDate.after(_now)) {
            result = "REVERSE";
        } else {
            _tmpDate.setTime(end * 1000);
            if (_tmpDate.before(_now)) {
                result = "REPLAY";
            } else {
                result = "LIVE";
            }
        }
        return result;
    }


    /**
     * Shows or hides the splash tip and toggles the rotating animation class on its loading image.
     * When showing, it also puts the current programName on the splash.
     */
    private void syncPreLoadingView(boolean show) {
        _mp.getUiSwitcher().showTipA(show);
        XulArea splashFrame = (XulArea) _mp.getUiComponent("TipFrameA");
        XulView loadingImgView = splashFrame.getOwnerPage().findItemById(splashFrame, "loading_img_view");
        if (show) {
            if (loadingImgView.addClass("rotate_ani")) {
                loadingImgView.resetRender();
            }
            XulView videoNameView = splashFrame.getOwnerPage().findItemById(splashFrame, "video_name");
            String videoName = programName;
            videoNameView.setAttr(XulPropNameCache.TagId.TEXT, videoName);
            videoNameView.resetRender();
        } else {
            if (loadingImgView.removeClass("rotate_ani")) {
                loadingImgView.resetRender();
            }
        }
    }

    @Override
    public boolean onPrepared(XulMediaPlayer xmp) {
        return super.onPrepared(xmp);
    }

    private void checkFirstFrame() {
        // Fires once per open. The first tick with a positive play position hides the splash. For
        // air-push starts, it seeks to initPlayPos (in seconds, hence the times 1000) if that
        // position lies inside the protected window.
        if (NEW_PLAYING_FIRST_FRAME == 0 && getCurrentPlayPos() > 0) {
            NEW_PLAYING_FIRST_FRAME = getCurrentPlayPos();
            syncPreLoadingView(false);
            if (isAirPush && isInProtectTime(initPlayPos)) {
                getMediaPlayer().seekTo(initPlayPos * 1000);
            }
        }
    }

    /**
     * True only when pos is more than 10 seconds from both ends. Example: with a 3,600,000 ms
     * media end, 100 qualifies, but 5 and 3595 do not.
     */
    private boolean isInProtectTime(long pos) {
        long endTime = getMediaEndTime() / 1000;
        return (pos > CONTINUE_PLAY_LIMIT && pos + CONTINUE_PLAY_LIMIT < endTime);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_UPDATE_TIMER)
    public void calculateNetSpeed(Object o) {
        if (_mp == null || _mp.getUiSwitcher() == null)
            return;

        if (XulUtils.timestamp() - _lastSpeedUpdate <= 1000) {
            return;
        }
        long curRxBytes = getNetworkRxBytes();
        long bytes = curRxBytes - preRxBytes;
        preRxBytes = curRxBytes;
        // bytes / 1024 is long division, so the value is already whole before 0.5 is added.
        // Example: 1500 bytes gives 1, then floor(1.5) is 1.0, shown as "1.0KB/S". A negative
        // delta becomes 0.
        double speed = Math.floor(bytes / 1024 + 0.5);
        if (speed < 0) {
            speed = 0;
        }

        String formatStr = speed + "KB/S";
        _lastSpeedUpdate = XulUtils.timestamp();
        // Above 1024 KB the value is shown in MB with two decimals. Example: 2048 becomes
        // "2.00MB/S".
        if (speed > 1024) {
            speed = speed / 1024;
            DecimalFormat df = new DecimalFormat("#.00");
            formatStr = df.format(speed) + "MB/S";
        }
        // The speed text goes only to whichever of the splash or the loading overlay is visible.
        if (_mp.getUiSwitcher()._tipAVisible) {
            syncPreLoadingSpeedView(formatStr);
        }
        if (_mp.getUiSwitcher()._videoLoadingVisible) {
            syncLoadingSpeedView(formatStr);
        }
    }

    @Override
    public boolean onBuffering(XulMediaPlayer xmp, boolean bStart, float progress) {
        showLoading(bStart);
        return super.onBuffering(xmp, bStart, progress);
    }

    /**
     * A buffering start while idle begins the tick count at 0. Any other call resets to idle,
     * including a second start while already counting or a buffering end.
     */
    private void showLoading(boolean bStart) {
        if (bStart && checkShowLoadingCount < 0) {
            checkShowLoadingCount = 0;
        } else {
            checkShowLoadingCount = -100;
        }
    }

    /**
     * Hides the loading view while idle, paused or not running. Otherwise it counts ticks and
     * shows the view from the fourth tick after buffering started, so short stalls never show it.
     */
    private void toggleLoadingView() {
        if (checkShowLoadingCount < 0) {
            showLoadingView(false);
        } else if (_mp.isPaused() || !_mp.isMediaRunning()) {
            showLoadingView(false);
        } else if (++checkShowLoadingCount > 3) {
            showLoadingView(true);
        }
    }

    /**
     * Clears any pending loading count before the player shows the error dialog, so the indicator
     * does not reappear over it.
     */
    private void showErrorDialog(String errorStr) {
        showLoading(false);
        _mp.showErrorDialog(errorStr);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_REPLAY_AUTH_RESULT)
    private void onReceivePreAuthResult(XulDataNode obj) {
        if (obj == null) {
            showErrorDialog("10031903");
            return;
        }
        String mediaId = obj.getChildNodeValue("mediaId");
        String code = obj.getChildNodeValue("code");
        if (!TextUtils.isEmpty(code)) {
            showErrorDialog("10031903");
            return;
        }
        XulDataNode result = obj.getChildNode("result");
        if (result != null) {
            XulMediaPlayer mediaPlayer = getMediaPlayer();
            mediaPlayer.stop();
            _mediaId = mediaId;
            processAuthResult(result, mediaPlayer);
        } else {
            showErrorDialog("10031903");
        }
    }

    @Override
    public boolean onError(XulMediaPlayer xmp, int i, String s) {
        showLoading(false);
        return super.onError(xmp, i, s);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (_mChannelDataBase != null) {
            _mChannelDataBase.release();
        }
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_PLAYBACK_PLAYBILL_SHOW)
    private void playbillShow(Object obj) {
        XulView view = _mChannelDataBase.getChannelMassiveWrapper().getItemView(_mChannelFocusPos);
        if (view != null) {
            view.getRootLayout().requestFocus(view);
        }
        XulView playBillView = _mChannelDataBase.getPlaybillMassiveWrapper().getItemView(_mPlayBillFocusPos);
        if (playBillView != null) {
            _mChannelDataBase.getPlaybillMassiveView().getParent().setDynamicFocus(playBillView);
        }
        resetDateListDynamic();
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_PLAYBACK_PLAYLIST_SHOW)
    private void PlaylistShow(Object obj) {
        XulMassiveAreaWrapper rightPlaybillWrapper = _mChannelDataBase.getMediaPlaybillMassiveWrapper();
        _mChannelDataBase.makeTargetVisible(_mChannelDataBase.getMediaPlaybillMassiveView(), rightPlaybillWrapper, true,
                _mPlayBillFocusPos, false, new PlaybackChannelHelper.Callback() {
                    @Override
                    public void cb(Object... objects) {
                        XulView view = _mChannelDataBase.getMediaPlaybillMassiveWrapper().getItemView(_mPlayBillFocusPos);
                        if (view != null) {
                            _mChannelDataBase.getMediaPlaybillMassiveView().getParent().setDynamicFocus(view);
                        }
                    }
                });
    }

    XulView btnExit = null;

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_VOD_EXIT_SHOW)
    private void syncExitFocus(Object obj) {
        if (btnExit == null) {
            XulArea menuFrame = (XulArea) _mp.getUiComponent("TipExitRecommend");
            btnExit = menuFrame.getOwnerPage().findItemById(menuFrame, "button_exit");
        }
        if (btnExit != null) {
            btnExit.getRootLayout().requestFocus(btnExit);
        }
    }

    /**
     * Recomputes the current channel index, clears stale focus and scrolls there. The callback
     * then focuses the row, recomputes the playbill position and refreshes the playbill, because
     * that position depends on the channel just restored.
     */
    private void resetChannelPos() {
        int index = _mChannelDataBase.getCurChannelIdx(_mChannelDataBase.allChannelList);
        _mChannelFocusPos = index;
        final XulView channelMassiveView = _mChannelDataBase.getChannelMassiveView();
        if (channelMassiveView != null) {
            final XulMassiveAreaWrapper massiveAreaWrapper = _mChannelDataBase.getChannelMassiveWrapper();
            massiveAreaWrapper.getAsArea().setDynamicFocus(null);
            final XulArea slider = channelMassiveView.getParent();
            _mChannelDataBase.makeTargetVisible(channelMassiveView, massiveAreaWrapper, true, index, false, new PlaybackChannelHelper.Callback() {
                @Override
                public void cb(Object... objects) {
                    final XulView view = _mChannelDataBase.getChannelMassiveWrapper().getItemView(_mChannelFocusPos);
                    slider.setDynamicFocus(view);
                    _mPlayBillFocusPos = _mChannelDataBase.getCurFocusPlayBillPos(_mChannelDataBase.curPlaybillList);
                    _mChannelDataBase.freshPlaybillList();
                }
            });
        }
    }

    /**
     * Scrolls both the left and the right playbill lists to the current playbill position and sets
     * dynamic focus from their scroll callbacks. It does nothing without a loaded playbill list.
     */
    private void resetPlaybillPos() {
        if (_mChannelDataBase.curPlaybillList == null) {
            return;
        }
        int playBillPos = _mChannelDataBase.getCurFocusPlayBillPos(_mChannelDataBase.curPlaybillList);
        _mPlayBillFocusPos = playBillPos;
        XulView playbillMassiveView = _mChannelDataBase.getPlaybillMassiveView();
        if (playbillMassiveView != null) {
            final XulMassiveAreaWrapper playbillWrapper = XulMassiveAreaWrapper.fromXulView(playbillMassiveView);
            final XulArea slider = playbillMassiveView.getParent();
            playbillWrapper.getAsArea().setDynamicFocus(null);
            _mChannelDataBase.makeTargetVisible(playbillMassiveView, playbillWrapper, false, _mPlayBillFocusPos, false, new PlaybackChannelHelper.Callback() {
                @Override
                public void cb(Object... objects) {
                    final XulView view = _mChannelDataBase.getChannelMassiveWrapper().getItemView(_mPlayBillFocusPos);
                    if (view != null) {
                        slider.setDynamicFocus(view);
                    }
                }
            });
            XulView rightPlaybillMassiveView = _mChannelDataBase.getMediaPlaybillMassiveView();
            if (rightPlaybillMassiveView != null) {
                final XulMassiveAreaWrapper rightPlaybillWrapper = XulMassiveAreaWrapper.fromXulView(rightPlaybillMassiveView);
                final XulArea rightSlider = rightPlaybillMassiveView.getParent();
                _mChannelDataBase.makeTargetVisible(rightPlaybillMassiveView, rightPlaybillWrapper, false, _mPlayBillFocusPos, false, new PlaybackChannelHelper.Callback() {
                    @Override
                    public void cb(Object... objects) {
                        final XulView view = rightPlaybillWrapper.getItemView(_mPlayBillFocusPos);
                        if (view != null) {
                            rightSlider.setDynamicFocus(view);
                        }
                    }
                });
            }
        }
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_PLAYBILL_HIDE)
    private void resetPlaybillState(Object obj) {
        XulLog.i(TAG, "EVENT_PLAYER_PLAYBILL_HIDE");
        if (_mChannelDataBase == null) {
            return;
        }
        resetDateNode();
        resetDateListDynamic();
        if (TextUtils.isEmpty(_mediaId) || _mp.getUiSwitcher()._playbillVisible) {
            return;
        }
        // The category list area is looked up once and cached. Its reset action runs before the
        // default category click so the list is in its start state first.
        if (categoryListView == null) {
            categoryListView = _mChannelDataBase.getCategoryListView().getOwnerPage().findItemById("playback_category_list_area");
        }
        if (categoryListView != null) {
            XulPage.invokeActionNoPopup(categoryListView, "appEvents:playbillStateReset");
        }
        _mChannelDataBase.makeDefaultCategoryClick();
        resetChannelPos();
    }

    /**
     * Finds the date item whose id matches the selected date, scrolls it into view and gives it
     * dynamic focus. The selected id defaults to "" when missing.
     */
    private void resetDateListDynamic() {
        XulView dateListView = _mChannelDataBase.getDateListView();
        final String compare = _mChannelDataBase.getSelectedDateNode().getChildNodeValue("id", "");
        final XulSliderAreaWrapper sliderAreaWrapper = XulSliderAreaWrapper.fromXulView(dateListView);
        final XulArea dateListArea = (XulArea) dateListView;
        dateListArea.eachView(new XulArea.XulViewIterator() {
            @Override
            public boolean onXulView(int pos, XulView view) {
                XulDataNode viewData = view.getBindingData().get(0);
                if (viewData != null && compare.equals(viewData.getChildNodeValue("id"))) {
                    sliderAreaWrapper.makeChildVisible(view, 0.18f, true);
                    dateListArea.setDynamicFocus(view);
                    return true;
                }
                return super.onXulView(pos, view);
            }
        });
    }

    /**
     * Makes the playing date the selected one, so browsing other dates in the panel is undone.
     */
    private void resetDateNode() {
        _mChannelDataBase.setSelectedDateNode(_mChannelDataBase.playingDateNode);
    }
}
