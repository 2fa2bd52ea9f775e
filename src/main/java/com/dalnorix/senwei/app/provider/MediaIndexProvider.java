/*
 * Serves pull queries for one media's episode index: each page is fetched over HTTP, turned into a
 * "media_index" node whose "playlist" holds items split into numbered groups, and then marked
 * against the user's play history before delivery. doQuery reads the media id, cp id and group
 * size from the clause and passes them to requestMediaIndex, whose anonymous pull collection
 * drives the paging. For each page, createHttpTask builds the request, buildResult calls
 * buildMediaIndex to parse and regroup the response and decides when paging stops, and
 * deliverResult looks up history once and reuses it for later pages. The groupPageSize field is
 * shared by every query made on the instance that register creates.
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

import java.io.InputStream;

public class MediaIndexProvider extends TestProvider {
    public static final String TARGET_NAME = DP_MEDIA_INDEX;
    /**
     * Group size read from the last query's clause; it persists between queries, so an unparsable
     * value leaves the previous query's size in place.
     */
    int groupPageSize = -1;

    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new MediaIndexProvider());
    }

    @Override
    public XulDataOperation execPullClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        // Only verb 1 is served; every other verb gets a null operation.
        switch (clauseInfo.getVerb()) {
            case 1:
                return doQuery(ctx, clauseInfo);
        }
        return null;
    }

    protected XulPullDataCollection doQuery(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulClauseInfo.Conditions mediaId = clauseInfo.getCondition(DK_MEDIA_ID);
        DataModelUtils.MediaId mediaIdObj = DataModelUtils.parseMediaId(mediaId.getValue());
        String cpId = clauseInfo.getConditionValue(DK_CP_ID);
        try {
            // A missing size condition defaults to "-1", which Math.abs below turns into groups of
            // one item each.
            groupPageSize = Integer.valueOf(clauseInfo.getConditionValue(DK_MEDIA_GROUP_PAGE_SIZE, "-1"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        int finalGroupPageSize = groupPageSize;
        // Taking the absolute value makes a negative size act like a positive one, e.g. -10 groups
        // items ten at a time; a size of 0 leaves the playlist with no groups or items.
        return requestMediaIndex(ctx, clauseInfo, mediaIdObj, cpId, Math.abs(finalGroupPageSize));
    }

    private XulPullDataCollection requestMediaIndex(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo,
                                                    final DataModelUtils.MediaId mediaId, final String cpId, final int finalGroupPageSize) {
        XulPullDataCollection pullDataCollection = new XulHttpPullDataCollection(ctx, clauseInfo, 0, 300) {
            // Play history for this media, fetched when the first page is delivered and reused for
            // later pages; it stays null if the history query returns no data, and then the next
            // page queries again.
            XulDataNode _history;

            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                XulDataNode result = XulDataNode.obtainDataNode("media_index");
                // buildMediaIndex returns count_num, the server's total item count, or 0 when the
                // response can't be parsed or has no index list.
                int totalSubItem = buildMediaIndex(result, data, _curPageIdx, _curPageSize, finalGroupPageSize);
                // With no items, an error is delivered and paging stops, yet the result node is
                // still returned to the base class.
                if (totalSubItem <= 0) {
                    ctx.deliverError(_callback, clauseInfo.getClause());
                    finishPullData();
                } else if ((_curPageIdx + 1) * _curPageSize >= totalSubItem) {
                    finishPullData();
                }
                return result;
            }

            @Override
            protected void deliverResult(final XulDataServiceContext ctx, final XulDataService.Clause clause, final XulDataNode result) {
                // The history lookup is asynchronous, so this page is delivered from its callback;
                // a history error is copied onto the page's clause and delivered in place of the
                // result.
                if (_history == null) {
                    XulDataService xulDataService = XulDataService.obtainDataService();
                    xulDataService.query(DP_USER_PRIVATE_DATA)
                            .where(DK_TYPE).is(DKV_TYPE_PLAYLIST)
                            .where("id").is(mediaId.toString())
                            .where("cp_id").is(cpId)
                            .exec(new XulDataCallback() {
                                @Override
                                public void onResult(XulDataService.Clause historyClause, int code, XulDataNode data) {
                                    _history = data;
                                    fillHistoryAndDeliverResult(ctx, clause, result, _history);
                                }

                                @Override
                                public void onError(XulDataService.Clause historyClause, int code) {
                                    clause.setError(historyClause.getError(), historyClause.getMessage());
                                    ctx.deliverError(_callback, clause);
                                }
                            });
                } else {
                    fillHistoryAndDeliverResult(ctx, clause, result, _history);
                }
            }

            private void fillHistoryAndDeliverResult(XulDataServiceContext ctx, XulDataService.Clause clause,
                                                     XulDataNode result, XulDataNode history) {
                // Without history the page is delivered unmarked.
                if (history == null) {
                    super.deliverResult(ctx, clause, result);
                    return;
                }

                XulDataNode playListNode = result.getChildNode("playlist");
                if (playListNode != null) {
                    for (XulDataNode playGroupNode = playListNode.getFirstChild(); playGroupNode != null; playGroupNode = playGroupNode.getNext()) {
                        for (XulDataNode playItemNode = playGroupNode.getFirstChild(); playItemNode != null; playItemNode = playItemNode.getNext()) {
                            String mediaId = playItemNode.getChildNodeValue("id");
                            DataModelUtils.MediaId mediaIdObject = DataModelUtils.parseMediaId(mediaId);
                            String subIndex = mediaIdObject.subIndex;
                            // An empty history ends the item loop for this group, and every later
                            // group breaks at its first item too, so all items keep the noPlay
                            // state that buildMediaIndex gave them.
                            if (history.size() < 1) {
                                break;
                            }
                            XulDataNode subIndexNode = history.getFirstChild();
                            // Each item is reset to unplayed, then marked played if any history
                            // entry's idx equals the sub index parsed from the item's id.
                            playItemNode.setAttribute("play_state", "noPlay");
                            playItemNode.setAttribute("text_color", "CCFFFFFF");
                            for (; subIndexNode != null; subIndexNode = subIndexNode.getNext()) {
                                String idx = subIndexNode.getChildNodeValue("idx");
                                if (subIndex.equals(idx)) {
                                    playItemNode.setAttribute("play_state", "played");
                                    playItemNode.setAttribute("text_color", "800866E6");
                                    break;
                                }
                            }
                        }
                    }
                    // The idx of the final history entry is added as last_play_index.
                    XulDataNode lastSubIndexNode = history.getLastChild();
                    if (lastSubIndexNode != null) {
                        result.appendChild("last_play_index", lastSubIndexNode.getChildNodeValue("idx"));
                    }
                    super.deliverResult(ctx, clause, result);
                }
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
                // Each page request sends the video id and type along with the page index and size
                // chosen by the base collection.
                return createApiHttpTask(ctx, "n39_a_30")
                        .addQuery("nns_video_id", mediaId.videoId)
                        .addQuery("nns_video_type", mediaId.videoTypeId())
                        .addQuery("nns_page_index", curPageIdx)
                        .addQuery("nns_page_size", curPageSize);
            }
        };
        return pullDataCollection;
    }

    int finalGroupPageSize;

    /**
     * Parses one page of the server response into result and returns the total item count from
     * count_num. Items are split into consecutive groups of finalGroupPageSize, and each group's
     * "text" shows the one-based range of indexes it covers.
     */
    private int buildMediaIndex(XulDataNode result, InputStream serverData, int curPageIdx, int curPageSize, int finalGroupPageSize) {
        int totalCount;
        XulDataNode build = parseServerData(serverData);
        XulLog.d(TAG, "buildMediaIndex==" + XulDataNodeParseHelper.getXmlByXulDataNode(build));
        if (build == null) {
            totalCount = 0;
        } else {
            // The data sits under il/i/index_list; if any level is missing, the total is 0.
            build = build.getChildNode("il", "i", "index_list");
            if (build == null) {
                totalCount = 0;
            } else {
                XulLog.d(TAG, "buildMediaIndex==comein!!");
                String mediaId = build.getChildNodeValue("video_id");
                String videoType = "0";
                result.appendChild("video_id", DataModelUtils.buildMediaId(mediaId, videoType));
                String totalNum = build.getChildNodeValue("count_num");
                String totalPage = build.getChildNodeValue("count_page");
                result.appendChild("count_num", totalNum);
                result.appendChild("count_page", totalPage);
                result.appendChild("index_order", build.getChildNodeValue("index_order"));
                // An empty count_page becomes 0, so load_finished is true on any page.
                if (TextUtils.isEmpty(totalPage)) {
                    totalPage = "0";
                }
                int nextPageIdx = curPageIdx + 1;
                // load_finished is true when the next page index reaches the page count; e.g. with
                // count_page 3, page 1 gives false and page 2 gives true.
                if (nextPageIdx >= Integer.valueOf(totalPage)) {
                    result.appendChild("load_finished", "true");
                } else {
                    result.appendChild("load_finished", "false");
                }
                XulDataNode indexListNode = build.getChildNode("index");
                if (indexListNode != null) {
                    XulDataNode playlist = result.appendChild("playlist");
                    playlist.setAttribute("type", "main");
                    {
                        XulDataNode itemRegroup = playlist;
                        XulDataNode itemNode = indexListNode;
                        XulDataNode playGrouptempnode = indexListNode;
                        {
                            int groupIndex = 0;

                            XulDataNode group = null;
                            // A first index of 0 or below means the list counts up; a first index
                            // above 0 means it counts down, which changes how group ranges are
                            // written.
                            boolean isSequence = true;
                            XulDataNode ItemNode = playGrouptempnode.getFirstChild();
                            int tempIndex = 0;
                            if (ItemNode != null) {
                                {
                                    tempIndex = XulUtils.tryParseInt(ItemNode.getChildNodeValue("index"));
                                    isSequence = tempIndex > 0 ? false : true;
                                }
                            }
                            {
                                itemNode = playGrouptempnode.getFirstChild();
                                // tempCounts counts down the slots left in the current group and
                                // is reset to finalGroupPageSize when it hits 0; a new group
                                // starts whenever it equals finalGroupPageSize.
                                int tempCounts = finalGroupPageSize;
                                int lastIndex = groupPageSize;
                                int indexInt = 0;
                                int lastGroupStartIndex = 0;
                                XulDataNode lastGroup = null;

                                while (itemNode != null) {
                                    String index = itemNode.getChildNodeValue("index");
                                    indexInt = XulUtils.tryParseInt(index);
                                    if (tempCounts > 0) {

                                        // When a new group starts, the previous group's
                                        // provisional text is replaced with its actual range,
                                        // running from its start to one past the last index it
                                        // received.
                                        if (tempCounts == finalGroupPageSize) {
                                            if (lastGroup != null) {
                                                lastGroup.setAttribute("text", lastGroupStartIndex + "-" + (lastIndex + 1));
                                            }
                                            group = itemRegroup.appendChild("group");
                                            // The provisional text assumes a full group; e.g. with
                                            // size 10, an ascending first index of 0 gives "1-10"
                                            // and a descending first index of 49 gives "50-41".
                                            group.setAttribute("text", (indexInt + 1) + "-" + (isSequence ? indexInt + finalGroupPageSize : indexInt - finalGroupPageSize + 2));
                                            lastGroupStartIndex = (indexInt + 1);
                                            group.setAttribute("index", groupIndex++);
                                            lastGroup = group;
                                        }
                                        if (group != null) {
                                            lastIndex = indexInt;
                                            String online_time = itemNode.getChildNodeValue("online_time");
                                            String time_show = "";
                                            // Only the first ten characters of online_time are
                                            // shown, with hyphens removed, in front of the watch
                                            // focus text.
                                            if (!TextUtils.isEmpty(online_time) && online_time.length() >= 10) {
                                                time_show = online_time.substring(0, 10).replace("-", "");
                                            }
                                            XulLog.d(TAG, "time_show==" + time_show);
                                            XulDataNode item = group.appendChild("item");
                                            item.setAttribute("index", (indexInt + 1));
                                            item.setAttribute("play_count", itemNode.getChildNodeValue("play_count"));
                                            item.setAttribute("user_score", itemNode.getChildNodeValue("user_score"));
                                            item.setAttribute("watch_focus_name", time_show + "   " + itemNode.getChildNodeValue("watch_focus"));
                                            item.setAttribute("time_len", itemNode.getChildNodeValue("time_len"));
                                            item.setAttribute("play_state", "noPlay");
                                            // The id keeps the raw server index, while the "index"
                                            // attribute is one-based.
                                            item.appendChild("id", DataModelUtils.buildMediaId(mediaId, videoType, index));
                                            assembleResolution(item, itemNode.getChildNode("media_list"));
                                            if (--tempCounts == 0) {
                                                tempCounts = finalGroupPageSize;
                                            }
                                        }
                                    }
                                    itemNode = itemNode.getNext();
                                }

                                // The last group may be partial: e.g. ascending with size 10 and
                                // indexes 0 to 22, the last group reads "21-23"; with indexes 0 to
                                // 20, its single item gives "21".
                                if (lastGroup != null) {
                                    if ((lastGroupStartIndex - 1) != lastIndex) {
                                        lastGroup.setAttribute("text", lastGroupStartIndex + "-" + (lastIndex + 1));
                                    } else {
                                        lastGroup.setAttribute("text", Integer.toString(lastGroupStartIndex));
                                    }
                                }
                            }
                        }
                    }
                    // size counts groups, not items.
                    playlist.setAttribute("size", playlist.size());
                    playlist.setAttribute("total", totalNum);
                    XulLog.d(TAG, "buildMediaIndex==" + XulDataNodeParseHelper.getXmlByXulDataNode(playlist));
                    totalCount = XulUtils.tryParseInt(totalNum);
                } else {
                    totalCount = 0;
                }
            }
        }
        return totalCount;
    }


    /**
     * Attaches the media_list node under the item and adds a comma-joined "resolution" child made
     * from its non-empty type values; e.g. types hd and sd build ",hd,sd", which is trimmed to
     * "hd,sd". If no type is found, no resolution child is added.
     */
    private void assembleResolution(XulDataNode itemRoot, XulDataNode mediaIndex) {
        itemRoot.appendChild(mediaIndex);
        StringBuffer resolutionBuffer = new StringBuffer();
        for (XulDataNode iNode = mediaIndex == null ? null : mediaIndex.getFirstChild(); mediaIndex != null && iNode != null; iNode = iNode.getNext()) {
            String resolution = iNode.getChildNodeValue("type");
            if (!TextUtils.isEmpty(resolution)) {
                resolutionBuffer.append("," + resolution);
            }
        }
        if (resolutionBuffer.length() > 0) {
            itemRoot.appendChild("resolution", resolutionBuffer.substring(1));
        }
    }


    /**
     * Any parse exception is logged and gives null, which buildMediaIndex counts as zero items.
     */
    private XulDataNode parseServerData(InputStream serverData) {
        XulDataNode result = null;
        try {
            result = XulDataNode.build(serverData);
        } catch (Exception e) {
            XulLog.w(TAG, "Parse media data failed!");
        }
        return result;
    }
}
