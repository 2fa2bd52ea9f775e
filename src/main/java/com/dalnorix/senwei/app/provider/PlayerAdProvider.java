/*
 * Answers player-ad queries in two stages. execQueryClause reads the media and category ids from
 * the clause and returns an operation whose exec sends one HTTP request listing the ad positions
 * for that media, then one further request per position for that position's detail. The
 * operation's adPosList and count fields are shared by all the response handlers. Each detail
 * response appends an item to adPosList, and the result is delivered once the list holds count
 * items. An empty position list or an unparseable first response is delivered as an error with
 * code -1.
 */
package com.dalnorix.senwei.app.provider;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;

public class PlayerAdProvider extends TestProvider {
    public static final String TARGET_NAME = DP_PLAYER_AD;

    /**
     * Registers a new instance under TARGET_NAME with the data service, so queries addressed to
     * that name reach this provider.
     */
    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new PlayerAdProvider());
    }

    /**
     * User-agent values for the nns_user_agent query; only USER_AGENT_STB is sent by the requests
     * shown.
     */
    public static final String USER_AGENT_STB = "stb";
    public static final String USER_AGENT_PHONE = "phone";
    public static final String USER_AGENT_PAD = "pad";
    public static final String USER_AGENT_PC = "pc";

    @Override
    public XulDataOperation execQueryClause(final XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        // The ids are passed on raw here and parsed only when the returned operation runs.
        String mediaId = clauseInfo.getConditionValue(DK_MEDIA_ID);
        String categoryId = clauseInfo.getConditionValue(DK_CATEGORY_ID);
        return getEventAdPosInfo(ctx, clauseInfo, mediaId, categoryId);
    }

    private XulDataOperation getEventAdPosInfo(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String mediaId, final String categoryId) {
        return new XulDataOperation() {
            // Result node created by the first response; it stays null until then, which keeps
            // checkComplete from delivering early.
            public XulDataNode adPosList;
            // Number of detail requests started by the first response, and so the size adPosList
            // must reach before delivery.
            public int count;

            // Appends one item holding the position id and its detail node, then checks whether
            // every position has now answered.
            private void fillAdInfo(String playerAdId, XulDataNode adInfo, XulDataServiceContext ctx, XulDataService.Clause clause, XulDataCallback callback) {
                XulDataNode adItem = adPosList.appendChild("item");
                adItem.appendChild("id", playerAdId);
                adItem.appendChild(adInfo);

                checkComplete(ctx, clause, callback);
            }

            private void checkComplete(XulDataServiceContext ctx, XulDataService.Clause clause, XulDataCallback callback) {
                // For example, with three positions the third appended item makes size 3, equal to
                // count, and triggers delivery.
                if (adPosList == null || adPosList.size() < count) {
                    return;
                }
                ctx.deliverResult(callback, clause, adPosList);
            }

            private void queryAdInfo(final String posId, final XulDataServiceContext ctx, final XulDataService.Clause clause, final XulDataCallback callback) {
                // posId is the combined id built by buildPlayerAdId; only its posId part is sent,
                // while its type chooses how the answer is read.
                final DataModelUtils.PlayerAdId playerAdInfo = DataModelUtils.parsePlayerAdId(posId);
                createApiHttpTask(ctx, "n7_a_3")
                        .addQuery("nns_ad_pos_id", playerAdInfo.posId)
                        .addQuery("nns_user_agent", USER_AGENT_STB)
                        .get(new XulHttpStack.XulHttpResponseHandler() {

                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                // Created before parsing so that even a failed parse still yields
                                // an item, keeping the number of answered positions in step with
                                // count.
                                XulDataNode adInfo = XulDataNode.obtainDataNode("ad_detail");
                                try {
                                    XulDataNode nodeData = XulDataNode.build(response.data);
                                    adInfo.setAttribute("type", playerAdInfo.type);
                                    // Preload positions collect video ids as video children and
                                    // pause positions collect image URLs as img children; any
                                    // other type keeps only the type attribute.
                                    if ("preload".equals(playerAdInfo.type)) {
                                        for (XulDataNode videoList = nodeData
                                                .getChildNode("video_list", "video"); videoList != null; videoList = videoList.getNext()) {
                                            String videoId = videoList.getAttributeValue("video_id");
                                            adInfo.appendChild("video", videoId);
                                        }
                                    } else if ("pause".equals(playerAdInfo.type)) {
                                        for (XulDataNode imageList = nodeData
                                                .getChildNode("image_list", "image"); imageList != null; imageList = imageList.getNext()) {
                                            String url = imageList.getAttributeValue("url");
                                            adInfo.appendChild("img", url);
                                        }
                                    }
                                    fillAdInfo(posId, adInfo, ctx, clause, callback);
                                } catch (Exception e) {
                                    // The possibly partial node is still appended, since skipping
                                    // it would leave adPosList short of count and nothing would be
                                    // delivered.
                                    fillAdInfo(posId, adInfo, ctx, clause, callback);
                                }
                                return 0;
                            }
                        });
            }

            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                // Parsing happens at execution time; nns_video_type is 0 for a vod video type and
                // 1 for anything else.
                DataModelUtils.MediaId mediaIdObj = DataModelUtils.parseMediaId(mediaId);
                DataModelUtils.CategoryId categoryIdObj = DataModelUtils.parseCategoryId(categoryId);
                final XulDataService.Clause clause = clauseInfo.getClause();
                createApiHttpTask(ctx, "n7_a_2")
                        .addQuery("nns_video_id", mediaIdObj.videoId)
                        .addQuery("nns_video_type", "vod".equals(mediaIdObj.videoType) ? "0" : "1")
                        .addQuery("nns_media_assets_id", categoryIdObj.assetId)
                        .addQuery("nns_category_id", categoryIdObj.categoryId)
                        .addQuery("nns_user_agent", USER_AGENT_STB)
                        .get(new XulHttpStack.XulHttpResponseHandler() {

                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                try {
                                    XulDataNode data = XulDataNode.build(response.data);
                                    // A fresh list and a zero count are set before any detail
                                    // request for this response is sent.
                                    adPosList = XulDataNode.obtainDataNode("ad_info");
                                    count = 0;
                                    for (XulDataNode adPos = data.getFirstChild(); adPos != null; adPos = adPos.getNext()) {
                                        String adPosId = adPos.getAttributeValue("id");
                                        String adEvent = adPos.getAttributeValue("event");
                                        String aliveTime = adPos.getAttributeValue("alive_time");
                                        String playerAdId = DataModelUtils.buildPlayerAdId(adPosId, adEvent, aliveTime);
                                        // Every position starts its own detail request with the
                                        // same callback and clause, so all answers feed the one
                                        // adPosList.
                                        queryAdInfo(playerAdId, ctx, clause, callback);
                                        ++count;
                                    }
                                    // With no positions no detail request runs, so checkComplete
                                    // is never reached and the error has to be delivered here.
                                    if (count <= 0) {
                                        clause.setError(-1);
                                        ctx.deliverError(callback, clause);
                                    }
                                } catch (Exception e) {
                                    clause.setError(-1);
                                    ctx.deliverError(callback, clause);
                                }

                                return 0;
                            }
                        });
                // Returns at once; results and errors arrive later through the response handlers.
                return true;
            }
        };
    }
}
