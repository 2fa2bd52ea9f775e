/*
 * Answers catalog queries for a data service by requesting remote API endpoints and reshaping
 * their responses into XulDataNode trees. execClause and execPullClause read the cat, filter and
 * media id conditions of a clause. fetchData then routes either to a media-id lookup or to a
 * category-id dispatch, which splits live and playback ids from vod ids and then picks a builder
 * by filter type. Most builders are anonymous XulHttpPullDataCollection subclasses that supply
 * createHttpTask and buildResult. fetchAllLiveChannels and requestCurrentPlayBillInfo instead
 * start several requests behind an XulHttpTaskBarrier and deliver once through its handlers. The
 * one state shared between operations is the channel list cache kept by fetchAllLiveChannels.
 */
package com.dalnorix.senwei.app.provider;

import android.text.TextUtils;

import com.dalnorix.xul.Utils.XulQuery;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.http.XulHttpTaskBarrier;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.model.XulPullDataCollection;
import com.dalnorix.xulapp.model.utils.XulHttpPullDataCollection;
import com.dalnorix.xulapp.model.utils.XulPullCollectionException;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The DK_, DKV_ and DP_ constants and TAG used unqualified here are inherited, and
 * createApiHttpTask is a static helper on TestProvider that builds a request for a named API and
 * accepts chained query parameters.
 */
public class CatalogsProvider extends TestProvider {
    /**
     * register() publishes the provider under this name, so only clauses addressed to this target
     * reach execClause and execPullClause.
     */
    public static final String TARGET_NAME = DP_CATALOGS;
    /**
     * This is keyed by asset id and category type and shared by all fetchAllLiveChannels operations. Every access
     * holds the map's lock, because result handlers may run on other threads.
     */
    private HashMap<String, XulDataNode> _cachedChannelList = new HashMap<>();

