/*
 * Shows the user's play history or favorites as a horizontally sliding list of posters, with a
 * seek-bar style scroll indicator and pop-up function buttons for the focused poster. On startup
 * it binds the views and works out how far the slider moves per screen of posters. It then queries
 * the user private data provider; each returned item is numbered, given a screen index and a
 * display type, and added to the massive area. Arrow keys keep three pieces of state in step: the
 * slider offset, the seek-bar position and the area's dynamic focus, using a map from each screen
 * to its first poster. MENU deletes the focused record and rebuilds the numbering in place, and a
 * record-change message reloads the list when it matches the page on show. Before each fresh load,
 * resetVideoListRequestParams has to zero the shared counters and the screen map.
 */
package com.dalnorix.senwei.app.behavior;

import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.render.VodListPageSeekBarRender;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.Wrapper.XulSliderAreaWrapper;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulPullDataCollection;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulResPrefetchManager;

import java.util.TreeMap;

/**
 * 播放历史页逻辑实现
 */
public class RecordHistoryBehavior extends BaseBehavior {
    /**
     * Serves both as the log tag and as the name the behavior is registered under in register(),
     * so renaming the class also changes the registered behavior name.
     */
    private static final String TAG = RecordHistoryBehavior.class.getSimpleName();
    private static final boolean ENABLE_DEBUG = false;

    private static final int MAX_REQUEST_ITEMS_PER_PAGE = 16;
    /**
     * Divisor for every screen calculation in this class, so it must stay above zero. With 6 per
     * screen, posters 1–6 fall on screen 1 and poster 7 starts screen 2.
     */
    private static final int MAX_MOVIE_POSTER_NUMBER_PER_SCREEN = 6;
    /**
     * Width and gap of one poster in design pixels. One screen of posters spans (312 + 25) * 6 =
     * 2022 design pixels, and onStartUp scales that by the render context's X scalar.
     */
    private static final int MOVIE_POSTER_WIDTH = 312;
    private static final int MOVIE_POSTER_MARGIN = 25;
    /**
     * mPageType holds one of these two values. It decides which empty hint shows, which record
     * type is queried or deleted, and which display type each poster item gets.
     */
    private static final String PAGE_TYPE_PLAY_RECORDS = "play_records";
    private static final String PAGE_TYPE_COLLECT_RECORDS = "collect_records";

