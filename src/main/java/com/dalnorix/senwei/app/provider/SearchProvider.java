/*
 * Provides search data to the Xul data service: media search, actor search and hot words come back
 * as paged pull collections built from HTTP API responses, and a separate one-shot operation
 * fetches a list of cp icons. Both clause entry points act only on verb 1 and choose the handler
 * from the DK_CAT condition. Media search results are decorated in two steps: buildResult turns
 * each page into a node tree, then deliverResult adds icon urls from xulCpPicMap. When that map is
 * not loaded yet, deliverResult first sends a nested query back to this same provider, which
 * reaches getCpPicList and fills cpPicInfo, and only then passes the page on. The map, cpPicInfo
 * and the colorized-name matcher live on the single registered instance, so every clause shares
 * them.
 */
package com.dalnorix.senwei.app.provider;

import android.text.TextUtils;

import com.dalnorix.senwei.app.utils.ColorizedFilmNameGenerator;
import com.dalnorix.senwei.app.utils.XulDataNodeParseHelper;
import com.dalnorix.xul.Utils.XulCachedHashMap;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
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

import java.io.InputStream;

/**
 * Constants such as DP_SEARCH, DK_CAT and TAG, and the createApiHttpTask helper, are used
 * unqualified and come from TestProvider or its supertypes.
 */
public class SearchProvider extends TestProvider {
    /**
     * Equals DP_SEARCH, the same name doSearch queries for cp icons, so that nested query is
     * answered by this provider's execClause.
     */
    public final static String TARGET_NAME = DP_SEARCH;
    /**
     * Overwritten for every category-count entry parsed, so after a page it holds the count of the
     * last entry in assets_category_count.
     */
    private String AssetsCount = "";
    /**
     * One generator serves every search; the key from the latest setMatcher call is the one used
     * to colorize names in any page built afterwards.
     */
    private ColorizedFilmNameGenerator mColorizedFilmNameGenerator;

    public static void register() {
        // Only one instance is registered, so the fields of this class are shared by every clause
        // the service routes here.
        XulDataService.registerDataProvider(TARGET_NAME, 1, new SearchProvider());
    }

    public SearchProvider() {
        mColorizedFilmNameGenerator = new ColorizedFilmNameGenerator();
        // Starting with a null map makes the first media search fetch the cp icon list before it
        // delivers results.
        xulCpPicMap = null;
        cpPicInfo = null;
    }

