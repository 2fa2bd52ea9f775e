/*
 * Drives a video detail page: it reads the media, category and asset ids from the page parameters,
 * then loads media info, play authorization, the episode index, favorite state and recommendations
 * through the data service and binds them to the layout. appOnStartUp chains these queries with
 * XulQueryScheduler objects. Button focus is set only after the authorization and index schedulers
 * report back. The loading view is closed after authorization, index and favorites are done.
 * Fields such as authState, mediaIndexCount, lastPlayIndex and lastedPlayedEpsiod are written by
 * query callbacks and read by initFocus, the episode panel and the click handlers. Purchase and
 * login messages re-run authorization through reAuth, play-history messages refresh the
 * played-episode marks, and layout clicks arrive in xulDoAction, which opens the player or another
 * detail page and posts report messages.
 */
package com.dalnorix.senwei.app.behavior;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.XulDataNodeParseHelper;
import com.dalnorix.senwei.app.widget.CustomToast;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.Wrapper.XulGroupAreaWrapper;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.Wrapper.XulSliderAreaWrapper;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulQueryScheduler;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

/**
 * 视频详情页面控制类
 */
public class VideoDetailBehavior extends BaseBehavior {
    /**
     * Value of the episode button's index_ui_style data that selects the normal numbered episode
     * grid; it is also the initial mIndexUiStyle.
     */
    public static final String INDEX_UI_STYLE_DEFAULT = "0";
    /**
     * index_ui_style value that switches the episode panel to the wide, named-item layout and
     * makes requestMediaIndex ask for pages of 9.
     */
    public static final String INDEX_UI_STYLE_WATCH_FOCUS = "m1";
    /**
     * Key under which register() installs the factory in XulBehaviorManager.
     */
    public final static String NAME = "video_detail_behavior";

    private final static String TAG = VideoDetailBehavior.class.getSimpleName();
    /**
     * Static, so the size chosen by requestMediaIndex is shared by every instance of this
     * behavior; requestGroupFocus divides by its current value to find the group that holds the
     * last played episode.
     */
    private static int MEDIA_INDEX_PAGE_SIZE = 24;

    private String _mediaId;//媒资ID
    private String _categoryId;//分类ID
    private String _sourcePath;//页面来源path
    private String videoid;//视频ID
    private String mcontenttype;//内容类型

    private String mediaAssetId;//资源包ID
    /**
     * Set from the clicked button's index_ui_style in xulDoAction and turned into
     * isWatchFocusEpsiode by showEpisodeView.
     */
    private String mIndexUiStyle = INDEX_UI_STYLE_DEFAULT;//分集显示模式

    private XulView episodeBtnView;
    private XulView playBtnView;
    private XulView previewBtnView;

    private static final String NAME_NONE = "无";
    /**
     * Mirrors the favorite record; set by the favorites query and by switchCollectionState, the
     * latter only after its insert or delete succeeds.
     */
    private boolean isCollected = false;
    private XulUiBehavior.XulCancelable numberEpisodeSyncOp;
    /**
     * Zero-based index of the last played episode, taken from the history record's idx; 0 also
     * means requestGroupFocus has no group to move to.
     */
    private int lastPlayIndex = 0;
    /**
     * Position in the episode grid of the item matching lastPlayIndex; keeps its previous value
     * when no item matches.
     */
    private int lastPlayItemIndex = 0;
    /**
     * Set when the episode button is clicked before the index has loaded, and cleared when the
     * panel is shown.
     */
    private boolean needShowEpisodeView = false;
    /**
     * Group index last passed to refreshMediaIndex; starts at -1 so the first call, with group 0,
     * is not skipped.
     */
    private int lastLoadedIndexIndex = -1;
    /**
     * One-based episode number (history idx + 1), shown on the play button and turned back into a
     * zero-based index when Play is clicked.
     */
    private int lastedPlayedEpsiod;
    private XulDataNode mediaIndexData;
    /**
     * From the index reply's count_num; 0 when that value is missing or not a number, and with
     * authState "0" that leaves initFocus with no button to focus.
     */
    private int mediaIndexCount = 0;
    private boolean isIndexLoaded = false;

    /**
     * Play-authorization state: "0" lets initFocus show the play button, "1" keeps the page open
     * but shows only the preview button, and any other value makes mediaAuth show an error dialog.
     */
    private String authState = "0";
    /**
     * Becomes true when any product, or any of its and/or sub-products, in the authorization reply
     * has product_from "boss"; reset on every mediaAuth call.
     */
    private boolean isBossPayMedia = false;
    private boolean isLoginForBuy = false;
    private String productList = "";
    private boolean isWatchFocusEpsiode;
    private XulView mPageBackGroundImage = null;
    /**
     * True while the episode panel is visible; the back key and the deferred focus in
     * requestEpisodeFocus check it.
     */
    private boolean isEpisodeViewShowed = false;
    /**
     * Focus saved when the episode panel opens, so it can be restored when the panel closes.
     */
    private XulView lastFocusView = null;
    private XulDataNode mediaInfo;
    private XulDataNode authData;
    /**
     * Parsed from the string parameter needFocusOnEpisode, so only "true" in any letter case gives
     * true; a missing parameter gives false.
     */
    private boolean needFocusOnEpisode;

    /**
     * Holds the resume timestamp until xulOnStop replaces it with the elapsed milliseconds.
     */
    private long travelTime = 0;//总耗时

