/*
 * Runs a screen with two lists of the user's private data, one for the history type and one for
 * the favorites type, each shown in a massive area with an empty-state area beside it. At start-up
 * a corner-mark query fills a name-to-URL map, and its callback (on result or error) loads both
 * lists; each later resume reloads them. Each list query clears its wrapper, adds cloned items
 * carrying an appended action node, and marks its type ready, and once both are ready focus is
 * placed after layout. Actions from the page drive delete mode, single deletes, confirmed clears,
 * clicks that may open a third-party app, and the focus memory used when focus is restored.
 */
package com.dalnorix.senwei.app.behavior;

import android.text.TextUtils;

import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.widget.XulCommonDialog;
import com.dalnorix.xul.Utils.XulCachedHashMap;
import com.dalnorix.xul.Utils.XulQuery;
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
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;

public class HistoryBehavior extends BaseBehavior {
    /**
     * Key under which register() makes this behavior known to XulBehaviorManager, so pages can
     * refer to it by this name.
     */
    public static final String NAME = "history_behavior";

    /**
     * View references, including the two empty-state areas below, are resolved in
     * xulOnRenderIsReady and stay null before it, so no query callback may run earlier.
     */
    private XulView areaPlayCollectionList;
    private XulView areaPlayRecordList;
    private XulView playCollectionEmptyArea;
    private XulView playRecordEmptyArea;

    /**
     * Wrappers over the two massive areas; every add, remove, clear and count of list items goes
     * through these, with syncContentView needed after changes.
     */
    private XulMassiveAreaWrapper playCollectionMassiveWrapper;
    private XulMassiveAreaWrapper playRecordMassiveWrapper;
    private static final String[] TYPES = {TestProvider.DKV_TYPE_HISTORY, TestProvider.DKV_TYPE_FAVORITES};
    /**
     * Maps a corner-mark name to its URL, filled by getCpCornerMark and read in
     * createActionDataNode; a repeated name keeps the last URL put.
     */
    private XulCachedHashMap<String, String> xulCpPicMap = new XulCachedHashMap<String, String>();
    /**
     * Null when not in delete mode; otherwise holds the raw command from the changeDeleteState
     * action, which changeCommand turns into a list type. A non-null value makes back press leave
     * delete mode instead of leaving the page.
     */
    private String deleteState;
    /**
     * List type (history or favorites) of the last poster or clear-focus action, or null before
     * any; dealFocus uses it to decide which list gets focus.
     */
    private String focusArea;
    /**
     * Bound node of the poster that last took focus, in either list; cleared by onClearFocus.
     */
    private XulDataNode focusDataNode;
    /**
     * Last focused node per list, kept so dealFocus can line up the other list's dynamic focus
     * with the item last visited there.
     */
    private XulDataNode focusHistoryDataNode;
    private XulDataNode focusFavoritesDataNode;
    private XulView playRecordMassive;
    private XulView playCollectionMassive;
    /**
     * Per-type readiness for the current load round; both must be true before dealFocus is
     * scheduled.
     */
    private boolean isRecordReady = false;
    private boolean isCollectionReady = false;
    /**
     * Index of the last focused poster within its massive area, or -1 when unknown; dealFocus
     * prefers it over a cache_key match when it is above 0.
     */
    private int lastFocusIndex = -1;
    /**
     * The first resume is skipped because the start-up chain already loads the lists from the
     * corner-mark callback.
     */
    private boolean isFirstResume = true;