    @Override
    public XulDataOperation execClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        // Verbs other than 1 are not handled and yield null.
        if (clauseInfo.getVerb() == 1) {
            XulClauseInfo.Conditions catCondition = clauseInfo.getCondition(DK_CAT);
            // The cp icon category is tested first; a clause whose category matches neither value,
            // or has no category condition, also returns null.
            if (catCondition != null && catCondition.test(DKV_CAT_CPPIC)) {
                return getCpPicList(ctx, clauseInfo);
            }
            if (catCondition != null && catCondition.test(DKV_CAT_HOTWORDS)) {
                return retrieveHotWords(ctx, clauseInfo);
            }
        }
        return null;
    }

    @Override
    public XulPullDataCollection execPullClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        // Pull clauses with verb 1 never return null here except from the handlers themselves: any
        // category other than hot words or actor, including a missing category condition, falls
        // through to the media search.
        if (clauseInfo.getVerb() == 1) {
            XulClauseInfo.Conditions catCondition = clauseInfo.getCondition(DK_CAT);
            if (catCondition != null && catCondition.test(DKV_CAT_HOTWORDS)) {
                return retrieveHotWords(ctx, clauseInfo);
            }
            if (catCondition != null && catCondition.test(DKV_SEARCH_ACTOR)) {
                return doSearchActor(ctx, clauseInfo);
            }
            return doSearch(ctx, clauseInfo);
        }
        return null;
    }

    /**
     * Returns null without any request when the search key is empty; otherwise builds a pull
     * collection whose pages are fetched, parsed by buildResult and then decorated with cp icon
     * urls in deliverResult.
     */
    protected XulPullDataCollection doSearch(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        // Clearing the map on every new search forces the icon list to be fetched again when the
        // first page of that search is delivered.
        xulCpPicMap = null;
        final String searchKey = clauseInfo.getConditionValue(DK_KEY);
        final String categroyid = clauseInfo.getConditionValue(DK_CATEGORY_ID);
        if (!TextUtils.isEmpty(searchKey)) {
            // Sets the highlight pattern before any page is built, since buildResult colorizes
            // each item name with it.
            mColorizedFilmNameGenerator.setMatcher(searchKey);
            return new XulHttpPullDataCollection(ctx, clauseInfo, 0, 100) {
                // Walks the direct children of result, looks each one up by the key "cp_" plus its
                // cp_id child and appends a url child on a hit; for example, cp_id "7" looks up
                // "cp_7". It stops early when the map is null or empty and always ends by handing
                // the result to the base deliverResult, so a page is delivered even without icons.
                private void appendItemCpImage(XulDataServiceContext ctx, XulDataService.Clause clause, XulDataNode result) {
                    for (XulDataNode one = result.getFirstChild(); one != null; one = one.getNext()) {
                        if (xulCpPicMap == null || xulCpPicMap.size() <= 0) break;
                        final String cp_id = one.getChildNodeValue("cp_id");
                        String id = "cp_" + cp_id;
                        if (xulCpPicMap.get(id) != null) {
                            final String url = xulCpPicMap.get(id);
                            one.appendChild("url", url);
                        }
                    }
                    super.deliverResult(ctx, clause, result);
                }

                @Override
                protected void deliverResult(XulDataServiceContext ctx, XulDataService.Clause clause, XulDataNode result) {
                    // With the map already loaded, decoration is synchronous; otherwise delivery
                    // of this page waits until the nested cp icon query calls back.
                    if (xulCpPicMap != null) {
                        appendItemCpImage(ctx, clause, result);
                    } else {
                        XulDataService ds = XulDataService.obtainDataService();
                        ds
                                .query(DP_SEARCH)
                                .where(DK_CAT).is(DKV_CAT_CPPIC)
                                .exec(new XulDataCallback() {
                                    @Override
                                    public void onResult(XulDataService.Clause c, int code, XulDataNode data) {
                                        // The map is created even when data is null, so later
                                        // pages do not query again; an empty map makes
                                        // appendItemCpImage skip decoration and deliver directly.
                                        xulCpPicMap = new XulCachedHashMap<>();
                                        for (XulDataNode first = data == null ? null : data.getFirstChild(); first != null; first = first.getNext()) {
                                            // Icon names become the lookup keys, so they only
                                            // match items when they take the form "cp_" plus the
                                            // item's cp_id.
                                            final String id = first.getChildNodeValue("name");
                                            final String url = first.getChildNodeValue("url");
                                            xulCpPicMap.put(id, url);
                                        }
                                        appendItemCpImage(ctx, clause, result);
                                    }

                                    @Override
                                    public void onError(XulDataService.Clause c, int code) {
                                        // On error the map stays null, so the next delivered page
                                        // retries the query, while this page is still delivered
                                        // without urls.
                                        super.onError(c, code);
                                        appendItemCpImage(ctx, clause, result);
                                    }
                                });
                    }

                }

                @Override
                protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                    try {
                        XulDataNode build = XulDataNode.build(data);
                        XulDataNode result = XulDataNode.obtainDataNode("result");
                        String countNum = build.getChildNodeValue("count_num");
                        String count_pages = build.getChildNodeValue("count_pages");
                        result.setAttribute("total", countNum);
                        result.setAttribute("count_pages", count_pages);
                        result.setAttribute("searchKey", searchKey);
                        // Ends paging once the current page index reaches the reported page count;
                        // for example, with count_pages "3" and _curPageIdx 3, finishPullData is
                        // called and no further page is requested.
                        int totalPage = XulUtils.tryParseInt(build.getChildNodeValue("count_pages"));
                        if (_curPageIdx >= totalPage) {
                            finishPullData();
                        }
                        XulDataNode itemNodecounts = result.appendChild("countitem");
                        // Category counts are copied as-is; each copied item carries
                        // countitemsize, the number of entries in assets_category_count.
                        XulDataNode countnumitems = build.getChildNode("assets_category_count");

                        if (countnumitems != null) {

                            for (XulDataNode iNode = countnumitems.getFirstChild(); iNode != null; iNode = iNode.getNext()) {
                                final String media_assets_id = iNode.getChildNodeValue("media_assets_id");
                                final String category = iNode.getChildNodeValue("category");
                                final String count = iNode.getChildNodeValue("count");
                                AssetsCount = count;
                                XulDataNode itemNodecount = itemNodecounts.appendChild("item");
                                itemNodecount.appendChild("media_assets_id", media_assets_id);
                                itemNodecount.appendChild("category", category);
                                itemNodecount.appendChild("count", count);
                                itemNodecount.setAttribute("countitemsize", countnumitems.size());
                            }
                            XulLog.d(TAG, "countnumitems.size()===" + countnumitems.size());
                        }
                        XulDataNode itemNodeResult = result.appendChild("resultitem");
                        XulDataNode allItems = build.getChildNode("item");
                        if (allItems != null) {

                            for (XulDataNode iNode = allItems.getFirstChild(); iNode != null; iNode = iNode.getNext()) {
                                final String videoId = iNode.getChildNodeValue("video_id");
                                final String originalId = iNode.getChildNodeValue("original_id");
                                final String videoType = iNode.getChildNodeValue("video_type");
                                final String name = iNode.getChildNodeValue("name");
                                final String desc = iNode.getChildNodeValue("desc");
                                final String userScore = iNode.getChildNodeValue("user_score");

                                final String categoryId = iNode.getChildNodeValue("category_id");

                                final String imgV = iNode.getChildNodeValue("img_v");
                                final String imgH = iNode.getChildNodeValue("img_h");
                                final String imgS = iNode.getChildNodeValue("img_small");
                                final String imgCM = iNode.getChildNodeValue("corner_mark_img_2");
                                final String cpId = iNode.getChildNodeValue("cp_id");
                                XulDataNode itemNode = itemNodeResult.appendChild("item");
                                itemNode.setAttribute("type", "media");
                                // Uses the matcher set from the search key, so the colorized text
                                // reflects that key for this item's name.
                                String colorizedName = mColorizedFilmNameGenerator.getSpannedLabelText(name);
                                itemNode.appendChild("name", name);
                                itemNode.appendChild("type", "video");
                                itemNode.setAttribute("colorized_name", colorizedName);
                                DataModelUtils.dataNodeAddNotEmptyChild(itemNode, "desc", desc);
                                DataModelUtils.dataNodeAddNotEmptyChild(itemNode, "category", categoryId);

                                XulDataNode tags = itemNode.appendChild("tags");
                                DataModelUtils.addNotEmptyTag(tags, null, "score", userScore);

                                XulDataNode postersNode = itemNode.appendChild("posters");
                                // The main poster falls back across vertical, horizontal and small
                                // images in that order, so one image is always requested under
                                // "main" when any of the three is present.
                                String mainImg = DataModelUtils.selectFirstNotEmptyString(imgV, imgH, imgS);
                                DataModelUtils.imageListAddItem(postersNode, mainImg, "main");
                                DataModelUtils.imageListAddItem(postersNode, imgV, "vertical");
                                DataModelUtils.imageListAddItem(postersNode, imgH, "horizontal");
                                DataModelUtils.imageListAddItem(postersNode, imgS, "squire");
                                DataModelUtils.imageListAddItem(postersNode, imgCM, "corner-mark");
                                // The item id is derived from both the video id and the video
                                // type, while the raw video_id and original_id are kept alongside
                                // it.
                                String mediaId = DataModelUtils.buildMediaId(videoId, videoType);
                                itemNode.appendChild("id", mediaId);
                                itemNode.appendChild("cp_id", cpId);
                                itemNode.appendChild("video_id", videoId);
                                itemNode.appendChild("original_id", originalId);
                            }
                        }

                        // Counts only the media items under resultitem, not the category-count
                        // entries.
                        result.setAttribute("size", result.getChildNode("resultitem").size());
                        return result;
                    } catch (Exception e) {
                        // Any parse failure is logged and falls through to the throw below; the
                        // normal path returns before reaching it.
                        XulLog.e(TAG, e);
                    }
                    throw new XulPullCollectionException(XulUtils.tryParseInt("10031701"), "do search failed!");
                }

                @Override
                protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
                    // Each page request carries the optional category id, the page index and size
                    // supplied by the collection, the fixed pinyin_likechar search type and the
                    // raw search key.
                    XulHttpStack.XulHttpTask xulHttpTaskSearch = createApiHttpTask(ctx, "n39_a_31")
                            .addQuery("nns_media_assets_category_id", categroyid)
                            .addQuery("nns_page_index", curPageIdx)
                            .addQuery("nns_page_size", curPageSize)
                            .addQuery("nns_search_type", "pinyin_likechar")
                            .addQuery("nns_search_key", searchKey);
                    return xulHttpTaskSearch;
                }
            };
        }
        return null;
    }


    /**
     * Builds a pull collection for actor search; like doSearch it returns null on an empty key. It
     * has no deliverResult override, so actor items get no cp icon urls.
     */
    protected XulPullDataCollection doSearchActor(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulLog.d(TAG, "doSearchActor!!!!!!!!!!!!!!!!!!!");
        final String searchKey = clauseInfo.getConditionValue(DK_KEY);
        if (TextUtils.isEmpty(searchKey)) {
            return null;
        }
        // The same shared generator is reused, so this also changes the pattern used by any media
        // search pages built later.
        mColorizedFilmNameGenerator.setMatcher(searchKey);
        XulPullDataCollection xulPullDataCollection = new XulHttpPullDataCollection(ctx, clauseInfo, 0, 100) {
            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                try {
                    XulDataNode build = XulDataNode.build(data);
                    final XulDataNode actorresult = XulDataNode.obtainDataNode("result");
                    actorresult.setAttribute("searchKey", searchKey);
                    // Actor entries are read from the il child of the l child of the response
                    // root.
                    XulDataNode allItems = build.getChildNode("l", "il");
                    if (allItems != null) {
                        for (XulDataNode iNode = allItems.getFirstChild(); iNode != null; iNode = iNode.getNext()) {
                            final String type = iNode.getChildNodeValue("type");
                            final String name = iNode.getChildNodeValue("name");
                            final String id = iNode.getChildNodeValue("id");
                            final String imgV = iNode.getChildNodeValue("img_v");

                            XulDataNode itemNode = actorresult.appendChild("item");
                            String colorizedName = mColorizedFilmNameGenerator.getSpannedLabelText(name);
                            itemNode.appendChild("name", name);
                            itemNode.appendChild("type", "actor");
                            itemNode.setAttribute("colorized_name", colorizedName);
                            itemNode.appendChild("type", type);
                            itemNode.appendChild("id", id);
                            XulDataNode postersNode = itemNode.appendChild("posters");
                            // Only the vertical image is available for actors, so the main poster
                            // and the vertical poster use the same source.
                            String mainImg = DataModelUtils.selectFirstNotEmptyString(imgV);
                            DataModelUtils.imageListAddItem(postersNode, mainImg, "main");
                            DataModelUtils.imageListAddItem(postersNode, imgV, "vertical");
                        }
                    }
                    // Only item children are appended to actorresult, so this equals the number of
                    // actors on the page.
                    actorresult.setAttribute("size", actorresult.size());
                    // Serializes the whole page to XML for the debug log each time a page is
                    // built.
                    XulLog.d(TAG, "data actor=actorresult=" + XulDataNodeParseHelper.getXmlByXulDataNode(actorresult));
                    return actorresult;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                throw new XulPullCollectionException(XulUtils.tryParseInt("10031701"), "do search failed!");
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
                // Same paging and search-type parameters as the media search, but with no category
                // filter.
                XulHttpStack.XulHttpTask xulHttpTaskSearchActor = createApiHttpTask(ctx, "n39_a_14")

                        .addQuery("nns_page_index", curPageIdx)
                        .addQuery("nns_page_size", curPageSize)
                        .addQuery("nns_search_type", "pinyin_likechar")
                        .addQuery("nns_search_key", searchKey);
                return xulHttpTaskSearchActor;
            }
        };
        return xulPullDataCollection;
    }

    /**
     * Maps cp icon names to urls; null means not loaded yet, while an empty map means loaded with
     * no entries.
     */
    private XulCachedHashMap<String, String> xulCpPicMap;

    /**
     * Rebuilt by addImageToCpPicInfo on each successful icon response and delivered as the result
     * of getCpPicList.
     */
    private XulDataNode cpPicInfo;

    /**
     * Hot-word pages read every field from attributes of each top-level child of the response,
     * unlike the search parsers, which read child nodes.
     */
    protected XulPullDataCollection retrieveHotWords(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulPullDataCollection xulPullDataCollection = new XulHttpPullDataCollection(ctx, clauseInfo) {
            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                try {
                    XulDataNode build = XulDataNode.build(data);
                    XulDataNode result = XulDataNode.obtainDataNode("result");
                    for (XulDataNode hwNode = build.getFirstChild(); hwNode != null; hwNode = hwNode.getNext()) {
                        String videoId = hwNode.getAttributeValue("video_id");
                        String name = hwNode.getAttributeValue("name");
                        String pinyin = hwNode.getAttributeValue("pinyin");
                        String label = hwNode.getAttributeValue("label");
                        String imgV = hwNode.getAttributeValue("image0");
                        String imgH = hwNode.getAttributeValue("image1");
                        String imgS = hwNode.getAttributeValue("image2");
                        String imgCM = hwNode.getAttributeValue("corner-mark");
                        XulDataNode itemNode = result.appendChild("item");
                        itemNode.setAttribute("type", "media");
                        // Missing pinyin or label attributes become empty strings, so both
                        // attributes are always present on each item.
                        itemNode.setAttribute("key", pinyin == null ? "" : pinyin);
                        itemNode.setAttribute("label", label == null ? "" : label);
                        itemNode.appendChild("name", name);
                        XulDataNode postersNode = itemNode.appendChild("posters");
                        String mainImg = DataModelUtils.selectFirstNotEmptyString(imgV, imgH, imgS);
                        DataModelUtils.imageListAddItem(postersNode, mainImg, "main");
                        DataModelUtils.imageListAddItem(postersNode, imgV, "vertical");
                        DataModelUtils.imageListAddItem(postersNode, imgH, "horizontal");
                        DataModelUtils.imageListAddItem(postersNode, imgS, "square");
                        DataModelUtils.imageListAddItem(postersNode, imgCM, "corner-mark");
                        // Every hot word is given the fixed type "0" when its media id is built,
                        // because the response supplies no video type.
                        String mediaId = DataModelUtils.buildMediaId(videoId, "0");
                        itemNode.appendChild("id", mediaId);
                        itemNode.appendChild("videoId", videoId);
                        itemNode.appendChild("pinyin", pinyin);
                    }
                    // Only item children are appended, so the size equals the number of hot words
                    // on the page.
                    result.setAttribute("size", result.size());
                    return result;
                } catch (Exception e) {
                    XulLog.e(TAG, e);
                }
                // Shares the failure path of the search parsers but uses its own error code and
                // message.
                throw new XulPullCollectionException(XulUtils.tryParseInt("10031702"), "get hot word failed!");
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
                // Hot words are paged with only the index and size; no search key is sent.
                return createApiHttpTask(ctx, "n21_a_1")
                        .addQuery("nns_page_index", curPageIdx)
                        .addQuery("nns_page_size", curPageSize);
            }
        };
        return xulPullDataCollection;
    }

    /**
     * Wraps the cp icon request in an operation: exec starts an asynchronous GET and returns true
     * at once, and the outcome reaches the callback later through ctx as either cpPicInfo or an
     * error.
     */
    private XulDataOperation getCpPicList(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulDataOperation getCpPicList = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                createApiHttpTask(ctx, "n36_a_4")
                        .addQuery("nns_type", "public_terminal_icon")
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                XulDataService.Clause clause = clauseInfo.getClause();
                                // Only a 200 response with a body is parsed; any other status, or
                                // no body, is reported as error -1 with an empty message.
                                if (response.code == 200 && response.data != null) {
                                    try {
                                        XulDataNode epg = XulDataNode.build(response.data);
                                        if (epg != null) {
                                            XulDataNode il = epg.getChildNode("il");
                                            // When the il node is absent, cpPicInfo is not
                                            // rebuilt, so the previous list, or null before any
                                            // success, is delivered; in doSearch a null result
                                            // yields an empty map.
                                            if (il != null)
                                                addImageToCpPicInfo(il.getFirstChild());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // A parse failure delivers an error and returns early, so
                                        // the success delivery below is not also made.
                                        clause.setError(-1, "");
                                        ctx.deliverError(callback, clause);
                                        return 0;
                                    }
                                    ctx.deliverResult(callback, clauseInfo.getClause(), cpPicInfo);
                                } else {
                                    clause.setError(-1, "");
                                    ctx.deliverError(callback, clause);
                                }
                                return 0;
                            }
                        });
                return true;
            }
        };
        return getCpPicList;
    }

    /**
     * Replaces cpPicInfo with a new list node and appends one item per sibling, starting at
     * firstNode. Each item carries id, name and the img_url found under l, il, i; the names and
     * urls are what doSearch later loads into xulCpPicMap.
     */
    private void addImageToCpPicInfo(XulDataNode firstNode) {
        cpPicInfo = XulDataNode.obtainDataNode("list");
        for (XulDataNode i = firstNode; i != null; i = i.getNext()) {
            XulDataNode item = XulDataNode.obtainDataNode("item");
            String id = i.getChildNodeValue("id");
            String name = i.getChildNodeValue("name");
            String url = i.getChildNode("l", "il", "i").getChildNodeValue("img_url");
            item.appendChild("id", id);
            item.appendChild("name", name);
            item.appendChild("url", url);
            cpPicInfo.appendChild(item);
        }
    }
}