    public RecordHistoryBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    /**
     * Registers a factory under TAG; each createBehavior call builds a new instance bound to the
     * presenter it is given.
     */
    public static void register() {
        XulLog.i(TAG, "register()");
        XulBehaviorManager.registerBehavior(TAG, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new RecordHistoryBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return RecordHistoryBehavior.class;
            }
        });
    }

    /**
     * View of the massive area that holds one item per poster. The wrapper below is the only path
     * used to add, remove, clear and look up those items.
     */
    private XulView mVideoListMassiveArea = null;
    private XulMassiveAreaWrapper mVideoListMassiveWrapper = null;
    // 拖动式区
    private XulView mVideoListSliderArea = null;
    /**
     * Wraps the slider that contains the massive list. scrollTo on this wrapper moves the visible
     * screen, and its getAsArea gives the area whose dynamic focus marks the current poster.
     */
    private XulSliderAreaWrapper mVideoListAreaWrapper = null;
    // 统计海报数量的文本标签
    private XulView mTotalNumberLabel = null;
    // 页面标题文本标签
    private XulView mPageTitleLabel = null;

    // 播放列表的总页数
    private int mTotalPageNumber = 0;
    // 当前页码索引
    private int mCurrentPageIndex = 0;
    // 同步播放列表数据
    private XulPullDataCollection _videoListSyncPullData = null;
    private XulUiBehavior.XulCancelable _videoListSyncOp = null;
    // 列表海报索引
    private int mPosterIdx = 1;

    /**
     * Maps a screen number, kept as a string, to the 0-based index of that screen's first poster.
     * With 6 per screen and 14 posters it holds {"1":"0","2":"6","3":"12"}. Lookups use exact
     * keys, so the string ordering of the TreeMap does not affect them.
     */
    private TreeMap<String, String> mScreenIndexPosterIndexMap = new TreeMap<String, String>();
    /**
     * Render of the scroll bar view. It supplies the min and max seek positions and moves the seek
     * bar. It stays null when that view uses a different render, and every seek-bar update is then
     * skipped.
     */
    private VodListPageSeekBarRender mVodListScrollBarRender = null;
    private XulView mScrollBarView = null;
    /**
     * 1-based screen that the slider and seek bar currently show.
     */
    private int mCurrentScreen = 1;
    /**
     * Distance the seek bar moves per screen, (max - min) / total screens. For example, a range of
     * 0..300 over 3 screens gives 100.
     */
    private float mScrollXDelta = 0;
    /**
     * Current seek-bar position. Every update clamps it to the render's [min, max].
     */
    private float mCurrentScrollRange = 0;
    /**
     * Pixel offset last given to the slider's scrollTo, kept within [0, slider scroll range].
     */
    private int mSliderScrollPos = 0;
    private String mPageType = PAGE_TYPE_PLAY_RECORDS;
    private int mCurrentPostersPerScreen = MAX_MOVIE_POSTER_NUMBER_PER_SCREEN;
    private int mTotalPoster = 0;
    private int mTotalScreens = 0;
    /**
     * Slider pixels per screen: 2022 design pixels times the X scalar, so a scalar of 0.5 gives
     * 1011.
     */
    private float mPosterScrollDelta = 0;
    private float mXScalar = 0;
    private XulView mChangePageButton = null;
    /**
     * Last screen number seen by handlePosterData, so only the first poster of each screen gets a
     * map entry. The starting value -1 ensures poster 1 creates the entry for screen 1.
     */
    private int mLastScreenIndex = -1;
    private XulView mMovieButtonPage = null;
    private XulView mTvSeriesButtonPage = null;
    /**
     * Gate for record-change messages. A MENU delete clears it so the list is edited in place
     * rather than reloaded. It is set again by resetVideoListRequestParams and on stop.
     */
    private boolean mNeedHandleRecordChange = true;

    /**
     * Order matters: views must be bound before the title is set and before the scalar is read.
     * The initial query runs last because its callback needs the massive wrapper and the scroll
     * bar render.
     */
    @Override
    protected void appOnStartUp(boolean success) {
        XulLog.i(TAG, "appOnStartUp success=" + success);

        // Warms the image cache for a background color and for the focused history icon that the
        // page-switch button shows on the favorites page.
        XulResPrefetchManager.prefetchImage("@color:FF2E2C37", 0, 0, 0, 0, -1);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/collection/history_focus.png",
                48, 47, 0, 0, -1);

        initXulViews();
        setPageTitle(App.xulQueryLang("#lang/history/playRecord", "播放历史"));

        // The scroll delta depends on this scalar, so it has to be read after the render context
        // exists and before any arrow key is handled.
        mXScalar = xulGetRenderContext().getXScalar();
        mCurrentPostersPerScreen = MAX_MOVIE_POSTER_NUMBER_PER_SCREEN;
        mPosterScrollDelta = (MOVIE_POSTER_WIDTH + MOVIE_POSTER_MARGIN) * MAX_MOVIE_POSTER_NUMBER_PER_SCREEN * mXScalar;

        XulLog.i(TAG, "xScalar=" + mXScalar + ", poster scroll delta=" + mPosterScrollDelta);
        // Loads play history first, matching the default mPageType. No reset is needed here
        // because the counters still hold their field initial values.
        syncRecordData(TestProvider.DKV_TYPE_HISTORY);
    }

    @Override
    public void xulDoAction(XulView source, String actionName, String type, String command, Object extra) {
        XulLog.i(TAG, "xulDoAction action=" + actionName + ", type=" + type + ", command=" + command + ", userData=" + extra + ", view=" + source);

        super.xulDoAction(source, actionName, type, command, extra);
        // Only the favorites page handles poster clicks here. The id, category and page_type
        // attributes come from the item data bound to the clicked poster.
        if ("onPosterClick".equals(command) && PAGE_TYPE_COLLECT_RECORDS.equals(mPageType) && source != null) {
            String mediaId = source.getAttrString("id");
            String categoryId = source.getAttrString("category");
            String pageType = source.getAttrString("page_type");
            // "cl_playback" is the display type the sync methods give to favorites whose media id
            // has video type playback or live.
            if ("cl_playback".equals(pageType)) {//应该进入到频道列表页
                openChannelListPage(mediaId, categoryId);
            } else {
                // 打开详情页
                openDetailPage(mediaId, categoryId, false);
            }
        } else if ("onPosterFocus".equals(type) && source != null) {
            String newPosterIndex = "0";
            // getItemIdx is 0-based; adding one gives the number the user sees, so the first
            // poster shows 1.
            int posterIndex = mVideoListMassiveWrapper.getItemIdx(source) + 1;
            if (mVideoListMassiveWrapper != null) {
                newPosterIndex = "" + posterIndex;
            }

            // Focus on poster 1 changes the layout of the left label, so its placeholder width is
            // set again each time that poster takes focus.
            if ("1".equals(newPosterIndex)) {  // 解决问题，如果当前焦点海报索引为1，则挂件布局发生变化
                XulView labelPlaceHolder = xulGetRenderContext().findItemById("label_left_video_list_placeholder");
                setXulAttr(labelPlaceHolder, "width", "40");
            }

            XulView currentIndexLabel = xulGetRenderContext().findItemById("current_index_item");
            setXulAttr(currentIndexLabel, "text", newPosterIndex);
            // Stores the visible number on the poster itself so the poster's template can show it.
            setXulAttr(source, "poster_index", newPosterIndex);

            // Ceiling division from a 1-based poster number to a 1-based screen, the same formula
            // handlePosterData uses. Poster 6 gives 6/6 = 1 with no remainder, so screen 1; poster
            // 7 gives 1 with remainder 1, so screen 2.
            int newScreen = posterIndex / mCurrentPostersPerScreen;
            if (posterIndex % mCurrentPostersPerScreen > 0) {
                newScreen += 1;
            }
            mCurrentScreen = newScreen;
            // The scroll methods read screen_index back with Integer.parseInt when an arrow key is
            // pressed on a poster. The seek-bar update below then uses this mCurrentScreen.
            source.setAttr("screen_index", "" + mCurrentScreen);

            XulLog.i(TAG, "focus on : current poster index=" + newPosterIndex + ", current screen=" + mCurrentScreen);
            // 增加海报焦点变化对应的滚动条的范围
            increaseScrollBarByPosterFocus();
        } else if ("continue_to_play_button_click".equals(command)) {
            // 调用继续观看
            XulView focusView = getPosterListDynamicFocusView();
            // The function buttons act on the slider area's dynamic focus, the poster remembered
            // as current, because real focus is on the button itself at this point.
            if (focusView != null) {
                String categoryId = focusView.getAttrString("category");
                String mediaId = focusView.getAttrString("id");
                String mediaAssetId = "";

                // The asset id comes from the parsed category id and stays empty when the category
                // cannot be parsed.
                DataModelUtils.CategoryId category = DataModelUtils.parseCategoryId(categoryId);
                if (category != null) {
                    mediaAssetId = category.assetId;
                }
                openVodPlayer(categoryId, mediaAssetId, mediaId);
            }
        } else if ("view_detail_button_click".equals(command)) {
            // 跳转至详情页
            XulView focusView = getPosterListDynamicFocusView();
            if (focusView != null) {
                String categoryId = focusView.getAttrString("category");
                String mediaId = focusView.getAttrString("id");
                openDetailPage(mediaId, categoryId, false);
            }
        } else if ("next_to_play_button_click".equals(command)) {
            XulView focusView = getPosterListDynamicFocusView();
            if (focusView != null) {
                String categoryId = focusView.getAttrString("category");
                String mediaAssetId = "";
                String mediaId = focusView.getAttrString("id");
                String pageType = focusView.getAttrString("page_type");
                // all_index is the episode count stored with the record and sets the upper bound
                // for stepping to the next episode.
                int allIndex = XulUtils.tryParseInt(focusView.getAttrString("all_index"));

                int lastPlayedIndex = 0;
                DataModelUtils.CategoryId category = DataModelUtils.parseCategoryId(categoryId);
                DataModelUtils.MediaId mid = DataModelUtils.parseMediaId(mediaId);
                if ( category != null ) {
                    mediaAssetId = category.assetId;
                }

                if (mid != null) {
                    // The sub index of the media id is the last played episode, counting from 0.
                    lastPlayedIndex = XulUtils.tryParseInt(mid.subIndex);
                }
                XulLog.i(TAG, " next episode==>lastPlayedIndex=" + lastPlayedIndex + ", allIndex=" + allIndex);
                // Steps to the next episode only if one exists. With sub index 3 and all_index 10
                // it plays 4; with sub index 9 and all_index 10 it stays on 9.
                if (lastPlayedIndex + 1 < allIndex) {
                    lastPlayedIndex += 1;
                }

                // Rebuilds the id with the same video id and type and the new sub index. If the id
                // cannot be parsed, the original string goes to the player unchanged.
                if (mid != null) {
                    mediaId = DataModelUtils.buildMediaId(mid.videoId, mid.videoType, "" + lastPlayedIndex);
                }
                openVodPlayer(categoryId, mediaAssetId, mediaId);
            }
        } else if ("choose_to_play_button_click".equals(command)) {
            XulView focusView = getPosterListDynamicFocusView();
            if (focusView != null) {
                String categoryId = focusView.getAttrString("category");
                String mediaId = focusView.getAttrString("id");
                String pageType = focusView.getAttrString("page_type");
                // Same page as the detail button, but asks the detail page to put focus on the
                // episode list.
                openDetailPage(mediaId, categoryId, true);
            }
        } else if ("change_page_button_click".equals(command) && mChangePageButton != null) {
            XulView labelButtonTitle = mChangePageButton.findItemById("label_button_title");
            // mPageType changes first so that clearing, the empty hint and the typing of items in
            // the following query all follow the new page. The list is then cleared and the
            // counters reset, because syncRecordData does not reset them itself.
            if (PAGE_TYPE_PLAY_RECORDS.equals(mPageType)) {// 切换至"我的收藏"
                mPageType = PAGE_TYPE_COLLECT_RECORDS;
                clearVideoListMassiveContent();
                resetVideoListRequestParams();
                // The button's icons show the page the user would switch to, so favorites mode
                // shows the history icons.
                setXulAttr(xulGetRenderContext().findItemById("image_change_page_button"), "img.0", "file:///.assets/images/collection/history_normal.png");
                setXulAttr(xulGetRenderContext().findItemById("image_change_page_button"), "img.1", "file:///.assets/images/collection/history_focus.png");
                setXulAttr(mPageTitleLabel, "text", App.xulQueryLang("#lang/history/collectRecord", "我的收藏"));
                setXulAttr(labelButtonTitle, "text", App.xulQueryLang("#lang/history/playRecord", "播放历史"));
                syncRecordData(TestProvider.DKV_TYPE_FAVORITES);
            } else if (PAGE_TYPE_COLLECT_RECORDS.equals(mPageType)) {
                mPageType = PAGE_TYPE_PLAY_RECORDS;
                clearVideoListMassiveContent();
                resetVideoListRequestParams();
                // Same steps as the branch above in reverse: switch the mode, clear, reset, swap
                // the icons and titles, then query play history.
                setXulAttr(xulGetRenderContext().findItemById("image_change_page_button"), "img.0", "file:///.assets/images/collection/collection_normal.png");
                setXulAttr(xulGetRenderContext().findItemById("image_change_page_button"), "img.1", "file:///.assets/images/collection/collection_focus.png");
                setXulAttr(mPageTitleLabel, "text", App.xulQueryLang("#lang/history/playRecord", "播放历史"));
                setXulAttr(labelButtonTitle, "text", App.xulQueryLang("#lang/history/collectRecord", "我的收藏"));
                syncRecordData(TestProvider.DKV_TYPE_HISTORY);
            }
        }
    }

    @Override
    public void xulOnStop() {
        super.xulOnStop();
        XulLog.i(TAG, "xulOnStop");
        mNeedHandleRecordChange = true;
    }

    @Override
    public void xulOnRestart() {
        super.xulOnRestart();
        XulLog.i(TAG, "xulOnRestart");
    }

    /**
     * The message payload is expected to be an Object[] whose first element is the record type
     * that changed. Any other payload fails the cast and the message is ignored.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_RECORD_CHANGE)
    private void handleRecordChange(Object object) {
        XulLog.d(TAG, "handleRecordChange object:" + object + ", current page is finished:" + isFinishing() + ", needHandleRecordChange:" + mNeedHandleRecordChange);
        String updateType;
        // Skipped while the page is finishing and while a MENU delete has disabled handling.
        if (!isFinishing() && mNeedHandleRecordChange) {
            Object[] param = null;
            try {
                // A failed cast is caught here and leaves param null, so the checks below drop the
                // message.
                param = (Object[]) object;
            } catch (Exception e) {
                e.printStackTrace();
            }
            XulLog.d(TAG, "handleRecordChange param:" + param);

            if (param != null && param.length > 0) {
                updateType = String.valueOf(param[0]);
                for (int i = 0; i < param.length; i++) {
                    XulLog.i(TAG, "handleRecordChange input param[" + i + "]=" + param[i]);
                }

                XulLog.d(TAG, "handleRecordChange updateType=" + updateType + ", pageType=" + mPageType);

                // Reloads only when the changed type matches the page on show. A change to the
                // other list is picked up when the user switches pages, since switching always
                // queries again.
                if (TestProvider.DKV_TYPE_HISTORY.equals(updateType) && PAGE_TYPE_PLAY_RECORDS.equals(mPageType)) {
                    // 播放历史
                    XulArrayList<XulView> floatPages = xulGetRenderContext().findItemsByClass("class_float_page");
                    if (floatPages != null) {
                        XulLog.i(TAG, "handleRecordChange floatPage number=" + floatPages.size());
                        if (floatPages.size() > 0) {
                            for (XulView floatPage : floatPages) {
                                if (floatPage != null) {
                                    XulLog.i(TAG, "handleRecordChange floatPage[" + floatPage.getAttrString("float_page_type") + "].isVisible=" + floatPage.isVisible());
                                    if (floatPage.isVisible()) {
                                        setXulStyle(floatPage, "display", "none");
                                    }
                                }
                            }
                        }
                    }
                    // This variant resets the counters and moves focus to the scroll bar once
                    // layout finishes, since the previously focused poster no longer exists after
                    // the list is rebuilt.
                    syncRecordDataAndUpdateFocus(TestProvider.DKV_TYPE_HISTORY);
                } else if (TestProvider.DKV_TYPE_FAVORITES.equals(updateType) && PAGE_TYPE_COLLECT_RECORDS.equals(mPageType)) {
                    // 我的收藏
                    syncRecordDataAndUpdateFocus(TestProvider.DKV_TYPE_FAVORITES);
                }
            }
        }
    }

    /**
     * Packs the media id, category id and asset id into an extInfo node and opens the media player
     * page with it.
     */
    private void openVodPlayer(String categoryId, String mediaAssetId, String mediaId) {
        XulLog.i(TAG, "openVodPlayer, TRANSFER params to vod player: mediaId=" + mediaId
                + ", categoryId=" + categoryId + ", mediaAssetId=" + mediaAssetId + ", sourcePath=" + xulGetCurPageId());
        XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
        extInfo.appendChild("mediaId", mediaId);
        extInfo.appendChild("categoryId", categoryId);
        extInfo.appendChild("media_asset_id", mediaAssetId);
        UiManager.openUiPage("media_player", extInfo);
    }

    /**
     * Rewrites both the media id's video type and the category type to "playback" before opening
     * the playback channel page, so a live favorite opens in playback. An id that cannot be parsed
     * is passed on unchanged.
     */
    private void openChannelListPage(String mediaId, String categoryId) {
        DataModelUtils.MediaId mid = DataModelUtils.parseMediaId(mediaId);
        if(mid != null){
            mid.videoType = "playback";
            mediaId = DataModelUtils.buildMediaId(mid.videoId, mid.videoType, mid.subIndex);
        }

        DataModelUtils.CategoryId cid = DataModelUtils.parseCategoryId(categoryId);
        if(cid != null){
            cid.categoryType = "playback";
            // buildCategoryId takes the asset id, then the category id, then the category type;
            // this argument order must be kept.
            categoryId = DataModelUtils.buildCategoryId(cid.assetId, cid.categoryId, cid.categoryType);
        }

        XulLog.i(TAG, "TRANSFER params to channel list page: mediaId="
                + mediaId + ", categoryId=" + categoryId + ", sourcePath=" + xulGetCurPageId());

        XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
        // The channel page receives the media id under the key channelID.
        extInfo.appendChild("channelID", mediaId);
        extInfo.appendChild("categoryId", categoryId);
        extInfo.appendChild("sourcePath", xulGetCurPageId());
        UiManager.openUiPage("page_playback", extInfo);
    }

    /**
     * Opens the detail page. needFocusOnEpisode travels as the string "true" or "false", and the
     * page id is passed as sourcePath.
     */
    private void openDetailPage(String mediaId, String categoryId, boolean needFocusOnEpisode) {
        XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
        extInfo.appendChild("categoryId", categoryId);
        extInfo.appendChild("mediaId", mediaId);
        XulLog.i(TAG, "openDetailPage => mediaId=" + mediaId + ", categoryId=" + categoryId);
        XulLog.i(TAG, "TRANSFER params to detailed page: mediaId=" + mediaId
                + ", categoryId=" + categoryId + ", sourcePath=" + xulGetCurPageId());
        extInfo.appendChild("mediaId", mediaId);
        extInfo.appendChild("categoryId", categoryId);
        extInfo.appendChild("sourcePath", xulGetCurPageId());
        extInfo.appendChild("needFocusOnEpisode", String.valueOf(needFocusOnEpisode));
        UiManager.openUiPage("page_video_detail", extInfo);
    }

    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent event) {
        XulLog.i(TAG, "xulOnDispatchKeyEvent event=" + event);

        try {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Focus may be null, so each branch checks it before reading classes.
                XulView currentFocusedView = xulGetRenderContext().getLayout().getFocus();
                // 按键处理
                if (KeyEvent.KEYCODE_DPAD_UP == event.getKeyCode()) {
                    // While focus is on a float page's function button, up and down are consumed
                    // so focus cannot leave the panel.
                    if (currentFocusedView != null && currentFocusedView.hasClass("function_button")) {
                        XulLog.i(TAG, "now focusing on float page, ignore KEYCODE_UP!");
                        return true;
                    }
                } else if (KeyEvent.KEYCODE_DPAD_DOWN == event.getKeyCode()) {
                    if (currentFocusedView != null && currentFocusedView.hasClass("function_button")) {
                        XulLog.i(TAG, "now focusing on float page, ignore KEYCODE_DOWN!");
                        return true;
                    }
                } else if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
                    // 处理浮窗的关闭
                    if (currentFocusedView != null && currentFocusedView.hasClass("function_button")) {
                        // BACK on a function button hides the float page around it and returns
                        // focus to the remembered poster. If the button has no float page
                        // ancestor, BACK goes on to super unchanged.
                        XulArea floatPageArea = currentFocusedView.findParentByClass("class_float_page");
                        if (floatPageArea != null) {
                            XulLog.i(TAG, "now focusing on float page, so KEYCODE_BACK hides float page!");
                            setXulStyle(floatPageArea, "display", "none");

                            // 重新焦点海报标签视图的焦点设置
                            XulView dynamicFocusPosterView = getPosterListDynamicFocusView();
                            if (dynamicFocusPosterView != null) {
                                XulLog.i(TAG, "dynamic poster["
                                        + dynamicFocusPosterView.getAttrString("name") + "]"
                                        + ", id=" + dynamicFocusPosterView.getAttrString("id"));
                                xulGetRenderContext().getLayout().requestFocus(dynamicFocusPosterView);
                            }
                            return true;
                        }
                    }
                } else if (KeyEvent.KEYCODE_DPAD_RIGHT == event.getKeyCode()) {
                    // Right is consumed on views with class class_final_button, so neither
                    // scrolling nor the default move runs for them.
                    if (currentFocusedView != null && currentFocusedView.hasClass("class_final_button")) {
                        return true;
                    }
                    // 海报列表向右滚动
                    scrollLeftToRight();
                } else if (KeyEvent.KEYCODE_DPAD_LEFT == event.getKeyCode()) {
                    // 海报列表向左滚动
                    scrollRightToLeft();
                } else if (KeyEvent.KEYCODE_MENU == event.getKeyCode()) {
                    XulLog.i(TAG, "KEYCODE_MENU: current focused view=" + currentFocusedView);
                    // MENU on a poster deletes that poster's record from the current list.
                    if (currentFocusedView != null && currentFocusedView.hasClass("class_poster")) {
                        XulLog.i(TAG, "now focusing on poster!");

                        // 焦点在海报上
                        XulDataNode bindingData = currentFocusedView.getBindingData(0);
                        if (bindingData != null) {
                            XulDataNode cpInfoData = bindingData.getChildNode("cp_info");
                            String id = currentFocusedView.getAttrString("id");
                            String name = currentFocusedView.getAttrString("name");
                            String type = TestProvider.DKV_TYPE_HISTORY;
                            String cpId = "default_cp_id";
                            if (cpInfoData != null) {
                                String cp = cpInfoData.getAttributeValue("cp_id");
                                if (!TextUtils.isEmpty(cp)) {
                                    cpId = cp;
                                }
                            }

                            // The record type to delete follows the page: history by default,
                            // favorites on the collect page.
                            if (PAGE_TYPE_COLLECT_RECORDS.equals(mPageType)) {
                                type = TestProvider.DKV_TYPE_FAVORITES;
                            }
                            XulLog.i(TAG, "about to delete : name=" + name + ", type=" + type + ", id=" + id);
                            showLoadingView();
                            // Cleared before the delete so a record-change message during the edit
                            // does not trigger a full reload; the callback updates the list in
                            // place instead.
                            mNeedHandleRecordChange = false;
                            XulDataService ds = xulGetDataService();
                            // The delete matches on type, cp id and record id together.
                            ds.delete(TestProvider.DP_USER_PRIVATE_DATA)
                                    .where(TestProvider.DK_TYPE).is(type)
                                    .where(TestProvider.DK_CP_ID).is(cpId)
                                    .where("id").is(id)
                                    .exec(new XulDataCallback() {
                                        @Override
                                        public void onResult(XulDataService.Clause clause, int i, XulDataNode xulDataNode) {
                                            super.onResult(clause, i, xulDataNode);
                                            // currentFocusedView is the poster that had focus when
                                            // MENU was pressed, captured by the callback, so the
                                            // edit applies to that poster even if focus has moved
                                            // since.
                                            XulLog.i(TAG, "delete[" + currentFocusedView + "] successfully!");

                                            if (mVideoListMassiveWrapper != null) {
                                                // 更新海报列表
                                                int deletePosterIndex = mVideoListMassiveWrapper.getItemIdx(currentFocusedView);
                                                XulLog.i(TAG, "remove poster item[" + deletePosterIndex + "] from massive list!");
                                                // 更新内存数据
                                                mVideoListMassiveWrapper.removeItem(deletePosterIndex);

                                                // 更新布局
                                                mVideoListMassiveWrapper.syncContentView();

                                                // 如果删除后，还有海报，则更新页码索引
                                                // 海报数量的更新
                                                int totalPosterNumber = mVideoListMassiveWrapper.itemNum();
                                                mTotalPoster = totalPosterNumber;
                                                // Recomputes the screen count and the seek-bar delta
                                                // from the new total.
                                                calculateTotalScreenNumber();
                                                // 主要是索引的更新
                                                XulLog.i(TAG, "after deletion, total poster number=" + totalPosterNumber);
                                                if (totalPosterNumber > 0) {
                                                    // 修正删除位置
                                                    if (deletePosterIndex >= totalPosterNumber) {
                                                        deletePosterIndex = totalPosterNumber - 1;
                                                    }
                                                    XulLog.i(TAG, "set focus on poster[" + deletePosterIndex + "]");
                                                    XulView posterToBeFocused = mVideoListMassiveWrapper.getItemView(deletePosterIndex);
                                                    if (posterToBeFocused != null) {
                                                        xulGetRenderContext().getLayout().requestFocus(posterToBeFocused);
                                                    }

                                                    // 索引的重新创建
                                                    int posterIdx = 0;
                                                    int lastScreenIndex = 0;

                                                    // Every poster after the deleted one shifts down by
                                                    // one, so the visible numbers and the screen map are
                                                    // rebuilt from scratch. With 6 per screen and 11
                                                    // left, indices 0 and 6 start screens 1 and 2,
                                                    // giving {"1":"0","2":"6"}.
                                                    mScreenIndexPosterIndexMap.clear();
                                                    for (; posterIdx < totalPosterNumber; posterIdx++) {
                                                        XulView poster = mVideoListMassiveWrapper.getItemView(posterIdx);
                                                        if (poster != null) {
                                                            XulLog.i(TAG, "update poster[" + poster.getAttrString("name") + "], newIndex=" + (posterIdx + 1));
                                                            setXulAttr(poster, "poster_index", "" + (posterIdx + 1));
                                                        }

                                                        // Same ceiling division as the load path, applied to
                                                        // the 1-based number posterIdx + 1.
                                                        int screenIndex = (posterIdx + 1) / mCurrentPostersPerScreen;
                                                        if ((posterIdx + 1) % mCurrentPostersPerScreen > 0) {
                                                            screenIndex += 1;
                                                        }

                                                        if (lastScreenIndex != screenIndex) {
                                                            XulLog.i(TAG, "put INTO map -- screenIndex:" + screenIndex + ", posterIdx:" + posterIdx);
                                                            mScreenIndexPosterIndexMap.put("" + screenIndex, "" + posterIdx);
                                                            lastScreenIndex = screenIndex;
                                                        }
                                                    }
                                                    // The loop exits with posterIdx equal to the
                                                    // remaining count.
                                                    mPosterIdx = posterIdx;
                                                    setXulAttr(mTotalNumberLabel, "text", "" + totalPosterNumber);
                                                } else {
                                                    // The list is now empty: it is cleared, the empty
                                                    // hint is shown and focus is parked on the scroll
                                                    // bar, since no poster is left to hold it.
                                                    clearVideoListMassiveContent();
                                                    // 焦点设置滚动条上
                                                    if (mScrollBarView != null) {
                                                        XulLog.i(TAG, "set focus on scroll bar!");
                                                        changeEmptyRecordTipView("block");
                                                        xulGetRenderContext().getLayout().requestFocus(mScrollBarView);
                                                    }
                                                }
                                            }
                                            // The loading view is dismissed after every successful
                                            // result, whether or not the wrapper exists.
                                            dismissLoadingView();
                                        }

                                        @Override
                                        public void onError(XulDataService.Clause clause, int code) {
                                            // On failure the list is left as it was and
                                            // record-change handling stays disabled.
                                            super.onError(clause, code);
                                            XulLog.i(TAG, "delete[" + currentFocusedView + "] failed!");
                                            dismissLoadingView();
                                        }
                                    });
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached whenever no branch above consumed the key, so default navigation and BACK still
        // run.
        return super.xulOnDispatchKeyEvent(event);
    }

    /**
     * Returns the slider area's dynamic focus, the poster remembered as current in the list. It is
     * null when the slider wrapper or a dynamic focus is missing, and each caller checks for that.
     */
    private XulView getPosterListDynamicFocusView() {
        XulArea videoListMassiveArea = null;
        if (mVideoListAreaWrapper != null) {
            videoListMassiveArea = mVideoListAreaWrapper.getAsArea();
        }

        XulView dynamicFocusPosterView = null;
        XulLog.i(TAG, "massive area = " + videoListMassiveArea);
        if (videoListMassiveArea != null) {
            // 获取这个区域当前的动态焦点
            dynamicFocusPosterView = videoListMassiveArea.getDynamicFocus();
        }
        return dynamicFocusPosterView;
    }

    /**
     * Queries one record type and fills the list. It does not reset counters; it numbers from the
     * current mPosterIdx. Callers must reset first, as the page toggle does, or rely on the
     * initial field values, as startup does.
     */
    private void syncRecordData(final String type) {
        XulLog.i(TAG, "syncRecordData, type=" + type);
        showLoadingView();

        XulDataService ds = xulGetDataService();
        // Only records stored under the default cp id are queried.
        ds.query(TestProvider.DP_USER_PRIVATE_DATA)
                .where(TestProvider.DK_TYPE).is(type)
                .where(TestProvider.DK_CP_ID).is("default_cp_id")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int i, XulDataNode data) {
                        // All handling of the result, including dismissing the loading view,
                        // depends on the massive wrapper being present.
                        if (mVideoListMassiveWrapper != null) {
                            XulLog.i(TAG, "sync data[" + type + "] successfully!");
                            // 清空海报列表
                            clearVideoListMassiveContent();

                            if (data != null && data.size() > 0) {
                                changeEmptyRecordTipView("none");

                                // Walks the item children in order through getNext.
                                // handlePosterData relies on that order to record the first poster
                                // of each screen.
                                XulDataNode itemDataNode = data.getChildNode("item");
                                while (itemDataNode != null) {
                                    // 添加海报序号
                                    itemDataNode.appendChild("poster_index", "" + mPosterIdx);
                                    handlePosterData(itemDataNode);  // 处理每页数据的关系
                                    // History items are typed "pl" and get a computed sub_title
                                    // and type child; favorites get "cl", or "cl_playback" for
                                    // playback and live ids, which xulDoAction uses to pick the
                                    // page to open.
                                    if (PAGE_TYPE_PLAY_RECORDS.equals(mPageType)) {
                                        itemDataNode.setAttribute("type", "pl");

                                        // 处理可以在海报标签模板中直接引用的数据
                                        handlePosterName(itemDataNode);
                                    } else if (PAGE_TYPE_COLLECT_RECORDS.equals(mPageType)) {
                                        String posterType = "cl";  // default type of poster is "cl"
                                        // 如果当前是回看或直播，则把类型设置为"cl_playback"
                                        String id = itemDataNode.getChildNodeValue("id");
                                        if (!TextUtils.isEmpty(id)) {
                                            DataModelUtils.MediaId mid = DataModelUtils.parseMediaId(id);
                                            if (mid != null) {
                                                if ("playback".equals(mid.videoType) || "live".equals(mid.videoType)) {
                                                    posterType = "cl_playback";
                                                }
                                            }
                                        }
                                        itemDataNode.setAttribute("type", posterType);
                                    }
                                    mVideoListMassiveWrapper.addItem(itemDataNode);
                                    itemDataNode = itemDataNode.getNext();
                                    mPosterIdx += 1;
                                }

                                // mPosterIdx above 1 means at least one item was added. For
                                // example, 8 items starting from 1 leave it at 9, so the total is
                                // 8, which is 2 screens at 6 per screen.
                                if (mPosterIdx > 1) {
                                    mTotalPoster = mPosterIdx - 1;
                                    setXulAttr(mTotalNumberLabel, "text", "" + mTotalPoster);
                                    calculateTotalScreenNumber();
                                }

                                XulLog.i(TAG, "totalPoster=" + mTotalPoster + ", totalScreens=" + mTotalScreens);

                                XulRenderContext xulRenderContext = xulGetRenderContext();
                                // 显示页码索引
                                XulView areaPageIndex = xulRenderContext.findItemById("area_page_index");
                                // clearVideoListMassiveContent hides the page index area, so it is
                                // shown again once items exist.
                                setXulStyle(areaPageIndex, "display", "block");

                                // 重置当前海报序号
                                XulView currentIndexItem = xulRenderContext.findItemById("current_index_item");
                                // The current-number label reads 0 until a poster takes focus and
                                // sets it.
                                setXulAttr(currentIndexItem, "text", "0");

                                // 同步内容视图
                                mVideoListMassiveWrapper.syncContentView();
                            } else {
                                changeEmptyRecordTipView("block");
                            }
                            dismissLoadingView();
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {
                        super.onError(clause, code);
                        XulLog.i(TAG, "sync data[" + type + "] failed!");
                        dismissLoadingView();
                    }
                });
    }

    /**
     * Same loading steps as syncRecordData, but it resets the counters and the seek bar first and
     * moves real focus to the scroll bar afterwards. Used when a record-change message reloads the
     * list.
     */
    private void syncRecordDataAndUpdateFocus(final String type) {
        XulLog.i(TAG, "syncRecordDataAndUpdateFocus, type=" + type);
        showLoadingView();
        resetVideoListRequestParams();

        XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_USER_PRIVATE_DATA)
                .where(TestProvider.DK_TYPE).is(type)
                .where(TestProvider.DK_CP_ID).is("default_cp_id")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int i, XulDataNode data) {
                        if (mVideoListMassiveWrapper != null) {
                            XulLog.i(TAG, "sync data[" + type + "] successfully!");
                            // 清空海报列表
                            clearVideoListMassiveContent();
                            // 重载可能重叠：每个结果从头计数
                            mPosterIdx = 1;
                            if (data != null && data.size() > 0) {
                                changeEmptyRecordTipView("none");

                                XulDataNode itemDataNode = data.getChildNode("item");
                                while (itemDataNode != null) {
                                    // 添加海报序号
                                    itemDataNode.appendChild("poster_index", "" + mPosterIdx);
                                    handlePosterData(itemDataNode);  // 处理每页数据的关系
                                    if (PAGE_TYPE_PLAY_RECORDS.equals(mPageType)) {
                                        itemDataNode.setAttribute("type", "pl");

                                        // 处理可以在海报标签模板中直接引用的数据
                                        handlePosterName(itemDataNode);
                                    } else if (PAGE_TYPE_COLLECT_RECORDS.equals(mPageType)) {
                                        String posterType = "cl";  // default type of poster is "cl"
                                        // 如果当前是回看或直播，则把类型设置为"cl_playback"
                                        String id = itemDataNode.getChildNodeValue("id");
                                        if (!TextUtils.isEmpty(id)) {
                                            DataModelUtils.MediaId mid = DataModelUtils.parseMediaId(id);
                                            if (mid != null) {
                                                if ("playback".equals(mid.videoType) || "live".equals(mid.videoType)) {
                                                    posterType = "cl_playback";
                                                }
                                            }
                                        }
                                        itemDataNode.setAttribute("type", posterType);
                                    }
                                    mVideoListMassiveWrapper.addItem(itemDataNode);
                                    itemDataNode = itemDataNode.getNext();
                                    mPosterIdx += 1;
                                }
                                if (mPosterIdx > 1) {
                                    mTotalPoster = mPosterIdx - 1;
                                    setXulAttr(mTotalNumberLabel, "text", "" + mTotalPoster);
                                    calculateTotalScreenNumber();
                                }
                                XulLog.i(TAG, "totalPoster=" + mTotalPoster + ", totalScreens=" + mTotalScreens);
                                XulRenderContext xulRenderContext = xulGetRenderContext();
                                // 显示页码索引
                                XulView areaPageIndex = xulRenderContext.findItemById("area_page_index");
                                setXulStyle(areaPageIndex, "display", "block");

                                XulView currentIndexItem = xulRenderContext.findItemById("current_index_item");
                                setXulAttr(currentIndexItem, "text", "0");

                                // 同步内容视图
                                mVideoListMassiveWrapper.syncContentView();
                                // 设置默认焦点到拖动条上
                                xulGetRenderContext().scheduleLayoutFinishedTask(new Runnable() {
                                    @Override
                                    public void run() {
                                        XulLog.i(TAG, "set focus on scroll bar!");
                                        // Runs after layout finishes, so focus lands on the scroll
                                        // bar once the newly synced posters are laid out.
                                        xulRenderContext.getLayout().requestFocus(mScrollBarView);
                                    }
                                });
                            } else {
                                // With no records the hint is shown and focus goes straight to the
                                // scroll bar, since no layout of new items has to finish first.
                                changeEmptyRecordTipView("block");
                                // 设置默认焦点到拖动条上
                                xulGetRenderContext().getLayout().requestFocus(mScrollBarView);
                            }
                            dismissLoadingView();
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {
                        super.onError(clause, code);
                        XulLog.i(TAG, "sync data[" + type + "] failed!");
                        dismissLoadingView();
                    }
                });
    }

    /**
     * Variant that shows no loading view up front and, after layout, makes the scroll bar the
     * layout's dynamic focus instead of moving real focus to it. It numbers from the mPosterIdx
     * set by resetVideoListRequestParams.
     */
    private void syncRecordDataAndUpdateDynamicFocus(final String type) {
        XulLog.i(TAG, "syncRecordData, type=" + type);

        resetVideoListRequestParams();

        XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_USER_PRIVATE_DATA)
                .where(TestProvider.DK_TYPE).is(type)
                .where(TestProvider.DK_CP_ID).is("default_cp_id")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int i, XulDataNode data) {
                        if (mVideoListMassiveWrapper != null) {
                            XulLog.i(TAG, "sync data[" + type + "] successfully!");
                            // 清空海报列表
                            clearVideoListMassiveContent();
                            if (data != null && data.size() > 0) {
                                changeEmptyRecordTipView("none");

                                XulDataNode itemDataNode = data.getChildNode("item");
                                while (itemDataNode != null) {
                                    // 添加海报序号
                                    itemDataNode.appendChild("poster_index", "" + mPosterIdx);
                                    handlePosterData(itemDataNode);  // 处理每页数据的关系
                                    if (PAGE_TYPE_PLAY_RECORDS.equals(mPageType)) {
                                        itemDataNode.setAttribute("type", "pl");

                                        // 处理可以在海报标签模板中直接引用的数据
                                        handlePosterName(itemDataNode);
                                    } else if (PAGE_TYPE_COLLECT_RECORDS.equals(mPageType)) {
                                        String posterType = "cl";  // default type of poster is "cl"
                                        // 如果当前是回看或直播，则把类型设置为"cl_playback"
                                        String id = itemDataNode.getChildNodeValue("id");
                                        if (!TextUtils.isEmpty(id)) {
                                            DataModelUtils.MediaId mid = DataModelUtils.parseMediaId(id);
                                            if (mid != null) {
                                                if ("playback".equals(mid.videoType) || "live".equals(mid.videoType)) {
                                                    posterType = "cl_playback";
                                                }
                                            }
                                        }
                                        itemDataNode.setAttribute("type", posterType);
                                    }
                                    mVideoListMassiveWrapper.addItem(itemDataNode);

                                    itemDataNode = itemDataNode.getNext();
                                    mPosterIdx += 1;
                                }
                                if (mPosterIdx > 1) {
                                    mTotalPoster = mPosterIdx - 1;
                                    setXulAttr(mTotalNumberLabel, "text", "" + mTotalPoster);
                                    calculateTotalScreenNumber();
                                }
                                XulLog.i(TAG, "totalPoster=" + mTotalPoster + ", totalScreens=" + mTotalScreens);
                                XulRenderContext xulRenderContext = xulGetRenderContext();
                                // 显示页码索引
                                XulView areaPageIndex = xulRenderContext.findItemById("area_page_index");
                                setXulStyle(areaPageIndex, "display", "block");

                                XulView currentIndexItem = xulRenderContext.findItemById("current_index_item");
                                setXulAttr(currentIndexItem, "text", "0");

                                // 同步内容视图
                                mVideoListMassiveWrapper.syncContentView();

                                xulRenderContext.scheduleLayoutFinishedTask(new Runnable() {
                                    @Override
                                    public void run() {
                                        XulLog.i(TAG, "set dynamic focus on scroll bar!");
                                        // Only the dynamic focus changes here, so whatever holds
                                        // real focus keeps it.
                                        xulRenderContext.getLayout().setDynamicFocus(mScrollBarView);
                                    }
                                });
                            } else {
                                changeEmptyRecordTipView("block");
                            }
                            dismissLoadingView();
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {
                        super.onError(clause, code);
                        XulLog.i(TAG, "sync data[" + type + "] failed!");
                        dismissLoadingView();
                    }
                });
    }

    /**
     * Ceiling division of posters into screens, then the seek-bar step per screen. For example, 14
     * posters at 6 per screen gives 2 remainder 2, so 3 screens; a 0..300 bar then gives a delta
     * of 100. With zero screens the delta is left unchanged, which avoids dividing by zero.
     */
    private void calculateTotalScreenNumber() {
        mTotalScreens = mTotalPoster / mCurrentPostersPerScreen;
        int remainder = mTotalPoster % mCurrentPostersPerScreen;
        if (remainder > 0) {
            mTotalScreens += 1;
        }

        if (mVodListScrollBarRender != null && mTotalScreens > 0) {
            float maxScrollRange = mVodListScrollBarRender.getMaxScrollRange();
            float minScrollRange = mVodListScrollBarRender.getMinScrollRange();
            mScrollXDelta = (maxScrollRange - minScrollRange) / Float.valueOf(mTotalScreens);
        }

        XulLog.i(TAG, "calculateTotalScreenNumber, totalPoster=" + mTotalPoster
                + ", totalScreens=" + mTotalScreens + ", scrollXDelta=" + mScrollXDelta);
    }

    /**
     * Shows the current page's empty hint with the given display value ("block" or "none") and
     * always hides the other page's hint.
     */
    private void changeEmptyRecordTipView(String displayType) {
        if (PAGE_TYPE_PLAY_RECORDS.equals(mPageType)) {
            setXulStyle(xulGetRenderContext().findItemById("area_play_records_empty_hint"), "display", displayType);
            setXulStyle(xulGetRenderContext().findItemById("area_collect_records_empty_hint"), "display", "none");
        } else if (PAGE_TYPE_COLLECT_RECORDS.equals(mPageType)) {
            setXulStyle(xulGetRenderContext().findItemById("area_play_records_empty_hint"), "display", "none");
            setXulStyle(xulGetRenderContext().findItemById("area_collect_records_empty_hint"), "display", displayType);
        }
    }

    /**
     * Adds template data to one history item: last_played_index, a type child and a sub_title.
     * Items whose id is empty or cannot be parsed get none of these.
     */
    private void handlePosterName(XulDataNode itemDataNode) {
        String logTag = "handlePosterName";
        String id = itemDataNode.getChildNodeValue("id");  // 媒体资源ID
        String name = itemDataNode.getChildNodeValue("name");

        // Without a break-point child, both times stay 0, so the remaining time is 0 and no
        // remaining-time subtitle is built.
        XulDataNode breakPoint = itemDataNode.getChildNode("break-point");
        long playedTimeLen = 0;
        long totalTimeLen = 0;
        if (breakPoint != null) {
            playedTimeLen = XulUtils.tryParseLong(breakPoint.getAttributeValue("offset"));  // 当前索引的已经播放时长
            totalTimeLen = XulUtils.tryParseLong(breakPoint.getAttributeValue("len"));  // 当前索引的总的时长
        }

        if (!TextUtils.isEmpty(id)) {
            DataModelUtils.MediaId mid = DataModelUtils.parseMediaId(id);
            if (mid != null) {
                String videoType = mid.videoType;
                String viewType = itemDataNode.getChildNodeValue("view_type");

                // The sub index of the media id is the last played episode, counting from 0; the
                // series subtitle below shows it plus one.
                int lastPlayedIndex = XulUtils.tryParseInt(mid.subIndex);
                int allIndex = XulUtils.tryParseInt(itemDataNode.getChildNodeValue("all_index"));
                int newIndex = XulUtils.tryParseInt(itemDataNode.getChildNodeValue("new_index"));  // 当前新增的集数的索引
                String newIndexReleaseTime; // 当前新增的集数的发行时间
                String currentIndexReleaseTime; // 当前集数的发行时间
                String subTitle = "";
                itemDataNode.appendChild("last_played_index", "" + lastPlayedIndex);

                XulLog.i(TAG, logTag + " name=" + name + "==>[videoType="
                        + videoType + ", viewType=" + viewType + ", lastPlayedIndex="
                        + lastPlayedIndex + ", newIndex=" + newIndex + ", allIndex="
                        + allIndex + ", playedTimeLne=" + playedTimeLen + ", totalTimeLen="
                        + totalTimeLen + "]");

                // vod items branch on view_type: "0" gets a remaining-time subtitle, "2" gets
                // release-date text, and any other non-empty value gets episode-count text.
                // playback items get a remaining-time subtitle.
                if ("vod".equals(videoType)) {
                    // 点播
                    if ("0".equals(viewType)) { // 电影
                        // 处理项目 sub_title
                        itemDataNode.appendChild("type", "video");
                        // The remaining time is handled as seconds by the split below. When it is
                        // zero or negative, sub_title stays empty.
                        long remainingTime = totalTimeLen - playedTimeLen;
                        XulLog.i(TAG, logTag + " name=" + name + ", remainingTime=" + remainingTime);
                        if (remainingTime > 0) {
                            long hour;
                            long minute;
                            long sec;

                            // Splits seconds into h:m:s. For example, 3725 gives hour 1, minute 62
                            // - 60 = 2 and second 3725 - 3600 - 120 = 5, shown as "01:02:05".
                            hour = remainingTime / 60 / 60;
                            minute = remainingTime / 60 - 60 * hour;
                            sec = remainingTime - 60 * 60 * hour - 60 * minute;
                            String strHour = "" + hour;
                            String strMinute = "" + minute;
                            String strSec = "" + sec;

                            // Pads each part to two digits with a leading zero. Longer values are
                            // kept as they are, so 125 hours shows as "125".
                            if (strHour != null) {
                                if (strHour.length() == 1) {
                                    strHour = "0" + strHour;
                                } else if (strHour.length() == 0) {
                                    strHour = "00";
                                }
                            } else {
                                strHour = "00";
                            }
                            if (strMinute != null) {
                                if (strMinute.length() == 1) {
                                    strMinute = "0" + strMinute;
                                } else if (strMinute.length() == 0) {
                                    strMinute = "00";
                                }
                            } else {
                                strMinute = "00";
                            }
                            if (strSec != null) {
                                if (strSec.length() == 1) {
                                    strSec = "0" + strSec;
                                } else if (strSec.length() == 0) {
                                    strSec = "00";
                                }
                            } else {
                                strSec = "00";
                            }
                            XulLog.i(TAG, logTag + " name=" + name + ", hour=" + strHour + ", minute=" + strMinute + ", seconds=" + strSec);
                            // The localized template takes the hh:mm:ss string as its single %s
                            // argument.
                            subTitle = String.format(App.xulQueryLang("#lang/history/remaining", "剩余时长%s"), strHour + ":" + strMinute + ":" + strSec);
                        }
                    } else if ("2".equals(viewType)) { // 电视剧
                        // For series, characters 5 to 9 of each release time are used, turning a
                        // "YYYY-MM-DD..." value into "MM-DD". Both values are trimmed first so
                        // leading spaces do not shift that slice.
                        itemDataNode.appendChild("type", "episode");
                        // 处理项目 sub_title
                        newIndexReleaseTime = itemDataNode.getChildNodeValue("new_index_release_time");
                        currentIndexReleaseTime = itemDataNode.getChildNodeValue("current_index_release_time");
                        if (newIndexReleaseTime != null) {
                            newIndexReleaseTime = newIndexReleaseTime.trim();
                        }
                        if (currentIndexReleaseTime != null) {
                            currentIndexReleaseTime = currentIndexReleaseTime.trim();
                        }

                        String firstPart = "";
                        // The current release date only shows as a prefix. If the new release time
                        // is missing or shorter than 10 characters, sub_title stays empty even
                        // when the current date is present.
                        if (!TextUtils.isEmpty(currentIndexReleaseTime) && currentIndexReleaseTime.length() >= 10) {
                            firstPart = currentIndexReleaseTime.substring(5, 10) + "/";
                        }
                        if (!TextUtils.isEmpty(newIndexReleaseTime) && newIndexReleaseTime.length() >= 10) {
                            String secondPart = String.format(App.xulQueryLang("#lang/history/update_to_turn", "更新至%s期"), newIndexReleaseTime.substring(5, 10));
                            subTitle = firstPart + secondPart;
                        }
                    } else if (!TextUtils.isEmpty(viewType)) {  // 综艺，动漫
                        // Shows "episode N / M in total" with N = sub index + 1. For example, sub
                        // index 4 and all_index 20 show episode 5 of 20.
                        itemDataNode.appendChild("type", "episode");
                        String firstPart = String.format(App.xulQueryLang("#lang/history/which_episode", "第%s集"), "" + (lastPlayedIndex + 1)) + "/";
                        String secondPart = String.format(App.xulQueryLang("#lang/history/total_episode", "%s集全"), "" + allIndex);
                        subTitle = firstPart + secondPart;
                    }
                } else if ("playback".equals(videoType)) {
                    // 回看
                    itemDataNode.appendChild("type", "playback");
                    // Playback items use the same seconds-to-h:m:s formatting and template as the
                    // movie case.
                    long remainingTime = totalTimeLen - playedTimeLen;

                    XulLog.i(TAG, logTag + " name=" + name + ", remainingTime=" + remainingTime);
                    if (remainingTime > 0) {
                        long hour;
                        long minute;
                        long sec;
                        hour = remainingTime / 60 / 60;
                        minute = remainingTime / 60 - 60 * hour;
                        sec = remainingTime - 60 * 60 * hour - 60 * minute;

                        String strHour = "" + hour;
                        String strMinute = "" + minute;
                        String strSec = "" + sec;
                        if (strHour != null) {
                            if (strHour.length() == 1) {
                                strHour = "0" + strHour;
                            } else if (strHour.length() == 0) {
                                strHour = "00";
                            }
                        } else {
                            strHour = "00";
                        }
                        if (strMinute != null) {
                            if (strMinute.length() == 1) {
                                strMinute = "0" + strMinute;
                            } else if (strMinute.length() == 0) {
                                strMinute = "00";
                            }
                        } else {
                            strMinute = "00";
                        }
                        if (strSec != null) {
                            if (strSec.length() == 1) {
                                strSec = "0" + strSec;
                            } else if (strSec.length() == 0) {
                                strSec = "00";
                            }
                        } else {
                            strSec = "00";
                        }
                        XulLog.i(TAG, logTag + " name=" + name + ", hour=" + strHour
                                + ", minute=" + strMinute + ", seconds=" + strSec);
                        subTitle = String.format(App.xulQueryLang("#lang/history/remaining", "剩余时长%s"), strHour + ":" + strMinute + ":" + strSec);
                    }
                }
                // Added for every parsed id, even when empty, so the poster template always has a
                // sub_title to read.
                itemDataNode.appendChild("sub_title", subTitle);
            }
        }
    }

    /**
     * Null-guarded because initXulViews may not have found the title label.
     */
    private void setPageTitle(String titleMsg) {
        if (mPageTitleLabel != null) {
            setXulAttr(mPageTitleLabel, "text", titleMsg);
        }
    }

    /**
     * Called on LEFT key down, before the default focus move. On a poster it only moves the seek
     * bar to match the poster's screen. On the focused scroll bar it steps the slider, the seek
     * bar and the dynamic focus back one screen.
     */
    private void scrollRightToLeft() {
        String logTag = "scrollRightToLeft";
        XulView currentView = xulGetRenderContext().getLayout().getFocus();
        if (currentView != null && currentView.hasClass("poster_layer_style")) {
            XulLog.i(TAG, logTag + " scroll right to left on poster!");

            // A missing or non-numeric screen_index throws here; the key handler's catch absorbs
            // it.
            int screenIndex = Integer.parseInt(currentView.getAttrString("screen_index"));
            XulLog.i(TAG, logTag + " screenIndex=" + screenIndex);

            mCurrentScreen = screenIndex;
            // Screen 1 is treated as 0 so the formula below pins the bar to its minimum.
            if (1 == screenIndex) {
                screenIndex = 0;
            }

            XulLog.i(TAG, logTag + " current screen=" + mCurrentScreen);

            if (mVodListScrollBarRender != null) {
                float maxScrollRange = mVodListScrollBarRender.getMaxScrollRange();
                // Places the bar from the top end. With max 300, min 0, 3 screens and delta 100:
                // screen 3 gives 300, screen 2 gives 200, and screen 1 (taken as 0) gives 0.
                float newMaxScrollRange = maxScrollRange - (mTotalScreens - screenIndex) * mScrollXDelta;

                float minScrollRange = mVodListScrollBarRender.getMinScrollRange();
                if (newMaxScrollRange > minScrollRange) {
                    mCurrentScrollRange = newMaxScrollRange;
                } else {
                    mCurrentScrollRange = minScrollRange;
                }
                XulLog.i(TAG, logTag + " focus on poster, current scroll range=" + mCurrentScrollRange);

                mVodListScrollBarRender.setSeekBarPos(mCurrentScrollRange);
            }
        } else if (mScrollBarView != null && mScrollBarView.isFocused()) {
            XulLog.i(TAG, logTag + " scroll right to left! current screen index="
                    + mCurrentScreen + ", total screens=" + mTotalScreens);

            // Already on the first screen, so nothing moves.
            if (1 == mCurrentScreen) {
                return;
            }

            // The bar moves back one delta before the screen counter changes.
            decreaseScrollBarRange();

            mCurrentScreen -= 1;
            if (mCurrentScreen < 1) {
                mCurrentScreen = 1;
            } else if (mCurrentScreen > mTotalScreens) {
                mCurrentScreen = mTotalScreens;
            }
            // Moves the dynamic focus to the first poster of the new screen, so the function
            // buttons and later focus moves start there.
            updateVideoListDynamicFocus();

            if (mVideoListAreaWrapper != null && mCurrentScreen > 0) {
                // Slider offset for the new screen is (screen - 1) * per-screen pixels. For
                // example, going from screen 3 to 2 with 2022 per screen gives 2022.
                decreaseSliderScrollPos();
                // Arriving on screen 1 forces the slider to 0 and lowers the bar once more; the
                // clamp in decreaseScrollBarRange keeps it at the minimum.
                if (1 == mCurrentScreen) {
                    decreaseScrollBarRange();
                    mSliderScrollPos = 0;
                }
                // true animates the scroll.
                mVideoListAreaWrapper.scrollTo(mSliderScrollPos, true);
            }
        }
    }

    /**
     * Mirror of scrollRightToLeft for the RIGHT key. On a poster it syncs the seek bar to the
     * poster's screen. On the focused scroll bar it advances the slider, the seek bar and the
     * dynamic focus by one screen.
     */
    private void scrollLeftToRight() {
        String logTag = "scrollLeftToRight";
        XulView currentView = xulGetRenderContext().getLayout().getFocus();
        if (currentView != null && currentView.hasClass("poster_layer_style")) {
            XulLog.i(TAG, logTag + " scroll left to right on poster!");
            int screenIndex = Integer.parseInt(currentView.getAttrString("screen_index"));

            mCurrentScreen = screenIndex;

            XulLog.i(TAG, logTag + " current screen=" + mCurrentScreen);
            // Keeps mCurrentScrollRange in step with the poster, so later scroll-bar moves
            // continue from this position.
            increaseScrollBarByPosterFocus();
        } else if (mScrollBarView != null && mScrollBarView.isFocused()) {
            XulLog.i(TAG, logTag + " scroll left to right! current screen index="
                    + mCurrentScreen + ", total screens=" + mTotalScreens);

            // Already on the last screen, so nothing moves.
            if (mCurrentScreen == mTotalScreens) {
                return;
            }

            if (mVideoListAreaWrapper != null) {
                if (mCurrentScreen < mTotalScreens) {
                    // The slider offset is computed from the screen before it is incremented
                    // below: screen 1 gives 1 * per-screen pixels, the start of screen 2.
                    increaseSliderScrollPos();
                    increaseScrollBarRange();
                    // Moving onto the last screen adds a second delta so the bar reaches its end.
                    // With delta 100 on 3 screens, the bar goes 0, 100, then 200 + 100 = 300,
                    // clamped at max.
                    if (mTotalScreens - 1 == mCurrentScreen) {
                        increaseScrollBarRange();
                    }
                    mVideoListAreaWrapper.scrollTo(mSliderScrollPos, true);
                }
            }
            mCurrentScreen += 1;
            if (mCurrentScreen > mTotalScreens) {
                mCurrentScreen = mTotalScreens;
            }
            updateVideoListDynamicFocus();
        }
    }

    /**
     * Puts the bar at min + screen * delta, with screen 1 pinned to min and the result clamped at
     * max. With min 0, delta 100 and 3 screens, screens 1, 2 and 3 give 0, 200 and 300.
     */
    private void increaseScrollBarByPosterFocus() {
        String logTag = "increaseScrollBarByPosterFocus";
        if (mVodListScrollBarRender != null) {
            float minScrollRange = mVodListScrollBarRender.getMinScrollRange();
            float newMinScrollRange = minScrollRange + mCurrentScreen * mScrollXDelta;
            float maxScrollRange = mVodListScrollBarRender.getMaxScrollRange();
            if (1 == mCurrentScreen) {
                newMinScrollRange = minScrollRange;
            }

            if (newMinScrollRange < maxScrollRange) {
                mCurrentScrollRange = newMinScrollRange;
            } else {
                mCurrentScrollRange = maxScrollRange;
            }

            XulLog.i(TAG, logTag + " focus on poster, current scroll range=" + mCurrentScrollRange);
            mVodListScrollBarRender.setSeekBarPos(mCurrentScrollRange);
        }
    }

    /**
     * Looks up the first poster of the current screen in the screen map and makes it the slider
     * area's dynamic focus. A missing entry, as on an empty list, or an index past the item count
     * leaves the dynamic focus unchanged.
     */
    private void updateVideoListDynamicFocus() {
        XulLog.i(TAG, "updateVideoListDynamicFocus, current screen=" + mCurrentScreen);
        String posterIndex = mScreenIndexPosterIndexMap.get("" + mCurrentScreen);
        XulLog.i(TAG, "updateVideoListDynamicFocus, new dynamic focus will be set on poster index=" + posterIndex);
        if (mVideoListMassiveWrapper != null) {
            if (!TextUtils.isEmpty(posterIndex)) {
                int idx = XulUtils.tryParseInt(posterIndex);
                if (idx < mVideoListMassiveWrapper.itemNum()) {
                    ((XulArea) mVideoListSliderArea).setDynamicFocus(mVideoListMassiveWrapper.getItemView(idx));
                }
            }
        }
    }

    /**
     * Slider offset for moving from the current screen to the next, capped at the slider's scroll
     * range so the last, possibly partial, screen lines up with the end. For example, a target of
     * 4044 with a range of 3000 becomes 3000.
     */
    private void increaseSliderScrollPos() {
        String logTag = "increaseSliderScrollPos";
        final int scrollRange = mVideoListAreaWrapper.getScrollRange();
        mSliderScrollPos = XulUtils.roundToInt(mCurrentScreen * mPosterScrollDelta);

        XulLog.i(TAG, logTag + " slider scroll pos=" + mSliderScrollPos + ", scroll range=" + scrollRange);
        if (mSliderScrollPos >= scrollRange) {
            mSliderScrollPos = scrollRange;
        }
    }

    /**
     * Adds one delta to the bar and caps it at max. It does nothing without the render or when
     * there are no screens.
     */
    private void increaseScrollBarRange() {
        String logTag = "increaseScrollBarRange";

        if (mVodListScrollBarRender != null && mTotalScreens > 0) {
            float newMaxScrollRange = mCurrentScrollRange + mScrollXDelta;
            float maxScrollRange = mVodListScrollBarRender.getMaxScrollRange();
            if (newMaxScrollRange < maxScrollRange) {
                mCurrentScrollRange = newMaxScrollRange;
            } else {
                mCurrentScrollRange = maxScrollRange;
            }

            XulLog.i(TAG, logTag + " focus on scroll bar, current scroll range=" + mCurrentScrollRange);
            mVodListScrollBarRender.setSeekBarPos(mCurrentScrollRange);
        }
    }

    /**
     * Offset of the start of the current screen, (screen - 1) * per-screen pixels, clamped to [0,
     * slider scroll range].
     */
    private void decreaseSliderScrollPos() {
        final String logTag = "decreaseSliderScrollPos";
        final int scrollRange = mVideoListAreaWrapper.getScrollRange();
        mSliderScrollPos = XulUtils.roundToInt((mCurrentScreen - 1) * mPosterScrollDelta);
        XulLog.i(TAG, logTag + " slider scroll pos=" + mSliderScrollPos + ", scroll range=" + scrollRange);
        if (mSliderScrollPos <= 0) {
            mSliderScrollPos = 0;
        } else if (mSliderScrollPos >= scrollRange) {
            mSliderScrollPos = scrollRange;
        }
    }

    /**
     * Subtracts one delta from the bar and floors it at min. It does nothing without the render or
     * when there are no screens.
     */
    private void decreaseScrollBarRange() {
        final String logTag = "decreaseScrollBarRange";
        if (mVodListScrollBarRender != null && mTotalScreens > 0) {
            float newMaxScrollRange = mCurrentScrollRange - mScrollXDelta;
            float minScrollRange = mVodListScrollBarRender.getMinScrollRange();
            if (newMaxScrollRange > minScrollRange) {
                mCurrentScrollRange = newMaxScrollRange;
            } else {
                mCurrentScrollRange = minScrollRange;
            }

            XulLog.i(TAG, logTag + " focus on scroll bar, current scroll range=" + mCurrentScrollRange);
            mVodListScrollBarRender.setSeekBarPos(mCurrentScrollRange);
        }
    }

    /**
     * Restores the counters to their starting values, clears the screen map, re-arms record-change
     * handling and puts the seek bar back at its minimum. It does not clear the posters, so
     * callers pair it with clearVideoListMassiveContent or a reload.
     */
    private void resetVideoListRequestParams() {
        XulLog.i(TAG, "resetVideoListRequestParams");
        mPosterIdx = 1;
        mCurrentScreen = 1;
        mTotalScreens = 0;
        mTotalPageNumber = 0;
        mSliderScrollPos = 0;
        mTotalPoster = 0;

        mCurrentPageIndex = 0;
        // -1 makes handlePosterData record screen 1 for the first poster of the next load.
        mLastScreenIndex = -1;
        mNeedHandleRecordChange = true;

        mScreenIndexPosterIndexMap.clear();
        if (mVodListScrollBarRender != null) {

            mVodListScrollBarRender.setSeekBarPos(mVodListScrollBarRender.getMinScrollRange());
            XulLog.i(TAG, "reset pos of seek bar!");
            mCurrentScrollRange = mVodListScrollBarRender.getMinScrollRange();
        }
    }

    /**
     * Gives the item at mPosterIdx (1-based) its screen by ceiling division and appends it as
     * screen_index. The first time a screen appears, its 0-based first index is stored in the
     * screen map; at 6 per screen, poster 1 adds 1→0 and poster 7 adds 2→6. The map is only
     * correct if items arrive in list order.
     */
    private XulDataNode handlePosterData(XulDataNode poserItem) {
        int currentScreenIndex = mPosterIdx / mCurrentPostersPerScreen;
        if (mPosterIdx % mCurrentPostersPerScreen > 0) {
            currentScreenIndex += 1;
        }
        if (mLastScreenIndex != currentScreenIndex) {
            mScreenIndexPosterIndexMap.put("" + currentScreenIndex, "" + (mPosterIdx - 1));
            mLastScreenIndex = currentScreenIndex;
        }
        poserItem.appendChild("screen_index", "" + currentScreenIndex);

        return poserItem;
    }

    /**
     * Each lookup runs only while its field is null, so calling this again only fills in what is
     * missing. It returns early when there is no render context.
     */
    private void initXulViews() {
        XulRenderContext xulRenderContext = xulGetRenderContext();
        if (xulRenderContext == null) {
            XulLog.i(TAG, "xulRenderContext is null!");
            return;
        }

        if (mMovieButtonPage == null) {
            mMovieButtonPage = xulRenderContext.findItemById("video_button_page_id");
            XulLog.i(TAG, "finish initializing mMovieButtonPage!" + mMovieButtonPage);
        }

        if (mTvSeriesButtonPage == null) {
            mTvSeriesButtonPage = xulRenderContext.findItemById("episode_button_page_id");
            XulLog.i(TAG, "finish initializing mTvSeriesButtonPage!" + mTvSeriesButtonPage);
        }

        if (mChangePageButton == null) {
            mChangePageButton = xulRenderContext.findItemById("slider_change_page_button");
            XulLog.i(TAG, "finish initializing mChangePageButton!" + mChangePageButton);
        }

        if (mScrollBarView == null) {
            mScrollBarView = xulRenderContext.findItemById("poster_scroll_bar");
            XulLog.i(TAG, "finish initializing mScrollBarView!" + mScrollBarView);
        }

        // The scroll bar render is kept only if it is a VodListPageSeekBarRender, so it has to be
        // looked up after the scroll bar view.
        if (mVodListScrollBarRender == null) {
            if (mScrollBarView != null) {
                XulViewRender render = mScrollBarView.getRender();
                if (render instanceof VodListPageSeekBarRender) {
                    mVodListScrollBarRender = ((VodListPageSeekBarRender) render);
                } else {
                    mVodListScrollBarRender = null;
                }
            }
            XulLog.i(TAG, "finish initializing mVodListScrollBarRender!" + mVodListScrollBarRender);
        }

        if (mVideoListSliderArea == null) {
            mVideoListSliderArea = xulRenderContext.findItemById("slider_video_list");
            XulLog.i(TAG, "finish initializing mVideoListSliderArea!" + mVideoListSliderArea);
        }

        if (mVideoListMassiveArea == null) {
            mVideoListMassiveArea = xulRenderContext.findItemById("area_massive_video_list");
            XulLog.i(TAG, "finish initializing videoListMassiveWrapper!" + mVideoListMassiveArea);
        }

        // Wrappers are created only after their views are found, so these steps must stay below
        // the view lookups.
        if (mVideoListMassiveArea != null && mVideoListMassiveWrapper == null) {
            mVideoListMassiveWrapper = XulMassiveAreaWrapper.fromXulView(mVideoListMassiveArea);
            XulLog.i(TAG, "finish initializing videoListMassiveWrapper!" + mVideoListMassiveWrapper);
        }

        if (mVideoListSliderArea != null && mVideoListAreaWrapper == null) {
            mVideoListAreaWrapper = XulSliderAreaWrapper.fromXulView(mVideoListSliderArea);
            XulLog.i(TAG, "finish initializing mVideoListAreaWrapper!" + mVideoListAreaWrapper);
        }

        if (mTotalNumberLabel == null) {
            mTotalNumberLabel = xulRenderContext.findItemById("label_total_video_number");
            XulLog.i(TAG, "finish initializing mTotalNumberLabel!" + mTotalNumberLabel);
        }

        if (mPageTitleLabel == null) {
            mPageTitleLabel = xulRenderContext.findItemById("label_page_title");
            XulLog.i(TAG, "finish initializing mPageTitleLabel!" + mPageTitleLabel);
        }
    }

    /**
     * 清空海报列表内容，并隐藏页码索引
     */
    private void clearVideoListMassiveContent() {
        // Creates the massive wrapper lazily if initXulViews did not, so clearing works whichever
        // method runs first.
        if (mVideoListMassiveWrapper == null && mVideoListMassiveArea != null) {
            mVideoListMassiveWrapper = XulMassiveAreaWrapper.fromXulView(mVideoListMassiveArea);
        }

        if (mVideoListMassiveWrapper != null) {

            // Jumps the slider back to the start without animation and drops the remembered
            // poster, so the function buttons cannot act on an item that is about to be removed.
            if (mVideoListAreaWrapper != null) {
                mVideoListAreaWrapper.scrollTo(0, false);
            }
            ((XulArea) mVideoListSliderArea).setDynamicFocus(null);
            mVideoListMassiveWrapper.clear();
        }

        // Hides the page index until a load adds items, then resets both number labels to 0.
        XulView pageIndexArea = xulGetRenderContext().findItemById("area_page_index");
        setXulStyle(pageIndexArea, "display", "none");

        resetPosterNumberLabel();
    }

    /**
     * 重置海报数量标签的信息
     */
    private void resetPosterNumberLabel() {
        // Sets the current-number label and the total label to 0.
        setXulAttr(xulGetRenderContext().findItemById("current_index_item"), "text", "0");
        setXulAttr(mTotalNumberLabel, "text", "0");
    }
}
