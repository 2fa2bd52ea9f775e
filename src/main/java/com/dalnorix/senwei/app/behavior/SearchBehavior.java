/*
 * Drives a search page. At startup it loads numbered hot words and a name-to-URL picture map, then
 * runs keyword queries against the search provider and switches between a hot-words panel and a
 * paged result grid. Page commands arrive through xulDoAction, which starts a search, opens a
 * detail page (in-app, or through a third-party app chosen by getCpName), or tracks which
 * eight-item page holds the focused poster. The keyword, the running query and the result sync
 * task are shared state: clearing the keyword on back press makes a late query result drop itself,
 * and each new search cancels the previous query and sync. Search activity is reported through
 * posted messages.
 */
package com.dalnorix.senwei.app.behavior;

import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.xul.Utils.XulCachedHashMap;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.Wrapper.XulSliderAreaWrapper;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulLayout;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulPullDataCollection;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.Locale;

public class SearchBehavior extends BaseBehavior {

    public static final String NAME = "search_behavior";

    /**
     * Current keyword. An empty or null value marks the search as cancelled, and doSearch's
     * callback checks this before showing any result.
     */
    private String mSearchStr = null;

    /**
     * One-based page of the focused poster, or 0 when the grid is empty. It is updated on each
     * poster focus and passed to massivePageSlip.
     */
    private int pageIndex = 0;       // 搜索结果框中的当前页码
    /**
     * Total pages from the last result, taken as the total divided by 8 and rounded up. It is set
     * to 0 after a query error.
     */
    private int pageNum = 0;         // 搜索结果框中的总页数

    private XulView mXulSearchBox;   /* 搜索框 */
    private XulView mXulSearchResultPanel;  // 搜索结果
    private XulView mXulSearchResultSlider; /* 搜索结果 滚动父容器 */
    private XulView mXulSearchResult;       /* 搜索结果容器 */
    private XulView mXulHotWordsPanel;      // 热搜词panel
    private XulView mXulHotWordsSlider;     /* 热搜 滚动父容器 */
    private XulView mCurrentPage;           /* 当前页 */
    private XulView mPageNum;               /* 总页数 */

    /**
     * Filled at startup from the CP picture query, with each entry keyed by the item's name child
     * and holding its url child.
     */
    private XulCachedHashMap<String, String> xulCpPicMap = new XulCachedHashMap<String, String>();

    /**
     * Set when a hot word without a video id starts a search. The next hotwordsearch command then
     * moves focus to the first result and clears the flag.
     */
    private boolean isEnterFromHot = false;
    /**
     * Set again whenever the keyboard gains focus. The first poster focus after that posts one
     * query event with the box text and clears the flag, so each keyboard-to-results move reports
     * once.
     */
    private boolean isUpLoadQueryData = true;

    /**
     * String form of pageNum, shown after a slash in the page counter.
     */
    private String total_num = null;
    /**
     * Written by getCpName only when it returns true, and read right after for the third-party app
     * launch.
     */
    private String packageName;
    private String downloadUrl;
    private XulView mXulHotWordArea;

    /**
     * 保存当前搜索结果数据同步的异步任务
     */
    private XulUiBehavior.XulCancelable pageDataSyncOp = null;
    /**
     * Data service of the latest keyword query. doSearch cancels its clause before replacing it,
     * so only the newest search delivers results.
     */
    private XulDataService dsDoSearch;


