/*
 * Runs a media detail page: it reads the launch parameters, then loads media info, play
 * authorization, the episode list, favorite state and recommendations through a set of linked
 * XulQueryScheduler objects. Each scheduler gathers the queries wrapped into it and starts them on
 * exec(). The media-info result starts the episode and favorites queries, because both need its
 * cp_id. Authorization and the episode count then decide which action button is shown and focused,
 * and only after that are recommendations loaded. Subscribed messages for purchase, user change
 * and play-record change rerun authorization or recolor episodes, and key handling steers focus in
 * the episode popup.
 */
package com.dalnorix.senwei.app.behavior;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.BuyConvertProductLogic;
import com.dalnorix.xul.Wrapper.XulLayerAreaWrapper;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulPullDataCollection;
import com.dalnorix.xulapp.model.XulQueryScheduler;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

public class MediaDetailBehavior extends BaseBehavior {
    private static final String TAG = MediaDetailBehavior.class.getSimpleName();
    public static final String NAME = "media_detail_behavior";
    /**
     * Font colors for episode items, applied in updateNumberEpisode: normal for unplayed items,
     * FOCUS_COLOR for the focused item (it overrides the other two), PLAYED_COLOR for items found
     * in the play history.
     */
    private static final String NORMAL_COLOR = "CCFFFFFF";
    private static final String FOCUS_COLOR = "FFFFFFFF";
    private static final String PLAYED_COLOR = "FF2E7DC6";
    /**
     * Handle returned by xulSyncMassiveData for the episode grid, kept so xulOnDestroy can cancel
     * the ongoing sync.
     */
    private XulUiBehavior.XulCancelable numberEpisodeSyncOp;

    /**
     * Current favorite state of this media, written by the favorites query and by
     * switchCollectionState, and read by the collect click handler to choose between delete and
     * insert.
     */
    private boolean isCollected = false;
    /**
     * Media info node from the DP_MEDIAINFO query; the episode, favorites and history queries all
     * read its cp_id, so they must only run after this is set.
     */
    private XulDataNode mediaInfo;
    private String _mediaId;
    private String _categoryId;
    private String _sourcePath;
    private String productList = "";
    /**
     * Static, so it is shared by every instance: onLocaleChanged sets it, appOnStartUp clears it,
     * and while it is true onLoginOk ignores user-change events.
     */
    private static boolean doNotReauthForVideo;
    /**
     * Static media info written only by the doPrefetch media-info callback and read by that
     * method's follow-up queries for cp_id.
     */
    private static XulDataNode tmpMediaInfo = null;
    /**
     * Taken from the "load_finished" value of the episode data on each sync pass; the episode
     * popup only opens once this is true.
     */
    private boolean isIndexLoaded = false;
    /**
     * Zero-based episode index of the last played episode, matched against each item's "index"
     * attribute minus one; set from "last_play_index" during sync and from the latest history
     * "idx" in updateNumberEpisode.
     */
    private int lastPlayIndex = 0;
    /**
     * Position inside the episode grid of the item matching lastPlayIndex; if no item matches, the
     * value from the previous search is kept.
     */
    private int lastPlayItemIndex = 0;
    /**
     * Play authorization state from the auth query; "0" means playable, any other value shows the
     * buy button. It starts as "1", so the page treats the media as not authorized until the auth
     * answer arrives.
     */
    private String authState = "1";
    /**
     * Episode count from "count_num"; it is 0 when that value is missing or not a number, and in
     * that case initFocus focuses no button.
     */
    private int mediaIndexCount = 0;
    /**
     * Holds the resume timestamp until xulOnStop replaces it with the elapsed time spent on the
     * page.
     */
    private long travelTime = 0;
    private String buyInfo;
    /**
     * Set when the buy button is pressed while the user is offline; after the next authorization
     * inside reAuth, it sends the user on to the order page if the media is still unauthorized,
     * and is then cleared.
     */
    private boolean isLoginForBuy = false;
    /**
     * Records an episode-button press made before the episode list finished loading, so the sync
     * helper can open the popup once loading is done.
     */
    private boolean needShowEpisodeView = false;
    private boolean isEpisodeViewShowed = false;
    /**
     * Focus held just before the episode popup opened, restored when the popup closes.
     */
    private XulView lastFocusView = null;

    public MediaDetailBehavior(XulPresenter xulActivity) {
        super(xulActivity);
    }

    /**
     * Registers a factory under NAME so the behavior manager can build a new MediaDetailBehavior
     * for each presenter that asks for this name.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new MediaDetailBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return MediaDetailBehavior.class;
            }
        });
    }

    @Override
    public void xulOnResume() {
        XulLog.d(TAG, "xulOnResume");
        // Resume and stop both set the same time-zone offset before reading the clock, so the two
        // readings can be subtracted consistently.
        XulTime.setTimeZoneOffset(8);
        travelTime = XulTime.currentTimeMillis();
        super.xulOnResume();
    }

    @Override
    public void xulOnRenderIsReady() {
        XulLog.d(TAG, "xulOnRenderIsReady");
        super.xulOnRenderIsReady();
    }

    @Override
    public void xulOnStop() {
        XulTime.setTimeZoneOffset(8);
        // Turns the stored start time into a duration; for example, a resume at 1,000,000 ms and a
        // stop at 1,045,000 ms posts a travelTime of 45000. Each resume restarts the measurement.
        travelTime = XulTime.currentTimeMillis() - travelTime;
        XulDataNode playClick = XulDataNode.obtainDataNode("play_click");
        playClick.appendChild("categoryId", _categoryId);
        playClick.appendChild("mediaId", _mediaId);
        playClick.appendChild("travelTime", String.valueOf(travelTime));

        // Reports leaving the detail page with category, media and time on page as an
        // EVENT_DETAIL_PAGE_EXIT message.
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_DETAIL_PAGE_EXIT).setData(playClick).post();
        super.xulOnStop();
    }

    /**
     * Writes the localized detail-page title into item_media_page_title.
     */
    private void initViews() {
        XulView pageTitleView = _xulRenderContext.findItemById("item_media_page_title");
        pageTitleView.setAttr("text", getString(AppStringHelper.ID_MEDIA_DETAIL_TITLE));
    }

