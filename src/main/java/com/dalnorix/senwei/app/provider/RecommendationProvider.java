/*
 * Serves recommendation data to the XUL data service under TARGET_NAME. execClause answers verb 1
 * in two ways. Three types are answered at once from ProviderCacheManager: the main page, a
 * template looked up by id, and a ranking built from two cached top charts. Any other type goes to
 * the same HTTP-backed lookup that execPullClause uses. That lookup uses the clause conditions to
 * choose between a paged playback recommendation for a category id and a recommendation for a
 * media asset id, each a XulHttpPullDataCollection whose createHttpTask builds the request and
 * whose buildResult turns the XML reply into a "list" node.
 */
package com.dalnorix.senwei.app.provider;

import android.text.TextUtils;

import com.dalnorix.senwei.app.utils.XulDataNodeParseHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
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
import com.dalnorix.xulapp.utils.XulTime;

import java.io.InputStream;
import java.text.SimpleDateFormat;

public class RecommendationProvider extends TestProvider {
    public static final String TARGET_NAME = DP_RECOMMENDATION;

    /**
     * Clauses naming TARGET_NAME can only be routed here after this has run, since the service
     * dispatches to the providers registered with it.
     */
    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new RecommendationProvider());
    }

    @Override
    public XulDataOperation execClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        // Only verb 1 is handled; each of its branches returns, so case 1 never falls into
        // default, and every other verb yields null.
        switch (clauseInfo.getVerb()) {
            case 1:
                String type = clauseInfo.getConditionValue(DK_TYPE);
                // The cached types read ProviderCacheManager inside exec, so the value is the one
                // cached when the operation runs, not when the clause is built, and it is
                // delivered as is with no null check.
                if (DKV_TYPE_MAINPAGE.equals(type)) {
                    return new XulDataOperation() {
                        @Override
                        public boolean exec(XulDataCallback callback) throws XulDataException {
                            XulDataNode mainPageRecommendation = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_RECOMMENDATION_MAIN_PAGE);
                            ctx.deliverResult(callback, clauseInfo.getClause(), mainPageRecommendation);
                            return true;
                        }
                    };
                } else if (DKV_TYPE_TEMPLATE.equals(type)) {
                    return new XulDataOperation() {
                        @Override
                        public boolean exec(XulDataCallback callback) throws XulDataException {
                            // The template id is read at exec time and appended to
                            // CACHE_TEMPLATE_PREFIX; by Java string concatenation a null id makes
                            // the key end in the text "null".
                            String templateId = clauseInfo.getConditionValue(DK_TEMPLATE);
                            XulDataNode mainPageRecommendation = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_TEMPLATE_PREFIX + templateId);
                            ctx.deliverResult(callback, clauseInfo.getClause(), mainPageRecommendation);
                            return true;
                        }
                    };
                } else if (DKV_TYPE_CP_TOP.equals(type)) {
                    return new XulDataOperation() {
                        @Override
                        public boolean exec(XulDataCallback callback) throws XulDataException {
                            // Both cached charts are read first. A chart that is null contributes
                            // no group, so ranks holds zero, one or two groups, with the
                            // CACHE_IQY_TOP_CHART group before the CACHE_MGTV_TOP_CHART one when
                            // both exist.
                            XulDataNode iqyTop3 = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_IQY_TOP_CHART);
                            XulDataNode mgtvTop3 = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_MGTV_TOP_CHART);
                            XulDataNode ranks = XulDataNode.obtainDataNode("ranks");
                            XulDataNode group;
                            if (iqyTop3 != null) {
                                group = XulDataNode.obtainDataNode("group");
                                // Only the first three children are decorated: each gets a rank
                                // badge and a background image or colour. Each node is then
                                // appended to the group, working on a copy of the cached chart. A
                                // chart with no children still adds an empty group.
                                XulDataNode firstNode = iqyTop3.makeClone().getFirstChild();
                                if (firstNode != null) {
                                    XulDataNode images = firstNode.getChildNode("images");
                                    // Rank 1 gets an image file as its background, while ranks 2
                                    // and 3 get "@color:" values. getChildNode("images") is used
                                    // without a null check, so each decorated item must carry an
                                    // images child.
                                    images.appendChild("image", "file:///.assets/images/tw_rank/rank1.png").setAttribute("type", "rank");
                                    images.appendChild("image", "file:///.assets/images/tw_rank/rank_group_bg1.jpg").setAttribute("type", "background");
                                    group.appendChild(firstNode);

                                    XulDataNode secondNode = firstNode.getNext();
                                    if (secondNode != null) {
                                        images = secondNode.getChildNode("images");
                                        images.appendChild("image", "file:///.assets/images/tw_rank/rank2.png").setAttribute("type", "rank");
                                        images.appendChild("image", "@color:FF76BFE8").setAttribute("type", "background");
                                        group.appendChild(secondNode);

                                        XulDataNode thirdNode = secondNode.getNext();
                                        if (thirdNode != null) {
                                            images = thirdNode.getChildNode("images");
                                            images.appendChild("image", "file:///.assets/images/tw_rank/rank3.png").setAttribute("type", "rank");
                                            images.appendChild("image", "@color:FF349BD4").setAttribute("type", "background");
                                            group.appendChild(thirdNode);
                                        }
                                    }
                                }
                                ranks.appendChild(group);
                            }
                            if (mgtvTop3 != null) {
                                // Same three-step decoration as the first group, differing only in
                                // the first item's background image and the two background
                                // colours.
                                group = XulDataNode.obtainDataNode("group");
                                XulDataNode firstNode = mgtvTop3.makeClone().getFirstChild();
                                if (firstNode != null) {
                                    XulDataNode images = firstNode.getChildNode("images");
                                    images.appendChild("image", "file:///.assets/images/tw_rank/rank1.png").setAttribute("type", "rank");
                                    images.appendChild("image", "file:///.assets/images/tw_rank/rank_group_bg2.jpg").setAttribute("type", "background");
                                    group.appendChild(firstNode);

                                    XulDataNode secondNode = firstNode.getNext();
                                    if (secondNode != null) {
                                        images = secondNode.getChildNode("images");
                                        images.appendChild("image", "file:///.assets/images/tw_rank/rank2.png").setAttribute("type", "rank");
                                        images.appendChild("image", "@color:FFCD70A1").setAttribute("type", "background");
                                        group.appendChild(secondNode);

                                        XulDataNode thirdNode = secondNode.getNext();
                                        if (thirdNode != null) {
                                            images = thirdNode.getChildNode("images");
                                            images.appendChild("image", "file:///.assets/images/tw_rank/rank3.png").setAttribute("type", "rank");
                                            images.appendChild("image", "@color:FFC15A8B").setAttribute("type", "background");
                                            group.appendChild(thirdNode);
                                        }
                                    }
                                }
                                ranks.appendChild(group);
                            }
                            // ranks is delivered even when neither chart was cached, in which case
                            // it has no children.
                            ctx.deliverResult(callback, clauseInfo.getClause(), ranks);
                            return true;
                        }
                    };
                } else {
                    // Any other type, including null, goes to the pull lookup. Returning a
                    // XulPullDataCollection here compiles only because it is a XulDataOperation
                    // subtype, and a null from fetchRecommendation is returned unchanged.
                    return fetchRecommendation(ctx, clauseInfo, type);
                }
            default:
                return null;
        }
    }

    private XulPullDataCollection fetchRecommendationByMediaId(XulDataServiceContext ctx, XulClauseInfo clauseInfo, String mId, String categoryId,
                                                               String videoid) {
        // TextUtils.isEmpty treats null and "" alike, so both return null before delegating;
        // categoryId and videoid are passed on unchecked.
        if (TextUtils.isEmpty(mId)) {
            return null;
        }
        return fetchVodRecommendationByMediaId(ctx, clauseInfo, mId, categoryId, videoid);
    }

    private XulPullDataCollection fetchRecommendationByCategoryId(XulDataServiceContext ctx, XulClauseInfo clauseInfo, String catId) {
        if (TextUtils.isEmpty(catId)) {
            return null;
        }
        // Only a valid parsed id whose categoryType is "playback" produces a collection; a
        // missing, invalid or other-typed id gives null.
        DataModelUtils.CategoryId categoryId = DataModelUtils.parseCategoryId(catId);
        if (!categoryId.isValid()) {
            return null;
        }
        if ("playback".equals(categoryId.categoryType)) {
            return fetchPlaybillRecommendation(ctx, clauseInfo, categoryId);
        }
        return null;
    }

    @Override
    public XulPullDataCollection execPullClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        // Pull clauses share fetchRecommendation with the fallback branch of execClause, so both
        // entry points choose the request the same way.
        switch (clauseInfo.getVerb()) {
            case 1:
                String type = clauseInfo.getConditionValue(DK_TYPE);
                XulLog.d(TAG, "type==" + type);
                return fetchRecommendation(ctx, clauseInfo, type);
            default:
                return null;
        }
    }

    private XulPullDataCollection fetchRecommendation(XulDataServiceContext ctx, XulClauseInfo clauseInfo, String type) {
        XulLog.d(TAG, "fetchRecommendation  comein!!");
        XulPullDataCollection pullDataOperation = null;
        // With no type, the target comes from the conditions. A non-empty DK_CAT wins over any
        // media asset id, and when neither is present the result stays null.
        if (type == null) {
            String catId = clauseInfo.getConditionValue(DK_CAT);
            String mediaId = clauseInfo.getConditionValue(DK_MEDIA_ID);
            String _categoryId = clauseInfo.getConditionValue(DK_CATEGORY_ID);
            // DK_CATEGORY_ID is parsed twice. Its categoryId part becomes the category filter, and
            // its assetId part replaces the media asset id when DK_MEDIAASSET_ID is empty.
            String categoryId = DataModelUtils.parseCategoryId(_categoryId).categoryId;
            String mediaAssetId = clauseInfo.getConditionValue(DK_MEDIAASSET_ID);
            if (TextUtils.isEmpty(mediaAssetId)) {
                mediaAssetId = DataModelUtils.parseCategoryId(_categoryId).assetId;
            }
            XulLog.d(TAG, "mediaId=" + mediaId + "/mediaAssetId=" + mediaAssetId + "/categoryId=" + categoryId);
            if (!TextUtils.isEmpty(catId)) {
                pullDataOperation = fetchRecommendationByCategoryId(ctx, clauseInfo, catId);
            } else if (!TextUtils.isEmpty(mediaAssetId)) {
                // The media asset id becomes mId, categoryId becomes the category filter, and the
                // DK_MEDIA_ID value becomes the videoid sent as the excluded video ids.
                pullDataOperation = fetchRecommendationByMediaId(ctx, clauseInfo, mediaAssetId, categoryId, mediaId);
            }
        } else if (DKV_TYPE_USER.equals(type)) {
            String catId = clauseInfo.getConditionValue(DK_CAT);
            pullDataOperation = fetchRecommendationByCategoryId(ctx, clauseInfo, catId);
        } else if (DKV_TYPE_MEDIA.equals(type)) {
            // DKV_TYPE_MEDIA passes an empty category; any type not matched here leaves the result
            // null.
            String mediaId = clauseInfo.getConditionValue(DK_MEDIA_ID);
            String videoid = clauseInfo.getConditionValue(DK_MEDIA_ID);
            pullDataOperation = fetchVodRecommendationByMediaId(ctx, clauseInfo, mediaId, "", videoid);
        }
        return pullDataOperation;
    }

    /**
     * Nothing is fetched here: the base collection calls createHttpTask when it loads a page and
     * buildResult on the reply stream. A null or empty mId returns null instead of a collection.
     */
    public XulPullDataCollection fetchVodRecommendationByMediaId(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, String mId,
                                                                 String categoryId, String videoid) {
        XulLog.d(TAG, "fetchVodRecommendationByMediaId  comein!!");
        if (TextUtils.isEmpty(mId)) {
            return null;
        }
        XulPullDataCollection pullDataCollection = new XulHttpPullDataCollection(ctx, clauseInfo) {
            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                XulLog.d(TAG, "pullDataCollection comein!!");
                try {
                    XulDataNode build = XulDataNode.build(data);
                    XulLog.d(TAG, "pullDataCollection==" + XulDataNodeParseHelper.getXmlByXulDataNode(build));
                    // Items are read from the il child under l; when that path is absent the list
                    // stays empty and its size attribute is 0.
                    XulDataNode ildata = build.getChildNode("l", "il");
                    XulDataNode resultList = XulDataNode.obtainDataNode("list");
                    if (ildata != null) {
                        XulDataNode recommend = ildata.getFirstChild();
                        while (recommend != null) {
                            XulDataNode item = resultList.appendChild("item");
                            // arg_list is dereferenced directly, so an item without it throws, and
                            // the catch below turns that into a failure of the whole page.
                            XulDataNode arg_list_data = recommend.getChildNode("arg_list");
                            String videoType = arg_list_data.getChildNodeValue("video_type");
                            String viewType = arg_list_data.getChildNodeValue("view_type");
                            String videoId = recommend.getChildNodeValue("id");
                            item.appendChild("name", recommend.getChildNodeValue("name"));
                            item.appendChild("video_id", videoId);
                            item.appendChild("video_type", videoType);
                            item.appendChild("view_type", viewType);
                            // The id used downstream is composed by DataModelUtils.buildMediaId
                            // from the raw video id with "0" as its second part, while the raw id
                            // is kept separately as video_id.
                            String mediaId = DataModelUtils.buildMediaId(videoId, "0");
                            item.appendChild("id", mediaId);
                            item.appendChild(DataModelUtils.getPostersNodeV3(recommend));
                            recommend = recommend.getNext();
                        }
                    }
                    resultList.setAttribute("size", resultList.size());
                    XulLog.d(TAG, "resultList==" + XulDataNodeParseHelper.getXmlByXulDataNode(resultList));
                    return resultList;
                } catch (Exception e) {
                    // Any parse or structure error is logged and rethrown as
                    // XulPullCollectionException with a fixed code, parsed from a string literal,
                    // and a fixed message.
                    XulLog.e(TAG, "resultList Exception!!" + e);
                    throw new XulPullCollectionException(XulUtils.tryParseInt("103301405"), "Get data failed!");
                }
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
                // curPageIdx and curPageSize are not sent, so every page request carries the same
                // three queries; videoid goes out as the excluded video ids.
                return createApiHttpTask(ctx, "n39_a_32")
                        .addQuery("nns_media_assets_id", mId)
                        .addQuery("nns_exclude_video_ids", videoid)
                        .addQuery("nns_category_id", categoryId);
            }
        };
        return pullDataCollection;
    }

    // 回看节目的推荐
    private XulPullDataCollection fetchPlaybillRecommendation(XulDataServiceContext ctx, final XulClauseInfo clauseInfo,
                                                              final DataModelUtils.CategoryId categoryId) {
        // Page position and size come from the base collection. The 0 and 30 given to its
        // constructor are not read in this class, and createHttpTask forwards whatever index and
        // size it is called with.
        XulPullDataCollection pullDataCollection = new XulHttpPullDataCollection(ctx, clauseInfo, 0, 30) {
            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                try {
                    XulDataNode build = XulDataNode.build(data);
                    // The result is a "list" node holding the category id text and a "sub_items"
                    // child with one "item" per entry of l/il.
                    XulDataNode resultList = XulDataNode.obtainDataNode("list");
                    XulDataNode lNode = build.getChildNode("l");
                    XulDataNode ilNode = lNode == null ? null : lNode.getChildNode("il");
                    resultList.appendChild("id", categoryId.toString());
                    XulDataNode subItems = resultList.appendChild("sub_items");

                    // 分页控制
                    XulDataNode pageInfo = lNode.getChildNode("page_ctrl");
                    int curPage = XulUtils.tryParseInt(pageInfo.getChildNodeValue("cur_page"));
                    int totalPage = XulUtils.tryParseInt(pageInfo.getChildNodeValue("total_page"));

                    // When cur_page reaches or passes total_page, finishPullData is called, but
                    // this page's items are still built and returned. For example, cur_page 3 with
                    // total_page 3 calls it, and cur_page 2 does not.
                    if (curPage >= totalPage) {
                        // 已到最后一页，数据加载完毕
                        finishPullData();
                    }

                    // One formatter serves every item of this response. Setting XulTime's zone
                    // makes day plus begin_time parse in that zone instead of the device default.
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    format.setTimeZone(XulTime.getTimeZone());
                    // A null il path yields no items, giving sub_items a size of 0.
                    XulDataNode videoNode = ilNode == null ? null : ilNode.getFirstChild();
                    for (; videoNode != null; videoNode = videoNode.getNext()) {
                        XulDataNode item = subItems.appendChild("item");
                        String videoId = videoNode.getChildNodeValue("id");

                        String name = videoNode.getChildNodeValue("name");
                        String desc = videoNode.getChildNodeValue("info");
                        String userScore = videoNode.getChildNodeValue("score");

                        item.appendChild("name", name);
                        item.appendChild("desc", desc);

                        XulDataNode tags = item.appendChild("tags");
                        DataModelUtils.addNotEmptyTag(tags, null, "score", userScore);

                        String imgV = videoNode.getChildNodeValue("img_v");
                        String imgH = videoNode.getChildNodeValue("img_h");
                        String imgS = videoNode.getChildNodeValue("img_s");
                        String imgCM = videoNode.getChildNodeValue("corner_mark_img_2");

                        XulDataNode postersNode = item.appendChild("posters");
                        // main repeats whichever of the vertical, horizontal and small images
                        // comes first among the non-empty ones, so it always matches one of the
                        // next three entries when any is set.
                        String mainImg = DataModelUtils.selectFirstNotEmptyString(imgV, imgH, imgS);
                        DataModelUtils.imageListAddItem(postersNode, mainImg, "main");
                        DataModelUtils.imageListAddItem(postersNode, imgV, "vertical");
                        DataModelUtils.imageListAddItem(postersNode, imgH, "horizontal");
                        DataModelUtils.imageListAddItem(postersNode, imgS, "small");
                        DataModelUtils.imageListAddItem(postersNode, imgCM, "corner-mark");
                        postersNode.setAttribute("size", postersNode.size());
                        XulDataNode argList = videoNode.getChildNode("arg_list");

                        // arg_list must be present for each item; its absence throws and fails the
                        // whole page through the catch below.
                        String videoType = argList.getChildNodeValue("video_type");
                        String viewType = argList.getChildNodeValue("view_type");
                        item.appendChild("video_type", videoType);
                        item.appendChild("view_type", viewType);
                        item.appendChild("channel_name", argList.getChildNodeValue("live_name"));
                        item.appendChild("channel_number", argList.getChildNodeValue("c_no"));

                        // 合成节目Id
                        String day = argList.getChildNodeValue("day");
                        String time = argList.getChildNodeValue("begin_time");
                        int duration = XulUtils.tryParseInt(argList.getChildNodeValue("time_len"), 0);
                        // day and begin_time are concatenated to match yyyyMMddHHmmss, and the
                        // milliseconds are rounded to the nearest second. For example,
                        // 1,234,567,890,600 ms plus 500 is 1,234,567,891,100, and divided by 1000
                        // that gives 1,234,567,891. A string that does not parse throws
                        // ParseException, which fails the whole page.
                        long beginTime = (format.parse(day + time).getTime() + 500) / 1000;
                        String begin = String.valueOf(beginTime);
                        // time_len is added directly to the begin seconds. With begin
                        // 1,234,567,891 and time_len 1800, end is 1,234,569,691.
                        String end = String.valueOf(duration + beginTime);
                        // The composed id carries the same begin,end pair that the playback time
                        // node gets as attributes, so both describe one window.
                        String composedPlaybillId = DataModelUtils.buildMediaId(videoId, "playback",
                                begin + "," + end);
                        item.appendChild("id", composedPlaybillId);

                        XulDataNode playback = item.appendChild("playback");
                        playback.appendChild("time").setAttribute("begin", begin).setAttribute("end", end);
                    }
                    subItems.setAttribute("size", subItems.size());

                    return resultList;
                } catch (Exception e) {
                    XulLog.e(TAG, e);
                    throw new XulPullCollectionException(XulUtils.tryParseInt("103300806"),
                            "get recmd playbill failed!");
                }
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
                // Unlike the media asset request, this one sends the page index and size, and it
                // takes the asset and category ids from the parsed CategoryId.
                return createApiHttpTask(ctx, "n39_a_15")
                        .addQuery("nns_media_asset_id", categoryId.assetId)
                        .addQuery("nns_category_id", categoryId.categoryId)
                        .addQuery("nns_time_zone", 8)
                        .addQuery("nns_page_index", curPageIdx)
                        .addQuery("nns_page_size", curPageSize);
            }
        };
        return pullDataCollection;
    }
}