    /**
     * Registers a factory that builds a new HistoryBehavior per presenter and reports this class
     * as the behavior class.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter _presenter) {
                return new HistoryBehavior(_presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return HistoryBehavior.class;
            }
        });
    }

    public HistoryBehavior(XulPresenter presenter) {
        super(presenter);
    }

    @Override
    public void xulOnRenderIsReady() {
        XulLog.d(TAG, "---xulOnRenderIsReady---");
        areaPlayCollectionList = xulGetRenderContext().findItemById("area_play_collection_list");
        areaPlayRecordList = xulGetRenderContext().findItemById("area_play_record_list");

        playCollectionEmptyArea = xulGetRenderContext().findItemById("play_collection_empty_area");
        playRecordEmptyArea = xulGetRenderContext().findItemById("play_record_empty_area");

        playRecordMassive = xulGetRenderContext().findItemById("play_record_massive");
        playRecordMassiveWrapper = XulMassiveAreaWrapper.fromXulView(playRecordMassive);
        playCollectionMassive = xulGetRenderContext().findItemById("play_collection_massive");
        playCollectionMassiveWrapper = XulMassiveAreaWrapper.fromXulView(playCollectionMassive);
        super.xulOnRenderIsReady();
    }

    @Override
    protected void appOnStartUp(boolean success) {
        XulLog.d(TAG, "---appOnStartUp---");
        initActionHandler();
        getCpCornerMark();
    }

    @Override
    public void xulOnResume() {
        super.xulOnResume();
        if (!isFirstResume) {
            queryDataList();
        }
        isFirstResume = false;
    }

    @Override
    public void xulOnStop() {
        super.xulOnStop();
    }

    /**
     * Resets the layout to show the record list and hide the collection list, relayouts, and drops
     * focus before reloading. Both ready flags are cleared before either query goes out, so
     * onMassiveFinish waits for both answers of this round.
     */
    private void queryDataList() {
        areaPlayCollectionList.setStyle("display", "none");
        areaPlayCollectionList.resetRender();
        areaPlayRecordList.setAttr("display", "block");
        areaPlayRecordList.resetRender();
        xulGetRenderContext().doLayout();

        XulLayout layout = xulGetRenderContext().getLayout();
        if (layout != null) {
            layout.requestFocus(null);
        }

        changeReady(TestProvider.DKV_TYPE_HISTORY, false);
        changeReady(TestProvider.DKV_TYPE_FAVORITES, false);
        queryDataList(TestProvider.DKV_TYPE_HISTORY);
        queryDataList(TestProvider.DKV_TYPE_FAVORITES);
    }

