/*
 * Serves a user's history, favorites and playlist records through the data-service query, delete
 * and insert clauses, keeping each type in its own cache domain. Each record is keyed by a small
 * JSON string of video id and cp id, so a cp holds one record per video and type. Deletion is
 * soft: a record is rewritten with state "deleting", and listings and queryById skip it. Inserting
 * history also adds or refreshes a per-episode sub_index entry in the playlist record stored under
 * the same key. Each insert, and each delete that removes something, delivers its result first and
 * then requests a sync and posts a record-change message.
 */
package com.dalnorix.senwei.app.provider;

import android.text.TextUtils;

import com.dalnorix.senwei.app.CommonCacheId;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.helper.UserPrivateDataSyncHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.cache.XulCacheModel;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPrivateDataProvider extends TestProvider {
    public final static String TARGET_NAME = DP_USER_PRIVATE_DATA;
    public final static String CP_INFO = "cp_info";
    public final static String CLEAR_ID = "clear";
    /**
     * Condition names read from the clause; WHERE_CP_ID and CP_ID share the text cp_id but serve
     * as a condition name and a cp_info attribute name respectively.
     */
    private static final String WHERE_ID = "id";
    private static final String WHERE_CP_ID = "cp_id";
    public final static String ATTR_KEY = "cache_key";
    public final static String CP_ID = "cp_id";
    public final static String CP_DATA = "cp_data";

    /**
     * Sentinel cp id that clear checks before any cp_info comparison.
     */
    public final static String DEFAULT_CP_ID = "default_cp_id";

    private final static String PARAM_MODIFY_TIME = "modified_time";
    /**
     * Record attribute: "adding" marks a record inserted without a record id, "deleting" marks a
     * soft-deleted one; queryById and getAllUsableData hide only "deleting".
     */
    public final static String STATE = "state";
    public final static String STATE_ADD = "adding";
    public final static String STATE_DELETE = "deleting";

    /**
     * Field names inside the JSON cache key built by parse(UserDataKey).
     */
    private final static String JSON_VIDEO_ID = "v";
    private final static String JSON_CP_ID = "c";

    /**
     * One DataCollection per type string, created on first use by getCollectionByType and shared
     * by every provider instance and the static helpers.
     */
    private static Map<String, DataCollection> collections = new HashMap<>();

    /**
     * Registers a new instance with the data service under TARGET_NAME.
     */
    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 11, new UserPrivateDataProvider());
    }

    @Override
    public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        XulClauseInfo.Conditions condition = clauseInfo.getCondition(DK_TYPE);
        final String filterType = clauseInfo.getConditionValue(DK_FILTER);
        if (condition == null) {
            //need type
            throw new XulDataException("type is required");
        }
        if (!condition.test(DKV_TYPE_HISTORY)
                && !condition.test(DKV_TYPE_FAVORITES)
                && !condition.test(DKV_TYPE_PLAYLIST)) {
            //type unknown
            throw new XulDataException("this type is not support");
        }
        final DataCollection collection = getCollectionByType(condition.getValue());
        if (collection == null) {
            throw new XulDataException("this type is not support");
        }

        return new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                // Without an id the whole collection is listed across all cps, newest first. With
                // an id, cp_id picks the record; a null cp_id is formatted as the text null,
                // giving a key such as {"v":"123","c":"null"}.
                String id = clauseInfo.getConditionValue(WHERE_ID);
                String cpId = clauseInfo.getConditionValue(WHERE_CP_ID);

                XulDataNode resultNode = null;
                if (id == null) {
                    resultNode = query(collection);
                } else {
                    DataModelUtils.MediaId mediaId = getMediaId(id);
                    if (mediaId == null || !mediaId.isValid()) {
                        throw new XulDataException("id is not support!");
                    }
                    // With filter "index" only the sub_index node whose idx matches the id's
                    // sub-index is returned. Otherwise the whole record stored under the video id
                    // and the cp is returned.
                    if ("index".equals(filterType)) {
                        resultNode = queryByMediaId(collection, mediaId, cpId);
                    } else {
                        resultNode = queryById(collection, mediaId.videoId, cpId);
                    }
                }
                // A null result node is delivered as is when nothing matches.
                ctx.deliverResult(callback, clauseInfo.getClause(), resultNode);
                return true;
            }
        };
    }

    /**
     * Builds a list node of clones of every record not marked deleting, sorted by modified_time
     * descending, with a size attribute equal to the number of children.
     */
    private static XulDataNode query(DataCollection collection) throws XulDataException {
        if (collection == null) {
            throw new XulDataException("query param is error");
        }
        final XulDataNode list = XulDataNode.obtainDataNode("list");
        final List<XulDataNode> nodeList = collection.getAllUsableData();

        Iterator<XulDataNode> iterator = nodeList.iterator();

        // Newest first because rhs is compared with lhs: times 200 and 100 order 200 before 100. A
        // missing or non-numeric time makes Long.valueOf throw, and that pair compares as equal.
        Collections.sort(nodeList, new Comparator<XulDataNode>() {
            @Override
            public int compare(XulDataNode lhs, XulDataNode rhs) {
                String lModifyTime = lhs.getAttributeValue(PARAM_MODIFY_TIME);
                String rModifyTime = rhs.getAttributeValue(PARAM_MODIFY_TIME);
                int compareTo = 0;
                try {
                    Long lTime = Long.valueOf(lModifyTime);
                    Long rTime = Long.valueOf(rModifyTime);
                    compareTo = rTime.compareTo(lTime);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return compareTo;
            }
        });
        for (XulDataNode node : nodeList) {
            list.appendChild(node);
        }
        list.setAttribute("size", list.size());

        return list;
    }

    /**
     * Returns the cached record for the video and cp, or null when it is absent or soft-deleted; a
     * null collection or empty video id is an error.
     */
    private static XulDataNode queryById(DataCollection collection, String videoId, String cpId) throws XulDataException {
        if ((collection == null)
                || (TextUtils.isEmpty(videoId))) {
            throw new XulDataException("queryById param is error");
        }
        UserDataKey uesrDataKey = new UserDataKey(videoId, cpId);
        String key = parse(uesrDataKey);

        XulDataNode dataNode = collection.getData(key);
        if (dataNode != null && STATE_DELETE.equals(dataNode.getAttributeValue(STATE))) {
            return null;
        }
        return dataNode;
    }

    /**
     * Scans the children of the record for the video and cp for the first one whose idx child
     * equals the media id's sub-index; playlist records built by addPlayList have this shape. An
     * empty sub-index or missing record gives null.
     */
    private static XulDataNode queryByMediaId(DataCollection collection, DataModelUtils.MediaId mediaId, String cpId) throws XulDataException {
        if ((collection == null)
                || (TextUtils.isEmpty(mediaId.videoId))
                ) {
            throw new XulDataException("queryById param is error");
        }
        UserDataKey uesrDataKey = new UserDataKey(mediaId.videoId, cpId);
        String key = parse(uesrDataKey);

        String index = mediaId.subIndex;
        if (TextUtils.isEmpty(index)) {
            XulLog.e("allen", "queryByMediaId index is empty");
            return null;
        }
        XulDataNode dataNode = collection.getData(key);
        if (dataNode == null) {
            return null;
        }
        XulDataNode subIndexNode = dataNode.getFirstChild();
        while (subIndexNode != null) {
            if (subIndexNode != null) {
                String idx = subIndexNode.getChildNodeValue("idx");
                if (index.equals(idx)) {
                    return subIndexNode;
                }
            }
            subIndexNode = subIndexNode.getNext();
        }

        return null;
    }

    @Override
    public XulDataOperation execDeleteClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        XulClauseInfo.Conditions condition = clauseInfo.getCondition(DK_TYPE);
        if (condition == null) {
            //need type
            throw new XulDataException("type is required");
        }
        if (!condition.test(DKV_TYPE_HISTORY)
                && !condition.test(DKV_TYPE_FAVORITES)
                ) {
            //type unknown
            throw new XulDataException("this type is not support");
        }
        final DataCollection collection = getCollectionByType(condition.getValue());
        if (collection == null) {
            throw new XulDataException("this type is not support");
        }

        return new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                List<XulDataNode> deleteList;
                String id = clauseInfo.getConditionValue(WHERE_ID);
                // The id is either the word clear, which removes every record of the cp, or a
                // media id reduced to its video id, so the one record kept for that video and cp
                // is removed whatever episode the id names.
                if (TextUtils.isEmpty(id)) {
                    throw new XulDataException("id is required!");
                }
                XulLog.d(TAG, "execDeleteClause:id:" + id);
                if (!CLEAR_ID.equals(id)) {
                    DataModelUtils.MediaId mediaId = getMediaId(id);
                    if (mediaId == null || !mediaId.isValid()) {
                        throw new XulDataException("id is required!");
                    }
                    id = mediaId.videoId;
                }
                String cpId = clauseInfo.getConditionValue(WHERE_CP_ID);
                // cp_id is mandatory here, unlike in the query, because both the single key and
                // the clear filter need it.
                if (TextUtils.isEmpty(cpId)) {
                    throw new XulDataException("cpId is required!");
                }

                XulLog.d(TAG, "execDeleteClause:id:" + id + ";" + "cpId:" + cpId + ";" + "type:" + collection.getAllData());

                if (CLEAR_ID.equals(id)) {
                    deleteList = clear(collection, cpId);
                } else {
                    String key = parse(new UserDataKey(id, cpId));
                    deleteList = new ArrayList<>();
                    XulDataNode xulDataNode = collection.deleteData(key);
                    if (xulDataNode != null) {
                        deleteList.add(xulDataNode);
                    }
                }
                // The result lists the soft-deleted clones with a size attribute, 0 when nothing
                // matched, which also covers clear returning null.
                final XulDataNode resultDataNode = XulDataNode.obtainDataNode("list");
                if (deleteList == null || deleteList.size() == 0) {
                    resultDataNode.setAttribute("size", 0);
                } else {
                    for (XulDataNode dataNode : deleteList) {
                        resultDataNode.appendChild(dataNode);
                    }
                    resultDataNode.setAttribute("size", deleteList.size());
                }
                ctx.deliverResult(callback, clauseInfo.getClause(), resultDataNode);
                // Sync and the delete message come after delivery and only when at least one
                // record was deleted.
                if (deleteList != null && deleteList.size() > 0) {
                    UserPrivateDataSyncHelper.getInstance().notifySync();
                    XulMessageCenter.buildMessage()
                            .setTag(CommonMessage.EVENT_RECORD_CHANGE)
                            .setData(new Object[]{condition.getValue(), "delete", resultDataNode})
                            .post();
                }
                return true;
            }
        };
    }

    /**
     * Soft-deletes every usable item of the cp in the collection and returns the deleted nodes;
     * the app's own default_cp_id (the history page) empties the whole type. Returns null when
     * cpId or collection is null; the caller treats null like an empty list.
     */
    private List<XulDataNode> clear(DataCollection collection, String cpId) throws XulDataException {
        List<XulDataNode> deleteList = null;
        if (cpId != null && collection != null) {
            XulDataNode dataNode = query(collection);
            XulDataNode itemNode = dataNode.getFirstChild();
            deleteList = new ArrayList<>();
            while (itemNode != null) {
                // Items come from query, so they are clones that already exclude deleting records,
                // and the cache entry is addressed by each item's own cache_key attribute. Each
                // item is expected to carry a cp_info child.
                if (DEFAULT_CP_ID.equals(cpId) || cpId.equals(itemNode.getChildNode(CP_INFO).getAttributeValue(CP_ID))) {
                    deleteList.add(itemNode);
                    collection.deleteData(itemNode.getAttributeValue(ATTR_KEY));
                }
                itemNode = itemNode.getNext();
            }
        }

        return deleteList;
    }


    @Override
    public XulDataOperation execInsertClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        XulClauseInfo.Conditions condition = clauseInfo.getCondition(DK_TYPE);
        if (condition == null) {
            //need type
            throw new XulDataException("type is required");
        }
        if (!condition.test(DKV_TYPE_HISTORY)
                && !condition.test(DKV_TYPE_FAVORITES)) {
            //type unknown
            throw new XulDataException("this type is not support");
        }
        final DataCollection collection = getCollectionByType(condition.getValue());
        if (collection == null) {
            throw new XulDataException("this type is not support");
        }

        return new XulDataOperation() {

            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                String id = clauseInfo.getConditionValue(WHERE_ID);
                if (TextUtils.isEmpty(id)) {
                    throw new XulDataException("id is required!");
                }
                String categoryid = clauseInfo.getConditionValue("categoryid");

                DataModelUtils.MediaId mediaId = getMediaId(id);
                if (mediaId == null || !mediaId.isValid()) {
                    throw new XulDataException("id is required!");
                }
                // cp_info must be exactly two strings, cp id then cp data; only the cp id is
                // checked for emptiness.
                String[] cpInfo = clauseInfo.getDataItemStrings(CP_INFO);
                if (cpInfo == null || cpInfo.length != 2) {
                    throw new XulDataException("cp_info is required");
                }

                String cpId = cpInfo[0];
                if (TextUtils.isEmpty(cpId)) {
                    throw new XulDataException("cpId is required");
                }
                String cpData = cpInfo[1];

                Object obj = clauseInfo.getDataItemByType(XulDataNode.class);
                if (obj == null || !(obj instanceof XulDataNode)) {
                    throw new XulDataException("value must be a XulDataNode");
                }
                XulLog.d(TAG, "execInsertClause:id:" + id + ";" + "cpId:" + cpId + ";"
                        + "cpData:" + cpData + ";" + "obj:" + obj + ";" + "type:" + collection.getAllData());
                XulDataNode dataNode = (XulDataNode) obj;
                dataNode = dataNode.makeClone();

                // Uses the video id without its sub-index: two episodes of video 123 for cp1 both
                // map to {"v":"123","c":"cp1"}.
                String key = parse(new UserDataKey(mediaId.videoId, cpId));

                // The key is built from the video id and the cp, so inserting another episode of
                // the same video replaces that cp's earlier record of that type.
                XulDataNode saveNote = packageData(clauseInfo, condition, id, key, dataNode);

                // Appended after packageData, which skips top-level cp_id and cp_data children, so
                // the stored record carries cp details in this node, which addPlayList later
                // copies.
                XulDataNode cpInfoNode = createCpInfo(cpId, cpData);

                saveNote.appendChild(cpInfoNode);

                // A non-empty categoryid replaces the value of an existing category child or adds
                // one.
                if (!TextUtils.isEmpty(categoryid)) {
                    XulDataNode categoryNode = saveNote.getChildNode("category");
                    if (categoryNode == null) {
                        saveNote.appendChild("category", categoryid);
                    } else {
                        categoryNode.setValue(categoryid);
                    }
                }
                // addData stores a clone, so the node delivered and posted below is not the cached
                // instance.
                collection.addData(key, saveNote);

                ctx.deliverResult(callback, clauseInfo.getClause(), saveNote);
                UserPrivateDataSyncHelper.getInstance().notifySync();


                XulMessageCenter.buildMessage()
                        .setTag(CommonMessage.EVENT_RECORD_CHANGE)
                        .setData(new Object[]{condition.getValue(), "add", saveNote})
                        .post();

                // Runs after the history record is stored and cp_info is appended, since
                // addPlayList reads the record's cache_key, id child, break_point and cp_info. Its
                // message is posted only when the id child parses.
                if (condition.test(DKV_TYPE_HISTORY)) {
                    XulDataNode xulDataNode = addPlayList(saveNote);
                    if (xulDataNode != null) {
                        XulMessageCenter.buildMessage()
                                .setTag(CommonMessage.EVENT_RECORD_CHANGE)
                                .setData(new Object[]{DKV_TYPE_PLAYLIST, "add", xulDataNode})
                                .post();
                    }
                }

                return true;
            }
        };
    }

    /**
     * Builds the stored item: attributes cache_key, type (the name of the submitted node, not the
     * clause type) and modified_time, defaulting to now; for history a break_point built from
     * exactly four strings id, offset, len and quality; then the submitted children except cp_id
     * and cp_data; then a record id child or state adding; last an id child holding the full
     * clause id.
     */
    private XulDataNode packageData(final XulClauseInfo clauseInfo, XulClauseInfo.Conditions condition, String id, String key, XulDataNode dataNode) throws XulDataException {
        XulDataNode resultNode = XulDataNode.obtainDataNode("item");
        String type = dataNode.getName();
        resultNode.setAttribute(ATTR_KEY, key);
        resultNode.setAttribute("type", type);
        String modifiedTime = dataNode.getAttributeValue(PARAM_MODIFY_TIME);
        if (TextUtils.isEmpty(modifiedTime)) {
            modifiedTime = String.valueOf(XulTime.currentTimeMillis());
        }
        resultNode.setAttribute(PARAM_MODIFY_TIME, modifiedTime);
        if (condition.test(DKV_TYPE_HISTORY)) {
            String[] breakPointInfo = clauseInfo.getDataItemStrings(DK_BREAK_POINT);
            if (breakPointInfo == null || breakPointInfo.length != 4) {
                throw new XulDataException("missing break-point or break-point is error");
            }
            XulDataNode breakPoint = XulDataNode.obtainDataNode(DK_BREAK_POINT);
            breakPoint.setAttribute("id", breakPointInfo[0]);
            breakPoint.setAttribute("offset", breakPointInfo[1]);
            breakPoint.setAttribute("len", breakPointInfo[2]);
            breakPoint.setAttribute("quality", breakPointInfo[3]);
            resultNode.appendChild(breakPoint);
        }

        // appendChild may move the child out of dataNode, so the next sibling is read before the
        // append. This is one reason the caller passes a clone.
        for (XulDataNode childNode = dataNode.getFirstChild(), next; childNode != null; childNode = next) {
            next = childNode.getNext();
            String childName = childNode.getName();
            if (childName != null && (!CP_ID.equals(childName) && !CP_DATA.equals(childName))) {
                resultNode.appendChild(childNode);
            }
        }
        String recordId = clauseInfo.getDataItemString(DK_RECORD_ID);
        if (TextUtils.isEmpty(recordId)) {
            resultNode.setAttribute(STATE, STATE_ADD);
        } else {
            resultNode.appendChild(DK_RECORD_ID, recordId);
        }
        // An id child copied from the submitted node is replaced so the id child holds the clause
        // id, sub-index included, which addPlayList later parses.
        XulDataNode idDataNode = resultNode.getChildNode(WHERE_ID);
        if (idDataNode != null) {
            resultNode.removeChild(idDataNode);
        }
        resultNode.appendChild("id", id);

        return resultNode;
    }

    /**
     * Maps history, favorites and playlist to their cache domain ids and returns the shared
     * DataCollection for the type, creating it on first use; any other or null type returns null,
     * with -999 marking no match. Playlist uses domain flag 262144 instead of 131072.
     */
    public static DataCollection getCollectionByType(String type) {
        int domainId = -999;
        int domainFlag = 131072;
        if (type != null) {
            if (DKV_TYPE_HISTORY.equals(type)) {
                domainId = CommonCacheId.CACHE_ID_USER_HISTORY_BASE;
            } else if (DKV_TYPE_FAVORITES.equals(type)) {
                domainId = CommonCacheId.CACHE_ID_USER_FAVORITES_BASE;
            } else if (DKV_TYPE_PLAYLIST.equals(type)) {
                domainId = CommonCacheId.CACHE_ID_USER_PLAYLIST_BASE;
                domainFlag = 262144;
            }

            if (domainId != -999) {
                DataCollection collection = collections.get(type);
                if (collection == null) {
                    collection = new DataCollection(domainId, domainFlag);
                    collections.put(type, collection);
                }
                return collection;
            }
        }

        return null;
    }

    /**
     * Keeps one playlist record per video and cp under the history record's cache_key, with one
     * sub_index child per episode. A sub_index with the same idx is removed and a new one
     * appended, so the latest inserted episode ends up last. Returns a clone of the stored node,
     * or null when the id child does not parse.
     */
    private XulDataNode addPlayList(XulDataNode dataNode) {
        XulDataNode result = null;
        DataModelUtils.MediaId mediaId = getMediaId(dataNode);
        if (mediaId == null || !mediaId.isValid()) {
            return result;
        }
        DataCollection dataCollection = getCollectionByType(DKV_TYPE_PLAYLIST);
        if (dataCollection == null) {
            return result;
        }
        String key = dataNode.getAttributeValue(ATTR_KEY);
        XulDataNode cacheDataNode = dataCollection.getData(key);
        // First episode of this video for the cp: a new playlist node is started whose id
        // attribute holds only the video id.
        if (cacheDataNode == null) {
            cacheDataNode = XulDataNode.obtainDataNode("playlist");
            cacheDataNode.setAttribute("id", mediaId.videoId);
        }

        XulDataNode subIndexNode = null;

        XulDataNode midSubIndexNode = cacheDataNode.getFirstChild();
        while (midSubIndexNode != null) {
            String subIndexStr = midSubIndexNode.getChildNodeValue("idx");
            if (subIndexStr != null && subIndexStr.equals(mediaId.subIndex)) {
                subIndexNode = midSubIndexNode;
                break;
            }
            midSubIndexNode = midSubIndexNode.getNext();
        }
        if (subIndexNode != null) {
            cacheDataNode.removeChild(subIndexNode);
        }

        subIndexNode = cacheDataNode.appendChild("sub_index");
        subIndexNode.appendChild("idx", mediaId.subIndex);
        XulDataNode breakPoint = dataNode.getChildNode(DK_BREAK_POINT);
        // Without a break_point the entry gets one with four empty attributes, so every sub_index
        // carries a break_point of the same shape.
        if (breakPoint == null) {
            breakPoint = XulDataNode.obtainDataNode(DK_BREAK_POINT);
            breakPoint.setAttribute("id", "");
            breakPoint.setAttribute("offset", "");
            breakPoint.setAttribute("len", "");
            breakPoint.setAttribute("quality", "");
        }
        XulLog.d(TAG, "addPlayList:" + mediaId.videoId + ";" + breakPoint.getAttributeValue("id") + ";" +
                breakPoint.getAttributeValue("offset") + ";" + breakPoint.getAttributeValue("len") + ";" +
                breakPoint.getAttributeValue("quality"));
        subIndexNode.appendChild(breakPoint.makeClone());
        // Needs the record to carry cp_info, which execInsertClause appends before calling this.
        subIndexNode.appendChild(dataNode.getChildNode(CP_INFO).makeClone());

        // Playlist nodes carry no modified_time, so in query every pair compares as equal and the
        // stable sort keeps the cache's order.
        dataCollection.addData(key, cacheDataNode);


        XulLog.d(TAG, "addPlayList:key:" + key + ";value:" + cacheDataNode);
        XulDataNode resultNode = cacheDataNode.makeClone();

        return resultNode;
    }

    private DataModelUtils.MediaId getMediaId(XulDataNode dataNode) {

        // Reads the id child that packageData writes, which still holds the episode sub-index.
        String mediaId = dataNode.getChildNodeValue("id");

        return getMediaId(mediaId);
    }

    /**
     * Returns a parsed media id only when it is valid; invalid ids and exceptions from parsing,
     * which are logged, give null.
     */
    private static DataModelUtils.MediaId getMediaId(String idStr) {
        DataModelUtils.MediaId mediaId = null;
        try {
            mediaId = DataModelUtils.parseMediaId(idStr);
            if (mediaId == null || !mediaId.isValid()) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            mediaId = null;
        }

        return mediaId;
    }

    /**
     * Reverses parse(UserDataKey): reads v and c, with optString turning a missing field into an
     * empty string, and returns null when the text is not JSON or has no video id.
     */
    private static UserDataKey parse(String key) {
        JSONObject json;
        UserDataKey userDataKey = null;
        try {
            json = new JSONObject(key);
            userDataKey = new UserDataKey(json.optString(JSON_VIDEO_ID), json.optString(JSON_CP_ID));
            if (userDataKey == null || !userDataKey.isValid()) {
                userDataKey = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return userDataKey;
    }

    /**
     * Builds a key such as {"v":"123","c":"cp1"} for video id 123 of cp cp1. The ids are not
     * escaped, so a quote inside them would produce malformed JSON, although it is still used as
     * an opaque key. Returns null for an empty video id.
     */
    private static String parse(UserDataKey key) {
        return (key != null && key.isValid()) ?
                String.format("{\"%s\":\"%s\",\"%s\":\"%s\"}",
                        JSON_VIDEO_ID, key.videoId, JSON_CP_ID, key.cpId) : null;
    }

    /**
     * Builds the cp_info node with cp_id and cp_data attributes, the shape that clear,
     * getRecordByTypeAndCp and addPlayList read.
     */
    public static XulDataNode createCpInfo(String cpId, String cpData) {
        XulDataNode cpNode = XulDataNode.obtainDataNode(CP_INFO);
        cpNode.setAttribute(CP_ID, cpId);
        cpNode.setAttribute(CP_DATA, cpData);

        return cpNode;
    }

    /**
     * Lookup for history or favorites of one cp only; errors are swallowed and yield null. An
     * empty id returns the cp's sorted list, and otherwise the whole record for the id's video.
     */
    public static XulDataNode getRecordByTypeAndCp(String type, String cpId, String id) {
        XulDataNode resultNode = null;
        if (DKV_TYPE_HISTORY.equals(type) || DKV_TYPE_FAVORITES.equals(type)) {
            DataCollection collection = getCollectionByType(type);
            if (collection != null) {
                if (TextUtils.isEmpty(id)) {
                    try {
                        resultNode = query(collection);
                        for (XulDataNode item = resultNode.getFirstChild(), next; item != null; item = next) {
                            next = item.getNext();
                            // Filters the sorted list in place, taking next first because
                            // removeChild unlinks the item; cpId must not be null.
                            if (!cpId.equals(item.getChildNode(CP_INFO).getAttributeValue(CP_ID))) {
                                resultNode.removeChild(item);
                            }
                        }
                    } catch (XulDataException e) {
                    }
                } else {
                    DataModelUtils.MediaId mediaId = getMediaId(id);
                    if (mediaId == null || !mediaId.isValid()) {
                        return resultNode;
                    }
                    try {
                        resultNode = queryById(collection, mediaId.videoId, cpId);
                        // The key already includes the cp, and this also compares the stored
                        // cp_info attribute with cpId before returning the record.
                        if (resultNode != null && !cpId.equals(resultNode.getChildNode(CP_INFO).getAttributeValue(CP_ID))) {
                            resultNode = null;
                        }
                    } catch (XulDataException e) {
                    }
                }
            }
        }

        return resultNode;
    }


    /**
     * Video and cp pair behind a cache key; valid whenever the video id is non-empty, even with a
     * null cp id.
     */
    private static class UserDataKey {
        String videoId;
        String cpId;

        public UserDataKey(String videoId, String cpId) {
            this.videoId = videoId;
            this.cpId = cpId;
        }

        public boolean isValid() {
            return !TextUtils.isEmpty(videoId);
        }
    }

    /**
     * Wraps one cache domain with a lifetime of Integer.MAX_VALUE and a memory count of 50; list
     * reads and all writes work on clones of the nodes.
     */
    public static class DataCollection {
        private static final String TAG = "UserPrivateDataProvider.DataCollection";
        XulCacheDomain _cacheDomain;

        public DataCollection(int domainId, int domainFlag) {
            _cacheDomain = XulCacheCenter.buildCacheDomain(domainId)
                    .setDomainFlags(domainFlag)
                    .setLifeTime(Integer.MAX_VALUE)
                    .setMaxMemoryCount(50)
                    .build();
        }

        /**
         * Clones of each record whose state is not deleting, in the order the cache domain returns
         * them.
         */
        public List<XulDataNode> getAllUsableData() {
            List<XulDataNode> resultList = new ArrayList<>();
            Collection<XulCacheModel> allCaches = _cacheDomain.getAllCaches();
            XulLog.d(TAG, "======get cache begin======");
            for (XulCacheModel m : allCaches) {
                String key = m.getKey();
                XulLog.d(TAG, "======cacheKey:" + key + "======");
                XulDataNode val = (XulDataNode) _cacheDomain.getAsObject(m);
                if (val != null) {
                    XulLog.d(TAG, "======cacheKey real:" + val.getAttributeValue(ATTR_KEY) + "======");
                    String state = val.getAttributeValue(STATE);
                    if (state != null && STATE_DELETE.equals(state)) {
                        continue;
                    }
                    resultList.add(val.makeClone());
                }
            }
            XulLog.d(TAG, "======get cache end======");

            return resultList;
        }

        /**
         * Like getAllUsableData but also includes soft-deleted records.
         */
        public List<XulDataNode> getAllData() {
            Collection<XulCacheModel> allCaches = _cacheDomain.getAllCaches();
            List<XulDataNode> resultList = new ArrayList<>();
            for (XulCacheModel m : allCaches) {
                XulDataNode val = (XulDataNode) _cacheDomain.getAsObject(m);
                if (val != null) {
                    resultList.add(val.makeClone());
                }
            }

            return resultList;
        }

        /**
         * Stores a clone, so later edits the caller makes to dataItem do not change the stored
         * node.
         */
        public void addData(String key, XulDataNode dataItem) {
            XulDataNode xulDataNode = dataItem.makeClone();
            _cacheDomain.put(key, xulDataNode);

        }

        /**
         * Soft delete: the record stays under the same key, rewritten as a clone with state
         * deleting, and that clone is returned; a key without an entry gives null.
         */
        public XulDataNode deleteData(String key) {
            XulDataNode xulDataNode = (XulDataNode) _cacheDomain.getAsObject(key);
            if (xulDataNode == null) {
                return null;
            }
            xulDataNode = xulDataNode.makeClone();
            xulDataNode.setAttribute(STATE, STATE_DELETE);
            _cacheDomain.put(key, xulDataNode);
            XulLog.d(TAG, "deleteData success!key:" + key);

            return xulDataNode;
        }

        /**
         * Returns the cached object as is, soft-deleted records included; queryById checks the
         * state itself.
         */
        public XulDataNode getData(String key) {
            Object o = _cacheDomain.getAsObject(key);
            return (XulDataNode) o;
        }

        /**
         * Unlike deleteData, this and deleteDataCache remove entries outright; failures are only
         * logged.
         */
        public void clearDataCache() {
            try {
                _cacheDomain.clear();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public void deleteDataCache(String key) {
            try {
                _cacheDomain.remove(key);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }
}