    public VideoDetailBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    /**
     * Must be called before a page can be created under NAME; the factory builds a fresh behavior
     * for each presenter.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new VideoDetailBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return VideoDetailBehavior.class;
            }
        });
    }

    @Override
    public void xulOnResume() {
        XulLog.d(TAG, "xulOnResume");
        // The same offset is set here and in xulOnStop, so both timestamps are read the same way
        // and their difference is the time spent on the page.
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
        // Turns the stored start time into elapsed milliseconds; for example a resume at 1000 and
        // a stop at 6500 reports 5500.
        travelTime = XulTime.currentTimeMillis() - travelTime;
        XulDataNode playClick = XulDataNode.obtainDataNode("play_click");
        playClick.appendChild("categoryId", _categoryId);
        playClick.appendChild("mediaId", _mediaId);
        playClick.appendChild("travelTime", String.valueOf(travelTime));

        // The exit report carries the category, the media id and the time spent on the page.
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_DETAIL_PAGE_EXIT).setData(playClick).post();

        super.xulOnStop();
    }

    @Override
    protected void appOnStartUp(boolean dataServiceReady) {
        XulLog.d(TAG, "appOnStartUp");

        //显示Loading页面
        showLoadingView();

        // getVideoParameter has already shown an error dialog when no media id is present, so only
        // the loading view needs closing here.
        if (!getVideoParameter()) {
            dismissLoadingView();
            return;
        }

        // Must run before the queries, so that the button views exist when initFocus runs from a
        // scheduler callback.
        initview();

        // The recommendation query is pulled only from playOrBuyScheduler's callback, so
        // recommendations load after the buttons have been arranged.
        final XulDataService ds = xulGetDataService();

        //查询推荐内容
        final XulQueryScheduler recommondScheduler = XulQueryScheduler.create();

        //鉴权和集数查询完成后，初始化按钮焦点，再执行推荐查询
        final XulQueryScheduler playOrBuyScheduler = XulQueryScheduler.create(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int index, XulDataNode value) {
                super.onResult(clause, index, value);
                // Runs in both the result path and the error path, so the buttons are arranged and
                // recommendations requested even when authorization or the index query fails.
                initFocus();
                recommondScheduler.exec();
                XulLog.d(TAG, " recommondScheduler.exec();!!!!!!!!!");
            }

            @Override
            public void onError(XulDataService.Clause clause, int value) {
                super.onError(clause, value);
                initFocus();
                recommondScheduler.exec();
                XulLog.d(TAG, " recommondScheduler.exec();!!!!!!!!!");
            }
        });
        //查询当前媒资包信息是否被播放授权策略允许播放
        final XulQueryScheduler mediaAuthScheduler = XulQueryScheduler.create();

        //查询当前媒资包信息类似播放几集
        final XulQueryScheduler mediaIndexScheduler = XulQueryScheduler.create();
        //查询当前媒资是否已经被收藏
        final XulQueryScheduler collectScheduler = XulQueryScheduler.create();


        //数据调用完成后，销毁LoadingView
        final XulQueryScheduler loadFinishScheduler = XulQueryScheduler.create(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int index, XulDataNode value) {
                super.onResult(clause, index, value);
                // Closes the loading view once its upstream schedulers (index, favorites and
                // authorization) have finished, whether they succeeded or not.
                dismissLoadingView();
            }

            @Override
            public void onError(XulDataService.Clause clause, int value) {
                super.onError(clause, value);
                dismissLoadingView();
            }
        });

        //视频信息查询完成后，查询收藏状态和集数信息
        final XulQueryScheduler mediaInfoScheduler = XulQueryScheduler.create(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int index, final XulDataNode value) {
                super.onResult(clause, index, value);

                // The favorites lookup and the index request are issued only here, after media
                // info has arrived, because both read cp_id from mediaInfo.
                String type = TestProvider.DKV_TYPE_FAVORITES;
                //查收藏历史
                ds.query(TestProvider.DP_USER_PRIVATE_DATA)
                        .where(TestProvider.DK_TYPE).is(type)
                        .where("id").is(_mediaId)
                        .where("cp_id").is(mediaInfo.getChildNodeValue("cp_id"))
                        .exec(collectScheduler.wrap(new XulDataCallback() {
                            @Override
                            public void onResult(XulDataService.Clause clause, int index, XulDataNode value) {
                                super.onResult(clause, index, value);
                                // A non-null reply means a favorite record exists for this id and
                                // cp_id; either way showCollectBtn also makes the button visible.
                                if (value != null) {
                                    isCollected = true;
                                    showCollectBtn(isCollected);
                                } else {
                                    isCollected = false;
                                    showCollectBtn(isCollected);
                                }
                            }

                            @Override
                            public void onError(XulDataService.Clause clause, int err) {
                                super.onError(clause, err);
                                // A failed lookup is reported with a code and treated as not
                                // collected.
                                isCollected = false;
                                showCollectBtn(isCollected);
                                reportException("103301504");
                            }
                        }));

                //查询媒资集数信息
                requestMediaIndex(mediaIndexScheduler, ds);
                // Each scheduler is executed only after its query has been wrapped into it; the
                // index scheduler feeds playOrBuyScheduler and loadFinishScheduler through the
                // links set up at the end of this method.
                mediaIndexScheduler.exec();
                collectScheduler.exec();
            }

            @Override
            public void onError(XulDataService.Clause clause, int err) {
                super.onError(clause, err);
            }
        });

        //查询视频信息
        ds.query(TestProvider.DP_MEDIAINFO)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_VIDEO_INFO_V3)
                .where(TestProvider.DK_MEDIA_ID).is(_mediaId)
                .pull(mediaInfoScheduler.wrap(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int index, XulDataNode dataNode) {
                        mediaInfo = dataNode;
                        // Closes the loading view as soon as media info answers, even if
                        // authorization or the index has not finished yet.
                        dismissLoadingView();
                        if (mediaInfo == null) {
                            showErrorDialog("10031001", false, new SelfDialogListener() {
                                @Override
                                public void onButtonClick(String btn) {
                                    finish();
                                }

                                @Override
                                public void onBack() {
                                    finish();
                                }
                            });
                            // Flags the clause as failed before returning; mediaInfoScheduler's
                            // result handler reads cp_id from mediaInfo and relies on it being
                            // non-null.
                            clause.setError(1);
                            return;
                        }
                        // Binds the info node to the layout binding named media_detail_info.
                        xulGetRenderContext().refreshBinding("media_detail_info", dataNode);
                        XulLog.d(TAG, "media_detail_info  data==" + XulDataNodeParseHelper.getXmlByXulDataNode(dataNode));

                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int err) {
                        super.onError(clause, err);
                        showErrorDialog("10031001", false, new SelfDialogListener() {

                            @Override
                            public void onButtonClick(String btn) {
                                finish();
                            }

                            @Override
                            public void onBack() {
                                finish();
                            }
                        });
                        dismissLoadingView();
                    }
                }));

        // The authorization query goes into mediaAuthScheduler, which starts at the end of this
        // method alongside media info instead of waiting for it.
        mediaAuth(mediaAuthScheduler, ds);

        //查询推荐内容
        ds.query(TestProvider.DP_RECOMMENDATION)
                .where(TestProvider.DK_MEDIA_ID).is(videoid)
                .where(TestProvider.DK_MEDIAASSET_ID).is(mediaAssetId)
                .where(TestProvider.DK_CATEGORY_ID).is(_categoryId)
                .pull(recommondScheduler.wrap(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int index, XulDataNode value) {
                        // This query is pulled only when playOrBuyScheduler's callback calls
                        // recommondScheduler.exec(); a null reply leaves the recommendation
                        // binding and the report untouched.
                        if (value != null) {
                            xulGetRenderContext().refreshBinding("recommendation", value);
                            XulLog.d(TAG, "data:///" + XulDataNodeParseHelper.getXmlByXulDataNode(value));

                            XulDataNode pageData = XulDataNode.obtainDataNode("page_list");
                            // The report gets a clone, so the node bound to the page is not shared
                            // with the message.
                            pageData.appendChild(value.makeClone());
                            XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_VOD_RECOMMOND_SHOW_CODE).setData(pageData).post();
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int err) {
                        super.onError(clause, err);
                        XulLog.d(TAG, "DP_RECOMMENDATION  onError!!+code==" + err);
                    }
                }));

        // Dependency links: playOrBuyScheduler follows the index and authorization schedulers, and
        // loadFinishScheduler follows the index, favorites and authorization schedulers.
        mediaIndexScheduler.schedule(playOrBuyScheduler, 0);
        mediaAuthScheduler.schedule(playOrBuyScheduler, 0);
        mediaIndexScheduler.schedule(loadFinishScheduler, 0);
        collectScheduler.schedule(loadFinishScheduler, 2);
        mediaAuthScheduler.schedule(loadFinishScheduler, 0);

        //执行查询
        mediaInfoScheduler.exec();
        // Only media info and authorization start here; favorites and the index start from
        // mediaInfoScheduler's callback, and recommendations start from playOrBuyScheduler's
        // callback.
        mediaAuthScheduler.exec();
    }

    private void mediaAuth(XulQueryScheduler dataScheduler, final XulDataService ds) {
        // Reset before each query, so a re-authorization after a purchase does not keep a boss
        // flag from the previous reply.
        isBossPayMedia = false;

        //查询播放鉴权
        XulLog.d(TAG, "_mediaId==" + _mediaId);
        ds.query(TestProvider.DP_MEDIA_PLAY_AUTH)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_AUTH_PLAY)
                .where(TestProvider.DK_MEDIA_ID).is(_mediaId)
                .where(TestProvider.DK_CATEGORY_ID).is(_categoryId)
                .exec(dataScheduler.wrap(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int index, XulDataNode value) {
                        // A null reply is handled like a refused authorization: a dialog whose
                        // button and back key both close the page, and the clause is flagged as
                        // failed.
                        if (value == null) {
                            showErrorDialog("10031004", false, new SelfDialogListener() {

                                @Override
                                public void onButtonClick(String btn) {
                                    finish();
                                }

                                @Override
                                public void onBack() {
                                    finish();
                                }
                            });
                            dismissLoadingView();
                            clause.setError(1);
                            return;
                        }
                        authData = value;
                        authState = value.getChildNodeValue("state");

                        XulLog.d(TAG, "authState----->!!!!!=" + authState);

                        // With state "1" the page stays open; buy_info is kept in productList and
                        // the product tree is scanned only to set isBossPayMedia.
                        if ("1".equals(authState)) {
                            productList = "";
                            //解析产品列表中是否包含boss计费产品
                            XulDataNode productListChild = value.getChildNode("product_list");
                            productList = value.getChildNodeValue("buy_info");

                            if (null != productListChild) {
                                // Walks each product and both of its nested lists; one "boss"
                                // entry anywhere is enough, for example a boss product found only
                                // inside the second product's product_or_list still sets the flag.
                                for (XulDataNode product = productListChild.getFirstChild();
                                     product != null;
                                     product = product.getNext()) {

                                    String fromBoss = product.getChildNodeValue("product_from");
                                    if ("boss".equals(fromBoss)) {
                                        isBossPayMedia = true;
                                    }
                                    XulDataNode productAndList = product.getChildNode("product_and_list");
                                    XulDataNode productAnd = null;
                                    if (null != productAndList) {
                                        productAnd = productAndList.getFirstChild();
                                    }
                                    for (; productAnd != null; productAnd = productAnd.getNext()) {
                                        String paFromBoss = productAnd.getChildNodeValue("product_from");
                                        if ("boss".equals(paFromBoss)) {
                                            isBossPayMedia = true;
                                        }
                                    }
                                    XulDataNode productOrList = product.getChildNode("product_or_list");
                                    XulDataNode productOr = null;
                                    if (null != productOrList) {
                                        productOr = productOrList.getFirstChild();
                                    }
                                    for (; productOr != null; productOr = productOr.getNext()) {
                                        String poFromBoss = productOr.getChildNodeValue("product_from");
                                        if ("boss".equals(poFromBoss)) {
                                            isBossPayMedia = true;
                                        }
                                    }
                                }
                            }
                        } else {
                            // Any state other than "0" or "1" ends in the error dialog; "0" falls
                            // through with nothing to do here, and initFocus later shows the play
                            // button.
                            if (!"0".equals(authState)) {
                                //鉴权失败
                                showErrorDialog("10031004", false, new SelfDialogListener() {
                                    @Override
                                    public void onButtonClick(String btn) {
                                        finish();
                                    }

                                    @Override
                                    public void onBack() {
                                        finish();
                                    }
                                });
                                dismissLoadingView();//鉴权失败之后loadingView也要销毁掉
                                clause.setError(1);
                            }
                        }

                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int err) {
                        super.onError(clause, err);
                        // A failed query gets the same dialog as a refused authorization.
                        showErrorDialog("10031004", false, new SelfDialogListener() {

                            @Override
                            public void onButtonClick(String btn) {
                                finish();
                            }

                            @Override
                            public void onBack() {
                                finish();
                            }
                        });
                        dismissLoadingView();
                    }
                }));
    }

    /**
     * 支付成功之后，处理播放信息
     *
     * @param node 支付成功之后带的信息
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_SUCCESS)
    private void handlePusrchaseSuccess(XulDataNode node) {

        XulLog.d(TAG, "支付成功，刷新按钮");

        // Reports the bought product id, parsed from the message's productId, before authorization
        // is queried again.
        XulDataNode buyO = XulDataNode.obtainDataNode("buy_ok");
        buyO.appendChild("productId", DataModelUtils.parseProductId(node.getChildNodeValue("productId")).productId);
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_DETAIL_PAGE_BUY_OK).setData(buyO).post();
        //重新查询鉴权
        reAuth();
    }

    /**
     * Re-runs play authorization in its own scheduler after a purchase or login; on success
     * initFocus rearranges the buttons for the new authState, while on error only the loading view
     * closes.
     */
    private void reAuth() {
        showLoadingView();
        final XulQueryScheduler dataScheduler = XulQueryScheduler.create(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int index, XulDataNode value) {
                super.onResult(clause, index, value);
                initFocus();
                dismissLoadingView();
            }

            @Override
            public void onError(XulDataService.Clause clause, int value) {
                super.onError(clause, value);
                dismissLoadingView();
            }
        });

        //查询当前媒资包信息是否被播放授权策略允许播放
        final XulDataService ds = xulGetDataService();

        //查询播放鉴权
        mediaAuth(dataScheduler, ds);
        //执行查询
        dataScheduler.exec();
    }


    /**
     * Fetches the episode index for the media, paged by MEDIA_INDEX_PAGE_SIZE, and stores it for
     * refreshMediaIndex; mediaInfo must be non-null because the query reads its cp_id.
     */
    private void requestMediaIndex(XulQueryScheduler dataScheduler, final XulDataService ds) {

        // isWatchFocusEpsiode is set only by showEpisodeView, so at start-up, before the panel has
        // been opened, the page size is 24.
        if (isWatchFocusEpsiode) {
            MEDIA_INDEX_PAGE_SIZE = 9;
        } else {
            MEDIA_INDEX_PAGE_SIZE = 24;
        }

        ds.query(TestProvider.DP_MEDIA_INDEX)
                .where(TestProvider.DK_MEDIA_ID).is(_mediaId)
                .where(TestProvider.DK_CP_ID).is(mediaInfo.getChildNodeValue("cp_id"))
                .where(TestProvider.DK_MEDIA_GROUP_PAGE_SIZE).is(MEDIA_INDEX_PAGE_SIZE)
                .pull(dataScheduler.wrap(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int index, XulDataNode dataNode) {
                        dismissLoadingView();
                        // An index reply without a playlist child counts as a failure;
                        // mediaIndexData and mediaIndexCount keep their previous values.
                        if (dataNode == null || dataNode.getChildNode("playlist") == null) {
                            clause.setError(1);
                            return;
                        }

                        mediaIndexData = dataNode;
                        XulLog.d(TAG, "requestMediaIndex=mediaIndexData=" + XulDataNodeParseHelper.getXmlByXulDataNode(mediaIndexData));

                        try {
                            // For example count_num "36" gives 36; a missing or non-numeric value
                            // raises NumberFormatException and falls back to 0.
                            mediaIndexCount = Integer.valueOf(dataNode.getChildNodeValue("count_num"));
                        } catch (NumberFormatException e) {
                            mediaIndexCount = 0;
                            e.printStackTrace();
                        }

                        XulLog.d(TAG, "requestMediaIndex=mediaIndexCount=" + mediaIndexCount);
                        isIndexLoaded = true;
                        // Shows group 0 in the episode grid; later group clicks call
                        // refreshMediaIndex with the clicked group's index.
                        refreshMediaIndex(0);

                        //同时把播放列表绑定到页面上
                        if (dataNode.getChildNode("playlist") != null) {
                            // The whole playlist node is also bound under media_index, in addition
                            // to being fed item by item into the grid.
                            xulGetRenderContext().refreshBinding("media_index", dataNode.getChildNode("playlist"));
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int err) {
                        super.onError(clause, err);
                        // An index failure shows its own error code, and both dialog actions close
                        // the page.
                        showErrorDialog("10031003", false, new SelfDialogListener() {

                            @Override
                            public void onButtonClick(String btn) {
                                finish();
                            }

                            @Override
                            public void onBack() {
                                finish();
                            }
                        });
                        dismissLoadingView();
                    }
                }));
    }

    /**
     * Runs on every key event. It lays out each episode_item for the current mode and sets its
     * text from its binding, then refreshes the played marks. Watch-focus mode uses 560-wide items
     * labelled by watch_focus_name inside a 1900-wide slider at x 98. Normal mode uses 164-wide
     * items labelled by index inside a 1700-wide slider at x 199.
     */
    private void buildWatchFocusData() {
        XulLog.d(TAG, "buildWatchFocusData!!!");
        XulArrayList<XulView> episodeItems = xulGetRenderContext().findItemsByClass("episode_item");
        XulView area_episode_slider = xulGetRenderContext().findItemById("area_episode_slider");
        if (!episodeItems.isEmpty()) {
            for (XulView episodeItem : episodeItems) {
                String episodeName;
                if (isWatchFocusEpsiode) {
                    area_episode_slider.setAttr("width", "1900");
                    area_episode_slider.setAttr("x", "98");
                    episodeItem.setAttr("width", "560");
                    episodeItem.setStyle("font-size", "32");
                    // Requires each item to have binding data that carries the attribute, since
                    // getValue is called on it directly.
                    episodeName = episodeItem.getBindingData(0).getAttribute("watch_focus_name").getValue();
                } else {
                    episodeItem.getBindingData(0).getAttribute("index");
                    area_episode_slider.setAttr("width", "1700");
                    area_episode_slider.setAttr("x", "199");
                    episodeItem.setAttr("width", "164");
                    episodeItem.setStyle("font-size", "42");
                    episodeName = episodeItem.getBindingData(0).getAttribute("index").getValue();
                }
                episodeItem.setAttr("text", episodeName);
                XulLog.d(TAG, "episodeName===" + episodeName + "////episodeItems=" + episodeItems.size());
                // Both the item and the slider are re-rendered, so the changed attributes and
                // styles take effect.
                episodeItem.resetRender();
                area_episode_slider.resetRender();
            }
        }
        // Runs even when no episode items exist.
        syncEpisodeSelection();
    }

    /**
     * Fills the episode grid (area_episode) with the items of the playlist group whose index
     * attribute equals index, then reloads the play history to mark the last played item.
     */
    private void refreshMediaIndex(int index) {
        // Selecting the group already shown does nothing; the index is recorded before the view
        // and data checks below, so a call that returns early still counts as loaded for that
        // index.
        if (lastLoadedIndexIndex == index) {
            return;
        }
        lastLoadedIndexIndex = index;

        XulView massiveView = xulGetRenderContext().findItemById("area_episode");
        XulMassiveAreaWrapper massiveAreaWrapper = XulMassiveAreaWrapper.fromXulView(massiveView);

        if (massiveAreaWrapper == null || mediaIndexData == null) {
            return;
        }

        ((XulArea) massiveView).setDynamicFocus(null);
        // Dynamic focus is cleared before the grid is refilled, so the remembered focus does not
        // point at an item that is about to be removed.
        massiveView.resetRender();

        XulDataNode playListData = mediaIndexData.getChildNode("playlist");
        XulLog.d(TAG, "refreshMediaIndex playListData!!!" +
                XulDataNodeParseHelper.getXmlByXulDataNode(playListData));

        if (playListData == null) {
            return;
        }

        massiveAreaWrapper.clear();

        XulDataNode group = playListData.getFirstChild();

        XulLog.d(TAG, "refreshMediaIndex group!!!" +
                XulDataNodeParseHelper.getXmlByXulDataNode(group));

        // Linear search over the groups; if none matches, group ends as null and the grid stays
        // empty after clear().
        for (; group != null; group = group.getNext()) {
            int currentIndex = XulUtils.tryParseInt(
                    group.getAttributeValue("index"));
            if (currentIndex == index) {
                break;
            }
        }

        if (group != null) {
            for (XulDataNode indexNode = group.getFirstChild();
                 indexNode != null;
                 indexNode = indexNode.getNext()) {
                XulLog.d(TAG, "refreshMediaIndex indexNode!!!" +
                        XulDataNodeParseHelper.getXmlByXulDataNode(indexNode));
                massiveAreaWrapper.addItem(indexNode);
            }
        }
        // syncContentView pushes the added items into the view; updateNumberEpisode(false) marks
        // the played item without moving focus.
        massiveAreaWrapper.syncContentView();
        updateNumberEpisode(false);
    }

    /**
     * Picks the page background from contenttype ("tv", "movie", or the default for anything else)
     * and caches the three button views that initFocus and updateNumberEpisode change.
     */
    private void initview() {
        // The background view is looked up once and reused on later calls.
        if (mPageBackGroundImage == null) {
            mPageBackGroundImage = _xulRenderContext.findItemById("image_page_background");
            XulLog.i(TAG, "finish initializing mPageBackGroundImage!" + mPageBackGroundImage);
        }

        if ("tv".equals(mcontenttype)) {
            setXulAttr(mPageBackGroundImage, "img.0", "file:///.assets/images/vod_list/tv_list_bg.jpg");
        } else if ("movie".equals(mcontenttype)) {
            setXulAttr(mPageBackGroundImage, "img.0", "file:///.assets/images/vod_list/movie_list_bg.jpg");
        } else {
            setXulAttr(mPageBackGroundImage, "img.0", "file:///.assets/images/bkg/default.jpg");
        }

        playBtnView = _xulRenderContext.findItemById("item_play_btn");
        episodeBtnView = _xulRenderContext.findItemById("item_episode_btn");
        previewBtnView = _xulRenderContext.findItemById("item_preview_btn");
    }


    /**
     * Decides which buttons show and which one gets focus from authState and mediaIndexCount. With
     * authState "1" the preview button is shown and focused. With "0" and 12 episodes the play and
     * episode buttons are shown and the episode button is focused; play reads "第5集" when
     * lastedPlayedEpsiod is 5. With "0" and one episode only play shows. With no episodes the
     * buttons keep their state and nothing is focused.
     */
    private void initFocus() {
        XulView focusView = null;
        XulLog.d(TAG, "authState:" + authState + " mediaIndexCount:" + mediaIndexCount);
        // Does nothing unless initview found all three buttons.
        if (playBtnView != null && previewBtnView != null && episodeBtnView != null) {
            // 播放授权策略不允许播放
            if (!"0".equals(authState)) {
                playBtnView.setStyle("display", "none");
                previewBtnView.setStyle("display", "block");
                focusView = previewBtnView;
            } else {
                if (mediaIndexCount > 1) {//有多集
                    playBtnView.setStyle("display", "block");//播放显示
                    previewBtnView.setStyle("display", "none");//预览隐藏
                    if (lastedPlayedEpsiod > 0) {
                        playBtnView.setAttr("text", "第" + lastedPlayedEpsiod + "集");
                    } else {
                        playBtnView.setAttr("text", "播放");
                    }

                    episodeBtnView.setStyle("display", "block");
                    focusView = episodeBtnView;
                } else if (mediaIndexCount == 1) {//有一集
                    playBtnView.setStyle("display", "block");
                    playBtnView.setAttr("text", "播放");

                    episodeBtnView.setStyle("display", "none");

                    previewBtnView.setStyle("display", "none");
                    focusView = playBtnView;
                } else {//没有集
                    XulLog.d(TAG, "剧集数异常 mediaIndexCount:" + mediaIndexCount);
                }
            }

            playBtnView.resetRender();
            episodeBtnView.resetRender();
            previewBtnView.resetRender();

            if (focusView != null) {
                final XulView finalFocusView = focusView;
                // Focus is requested after the pending layout finishes, so a button whose display
                // style just changed can take it.
                xulGetRenderContext().scheduleLayoutFinishedTask(new Runnable() {
                    @Override
                    public void run() {
                        xulGetRenderContext().getLayout().requestFocus(finalFocusView);
                    }
                });
            }
        }
    }

    /**
     * A login can change the authorization result, so isLoginForBuy is set and authorization is
     * queried again.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_USER_CHANGED)
    public void onLoginOk(Object obj) {
        XulLog.d(TAG, "用户登录");
        isLoginForBuy = true;
        reAuth();
    }

    /**
     * Receives play-history changes; the payload is expected as an Object array whose first entry
     * is the type and, for playlist changes, whose third entry is a XulDataNode carrying the video
     * id.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_RECORD_CHANGE)
    private void handleRecordChange(Object obj) {
        XulLog.d(TAG, "记录改变 object:" + obj);
        Object[] param = null;
        try {
            // A payload that is not an Object[] leaves param null, and the handler ignores it.
            param = (Object[]) obj;
        } catch (Exception e) {
            e.printStackTrace();
        }

        XulLog.d(TAG, "param:" + param);
        if (param != null && param.length > 0) {
            String type = String.valueOf(param[0]);
            XulLog.d(TAG, "type:" + type);
            if (TestProvider.DKV_TYPE_PLAYLIST.equals(type)) {
                if (param.length > 2) {
                    try {
                        // Only changes for the video shown on this page refresh the episode marks;
                        // a payload of the wrong type throws and is reported with the same code as
                        // an array that is too short.
                        String videoId = ((XulDataNode) param[2]).getAttributeValue("id");
                        if (DataModelUtils.parseMediaId(_mediaId).videoId.equals(videoId)) {
                            XulLog.d(TAG, "DKV_TYPE_PLAYLIST update");
                            showLoadingView();
                            // Passing true lets updateNumberEpisode move focus to the last played
                            // episode if the panel is open.
                            updateNumberEpisode(true);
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
     * Shows the favorites button in one of two states by swapping classes: collected uses
     * already_collect, otherwise media_btn and collect_btn; removing hide makes it visible the
     * first time the favorite state is known.
     */
    private void showCollectBtn(boolean isCollected) {
        XulView alreadyClloectView = _xulRenderContext.findItemById("item_collect_btn");

        if (isCollected) {
            alreadyClloectView.setAttr("text", "已收藏");
            alreadyClloectView.removeClass("media_btn");
            alreadyClloectView.removeClass("collect_btn");
            alreadyClloectView.addClass("already_collect");
        } else {
            alreadyClloectView.setAttr("text", "收 藏");
            alreadyClloectView.removeClass("already_collect");
            alreadyClloectView.addClass("media_btn");
            alreadyClloectView.addClass("collect_btn");
        }
        alreadyClloectView.removeClass("hide");
        alreadyClloectView.resetRender();
    }

    /**
     * Intercepts keys before the default handling: every key first re-lays out the episode items,
     * down inside the episode grid may jump to the last item, and back closes the episode panel.
     */
    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent ev) {
        //在这里进行按键拦截操作
        buildWatchFocusData();

        // ret starts as true, so every early return below consumes the key.
        boolean ret = true;
        XulLog.i(TAG, "dispatchKeyEvent " + ev.getKeyCode());
        //判断当前焦点所在元组里面是否在最后一行，且此时下面还有一行没显示完全
        if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            XulView focusView = xulGetRenderContext().getLayout().getFocus();
            if (focusView == null) {
                return ret;
            }

            XulView numberEpisode = xulGetRenderContext().findItemById("area_episode");
            if (numberEpisode != null && focusView.hasClass("episode_item")) {
                XulMassiveAreaWrapper numberEpisodeWrapper = XulMassiveAreaWrapper.fromXulView(numberEpisode);
                if (numberEpisodeWrapper != null) {
                    int count = numberEpisodeWrapper.itemNum();
                    if (count == 0) {
                        return ret;
                    }

                    // Rows hold 8 items. With count 20 and focused id 12: line = 1 and all_line =
                    // 3; 20 <= 23 and 3 > 2, so focus jumps to item 19 in the short last row. For
                    // id 16 (line = 2), all_line 3 is not greater than 3. For id 5, 20 <= 16
                    // fails. Both cases go to the default handling.
                    int id = numberEpisodeWrapper.getItemIdx(focusView);
                    int line = id / 8;
                    int all_line = (count + 7) / 8;

                    //判断是不是最后一行，而且最后一行是否展示完整
                    if (count <= id + 11 && all_line > line + 1) {
                        xulGetRenderContext().getLayout().requestFocus(numberEpisodeWrapper.getItemView(count - 1));
                        return ret;
                    }
                }
            }
        }
        if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back closes the open panel and is consumed; with the panel closed, back goes to the
            // default handling.
            if (isEpisodeViewShowed) {
                showEpisodeView(false);
                return ret;
            }
        }
        ret = super.xulOnDispatchKeyEvent(ev);
        return ret;
    }

    /**
     * Reads the page parameters into the id fields; returns true only when a non-empty media id is
     * present, and otherwise shows an error dialog that closes the page.
     */
    private boolean getVideoParameter() {
        boolean ret = false;
        Bundle bundle = _presenter.xulGetBehaviorParams();
        if (bundle != null) {
            _mediaId = bundle.getString("mediaId");
            _categoryId = bundle.getString("categoryId");
            _sourcePath = bundle.getString("sourcePath");
            mediaAssetId = bundle.getString("media_asset_id");
            mcontenttype = bundle.getString("contenttype");
            needFocusOnEpisode = Boolean.parseBoolean(bundle.getString("needFocusOnEpisode"));
            // videoid is the video part of the media id and is used as the recommendation key.
            videoid = DataModelUtils.parseMediaId(_mediaId).videoId;
        }
        XulLog.d(TAG, "extraInfo===" + bundle);
        if (TextUtils.isEmpty(_mediaId)) {
            showErrorDialog("10031011", false, new SelfDialogListener() {
                @Override
                public void onButtonClick(String btn) {
                    finish();
                }

                @Override
                public void onBack() {
                    finish();
                }
            });
        } else {
            // A missing categoryId is built from the asset id and the category_id parameter, and a
            // missing asset id is then parsed back from the category id, so whichever of the two
            // is present fills in the other.
            if (TextUtils.isEmpty(_categoryId)) {
                String category_id = bundle.getString("category_id");
                _categoryId = DataModelUtils.buildCategoryId(mediaAssetId, category_id);
            }
            if (TextUtils.isEmpty(mediaAssetId)) {
                mediaAssetId = DataModelUtils.parseCategoryId(_categoryId).assetId;
            }
            ret = true;
        }
        return ret;
    }

    //业务中处理emit抛出的指令命令
    @Override
    public void xulDoAction(XulView view, String action, String type, String command, Object extra) {
        // Click commands are handled first; onEpisodeBingingFinished is checked for any action,
        // and super receives every action that has not returned early.
        XulLog.d(TAG, "xulDoAction --》/action=" + action + "/type=" + type + "/command=" + command);
        if ("click".equals(action)) {
            XulDataNode info = XulDataNode.obtainDataNode("extInfo");//用于传递分集id

            if ("onCollectButtonClick".equals(command)) {

                XulDataNode collect_click = XulDataNode.obtainDataNode("collect_click");
                collect_click.appendChild("categoryId", _categoryId);
                collect_click.appendChild("mediaId", _mediaId);
                // collection_status is the state after the toggle: "true" when the media is not
                // yet collected, "false" when it was.
                if (isCollected) {
                    collect_click.appendChild("collection_status", "false");
                } else {
                    collect_click.appendChild("collection_status", "true");
                }

                //点击收藏的上报
                XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_DETAIL_PAGE_COLLECT_CLICK).setData(collect_click).post();
                //更新本地数据库
                switchCollectionState();
                return;
            }
            if ("onEpisodeGroupClick".equals(command)) {//点击不同的分组
                // For example, clicking the group with index "2" loads that group's items unless
                // that group is already shown.
                int index = XulUtils.tryParseInt(view.getDataString("index"));
                XulLog.d(TAG, "onEpisodeGroupClick index==" + index);
                refreshMediaIndex(index);
                return;
            }
            if ("onEpisodeButtonClick".equals(command)) {
                String index_ui_style = view.getDataString("index_ui_style");
                // The style stays in effect for later showEpisodeView calls, including the close
                // triggered by the back key.
                mIndexUiStyle = index_ui_style;
                if (isIndexLoaded) {
                    showEpisodeView(true);
                    updateNumberEpisode(true);
                } else {
                    // The panel is not opened here; the flag is set and the loading view shown
                    // while the index loads.
                    needShowEpisodeView = true;
                    //正在加载,显示loading界面
                    showLoadingView();
                }
                return;
            }


            // Every remaining click reads the clicked view's first binding node for its media id,
            // so such views must carry binding data.
            XulDataNode sInfo = view.getBindingData().get(0);
            String id = sInfo.getChildNodeValue("id");
            String videoid = DataModelUtils.parseMediaId(id).videoId;
            String vodtype = DataModelUtils.parseMediaId(id).videoType;
            // Episode number to zero-based index: lastedPlayedEpsiod 5 gives 4, and no history (0)
            // gives 0 after clamping.
            int vodindex = lastedPlayedEpsiod - 1;
            if (vodindex < 0) {
                vodindex = 0;
            }
            // _mediaId is overwritten here only for Play. Later queries and reports use the
            // rebuilt id.
            if ("onPlayButtonClick".equals(command)) {
                _mediaId = DataModelUtils.buildMediaId(videoid
                        , vodtype
                        , String.valueOf(vodindex));
            }

            // Episode items carry their own media id, which is passed to the player and the report
            // unchanged.
            if ("onPlayEpisodeButtonClick".equals(command)) {
                info.appendChild("mediaId", id);
                info.appendChild("categoryId", _categoryId);
                info.appendChild("media_asset_id", mediaAssetId);//资源包id
                UiManager.openUiPage("media_player", info);

                XulDataNode play_click = XulDataNode.obtainDataNode("play_click");
                play_click.appendChild("categoryId", _categoryId);
                play_click.appendChild("mediaId", id);
                play_click.appendChild("sourcePath", _sourcePath);
                play_click.appendChild("entrance", xulGetCurPageId());
                XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_DETAIL_PAGE_PLAY_CLICK).setData(play_click).post();
            } else if ("onPlayButtonClick".equals(command)) {
                // Uses the rebuilt _mediaId, so the player receives the last played episode index.
                info.appendChild("mediaId", _mediaId);
                info.appendChild("categoryId", _categoryId);
                info.appendChild("media_asset_id", mediaAssetId);//资源包id
                UiManager.openUiPage("media_player", info);
                XulLog.d(TAG, "onPlayEpisodeButtonClick  extInfo==" + XulDataNodeParseHelper.getXmlByXulDataNode(info));

                XulDataNode play_click = XulDataNode.obtainDataNode("play_click");
                play_click.appendChild("categoryId", _categoryId);
                play_click.appendChild("mediaId", _mediaId);
                play_click.appendChild("sourcePath", _sourcePath);
                play_click.appendChild("entrance", xulGetCurPageId());
                XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_DETAIL_PAGE_PLAY_CLICK).setData(play_click).post();

            } else if ("open_detail_page".equals(command)) {
                // Opens another detail page for the recommended item and records this page as its
                // source.
                info.appendChild("mediaId", id);
                info.appendChild("sourcePath", xulGetCurPageId());
                info.appendChild("categoryId", _categoryId);
                info.appendChild("media_asset_id", mediaAssetId);
                UiManager.openUiPage("page_video_detail", info);

                XulDataNode recommond_click = XulDataNode.obtainDataNode("recommond_click");
                // The reported category comes from buildCategoryId with an empty string, not from
                // _categoryId.
                recommond_click.appendChild("categoryId", DataModelUtils.buildCategoryId(""));
                recommond_click.appendChild("mediaId", id);
                recommond_click.appendChild("media_asset_id", mediaAssetId);
                XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_DETAIL_PAGE_RECOMMEND_CLICK).setData(recommond_click).post();
            } else if ("onPreviewButtonClick".equals(command)) {
                // Preview opens the player with the bound id and posts no report.
                info.appendChild("mediaId", id);
                info.appendChild("categoryId", _categoryId);
                info.appendChild("media_asset_id", mediaAssetId);//资源包id

                UiManager.openUiPage("media_player", info);
            }
        }
        if ("onEpisodeBingingFinished".equals(command)) {
            XulLog.d(TAG, "onEpisodeBingingFinished!!!!");
            // When the page was opened with needFocusOnEpisode, the episode panel opens by itself
            // once episode binding finishes, through a simulated click on the episode button 500
            // ms later.
            if (!isEpisodeViewShowed && needFocusOnEpisode){
                //延时0.5秒后自动点击选集按钮
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        XulLog.d(TAG, "isEpisodeViewShowed!!!!");
                        XulPage.invokeAction(episodeBtnView, "click");
                    }
                }, 500L);

            }
        }
        super.xulDoAction(view, action, type, command, extra);
    }

    /**
     * Shows or hides the episode panel and its mask, disabling the detail area while the panel is
     * open; every call refreshes the watch-focus flag from mIndexUiStyle.
     */
    private void showEpisodeView(boolean visible) {
        //点击选集之后显示选集页面
        isEpisodeViewShowed = visible;
        if (INDEX_UI_STYLE_WATCH_FOCUS.equals(mIndexUiStyle)) {
            isWatchFocusEpsiode = true;
        } else {
            isWatchFocusEpsiode = false;
        }
        XulView selectEpisodeArea = xulGetRenderContext().getLayout().findItemById("area_media_select_episode");
        XulView episodeMaskArea = xulGetRenderContext().getLayout().findItemById("area_media_episode_mask");

        XulView detailInfoArea = xulGetRenderContext().getLayout().findItemById("detail_info_area");

        if (visible) {
            detailInfoArea.setEnabled(false);
            needShowEpisodeView = false;
            selectEpisodeArea.removeClass("hide");
            episodeMaskArea.removeClass("hide");
            selectEpisodeArea.resetRender();
            episodeMaskArea.resetRender();
            //初始化选集列表的焦点
            lastFocusView = xulGetRenderContext().getLayout().getFocus();
            requestEpisodeFocus();
        } else {
            detailInfoArea.setEnabled(true);
            selectEpisodeArea.addClass("hide");
            episodeMaskArea.addClass("hide");
            selectEpisodeArea.resetRender();
            episodeMaskArea.resetRender();
            if (lastFocusView != null) {
                xulGetRenderContext().getLayout().requestFocus(lastFocusView);
            }
        }
    }

    /**
     * Moves the group list to the group that holds lastPlayIndex and loads that group's episodes;
     * for example lastPlayIndex 30 gives group 1 with page size 24, or group 3 with page size 9.
     */
    private void requestGroupFocus() {
        // With lastPlayIndex 0 the group list is left as it is, and the grid keeps whichever group
        // is loaded.
        if (lastPlayIndex > 0) {
            int groupIndex = (int) Math.floor(lastPlayIndex * 1.0 / MEDIA_INDEX_PAGE_SIZE);

            XulArrayList<XulView> groups = xulGetRenderContext().findItemsByClass("episode_group_item");
            if (!groups.isEmpty()) {
                for (XulView group : groups) {
                    if (XulUtils.tryParseInt(group.getDataString("index")) == groupIndex) {
                        XulView areaGroups = xulGetRenderContext().findItemById("area_groups");
                        XulView areaGroup = xulGetRenderContext().findItemById("area_group");

                        XulGroupAreaWrapper groupsAreaWrapper = XulGroupAreaWrapper.fromXulView(areaGroups);
                        XulSliderAreaWrapper groupAreaWrapper = XulSliderAreaWrapper.fromXulView(areaGroup);

                        // The slider scrolls the group into view, the group area marks only that
                        // group as checked, and dynamic focus points at it, so moving into the
                        // group list lands on it.
                        groupAreaWrapper.makeChildVisible(group, false);
                        groupsAreaWrapper.setAllUnchecked();
                        groupsAreaWrapper.setChecked(group);

                        if (areaGroup instanceof XulArea) {
                            ((XulArea) areaGroup).setDynamicFocus(group);
                        }
                        int index = XulUtils.tryParseInt(group.getDataString("index"));

                        refreshMediaIndex(index);

                        break;
                    }
                }
            }
        }
    }

    /**
     * Brings the last played episode into view and focuses it: selects its group, finds its
     * position in the grid, then scrolls and focuses once layout is done.
     */
    private void requestEpisodeFocus() {
        requestGroupFocus();

        XulView numberEpisode = xulGetRenderContext().findItemById("area_episode");
        if (numberEpisode == null) {
            return;
        }

        XulMassiveAreaWrapper numberEpisodeWrapper = XulMassiveAreaWrapper.fromXulView(numberEpisode);
        if (numberEpisodeWrapper == null) {
            return;
        }
        int count = numberEpisodeWrapper.itemNum();
        for (int i = 0; i < count; i++) {
            XulDataNode item = numberEpisodeWrapper.getItem(i);
            if (item == null) {
                continue;
            }
            // Items carry one-based index attributes while history is zero-based, so item "31"
            // matches lastPlayIndex 30.
            int index = XulUtils.tryParseInt(item.getAttributeValue("index")) - 1;
            if (index == lastPlayIndex) {
                lastPlayItemIndex = i;
                break;
            }
        }

        // Scrolling and focus wait until layout is done, because refreshMediaIndex may have just
        // refilled the grid.
        xulGetRenderContext().scheduleLayoutFinishedTask(new Runnable() {
            @Override
            public void run() {
                XulView numberEpisode = xulGetRenderContext().findItemById("area_episode");
                if (numberEpisode == null) {
                    return;
                }
                XulView sliderView = numberEpisode.findParentByType("slider");
                final XulMassiveAreaWrapper numberEpisodeWrapper = XulMassiveAreaWrapper.fromXulView(numberEpisode);
                if (numberEpisodeWrapper == null) {
                    return;
                }
                numberEpisodeWrapper.makeChildVisible(sliderView, lastPlayItemIndex, false, new Runnable() {
                    @Override
                    public void run() {
                        XulView focusView = numberEpisodeWrapper.getItemView(lastPlayItemIndex);

                        if (focusView != null) {
                            // The panel may have closed before the scroll finished, so focus moves
                            // only while it is still open.
                            if (isEpisodeViewShowed) {
                                xulGetRenderContext().getLayout().requestFocus(focusView);
                            }
                        }
                    }
                });
            }
        });
    }


    /**
     * Toggles the favorite record for this media: delete when collected, insert otherwise;
     * isCollected and the button change only in the success callbacks, and a toast is shown in
     * every callback.
     */
    private void switchCollectionState() {
        String type = TestProvider.DKV_TYPE_FAVORITES;

        XulDataService ds = xulGetDataService();
        // The delete matches type, id and cp_id, the same keys used by the favorites lookup in
        // appOnStartUp.
        if (isCollected) {
            ds.delete(TestProvider.DP_USER_PRIVATE_DATA)
                    .where(TestProvider.DK_TYPE).is(type)
                    .where("id").is(_mediaId)
                    .where("cp_id").is(mediaInfo.getChildNodeValue("cp_id"))
                    .exec(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int index, XulDataNode value) {
                            super.onResult(clause, index, value);
                            isCollected = false;
                            showCollectBtn(isCollected);
                            CustomToast.showToast(_presenter.xulGetContext(), getString(AppStringHelper.ID_MEDIA_DETAIL_CANCEL_COLLECT),
                                    null, 0, "popup-collect-toast-page");
                        }

                        @Override
                        public void onError(XulDataService.Clause clause, int err) {
                            super.onError(clause, err);
                            CustomToast.showToast(_presenter.xulGetContext(), getString(AppStringHelper.ID_MEDIA_DETAIL_CANCEL_COLLECT_ERROR),
                                    null, 0, "popup-collect-toast-page");
                        }
                    });
        } else {
            // The inserted record is mediaInfo itself with id and category appended, and cp_info
            // is set from its cp_id.
            mediaInfo.appendChild("id",_mediaId);
            mediaInfo.appendChild("category",_categoryId);
            ds.insert(TestProvider.DP_USER_PRIVATE_DATA)
                    .where(TestProvider.DK_TYPE).is(type)
                    .where("id").is(_mediaId)
                    .set("cp_info", mediaInfo.getChildNodeValue("cp_id"), "")
                    .value(mediaInfo)
                    .exec(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int index, XulDataNode value) {
                            super.onResult(clause, index, value);
                            isCollected = true;
                            showCollectBtn(isCollected);
                            CustomToast.showToast(_presenter.xulGetContext(), getString(AppStringHelper.ID_MEDIA_DETAIL_COLLECT_SUCCESS),
                                    null, 0, "popup-collect-toast-page");
                        }

                        @Override
                        public void onError(XulDataService.Clause clause, int err) {
                            super.onError(clause, err);
                            CustomToast.showToast(_presenter.xulGetContext(), getString(AppStringHelper.ID_MEDIA_DETAIL_COLLECT_SUCCESS),
                                    null, 0, "popup-collect-toast-page");
                        }
                    });
        }
    }

    @Override
    public void xulOnDestroy() {
        if (numberEpisodeSyncOp != null) {
            numberEpisodeSyncOp.cancel();
        }
        super.xulOnDestroy();
    }

    /**
     * Reads the play history for _mediaId, updates the play button text and lastPlayIndex from its
     * last entry, and marks the matching grid item as played. For example a last idx of "4" gives
     * lastedPlayedEpsiod 5 with the text "第5集", lastPlayIndex 4, and the item with index "5"
     * changes from noPlay to played.
     */
    private void updateNumberEpisode(final boolean lastIndexFocused) {

        final XulDataService xulDataService = xulGetDataService();
        xulDataService.query(TestProvider.DP_USER_PRIVATE_DATA)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_PLAYLIST)
                .where("id").is(_mediaId)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int p1, XulDataNode historyData) {

                        // A missing history node is reported as an error; an empty history node
                        // only closes the loading view.
                        if (historyData == null) {
                            dismissLoadingView();
                            reportException("102301509");
                            return;
                        }

                        // The last child is taken as the most recent playback.
                        XulDataNode lastSubIndexNode = historyData.getLastChild();
                        XulLog.d(TAG, "historyData:" + XulDataNodeParseHelper.getXmlByXulDataNode(historyData));
                        if (lastSubIndexNode == null) {
                            dismissLoadingView();
                            return;
                        }
                        lastedPlayedEpsiod = Integer.parseInt(lastSubIndexNode.getChildNodeValue("idx")) + 1;
                        if (lastedPlayedEpsiod > 0) {
                            playBtnView.setAttr("text", "第" + lastedPlayedEpsiod + "集");
                        } else {
                            playBtnView.setAttr("text", "播放");
                        }
                        if (lastSubIndexNode != null) {
                            lastPlayIndex = XulUtils.tryParseInt(lastSubIndexNode.getChildNodeValue("idx"));

                            // Focus moves only when the caller asks for it and the panel is open;
                            // refreshMediaIndex passes false, so refilling the grid does not pull
                            // focus.
                            if (isEpisodeViewShowed && lastIndexFocused) {
                                requestEpisodeFocus();
                            }
                        }

                        XulView numberEpisode = xulGetRenderContext().findItemById("area_episode");
                        String lastHistoryIdx = lastSubIndexNode.getChildNodeValue("idx");
                        if (numberEpisode != null) {
                            XulMassiveAreaWrapper numberEpisodeWrapper = XulMassiveAreaWrapper.fromXulView(numberEpisode);
                            int count = numberEpisodeWrapper == null ? 0 : numberEpisodeWrapper.itemNum();
                            for (int i = 0; i < count; i++) {
                                XulDataNode itemData = numberEpisodeWrapper.getItem(i);
                                XulView itemView = numberEpisodeWrapper.getItemView(i);
                                int videoIndex = itemData == null ? -1 : XulUtils.tryParseInt(itemData.getAttributeValue("index")) - 1;
                                // The comparison is on text, so it matches only when idx is
                                // written as a plain decimal, the way Integer.toString writes it.
                                if (Integer.toString(videoIndex).equals(lastHistoryIdx)) {
                                    XulLog.d(TAG, "videoIndex===" + videoIndex + "///lastHistoryIdx==" + lastHistoryIdx);
                                    if (itemData != null) {
                                        // Only noPlay items change; the history class itself is
                                        // applied by syncEpisodeSelection on the next key event.
                                        if ("noPlay".equals(itemData.getAttributeValue("play_state"))) {
                                            itemData.setAttribute("play_state", "played");
                                            XulLog.d(TAG, itemData + "///===" + XulDataNodeParseHelper.getXmlByXulDataNode(itemData));
                                        }
                                    }
                                    if (itemView != null) {
                                        itemView.resetRender();
                                    }
                                    break;
                                }
                            }
                        }
                        dismissLoadingView();
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int err) {
                        XulLog.d(TAG, "updateNumberEpisode onError historyClause:" + clause + " code:" + err);
                        dismissLoadingView();
                        reportException("102301509");
                    }
                });
    }

    /**
     * Adds episode_item_history to each grid child whose first binding node has play_state
     * "played", removes it from the others, and re-renders each child.
     */
    private void syncEpisodeSelection() {
        // The cast requires area_episode to be an XulArea.
        XulArea playListView = (XulArea) xulGetRenderContext().findItemById("area_episode");
        playListView.eachView(new XulArea.XulViewIterator() {

            @Override
            public boolean onXulView(int index, XulView view) {
                String played = view.getBindingData().get(0).getAttributeValue("play_state");
                if (!TextUtils.isEmpty(played) && played.equals("played")) {
                    view.addClass("episode_item_history");
                } else {
                    if (view.hasClass("episode_item_history")) {
                        view.removeClass("episode_item_history");
                    }
                }
                view.resetRender();
                return super.onXulView(index, view);
            }
        });
    }

    /**
     * Null-safe override that applies the style and re-renders the view at once.
     */
    @Override
    protected void setXulStyle(final XulView view, final String styleName, final String stype) {
        if (view == null) {
            XulLog.i(TAG, "setXulStyle view is null!");
            return;
        }
        view.setStyle(styleName, stype);
        view.resetRender();
    }
}
