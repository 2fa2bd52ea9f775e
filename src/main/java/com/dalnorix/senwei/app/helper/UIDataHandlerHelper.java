/*
 * Fetches a remote data document on a repeating message, parses it into XulDataNode trees, and
 * reshapes its sections into UI item lists carrying actions, ext_info and images. These lists are
 * cached under provider cache keys, and then a main-page refresh message is posted. The
 * constructor registers the instance with the message center so the annotated subscriber receives
 * the repeating tag. startRefreshMainPageTask posts that repeating message, but only on the first
 * call, guarded by a static flag. prepareN36Data first caches non-root template pages, then routes
 * each top-level node by its id to a paged or flat list builder, and both builders go through
 * appendMetaDataToList and buildAction. Two sections also trigger preloads: a channel list for the
 * first recommended item, and a chained playback query sequence for playbill menu entries.
 */
package com.dalnorix.senwei.app.helper;

import android.text.TextUtils;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.xul.Utils.XulQuery;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class UIDataHandlerHelper {
    private static final String TAG = UIDataHandlerHelper.class.getSimpleName();
    /**
     * Default refresh period in milliseconds: 60 * 60 * 1000 = 3,600,000, one hour; it becomes the
     * interval of the repeating refresh message.
     */
    private static long MAIN_PAGE_REFRESH_TIME = 60 * 60 * 1000;
    private static boolean isRunning = false;

    /**
     * Can only raise the interval: with the current value at one hour, passing 30 minutes is
     * ignored and passing two hours replaces it. The value is read when the repeating message is
     * built, so this must run before startRefreshMainPageTask to have any effect.
     */
    public static void setRefreshInterval(long interval) {
        if (interval >= MAIN_PAGE_REFRESH_TIME) {
            MAIN_PAGE_REFRESH_TIME = interval;
        }
    }

    public void startRefreshMainPageTask() {
        // isRunning is static and is never cleared in this class, so only the first call from any
        // instance posts the message.
        if (isRunning) {
            return;
        }
        isRunning = true;
        // A repeat count of Integer.MAX_VALUE keeps the refresh tag firing at
        // MAIN_PAGE_REFRESH_TIME for the life of the message center.
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REFRESH_N36_DATA).setInterval(MAIN_PAGE_REFRESH_TIME).setRepeat(Integer.MAX_VALUE).post();
    }

    /**
     * Maps the suffix of "action_*" node names to UI action types; a suffix missing from the map
     * is passed through unchanged by mapAction_Dalnorix.
     */
    static HashMap<String, String> dalnorixActionMap = new HashMap<String, String>();

    static {
        dalnorixActionMap.put("selected", "click");
        dalnorixActionMap.put("focus", "focus");
        dalnorixActionMap.put("loading", "loading");
    }

    /**
     * Per-instance flag: this instance ignores the first delivery of the refresh tag, so the first
     * fetch happens on the second delivery.
     */
    private boolean skipFirstMessage = true;

    /**
     * Reached through the message center only because the constructor registered this instance.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REFRESH_N36_DATA)
    private void refreshMainPage(Object obj) {
        XulLog.d(TAG, "CommonMessage.EVENT_REFRESH_N36_DATA refrtime = " + MAIN_PAGE_REFRESH_TIME);
        if (skipFirstMessage) {
            skipFirstMessage = false;
            return;
        }
        // Runs the HTTP task named "n36_a_1". A null body marks the response code -1 and leaves
        // the caches untouched. Otherwise the caches are filled before the refresh message is
        // posted, so pages that react to the message read the new data.
        XulHttpStack.newTask("n36_a_1").get(new XulHttpStack.XulHttpResponseHandler() {
            @Override
            public int onResult(XulHttpStack.XulHttpTask xulHttpTask, XulHttpRequest xulHttpRequest, XulHttpResponse response) {
                if (response.data == null) {
                    response.code = -1;
                } else {
                    prepareN36Data(response.data);
                    sendRefreshMessage();
                }
                return 0;
            }
        });
    }

    private void sendRefreshMessage() {
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ACTIVITY_MAIN_PAGE_REFRESH).post();
    }

    /**
     * Registration is what lets refreshMainPage receive messages; unregister undoes it.
     */
    public UIDataHandlerHelper() {
        XulMessageCenter.getDefault().register(this);
    }

    /**
     * Any exception while parsing or caching is logged and swallowed. Sections handled before the
     * failure stay cached and later ones are skipped. Top-level nodes whose id is not listed below
     * are ignored.
     */
    public static void prepareN36Data(InputStream in) {
        try {
            XulDataNode data = XulDataNode.build(in);
            // Template pages are cached first and independently of the section ids matched below.
            resolveTemplateData(data);
            for (XulDataNode modeNode = data.getFirstChild(); modeNode != null; modeNode = modeNode.getNext()) {
                String id = modeNode.getAttributeValue("id");
                if ("mtv2.0_apk_menu".equals(id)) {
                    // Only the recommendation section keeps its page grouping; every other section
                    // is flattened into a single list.
                    prepareUiActionMetaDataPagedList(modeNode, TestProvider.CACHE_RECOMMENDATION_MAIN_PAGE);
                } else if ("menu_1.0".equals(id)) {
                    prepareUiActionMetaDataList(modeNode, TestProvider.CACHE_SETTINGS_MAIN_PAGE_MENU);
                } else if ("4.0tool".equals(id)) {
                    prepareUiActionMetaDataList(modeNode, TestProvider.CACHE_SETTINGS_MAIN_PAGE_TOOLS);
                } else if ("iqy_top_charts".equals(id)) {
                    prepareUiActionMetaDataList(modeNode, TestProvider.CACHE_IQY_TOP_CHART);
                } else if ("mgtv_top_charts".equals(id)) {
                    prepareUiActionMetaDataList(modeNode, TestProvider.CACHE_MGTV_TOP_CHART);
                } else if ("user_1.0".equals(id)) {
                    prepareUiActionMetaDataList(modeNode, TestProvider.CACHE_USERCENTER_PAGE_MENU);
                } else if ("menu_th_1.0".equals(id)) {
                    prepareUiActionMetaDataList(modeNode, TestProvider.CACHE_TH_MAIN_PAGE_FUNCTION);
                } else if ("old_machine_1.0".equals(id)) {
                    prepareUiActionMetaDataList(modeNode, TestProvider.CACHE_MAIN_MENU_FOR_OLD);
                } else if ("4.0search".equals(id)) {
                    prepareUiActionMetaDataList(modeNode, TestProvider.CACHE_SEARCH_RANGE);
                }
            }
        } catch (Exception e) {
            XulLog.e(TAG, e);
        }
    }

    /**
     * For each meta_data child, every page not flagged as root becomes a one-page page_list built
     * from that page's children. It is cached under the template prefix plus the id built from the
     * template id and page id.
     */
    private static void resolveTemplateData(XulDataNode data) {
        XulDataNode templateNode = data.getChildNode("meta_data");
        ArrayList<String> templateIds = new ArrayList<>();
        for (; templateNode != null; templateNode = templateNode.getNext("meta_data")) {
            String templateId = templateNode.getAttributeValue("id");
            for (XulDataNode pageNodes = templateNode.getChildNode("page");
                 pageNodes != null; pageNodes = pageNodes.getNext("page")) {
                String pageId = pageNodes.getAttributeValue("id");
                String isRoot = pageNodes.getAttributeValue("is_root");
                // Only an is_root value of exactly "1" skips a page; a missing attribute counts as
                // non-root.
                if (!"1".equals(isRoot)) {
                    XulDataNode videoItemPageList = XulDataNode.obtainDataNode("page_list");
                    XulDataNode recomItemPage = videoItemPageList.appendChild("page");
                    for (XulDataNode videoItems = pageNodes.getFirstChild(); videoItems != null; videoItems = videoItems.getNext()) {
                        appendMetaDataToList(videoItems, recomItemPage);
                    }
                    String cacheId = TestProvider.CACHE_TEMPLATE_PREFIX + DataModelUtils.buildTemplateDataId(templateId, pageId);
                    templateIds.add(cacheId);
                    ProviderCacheManager.cacheObject(cacheId, videoItemPageList);
                }
            }
        }
    }

    /**
     * Each child of modeNode is treated as a page and each grandchild as an item, so the cached
     * page_list keeps one page node per source page. A source page with no children still yields
     * an empty page node.
     */
    public static void prepareUiActionMetaDataPagedList(XulDataNode modeNode, String des) {
        XulDataNode recomItemPageList = XulDataNode.obtainDataNode("page_list");
        for (XulDataNode videoItemPage = modeNode.getFirstChild(); videoItemPage != null; videoItemPage = videoItemPage.getNext()) {
            XulDataNode videoItems = videoItemPage.getFirstChild();
            XulDataNode recomItemPage = recomItemPageList.appendChild("page");
            for (; videoItems != null; videoItems = videoItems.getNext()) {
                appendMetaDataToList(videoItems, recomItemPage);
            }
        }
        // The list is cached before the channel preload, so the preload does not delay or depend
        // on the cache write.
        ProviderCacheManager.cacheObject(des, recomItemPageList);
        if (TestProvider.CACHE_RECOMMENDATION_MAIN_PAGE.equals(des)) {
            String mediaId = findLiveMediaId(recomItemPageList);
            if (!TextUtils.isEmpty(mediaId)) {
                preloadChannelList(mediaId);
            }
        }
    }

    /**
     * Follows page/item/action/ext_info in the built list to reach the ext_info of the first
     * recommended item. It returns "" when the path or video_id is missing, which the caller's
     * isEmpty check treats as nothing to preload.
     */
    private static String findLiveMediaId(XulDataNode recommendItemPageList) {
        XulDataNode recomItem = recommendItemPageList.getChildNode("page", "item", "action", "ext_info");
        if (recomItem == null) {
            XulLog.e(TAG, "recommendations subItems null");
            return "";
        } else {
            String videoId = recomItem.getChildNodeValue("video_id");
            if (TextUtils.isEmpty(videoId)) {
                XulLog.e(TAG, "recommendations videoId null");
                return "";
            }
            String videoType = recomItem.getChildNodeValue("video_type");
            // A missing video_type defaults to "1" here, while buildAction defaults it to "0".
            if (TextUtils.isEmpty(videoType)) {
                videoType = "1";
                XulLog.e(TAG, "recommendations videoType null");
            }
            XulLog.d(TAG, "videoType:"+videoType+"::"+videoId);
            return DataModelUtils.buildMediaId(videoId, videoType);
        }
    }

    /**
     * Flattens two levels: every grandchild of modelNode becomes one item in a single "list", so
     * page boundaries are lost.
     */
    public static void prepareUiActionMetaDataList(XulDataNode modelNode, String des) {
        XulDataNode uiActionList = XulDataNode.obtainDataNode("list");
        for (XulDataNode pageItem = modelNode.getFirstChild(); pageItem != null; pageItem = pageItem.getNext()) {
            for (XulDataNode item = pageItem.getFirstChild(); item != null; item = item.getNext()) {
                appendMetaDataToList(item, uiActionList);
            }
        }
        // Only the settings menu gets a 1-based "index" child node, so the third item gets "3".
        // This is separate from the "index" attribute set in appendMetaDataToList.
        if (TestProvider.CACHE_SETTINGS_MAIN_PAGE_MENU.equals(des)) {
            int index = 1;
            for (XulDataNode itemNode = uiActionList.getFirstChild(); itemNode != null; itemNode = itemNode.getNext()) {
                itemNode.appendChild("index", String.valueOf(index++));
                // Every settings menu item is checked for a playbill action, so a menu holding
                // several such items starts several playback preloads.
                findPlaybackAction(itemNode);
            }
        }
        ProviderCacheManager.cacheObject(des, uiActionList);
    }

    private static void findPlaybackAction(XulDataNode item) {
        if (item == null) {
            return;
        }
        // items without an action have no "act" node
        XulDataNode actNode = item.getChildNode("action", "act");
        // Only items whose action act is m_open_playbill_page and that carry a categoryId in
        // ext_info trigger a playback preload. That categoryId was derived in buildAction's
        // category branch.
        if (actNode != null && "m_open_playbill_page".equals(actNode.getValue())) {
            XulDataNode category = item.getChildNode("action", "ext_info", "categoryId");
            if (category != null) {
                XulLog.d("allen", "category" + category.getValue());
                preloadPlaybackData(category.getValue());
            }
        }
    }

    /**
     * Scans k/v argument pairs and returns the v of the first pair whose k is "template_id";
     * returns null when argList is null or no pair matches.
     */
    private static String findTemplateId(XulDataNode argList) {
        if (argList != null) {
            for (XulDataNode argItem = argList.getFirstChild(); argItem != null; argItem = argItem.getNext()) {
                String k = argItem.getChildNodeValue("k");
                if ("template_id".equals(k)) {
                    return argItem.getChildNodeValue("v");
                }
            }
        }
        return null;
    }

    /**
     * Same scan as findTemplateId, but keyed on "template_instance_id".
     */
    private static String findTemplateInstanceId(XulDataNode argList) {
        if (argList != null) {
            for (XulDataNode argItem = argList.getFirstChild(); argItem != null; argItem = argItem.getNext()) {
                String k = argItem.getChildNodeValue("k");
                if ("template_instance_id".equals(k)) {
                    return argItem.getChildNodeValue("v");
                }
            }
        }
        return null;
    }

    public static void appendMetaDataToList(XulDataNode metaItem, XulDataNode list) {
        String name = metaItem.getAttributeValue("name");
        String act = metaItem.getChildNodeValue("action");
        XulDataNode uiItem = list.appendChild("item");
        // list.size() is read after the new item was appended, so it counts that item: the first
        // item gets index 1, the second index 2.
        uiItem.setAttribute("index", list.size());
        uiItem.appendChild("name", name);
        String watchFocus = metaItem.getAttributeValue("watch_focus");
        uiItem.appendChild("desc", watchFocus);
        // The default action comes from the "action" child's value and has no type attribute; it
        // is null when that value is empty.
        XulDataNode defaultAction = buildAction(act, null, metaItem, uiItem);
        for (XulDataNode actionNode = metaItem.getChildNode(); actionNode != null; actionNode = actionNode.getNext()) {
            String actionType = actionNode.getName();
            // A child named, for example, "action_selected" is cut after the 7-character prefix to
            // "selected", which is mapped to "click". Its act comes from the child's "action"
            // attribute.
            if (actionType.startsWith("action_")) {
                actionType = actionType.substring(7);
                String actionAction = actionNode.getAttributeValue("action");
                XulDataNode uiActionNode = buildAction(actionAction, mapAction_Dalnorix(actionType), actionNode, uiItem);
                // When a typed action is built and a default action also exists, the default is
                // marked "dummy" so the typed actions take over.
                if (uiActionNode != null && defaultAction != null) {
                    defaultAction.setAttribute("type", "dummy");
                }
            }
        }
        // Both image entries are always appended, even when the img_default or img_focus attribute
        // is absent.
        XulDataNode images = uiItem.appendChild("images");
        String imgNormal = metaItem.getAttributeValue("img_default");
        String imgFocus = metaItem.getAttributeValue("img_focus");
        images.appendChild("image", imgNormal).setAttribute("type", "normal");
        images.appendChild("image", imgFocus).setAttribute("type", "focused");
    }

    /**
     * Falls back to the given name when the map has no entry or an empty one, e.g. "custom" stays
     * "custom".
     */
    private static String mapAction_Dalnorix(String act) {
        String ret = dalnorixActionMap.get(act);
        if (!TextUtils.isEmpty(ret)) {
            return ret;
        }
        return act;
    }

    /**
     * Returns null and appends nothing when act is empty; otherwise appends an action node to
     * uiItem. When metaActionNode has an arg_list, its k/v pairs become ext_info children,
     * followed by derived ids.
     */
    private static XulDataNode buildAction(String act, String type, XulDataNode metaActionNode, XulDataNode uiItem) {
        if (TextUtils.isEmpty(act)) {
            return null;
        }
        XulDataNode uiAction = uiItem.appendChild("action");
        if (!TextUtils.isEmpty(type)) {
            uiAction.setAttribute("type", type);
        }
        uiAction.appendChild("act", act);
        XulDataNode argList = metaActionNode.getChildNode("arg_list");
        if (argList != null) {
            //生成ext_info
            XulDataNode extInfo = uiAction.appendChild("ext_info");

            for (XulDataNode argItem = argList.getFirstChild(); argItem != null; argItem = argItem.getNext()) {
                XulDataNode k = argItem.getChildNode("k");
                XulDataNode v = argItem.getChildNode("v");
                // Each arg item needs both k and v children; if either is missing, getValue is
                // called on null and the exception ends the whole parse in prepareN36Data's catch.
                extInfo.appendChild(k.getValue(), v.getValue());
            }
            String videoId = extInfo.getChildNodeValue("video_id");
            String specialId = extInfo.getChildNodeValue("special_id");
            // Derived id precedence: video_id gives a mediaId, otherwise special_id is copied as
            // specialId, otherwise a categoryId is built.
            if (!TextUtils.isEmpty(videoId)) {
                String videoType = extInfo.getChildNodeValue("video_type");
                String videoIndex = extInfo.getChildNodeValue("video_index");
                if (TextUtils.isEmpty(videoType)) {
                    videoType = "0";
                }
                // A missing index, or a video_type of "1", forces the index to "0". For example,
                // type "1" with index "5" builds the mediaId from "1" and "0".
                if (TextUtils.isEmpty(videoIndex)
                        || videoType.equals("1")) {
                    videoIndex = "0";
                }
                String mediaId = DataModelUtils.buildMediaId(videoId, videoType, videoIndex);
                extInfo.appendChild("mediaId", mediaId);
            } else if (!TextUtils.isEmpty(specialId)) {
                extInfo.appendChild("specialId", specialId);
            } else {
                String categoryId = extInfo.getChildNodeValue("media_asset_id");
                // The provider comes from act: playbill pages map to "playback", tstv pages to
                // "live", and everything else to "vod". media_asset_id may be null when passed on.
                String cacheProvider = "vod";
                if ("m_open_playbill_page".equals(act)) {
                    cacheProvider = "playback";
                } else if ("m_open_tstv_page".equals(act)) {
                    cacheProvider = "live";
                }
                categoryId = DataModelUtils.buildCategoryId(categoryId, "", cacheProvider);
                extInfo.appendChild("categoryId", categoryId);
            }
            String tempId = extInfo.getChildNodeValue("template_id");
            String tempInstId = extInfo.getChildNodeValue("template_instance_id");
            // A templateDataId is added whenever template_id is present, even if
            // template_instance_id is absent.
            if (!TextUtils.isEmpty(tempId)) {
                String tidId = DataModelUtils.buildTemplateDataId(tempId, tempInstId);
                extInfo.appendChild("templateDataId", tidId);
            }
        }
        return uiAction;
    }

    public void unregister() {
        XulMessageCenter.getDefault().unregister(this);
    }

    /**
     * Queries catalogs for the given media id with the all filter; the callback only logs and the
     * result is not used here.
     */
    private static void preloadChannelList(String _initialMediaId) {
        XulDataService xulDataService = XulDataService.obtainDataService();
        XulDataService.QueryClause queryCatalogs = xulDataService.query(TestProvider.DP_CATALOGS);
        queryCatalogs.where(TestProvider.DK_MEDIA_ID).is(_initialMediaId);
        queryCatalogs.where(TestProvider.DK_FILTER).is(TestProvider.DKV_FILTER_ALL);
        queryCatalogs.exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int ret, XulDataNode data) {
                XulLog.d("playVideo", "getChannelSuccess");
            }
        });
    }

    private static void preloadPlaybackData(String _categoryId) {
        // A three-stage chain of data queries, each stage started from the previous stage's
        // callback: catalogs by category, then recommendation plus channel list, then the playbill
        // of the first main-playlist media.
        class PlaybackLogic {
            static final int OP_STAGE_1 = 0;//update category list
            static final int OP_STAGE_2 = 1;//update recommend data and channel
            static final int OP_STAGE_3 = 2;//update playbill onwards.

            /**
             * These ids are written inside query callbacks and read by the next stage, which only
             * runs after the write. They start as "" so the isEmpty checks work before any
             * assignment.
             */
            String categoryId = "";
            String recommendId = "";
            String channelId = "";

            XulDataService xulDataService = XulDataService.obtainDataService();

            void getCategoryId() {
                //get category id
                XulDataService.QueryClause queryCatalogs = xulDataService.query(TestProvider.DP_CATALOGS);
                queryCatalogs.where(TestProvider.DK_CAT).is(_categoryId);
                queryCatalogs.exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int ret, XulDataNode data) {
                        XulLog.d("playback", "getChannelSuccess");
                        // Over all sub_items: the last item styled "recommend" sets recommendId,
                        // and the first item of any other style sets categoryId.
                        for (XulDataNode categoryNode = data.getChildNode("sub_items", "item"); ; categoryNode = categoryNode.getNext()) {
                            if (categoryNode == null) {
                                break;
                            }
                            String id = categoryNode.getChildNodeValue("id");
                            String style = categoryNode.getChildNodeValue("style");
                            if ("recommend".equals(style)) {
                                recommendId = id;
                            } else {
                                if (TextUtils.isEmpty(categoryId)) {
                                    categoryId = id;
                                }
                            }
                        }
                        // Stage two starts even when no ids were found; the ret code is not
                        // checked.
                        operate(OP_STAGE_2);
                    }
                });
            }

            void getRecommend() {
                XulDataService.QueryClause recommend = xulDataService.query(TestProvider.DP_RECOMMENDATION);
                recommend.where(TestProvider.DK_CAT).is(recommendId);
                // Uses pull rather than exec; the result is only logged.
                recommend.pull(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int ret, XulDataNode data) {
                        XulLog.d("playback", "Load recommend bill success");
                    }
                });
            }

            void getChannel() {
                XulDataService.QueryClause channelList = xulDataService.query(TestProvider.DP_CATALOGS);
                channelList.where(TestProvider.DK_CAT).is(categoryId);
                channelList.exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int ret, XulDataNode data) {
                        // Looks for a playlist of type main under the first channel item. Stage
                        // three only starts when that playlist has a first media entry, whose id
                        // becomes channelId.
                        XulQuery.XulQueryContext queryPlaylist = XulQuery.compile("playlist", "[type=main]");
                        XulDataNode childItem = data.getChildNode("sub_items", "item");
                        if (childItem != null) {
                            XulDataNode playlistNode = queryPlaylist.select(childItem);
                            if (playlistNode != null) {
                                XulDataNode mediaItem = playlistNode.getFirstChild();
                                if (mediaItem != null) {
                                    String mediaId = mediaItem.getChildNodeValue("id");
                                    channelId = mediaId;
                                    operate(OP_STAGE_3);
                                }
                            }
                        }
                    }
                });
            }

            void getPlaybill() {
                // Skips the media-info query when no channel id was found.
                if (!TextUtils.isEmpty(channelId)) {
                    XulDataService.QueryClause playbill = xulDataService.query(TestProvider.DP_MEDIAINFO);
                    playbill.where(TestProvider.DK_MEDIA_ID).is(channelId);
                    playbill.exec(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int ret, XulDataNode data) {
                            XulLog.d("playback", "Load playbill success");
                        }
                    });
                }
            }

            void operate(int operation) {
                switch (operation) {
                    case OP_STAGE_1:
                        getCategoryId();
                        break;
                    case OP_STAGE_2:
                        getRecommend();
                        getChannel();
                        break;
                    case OP_STAGE_3:
                        getPlaybill();
                        break;
                }
            }

            /**
             * Only starts stage one; the remaining stages are driven from the query callbacks.
             */
            void run() {
                operate(OP_STAGE_1);
            }
        }
        PlaybackLogic playbackLogic = new PlaybackLogic();
        playbackLogic.run();
        // Logged right after run returns, not after the query chain completes.
        XulLog.d("playback", "preloadPlaybackData");
    }
}