    public SearchBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
        dsDoSearch = xulGetDataService();
    }

    /**
     * 向XulBehaviorManager注册该行为
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new SearchBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return SearchBehavior.class;
            }
        });
    }

    /**
     * 初始化视图, 并加载热搜词和CP图片
     */
    @Override
    protected void appOnStartUp(boolean success)
    {
        initViews();
        sendSeachEvent();
        XulDataService ds = xulGetDataService();
        // Pulls the hot-word list for the hot_search binding.
        ds.query(TestProvider.DP_SEARCH)
                .where(TestProvider.DK_CAT).is(TestProvider.DKV_CAT_HOTWORDS)
                .pull(new XulDataCallback() {

                    @Override
                    public void onResult(XulDataService.Clause clause, int status, XulDataNode result)
                    {
                        // Numbers the hot words from 1 in list order (the third item gets index
                        // "3") before binding them to hot_search.
                        int i = 1;
                        for (XulDataNode item = result.getFirstChild(); item != null; item = item.getNext()) {
                            item.appendChild("index", String.valueOf(i));
                            i++;
                        }
                        _xulRenderContext.refreshBinding("hot_search", result);
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int status) {
                        super.onError(clause, status);
                    }
                });

        // Runs the CP picture query once and stores each name/url pair in xulCpPicMap.
        ds.query(TestProvider.DP_SEARCH)
                .where(TestProvider.DK_CAT).is(TestProvider.DKV_CAT_CPPIC)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int status, XulDataNode result)
                    {
                        for (XulDataNode first = result.getFirstChild(); first != null; first = first.getNext()) {
                            String id = first.getChildNodeValue("name");
                            String url = first.getChildNodeValue("url");
                            xulCpPicMap.put(id, url);
                        }
                        super.onResult(clause, status, result);
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int status) {
                        super.onError(clause, status);
                    }
                });
    }

    /**
     * 初始化视图变量
     */
    private void initViews()
    {
        //获取加载的xul样式渲染单元位置
        mXulSearchBox = _xulRenderContext.findItemById("item_search_text");
        mXulSearchResultPanel = _xulRenderContext.findItemById("area_search_result");
        mXulSearchResultSlider = _xulRenderContext.findItemById("area_result_slider");
        mXulSearchResult = _xulRenderContext.findItemById("area_result_massive");
        mXulHotWordsPanel = _xulRenderContext.findItemById("area_hot_search");
        mXulHotWordsSlider = _xulRenderContext.findItemById("area_hot_search_result");
        mCurrentPage = _xulRenderContext.findItemById("item_page_index");
        mPageNum = _xulRenderContext.findItemById("item_page_count");

        _xulRenderContext.getLayout().initFocus();
        // Looks up the same id as mXulHotWordsSlider. The search commands enable or disable this
        // area depending on whether the box holds text.
        mXulHotWordArea = _xulRenderContext.findItemById("area_hot_search_result");
    }

    /**
     * 实现xul框架中的行为
     *
     * @param source  命令源的XulView(命令源，例如Poster)
     * @param action  trigger 动作（例如：user/click）
     * @param type    事件（例如：onxxx）
     * @param command 命令（例如：open_sub_details）
     * @param userdata 数据
     */
    @Override
    public void xulDoAction(final XulView source, String action, String type, String command, Object userdata)
    {
        // The media id is split by parseMediaId into video type and sub index, and original_id is
        // sent both as third_video_id and cp_original_id. The result event is posted before the
        // target page opens.
        if ("open_detail_page".equals(command))
        {
            String cp_id = source.getDataString("cp_id");
            String video_id = source.getDataString("video_id");
            // Reads ids from the first binding node of the clicked poster, so the source must
            // carry binding data.
            XulDataNode dataNode = source.getBindingData().get(0);
            String original_id = dataNode.getChildNodeValue("original_id");
            String id = dataNode.getChildNodeValue("id");
            XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
            DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(id);

            extInfo.appendChild("video_type", mediaId.videoType);
            extInfo.appendChild("third_video_id", original_id);
            extInfo.appendChild("video_index", mediaId.subIndex);
            extInfo.appendChild("cp_original_id", original_id);
            extInfo.appendChild("data", "");
            extInfo.appendChild("mediaId", id);
            sendSeachResultEvent(id, video_id);
            extInfo.appendChild("sourcePath", xulGetCurPageId());
            // getCpName picks the route and, on true, fills packageName and downloadUrl used just
            // below.
            if (getCpName(cp_id))
            {
                extInfo.appendChild("third_app_package_name", packageName);
                extInfo.appendChild("third_app_download_addr", downloadUrl);
                UiManager.openThirdApp("m_open_third_app_detail_page", extInfo);
            }
            else
            {
                UiManager.openUiPage("page_media_detail", extInfo);
            }
        }

        else
        {
            // The command checks below are separate ifs, not an exclusive chain. Every command
            // except doSearch also reaches super.xulDoAction at the end, unless an empty hot-word
            // search returns early.
            if ("hotwordsearch".equals(command))
            {
                final XulMassiveAreaWrapper currentMassiveWrapper = XulMassiveAreaWrapper.fromXulView(mXulSearchResult);
                if (isEnterFromHot){
                    // Waits for layout to finish so the first result item exists, then scrolls it
                    // into view and focuses it. The flag is cleared only once item 0 is found.
                    xulGetRenderContext().scheduleLayoutFinishedTask(new Runnable() {
                        @Override
                        public void run() {
                            currentMassiveWrapper.makeChildVisible(mXulSearchResultSlider, 0, false, new Runnable() {
                                @Override
                                public void run() {
                                    if (currentMassiveWrapper.getItemView(0) != null){
                                        XulView poster_one = currentMassiveWrapper.getItemView(0);
                                        _xulRenderContext.getLayout().requestFocus(poster_one);
                                        isEnterFromHot = false;
                                    }

                                }
                            });

                        }
                    });
                }
            }

            if ("hotwords_open_detail_page".equals(command))
            {
                String mediaId = source.getDataString("mediaid");
                String pinYin = source.getDataString("pinyin");
                String videoId = source.getDataString("videoId");
                // An empty videoId means the hot word is a keyword: its pinyin is put in the box
                // and searched. Otherwise the hot word opens its detail page directly.
                if (videoId.equals("")){
                    isEnterFromHot = true;
                    mSearchStr = pinYin;
                    setHotSearchWordToView(mSearchStr);
                    if (TextUtils.isEmpty(mSearchStr)) {
                        resetSearchPage(false);
                        cancelOldSearchResult();
                        return;
                    }
                    doSearch();
                }else {
                    XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");

                    extInfo.appendChild("mediaId", mediaId);
                    extInfo.appendChild("sourcePath", xulGetCurPageId());
                    UiManager.openUiPage("page_media_detail", extInfo);
                    isEnterFromHot = false;
                    sendHotSeachClickEvent(mediaId, videoId);
                }
            }

            if ("doSearch".equals(command))
            {
                mSearchStr = mXulSearchBox.getAttrString("text");
                // The hot-word area is disabled while the box holds text and enabled again when it
                // is empty.
                if (mSearchStr!=null&&!mSearchStr.equals("")){
                    mXulHotWordArea.setEnabled(false);
                }else{
                    mXulHotWordArea.setEnabled(true);
                }
                // An empty keyword returns to the hot-word panel and stops any pending sync
                // instead of querying.
                if (TextUtils.isEmpty(mSearchStr)) {
                    resetSearchPage(false);
                    cancelOldSearchResult();
                    return;
                }
                doSearch();
            }
            else
            {
                // Keyboard focus re-arms the one-time query report and re-enables the hot-word
                // area.
                if ("kebrod_get_focus".equals(command)){
                    isUpLoadQueryData = true;
                    isEnterFromHot = false;
                    if (mXulHotWordArea != null){
                        mXulHotWordArea.setEnabled(true);
                    }
                }
                if ("poster_focus".equals(command))
                {
                    if (isUpLoadQueryData){
                        mSearchStr = mXulSearchBox.getAttrString("text");
                        sendSeachNull(mSearchStr);
                        isUpLoadQueryData = false;
                    }


                    XulView currentView =  xulGetRenderContext().getLayout().getFocus();
                    int current_num = 0;
                    int current_page = 0;
                    XulMassiveAreaWrapper currentMassiveWrapper = XulMassiveAreaWrapper.fromXulView(mXulSearchResult);
                    // The page is the focused index plus one, divided by 8 and rounded up. Index 7
                    // gives (8)%8==0, so page 1; index 8 gives 9/8+1, so page 2; index 15 gives
                    // page 2.
                    current_num = currentMassiveWrapper.getItemIdx(currentView);
                    if (currentMassiveWrapper.itemNum() <= 0) {
                        current_page = 0;
                    } else if ((current_num + 1)%8 == 0){
                        current_page = (current_num + 1)/8;
                    }else{
                        current_page = (current_num + 1)/8 + 1;
                    }
                    pageIndex = current_page;

                    mCurrentPage.setAttr("text", String.valueOf(current_page));
                    mCurrentPage.resetRender();
                }
                super.xulDoAction(source, action, type, command, userdata);
            }
        }
    }


    /**
     * @return true 表示已处理返回键, 清空搜索关键字并回到热搜页面.
     */

    @Override
    public boolean xulOnBackPressed() {
        isEnterFromHot = false;
        boolean handled;
        // While a keyword is set, back clears the search instead of leaving the page.
        if (!TextUtils.isEmpty(mSearchStr)) {
            // Clearing the keyword first also makes any pending doSearch result return early.
            mSearchStr = "";
            mXulSearchBox.setAttr("text", "");
            mXulSearchBox.resetRender();

            resetSearchPage(false);
            cancelOldSearchResult();

            XulLayout layout = _xulRenderContext.getLayout();
            // Focus is dropped and then initFocus lets the layout pick its default focus again.
            layout.requestFocus(null);
            layout.initFocus();
            handled = true;
        } else {
            // With no keyword, the base behavior decides how back is handled.
            handled = super.xulOnBackPressed();
        }
        return handled;
    }



    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent event)
    {
        // The result of the base handling is returned unchanged.
        boolean ret =  super.xulOnDispatchKeyEvent(event);

        XulPage _page;
        XulLayout layout;
        if (_xulRenderContext != null)
        {
            _page = _xulRenderContext.getPage();
            if (_page != null)
            {
                layout = _page.getLayout();
                if (layout != null)
                {
                    event.getAction();
                    event.getKeyCode();
                }
            }
        }
        return ret;

    }

    /**
     * 设置热词到文本输入框
     * @param keywords
     */
    private void setHotSearchWordToView(String keywords)
    {
        // Non-empty keywords are upper-cased with Locale.CHINA, while null or empty values are
        // written to the box as they are.
        if (!TextUtils.isEmpty(keywords)) {
            keywords = keywords.toUpperCase(Locale.CHINA);
        }
        mXulSearchBox.setAttr("text", keywords);
        mXulSearchBox.resetRender();
    }

    /**
     * Stops the sync task started by xulSyncMassiveData. Because the field is nulled, a second
     * call does nothing.
     */
    private void cancelOldSearchResult() {
        if (pageDataSyncOp != null) {
            pageDataSyncOp.cancel();
            pageDataSyncOp = null;
        }
    }

    private void resetSearchPage(final boolean showSearchResult) {

        // Returns early when the result panel's visibility already matches the request, so
        // repeated calls neither rescroll nor clear focus.
        if (mXulSearchResultPanel.isVisible() == showSearchResult) {
            return;
        }

        // Panels are toggled through the "hide" class, and the slider of the panel being shown is
        // scrolled back to the top.
        if (showSearchResult) {
            // 有搜索结果时, 不显示热搜词
            mXulSearchResultPanel.removeClass("hide");
            mXulHotWordsPanel.addClass("hide");
            XulSliderAreaWrapper.fromXulView(mXulSearchResultSlider).scrollTo(0, false);
        } else {
            // 没有搜索结果时, 不显示搜索结果
            mXulHotWordsPanel.removeClass("hide");
            mXulSearchResultPanel.addClass("hide");
            XulSliderAreaWrapper.fromXulView(mXulHotWordsSlider).scrollTo(0, false);
        }
        // Dynamic focus on the result slider and grid is cleared in both directions.
        clearResultDynamicFocus();

        mXulSearchResultPanel.resetRender();
        mXulHotWordsPanel.resetRender();



    }

    /**
     * Each call cancels the previous query's clause before issuing a new one for mSearchStr.
     */
    private void doSearch() {
        if (dsDoSearch != null) {
            dsDoSearch.cancelClause();
        }

        dsDoSearch = xulGetDataService();
        dsDoSearch.query(TestProvider.DP_SEARCH)
                .where(TestProvider.DK_KEY).is(mSearchStr)
                .pull(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int status, XulDataNode result) {

                        // 已经取消搜索,不处理结果
                        if (TextUtils.isEmpty(mSearchStr)) {
                            XulLog.d(TAG, "用户已经取消搜索的关键字，不在显示搜索结果。");
                            return;
                        }

                        // With no first child, a query-null event is posted with the box text, and
                        // processing still goes on to show the panel.
                        XulDataNode one = result.getFirstChild();
                        if (one == null) {
                            mSearchStr = mXulSearchBox.getAttrString("text");
                            sendSeachNull(mSearchStr);
                        }

                        // The result panel is shown even for an empty result, so the empty tip can
                        // appear inside it.
                        resetSearchPage(true);

                        XulSliderAreaWrapper.fromXulView(mXulSearchResultSlider).scrollTo(0, false);

                        XulMassiveAreaWrapper massiveWrapper =
                                XulMassiveAreaWrapper.fromXulView(mXulSearchResult);


                        // The grid, its dynamic focus and the previous sync task are cleared
                        // before the new data or the empty tip is shown.
                        massiveWrapper.clear();
                        clearResultDynamicFocus();
                        cancelOldSearchResult();
                        // 搜索结果为空时,显示空tip提示
                        if (result.size() <= 0) {
                            XulPage.invokeAction(mXulSearchResultPanel, "appEvents:showEmptyTip");
                        } else {
                            XulPage.invokeAction(mXulSearchResultPanel, "appEvents:showSearchResult");


                            // The returned cancelable is kept so the next search, an empty keyword
                            // or a back press can stop it.
                            pageDataSyncOp = xulSyncMassiveData(mXulSearchResult, (XulPullDataCollection) clause.dataOperation(), result);


                            // Pages are the total attribute divided by 8 and rounded up. A total
                            // of 17 gives 2 full pages plus 1 item, so 3; 16 gives 2; 0 gives 0,
                            // which shows "0" over "/0".
                            String count_num = result.getAttributeValue("total");
                            int count = Integer.parseInt(count_num);
                            int total_all = 0;
                            if (count > 0) {
                                if (count % 8 == 0) {
                                    total_all = count / 8;
                                }
                                if (count % 8 > 0) {
                                    total_all = count / 8 + 1;
                                }
                            }
                            pageNum = total_all;
                            total_num = String.valueOf(total_all);
                            mPageNum.setAttr("text", "/" + total_num);
                            mPageNum.resetRender();
                            if (total_num.equals("0")) {
                                mCurrentPage.setAttr("text", total_num);
                                mCurrentPage.resetRender();
                            } else {
                                mCurrentPage.setAttr("text", "1");
                                mCurrentPage.resetRender();
                            }

                            // The first grid child becomes the dynamic focus of both the grid and
                            // the result panel.
                            XulView firstView = ((XulArea) mXulSearchResult).getChild(0);
                            ((XulArea) mXulSearchResult).setDynamicFocus(firstView);
                            ((XulArea) mXulSearchResultPanel).setDynamicFocus(firstView);
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errCode) {
                        super.onError(clause, errCode);
                        // On error the page count is reset to 0 and an error dialog with a fixed
                        // code is shown.
                        pageNum = 0;
                        showErrorDialog("101200402");
                    }
                });
    }


    /**
     * Returns true only when cp_id is absent from the cached current list and matches a non-"0"
     * nns_id in the cached CP list, storing that entry's package name and download URL. A missing
     * cache skips its check.
     */
    public boolean getCpName(String cp_id) {
        XulDataNode currentCpListDataNode = (XulDataNode) (ProviderCacheManager.getCachedObject(TestProvider.CACHE_CP_CURRENT));
        XulDataNode cpInfoListDataNode = (XulDataNode) (ProviderCacheManager.getCachedObject(TestProvider.CACHE_CP_LIST));
        if (currentCpListDataNode != null) {
            for (XulDataNode currentNode = currentCpListDataNode.getFirstChild();
                 currentNode != null; currentNode = currentNode.getNext()) {
                String current_cp_id = currentNode.getValue();
                // A match in the current list returns false at once, even if the CP list also
                // holds the id.
                if (current_cp_id.equals(cp_id)) {
                    return false;
                }

            }
        }
        if (cpInfoListDataNode != null) {
            for (XulDataNode cpNode = cpInfoListDataNode.getFirstChild();
                 cpNode != null; cpNode = cpNode.getNext()) {
                String nodeValue = cpNode.getChildNodeValue("nns_id");
                // Entries without an nns_id are skipped.
                if (nodeValue == null) continue;
                if (nodeValue.equals(cp_id) && !nodeValue.equals("0")) {
                    packageName = cpNode.getChildNodeValue("nns_package_name");
                    downloadUrl = cpNode.getChildNodeValue("nns_download_url");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Posts a search-searched message carrying an empty node, once per startup.
     */
    private void sendSeachEvent()
    {
        XulDataNode seachEvent = XulDataNode.obtainDataNode("seach_event");
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_SEARCH_SEARCHED).setData(seachEvent).post();
    }

    /**
     * Posts a query-null message carrying the keyword.
     */
    private void sendSeachNull(String keyword)
    {
        XulDataNode queryNull = XulDataNode.obtainDataNode("seach_query");
        queryNull.appendChild("keyword", keyword);
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_SEARCH_QUERY_NULL).setData(queryNull).post();
    }

    /**
     * Posts a result-click message with the media and video ids.
     */
    private void sendSeachResultEvent(String media_asset_id, String video_id)
    {
        XulDataNode seachResult = XulDataNode.obtainDataNode("search_result");
        seachResult.appendChild("media_asset_id", media_asset_id);
        seachResult.appendChild("video_id", video_id);
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_SEARCH_RESULT).setData(seachResult).post();
    }

    /**
     * Posts a hot-word click message with the media and video ids.
     */
    private void sendHotSeachClickEvent(String media_asset_id, String video_id)
    {
        XulDataNode seachClickData = XulDataNode.obtainDataNode("search_click");
        seachClickData.appendChild("media_asset_id", media_asset_id);
        seachClickData.appendChild("video_id", video_id);
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_SEARCH_HOT_CLICK).setData(seachClickData).post();
    }
    /**
     * Null checks let this run even if the views were not found.
     */
    private void clearResultDynamicFocus() {
        if (mXulSearchResultSlider != null) {
            ((XulArea) mXulSearchResultSlider).setDynamicFocus(null);
        }
        if (mXulSearchResult != null) {
            ((XulArea) mXulSearchResult).setDynamicFocus(null);
        }
    }

    @Override
    protected boolean handlePageSlip(boolean isUp) {
        // Uses the same page size of 8 as the page math, with the direction passed as !isUp.
        return massivePageSlip(mXulSearchResult, 8,
                pageIndex, pageNum, !isUp);
    }
}
