/*
 * Loads and holds the channel catalog, per-channel playbills, a date strip and local favourite,
 * often-watched and booked channel lists, all through asynchronous XulDataService queries.
 * getCategoryChannels starts the three local-list queries and then the catalog query. When the
 * catalog arrives it is stored in categoryChannelData and syncCollectChannelData rebuilds
 * allChannelList and collectChannelList, taking favourites by id from localColletChannelList.
 * Nothing waits for the favourites query, so the sync uses whatever that list holds when the
 * catalog callback runs. Playbills are cached per channel id, and the date strip and playbill
 * queries both take their span from getPlaybillListDayRange, which subclasses may override.
 */
package com.dalnorix.senwei.app.bus;

import android.text.TextUtils;
import android.util.LruCache;
import android.util.Pair;

import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.xul.Utils.XulQuery;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public abstract class PlaybackChannelHelper {
    /**
     * getPlaybillListByChannelID calls it with one argument: the playbill data node, or null on
     * failure.
     */
    public interface Callback {
        void cb(Object... args);
    }

    /**
     * Receives the result of getCategoryChannels; on a null result onGetDataError gets the
     * service's result code and "data is null".
     */
    public interface ChannelDataIface {
        void onGetDataSuccess(XulDataNode data);

        void onGetDataError(int code, String msg);
    }

    /**
     * Equality test used by getIndex in place of equals(), so lists can be matched by chosen
     * fields.
     */
    protected interface MyObjectIface {
        boolean equalsObject(Object lhs, Object rhs);
    }

    /**
     * Equal when both are XulDataNode with the same "id" child value; TextUtils.equals counts two
     * null ids as equal, and null or non-node arguments give false.
     */
    protected static final MyObjectIface channelIface = new MyObjectIface() {
        @Override
        public boolean equalsObject(Object lhs, Object rhs) {
            boolean isEqual = false;
            if (lhs == null || rhs == null || !(lhs instanceof XulDataNode) || !(rhs instanceof XulDataNode)) {
                return false;
            }

            XulDataNode l_node = (XulDataNode) lhs;
            XulDataNode r_node = (XulDataNode) rhs;
            String l_id = l_node.getChildNodeValue("id");
            String r_id = r_node.getChildNodeValue("id");

            isEqual = TextUtils.equals(l_id, r_id);
            return isEqual;
        }
    };

    /**
     * Same rule as channelIface: matching "id" child values on two XulDataNode objects.
     */
    protected static final MyObjectIface categoryIface = new MyObjectIface() {
        @Override
        public boolean equalsObject(Object lhs, Object rhs) {
            boolean isEqual = false;
            if (lhs == null || rhs == null || !(lhs instanceof XulDataNode) || !(rhs instanceof XulDataNode)) {
                return false;
            }

            XulDataNode l_node = (XulDataNode) lhs;
            XulDataNode r_node = (XulDataNode) rhs;
            String l_id = l_node.getChildNodeValue("id");
            String r_id = r_node.getChildNodeValue("id");

            isEqual = TextUtils.equals(l_id, r_id);
            return isEqual;
        }
    };

    /**
     * Requires the same id and the same begin and end attributes on each "time" child; ids "7"
     * with time 100-200 versus 100-300 differ, and a missing time child on either side gives false
     * even when ids match.
     */
    protected static final MyObjectIface playbillIface = new MyObjectIface() {
        @Override
        public boolean equalsObject(Object lhs, Object rhs) {
            boolean isEqual = false;
            if (lhs == null || rhs == null || !(lhs instanceof XulDataNode) || !(rhs instanceof XulDataNode)) {
                return false;
            }

            XulDataNode l_node = (XulDataNode) lhs;
            XulDataNode r_node = (XulDataNode) rhs;
            String l_id = l_node.getChildNodeValue("id");
            String r_id = r_node.getChildNodeValue("id");

            if (!TextUtils.equals(l_id, r_id)) {
                return isEqual;
            }

            XulDataNode l_time = l_node.getChildNode("time");
            XulDataNode r_time = r_node.getChildNode("time");
            if (l_time == null || r_time == null) {
                return isEqual;
            }

            String l_begin = l_time.getAttributeValue("begin");
            String l_end = l_time.getAttributeValue("end");

            String r_begin = r_time.getAttributeValue("begin");
            String r_end = r_time.getAttributeValue("end");

            isEqual = TextUtils.equals(l_begin, r_begin) && TextUtils.equals(l_end, r_end);
            return isEqual;
        }
    };

    /**
     * Compares the "id" child, which createDateNode sets to the yyyyMMdd day string, so any two
     * nodes made for the same day match.
     */
    protected static final MyObjectIface dateIface = new MyObjectIface() {
        @Override
        public boolean equalsObject(Object lhs, Object rhs) {
            boolean isEqual = false;

            if (lhs == null || rhs == null || !(lhs instanceof XulDataNode) || !(rhs instanceof XulDataNode)) {
                return isEqual;
            }

            XulDataNode l_node = (XulDataNode) lhs;
            XulDataNode r_node = (XulDataNode) rhs;

            String l_id = l_node.getChildNodeValue("id");
            String r_id = r_node.getChildNodeValue("id");

            isEqual = TextUtils.equals(l_id, r_id);


            return isEqual;
        }
    };


    /**
     * Two bookings match when their channels match by id; their playbill lists are not compared.
     */
    protected static final MyObjectIface bookedIface = new MyObjectIface() {
        @Override
        public boolean equalsObject(Object lhs, Object rhs) {
            boolean isEqual = false;

            if (lhs == null || rhs == null || !(lhs instanceof BookedInfo) || !(rhs instanceof BookedInfo)) {
                return false;
            }

            BookedInfo l_node = (BookedInfo) lhs;
            BookedInfo r_node = (BookedInfo) rhs;

            isEqual = channelIface.equalsObject(l_node.channel, r_node.channel);

            return isEqual;
        }
    };

    /**
     * Pattern for the date node id, for example 20240131 style eight-digit days.
     */
    public static final String DAY_FORMAT = "yyyyMMdd";
    public static final String TIME_FORMAT = "HH:mm";

    public static final String CHECK_IS_COLLECT = "check_is_collect";
    public static final String CHECK_IS_BOOKED = "check_is_booked";

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to 0 and Saturday (7) to 6.
     */
    public static final String[] WEEKS = new String[7];

    static {
        WEEKS[0] = "周日";
        WEEKS[1] = "周一";
        WEEKS[2] = "周二";
        WEEKS[3] = "周三";
        WEEKS[4] = "周四";
        WEEKS[5] = "周五";
        WEEKS[6] = "周六";
    }

    // 媒资数据服务
    XulDataService _dataService;
    // 媒体内容分类频道节目数据
    // 媒资数据服务返回的数据
    public XulDataNode categoryChannelData = null;

    /**
     * Rebuilt on each catalog sync as clones of catalog channels whose id appears in
     * localColletChannelList.
     */
    public List<XulDataNode> collectChannelList = new ArrayList<>();            // 用户所有收藏频道NodeList
    /**
     * Filled by the favourites query with nodes converted by transforchannelNode; entries it
     * rejects are left out.
     */
    private List<XulDataNode> localColletChannelList = new ArrayList<>();            // 本地收藏频道NodeList
    public List<XulDataNode> commonChannelList = new ArrayList<>();             // 常看频道NodeList
    // 预约提醒
    public List<BookedInfo> bookedInfoList = new ArrayList<>();
    /**
     * One booked channel: channel comes from the record's "item" child, and playbillList keeps
     * only playbills whose booked_type is bookedType or "all".
     */
    public class BookedInfo {
        public XulDataNode channel;
        public List<XulDataNode> playbillList = new ArrayList<>();
    }

    /**
     * Keyed by channel id and holding at most 200 entries; only non-null query results are stored.
     */
    protected final LruCache<String, XulDataNode> playbillCache = new LruCache<>(200);
    public List<XulDataNode> dateNodeList = new ArrayList<>();
    // 当前频道节目单
    public List<XulDataNode> curPlaybillList = new ArrayList<>();
    // 所有频道列表
    public List<XulDataNode> allChannelList = null;

    /**
     * Ascending by the number in tags/tag; a missing or unparsable tag, or a literal -1, becomes
     * 99999 so it sorts last, e.g. tags 5, none, 2 order as 2, 5, none. Each node is expected to
     * have a "tags" child.
     */
    protected Comparator<XulDataNode> channelComparator = new Comparator<XulDataNode>() {
        @Override
        public int compare(XulDataNode lhs, XulDataNode rhs) {
            int l_sort = XulUtils.tryParseInt(lhs.getChildNode("tags").getChildNodeValue("tag"), -1);
            int r_sort = XulUtils.tryParseInt(rhs.getChildNode("tags").getChildNodeValue("tag"), -1);

            if (-1 == l_sort) {
                l_sort = 99999;
            }

            if (-1 == r_sort) {
                r_sort = 99999;
            }

            return Integer.valueOf(l_sort).compareTo(Integer.valueOf(r_sort));
        }
    };

    /**
     * Treats all items as equal, so a stable Collections.sort keeps the existing order.
     */
    protected Comparator<XulDataNode> playbillComparator = new Comparator<XulDataNode>() {
        @Override
        public int compare(XulDataNode lhs, XulDataNode rhs) {
            return 0;
        }
    };

    /**
     * Also returns 0, so getDateList keeps its build order: today, past days, then future days.
     */
    protected Comparator<XulDataNode> dateComparator = new Comparator<XulDataNode>() {
        @Override
        public int compare(XulDataNode lhs, XulDataNode rhs) {
            return 0;
        }
    };

    /**
     * Booked playbills are kept when their booked_type equals this value or "all".
     */
    protected String bookedType = "live";

    /**
     * Linear scan for the first element the predicate matches, with the list element passed first;
     * null or empty inputs and a miss all give -1.
     */
    protected int getIndex(List<? extends Object> list, XulDataNode curData, MyObjectIface iface) {
        if (list == null || list.size() == 0 || curData == null || iface == null) {
            return -1;
        }

        int index = 0;
        for (; index < list.size(); index++) {
            if (iface.equalsObject(list.get(index), curData)) {
                return index;
            }
        }

        return -1;
    }


    /**
     * first is days before today, second days after; the default covers three of each.
     */
    protected Pair<Integer, Integer> getPlaybillListDayRange() {
        return new Pair<>(3, 3);
    }

    public abstract XulDataNode getCurChannelDataNode();


    /**
     * Rebuilds dateNodeList from scratch, so repeated calls do not accumulate entries.
     */
    public void getDateList() {
        dateNodeList.clear();

        Pair<Integer, Integer> range = getPlaybillListDayRange();
        int before = range.first;
        int after = range.second;

        long currentTime = XulTime.currentTimeMillis();
        // Today comes first; with the default (3,3) the unsorted list is today, -1, -2, -3, +1,
        // +2, +3 days.
        dateNodeList.add(createDateNode(currentTime));

        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < before; i++) {
            // Reset and re-seeded from currentTime each pass, so offsets are measured from now
            // rather than added to the previous day.
            calendar.clear();
            calendar.setTimeZone(XulTime.getTimeZone());
            calendar.setTimeInMillis(currentTime);
            // Moves back in whole 24-hour steps: i = 0 gives -24 hours, i = 2 gives -72 hours.
            calendar.add(Calendar.HOUR, ((i + 1) * -1 * 24)); // 减一天

            long time = calendar.getTimeInMillis();
            dateNodeList.add(createDateNode(time));
        }

        for (int i = 0; i < after; i++) {
            calendar.clear();
            calendar.setTimeZone(XulTime.getTimeZone());
            calendar.setTimeInMillis(currentTime);
            calendar.add(Calendar.HOUR, ((i + 1) * 1 * 24)); // 增加一天

            long time = calendar.getTimeInMillis();
            dateNodeList.add(createDateNode(time));
        }
        // Sorts with whichever dateComparator this class holds; the default keeps build order.
        Collections.sort(dateNodeList, dateComparator);

        // Called after the list is complete so the hook sees the final order.
        fillDateListView();
    }

    /**
     * 获取本地收藏、常看及预约频道信息
     */
    private void getLocalChannelList() {

        // The favourites list is cleared only when this callback runs, so until then it keeps its
        // earlier contents.
        XulDataService.obtainDataService().query(TestProvider.DP_USER_PRIVATE_DATA).
                where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_FAVORITES).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int resultCode, XulDataNode resultData) {
                localColletChannelList.clear();
                if (resultData != null) {
                    XulDataNode categoryNode = resultData.getFirstChild();
                    while (categoryNode != null) {
                        XulDataNode channelNode = transforchannelNode(categoryNode.makeClone());
                        if (channelNode != null) {
                            localColletChannelList.add(channelNode);
                            XulLog.d("Local data", "Collect Channel Name=" + channelNode.getChildNodeValue("name"));
                        }
                        categoryNode = categoryNode.getNext();
                    }
                }
            }
        });

        // Often-watched channels are stored as clones without conversion.
        XulDataService.obtainDataService().query(TestProvider.DP_CHANNEL_COLLECT).
                where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_CHANNEL_OFTEN).
                where(TestProvider.DK_KEY).is("allValues").
                exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int resultCode, XulDataNode resultData) {
                        commonChannelList.clear();
                        if (resultData != null) {
                            XulDataNode categoryNode = resultData.getFirstChild();
                            while (categoryNode != null) {
                                commonChannelList.add(categoryNode.makeClone());
                                categoryNode = categoryNode.getNext();
                            }
                        }
                    }
                });

        // Each record becomes a BookedInfo even when it has no "item" or "playbill_list" child,
        // giving a null channel or an empty playbill list.
        XulDataService.obtainDataService().query(TestProvider.DP_CHANNEL_COLLECT).
                where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_CHANNEL_BOOKED).
                where(TestProvider.DK_KEY).is("allValues").
                exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int resultCode, XulDataNode resultData) {
                        bookedInfoList.clear();
                        if (resultData != null) {
                            XulDataNode categoryNode = resultData.getFirstChild();
                            while (categoryNode != null) {
                                BookedInfo bookedInfo = new BookedInfo();
                                XulDataNode channel = categoryNode.getChildNode("item");
                                XulDataNode playbill_list = categoryNode.getChildNode("playbill_list");
                                bookedInfo.channel = channel;
                                if (playbill_list != null) {
                                    XulDataNode playbill = playbill_list.getFirstChild();
                                    while (playbill != null) {
                                        String type = playbill.getAttributeValue("booked_type");
                                        if (TextUtils.equals(type, bookedType) || TextUtils.equals(type, "all")) {
                                            bookedInfo.playbillList.add(playbill);
                                        }
                                        playbill = playbill.getNext();
                                    }
                                }
                                bookedInfoList.add(bookedInfo);
                                categoryNode = categoryNode.getNext();
                            }
                        }
                    }
                });
    }


    /**
     * Hook called at the end of getDateList; empty here.
     */
    public void fillDateListView() {
    }

    /**
     * Builds a "date" node with children id (yyyyMMdd), day (month and day), week (weekday label)
     * and time (the millisecond value as text).
     */
    public XulDataNode createDateNode(long time) {

        XulDataNode dateNode = XulDataNode.obtainDataNode("date");

        Date date = new Date(time);
        //id
        dateNode.appendChild("id", date2String(date, DAY_FORMAT));
        //月+日
        dateNode.appendChild("day", date2String(date, "MM月dd日"));

        //周一、周二...
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(XulTime.getTimeZone());
        calendar.setTimeInMillis(time);

        // DAY_OF_WEEK runs 1 to 7, so subtracting one gives an index into WEEKS.
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (week < 0) {
            week = 0;
        }

        dateNode.appendChild("week", WEEKS[week]);
        dateNode.appendChild("time", String.valueOf(time));

        return dateNode;
    }

    /**
     * Returns null when the format is empty, the date is null, or formatting throws.
     */
    public static String date2String(Date date, String dateFormat) {

        String stringDate = null;
        if (!TextUtils.isEmpty(dateFormat) && date != null) {
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
            try {
                stringDate = formatter.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return stringDate;
    }

    /**
     * Created on first use and reused afterwards.
     */
    public XulDataService getDataService() {
        if (_dataService == null) {
            _dataService = XulDataService.obtainDataService();
        }

        return _dataService;
    }

    /**
     * A null categoryId returns at once without calling iface; an empty one still queries, just
     * without a category filter.
     */
    public void getCategoryChannels(final String mediaId, final String categoryId, final ChannelDataIface iface) {

        if (categoryId == null) {
            return;
        }
        // Starts the local favourite, often and booked queries before the catalog request.
        getLocalChannelList();

        XulDataService.QueryClause queryClause = getDataService().query(TestProvider.DP_CATALOGS);
        if (!TextUtils.isEmpty(categoryId)) {
            queryClause.where(TestProvider.DK_CAT).is(categoryId);
        }

        if (!TextUtils.isEmpty(mediaId)) {
            queryClause.where(TestProvider.DK_MEDIA_ID).is(mediaId);
        }

        queryClause.where(TestProvider.DK_FILTER).is(TestProvider.DKV_FILTER_ALL);
        queryClause.exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause,
                                 int resultCode,
                                 XulDataNode resultData) {
                // On a null result categoryChannelData and the derived lists keep their previous
                // contents.
                if (resultData == null) {
                    if (iface != null) {
                        iface.onGetDataError(resultCode, "data is null");
                    }
                    return;
                }

                // Replaces the catalog data; allChannelList and collectChannelList are rebuilt
                // on each sync.
                categoryChannelData = resultData;
                // Runs before onGetDataSuccess so listeners see allChannelList and
                // collectChannelList already rebuilt.
                syncCollectChannelData();

                if (iface != null) {
                    iface.onGetDataSuccess(resultData);
                }
            }
        });
    }

    public void getPlaybillListByChannelID(final String channelId, final Callback callback) {
        final XulDataNode playbillDataNode = playbillCache.get(channelId);
        // A cache hit calls back at once, inside this call, without a query.
        if (playbillDataNode != null) {
            if (callback != null) {
                callback.cb(playbillDataNode);
            }
            return;
        }

        Pair<Integer, Integer> range = getPlaybillListDayRange();
        // first is negated: (3,3) gives "-3,3" and (6,0) gives "-6,0".
        String dayRange = range.first * -1 + "," + range.second;
        XulDataService.QueryClause query = getDataService().query(TestProvider.DP_MEDIAINFO).
                where(TestProvider.DK_MEDIA_ID).is(channelId).
                where(TestProvider.DK_PLAYBILL_RANGE).is(dayRange);

        query.exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause,
                                 int resultCode,
                                 XulDataNode resultData) {
                // Null results and errors call back with null and are not cached, so the next
                // request queries again.
                if (resultData == null) {
                    if (callback != null) {
                        callback.cb(null);
                    }
                    return;
                }
                playbillCache.put(channelId, resultData);
                if (callback != null) {
                    callback.cb(resultData);
                }
            }

            @Override
            public void onError(XulDataService.Clause clause, int resultCode) {
                if (callback != null) {
                    callback.cb(null);
                }
            }
        });
    }

    /**
     * Searches media sub-items of the catalog for one whose main playlist id equals _mediaID and
     * returns the first such item, or null.
     */
    public XulDataNode findChannelByID(String _mediaID) {
        if (TextUtils.isEmpty(_mediaID)) {
            return null;

        }

        XulQuery.XulQueryContext queryCategory = XulQuery.compile("sub_items", "[type=media]");
        XulQuery.XulQueryContext queryPlay = XulQuery.compile("playlist", "[type=main]");
        XulDataNode categories = queryCategory.select(categoryChannelData);
        XulDataNode resultChannel = null;
        for (XulDataNode tmpChannelNode = categories != null ? categories.getFirstChild() : null; categories != null && tmpChannelNode != null; tmpChannelNode = tmpChannelNode.getNext()) {

            // Items without a main playlist are skipped.
            XulDataNode playIdNode = queryPlay.select(tmpChannelNode);

            if (playIdNode == null) {
                continue;
            }

            String playId = playIdNode.getChildNodeValue("id");

            if (_mediaID.equals(playId)) {
                resultChannel = tmpChannelNode;
                break;
            }
        }

        return resultChannel;
    }


    /**
     * Converts a stored favourite record into a channel "item" node; returns null for a null input
     * or when the parsed video type is empty or "0".
     */
    public XulDataNode transforchannelNode(XulDataNode vodStructNode) {
        if (vodStructNode == null) {
            return null;
        }
        XulDataNode channelNode = XulDataNode.obtainDataNode("item").setAttribute("type", "media");

        String IDValue = vodStructNode.getChildNodeValue("id");

        DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(IDValue);
        String s = mediaId.subIndex;
        String v = mediaId.videoType;
        String id = mediaId.videoId;


        if (!TextUtils.isEmpty(v) && !"0".equals(v)) {
            // Rebuilds the id from the parsed video id and sub index with "2" in the video-type
            // position.
            String channelMediaID = DataModelUtils.buildMediaId(id, "2", s);
            channelNode.appendChild("id", channelMediaID);
            channelNode.appendChild("name", vodStructNode.getChildNodeValue("name"));
            XulDataNode posters = vodStructNode.getChildNode("posters");
            channelNode.appendChild(posters);
            // Tags the node as a channel with value "001".
            DataModelUtils.addNotEmptyTag(channelNode.appendChild("tags"), null, "channel", "001");
        } else {
            return null;
        }

        return channelNode;
    }


    //媒体内容分类频道节目数据--转化为列表数据
    private void syncCollectChannelData() {
        XulLog.d("collectChannel", "syncCollectChannelData");

        // Created on first sync and cleared on every sync, so callers holding this list see it
        // refilled in place.
        if (allChannelList == null) {
            allChannelList = new ArrayList<>();
        }
        allChannelList.clear();
        collectChannelList.clear();

        XulQuery.XulQueryContext queryCategory = XulQuery.compile("sub_items", "[type=media]");
        XulDataNode categories = queryCategory.select(categoryChannelData);

        int count = 0;
        for (XulDataNode tmpChannelNode = categories != null ? categories.getFirstChild() : null; categories != null && tmpChannelNode != null; tmpChannelNode = tmpChannelNode.getNext()) {
            allChannelList.add(tmpChannelNode);

            // Favourites are matched by id against localColletChannelList as it stands at this
            // moment.
            int tmpIndex = getIndex(localColletChannelList, tmpChannelNode, channelIface);
            if (tmpIndex >= 0) {
                collectChannelList.add(tmpChannelNode.makeClone());
            }

            count++;
        }

        // count ends equal to allChannelList.size().
        XulLog.d("allChannelList size=", count);

        // 按频道标签排序
        Collections.sort(allChannelList, channelComparator);

        // Only allChannelList is sorted by tag; collectChannelList keeps catalog order.
        XulLog.d("collectChannel", "syncCollectChannelData done." + "collectChannelList size=" + collectChannelList.size());
    }


}