    /**
     * Fetches corner-mark entries; each child gives a "name" and a "url" stored in xulCpPicMap.
     */
    private void getCpCornerMark() {
        XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_SEARCH)
                .where(TestProvider.DK_CAT).is(TestProvider.DKV_CAT_CPPIC)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause query, int requestId, XulDataNode xdoc) {
                        for (XulDataNode nameNodeTmp = xdoc.getFirstChild(); nameNodeTmp != null; nameNodeTmp = nameNodeTmp.getNext()) {
                            String id = nameNodeTmp.getChildNodeValue("name");
                            String url = nameNodeTmp.getChildNodeValue("url");
                            xulCpPicMap.put(id, url);
                        }
                        super.onResult(query, requestId, xdoc);
                        // The list load is started from both onResult and onError, so the lists
                        // appear even when the corner marks cannot be fetched, just without their
                        // URLs.
                        queryDataList();
                    }

                    @Override
                    public void onError(XulDataService.Clause query, int code) {
                        super.onError(query, code);
                        queryDataList();
                    }
                });
    }

    @Override
    public void xulDoAction(XulView this_view, String action_name, String trigger_type, String action_type, Object action_do) {
        // This case is matched on action_type, not action_name, and runs for each update of a
        // massive area.
        if ("record_massive_updated".equals(action_type)) {
            addClassToNewCreateItem(this_view);
        } else if ("dealClear".equals(action_name)) {
            XulLog.d(TAG, "clearHistory---" + action_type);
            dealClearData(action_type);
        } else if ("dealDelete".equals(action_name)) {
            XulLog.d(TAG, "deleteHistory---" + action_type);
            deleteData(this_view, action_type);
        } else if ("changeDeleteState".equals(action_name)) {
            // Entering or leaving delete mode stores the raw command; changeAreaListEnable then
            // leaves only the matching list enabled.
            deleteState = action_type;
            changeAreaListEnable();
        } else if ("onPosterFocus".equals(action_name)) {
            // Records which list, which node and which index now holds focus; the node is also
            // stored per list so dealFocus can restore both lists.
            focusArea = changeCommand(action_type);
            ArrayList<XulDataNode> nodes = this_view.getBindingData();
            focusDataNode = nodes.get(0);
            lastFocusIndex = getFocusIndex(this_view);
            if (focusArea.equals(TestProvider.DKV_TYPE_HISTORY)) {
                focusHistoryDataNode = nodes.get(0);
            } else if (focusArea.equals(TestProvider.DKV_TYPE_FAVORITES)) {
                focusFavoritesDataNode = nodes.get(0);
            }
        } else if ("onClearFocus".equals(action_name)) {
            // Leaving posters keeps only the area type and forgets every focused node and index,
            // so dealFocus later falls back to the first item of that area.
            focusArea = changeCommand(action_type);
            focusDataNode = null;
            lastFocusIndex = -1;
            focusHistoryDataNode = null;
            focusFavoritesDataNode = null;
        } else if ("click".equals(action_name) && "doUiAction".equals(action_type)) {
            //不支持，跳错误页
            if ("offline".equals(trigger_type)){
                // The error dialog is shown by code and nothing is passed to super, so the offline
                // click does nothing else.
                showErrorDialog("102301506");
                return;
            }
            ArrayList<XulDataNode> nodes = this_view.getBindingData();
            XulDataNode dataNode = nodes.get(0);
            // True means the click was handled here (or must stop here), so super is skipped;
            // false lets super run the item's normal action.
            boolean isHold = checkOpenDetailPage(dataNode);
            if (isHold) {
                return;
            }
        }
        super.xulDoAction(this_view, action_name, trigger_type, action_type, action_do);
    }

    /**
     * While delete mode is on, each view of the massive area gets the poster_state_delete class
     * and a re-render, so items created after entering delete mode look like the rest.
     */
    private void addClassToNewCreateItem(XulView this_view) {
        if (!(this_view instanceof XulArea)) {
            return;
        }
        XulArea massive = (XulArea) this_view;
        massive.eachView(new XulArea.XulViewIterator() {
            @Override
            public boolean onXulView(int i, XulView xulView) {
                if (TextUtils.isEmpty(deleteState)) {
                    return false;
                }
                xulView.addClass("poster_state_delete");
                xulView.resetRender();
                return super.onXulView(i, xulView);
            }
        });
    }

    /**
     * Returns the item index of the view in whichever massive area contains it, checking the
     * collection area first, or -1 when the view is null or in neither.
     */
    private int getFocusIndex(XulView this_view) {
        int result = -1;
        if (this_view != null) {
            if (this_view.isChildOf(playCollectionMassive)) {
                result = playCollectionMassiveWrapper.getItemIdx(this_view);
            } else if (this_view.isChildOf(playRecordMassive)) {
                result = playRecordMassiveWrapper.getItemIdx(this_view);
            }
        }
        return result;
    }


    /**
     * Returns false, so the normal click action runs, when the node or its cp_info is missing,
     * cp_id is empty, or cp_id appears in the cached current CP list. Otherwise it returns true;
     * if the cp_id is also found in the cached CP list it first opens the third-party app's detail
     * page with an ext_info node built from that entry and the item.
     */
    private boolean checkOpenDetailPage(XulDataNode dataNode) {
        if (dataNode == null) {
            return false;
        }
        XulDataNode childNode = dataNode.getChildNode("cp_info");
        if (childNode == null) {
            return false;
        }
        String id = childNode.getAttributeValue("cp_id");
        String cp_data = childNode.getAttributeValue("cp_data");
        if (TextUtils.isEmpty(id)) {
            return false;
        }

        //打开组件CP直接跳转
        XulDataNode currentCpListDataNode = (XulDataNode) ProviderCacheManager.getCachedObject(TestProvider.CACHE_CP_CURRENT);
        if (currentCpListDataNode != null) {
            // Current CP entries are compared by their node value against the item's cp_id.
            for (XulDataNode cpNode = currentCpListDataNode.getFirstChild(); cpNode != null; cpNode = cpNode.getNext()) {
                if (cpNode.getValue() != null && cpNode.getValue().equals(id)) {
                    return false;
                }
            }
        }

        XulDataNode cpInfoListDataNode = (XulDataNode) ProviderCacheManager.getCachedObject(TestProvider.CACHE_CP_LIST);
        if (cpInfoListDataNode == null) {
            // With no cached CP list the method still returns true, so the click goes no further
            // and nothing is opened.
            return true;
        }
        XulDataNode cpInfoDataNode = null;
        // The loop has no break, so if several entries share the nns_id the last one is used.
        for (XulDataNode midCpInfoDataNode = cpInfoListDataNode.getFirstChild(); midCpInfoDataNode != null; midCpInfoDataNode = midCpInfoDataNode.getNext()) {
            String midCpId = midCpInfoDataNode.getChildNodeValue("nns_id");
            if (midCpId != null && id.equals(midCpId)) {
                cpInfoDataNode = midCpInfoDataNode;
            }
        }
        if (cpInfoDataNode == null) {
            return true;
        }
        String packageName = cpInfoDataNode.getChildNodeValue("nns_package_name");
        String downloadUrl = cpInfoDataNode.getChildNodeValue("nns_download_url");
        String mediaId = dataNode.getChildNodeValue("id");

        // The videoType, videoId and subIndex fields of the parsed media id feed the ext_info
        // children below.
        DataModelUtils.MediaId mid = DataModelUtils.parseMediaId(mediaId);

        XulDataNode extInfoNode = XulDataNode.obtainDataNode("ext_info");
        extInfoNode.appendChild("video_type", mid.videoType);
        extInfoNode.appendChild("third_video_id", mid.videoId);
        extInfoNode.appendChild("from_history", "true");
        extInfoNode.appendChild("video_index", mid.subIndex);
        extInfoNode.appendChild("third_app_package_name", packageName);
        extInfoNode.appendChild("third_app_download_addr", downloadUrl);
        extInfoNode.appendChild("data", cp_data);

        // ext_info carries the parsed video fields, a from_history flag, the app's package name
        // and download address from the CP entry, and the item's raw cp_data.
        UiManager.openThirdApp("m_open_third_app_detail_page", extInfoNode);
        return true;
    }

    @Override
    public boolean xulOnBackPressed() {
        if (deleteState != null) {
            dealBackPressed();
            return true;
        }
        return super.xulOnBackPressed();
    }

    private void dealBackPressed() {
        // Fires the page's back-press event before clearing deleteState, then both lists are
        // enabled again.
        XulPage.invokeAction(xulGetRenderContext().getLayout(), "appEvents:xulOnBackPressed");
        deleteState = null;
        changeAreaListEnable();
    }

    /**
     * Outside delete mode both lists are enabled; in delete mode only the list of the mode's type
     * is. For example deleteState "item_clear_play_collection_list" maps to favorites, enabling
     * the collection list and disabling the record list. An unmapped command leaves enablement as
     * it was, but both lists are still re-rendered.
     */
    private void changeAreaListEnable() {
        String type = changeCommand(deleteState);
        if (deleteState == null) {
            areaPlayCollectionList.setEnabled(true);
            areaPlayRecordList.setEnabled(true);
        } else if (TestProvider.DKV_TYPE_FAVORITES.equals(type)) {
            areaPlayCollectionList.setEnabled(true);
            areaPlayRecordList.setEnabled(false);
        } else if (TestProvider.DKV_TYPE_HISTORY.equals(type)) {
            areaPlayCollectionList.setEnabled(false);
            areaPlayRecordList.setEnabled(true);
        }
        areaPlayCollectionList.resetRender();
        areaPlayRecordList.resetRender();
    }

    /**
     * Loads one list type for the default CP id and rebuilds its massive area from scratch. An
     * empty or null result shows the empty-state area; otherwise every item gets an action node, a
     * clone of it gets its image adjusted, and the clone is added. onMassiveFinish runs in both
     * cases, so an empty list still counts as ready.
     */
    private void queryDataList(final String type) {
        XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_USER_PRIVATE_DATA)
                .where(TestProvider.DK_TYPE).is(type)
                .where(TestProvider.DK_CP_ID).is("default_cp_id")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause query, int requestID, XulDataNode data) {
                        final HelperIface helper = createHelper(type);
                        XulMassiveAreaWrapper massiveWrapper = helper.getXulMassiveAreaWrapper();
                        // The wrapper is cleared and synced first, so items from an earlier load
                        // never mix with the new ones.
                        massiveWrapper.clear();
                        massiveWrapper.syncContentView();
                        if (data == null || data.size() == 0){
                            helper.changeListAreaState(true);
                        }else {
                            helper.changeListAreaState(false);
                            for (XulDataNode itemDataNode = data.getChildNode("item"); itemDataNode != null; itemDataNode = itemDataNode.getNext()) {
                                // The action node is appended to the source item before cloning,
                                // so the added clone carries it too.
                                itemDataNode.appendChild(createActionDataNode(itemDataNode, helper));
                                XulDataNode dataNode = itemDataNode.makeClone();
                                changeDataNodeImage(dataNode);
                                massiveWrapper.addItem(dataNode);
                            }
                            // One sync after all adds pushes the whole list to the view at once.
                            massiveWrapper.syncContentView();
                        }
                        onMassiveFinish(type);
                    }
                });
    }

    /**
     * For items whose cp_id is in the cached current CP list, prefixes the main poster image value
     * with "scale:", so "a.jpg" becomes "scale:a.jpg". Items without cp_info, with an empty cp_id,
     * not in that list, or with no or an empty main image are left unchanged.
     */
    private void changeDataNodeImage(XulDataNode dataNode) {
        XulDataNode cpNode = dataNode.getChildNode("cp_info");
        if (cpNode == null) {
            return;
        }
        String id = cpNode.getAttributeValue("cp_id");
        if (TextUtils.isEmpty(id)) {
            return;
        }
        boolean isCurrentCpId = false;
        XulDataNode currentCpListDataNode = (XulDataNode) ProviderCacheManager.getCachedObject(TestProvider.CACHE_CP_CURRENT);
        if (currentCpListDataNode != null) {
            for (XulDataNode cpNode1 = currentCpListDataNode.getFirstChild(); cpNode1 != null; cpNode1 = cpNode1.getNext()) {
                if (cpNode1.getValue() != null && cpNode1.getValue().equals(id)) {
                    isCurrentCpId = true;
                    break;
                }
            }
        }
        if (!isCurrentCpId) {
            return;
        }
        // Selects the image node with type=main under posters; the node's value is changed in
        // place on the clone.
        XulQuery.XulQueryContext query = XulQuery.compile("posters", "image", "[type=main]");
        XulDataNode dataNode1 = query.select(dataNode);
        if (dataNode1 != null) {
            String scale_url = dataNode1.getValue();
            if (!TextUtils.isEmpty(scale_url)) {
                dataNode1.setValue("scale:" + scale_url);
            }
        }
    }

    /**
     * Synchronized on this behavior so the flag update and the both-ready check are not
     * interleaved between the two list callbacks. Focus is placed only after the layout finishes,
     * when the new item views exist.
     */
    private synchronized void onMassiveFinish(String type) {
        changeReady(type, true);
        if (isCollectionReady && isRecordReady) {
            xulGetRenderContext().scheduleLayoutFinishedTask(new Runnable() {
                @Override
                public void run() {
                    dealFocus();
                }
            });
        }
    }

    /**
     * Maps a list type to its ready flag; any other type changes nothing.
     */
    private void changeReady(String type, boolean ready) {
        if (TestProvider.DKV_TYPE_HISTORY.equals(type)) {
            isRecordReady = ready;
        }
        if (TestProvider.DKV_TYPE_FAVORITES.equals(type)) {
            isCollectionReady = ready;
        }
    }

    /**
     * Places focus after both lists load. With both lists empty focus is cleared; with no
     * remembered focus the first record item gets it, else the first collection item. If the
     * remembered list is now empty the first item of the other list gets it. Otherwise the
     * remembered item is found again by cache_key or by lastFocusIndex. Each focus request is
     * posted 300 ms later, after any scroll set up here.
     */
    private void dealFocus() {
        if (playRecordMassiveWrapper.itemNum() == 0 && playCollectionMassiveWrapper.itemNum() == 0) {
            xulGetRenderContext().getLayout().requestFocus(null);
        } else {
            XulSliderAreaWrapper recordSlider = XulSliderAreaWrapper.fromXulView(areaPlayRecordList);
            XulSliderAreaWrapper collectSlider = XulSliderAreaWrapper.fromXulView(areaPlayCollectionList);
            // Nothing remembered yet: the record list wins when it has items, and its slider is
            // scrolled to the start first.
            if (focusArea == null && focusDataNode == null) {
                if (playRecordMassiveWrapper.itemNum() > 0) {
                    if (recordSlider != null) {
                        recordSlider.scrollTo(0);
                    }
                    xulGetRenderContextView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            xulGetRenderContext().getLayout().requestFocus(playRecordMassiveWrapper.getItemView(0));
                        }
                    }, 300);
                } else if (playCollectionMassiveWrapper.itemNum() > 0) {
                    if (collectSlider != null) {
                        collectSlider.scrollTo(0);
                    }
                    xulGetRenderContextView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            xulGetRenderContext().getLayout().requestFocus(playCollectionMassiveWrapper.getItemView(0));
                        }
                    }, 300);
                }
            } else {
                HelperIface helper = createHelper(focusArea);
                XulLog.d(TAG, "dsminfo---" + focusArea + "---" + helper.getXulMassiveAreaWrapper().itemNum());
                // The remembered list emptied since it was focused, so focus switches to the first
                // item of the other list, if that list has any.
                if (helper.getXulMassiveAreaWrapper().itemNum() == 0) {
                    if (focusArea.equals(TestProvider.DKV_TYPE_HISTORY)) {
                        focusArea = TestProvider.DKV_TYPE_FAVORITES;
                    } else if (focusArea.equals(TestProvider.DKV_TYPE_FAVORITES)) {
                        focusArea = TestProvider.DKV_TYPE_HISTORY;
                    }
                    helper = createHelper(focusArea);
                    if (helper.getXulMassiveAreaWrapper().itemNum() > 0) {
                        if (focusArea.equals(TestProvider.DKV_TYPE_HISTORY)) {
                            if (recordSlider != null) {
                                recordSlider.scrollTo(0);
                            }
                        } else if (focusArea.equals(TestProvider.DKV_TYPE_FAVORITES)) {
                            if (collectSlider != null) {
                                collectSlider.scrollTo(0);
                            }
                        }
                        final HelperIface finalHelper = helper;
                        xulGetRenderContextView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                xulGetRenderContext().getLayout()
                                        .requestFocus(finalHelper.getXulMassiveAreaWrapper().getItemView(0));
                            }
                        }, 300);
                    }
                } else {
                    if (focusDataNode != null) {
                        // If focus was last in favorites and a history node is remembered, the
                        // record list's dynamic focus is set to the item with the same cache_key
                        // (or item 0), so moving into that list lands on the item visited before;
                        // the next branch does the same in reverse.
                        if ((focusDataNode.equals(focusFavoritesDataNode)) && focusHistoryDataNode != null) {
                            String midKey = focusHistoryDataNode.getAttributeValue("cache_key");
                            int index = -1;
                            for (int i = 0; i < playRecordMassiveWrapper.itemNum(); i++) {
                                XulDataNode dataNode = playRecordMassiveWrapper.getItem(i);
                                String key = dataNode.getAttributeValue("cache_key");
                                if (key != null && midKey != null && key.equals(midKey)) {
                                    index = i;
                                    break;
                                }
                            }
                            if (index == -1) {
                                index = 0;
                            }

                            ((XulArea) areaPlayRecordList).setDynamicFocus(playRecordMassiveWrapper.getItemView(index));
                        } else if ((focusDataNode.equals(focusHistoryDataNode)) && focusFavoritesDataNode != null) {
                            String midKey = focusFavoritesDataNode.getAttributeValue("cache_key");
                            int index = -1;
                            for (int i = 0; i < playCollectionMassiveWrapper.itemNum(); i++) {
                                XulDataNode dataNode = playCollectionMassiveWrapper.getItem(i);
                                String key = dataNode.getAttributeValue("cache_key");
                                if (key != null && midKey != null && key.equals(midKey)) {
                                    index = i;
                                    break;
                                }
                            }
                            if (index == -1) {
                                index = 0;
                            }

                            ((XulArea) areaPlayCollectionList).setDynamicFocus(playCollectionMassiveWrapper.getItemView(index));
                        }
                        // Finds the focused node's item again by cache_key in the focused list; -1
                        // when no item matches or keys are missing.
                        String midKey = focusDataNode.getAttributeValue("cache_key");
                        int index = -1;
                        for (int i = 0; i < helper.getXulMassiveAreaWrapper().itemNum(); i++) {
                            XulDataNode dataNode = helper.getXulMassiveAreaWrapper().getItem(i);
                            String key = dataNode.getAttributeValue("cache_key");
                            if (key != null && midKey != null && key.equals(midKey)) {
                                index = i;
                                break;
                            }
                        }

                        int itemNum = getItemNum(focusArea);
                        // A remembered index above 0 overrides the key match and is clamped to the
                        // list; for example lastFocusIndex 7 with 5 items gives index 4. An index
                        // of 0 or -1 leaves the key match in place.
                        if (lastFocusIndex > 0 && itemNum > 0) {
                            if (lastFocusIndex >= itemNum) {
                                index = itemNum - 1;
                            } else {
                                index = lastFocusIndex;
                            }
                        }


                        if (index == -1) {
                            index = 0;
                        }
                        // Index 0 scrolls the slider to the start; any other index scrolls only as
                        // far as needed to show that item.
                        if (index == 0) {
                            if (focusArea.equals(TestProvider.DKV_TYPE_HISTORY)) {
                                if (recordSlider != null) {
                                    recordSlider.scrollTo(0);
                                }
                            } else if (focusArea.equals(TestProvider.DKV_TYPE_FAVORITES)) {
                                if (collectSlider != null) {
                                    collectSlider.scrollTo(0);
                                }
                            }
                        } else {
                            if (focusArea.equals(TestProvider.DKV_TYPE_HISTORY)) {
                                if (recordSlider != null) {
                                    recordSlider.makeChildVisible(helper.getXulMassiveAreaWrapper().getItemView(index));
                                }
                            } else if (focusArea.equals(TestProvider.DKV_TYPE_FAVORITES)) {
                                if (collectSlider != null) {
                                    collectSlider.makeChildVisible(helper.getXulMassiveAreaWrapper().getItemView(index));
                                }
                            }
                        }
                        final HelperIface finalHelper1 = helper;
                        final int finalIndex = index;
                        xulGetRenderContextView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                xulGetRenderContext().getLayout()
                                        .requestFocus(finalHelper1.getXulMassiveAreaWrapper().getItemView(finalIndex));
                            }
                        }, 300);
                    } else {
                        // An area is remembered but no node (as after onClearFocus), so the first
                        // item of that area is focused.
                        final HelperIface finalHelper1 = helper;
                        xulGetRenderContextView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                xulGetRenderContext().getLayout()
                                        .requestFocus(finalHelper1.getXulMassiveAreaWrapper().getItemView(0));
                            }
                        }, 300);
                    }
                }
            }
        }
    }

    /**
     * Returns the item count of the list for the type, or 0 for any other type.
     */
    private int getItemNum(String type) {
        if (TestProvider.DKV_TYPE_HISTORY.equals(type)) {
            return playRecordMassiveWrapper.itemNum();
        } else if (TestProvider.DKV_TYPE_FAVORITES.equals(type)) {
            return playCollectionMassiveWrapper.itemNum();
        }
        return 0;
    }

    /**
     * Builds the action node attached to each item: act from the helper, an optional corner-mark
     * url, and ext_info with the media id, the category id when a category child exists, and the
     * current page id as sourcePath.
     */
    private XulDataNode createActionDataNode(XulDataNode _node, HelperIface helper) {
        XulDataNode actionDataNode = XulDataNode.obtainDataNode("action");
        actionDataNode.appendChild("act", helper.getUiAction());
        // An item without a cp_info child gets no corner mark. The lookup key
        // is "cp_" plus the id, so cp_id 5 looks up "cp_5" in the corner-mark map.
        XulDataNode cpInfoNode = _node.getChildNode("cp_info");
        String cp_id = cpInfoNode == null ? null : cpInfoNode.getAttributeValue("cp_id");
        String id = "cp_" + cp_id;
        if (xulCpPicMap.get(id) != null) {
            String url = xulCpPicMap.get(id);
            actionDataNode.appendChild("url", url);
        }
        XulDataNode extInfo = actionDataNode.appendChild("ext_info");
        extInfo.appendChild("mediaId", _node.getChildNodeValue("id"));
        XulDataNode categoryNode = _node.getChildNode("category");
        if (categoryNode != null){
            extInfo.appendChild("categoryId",categoryNode.getAttributeValue("id"));
        }
        extInfo.appendChild("sourcePath", xulGetCurPageId());
        return actionDataNode;
    }

    /**
     * Deletes one item for the list named by the command, matched by type, its cp_id and its id.
     * Items with an empty id, no cp_info or an empty cp_id are skipped without a request, and the
     * view is removed only after the delete callback returns a result.
     */
    private void deleteData(final XulView view, String type) {
        ArrayList<XulDataNode> nodes = view.getBindingData();
        final XulDataNode data = nodes.get(0);
        final String type1 = changeCommand(type);
        String id = data.getChildNodeValue("id");
        if (TextUtils.isEmpty(id)) {
            return;
        }
        XulDataNode cpInfo = data.getChildNode("cp_info");
        if (cpInfo == null) {
            return;
        }
        String cpId = cpInfo.getAttributeValue("cp_id");
        if (TextUtils.isEmpty(cpId)) {
            return;
        }
        XulDataService ds = xulGetDataService();
        ds.delete(TestProvider.DP_USER_PRIVATE_DATA)
                .where(TestProvider.DK_TYPE).is(type1)
                .where(TestProvider.DK_CP_ID).is(cpId)
                .where("id").is(id)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause query, int requestId, XulDataNode xdoc) {
                        super.onResult(query, requestId, xdoc);
                        deleteView(view, type1);
                    }
                });
    }

    /**
     * Removes the item of the deleted view and moves focus to the item now at the same index, or
     * to the last one; for example removing index 4 of 5 leaves 4 items and focus goes to index 3.
     * If the list became empty it is cleared as a whole instead.
     */
    private void deleteView(XulView view, String type) {
        HelperIface helper = createHelper(type);
        XulMassiveAreaWrapper wrapper = helper.getXulMassiveAreaWrapper();
        int index = wrapper.getItemIdx(view);
        wrapper.removeItem(index);
        wrapper.syncContentView();
        int itemNum = wrapper.itemNum();
        if (itemNum > 0) {
            if (index >= itemNum) {
                index = itemNum - 1;
            }
            xulGetRenderContext().getLayout().requestFocus(wrapper.getItemView(index));
        } else {
            clearView(type);
        }
    }

    /**
     * Clearing a list asks for confirmation first; clearData runs only on the positive button,
     * which also closes the dialog.
     */
    private void dealClearData(final String command) {
        XulCommonDialog dialog = new XulCommonDialog(_presenter.xulGetContext(), AppStringHelper.getStringById(AppStringHelper.ID_HISTORY_SURETOCLEAR)) {
            @Override
            protected void onPositiveButtonClick() {
                clearData(command);
                dismiss();
            }
        };
        dialog.setPositiveButtonText(getString(AppStringHelper.ID_HISTORY_DELETEALL));
        dialog.show();
    }

    /**
     * Sends one delete for the whole type with the default CP id and the id "clear"; the view is
     * emptied only after the callback returns a result.
     */
    private void clearData(String command) {
        final String type = changeCommand(command);
        XulDataService ds = xulGetDataService();
        ds.delete(TestProvider.DP_USER_PRIVATE_DATA)
                .where(TestProvider.DK_TYPE).is(type)
                .where(TestProvider.DK_CP_ID).is("default_cp_id")
                .where("id").is("clear")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause query, int requestId, XulDataNode xdoc) {
                        super.onResult(query, requestId, xdoc);
                        clearView(type);
                    }
                });
    }

    /**
     * Leaves delete mode, empties the list of the type and shows its empty-state area, then
     * focuses the first item of the other list, or clears focus if that list is empty too.
     */
    private void clearView(String type) {
        dealBackPressed();
        HelperIface helper = createHelper(type);
        XulMassiveAreaWrapper clearWrapper = helper.getXulMassiveAreaWrapper();
        clearWrapper.clear();
        clearWrapper.syncContentView();
        helper.changeListAreaState(true);
        if (type.equals(TestProvider.DKV_TYPE_HISTORY)) {
            type = TestProvider.DKV_TYPE_FAVORITES;
        } else if (type.equals(TestProvider.DKV_TYPE_FAVORITES)) {
            type = TestProvider.DKV_TYPE_HISTORY;
        }
        XulMassiveAreaWrapper wrapper = createHelper(type).getXulMassiveAreaWrapper();
        if (wrapper.itemNum() > 0) {
            xulGetRenderContext().getLayout().requestFocus(wrapper.getItemView(0));
        } else {
            xulGetRenderContext().getLayout().requestFocus(null);
        }
    }

    /**
     * Accepts a list type or a list area id and returns a new helper for that list, or null for
     * null or any other value. Helpers hold no state of their own and read the outer fields.
     */
    private HelperIface createHelper(String type) {
        HelperIface result = null;
        if (type != null) {
            if (TestProvider.DKV_TYPE_HISTORY.equals(type)
                    || "area_play_record_list".equals(type)) {
                result = new RecordImpl();
            } else if (TestProvider.DKV_TYPE_FAVORITES.equals(type)
                    || "area_play_collection_list".equals(type)) {
                result = new CollectionImpl();
            }
        }
        return result;
    }

    /**
     * Maps clear-button ids, list area ids and massive area ids to the history or favorites type;
     * any other value or null gives null.
     */
    private String changeCommand(String command) {
        String type = null;
        if (command != null) {
            if ("item_clear_play_record_list".equals(command)
                    || "area_play_record_list".equals(command)
                    || "play_record_massive".equals(command)) {
                type = TestProvider.DKV_TYPE_HISTORY;
            } else if ("item_clear_play_collection_list".equals(command)
                    || "area_play_collection_list".equals(command)
                    || "play_collection_massive".equals(command)) {
                type = TestProvider.DKV_TYPE_FAVORITES;
            }
        }
        return type;
    }

    /**
     * Per-list access used by the shared load, delete, clear and focus code, so each of those is
     * written once for both lists.
     */
    private interface HelperIface {
        void changeListAreaState(boolean isEmpty);

        XulMassiveAreaWrapper getXulMassiveAreaWrapper();

        String getUiAction();
    }

    /**
     * Helper for the history list: toggles the record area against its empty-state area and
     * returns the record wrapper.
     */
    private class RecordImpl implements HelperIface {
        @Override
        public void changeListAreaState(boolean isEmpty) {
            // The list and its empty-state area are always shown opposite each other, and each is
            // re-rendered after its style changes.
            areaPlayRecordList.setStyle("display", isEmpty ? "none" : "block");
            areaPlayRecordList.resetRender();
            playRecordEmptyArea.setStyle("display", isEmpty ? "block" : "none");
            playRecordEmptyArea.resetRender();
        }

        @Override
        public XulMassiveAreaWrapper getXulMassiveAreaWrapper() {
            return playRecordMassiveWrapper;
        }

        @Override
        public String getUiAction() {
            return "m_open_detail_page";
        }
    }

    /**
     * Helper for the favorites list: toggles the collection area against its empty-state area and
     * returns the collection wrapper; it uses the same detail-page action as the history list.
     */
    private class CollectionImpl implements HelperIface {
        @Override
        public void changeListAreaState(boolean isEmpty) {
            areaPlayCollectionList.setStyle("display", isEmpty ? "none" : "block");
            areaPlayCollectionList.resetRender();
            playCollectionEmptyArea.setStyle("display", isEmpty ? "block" : "none");
            playCollectionEmptyArea.resetRender();
        }

        @Override
        public XulMassiveAreaWrapper getXulMassiveAreaWrapper() {
            return playCollectionMassiveWrapper;
        }

        @Override
        public String getUiAction() {
            return "m_open_detail_page";
        }
    }
}
