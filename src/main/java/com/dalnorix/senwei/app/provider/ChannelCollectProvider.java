/*
 * Routes query, insert and delete clauses for a user's channel lists to one operator per list
 * type. Each list type is backed by a persistent cache domain. The provider checks the type and
 * key conditions and picks an operator for the type. It turns a media-id key into its video id and
 * returns a deferred operation that runs the operator against that type's shared DataCollection.
 * One DataCollection per type string is kept in a static map, so every provider instance reads and
 * writes the same cache domains. Nodes are cloned whenever they enter or leave a collection.
 */
package com.dalnorix.senwei.app.provider;

import android.text.TextUtils;

import com.dalnorix.senwei.app.CommonCacheId;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.xul.Utils.XulQuery;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelCollectProvider extends TestProvider {
    public static final String TARGET_NAME = DP_CHANNEL_COLLECT;

    /**
     * Keyed by type string and filled lazily by getCollectionByType, so each type gets at most one
     * DataCollection for the life of the process.
     */
    private static Map<String, DataCollection> collections = new HashMap<String, DataCollection>();

    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 11, new ChannelCollectProvider());
    }

    /**
     * Returns null when the clause fails check, the type has no operator, or a non-"allValues" key
     * is not a valid media id. The query itself runs only when the returned operation's exec is
     * called.
     */
    @Override
    public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        XulDataOperation o = null;
        if (check(clauseInfo)) {
            String dkType = clauseInfo.getCondition(DK_TYPE).getValue();
            final OperatorIface operator = createOperator(dkType);
            if (operator != null) {
                final DataCollection collection = getCollectionByType(dkType);
                String key = clauseInfo.getCondition(DK_KEY).getValue();
                // "allValues" is passed through unchanged so the operator can return the whole
                // list. Any other key is reduced to the video id of its parsed media id, which is
                // the key entries are stored under.
                if (!"allValues".equals(key)) {
                    final DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(key);
                    if (!mediaId.isValid()) {
                        return o;
                    }
                    key = mediaId.videoId;
                }
                final String queryKey = key;
                o = new XulDataOperation() {
                    @Override
                    public boolean exec(XulDataCallback callback) throws XulDataException {
                        XulDataNode dataNode = operator.query(collection, queryKey, clauseInfo);
                        ctx.deliverResult(callback, clauseInfo.getClause(), dataNode);
                        return true;
                    }
                };
            }
        }
        return o;
    }

    /**
     * Works like the query path, except the pass-through key is "all", which the base operator's
     * del turns into clearing the whole collection. The result delivered is always null.
     */
    @Override
    public XulDataOperation execDeleteClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        XulDataOperation o = null;
        if (check(clauseInfo)) {
            String dkType = clauseInfo.getCondition(DK_TYPE).getValue();
            final OperatorIface operator = createOperator(dkType);
            if (operator != null) {
                final DataCollection collection = getCollectionByType(dkType);
                String key = clauseInfo.getCondition(DK_KEY).getValue();
                if (!"all".equals(key)) {
                    final DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(key);
                    if (!mediaId.isValid()) {
                        return o;
                    }
                    key = mediaId.videoId;
                }
                final String queryKey = key;
                o = new XulDataOperation() {
                    @Override
                    public boolean exec(XulDataCallback callback) throws XulDataException {
                        operator.del(collection, queryKey, clauseInfo);
                        ctx.deliverResult(callback, clauseInfo.getClause(), null);
                        return true;
                    }
                };
            }
        }
        return o;
    }

    /**
     * Unlike query and delete, there is no pass-through key here: the key must always parse to a
     * valid media id. The clause must also carry a XulDataNode data item, otherwise null is
     * returned.
     */
    @Override
    public XulDataOperation execInsertClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        XulDataOperation o = null;
        if (check(clauseInfo)) {
            String dkType = clauseInfo.getCondition(DK_TYPE).getValue();
            final OperatorIface operator = createOperator(dkType);
            if (operator != null) {
                final DataCollection collection = getCollectionByType(dkType);
                String key = clauseInfo.getCondition(DK_KEY).getValue();
                final DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(key);
                if (!mediaId.isValid()) {
                    return o;
                }
                key = mediaId.videoId;
                final Object dataItem = clauseInfo.getDataItemByType(XulDataNode.class);
                if (dataItem != null && dataItem instanceof XulDataNode) {
                    final String queryKey = key;
                    final XulDataNode queryValue = ((XulDataNode) dataItem);
                    o = new XulDataOperation() {
                        @Override
                        public boolean exec(XulDataCallback callback) throws XulDataException {
                            // Delivers the inserted node on success and null when the operator
                            // refuses the add. The message is posted only on success and carries a
                            // clone of the node.
                            boolean success = operator.add(collection, queryKey, queryValue, clauseInfo);
                            if (success) {
                                XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ADD_CHANNEL_OFTEN).setData(queryValue.makeClone()).post();
                            }
                            ctx.deliverResult(callback, clauseInfo.getClause(), success ? queryValue : null);
                            return true;
                        }
                    };
                }
            }
        }
        return o;
    }

    /**
     * Accepts only the collect and often types, and only when a non-empty key condition is
     * present. Any other type, a missing key or an empty key makes the exec methods return a null
     * operation.
     */
    private boolean check(XulClauseInfo clauseInfo) {
        XulClauseInfo.Conditions condition = clauseInfo.getCondition(DK_TYPE);
        if (condition.test(DKV_TYPE_CHANNEL_COLLECT) || condition.test(DKV_TYPE_CHANNEL_OFTEN)) {
            DataCollection collection = getCollectionByType(condition.getValue());
            if (collection != null) {
                XulClauseInfo.Conditions keyCondition = clauseInfo.getCondition(DK_KEY);
                if (keyCondition == null) {
                    return false;
                }
                String key = keyCondition.getValue();
                if (TextUtils.isEmpty(key)) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the three known type strings to their cache ids. Any other value, and null, yields null
     * without creating anything. -999 only marks "no match" inside this method.
     */
    public static DataCollection getCollectionByType(String type) {
        if (type == null) {
            return null;
        }
        int domainId = -999;
        if (DKV_TYPE_CHANNEL_COLLECT.equals(type)) {
            domainId = CommonCacheId.CACHE_ID_USER_CHANNEL_COLLECT;
        } else if (DKV_TYPE_CHANNEL_OFTEN.equals(type)) {
            domainId = CommonCacheId.CACHE_ID_USER_CHANNEL_OFTEN;
        } else if (DKV_TYPE_CHANNEL_BOOKED.equals(type)) {
            domainId = CommonCacheId.CACHE_ID_USER_CHANNEL_BOOKED;
        }

        if (domainId != -999) {
            DataCollection dataCollection = collections.get(type);
            if (dataCollection == null) {
                dataCollection = new DataCollection(domainId);
                collections.put(type, dataCollection);
            }
            return dataCollection;
        }
        return null;
    }

    /**
     * Implemented once per list type. Each exec method creates a fresh operator, so operators hold
     * no state between calls apart from the compiled queries in the booked one.
     */
    private interface OperatorIface {
        XulDataNode query(DataCollection collection, String key, XulClauseInfo clauseInfo);

        boolean add(DataCollection collection, String key, XulDataNode value, XulClauseInfo clauseInfo);

        void del(DataCollection collection, String key, XulClauseInfo clauseInfo);

        int getMessageTag();
    }

    /**
     * Default delete: "all" empties the whole cache domain, and any other key removes just that
     * entry.
     */
    private abstract class BaseOperator implements OperatorIface {
        @Override
        public void del(DataCollection collection, String key, XulClauseInfo clauseInfo) {
            if ("all".equals(key)) {
                collection.clear();
            } else {
                collection.del(key);
            }
        }

        /**
         * Reads the value of the tag whose type attribute is "channel" under the node's tags
         * element. The collect list uses it as the sort key.
         */
        protected String queryChannelNumberByNode(XulDataNode channelNode) {
            XulQuery.XulQueryContext queryMediaChannel = XulQuery.compile("tags", "tag", "[type=channel]");
            return queryMediaChannel.selectValue(channelNode);
        }
    }

    private class ChannelCollectOperatorImpl extends BaseOperator {
        @Override
        public XulDataNode query(DataCollection collection, String key, XulClauseInfo clauseInfo) {
            if ("allValues".equals(key)) {
                List<XulDataNode> allValues = collection.getAllValues();
                Collections.sort(allValues, new Comparator<XulDataNode>() {
                    @Override
                    public int compare(XulDataNode lhs, XulDataNode rhs) {
                        Integer lhs_num = XulUtils.tryParseInt(ChannelCollectOperatorImpl.this.queryChannelNumberByNode(lhs));
                        Integer rhs_num = XulUtils.tryParseInt(ChannelCollectOperatorImpl.this.queryChannelNumberByNode(rhs));
                        return lhs_num.compareTo(rhs_num);
                    }
                });
                XulDataNode node = XulDataNode.obtainDataNode("list");
                for (XulDataNode itemNode : allValues) {
                    node.appendChild(itemNode);
                }
                return node;
            }
            return collection.get(key);
        }

        @Override
        public boolean add(DataCollection collection, String key, XulDataNode value, XulClauseInfo clauseInfo) {
            // Overwrites any existing entry for the key, so adding the same channel twice keeps
            // one entry. It always reports success.
            collection.add(key, value);
            return true;
        }

        @Override
        public int getMessageTag() {
            return CommonMessage.EVENT_ADD_CHANNEL_COLLECT;
        }
    }

    private class ChannelOftenOperatorImpl extends BaseOperator {
        @Override
        public XulDataNode query(DataCollection collection, String key, XulClauseInfo clauseInfo) {
            if ("allValues".equals(key)) {
                int size = XulUtils.tryParseInt(clauseInfo.getConditionValue("size"));
                List<XulDataNode> allValues = collection.getAllValues();
                List<XulDataNode> list = new ArrayList<XulDataNode>();
                for (XulDataNode value : allValues) {
                    XulDataNode item = value.getChildNode("item");
                    XulDataNode history = value.getChildNode("history");
                    if (item != null) {
                        // appendChild changes the clone that getAllValues returned, not the cached
                        // node. Entries with no item child are skipped.
                        item.appendChild("play_len", history == null ? String.valueOf(0) : history.getAttributeValue("play_len"));
                        list.add(item.makeClone());
                    }
                }
                Collections.sort(list, new Comparator<XulDataNode>() {
                    @Override
                    public int compare(XulDataNode lhs, XulDataNode rhs) {
                        Long lhs_len = XulUtils.tryParseLong(lhs.getChildNodeValue("play_len"), 0L);
                        Long rhs_len = XulUtils.tryParseLong(rhs.getChildNodeValue("play_len"), 0L);
                        return rhs_len.compareTo(lhs_len);
                    }
                });
                // A size of 0 means no limit. With 5 stored items, size 3 returns the first 3,
                // size 10 returns all 5, and size 0 returns all 5.
                int i = size == 0 ? list.size() : (size < list.size() ? size : list.size());
                XulDataNode node = XulDataNode.obtainDataNode("list");
                for (int i1 = 0; i1 < i; i1++) {
                    node.appendChild(list.get(i1));
                }
                return node;
            }
            XulDataNode dataNode = collection.get(key);
            return dataNode != null ? dataNode.getChildNode("item") : null;
        }

        /**
         * A channel that is not yet stored is added only when the "valid" condition is non-zero;
         * it defaults to "0". An existing channel is always updated. Its accumulated play time
         * grows by the clause's play_len. For example, a stored history of 300 plus play_len 60
         * becomes 360. The stored node is rebuilt as info{value, history}, replacing the old
         * entry.
         */
        @Override
        public boolean add(DataCollection collection, String key, XulDataNode value, XulClauseInfo clauseInfo) {
            int valid = XulUtils.tryParseInt(clauseInfo.getConditionValue("valid", "0"));

            XulDataNode dataNode = collection.get(key);
            if (dataNode == null && valid == 0) {
                return false;
            }
            XulDataNode history = null;
            if (dataNode != null) {
                history = dataNode.getChildNode("history");
            }
            if (history == null) {
                history = XulDataNode.obtainDataNode("history");
            } else {
                history = history.makeClone();
            }

            long playLen = XulUtils.tryParseLong(clauseInfo.getConditionValue("play_len"), 0L);
            long allPlayLen = XulUtils.tryParseLong(history.getAttributeValue("play_len"), 0L);
            allPlayLen += playLen;
            history.setAttribute("play_len", String.valueOf(allPlayLen));
            XulDataNode saveDataNode = XulDataNode.obtainDataNode("info");
            saveDataNode.appendChild(value);
            saveDataNode.appendChild(history);
            collection.add(key, saveDataNode);
            XulLog.d("commonChannel", "add:" + value.getChildNodeValue("name") +";" + allPlayLen);
            return true;
        }

        @Override
        public int getMessageTag() {
            return CommonMessage.EVENT_ADD_CHANNEL_OFTEN;
        }
    }

    /**
     * Stores one "channel_item" per channel key, holding the channel node and a "playbill_list" of
     * booked playbill nodes. The two compiled queries pick the channel and playbill items out of
     * an inserted node by their item_type attribute.
     */
    private class ChannelOfBookedOperateImp extends BaseOperator {
        private XulQuery.XulQueryContext queryChannel = XulQuery.compile("item", "[item_type=channel]");
        private XulQuery.XulQueryContext queryPlaybill = XulQuery.compile("item", "[item_type=playbill]");

        @Override
        public XulDataNode query(DataCollection collection, String key, XulClauseInfo clauseInfo) {
            if ("allValues".equals(key)) {
                List<XulDataNode> allValues = collection.getAllValues();
                XulDataNode node = XulDataNode.obtainDataNode("list");
                for (int i = 0; allValues != null && i < allValues.size(); i++) {
                    node.appendChild(allValues.get(i));
                }
                return node;
            }
            return collection.get(key);
        }

        /**
         * Refuses the add unless the node holds both a channel item and a playbill item. The new
         * playbill goes first in the list, followed by clones of the playbills already stored for
         * the key. This makes the newest booking the list head.
         */
        @Override
        public boolean add(DataCollection collection, String key, XulDataNode value, XulClauseInfo clauseInfo) {
            XulDataNode channel = queryChannel.select(value);
            XulDataNode playbill = queryPlaybill.select(value);
            if (channel == null || playbill == null) {
                return false;
            }
            XulDataNode save = XulDataNode.obtainDataNode("channel_item");
            save.appendChild(channel);
            {
                XulDataNode playbillList = save.appendChild("playbill_list");
                playbillList.appendChild(playbill);
                XulDataNode dataNode = collection.get(key);
                if (dataNode != null) {
                    XulDataNode oldPlaybillList = dataNode.getChildNode("playbill_list");
                    if (oldPlaybillList != null) {
                        for (XulDataNode item = oldPlaybillList.getFirstChild(); item != null; item = item.getNext()) {
                            playbillList.appendChild(item.makeClone());
                        }
                    }
                }
            }
            collection.add(key, save);
            return true;
        }

        /**
         * Removes only the first playbill whose booked_type matches the clause's "booked_type"
         * condition and whose playback time matches the clause's "time" condition. The time is
         * written as "begin-end"; for example, begin "1900" and end "2000" match the time
         * "1900-2000". If nothing matches, the stored entry is left unchanged.
         */
        @Override
        public void del(DataCollection collection, String key, XulClauseInfo clauseInfo) {
            XulDataNode dataNode = collection.get(key);
            if (dataNode != null) {
                XulDataNode playbillList = dataNode.getChildNode("playbill_list");
                if (playbillList != null) {
                    XulDataNode deleteItem = null;
                    String bookedType = clauseInfo.getConditionValue("booked_type");
                    String time = clauseInfo.getConditionValue("time");
                    for (XulDataNode item = playbillList.getFirstChild(); item != null; item = item.getNext()) {
                        String midBookedType = item.getAttributeValue("booked_type");
                        if (TextUtils.equals(midBookedType, bookedType)) {
                            XulDataNode playbackItem = item.getChildNode("playback", "time");
                            if (playbackItem != null) {
                                String midTime = playbackItem.getAttributeValue("begin") + "-" + playbackItem.getAttributeValue("end");
                                if (TextUtils.equals(midTime, time)) {
                                    deleteItem = item;
                                    break;
                                }
                            }
                        }
                    }
                    if (deleteItem != null) {
                        playbillList.removeChild(deleteItem);
                        // get returned a clone, so the removal changed only this copy. Writing it
                        // back under the same key is what persists the deletion.
                        collection.add(key, dataNode);
                    }
                }
            }
        }

        @Override
        public int getMessageTag() {
            return 0;
        }
    }

    /**
     * Wraps one cache domain, and every get, add and getAllValues copies nodes with makeClone.
     * Callers therefore never hold a node that is shared with the cache, and changes must be
     * written back with add to take effect.
     */
    public static class DataCollection {

        private static final String TAG = "ChannelCollectProvider.DataCollection";
        XulCacheDomain _cacheDomain;

        public DataCollection(int domainId) {
            // The domain is given the largest int lifetime, so entries are kept as long as the
            // cache allows.
            int domainFlag = 262162;
            _cacheDomain = XulCacheCenter.buildCacheDomain(domainId)
                    .setDomainFlags(domainFlag)
                    .setLifeTime(Integer.MAX_VALUE)
                    .build();
        }

        public XulDataNode get(String key) {
            XulDataNode dataNode = (XulDataNode) _cacheDomain.getAsObject(key);
            return dataNode == null ? null : dataNode.makeClone();
        }

        public void add(String key, XulDataNode dataItem) {
            XulDataNode xulDataNode = dataItem.makeClone();
            _cacheDomain.put(key, xulDataNode);
        }

        public void del(String key) {
            _cacheDomain.remove(key);
        }

        public void clear(){
            _cacheDomain.clear();
        }

        /**
         * Returns clones of every cached node in the order the domain yields them. Entries that
         * read back as null are skipped, and an empty domain gives an empty list.
         */
        public List<XulDataNode> getAllValues() {
            Collection<XulCacheModel> allCaches = _cacheDomain.getAllCaches();
            List<XulDataNode> resultList = new ArrayList<XulDataNode>();
            for (XulCacheModel m : allCaches) {
                XulDataNode val = (XulDataNode) _cacheDomain.getAsObject(m);
                if (val != null) {
                    resultList.add(val.makeClone());
                }
            }
            return resultList;
        }
    }

    /**
     * Returns a new operator on each call, or null for any type other than the three known ones.
     */
    private OperatorIface createOperator(String type) {
        if (DKV_TYPE_CHANNEL_COLLECT.equals(type)) {
            return new ChannelCollectOperatorImpl();
        }
        if (DKV_TYPE_CHANNEL_OFTEN.equals(type)) {
            return new ChannelOftenOperatorImpl();
        }
        if (DKV_TYPE_CHANNEL_BOOKED.equals(type)) {
            return new ChannelOfBookedOperateImp();
        }
        return null;
    }
}