    /**
     * This must run before any catalogs clause is issued. It registers one instance, so every
     * clause routed here shares that instance and its channel cache; the second argument is passed
     * through as given.
     */
    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new CatalogsProvider());
    }

    /**
     * Returns a one-shot operation, or null when the clause is not handled. The service category
     * is answered from an in-memory cache, the current-playbill category gets its own
     * multi-request operation, and every other case becomes a pull collection, which the return
     * type accepts because XulPullDataCollection is itself a XulDataOperation.
     */
    @Override
    public XulDataOperation execClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        // Only verb 1 is handled here; for any other verb the method returns null and builds no
        // operation.
        if (clauseInfo.getVerb() != 1) {
            return null;
        }

        XulClauseInfo.Conditions catCondition = clauseInfo.getCondition(DK_CAT);

        // When the clause has no filter condition the value is DKV_FILTER_AUTO, and the dispatch
        // methods handle that case in their final else branches by looking at whether the id has a
        // category part.
        String filterType = clauseInfo.getConditionValue(DK_FILTER, DKV_FILTER_AUTO);

        // This branch makes no HTTP request: exec reads the object stored under
        // CACHE_CATALOGS_SERVICE at the moment exec runs, casts it to XulDataNode and delivers it
        // synchronously.
        if (catCondition != null && catCondition.test(DKV_CAT_SERVICE)) {
            return new XulDataOperation() {
                @Override
                public boolean exec(XulDataCallback callback) throws XulDataException {
                    XulDataNode catalogsService = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_CATALOGS_SERVICE);
                    ctx.deliverResult(callback, clauseInfo.getClause(), catalogsService);
                    // Delivery has already happened inside exec, so returning true signals
                    // completion with nothing left pending.
                    return true;
                }
            };
        }

        // The current-playbill case exists only on this path; execPullClause has no such branch
        // and passes that category value to fetchData as if it were a category id.
        if (catCondition != null && catCondition.test(DKV_CAT_CURRENT_PLAYBILL)) {
            return requestCurrentPlayBillInfo(ctx, clauseInfo);
        }

        // Falls through with catCondition possibly null, in which case fetchData looks for a media
        // id condition instead.
        return fetchData(ctx, clauseInfo, catCondition, filterType);
    }

    /**
     * Pull variant of execClause with the same verb check and condition reading. It refuses the
     * service category by returning null, because that data is a cached node and not a pageable
     * collection.
     */
    @Override
    public XulPullDataCollection execPullClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        if (clauseInfo.getVerb() != 1) {
            return null;
        }

        XulClauseInfo.Conditions catCondition = clauseInfo.getCondition(DK_CAT);

        String filterType = clauseInfo.getConditionValue(DK_FILTER, DKV_FILTER_AUTO);

        // Both branches below make the same call; the block's only effect is to return null for
        // the service category before that call.
        if (catCondition != null) {
            if (catCondition.test(DKV_CAT_SERVICE)) {
                return null;
            }
            return fetchData(ctx, clauseInfo, catCondition, filterType);
        }

        return fetchData(ctx, clauseInfo, catCondition, filterType);
    }

    /**
     * Chooses between two lookups. With a cat condition its value is taken as the category id
     * string. Without one, the DK_MEDIA_ID condition is used, and if that is also missing the
     * result is null, so the caller receives no operation.
     */
    protected XulPullDataCollection fetchData(XulDataServiceContext ctx, final XulClauseInfo clauseInfo, XulClauseInfo.Conditions catCondition, String filterType) {
        XulPullDataCollection pullDataCollection = null;
        if (catCondition == null) {
            String mediaIdStr = clauseInfo.getConditionValue(DK_MEDIA_ID);
            if (mediaIdStr == null) {
                return null;
            }

            pullDataCollection = fetchDataByMediaId(ctx, clauseInfo, filterType, mediaIdStr);

            return pullDataCollection;
        }

        // catCondition.getValue() is passed unparsed; fetchDataByCategoryId parses it into asset
        // id, category part and category type.
        pullDataCollection = fetchDataByCategoryId(ctx, clauseInfo, filterType, catCondition.getValue());

        return pullDataCollection;
    }

    /**
     * Resolves a media id to its owning category in two stages. The first request asks the API for
     * the video, buildResult turns the reply into a category id, and from then on this collection
     * forwards pulls to the category collection built for that id. Results reach the caller only
     * through that forwarded collection.
     */
    private XulPullDataCollection fetchDataByMediaId(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String filterType, String mediaIdStr) {
        final DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(mediaIdStr);
        // A media id that fails to parse gives null, the same outcome as having no media id at
        // all.
        if (!mediaId.isValid()) {
            return null;
        }

        return new XulHttpPullDataCollection(ctx, clauseInfo) {
            // Holds the category collection once the lookup has succeeded. It stays null until
            // then and is cleared by reset, so the next pull repeats the lookup.
            XulPullDataCollection _proxyTarget;
            DataModelUtils.MediaId _mediaId = mediaId;

            // Dropping the proxy sends the next pull through the base class again, which repeats
            // the media lookup request before any category data is fetched.
            @Override
            public boolean reset() {
                _proxyTarget = null;
                return true;
            }

            // Before resolution the base class pull issues the lookup request and calls
            // buildResult with its body; after resolution, pulls go straight to the category
            // collection and its paging.
            @Override
            public boolean pull(XulDataCallback dataCallback) {
                if (_proxyTarget == null) {
                    return super.pull(dataCallback);
                }

                return _proxyTarget.pull(dataCallback);
            }

            // exec takes the same path as pull, calling super.pull rather than super.exec, so
            // starting the operation and pulling the first page behave alike.
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                if (_proxyTarget == null) {
                    return super.pull(callback);
                }

                return _proxyTarget.pull(callback);
            }

            // Reads the first "i" node of the reply, builds a category id from its asset id with
            // an empty category part and the video type parsed from the requested media id, then
            // starts the category collection with this collection's _callback. Returning null
            // means the lookup step itself produces no result node; data arrives through the
            // proxy.
            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                try {
                    XulDataNode dataNode = XulDataNode.build(data).getChildNode("i");
                    String categoryId = null;
                    if (dataNode != null) {
                        String videoType = dataNode.getChildNodeValue("type");
                        String assetId = dataNode.getChildNodeValue("id");
                        // The type comes from _mediaId, not from the reply's "type" field, so the
                        // category collection is chosen by the video type encoded in the requested
                        // media id.
                        categoryId = DataModelUtils.buildCategoryId(assetId, "", _mediaId.videoType);
                        dataNode.getNext();
                    }

                    // categoryId stays null only when the reply has no "i" node; that case, and
                    // any exception above, ends in the throw below.
                    if (categoryId != null) {
                        _proxyTarget = fetchDataByCategoryId(ctx, clauseInfo, filterType, categoryId);
                        // The proxy is stored before exec runs, so a pull arriving after this
                        // point is forwarded even while the category request is still in flight.
                        _proxyTarget.exec(_callback);
                        return null;
                    }
                } catch (Exception e) {
                    // The exception is printed rather than rethrown, so a failure in the category
                    // fetch also falls through to the same lookup error below.
                    e.printStackTrace();
                }
                throw new XulPullCollectionException(XulUtils.tryParseInt("101300609"), "failed to resolve media's category");
            }

            // Left empty so that the lookup stage delivers nothing through the base class; the
            // only results the caller sees come from the proxied category collection.
            @Override
            protected void deliverResult(XulDataServiceContext ctx, XulDataService.Clause clause, XulDataNode result) {

            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
                // The lookup request ignores the page index and page size arguments; it is
                // identified only by the parsed video id.
                return TestProvider.createApiHttpTask(ctx, "n39_a_2").addQuery("nns_video_id", _mediaId.videoId);
            }
        };
    }

    /**
     * Splits on the category type parsed from the id string. "live" and "playback" both go to the
     * live channel path with the same arguments; any other type, including an empty or unknown
     * one, goes to the vod path.
     */
    private XulPullDataCollection fetchDataByCategoryId(XulDataServiceContext ctx, XulClauseInfo clauseInfo, String filterType, String categoryId) {
        XulPullDataCollection dataOperation;
        DataModelUtils.CategoryId categoryIdObj = DataModelUtils.parseCategoryId(categoryId);
        if ("live".equals(categoryIdObj.categoryType)) {
            // 直播
            dataOperation = execLiveChannelClause(ctx, clauseInfo, filterType, categoryIdObj);
        } else if ("playback".equals(categoryIdObj.categoryType)) {
            // 时移. 目前看直播和时移走同一个case
            dataOperation = execLiveChannelClause(ctx, clauseInfo, filterType, categoryIdObj);
        } else {
            // default vod
            dataOperation = execVodClause(ctx, clauseInfo, filterType, categoryIdObj);
        }
        return dataOperation;
    }

    // 点播的内容, 获取节目单可传入参数DK_FETCH_SUB_ITEM_DATA, 表示一起获取子项目的参数
    protected XulPullDataCollection execVodClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo, String filterType, DataModelUtils.CategoryId categoryIdObj) {
        XulPullDataCollection dataOperation;
        if (DKV_FILTER_MEDIA.equals(filterType)) {
            String itemsPerPage = clauseInfo.getConditionValue(DK_ITEMS_PER_PAGE); // 每页item数
            String curReqPage = clauseInfo.getConditionValue(DK_CUR_REQ_PAGE); // 当前page index

            if (TextUtils.isEmpty(itemsPerPage)) {
                itemsPerPage = "30";
            }

            if (TextUtils.isEmpty(curReqPage)) {
                curReqPage = "-1";
            }

            // Takes the category's video list with paging; the id is passed as parsed, so an empty
            // category part is sent as it stands.
            dataOperation = fetchVideoItems(ctx, clauseInfo, categoryIdObj, Integer.parseInt(curReqPage), Integer.parseInt(itemsPerPage));

        } else if (DKV_FILTER_CAT.equals(filterType)) {
            // Lists the asset's categories without their videos, using the same request as the
            // auto branch below when that branch receives no sub-item count.
            dataOperation = fetchCatalog(ctx, clauseInfo, categoryIdObj);
        } else if (DKV_FILTER_BIND_LABELS.equals(filterType)) {
            // Fetches the label groups bound to this asset and category; no paging is applied.
            dataOperation = fetchMediaAssetBindLabels(ctx, clauseInfo, categoryIdObj);
        } else if (DKV_FILTER_FETCH_VIDEO_LIST_BY_BIND_LABELS.equals(filterType)) {

            // These three values go into the request query unchanged; the label condition is sent
            // as nns_video_label_id.
            String videoType = clauseInfo.getConditionValue(DK_VIDEO_TYPE);
            String sortType = clauseInfo.getConditionValue(DK_SORT_TYPE);
            String filterConditions = clauseInfo.getConditionValue(DK_BIND_LABELS);

            String itemsPerPage = clauseInfo.getConditionValue(DK_ITEMS_PER_PAGE); // 每页item数
            String curReqPage = clauseInfo.getConditionValue(DK_CUR_REQ_PAGE); // 当前page index

            if (TextUtils.isEmpty(itemsPerPage)) {
                itemsPerPage = "30";
            }

            if (TextUtils.isEmpty(curReqPage)) {
                curReqPage = "-1";
            }

            dataOperation = fetchVideoItemsByBindLabels(ctx, clauseInfo, categoryIdObj, filterConditions, sortType, videoType, Integer.parseInt(curReqPage), Integer.parseInt(itemsPerPage));

        } else {
            // An empty category part means the id names a whole asset, so the asset's categories
            // are listed. DK_FETCH_SUB_ITEM_DATA, parsed with 0 for a missing or non-numeric
            // value, decides whether up to that many videos and specials per category are
            // included. Example: "6" gives fetchCatalogAndSubItems with 6, while absent or "abc"
            // gives plain fetchCatalog.
            if (TextUtils.isEmpty(categoryIdObj.categoryId)) {
                // 获取分类下item的数量
                int fetchItemData = XulUtils.tryParseInt(clauseInfo.getConditionValue(DK_FETCH_SUB_ITEM_DATA), 0);
                if (fetchItemData > 0) {
                    dataOperation = fetchCatalogAndSubItems(ctx, clauseInfo, categoryIdObj, fetchItemData);
                } else {
                    dataOperation = fetchCatalog(ctx, clauseInfo, categoryIdObj);
                }
            } else {
                // A non-empty category part selects the videos of that single category, with the
                // same paging defaults as the media filter branch.
                String itemsPerPage = clauseInfo.getConditionValue(DK_ITEMS_PER_PAGE); // 每页item数
                String curReqPage = clauseInfo.getConditionValue(DK_CUR_REQ_PAGE); // 当前page index

                if (TextUtils.isEmpty(itemsPerPage)) {
                    itemsPerPage = "30";
                }

                if (TextUtils.isEmpty(curReqPage)) {
                    curReqPage = "-1";
                }

                dataOperation = fetchVideoItems(ctx, clauseInfo, categoryIdObj, Integer.parseInt(curReqPage), Integer.parseInt(itemsPerPage));
            }
        }
        return dataOperation;
    }

    /**
     * Live and playback ids share this dispatch. DKV_FILTER_ALL gives the cached combined channel
     * list for the asset, the media filter gives the channels of one category, and the cat filter
     * gives the category list. In auto mode an id without a category part lists categories, and
     * one with a category part lists channels.
     */
    protected XulPullDataCollection execLiveChannelClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo, String filterType, DataModelUtils.CategoryId categoryIdObj) {
        XulPullDataCollection dataOperation;
        if (DKV_FILTER_ALL.equals(filterType)) {
            dataOperation = fetchAllLiveChannels(ctx, clauseInfo, categoryIdObj);
        } else if (DKV_FILTER_MEDIA.equals(filterType)) {
            dataOperation = fetchLiveChannels(ctx, clauseInfo, categoryIdObj);
        } else if (DKV_FILTER_CAT.equals(filterType)) {
            dataOperation = fetchCatalog(ctx, clauseInfo, categoryIdObj);
        } else {
            if (TextUtils.isEmpty(categoryIdObj.categoryId)) {
                dataOperation = fetchCatalog(ctx, clauseInfo, categoryIdObj);
            } else {
                dataOperation = fetchLiveChannels(ctx, clauseInfo, categoryIdObj);
            }
        }
        return dataOperation;
    }

    /**
     * Combines two requests: asset info supplies the category list, and the channel list (category
     * "1000", include_category "1") supplies every channel with its owning category. When both
     * arrive, channels are grouped by category and also gathered into one flat list ordered by
     * channel number. The result is cached under asset id and category type.
     */
    private XulPullDataCollection fetchAllLiveChannels(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final DataModelUtils.CategoryId categoryIdObj) {
        return new XulPullDataCollection() {
            // These streams are set by the response handlers and read only by the success handler,
            // which needs both before it builds anything.
            InputStream assetData;
            InputStream channelData;
            // Both tasks are created when the collection is constructed, not in exec, so cancel()
            // can reach them whether or not exec has already started the requests.
            XulHttpStack.XulHttpTask assetsInfoTask = TestProvider.createApiHttpTask(ctx, "n39_a_25");
            XulHttpStack.XulHttpTask channelListTask = TestProvider.createApiHttpTask(ctx, "n39_a_1");
            // Written in exec before any request starts and read by both handlers, so it records
            // whether a cached list was delivered for this run.
            boolean cacheHit = false;
            // Example: asset "A1" with type "live" gives "A1|live", so live and playback lists for
            // the same asset are cached separately.
            final String cacheKey = categoryIdObj.assetId + "|" + categoryIdObj.categoryType;

            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();

                // Any cached list for this asset and type is delivered at once. The two requests still run
                // to refresh the cache, but a hit suppresses the second delivery and any error
                // delivery.
                synchronized (_cachedChannelList) {
                    XulDataNode channelNode = _cachedChannelList.get(cacheKey);
                    cacheHit = channelNode != null;
                    if (cacheHit) {
                        // The delivery runs while the cache lock is held, so code in the callback
                        // that touches this cache from another thread would wait until the
                        // callback returns.
                        ctx.deliverResult(callback, clause, channelNode);
                    }
                }

                // Each response handler is wrapped by the barrier; the handlers only store the
                // body or set a clause error, and building and delivery are left to the ok and
                // error runnables registered on the barrier.
                XulHttpTaskBarrier taskBarrier = new XulHttpTaskBarrier();
                Runnable successHandler = new Runnable() {
                    @Override
                    public void run() {
                        // If either response was missing, nothing is built, stored or delivered
                        // here; the cache keeps whatever it held before.
                        if (assetData == null || channelData == null) {
                            return;
                        }
                        // buildCategoryList returns null when parsing fails. With a null asset
                        // node, buildChannelListWithCategory hits an exception inside its own try
                        // and also returns null, and that null is stored and, without a hit,
                        // delivered. A stored null counts as a miss on the next run.
                        final XulDataNode assetNode = buildCategoryList(assetData);
                        XulDataNode channelNode = buildChannelListWithCategory(assetNode, channelData);
                        synchronized (_cachedChannelList) {
                            _cachedChannelList.put(cacheKey, channelNode);
                        }

                        // After a cache hit the freshly built list only replaces the cache entry
                        // and is seen by the next run; the caller already received the older copy.
                        if (!cacheHit) {
                            ctx.deliverResult(callback, clause, channelNode);
                        }
                    }
                };

                Runnable errorHandler = new Runnable() {
                    @Override
                    public void run() {
                        // An error is reported only when nothing was delivered from the cache, so
                        // with a hit any request failure stays silent.
                        if (!cacheHit) {
                            ctx.deliverError(callback, clause);
                        }
                    }
                };

                taskBarrier.onOk(successHandler);
                taskBarrier.onError(errorHandler);

                // Asset info request. Its body is not parsed here; the stream is kept and read
                // later by buildCategoryList inside the success handler.
                assetsInfoTask
                        .addQuery("nns_media_assets_id", categoryIdObj.assetId)
                        .get(taskBarrier.wrap(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                // A non-200 status or an empty body leaves assetData null and sets
                                // this error code on the clause.
                                if (response.code == 200 && response.data != null) {
                                    assetData = response.data;
                                } else {
                                    clause.setError(XulUtils.tryParseInt("101300609"));
                                }
                                return 0;
                            }
                        }));

                // The channel request asks for category "1000", the same id that is left out of
                // the per-category grouping in buildChannelListWithCategory.
                channelListTask.addQuery("nns_media_assets_id", categoryIdObj.assetId)
                        .addQuery("nns_category_id", "1000")
                        .addQuery("nns_include_category", "1")
                        .get(taskBarrier.wrap(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                if (response.code == 200 && response.data != null) {
                                    channelData = response.data;
                                } else {
                                    // A failed channel request leaves channelData null and records
                                    // this second error code, distinct from the asset request's
                                    // code.
                                    clause.setError(XulUtils.tryParseInt("101300610"));
                                }
                                return 0;
                            }
                        }));

                // exec returns as soon as both requests are started; delivery happens later in the
                // barrier handlers, or earlier from the cache.
                return true;
            }

            // Cancels both requests whatever their state and reports success; nothing here
            // prevents a cache delivery already made in exec.
            @Override
            public boolean cancel() {
                assetsInfoTask.cancel();
                channelListTask.cancel();
                return true;
            }

            // Builds a "list" node that describes the asset itself, with an empty category part,
            // plus a sub_items node of type category holding one item per entry of
            // arg_list/category_list. Any exception is logged and turns the whole result into
            // null.
            private XulDataNode buildCategoryList(InputStream data) {
                XulDataNode resultList = null;
                try {
                    XulDataNode dataRoot = XulDataNode.build(data);
                    resultList = XulDataNode.obtainDataNode("list");
                    String assetId = dataRoot.getChildNodeValue("id");
                    buildCategoryInfo(resultList, assetId, "", categoryIdObj.categoryType, dataRoot);
                    XulDataNode subItems = resultList.appendChild("sub_items")
                            .setAttribute("type", "category");

                    // A missing arg_list makes the chained getChildNode call throw, which the
                    // catch turns into a null result; a missing category_list only leaves
                    // sub_items empty.
                    XulDataNode categoryList = dataRoot.getChildNode("arg_list").getChildNode("category_list");
                    XulDataNode categoryItem = categoryList == null ? null : categoryList.getFirstChild();
                    while (categoryItem != null) {
                        XulDataNode item = subItems.appendChild("item");
                        String categoryId = categoryItem.getChildNodeValue("id");
                        buildCategoryInfo(item, assetId, categoryId, categoryIdObj.categoryType, categoryItem);

                        categoryItem = categoryItem.getNext();
                    }
                    subItems.setAttribute("size", resultList.size());
                } catch (Exception e) {
                    XulLog.e(CatalogsProvider.this.TAG, e);
                    resultList = null;
                }
                return resultList;
            }

            // Writes one category entry: the combined category id, the trimmed name, a style of
            // "recommend" when the CMS type is "4" and "common" otherwise, an action whose
            // ext_info repeats the id, and images where main is img0 or, if empty, img1, plus the
            // icon.
            private void buildCategoryInfo(XulDataNode categoryNode, String assetId, String categoryId, String categoryType, XulDataNode cmsCategoryInfo) {
                String id = DataModelUtils.buildCategoryId(assetId, categoryId, categoryType);
                String assetName = cmsCategoryInfo.getChildNodeValue("name");
                String style = cmsCategoryInfo.getChildNodeValue("type");

                if (!TextUtils.isEmpty(assetName)) {
                    assetName = assetName.trim();
                }

                categoryNode.setAttribute("type", "category");
                categoryNode.appendChild("id", id);
                categoryNode.appendChild("name", assetName);
                if ("4".equals(style)) {
                    categoryNode.appendChild("style", "recommend");
                } else {
                    categoryNode.appendChild("style", "common");
                }

                XulDataNode action = categoryNode.appendChild("action");
                action.appendChild("act", "");
                XulDataNode ext_info = action.appendChild("ext_info");
                ext_info.appendChild("categoryId", id);

                String img0 = cmsCategoryInfo.getChildNodeValue("img0");
                String img1 = cmsCategoryInfo.getChildNodeValue("img1");
                String img2 = cmsCategoryInfo.getChildNodeValue("img2");
                String iconImg = cmsCategoryInfo.getChildNodeValue("img_icon");

                XulDataNode images = categoryNode.appendChild("images");
                String imgMain = DataModelUtils.selectFirstNotEmptyString(img0, img1);
                DataModelUtils.imageListAddItem(images, imgMain, "main");
                DataModelUtils.imageListAddItem(images, iconImg, "icon");
            }

            // Builds a "category" node holding two sub_items children, told apart by their type
            // attribute. Media holds channels ordered by channel number; category holds one group
            // per owning category in asset-info order. A channel with an empty or "1000" category
            // joins no group, and since the flat list is filled from the groups, it does not
            // appear in the media list either.
            private XulDataNode buildChannelListWithCategory(XulDataNode assetNode, InputStream data) {
                XulDataNode categoryList = null;
                try {
                    XulDataNode dataRoot = XulDataNode.build(data);
                    categoryList = XulDataNode.obtainDataNode("category");
                    categoryList.appendChild("id", categoryIdObj.toString());

                    XulDataNode subItems = categoryList.appendChild("sub_items")
                            .setAttribute("type", "media");

                    XulDataNode subCategoryItems = categoryList.appendChild("sub_items")
                            .setAttribute("type", "category");

                    // Keyed by the raw owner category id from the channel data, so all channels of
                    // one category share a single group node.
                    HashMap<String, XulDataNode> categoryMap = new HashMap<>();
                    // The path l/il/i reaches the first channel entry; the loop then walks its
                    // siblings.
                    XulDataNode channelItem = dataRoot.getChildNode("l", "il", "i");
                    while (channelItem != null) {
                        // The item is built detached and is attached only to a group below, so a
                        // channel without a usable category is dropped.
                        XulDataNode item = XulDataNode.obtainDataNode("item");
                        buildChannelInfo(item, categoryIdObj, channelItem);
                        XulDataNode category = item.getChildNode("category");
                        // The owner id is read back from the id attribute that buildChannelInfo
                        // sets on its "category" child.
                        String ownerCategory = category == null ? null : category.getAttributeValue("id");
                        if (!TextUtils.isEmpty(ownerCategory) && !"1000".equals(ownerCategory)) {
                            // The name is null when the category is missing from the asset list or
                            // has the recommend style; the group is still created, with that null
                            // name.
                            String name = findCategoryNameInList(assetNode, ownerCategory);
                            XulDataNode itemNode = categoryMap.get(ownerCategory);
                            XulDataNode ownerCategoryNode;
                            if (itemNode == null) {
                                XulDataNode newCategory = XulDataNode.obtainDataNode("item");
                                newCategory.appendChild("id", DataModelUtils.buildCategoryId(categoryIdObj.assetId, ownerCategory, categoryIdObj.categoryType));
                                newCategory.appendChild("name", name);
                                // The group's own sub_items holds its channels; the else branch
                                // finds it again with a plain getChildNode, since it is the
                                // group's only sub_items child.
                                ownerCategoryNode = newCategory.appendChild("sub_items").setAttribute("type", "media");
                                categoryMap.put(ownerCategory, newCategory);

                            } else {
                                ownerCategoryNode = itemNode.getChildNode("sub_items");
                            }
                            ownerCategoryNode.appendChild(item);
                        }
                        channelItem = channelItem.getNext();
                    }

                    // Only groups whose category appears in the asset list with a non-recommend
                    // style are appended; other groups stay in categoryMap and are dropped with
                    // their channels.
                    sortByCategoryList(assetNode, categoryMap, subCategoryItems);
                    subCategoryItems.setAttribute("size", subCategoryItems.size());

                    Map<String, XulDataNode> channelMap = new TreeMap<>();

                    // Selects the value of the tag of type channel under "tags", which is the
                    // channel number that buildChannelInfo adds; channels without a number yield
                    // null and are left out of the flat list.
                    XulQuery.XulQueryContext queryMediaChannel = XulQuery.compile("tags", "tag", "[type=channel]");

                    XulDataNode subCateNode = subCategoryItems.getChildNode("item");
                    while (subCateNode != null) {
                        XulDataNode childNode = subCateNode.getChildNode("sub_items", "item");
                        while (childNode != null) {

                            String channelNumber = queryMediaChannel.selectValue(childNode);
                            // The first group that contains a channel number wins; the same number
                            // in a later group is skipped, so each number appears once in the flat
                            // list.
                            if (channelNumber != null && channelMap.get(channelNumber) == null) {
                                // A clone is stored because the original node stays inside its
                                // group; the flat list gets its own copy.
                                channelMap.put(channelNumber, childNode.makeClone());
                            }
                            childNode = childNode.getNext();
                        }

                        subCateNode = subCateNode.getNext();
                    }

                    // TreeMap orders the keys as strings, not numbers. Example: channel numbers
                    // "2", "10" and "9" are appended as "10", "2", "9".
                    for (XulDataNode channel : channelMap.values()) {
                        subItems.appendChild(channel);
                    }

                    subItems.setAttribute("size", subItems.size());
                } catch (Exception e) {
                    XulLog.e(CatalogsProvider.this.TAG, e);
                    categoryList = null;
                }
                return categoryList;
            }

            // Linear scan over the categories that buildCategoryList produced, returning the name
            // of the first match or null. It runs once for every grouped channel, so the cost
            // grows with channels times categories.
            private String findCategoryNameInList(XulDataNode categoryInfo, String categoryId) {
                XulDataNode categoryNode = categoryInfo.getChildNode("sub_items", "item");
                while (categoryNode != null) {
                    String id = categoryNode.getChildNodeValue("id");
                    String name = categoryNode.getChildNodeValue("name");
                    String style = categoryNode.getChildNodeValue("style");
                    // The match compares the category part parsed from the built category id.
                    // Recommend-style categories are never matched.
                    if (!"recommend".equals(style) && categoryId.equals(DataModelUtils.parseCategoryId(id).categoryId)) {
                        return name;
                    }
                    categoryNode = categoryNode.getNext();
                }
                return null;
            }

            // Walks the asset's categories in their listed order and appends the group node whose
            // key matches the category part of each non-recommend entry. A group is appended at
            // most once per matching category, and the inner loop stops at the first match.
            private void sortByCategoryList(XulDataNode categoryInfo,
                                            HashMap<String, XulDataNode> categoryMap, XulDataNode targetNode) {
                XulDataNode categoryNode = categoryInfo.getChildNode("sub_items", "item");
                while (categoryNode != null) {
                    String id = categoryNode.getChildNodeValue("id");
                    String style = categoryNode.getChildNodeValue("style");

                    if (!"recommend".equals(style)) {
                        for (Map.Entry<String, XulDataNode> entry : categoryMap.entrySet()) {
                            // This uses the same match on the category part parsed from the
                            // built category id.
                            if (entry.getKey().equals(DataModelUtils.parseCategoryId(id).categoryId)) {
                                targetNode.appendChild(entry.getValue());
                                break;
                            }
                        }
                    }
                    categoryNode = categoryNode.getNext();
                }
            }

            // Converts one CMS channel entry into a media node: the media id built from the
            // channel id and the category type, the name, an optional channel-number tag, the
            // owning category, posters, and a one-item main playlist of type live. That playlist
            // item carries the resolution list, a corner mark and the time-shift bounds.
            private void buildChannelInfo(XulDataNode channelNode, DataModelUtils.CategoryId categoryId, XulDataNode cmsChannelNode) {
                String id = cmsChannelNode.getChildNodeValue("id");
                String name = cmsChannelNode.getChildNodeValue("name");
                String typeName = cmsChannelNode.getChildNodeValue("type_name");
                XulDataNode argList = cmsChannelNode.getChildNode("arg_list");

                String mediaId = DataModelUtils.buildMediaId(id, categoryId.categoryType);
                channelNode
                        .setAttribute("type", "media")
                        .appendChild("id", mediaId);
                channelNode
                        .appendChild("name", name);

                String ownerCategoryId = null;
                String channelNumber = null;
                // The shift values stay "0" when arg_list is missing, and the default-taking
                // lookups below also keep "0" for any single key that is absent.
                String shiftMin = "0";
                String shiftMax = "0";
                String shiftBegin = "0";

                if (argList != null) {
                    ownerCategoryId = argList.getChildNodeValue("category");
                    channelNumber = argList.getChildNodeValue("c_no");
                    shiftMin = argList.getChildNodeValue("c_ts_limit_min", shiftMin);
                    shiftMax = argList.getChildNodeValue("c_ts_limit_max", shiftMax);
                    shiftBegin = argList.getChildNodeValue("c_ts_default_pos", shiftBegin);
                    String payStatus = argList.getChildNodeValue("pay_status");
                }

                // The tags node is created only when a channel number exists, which is what the
                // channel query in buildChannelListWithCategory depends on.
                if (!TextUtils.isEmpty(channelNumber)) {
                    XulDataNode tags = channelNode.appendChild("tags");
                    DataModelUtils.addNotEmptyTag(tags, null, "channel", channelNumber);
                }

                // The node's text is the CMS type_name and its id attribute is the owning
                // category, which is null when there is no arg_list.
                channelNode.appendChild("category", typeName).setAttribute("id", ownerCategoryId);

                String cm1 = cmsChannelNode.getChildNodeValue("corner_mark_img_1");
                String cm2 = cmsChannelNode.getChildNodeValue("corner_mark_img_2");
                String cm3 = cmsChannelNode.getChildNodeValue("corner_mark_img_3");
                String cm4 = cmsChannelNode.getChildNodeValue("corner_mark_img_4");
                // The corner mark is the first non-empty of the four corner mark images, checked
                // in order 1 to 4.
                String imgCM = DataModelUtils.selectFirstNotEmptyString(cm1, cm2, cm3, cm4);

                String imgH = cmsChannelNode.getChildNodeValue("img_h");
                String imgS = cmsChannelNode.getChildNodeValue("img_s");
                String imgV = cmsChannelNode.getChildNodeValue("img_v");
                XulDataNode images = channelNode.appendChild("posters");

                // The main poster prefers the square image, then horizontal, then vertical; each
                // source image is also listed under its own role.
                String imgMain = DataModelUtils.selectFirstNotEmptyString(imgS, imgH, imgV);
                DataModelUtils.imageListAddItem(images, imgMain, "main");
                DataModelUtils.imageListAddItem(images, imgH, "horizontal");
                DataModelUtils.imageListAddItem(images, imgV, "vertical");
                DataModelUtils.imageListAddItem(images, imgS, "square");

                XulDataNode playlist = channelNode.appendChild("playlist").setAttribute("type", "main");

                XulDataNode videoNode = playlist.appendChild("item").setAttribute("index", "1").setAttribute("type", "video");
                videoNode.appendChild("id", mediaId);
                videoNode.appendChild("name", name);
                videoNode.appendChild("type", "live");

                XulDataNode mediaListNode = cmsChannelNode.getChildNode("media_list");

                // Each quality is prefixed with a comma and the first comma is cut off below.
                // Example: qualities "hd" and "sd" with hls_multi_kbps "1" build ",hd,sd,auto",
                // stored as "hd,sd,auto". With no qualities and no auto, no resolution node is
                // added.
                StringBuffer resolutionBuffer = new StringBuffer();
                if (mediaListNode != null) {
                    XulDataNode mediaNode = mediaListNode.getFirstChild();
                    while (mediaNode != null) {
                        String resolution = mediaNode.getChildNodeValue("quality");
                        if (!TextUtils.isEmpty(resolution)) {
                            resolutionBuffer.append("," + resolution);
                        }
                        mediaNode = mediaNode.getNext();
                    }
                }

                String hlsMultiKbps = cmsChannelNode.getChildNodeValue("hls_multi_kbps");
                // Only the exact value "1" adds the auto entry.
                if (!TextUtils.isEmpty(hlsMultiKbps) && "1".equals(hlsMultiKbps)) {
                    resolutionBuffer.append(",auto");
                }

                if (resolutionBuffer.length() > 0) {
                    videoNode.appendChild("resolution", resolutionBuffer.substring(1));
                }

                videoNode.appendChild("corner-mark", imgCM);

                // The shift child carries begin, min and max as strings taken from the CMS, or "0"
                // where none was given.
                XulDataNode liveNode = videoNode.appendChild("live");
                liveNode.appendChild("shift")
                        .setAttribute("begin", shiftBegin)
                        .setAttribute("min", shiftMin)
                        .setAttribute("max", shiftMax);
            }
        };
    }

    /**
     * Fetches the channels of one category, or of the whole asset when the category part is empty,
     * with one "n39_a_1" request, and lists them in response order under one "category" node.
     * Unlike fetchAllLiveChannels, nothing is grouped, sorted or cached.
     */
    private XulPullDataCollection fetchLiveChannels(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final DataModelUtils.CategoryId categoryIdObj) {
        return new XulHttpPullDataCollection(ctx, clauseInfo) {
            // Same mapping as the buildChannelInfo used by fetchAllLiveChannels, except that no
            // corner-mark child is written.
            private void buildChannelInfo(XulDataNode channelNode, DataModelUtils.CategoryId categoryId, XulDataNode cmsChannelNode) {
                String id = cmsChannelNode.getChildNodeValue("id");
                String name = cmsChannelNode.getChildNodeValue("name");
                String typeName = cmsChannelNode.getChildNodeValue("type_name");
                XulDataNode argList = cmsChannelNode.getChildNode("arg_list");

                String mediaId = DataModelUtils.buildMediaId(id, categoryId.categoryType);
                channelNode
                        .setAttribute("type", "media")
                        .appendChild("id", mediaId);
                channelNode
                        .appendChild("name", name);

                String ownerCategoryId = null;
                String channelNumber = null;
                String shiftMin = "0";
                String shiftMax = "0";
                String shiftBegin = "0";

                if (argList != null) {
                    ownerCategoryId = argList.getChildNodeValue("category");
                    channelNumber = argList.getChildNodeValue("c_no");
                    shiftMin = argList.getChildNodeValue("c_ts_limit_min", shiftMin);
                    shiftMax = argList.getChildNodeValue("c_ts_limit_max", shiftMax);
                    shiftBegin = argList.getChildNodeValue("c_ts_default_pos", shiftBegin);
                }

                if (!TextUtils.isEmpty(channelNumber)) {
                    XulDataNode tags = channelNode.appendChild("tags");
                    DataModelUtils.addNotEmptyTag(tags, null, "channel", channelNumber);
                }

                channelNode.appendChild("category", typeName).setAttribute("id", ownerCategoryId);

                String imgH = cmsChannelNode.getChildNodeValue("img_h");
                String imgS = cmsChannelNode.getChildNodeValue("img_s");
                String imgV = cmsChannelNode.getChildNodeValue("img_v");
                XulDataNode images = channelNode.appendChild("posters");

                String imgMain = DataModelUtils.selectFirstNotEmptyString(imgS, imgH, imgV);
                DataModelUtils.imageListAddItem(images, imgMain, "main");
                DataModelUtils.imageListAddItem(images, imgH, "horizontal");
                DataModelUtils.imageListAddItem(images, imgV, "vertical");
                DataModelUtils.imageListAddItem(images, imgS, "square");

                XulDataNode playlist = channelNode.appendChild("playlist").setAttribute("type", "main");

                XulDataNode videoNode = playlist.appendChild("item").setAttribute("index", "1").setAttribute("type", "video");
                videoNode.appendChild("id", mediaId);
                videoNode.appendChild("name", name);
                videoNode.appendChild("type", "live");

                XulDataNode mediaListNode = cmsChannelNode.getChildNode("media_list");

                StringBuffer resolutionBuffer = new StringBuffer();
                if (mediaListNode != null) {
                    XulDataNode mediaNode = mediaListNode.getFirstChild();
                    while (mediaNode != null) {
                        String resolution = mediaNode.getChildNodeValue("quality");
                        if (!TextUtils.isEmpty(resolution)) {
                            resolutionBuffer.append("," + resolution);
                        }
                        mediaNode = mediaNode.getNext();
                    }
                }

                String hlsMultiKbps = cmsChannelNode.getChildNodeValue("hls_multi_kbps");
                if (!TextUtils.isEmpty(hlsMultiKbps) && "1".equals(hlsMultiKbps)) {
                    resolutionBuffer.append(",auto");
                }

                if (resolutionBuffer.length() > 0) {
                    videoNode.appendChild("resolution", resolutionBuffer.substring(1));
                }

                XulDataNode liveNode = videoNode.appendChild("live");
                liveNode.appendChild("shift")
                        .setAttribute("begin", shiftBegin)
                        .setAttribute("min", shiftMin)
                        .setAttribute("max", shiftMax);
            }

            // The base class hands the response body here; the built node, or the thrown
            // exception, is what it receives.
            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                return buildChannelList(data);
            }

            private XulDataNode buildChannelList(InputStream data) throws XulPullCollectionException {
                try {
                    XulDataNode dataRoot = XulDataNode.build(data);
                    XulDataNode categoryList = XulDataNode.obtainDataNode("category");
                    categoryList.appendChild("id", categoryIdObj.toString());

                    XulDataNode subItems = categoryList.appendChild("sub_items")
                            .setAttribute("type", "media");

                    // The path l/il/i reaches the first channel; each channel becomes one item in
                    // sub_items, in the order the response lists them.
                    XulDataNode channelItem = dataRoot.getChildNode("l", "il", "i");
                    while (channelItem != null) {
                        XulDataNode item = subItems.appendChild("item");
                        buildChannelInfo(item, categoryIdObj, channelItem);
                        channelItem = channelItem.getNext();
                    }

                    subItems.setAttribute("size", subItems.size());

                    // This is the only place this collection calls finishPullData, so it is called
                    // only for a response with no channels.
                    if (subItems.size() == 0) {
                        finishPullData();
                    }

                    return categoryList;
                } catch (Exception e) {
                    XulLog.e(CatalogsProvider.this.TAG, e);
                    throw new XulPullCollectionException(XulUtils.tryParseInt("101300610"), "get live channels failed!");
                }
            }

            // The page index and size arguments are not sent, so every request this collection
            // makes carries the same query.
            @Override
            protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
                XulHttpStack.XulHttpTask task = TestProvider.createApiHttpTask(ctx, "n39_a_1")
                        .addQuery("nns_media_assets_id", categoryIdObj.assetId);
                if (!TextUtils.isEmpty(categoryIdObj.categoryId)) {
                    task.addQuery("nns_category_id", categoryIdObj.categoryId);
                }
                return task;
            }
        };
    }

    /**
     * Lists an asset's categories with one "n39_a_25" request. The tree has the same shape as
     * buildCategoryList in fetchAllLiveChannels, but names are not trimmed, and failures throw a
     * pull exception instead of returning null.
     */
    private XulPullDataCollection fetchCatalog(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final DataModelUtils.CategoryId categoryIdObj) {
        XulPullDataCollection pullDataCollection = new XulHttpPullDataCollection(ctx, clauseInfo) {
            // Same fields as the buildCategoryInfo in fetchAllLiveChannels except that the name is
            // stored without trimming.
            private void buildCategoryInfo(XulDataNode categoryNode, String assetId, String categoryId, String categoryType, XulDataNode cmsCategoryInfo) {
                String id = DataModelUtils.buildCategoryId(assetId, categoryId, categoryType);
                String assetName = cmsCategoryInfo.getChildNodeValue("name");
                String style = cmsCategoryInfo.getChildNodeValue("type");

                categoryNode.setAttribute("type", "category");
                categoryNode.appendChild("id", id);
                categoryNode.appendChild("name", assetName);
                if ("4".equals(style)) {
                    categoryNode.appendChild("style", "recommend");
                } else {
                    categoryNode.appendChild("style", "common");
                }

                XulDataNode action = categoryNode.appendChild("action");
                action.appendChild("act", "");
                XulDataNode ext_info = action.appendChild("ext_info");
                ext_info.appendChild("categoryId", id);

                String img0 = cmsCategoryInfo.getChildNodeValue("img0");
                String img1 = cmsCategoryInfo.getChildNodeValue("img1");
                String img2 = cmsCategoryInfo.getChildNodeValue("img2");
                String iconImg = cmsCategoryInfo.getChildNodeValue("img_icon");

                XulDataNode images = categoryNode.appendChild("images");
                String imgMain = DataModelUtils.selectFirstNotEmptyString(img0, img1);
                DataModelUtils.imageListAddItem(images, imgMain, "main");
                DataModelUtils.imageListAddItem(images, iconImg, "icon");
            }

            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                try {
                    XulDataNode dataRoot = XulDataNode.build(data);
                    XulDataNode resultList = XulDataNode.obtainDataNode("list");
                    String assetId = dataRoot.getChildNodeValue("id");
                    // The root node describes the asset itself, so its category part is the empty
                    // string.
                    buildCategoryInfo(resultList, assetId, "", categoryIdObj.categoryType, dataRoot);
                    XulDataNode subItems = resultList.appendChild("sub_items")
                            .setAttribute("type", "category");

                    // A response without arg_list makes this chained call throw, which ends in the
                    // category error below; a missing category_list leaves sub_items empty.
                    XulDataNode categoryList = dataRoot.getChildNode("arg_list").getChildNode("category_list");
                    XulDataNode categoryItem = categoryList == null ? null : categoryList.getFirstChild();
                    while (categoryItem != null) {
                        XulDataNode item = subItems.appendChild("item");
                        String categoryId = categoryItem.getChildNodeValue("id");
                        buildCategoryInfo(item, assetId, categoryId, categoryIdObj.categoryType, categoryItem);

                        categoryItem = categoryItem.getNext();
                    }
                    subItems.setAttribute("size", resultList.size());

                    return resultList;
                } catch (Exception e) {
                    XulLog.e(CatalogsProvider.this.TAG, e);
                    throw new XulPullCollectionException(XulUtils.tryParseInt("101300609"), "get category failed!");
                }
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
                // Paging arguments are ignored; the request is identified by the asset id alone.
                return TestProvider.createApiHttpTask(ctx, "n39_a_25").addQuery("nns_media_assets_id", categoryIdObj.assetId);
            }
        };
        return pullDataCollection;
    }

    /**
     * Lists an asset's categories together with a preview of each, using one "n39_a_22" request
     * that asks for subItemNum videos and subItemNum specials per category. The root "list"
     * describes the asset from media_asset_info. Each category item may hold a specials sub_items
     * and then a videos sub_items, each with size, total and type attributes.
     */
    private XulPullDataCollection fetchCatalogAndSubItems(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final DataModelUtils.CategoryId categoryIdObj, final int subItemNum) {
        XulPullDataCollection pullDataCollection = new XulHttpPullDataCollection(ctx, clauseInfo) {
            // Uses the two-argument buildCategoryId, without a category type. The name falls back
            // to media_asset_name when empty, which lets the same method describe the asset root
            // as well as its categories, and ext_info carries the name as well as the id.
            private void buildCategoryInfo(String type, XulDataNode categoryNode, String assetId, String categoryId, XulDataNode cmsCategoryInfo) {
                String id = DataModelUtils.buildCategoryId(assetId, categoryId);
                String name = cmsCategoryInfo.getChildNodeValue("name");

                if (TextUtils.isEmpty(name)) {
                    name = cmsCategoryInfo.getChildNodeValue("media_asset_name");
                }

                categoryNode.setAttribute("type", "category");
                categoryNode.appendChild("id", id);
                categoryNode.appendChild("name", name);

                XulDataNode action = categoryNode.appendChild("action");
                action.appendChild("act", "");
                XulDataNode ext_info = action.appendChild("ext_info");
                ext_info.appendChild("categoryId", id);
                ext_info.appendChild("categoryName", name);

                buildImages(type, categoryNode, cmsCategoryInfo);
            }

            // The media id is built with the type "vod" whatever the item's own type is; desc and
            // tags are written only when arg_list exists.
            private void buildMediaInfo(String type, XulDataNode mediaNode, XulDataNode cmsVideoInfo) {
                mediaNode.setAttribute("type", "media");

                String id = cmsVideoInfo.getChildNodeValue("id");
                String name = cmsVideoInfo.getChildNodeValue("name");
                String mark = cmsVideoInfo.getChildNodeValue("mark");

                XulDataNode videoArgList = cmsVideoInfo.getChildNode("arg_list");

                mediaNode.appendChild("id", DataModelUtils.buildMediaId(id, "vod"));
                mediaNode.appendChild("name", name);

                if (videoArgList != null) {
                    String desc = videoArgList.getChildNodeValue("summary");
                    mediaNode.appendChild("desc", desc);

                    XulDataNode tags = mediaNode.appendChild("tags");

                    String videoKind = videoArgList.getChildNodeValue("kind");
                    String videoArea = videoArgList.getChildNodeValue("area");
                    String videoOnlineTime = videoArgList.getChildNodeValue("online_time");
                    String videoScore = videoArgList.getChildNodeValue("user_score");

                    // Each tag is added only when its value is not empty, as the helper's name
                    // states, so a video may end up with an empty tags node.
                    DataModelUtils.addNotEmptyTag(tags, null, "sort", videoKind);
                    DataModelUtils.addNotEmptyTag(tags, null, "country", videoArea);
                    DataModelUtils.addNotEmptyTag(tags, null, "years", videoOnlineTime);
                    DataModelUtils.addNotEmptyTag(tags, null, "score", videoScore);
                }

                buildImages(type, mediaNode, cmsVideoInfo);
            }

            // A special gets an action that opens it, whose ext_info id is built from the
            // "@@special" prefix and the special's id. The poster is added as a background image
            // both to ext_info's images and to the node's own images.
            private void buildSpecialInfo(String type, XulDataNode specialNode, XulDataNode cmsSpecialInfo) {
                specialNode.setAttribute("type", "special");

                String id = cmsSpecialInfo.getChildNodeValue("id");
                String name = cmsSpecialInfo.getChildNodeValue("name");
                XulDataNode specialArgList = cmsSpecialInfo.getChildNode("arg_list");

                String desc = null;
                String bkg = null;

                if (specialArgList != null) {
                    desc = specialArgList.getChildNodeValue("summary");
                    bkg = specialArgList.getChildNodeValue("poster");
                }

                specialNode.appendChild("id", id);
                specialNode.appendChild("name", name);
                specialNode.appendChild("desc", desc);

                XulDataNode action = specialNode.appendChild("action");
                action.appendChild("act", "m_open_special");

                XulDataNode ext_info = action.appendChild("ext_info");
                ext_info.appendChild("id", DataModelUtils.buildCategoryId("@@special", id));
                ext_info.appendChild("name", name);
                XulDataNode extInfoImages = ext_info.appendChild("images");
                DataModelUtils.imageListAddItem(extInfoImages, bkg, "background");

                XulDataNode images = buildImages(type, specialNode, cmsSpecialInfo);
                DataModelUtils.imageListAddItem(images, bkg, "background");
            }

            // Creates an images node on the owner and returns it, so buildSpecialInfo can append
            // more entries. The main image prefers vertical, then horizontal, then square, and the
            // icon falls back to media_asset_img when img_icon is empty.
            private XulDataNode buildImages(String type, XulDataNode imageOwner, XulDataNode cmsItemInfo) {
                String imgV = cmsItemInfo.getChildNodeValue("img_v");
                String imgH = cmsItemInfo.getChildNodeValue("img_h");
                String imgS = cmsItemInfo.getChildNodeValue("img_s");
                String iconImg = cmsItemInfo.getChildNodeValue("img_icon");

                if (TextUtils.isEmpty(iconImg)) {
                    iconImg = cmsItemInfo.getChildNodeValue("media_asset_img");
                }

                String cornerMarkImg = cmsItemInfo.getChildNodeValue("mark_img");

                String imgMain = DataModelUtils.selectFirstNotEmptyString(imgV, imgH, imgS);
                XulDataNode images = imageOwner.appendChild("images");

                DataModelUtils.imageListAddItem(images, imgMain, "main");
                DataModelUtils.imageListAddItem(images, imgV, "vertical");
                DataModelUtils.imageListAddItem(images, imgH, "horizontal");
                DataModelUtils.imageListAddItem(images, imgS, "square");
                DataModelUtils.imageListAddItem(images, iconImg, "icon");
                DataModelUtils.imageListAddItem(images, cornerMarkImg, "corner-mark");

                return images;
            }

            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                try {
                    XulDataNode dataRoot = XulDataNode.build(data);
                    // A reply without "l" or without media_asset_info makes the next lookups
                    // throw, which ends in the video list error below.
                    dataRoot = dataRoot.getChildNode("l");
                    XulDataNode resultList = XulDataNode.obtainDataNode("list");
                    XulDataNode argList = dataRoot.getChildNode("media_asset_info");
                    String assetId = argList.getChildNodeValue("media_asset_id");
                    // The asset root is described with an empty category part, using the fields
                    // found in media_asset_info.
                    buildCategoryInfo("media_asset_category", resultList, assetId, "", argList);
                    XulDataNode subItems = resultList.appendChild("sub_items");

                    XulDataNode categoryList = dataRoot == null ? null : dataRoot.getChildNode("il");
                    XulDataNode categoryItem = categoryList == null ? null : categoryList.getFirstChild();
                    while (categoryItem != null) {
                        String categoryId = categoryItem.getChildNodeValue("id");
                        String type = categoryItem.getChildNodeValue("type");

                        XulDataNode item = subItems.appendChild("item");
                        buildCategoryInfo(type, item, assetId, categoryId, categoryItem);

                        argList = categoryItem.getChildNode("arg_list");
                        // Missing or non-numeric totals become 0; they report the server-side
                        // totals, which can exceed the number of items returned.
                        int totalVideoRows = XulUtils.tryParseInt(argList.getChildNodeValue("total_video_rows"), 0);
                        int totalSpecialRows = XulUtils.tryParseInt(argList.getChildNodeValue("total_special_rows"), 0);

                        XulDataNode specialList = argList.getChildNode("special_list");
                        specialList = specialList == null ? null : specialList.getChildNode("il");
                        XulDataNode videoList = argList.getChildNode("video_list");
                        videoList = videoList == null ? null : videoList.getChildNode("il");

                        // A sub_items node is added only for a non-empty list, so a category item
                        // carries zero, one or two of them, with specials always ahead of videos.
                        if (specialList != null && specialList.getFirstChild() != null) {
                            XulDataNode mediaSubItems = item.appendChild("sub_items");
                            XulDataNode mediaItem = specialList.getFirstChild();
                            while (mediaItem != null) {
                                String mediaType = mediaItem.getChildNodeValue("type");
                                XulDataNode mediaNode = mediaSubItems.appendChild("item");
                                buildSpecialInfo(mediaType, mediaNode, mediaItem);
                                mediaItem = mediaItem.getNext();
                            }
                            mediaSubItems
                                    .setAttribute("size", mediaSubItems.size())
                                    .setAttribute("total", totalSpecialRows)
                                    .setAttribute("type", "special");
                        }

                        if (videoList != null && videoList.getFirstChild() != null) {
                            XulDataNode mediaSubItems = item.appendChild("sub_items");
                            XulDataNode mediaItem = videoList.getFirstChild();
                            while (mediaItem != null) {
                                String mediaType = mediaItem.getChildNodeValue("type");
                                XulDataNode mediaNode = mediaSubItems.appendChild("item");
                                buildMediaInfo(mediaType, mediaNode, mediaItem);
                                mediaItem = mediaItem.getNext();
                            }
                            mediaSubItems
                                    .setAttribute("size", mediaSubItems.size())
                                    .setAttribute("total", totalVideoRows)
                                    .setAttribute("type", "video");
                        }

                        categoryItem = categoryItem.getNext();
                    }
                    subItems.setAttribute("size", resultList.size());
                    return resultList;
                } catch (Exception e) {
                    XulLog.e(CatalogsProvider.this.TAG, e);
                    throw new XulPullCollectionException(XulUtils.tryParseInt("101501403"), "get video list failed!");
                }
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
                // The same count is sent for videos and for specials, so each category can bring
                // up to subItemNum of each.
                return TestProvider.createApiHttpTask(ctx, "n39_a_22")
                        .addQuery("nns_media_asset_id", categoryIdObj.assetId)
                        .addQuery("nns_video_size", subItemNum)
                        .addQuery("nns_special_size", subItemNum);
            }
        };
        return pullDataCollection;
    }

    // 栏目绑定的标签.
    private XulPullDataCollection fetchMediaAssetBindLabels(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final DataModelUtils.CategoryId categoryIdObj) {
        // Builds the label groups bound to a category. Each group item holds its own label_list,
        // and each label gets a "row#column" position where rows start at 2 for the first group
        // and columns at 1. Example: the third label of the second group gets "3#3". sub_items'
        // lastLine is the row of the last group that had any labels, or "" when none had.
        XulPullDataCollection pullDataCollection = new XulHttpPullDataCollection(ctx, clauseInfo) {
            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                try {
                    XulDataNode dataRoot = XulDataNode.build(data);
                    dataRoot = dataRoot.getChildNode("l");
                    XulDataNode resultList = XulDataNode.obtainDataNode("list");
                    XulDataNode subItems = resultList.appendChild("sub_items");

                    XulDataNode labelList = dataRoot == null ? null : dataRoot.getChildNode("il");
                    XulDataNode labelItem = labelList == null ? null : labelList.getFirstChild();

                    String lastLine = "";
                    // Rows advance once per group, including groups without labels, so a group's
                    // row number does not depend on whether earlier groups had labels.
                    int row = 2;
                    while (labelItem != null) {
                        String labelType = labelItem.getChildNodeValue("type");
                        String labelId = labelItem.getChildNodeValue("id");
                        String labelName = labelItem.getChildNodeValue("name");

                        if (labelName != null) {
                            labelName = labelName.trim();
                        }

                        if (labelId != null) {
                            labelId = labelId.trim();
                        }

                        XulDataNode item = subItems.appendChild("item");
                        item.appendChild("type", labelType);
                        item.appendChild("id", labelId);
                        item.appendChild("name", labelName);

                        XulDataNode subLabelList = item.appendChild("label_list");
                        XulDataNode argList = labelItem.getChildNode("arg_list");
                        // A group without arg_list makes this call throw, failing the whole reply;
                        // a missing label_list or il only leaves the group's label_list empty.
                        argList = argList.getChildNode("label_list");
                        argList = argList == null ? null : argList.getChildNode("il");

                        if (argList != null) {
                            XulDataNode subLabel = argList.getFirstChild();
                            int column = 1;
                            while (subLabel != null) {
                                String subName = subLabel.getChildNodeValue("name");
                                String subId = subLabel.getChildNodeValue("id");

                                if (subName != null) {
                                    subName = subName.trim();
                                }

                                if (subId != null) {
                                    subId = subId.trim();
                                }

                                XulDataNode subLabelItem = subLabelList.appendChild("item");
                                subLabelItem.appendChild("type", subLabel.getChildNodeValue("type"));
                                subLabelItem.appendChild("id", subId);
                                subLabelItem.appendChild("name", subName);

                                // lastLine is updated only inside this loop, so a group with no
                                // labels never changes it.
                                lastLine = "" + row;
                                subLabelItem.appendChild("pos", "" + row + "#" + column);

                                subLabel = subLabel.getNext();
                                column++;
                            }
                            // The size attribute is set only when the group had an il list;
                            // otherwise the item has no size attribute at all.
                            item.setAttribute("size", subLabelList.size());
                        }

                        labelItem = labelItem.getNext();
                        row++;
                    }
                    subItems.setAttribute("size", subItems.size());
                    subItems.setAttribute("lastLine", lastLine);

                    return resultList;
                } catch (Exception e) {
                    XulLog.e(CatalogsProvider.this.TAG, e);
                    throw new XulPullCollectionException(XulUtils.tryParseInt("101501403"), "get video list failed!");
                }
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
                // Paging arguments are ignored; the labels are requested for the asset and the
                // category part as parsed.
                return TestProvider.createApiHttpTask(ctx, "n39_a_23").addQuery("nns_media_assets_id", categoryIdObj.assetId).addQuery("nns_category_id", categoryIdObj.categoryId);
            }
        };
        return pullDataCollection;
    }

    /**
     * Fetches one page of a category's videos with "n39_a_15". The reply's l node supplies
     * page_ctrl and the il list of videos; each video becomes an item with name, desc, category,
     * tags, posters, video and view types, a media id and related persons. itemsPerPage is handed
     * to the base constructor, and createHttpTask sends the curPageSize it is given.
     */
    private XulPullDataCollection fetchVideoItems(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final DataModelUtils.CategoryId categoryIdObj, final int curReqPage, final int itemsPerPage) {
        XulPullDataCollection pullDataCollection = new XulHttpPullDataCollection(ctx, clauseInfo, 0, itemsPerPage) {
            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                try {
                    XulDataNode dataRoot = XulDataNode.build(data);
                    XulDataNode resultList = XulDataNode.obtainDataNode("list");

                    XulDataNode lNode = dataRoot.getChildNode("l");
                    XulDataNode ilNode = lNode == null ? null : lNode.getChildNode("il");

                    String ownerCategory = categoryIdObj.toString();
                    resultList.appendChild("id", ownerCategory);

                    // page_ctrl is required: without "l" or page_ctrl the next lookups throw, and
                    // the whole page fails with the more-videos error.
                    XulDataNode pageInfo = lNode.getChildNode("page_ctrl");
                    String currentPageNumber = pageInfo.getChildNodeValue("cur_page");
                    String totalPageNumber = pageInfo.getChildNodeValue("total_page");
                    String totalPosterNumber = pageInfo.getChildNodeValue("total_rows");
                    XulDataNode pageCtrl = resultList.appendChild("page_ctrl");
                    pageCtrl.appendChild("currentPageNumber", currentPageNumber);
                    pageCtrl.appendChild("totalPageNumber", totalPageNumber);
                    pageCtrl.appendChild("totalPosterNumber", totalPosterNumber);

                    int curPage = XulUtils.tryParseInt(currentPageNumber);
                    int totalPage = XulUtils.tryParseInt(totalPageNumber);

                    // Reaching or passing the last page ends the pull. Example: cur_page "3" with
                    // total_page "3" calls finishPullData, while "2" of "3" leaves more to pull.
                    if (curPage >= totalPage) {
                        finishPullData();
                    }

                    XulDataNode subItems = resultList.appendChild("sub_items");

                    XulDataNode videoNode = ilNode == null ? null : ilNode.getFirstChild();
                    while (videoNode != null) {
                        XulDataNode item = subItems.appendChild("item");

                        String videoId = videoNode.getChildNodeValue("id");
                        String name = videoNode.getChildNodeValue("name");
                        String desc = videoNode.getChildNodeValue("info");
                        String userScore = videoNode.getChildNodeValue("score");

                        if (!TextUtils.isEmpty(name)) {
                            name = name.trim();
                        }

                        item.appendChild("name", name);
                        item.appendChild("desc", desc);
                        // Each item records the full id string of the category it was fetched for,
                        // not a value from the response.
                        item.appendChild("category", ownerCategory);

                        XulDataNode tags = item.appendChild("tags");
                        DataModelUtils.addNotEmptyTag(tags, null, "score", userScore);

                        String imgV = videoNode.getChildNodeValue("img_v");
                        String imgH = videoNode.getChildNodeValue("img_h");
                        String imgS = videoNode.getChildNodeValue("img_s");

                        String imgCM = videoNode.getChildNodeValue("corner_mark_img");
                        String imgCM1 = videoNode.getChildNodeValue("corner_mark_img_1");
                        String imgCM2 = videoNode.getChildNodeValue("corner_mark_img_2");
                        String imgCM3 = videoNode.getChildNodeValue("corner_mark_img_3");
                        String imgCM4 = videoNode.getChildNodeValue("corner_mark_img_4");

                        XulDataNode postersNode = item.appendChild("posters");

                        String mainImg = DataModelUtils.selectFirstNotEmptyString(imgV, imgH, imgS);
                        DataModelUtils.imageListAddItem(postersNode, mainImg, "main");
                        DataModelUtils.imageListAddItem(postersNode, imgV, "vertical");
                        DataModelUtils.imageListAddItem(postersNode, imgH, "horizontal");
                        // The square source image is stored under the role "small" here, while the
                        // channel and catalog builders use "square".
                        DataModelUtils.imageListAddItem(postersNode, imgS, "small");
                        DataModelUtils.imageListAddItem(postersNode, imgCM, "corner-mark");
                        DataModelUtils.imageListAddItem(postersNode, imgCM1, "corner_mark_img_1");
                        DataModelUtils.imageListAddItem(postersNode, imgCM2, "corner_mark_img_2");
                        DataModelUtils.imageListAddItem(postersNode, imgCM3, "corner_mark_img_3");
                        DataModelUtils.imageListAddItem(postersNode, imgCM4, "corner_mark_img_4");

                        postersNode.setAttribute("size", postersNode.size());

                        // arg_list is required for each video; a video without it throws and fails
                        // the whole page.
                        XulDataNode argList = videoNode.getChildNode("arg_list");
                        String videoType = argList.getChildNodeValue("video_type");
                        String viewType = argList.getChildNodeValue("view_type");
                        String videoActor = argList.getChildNodeValue("video_actor");
                        String videoDirector = argList.getChildNodeValue("video_director");
                        String screenWriter = argList.getChildNodeValue("screenwriter");

                        item.appendChild("video_type", videoType);
                        item.appendChild("view_type", viewType);
                        // The media id combines the video id with the video_type from arg_list, so
                        // the id depends on that type.
                        item.appendChild("id", DataModelUtils.buildMediaId(videoId, videoType));

                        XulDataNode relatedPersons = item.appendChild("related_persons");
                        // The actor value is listed under both actor and guest, and the director
                        // value under both director and host.
                        DataModelUtils.relatedPersonListAddItem(relatedPersons, videoActor, "actor");
                        DataModelUtils.relatedPersonListAddItem(relatedPersons, videoActor, "guest");
                        DataModelUtils.relatedPersonListAddItem(relatedPersons, videoDirector, "director");
                        DataModelUtils.relatedPersonListAddItem(relatedPersons, videoDirector, "host");
                        DataModelUtils.relatedPersonListAddItem(relatedPersons, screenWriter, "screenwriter");

                        String allIndex = argList.getChildNodeValue("all_index");
                        String newIndex = argList.getChildNodeValue("new_index");
                        String timeLen = argList.getChildNodeValue("time_len");
                        String doubanScore = argList.getChildNodeValue("douban_score");
                        String newIndexReleasedTime = argList.getChildNodeValue("new_index_release_time");
                        String playCountV2 = argList.getChildNodeValue("play_count_v2");
                        String onlineTime = argList.getChildNodeValue("online_time");
                        String kind = argList.getChildNodeValue("kind");
                        String area = argList.getChildNodeValue("area");

                        DataModelUtils.addNotEmptyTag(tags, null, "allIndex", allIndex);
                        DataModelUtils.addNotEmptyTag(tags, null, "newIndex", newIndex);
                        DataModelUtils.addNotEmptyTag(tags, null, "timeLen", timeLen);
                        DataModelUtils.addNotEmptyTag(tags, null, "doubanScore", doubanScore);
                        DataModelUtils.addNotEmptyTag(tags, null, "newIndexReleasedTime", newIndexReleasedTime);
                        DataModelUtils.addNotEmptyTag(tags, null, "playCountV2", playCountV2);
                        DataModelUtils.addNotEmptyTag(tags, null, "onlineTime", onlineTime);
                        DataModelUtils.addNotEmptyTag(tags, null, "viewType", viewType);
                        DataModelUtils.addNotEmptyTag(tags, null, "kind", kind);
                        DataModelUtils.addNotEmptyTag(tags, null, "area", area);

                        videoNode = videoNode.getNext();
                    }
                    subItems.setAttribute("size", subItems.size());
                    return resultList;
                } catch (Exception e) {
                    XulLog.e(CatalogsProvider.this.TAG, e);
                    throw new XulPullCollectionException(XulUtils.tryParseInt("101501404"), "get more videos failed!");
                }
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
                // A requested page of 0 or more pins every request to that page; otherwise the
                // collection's own page index is used. Example: curReqPage -1 with curPageIdx 2
                // asks for page 2.
                int i = curReqPage >= 0 ? curReqPage : curPageIdx;
                return TestProvider.createApiHttpTask(ctx, "n39_a_15")
                        .addQuery("nns_media_asset_id", categoryIdObj.assetId)
                        .addQuery("nns_category_id", categoryIdObj.categoryId)
                        .addQuery("nns_page_index", i).addQuery("nns_page_size", curPageSize);
            }
        };
        return pullDataCollection;
    }

    /**
     * Fetches one page of videos filtered by bound labels with "n3_a_d_7". The reply shape differs
     * from fetchVideoItems: paging comes from root attributes, every root child is a video, and
     * all fields are attributes. The output tree matches fetchVideoItems, plus estimateId and
     * artithmeticId passed through in page_ctrl.
     */
    private XulPullDataCollection fetchVideoItemsByBindLabels(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final DataModelUtils.CategoryId categoryIdObj, final String filterConditions, final String sortType, final String videoType, final int curReqPage, final int itemsPerPage) {
        XulPullDataCollection pullDataCollection = new XulHttpPullDataCollection(ctx, clauseInfo, 0, itemsPerPage) {
            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                try {
                    XulDataNode dataRoot = XulDataNode.build(data);
                    XulDataNode resultList = XulDataNode.obtainDataNode("list");

                    XulDataNode pageCtrl = resultList.appendChild("page_ctrl");
                    String currentPageNumber = dataRoot.getAttributeValue("cur_pages");
                    String totalPageNumber = dataRoot.getAttributeValue("count_pages");
                    String totalPosterNumber = dataRoot.getAttributeValue("count_num");
                    pageCtrl.appendChild("currentPageNumber", currentPageNumber);
                    pageCtrl.appendChild("totalPageNumber", totalPageNumber);
                    pageCtrl.appendChild("totalPosterNumber", totalPosterNumber);
                    // These two values are copied from the root attributes unchanged, under the
                    // same names.
                    pageCtrl.appendChild("estimateId", dataRoot.getAttributeValue("estimateId"));
                    pageCtrl.appendChild("artithmeticId", dataRoot.getAttributeValue("artithmeticId"));

                    String ownerCategory = categoryIdObj.toString();
                    resultList.appendChild("id", ownerCategory);

                    int curPage = XulUtils.tryParseInt(currentPageNumber);
                    int totalPage = XulUtils.tryParseInt(totalPageNumber);

                    // Same end-of-pull rule as fetchVideoItems, applied to cur_pages and
                    // count_pages.
                    if (curPage >= totalPage) {
                        finishPullData();
                    }

                    XulDataNode subItems = resultList.appendChild("sub_items");

                    // Every child of the root is treated as a video; there is no type check on the
                    // children.
                    XulDataNode videoNode = dataRoot.getFirstChild();
                    while (videoNode != null) {
                        XulDataNode item = subItems.appendChild("item");

                        String videoId = videoNode.getAttributeValue("video_id");
                        String name = videoNode.getAttributeValue("name");
                        String desc = videoNode.getAttributeValue("desc");
                        String userScore = videoNode.getAttributeValue("user_score");

                        if (!TextUtils.isEmpty(name)) {
                            name = name.trim();
                        }

                        item.appendChild("name", name);
                        item.appendChild("desc", desc);
                        item.appendChild("category", ownerCategory);

                        XulDataNode tags = item.appendChild("tags");
                        DataModelUtils.addNotEmptyTag(tags, null, "score", userScore);

                        String imgV = videoNode.getAttributeValue("img_v");
                        String imgH = videoNode.getAttributeValue("img_h");
                        String imgS = videoNode.getAttributeValue("img_s");

                        String imgCM = videoNode.getAttributeValue("corner_mark_img");
                        String imgCM1 = videoNode.getAttributeValue("corner_mark_img_1");
                        String imgCM2 = videoNode.getAttributeValue("corner_mark_img_2");
                        String imgCM3 = videoNode.getAttributeValue("corner_mark_img_3");
                        String imgCM4 = videoNode.getAttributeValue("corner_mark_img_4");

                        XulDataNode postersNode = item.appendChild("posters");

                        String mainImg = DataModelUtils.selectFirstNotEmptyString(imgV, imgH, imgS);
                        DataModelUtils.imageListAddItem(postersNode, mainImg, "main");
                        DataModelUtils.imageListAddItem(postersNode, imgV, "vertical");
                        DataModelUtils.imageListAddItem(postersNode, imgH, "horizontal");
                        DataModelUtils.imageListAddItem(postersNode, imgS, "small");
                        DataModelUtils.imageListAddItem(postersNode, imgCM, "corner-mark");
                        DataModelUtils.imageListAddItem(postersNode, imgCM1, "corner_mark_img_1");
                        DataModelUtils.imageListAddItem(postersNode, imgCM2, "corner_mark_img_2");
                        DataModelUtils.imageListAddItem(postersNode, imgCM3, "corner_mark_img_3");
                        DataModelUtils.imageListAddItem(postersNode, imgCM4, "corner_mark_img_4");

                        postersNode.setAttribute("size", postersNode.size());

                        String videoType = videoNode.getAttributeValue("video_type");
                        String viewType = videoNode.getAttributeValue("view_type");
                        String videoActor = videoNode.getAttributeValue("actor");
                        String videoDirector = videoNode.getAttributeValue("director");
                        String screenWriter = videoNode.getAttributeValue("screenwriter");

                        item.appendChild("video_type", videoType);
                        item.appendChild("view_type", viewType);
                        item.appendChild("id", DataModelUtils.buildMediaId(videoId, videoType));

                        XulDataNode relatedPersons = item.appendChild("related_persons");
                        DataModelUtils.relatedPersonListAddItem(relatedPersons, videoActor, "actor");
                        DataModelUtils.relatedPersonListAddItem(relatedPersons, videoActor, "guest");
                        DataModelUtils.relatedPersonListAddItem(relatedPersons, videoDirector, "director");
                        DataModelUtils.relatedPersonListAddItem(relatedPersons, videoDirector, "host");
                        DataModelUtils.relatedPersonListAddItem(relatedPersons, screenWriter, "screenwriter");

                        String allIndex = videoNode.getAttributeValue("all_index");
                        String newIndex = videoNode.getAttributeValue("new_index");
                        String timeLen = videoNode.getAttributeValue("time_len");
                        // Both the score tag and doubanScore come from user_score here, and
                        // playCountV2 comes from play_count.
                        String doubanScore = videoNode.getAttributeValue("user_score");
                        String newIndexReleasedTime = videoNode.getAttributeValue("new_index_release_time");
                        String playCountV2 = videoNode.getAttributeValue("play_count");
                        String onlineTime = videoNode.getAttributeValue("online_time");
                        String kind = videoNode.getAttributeValue("kind");
                        String area = videoNode.getAttributeValue("area");

                        DataModelUtils.addNotEmptyTag(tags, null, "allIndex", allIndex);
                        DataModelUtils.addNotEmptyTag(tags, null, "newIndex", newIndex);
                        DataModelUtils.addNotEmptyTag(tags, null, "timeLen", timeLen);
                        DataModelUtils.addNotEmptyTag(tags, null, "doubanScore", doubanScore);
                        DataModelUtils.addNotEmptyTag(tags, null, "newIndexReleasedTime", newIndexReleasedTime);
                        DataModelUtils.addNotEmptyTag(tags, null, "playCountV2", playCountV2);
                        DataModelUtils.addNotEmptyTag(tags, null, "onlineTime", onlineTime);
                        DataModelUtils.addNotEmptyTag(tags, null, "viewType", viewType);
                        DataModelUtils.addNotEmptyTag(tags, null, "kind", kind);
                        DataModelUtils.addNotEmptyTag(tags, null, "area", area);

                        videoNode = videoNode.getNext();
                    }
                    subItems.setAttribute("size", subItems.size());
                    return resultList;
                } catch (Exception e) {
                    XulLog.e(CatalogsProvider.this.TAG, e);
                    throw new XulPullCollectionException(XulUtils.tryParseInt("101501404"), "get more videos failed!");
                }
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
                int i = curReqPage >= 0 ? curReqPage : curPageIdx;
                // Three parameters are sent with empty values, and the label, video type and sort
                // conditions go through as received, even when null.
                return TestProvider.createApiHttpTask(ctx, "n3_a_d_7")
                        .addQuery("nns_media_assets_id", categoryIdObj.assetId)
                        .addQuery("nns_category_id", categoryIdObj.categoryId)
                        .addQuery("nns_video_label_id", filterConditions)
                        .addQuery("nns_include_category", "")
                        .addQuery("nns_ignore_product", "")
                        .addQuery("nns_page_offset", "")
                        .addQuery("nns_video_type", videoType)
                        .addQuery("nns_sort_type", sortType)
                        .addQuery("nns_page_index", i)
                        .addQuery("nns_page_size", curPageSize);
            }
        };
        return pullDataCollection;
    }

    /**
     * Looks up the current programmes for a comma-separated list of ids. Non-empty ids are batched
     * into groups of up to 20, one "n39_a_18" request runs per group, and when the barrier reports
     * success all parsed replies are merged into one "playbill_list" node. Example: 45 ids give
     * groups of 20, 20 and 5.
     */
    private XulDataOperation requestCurrentPlayBillInfo(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        String invalidIds = clauseInfo.getConditionValue("queryIds");
        XulPullDataCollection dataCollection = null;
        // A missing or empty queryIds condition returns null, so no operation is created.
        if (TextUtils.isEmpty(invalidIds)) {
            return dataCollection;
        }
        String[] ids = invalidIds.split(",");

        final List<String> groupIds = new ArrayList<>();
        int total = ids.length;
        StringBuffer sb = new StringBuffer("");
        for (int idx = 0; idx < total; idx++) {
            String tempID = ids[idx];
            if (TextUtils.isEmpty(tempID)) {
                continue;
            }
            sb.append(",").append(tempID);
            // The split counts idx over all entries, including any empty ones skipped above, when
            // deciding where a group ends.
            if ((idx + 1) % 20 == 0) {
                groupIds.add(sb.substring(1));
                sb = new StringBuffer("");
            }
        }
        // Adds the trailing partial group; with an exact multiple of 20 entries every group was
        // already closed inside the loop.
        if (total % 20 != 0) {
            groupIds.add(sb.substring(1));
        }

        dataCollection = new XulPullDataCollection() {
            // Filled in exec, one task per group, so a cancel before exec finds nothing to cancel.
            List<XulHttpStack.XulHttpTask> httpTaskList = new ArrayList<>(groupIds.size());
            // Replies arrive through the handlers, possibly on other threads, so additions hold
            // this list's lock; the list keeps arrival order, not group order.
            List<XulDataNode> cmsDataNodeList = new ArrayList<>(groupIds.size());

            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                for (int i = 0; i < groupIds.size(); i++) {
                    httpTaskList.add(TestProvider.createApiHttpTask(ctx, "n39_a_18"));
                }
                final XulDataService.Clause clause = clauseInfo.getClause();

                XulHttpTaskBarrier taskBarrier = new XulHttpTaskBarrier();
                Runnable successHandler = new Runnable() {
                    @Override
                    public void run() {
                        // The merged list holds whatever replies were parsed and stored; items
                        // follow the order in which replies arrived.
                        XulDataNode dataNode = buildCurrentPlaybillList();
                        ctx.deliverResult(callback, clause, dataNode);
                    }
                };

                Runnable errorHandler = new Runnable() {
                    @Override
                    public void run() {
                        // Reports the error on the clause as it stands, including any error code
                        // set by a response handler.
                        ctx.deliverError(callback, clause);
                    }
                };

                taskBarrier.onOk(successHandler);
                taskBarrier.onError(errorHandler);
                for (int i = 0; i < groupIds.size(); i++) {
                    XulHttpStack.XulHttpResponseHandler httpResponseHandler = new XulHttpStack.XulHttpResponseHandler() {
                        @Override
                        public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                            if (response.code == 200 && response.data != null) {
                                XulDataNode dataNode = null;
                                try {
                                    // A body that fails to parse as JSON leaves dataNode null and
                                    // is treated like a failed response.
                                    dataNode = XulDataNode.buildFromJson(response.data);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (dataNode == null) {
                                    clause.setError(XulUtils.tryParseInt("101300610"));
                                } else {
                                    synchronized (cmsDataNodeList) {
                                        cmsDataNodeList.add(dataNode);
                                    }
                                }
                            } else {
                                clause.setError(XulUtils.tryParseInt("101300610"));
                            }
                            return 0;
                        }
                    };
                    // Each task is sent with its own group of ids, and the handler is wrapped so
                    // the barrier can track its completion.
                    httpTaskList.get(i).addQuery("nns_video_ids", groupIds.get(i)).get(taskBarrier.wrap(httpResponseHandler));
                }
                return true;
            }

            // Concatenates the items parsed from each stored reply into one node; replies that
            // yield nothing are skipped.
            private XulDataNode buildCurrentPlaybillList() {
                XulDataNode dataNode = XulDataNode.obtainDataNode("playbill_list");
                for (XulDataNode cmsDataNode : cmsDataNodeList) {
                    List<XulDataNode> xulDataNodes = parseCmsDataNode(cmsDataNode);
                    if (xulDataNodes == null || xulDataNodes.size() == 0) {
                        continue;
                    }
                    for (XulDataNode item : xulDataNodes) {
                        dataNode.appendChild(item);
                    }
                }

                return dataNode;
            }

            // Maps each l/il entry to an item with begin and end times in seconds, the programme
            // name and the channel id. The day and begin_time attributes are joined and read as
            // yyyyMMddHHmmss in XulTime's zone. An exception stops the loop but keeps the items
            // already added.
            private List<XulDataNode> parseCmsDataNode(XulDataNode cmsDataNode) {
                List<XulDataNode> list = new ArrayList<>();
                try {
                    XulDataNode childNode = cmsDataNode.getChildNode("l", "il");
                    XulDataNode playbillItem = childNode.getFirstChild();
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    format.setTimeZone(XulTime.getTimeZone());
                    long now = XulTime.currentTimeMillis();
                    int idx = 0;
                    while (playbillItem != null) {
                        String name = playbillItem.getAttributeValue("name");
                        XulDataNode argList = playbillItem.getChildNode("arg_list");
                        String day = argList.getAttributeValue("day");
                        String time = argList.getAttributeValue("begin_time");
                        String videoId = argList.getAttributeValue("video_id");
                        // A missing or non-numeric time_len counts as 0, which makes the end time
                        // equal to the begin time.
                        int duration = XulUtils.tryParseInt(argList.getAttributeValue("time_len"), 0);
                        Date date = format.parse(day + time);
                        // Adding 500 before dividing rounds to the nearest second. Example:
                        // 1,000,499 ms gives 1000 s and 1,000,500 ms gives 1001 s.
                        long beginTime = (date.getTime() + 500) / 1000;
                        long endTime = beginTime + duration;
                        XulDataNode item = XulDataNode.obtainDataNode("item");
                        item.setAttribute("begin", String.valueOf(beginTime));
                        item.setAttribute("endTime", String.valueOf(endTime));
                        item.appendChild("name", name);
                        item.appendChild("channel_id", videoId);
                        list.add(item);
                        idx++;
                        playbillItem = playbillItem.getNext();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return list;
            }

            // Cancels every task created by exec and reports success; before exec the list is
            // empty and nothing is cancelled.
            @Override
            public boolean cancel() {
                for (XulHttpStack.XulHttpTask task : httpTaskList) {
                    if (task != null) {
                        task.cancel();
                    }
                }
                return true;
            }

        };
        return dataCollection;
    }
}