    @Override
    protected void appOnStartUp(final boolean success) {
        XulLog.d(TAG, "appOnStartUp");
        // Cleared on every start so a page opened after a locale change reacts to login changes
        // again.
        doNotReauthForVideo = false;
        showLoadingView();
        // Without a media id, getVideoParameter has already shown its error dialog, so only the
        // loading view is dismissed and no query is started.
        if (!getVideoParameter()) {
            dismissLoadingView();
        } else {
            final XulDataService ds = xulGetDataService();
            // Created without a callback and started only from playOrBuyScheduler, so
            // recommendations load after the action buttons and focus are set.
            final XulQueryScheduler recommondScheduler = XulQueryScheduler.create();
            //调用购买还是播放的调度器
            final XulQueryScheduler playOrBuyScheduler = XulQueryScheduler.create(new XulDataCallback() {
                @Override
                public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                    super.onResult(clause, code, data);
                    initFocus();
                    recommondScheduler.exec();
                }

                @Override
                public void onError(XulDataService.Clause clause, int code) {
                    super.onError(clause, code);
                    initFocus();
                    recommondScheduler.exec();
                }
            });
            //获取media权限信息的调度器
            final XulQueryScheduler mediaAuthScheduler = XulQueryScheduler.create();
            //获取media剧集信息的调度器
            final XulQueryScheduler mediaIndexScheduler = XulQueryScheduler.create();
            //获取media收藏信息的调度器
            final XulQueryScheduler collectScheduler = XulQueryScheduler.create();
            //整页数据加载完毕调度器
            final XulQueryScheduler loadFinishScheduler =
                    XulQueryScheduler.create(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int code,
                                             XulDataNode data) {
                            super.onResult(clause, code, data);
                            dismissLoadingView();
                        }

                        @Override
                        public void onError(XulDataService.Clause clause, int code) {
                            super.onError(clause, code);
                            dismissLoadingView();
                        }
                    });
            //获取视频信息的调度器
            final XulQueryScheduler mediaInfoScheduler =
                    XulQueryScheduler.create(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int code,
                                             XulDataNode data) {
                            super.onResult(clause, code, data);
                            // Favorites lookup keyed by type, media id and cp_id; any non-null
                            // result counts as collected, and null or an error shows the plain
                            // collect button.
                            ds.query(TestProvider.DP_USER_PRIVATE_DATA).where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_FAVORITES).
                                    where("id").is(_mediaId).where("cp_id").is(mediaInfo.getChildNodeValue("cp_id")).
                                    exec(collectScheduler.wrap(new XulDataCallback() {
                                        @Override
                                        public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                                            super.onResult(clause, code, data);
                                            if (data != null) {
                                                isCollected = true;
                                                showCollectBtn(isCollected);
                                            } else {
                                                isCollected = false;
                                                showCollectBtn(isCollected);
                                            }
                                        }

                                        @Override
                                        public void onError(XulDataService.Clause clause, int code) {
                                            super.onError(clause, code);
                                            isCollected = false;
                                            showCollectBtn(isCollected);
                                            reportException("103301504");
                                        }
                                    }));
                            // The episode query must be wrapped into mediaIndexScheduler before
                            // that scheduler is started on the next line.
                            requestMediaIndex(mediaIndexScheduler, ds);
                            mediaIndexScheduler.exec();
                            collectScheduler.exec();
                        }

                        @Override
                        public void onError(XulDataService.Clause clause, int code) {
                            super.onError(clause, code);
                        }
                    });
            //获取基本数据
            ds.query(TestProvider.DP_MEDIAINFO).where(TestProvider.DK_TYPE)
                    .is(TestProvider.DKV_TYPE_VIDEO_INFO_V3).where(TestProvider.DK_MEDIA_ID)
                    .is(_mediaId).pull(mediaInfoScheduler.wrap(new XulDataCallback() {
                @Override
                public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                    // A null result or an empty cp_id shows an error dialog and marks the clause
                    // with an error (1 or 2). The info binding is refreshed before the cp_id
                    // check, so details still appear when cp_id is missing.
                    mediaInfo = data;
                    if (mediaInfo == null) {
                        showErrorDialog("10031001");
                        dismissLoadingView();
                        clause.setError(1);
                    } else {
                        xulGetRenderContext().refreshBinding("media_detail_info", data);
                        XulLog.d(TAG, "cp_id:" + mediaInfo.getChildNodeValue("cp_id"));
                        if (TextUtils.isEmpty(mediaInfo.getChildNodeValue("cp_id"))) {
                            showErrorDialog("103301503");
                            dismissLoadingView();
                            clause.setError(2);
                        }
                    }
                }

                @Override
                public void onError(XulDataService.Clause clause, int code) {
                    super.onError(clause, code);
                    showErrorDialog("10031001");
                    dismissLoadingView();
                }
            }));
            //获取媒体授权信息
            mediaAuth(mediaAuthScheduler, ds);
            // Recommendations fill the "recommendation" binding and are also posted as a page_list
            // message for EVENT_VOD_RECOMMOND_SHOW_CODE.
            ds.query(TestProvider.DP_RECOMMENDATION).where(TestProvider.DK_MEDIA_ID).is(_mediaId)
                    .pull(recommondScheduler.wrap(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                            xulGetRenderContext().refreshBinding("recommendation", data);
                            XulDataNode pageData = XulDataNode.obtainDataNode("page_list");
                            pageData.appendChild(data.makeClone());
                            XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_VOD_RECOMMOND_SHOW_CODE).setData(pageData).post();
                        }
                    }));
            // Episode and auth both feed playOrBuyScheduler because initFocus needs both
            // mediaIndexCount and authState. Episode, favorites and auth all feed
            // loadFinishScheduler.
            mediaIndexScheduler.schedule(playOrBuyScheduler, 0);
            mediaAuthScheduler.schedule(playOrBuyScheduler, 0);
            mediaIndexScheduler.schedule(loadFinishScheduler, 0);
            collectScheduler.schedule(loadFinishScheduler, 2);
            mediaAuthScheduler.schedule(loadFinishScheduler, 0);
            // Only media info and auth start here; episodes and favorites start from the
            // media-info callback, and recommendations start from playOrBuyScheduler.
            mediaInfoScheduler.exec();
            mediaAuthScheduler.exec();
        }
    }

    //请求剧集信息
    private void requestMediaIndex(XulQueryScheduler dataScheduler, XulDataService ds) {
        // Episode list for this media and cp_id; mediaInfo must already be set, which the caller
        // ensures by calling this only from the media-info success path.
        ds.query(TestProvider.DP_MEDIA_INDEX).where(TestProvider.DK_MEDIA_ID)
                .is(_mediaId).where(TestProvider.DK_CP_ID).is(mediaInfo.getChildNodeValue("cp_id"))
                .pull(dataScheduler.wrap(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        if (data == null) {
                            dismissLoadingView();
                            showErrorDialog("10031003");
                        } else {
                            try {
                                // A missing or non-numeric "count_num" makes Integer.valueOf throw
                                // NumberFormatException, so the count falls back to 0.
                                mediaIndexCount = Integer.valueOf(data.getChildNodeValue("count_num"));
                            } catch (NumberFormatException e) {
                                mediaIndexCount = 0;
                                e.printStackTrace();
                            }
                            setTimeLenLabelVisible(mediaIndexCount);
                            // Called for each pass of the massive-data sync. It pulls the
                            // "playlist" child for display and updates the load state and
                            // last-played index as it goes, and returns an "empty" node when there
                            // is no playlist.
                            XulDataNodeHelper helper = new XulDataNodeHelper() {
                                @Override
                                public XulDataNode getData(XulDataNode data) {
                                    if (data != null && data.getChildNode("playlist") != null) {
                                        try {
                                            // Boolean.valueOf does not throw, so only a bad
                                            // "last_play_index" reaches the catch, which resets
                                            // lastPlayIndex to 0.
                                            isIndexLoaded = Boolean.valueOf(data.getChildNodeValue("load_finished"));
                                            lastPlayIndex = Integer.valueOf(data.getChildNodeValue("last_play_index"));
                                        } catch (NumberFormatException e) {
                                            lastPlayIndex = 0;
                                        }
                                        // Fulfils an episode-button press that arrived before
                                        // loading finished; the popup opens 300 ms after the
                                        // loading view is dismissed.
                                        if(isIndexLoaded && needShowEpisodeView){
                                            dismissLoadingView();
                                            xulGetRenderContextView().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showEpisodeView(true);
                                                }
                                            }, 300);
                                        }
                                        return data.getChildNode("playlist");
                                    } else {
                                        return XulDataNode.obtainDataNode("empty");
                                    }
                                }
                            };
                            // Keeps area_episode in step with the pulled data collection; the
                            // returned handle is stored so the sync can be cancelled on destroy.
                            numberEpisodeSyncOp = xulSyncMassiveData(
                                    helper, xulGetRenderContext().findItemById("area_episode"),
                                    (XulPullDataCollection) clause.dataOperation(), data,
                                    1500);
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {
                        super.onError(clause, code);
                        showErrorDialog("10031003");
                        dismissLoadingView();
                    }
                }));
    }

    private void mediaAuth(XulQueryScheduler dataScheduler, XulDataService ds) {
        // Cleared before every auth request so a stale buy_info is not reused when the new answer
        // has none.
        buyInfo = "";
        ds.query(TestProvider.DP_MEDIA_PLAY_AUTH).where(TestProvider.DK_ACTION)
                .is(TestProvider.DKV_ACT_AUTH_PLAY).where(TestProvider.DK_MEDIA_ID).is(_mediaId)
                .where(TestProvider.DK_CATEGORY_ID).is(_categoryId).exec(dataScheduler.wrap(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                if (data != null) {
                    authState = data.getChildNodeValue("state");
                    // State "20" shows an error dialog and flags the clause, and in that case no
                    // product data is read.
                    if (processErrorcode4Auth(authState)) {
                        dismissLoadingView();
                        clause.setError(1);
                    } else {
                        //如果是已购买用户，状态码返回0
                        if (!"0".equals(authState)) {
                            productList = "";
                            XulDataNode productListNode = data.getChildNode("product_list");
                            buyInfo = data.getChildNodeValue("buy_info");
                            if (productListNode != null) {
                                for (XulDataNode product = productListNode.getFirstChild(); product != null; product = product.getNext()) {
                                    productList += "," + product.getChildNodeValue("id");
                                }
                                if (productList.length() > 0) {
                                    productList = productList.substring(1);
                                }
                            }

                        }
                    }
                } else {
                    // A null auth answer is treated like a failure: error dialog, loading
                    // dismissed and the clause flagged.
                    showErrorDialog("10031004");
                    dismissLoadingView();
                    clause.setError(1);
                }
            }

            @Override
            public void onError(XulDataService.Clause clause, int code) {
                super.onError(clause, code);
                showErrorDialog("10031004");
                dismissLoadingView();
            }
        }));
    }

    /**
     * Returns true only for state "20", after showing its error dialog; callers then stop
     * processing the auth result.
     */
    private boolean processErrorcode4Auth(String code) {
        if ("20".equals(code)) {
            showErrorDialog("10031003");
            return true;
        }
        return false;
    }

    /**
     * Shows exactly one action button: buy when authState is not "0"; otherwise episode selection
     * for more than one episode and play for exactly one. For example, authState "0" with a count
     * of 3 shows and focuses the episode button. A count of 0 or below only logs, changes no
     * styles and requests no focus.
     */
    private void initFocus() {
        XulView playBtnView = _xulRenderContext.findItemById("item_play_btn");
        XulView buyBtnView = _xulRenderContext.findItemById("item_buy_btn");
        XulView episodeBtnView = _xulRenderContext.findItemById("item_episode_btn");
        XulView focusView = null;
        XulLog.d(TAG, "authState:" + authState + "mediaIndexCount:" + mediaIndexCount);
        if (!"0".equals(authState)) {
            playBtnView.setStyle("display", "none");
            buyBtnView.setStyle("display", "block");
            episodeBtnView.setStyle("display", "none");
            focusView = buyBtnView;
        } else {
            if (mediaIndexCount > 1) {
                playBtnView.setStyle("display", "none");
                buyBtnView.setStyle("display", "none");
                episodeBtnView.setStyle("display", "block");
                focusView = episodeBtnView;
            } else if (mediaIndexCount == 1) {
                playBtnView.setStyle("display", "block");
                buyBtnView.setStyle("display", "none");
                episodeBtnView.setStyle("display", "none");
                focusView = playBtnView;
            } else {
                XulLog.d(TAG, "剧集数异常 mediaIndexCount:" + mediaIndexCount);
            }
        }
        playBtnView.resetRender();
        buyBtnView.resetRender();
        episodeBtnView.resetRender();
        if (focusView != null) {
            final XulView finalFocusView = focusView;
            // Focus is requested after the layout pass so the display changes above have taken
            // effect before the target view is focused.
            xulGetRenderContext().scheduleLayoutFinishedTask(new Runnable() {
                @Override
                public void run() {
                    xulGetRenderContext().getLayout().requestFocus(finalFocusView);
                }
            });
        }
    }

    /**
     * After a purchase, posts EVENT_DETAIL_PAGE_BUY_OK with the product id parsed by
     * DataModelUtils, then reruns authorization so the buttons reflect the new rights.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_SUCCESS)
    private void handlePusrchaseSuccess(XulDataNode dataNode) {
        XulLog.d(TAG, "支付成功，刷新按钮");
        XulDataNode buyOk = XulDataNode.obtainDataNode("buy_ok");
        buyOk.appendChild("productId",
                DataModelUtils.parseProductId(dataNode.getChildNodeValue("productId")).productId);
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_DETAIL_PAGE_BUY_OK).setData(buyOk).post();
        reAuth();
    }

    /**
     * Reruns only the auth query on its own scheduler, then resets the buttons through initFocus.
     * The order-center jump happens only when the user logged in to buy and the media is still not
     * playable. isLoginForBuy is cleared after every successful answer but not on error.
     */
    private void reAuth() {
        showLoadingView();
        XulQueryScheduler dataScheduler = XulQueryScheduler.create(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                super.onResult(clause, code, data);
                initFocus();
                dismissLoadingView();
                //为购买而登录且仍未授权时跳转订购页
                if (!"0".equals(authState) && isLoginForBuy) {
                    BuyConvertProductLogic.setBuyInfos(_mediaId, buyInfo);
                    XulDataNode extInfo = XulDataNode
                            .obtainDataNode("extInfo");
                    extInfo.appendChild("mediaId", _mediaId);
                    extInfo.appendChild("productIds", productList);
                    extInfo.appendChild("buyInfos", buyInfo);
                    UiManager.openUiPage("page_order_center", extInfo);
                }
                isLoginForBuy = false;
            }

            @Override
            public void onError(XulDataService.Clause clause, int code) {
                super.onError(clause, code);
                dismissLoadingView();
            }
        });
        XulDataService ds = xulGetDataService();
        mediaAuth(dataScheduler, ds);
        dataScheduler.exec();
    }

    /**
     * Skipped while doNotReauthForVideo is set. An offline user clears isLoginForBuy before reAuth
     * so the order page is not opened; an online user keeps it, so a login started from the buy
     * button can continue to ordering.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_USER_CHANGED)
    public void onLoginOk(Object object) {
        if (!doNotReauthForVideo) {
            XulLog.d(TAG, "用户登录");
            XulDataService ds = xulGetDataService();
            ds.query(TestProvider.DP_USERINFO).exec(new XulDataCallback() {
                @Override
                public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                    // Reads the "state" child straight from the user-info answer, so that node
                    // must be present.
                    String state = data.getChildNode("state").getValue();
                    if ("online".equals(state)) {
                        reAuth();
                    } else {
                        isLoginForBuy = false;
                        reAuth();
                    }
                }
            });
        }
    }

    /**
     * Expects an Object[] whose first element is the record type and whose third is the changed
     * XulDataNode. A failed cast leaves param null and the event is ignored.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_RECORD_CHANGE)
    private void handleRecordChange(Object object) {
        XulLog.d(TAG, "记录改变 object:" + object);
        Object[] param = null;
        try {
            param = (Object[]) object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        XulLog.d(TAG, "param:" + param);
        if (param != null && param.length > 0) {
            String type = String.valueOf(param[0]);
            XulLog.d(TAG, "type:" + type);
            // Only playlist records matter. The node's "id" attribute is compared with the video
            // id parsed from _mediaId, and only a match triggers the episode recolor. Fewer than
            // three elements, or an exception while checking, reports 102301509.
            if (TestProvider.DKV_TYPE_PLAYLIST.equals(type)) {
                if (param.length > 2) {
                    try {
                        String videoId = ((XulDataNode) param[2]).getAttributeValue("id");
                        if (DataModelUtils.parseMediaId(_mediaId).videoId.equals(videoId)) {
                            XulLog.d(TAG, "DKV_TYPE_PLAYLIST update");
                            showLoadingView();
                            updateNumberEpisode();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        reportException("102301509");
                    }
                } else {
                    reportException("102301509");
                }
            }
        }
    }

    /**
     * Switches item_collect_btn between the collected and collect text and classes, then removes
     * "hide" so the button is shown once its first state is known.
     */
    private void showCollectBtn(boolean isCollected) {
        XulView alreadyClloectView = _xulRenderContext.findItemById("item_collect_btn");
        if (isCollected) {
            alreadyClloectView.setAttr("text", getString(AppStringHelper.ID_MEDIA_DETAIL_ALREADY_COLLECT));
            alreadyClloectView.removeClass("media_btn");
            alreadyClloectView.removeClass("collect_btn");
            alreadyClloectView.addClass("already_collect");
        } else {
            alreadyClloectView.setAttr("text", getString(AppStringHelper.ID_MEDIA_DETAIL_COLLECTION));
            alreadyClloectView.removeClass("already_collect");
            alreadyClloectView.addClass("media_btn");
            alreadyClloectView.addClass("collect_btn");
        }
        alreadyClloectView.removeClass("hide");
        alreadyClloectView.resetRender();
    }

    /**
     * Episodes are laid out ten per row. Pressing down from an item whose target row cannot hold
     * focus jumps to the last episode, and back closes the episode popup when it is open.
     */
    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent event) {
        XulLog.i(TAG, "dispatchKeyEvent " + event.getKeyCode());
        boolean handled = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            XulView focusView = xulGetRenderContext().getLayout().getFocus();
            // With no focused view the event is reported as handled and not passed on; an empty
            // episode grid is handled the same way.
            if (focusView == null) {
                return handled;
            }
            XulView numberEpisode = xulGetRenderContext().findItemById("area_episode");
            if (numberEpisode != null && focusView.hasClass("episode_item")) {
                XulMassiveAreaWrapper numberEpisodeWrapper = XulMassiveAreaWrapper.fromXulView(numberEpisode);
                if (numberEpisodeWrapper != null) {
                    int count = numberEpisodeWrapper.itemNum();
                    if (count == 0) {
                        return handled;
                    }
                    int id = numberEpisodeWrapper.getItemIdx(focusView);//获取当前焦点
                    // Example with count 23 and focus on item 15: line is 1 and all_line is
                    // (23+9)/10 = 3. Since 23 <= 26 and 3 > 2, focus moves to item 22. From item 5
                    // the test 23 <= 16 fails, so the default movement applies. On the last row
                    // line+1 equals all_line, so that case is also left to default handling.
                    int line = id / 10;//集数当前行
                    int all_line = (count + 9) / 10;//所有集数的行数
                    // 下一行不足以承接焦点时，焦点移到最后一集
                    if ((count <= (id + 11)) && (all_line > (line + 1))) {
                        xulGetRenderContext().getLayout().requestFocus(numberEpisodeWrapper.getItemView(count - 1));
                        return handled;
                    }
                }
            }
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back first closes the episode popup and consumes the key; only when the popup is
            // closed does back reach the base behavior.
            if (isEpisodeViewShowed) {
                showEpisodeView(false);
            } else {
                handled = super.xulOnDispatchKeyEvent(event);
            }
        } else {
            handled = super.xulOnDispatchKeyEvent(event);
        }
        return handled;
    }

    //获取视频启动参数
    private boolean getVideoParameter() {
        // Reads mediaId, categoryId and sourcePath from the behavior params. An empty mediaId
        // shows an error dialog and stops the page setup.
        Bundle extraInfo = _presenter.xulGetBehaviorParams();
        if (extraInfo != null) {
            _mediaId = extraInfo.getString("mediaId");
            _categoryId = extraInfo.getString("categoryId");
            _sourcePath = extraInfo.getString("sourcePath");
        }

        if (TextUtils.isEmpty(_mediaId)) {
            showErrorDialog("10031011");
            return false;
        }
        // When no categoryId is passed, one is built by DataModelUtils from the separate
        // media_asset_id and category_id params.
        if (TextUtils.isEmpty(_categoryId)) {
            String mediaAssetId = extraInfo.getString("media_asset_id");
            String categoryId = extraInfo.getString("category_id");
            _categoryId = DataModelUtils.buildCategoryId(mediaAssetId, categoryId);
        }
        return true;
    }

    @Override
    public void xulDoAction(final XulView source, String event, String type, String param, Object userdata) {
        // Dispatches clicks by the action param. Collect, buy and episode clicks return early.
        // Play, open_detail_page and any other click param, as well as any non-click event, fall
        // through to the base xulDoAction.
        if ("click".equals(event)) {
            XulDataNode extInfo = XulDataNode
                    .obtainDataNode("extInfo");
            // The posted collection_status is the state after toggling: "true" when the media is
            // not yet collected. The actual change is then made by switchCollectionState.
            if ("onCollectButtonClick".equals(param)) {
                XulDataNode collectClick = XulDataNode.obtainDataNode("collect_click");
                collectClick.appendChild("categoryId", _categoryId);
                collectClick.appendChild("mediaId", _mediaId);
                if (isCollected) {
                    collectClick.appendChild("collection_status", "false");
                } else {
                    collectClick.appendChild("collection_status", "true");
                }
                XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_DETAIL_PAGE_COLLECT_CLICK).setData(collectClick).post();
                switchCollectionState();
                return;
            } else if ("onBuyButtonClick".equals(param)) {
                XulDataService ds = xulGetDataService();
                ds.query(TestProvider.DP_USERINFO).exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        String state = data.getChildNode("state").getValue();
                        if ("online".equals(state)) {
                            BuyConvertProductLogic.setBuyInfos(_mediaId, buyInfo);
                            extInfo.appendChild("mediaId", _mediaId);
                            extInfo.appendChild("productIds", productList);
                            extInfo.appendChild("buyInfos", buyInfo);
                            UiManager.openUiPage("page_order_center", extInfo);
                        } else {
                            extInfo.appendChild("login_action", "true");
                            isLoginForBuy = true;
                            UiManager.openUiPage("page_login", extInfo);
                        }
                    }
                });
                return;
            } else if ("onEpisodeButtonClick".equals(param)) {
                if(isIndexLoaded) {
                    showEpisodeView(true);
                }else{
                    needShowEpisodeView = true;
                    showLoadingView();
                }
                return;
            } else {
                // Play and recommendation clicks take the target id from the first binding data
                // node of the clicked view, so that view must carry binding data.
                String id = source.getBindingData().get(0).getChildNodeValue("id");
                extInfo.appendChild("mediaId", id);
                if ("onPlayButtonClick".equals(param)) {
                    UiManager.openUiPage("media_player", extInfo);
                    XulDataNode playClick = XulDataNode.obtainDataNode("play_click");
                    playClick.appendChild("categoryId", _categoryId);
                    playClick.appendChild("mediaId", _mediaId);
                    playClick.appendChild("sourcePath", _sourcePath);
                    playClick.appendChild("entrance",xulGetCurPageId());
                    XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_DETAIL_PAGE_PLAY_CLICK).setData(playClick).post();
                } else if ("open_detail_page".equals(param)) {
                    // Opening another detail page passes the current page id as sourcePath and
                    // reports the click with a category id built from an empty string.
                    extInfo.appendChild("sourcePath", xulGetCurPageId());
                    UiManager.openUiPage("page_media_detail", extInfo);
                    XulDataNode recommondClick = XulDataNode.obtainDataNode("recommond_click");
                    recommondClick.appendChild("categoryId", DataModelUtils.buildCategoryId(""));
                    recommondClick.appendChild("mediaId", id);
                    XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_DETAIL_PAGE_RECOMMEND_CLICK).setData(recommondClick).post();
                }
            }
        }
        super.xulDoAction(source, event, type, param, userdata);
    }


    /**
     * 显示选集弹窗
     *
     * @param show 是否显示
     */
    private void showEpisodeView(boolean show) {
        // Opening disables the main detail area so focus stays in the popup, clears any pending
        // open request and saves the current focus before moving it to the last-played episode.
        // Closing re-enables the area and restores that saved focus.
        isEpisodeViewShowed = show;
        XulView mediaDetailArea = xulGetRenderContext().getLayout().findItemById("area_media_detail");
        XulView selectEpisodeArea = xulGetRenderContext().getLayout().findItemById("area_media_select_episode");
        XulView episodeMaskArea = xulGetRenderContext().getLayout().findItemById("area_media_episode_mask");
        if (show) {
            needShowEpisodeView = false;
            mediaDetailArea.setEnabled(false);
            selectEpisodeArea.removeClass("hide");
            episodeMaskArea.removeClass("hide");
            mediaDetailArea.resetRender();
            selectEpisodeArea.resetRender();
            episodeMaskArea.resetRender();
            lastFocusView = xulGetRenderContext().getLayout().getFocus();
            requestEpisodeFocus();
        } else {
            mediaDetailArea.setEnabled(true);
            selectEpisodeArea.addClass("hide");
            episodeMaskArea.addClass("hide");
            mediaDetailArea.resetRender();
            selectEpisodeArea.resetRender();
            episodeMaskArea.resetRender();
            if (lastFocusView != null) {
                xulGetRenderContext().getLayout().requestFocus(lastFocusView);
            }
        }
    }

    /**
     * 请求剧集弹窗焦点
     */
    private void requestEpisodeFocus() {
        // Finds the grid position whose "index" attribute minus one equals lastPlayIndex; for
        // example, with lastPlayIndex 3 the item with index "4" is chosen. After layout, the
        // enclosing slider scrolls to it, and it is focused only if the popup is still open when
        // the scroll finishes.
        XulView numberEpisode = xulGetRenderContext().findItemById("area_episode");
        if (numberEpisode != null) {
            XulMassiveAreaWrapper numberEpisodeWrapper = XulMassiveAreaWrapper.fromXulView(numberEpisode);
            if (numberEpisodeWrapper != null) {
                int itemNum = numberEpisodeWrapper.itemNum();

                for (int i = 0; i < itemNum; i++) {
                    XulDataNode itemData = numberEpisodeWrapper.getItem(i);
                    if (itemData != null) {
                        int index = XulUtils.tryParseInt(itemData.getAttributeValue("index")) - 1;
                        if (index == lastPlayIndex) {
                            lastPlayItemIndex = i;
                            break;
                        }
                    }
                }
                xulGetRenderContext().scheduleLayoutFinishedTask(new Runnable() {
                    @Override
                    public void run() {
                        XulView numberEpisode = xulGetRenderContext().findItemById("area_episode");
                        if (numberEpisode != null) {
                            XulView sliderView = numberEpisode.findParentByType("slider");
                            XulMassiveAreaWrapper numberEpisodeWrapper = XulMassiveAreaWrapper.fromXulView(numberEpisode);
                            if (numberEpisodeWrapper != null) {
                                numberEpisodeWrapper.makeChildVisible(sliderView, lastPlayItemIndex, false, new Runnable() {
                                    @Override
                                    public void run() {
                                        final XulView focusView =
                                                numberEpisodeWrapper.getItemView(lastPlayItemIndex);
                                        if (focusView != null && isEpisodeViewShowed) {
                                            xulGetRenderContext().getLayout().requestFocus(focusView);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Deletes or inserts the favorites record depending on the current state. isCollected flips
     * only in the success callback, so a failure shows an error dialog and leaves the button
     * unchanged.
     */
    private void switchCollectionState() {
        XulLog.d(TAG, "switchCollectionState");
        final XulDataService ds = xulGetDataService();
        if (isCollected) {
            ds.delete(TestProvider.DP_USER_PRIVATE_DATA).where(TestProvider.DK_TYPE)
                    .is(TestProvider.DKV_TYPE_FAVORITES).where("id").is(_mediaId).
                    where("cp_id").is(mediaInfo.getChildNodeValue("cp_id")).exec(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                            super.onResult(clause, code, data);
                            isCollected = false;
                            showCollectBtn(isCollected);
                            refreshCollectNotice(getString(AppStringHelper.ID_MEDIA_DETAIL_CANCEL_COLLECT));
                        }

                        @Override
                        public void onError(XulDataService.Clause clause, int code) {
                            super.onError(clause, code);
                            showErrorDialog("10031006");
                        }
                    });
        } else {
            // The insert stores the full mediaInfo node as the record value together with the
            // cp_id under "cp_info".
            ds.insert(TestProvider.DP_USER_PRIVATE_DATA).where(TestProvider.DK_TYPE)
                    .is(TestProvider.DKV_TYPE_FAVORITES).where("id").is(_mediaId)
                    .set("cp_info", mediaInfo.getChildNodeValue("cp_id"), "").value(mediaInfo)
                    .exec(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                            super.onResult(clause, code, data);
                            isCollected = true;
                            showCollectBtn(isCollected);
                            refreshCollectNotice(getString(AppStringHelper.ID_MEDIA_DETAIL_COLLECT_SUCCESS));
                        }

                        @Override
                        public void onError(XulDataService.Clause clause, int code) {
                            super.onError(clause, code);
                            showErrorDialog("102301505");
                        }
                    });
        }
    }

    /**
     * Puts the message into collect_success_label and blinks the "collect_success" class on the
     * notice layer.
     */
    private void refreshCollectNotice(String msg) {
        XulView collectSuccessView = _xulRenderContext.findItemById("item_collect_success");
        XulView view = collectSuccessView.findItemById("collect_success_label");
        view.setAttr("text", msg);
        view.resetRender();
        XulLayerAreaWrapper.fromXulView(collectSuccessView).blinkClass("collect_success");
    }

    @Override
    public void xulOnDestroy() {
        // The episode sync is cancelled before base teardown so it no longer pushes data into this
        // page's views.
        if (numberEpisodeSyncOp != null) {
            numberEpisodeSyncOp.cancel();
        }
        super.xulOnDestroy();
    }

    /**
     * Re-reads the playlist history for this media and cp_id and recolors every episode item. The
     * last history entry sets lastPlayIndex, and the popup focus moves to it when the popup is
     * open. Every path ends by dismissing the loading view shown by handleRecordChange.
     */
    private void updateNumberEpisode() {
        XulDataService xulDataService =
                xulGetDataService();
        xulDataService.query(TestProvider.DP_USER_PRIVATE_DATA)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_PLAYLIST)
                .where("id").is(_mediaId)
                .where("cp_id").is(mediaInfo.getChildNodeValue("cp_id"))
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause historyClause, int code,
                                         XulDataNode historyData) {
                        XulLog.d(TAG, "historyData:" + historyData);
                        if (historyData == null) {
                            dismissLoadingView();
                            reportException("102301509");
                        } else {
                            XulDataNode lastSubIndexNode = historyData.getLastChild();
                            if(lastSubIndexNode != null) {
                                // The last child of the history is taken as the most recent play,
                                // so its "idx" becomes the new last-played index.
                                lastPlayIndex = XulUtils.tryParseInt(lastSubIndexNode.getChildNodeValue("idx"));
                                if(isEpisodeViewShowed) {
                                    requestEpisodeFocus();
                                }
                            }
                            XulView numberEpisode = xulGetRenderContext().findItemById("area_episode");
                            if(numberEpisode != null) {
                                XulMassiveAreaWrapper numberEpisodeWrapper = XulMassiveAreaWrapper.fromXulView(numberEpisode);
                                int itemNum = numberEpisodeWrapper == null ? 0 : numberEpisodeWrapper.itemNum();

                                for(int i = 0; i<itemNum; i++){
                                    XulDataNode itemData = numberEpisodeWrapper.getItem(i);
                                    if (itemData == null) {
                                        continue;
                                    }
                                    // Items use one-based "index" attributes, while history "idx"
                                    // values are compared directly with the zero-based index; for
                                    // example, index "2" becomes 1 and matches a history idx of 1.
                                    int index = XulUtils.tryParseInt(itemData.getAttributeValue("index")) - 1;
                                    boolean itemPlayed = isItemPlayed(historyData, index);
                                    XulView itemView = numberEpisodeWrapper.getItemView(i);
                                    if(itemPlayed){
                                        if(itemView != null){
                                            itemView.setStyle("font-color", PLAYED_COLOR);
                                            itemView.setAttr("play_state", "played");
                                        }
                                    } else {
                                        if(itemView != null) {
                                            itemView.setStyle("font-color", NORMAL_COLOR);
                                            itemView.setAttr("play_state", "noPlay");
                                        }
                                    }
                                    // The focused item keeps the focus color even when it is
                                    // played, because this style is set after the played or normal
                                    // color.
                                    if(itemView != null && itemView.hasFocus()){
                                        itemView.setStyle("font-color", FOCUS_COLOR);
                                    }
                                    if(itemView != null) {
                                        itemView.resetRender();
                                    }
                                }
                            }
                            dismissLoadingView();
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause historyClause, int code) {
                        XulLog.d(TAG, "updateNumberEpisode onError historyClause:" + historyClause + " code:" + code);
                        dismissLoadingView();
                        reportException("102301509");
                    }
                });

    }

    /**
     * Linear scan of the history children for an "idx" equal to index; a null history or a
     * negative index returns false straight away.
     */
    private boolean isItemPlayed(XulDataNode historyData, int index) {
        if(historyData == null || index < 0){
            return false;
        }

        for(XulDataNode subIndexNode = historyData.getFirstChild(); subIndexNode != null; subIndexNode = subIndexNode.getNext()){

            int idx = XulUtils.tryParseInt(subIndexNode.getChildNodeValue("idx"));

            if(index == idx){
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only on a "prefetch-uiAction" request whose data has an ext_info node. It loads media
     * info into the static tmpMediaInfo, then issues the episode and favorites queries for that
     * media with its cp_id, plus a recommendation query. The callbacks do nothing with these
     * results beyond storing tmpMediaInfo.
     */
    public static void doPrefetch(final XulDataService dataService,
                                  final String prefetchType, final XulView srcView, XulDataNode data) {
        XulLog.d(TAG, "doPrefetch implementation extInfo:" + data);
        if (data == null || !"prefetch-uiAction".equals(prefetchType)) {
            return;
        }
        XulDataNode extInfo = data.getChildNode("ext_info");
        if (extInfo != null) {
            final String mediaId = extInfo.getChildNodeValue("mediaId");
            final XulQueryScheduler mediaIndexScheduler = XulQueryScheduler.create();
            final XulQueryScheduler collectScheduler = XulQueryScheduler.create();
            final XulQueryScheduler mediaInfoScheduler =
                    XulQueryScheduler.create(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int code,
                                             XulDataNode data) {
                            super.onResult(clause, code, data);
                            // Follow-up queries need cp_id, so they run only when some media info
                            // has been stored in tmpMediaInfo.
                            if (tmpMediaInfo != null) {
                                //预先获取剧集信息
                                dataService.query(TestProvider.DP_MEDIA_INDEX).where(TestProvider.DK_MEDIA_ID)
                                        .is(mediaId).where(TestProvider.DK_CP_ID).is(tmpMediaInfo.getChildNodeValue("cp_id"))
                                        .pull(mediaIndexScheduler.wrap(new XulDataCallback() {
                                            @Override
                                            public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                                            }

                                            @Override
                                            public void onError(XulDataService.Clause clause, int code) {
                                                super.onError(clause, code);
                                            }
                                        }));
                                //预先获取收藏信息
                                dataService.query(TestProvider.DP_USER_PRIVATE_DATA).where(TestProvider.DK_TYPE)
                                        .is(TestProvider.DKV_TYPE_FAVORITES).where("id")
                                        .is(mediaId).where("cp_id")
                                        .is(tmpMediaInfo.getChildNodeValue("cp_id")).exec(collectScheduler.wrap(new XulDataCallback() {
                                    @Override
                                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                                        super.onResult(clause, code, data);
                                    }

                                    @Override
                                    public void onError(XulDataService.Clause clause, int code) {
                                        super.onError(clause, code);
                                    }
                                }));
                                mediaIndexScheduler.exec();
                                collectScheduler.exec();
                            }
                        }
                    });
            final XulQueryScheduler recommondScheduler = XulQueryScheduler.create();
            //获取视频信息
            dataService.query(TestProvider.DP_MEDIAINFO).where(TestProvider.DK_TYPE)
                    .is(TestProvider.DKV_TYPE_VIDEO_INFO_V3).where(TestProvider.DK_MEDIA_ID)
                    .is(mediaId).pull(mediaInfoScheduler.wrap(new XulDataCallback() {
                @Override
                public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                    tmpMediaInfo = data;
                }

                @Override
                public void onError(XulDataService.Clause clause, int code) {
                    super.onError(clause, code);
                }
            }));
            dataService.query(TestProvider.DP_RECOMMENDATION).where(TestProvider.DK_MEDIA_ID).is(mediaId)
                    .pull(recommondScheduler.wrap(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        }
                    }));
            mediaInfoScheduler.exec();
            recommondScheduler.exec();
        }
    }

    /**
     * Adds the episode count to the label text only when there is more than one episode, but
     * always sets the label to display, so single-episode media keep the label's existing text.
     */
    private void setTimeLenLabelVisible(int episode) {
        XulView episodeCount = xulGetRenderContext().findItemById("item_length_and_episode_count");
        if (episode > 1) {
            episodeCount.setAttr("text", getString(AppStringHelper.ID_MEDIA_DETAIL_EPISODE_NUM) + episode + getString(AppStringHelper.ID_MEDIA_DETAIL_EPISODE_UNIT));
        }
        episodeCount.setStyle("display", "block");
        episodeCount.resetRender();
    }

    @Override
    protected void onLocaleChanged() {
        doNotReauthForVideo = true;
    }
}
