/*
 * Backs a TV playback screen: it fills a category list, a channel list, a date list and one or two
 * programme-guide lists, and keeps their selection, collect marks, booking marks and "now playing"
 * labels current. Focus events come in through handleAction and pick a category, channel or date.
 * Each choice starts a debounced reload, which flows fillChannelListView → checkChannelLocation →
 * getPlaybillList → fillPlaybillListView. The selected* and playing* nodes are shared by all of
 * these steps. Message-center timers refresh the current programme of every channel each minute,
 * and the date list after midnight. Collect, common and booking changes are written through
 * XulDataService and mirrored into in-memory lists.
 */
package com.dalnorix.senwei.app.bus;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.behavior.player.Player;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.CancellableRunnable;
import com.dalnorix.senwei.app.utils.PlayBackClickLogic;
import com.dalnorix.xul.Utils.XulQuery;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The view setters must run before the fill methods; each fill method returns early while its view
 * is null. Status changes are not applied to views directly: they are sent as named actions
 * through fireEvent, and the page's script handles them.
 */
public class ChannelDataBase extends PlaybackChannelHelper {
    private final String Tag = "ChannelDataBase";
    protected final ChannelDataBusListener listener;
    /**
     * A no-arg Handler binds to the looper of the thread that builds this object. It is only used
     * for the 500 ms postDelayed calls that apply focus after a rebind.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * One pending debounced task per list. Starting a new switch cancels the previous one, so only
     * the last focus change in a burst runs.
     */
    private CancellableRunnable delaySwitchCategory = null;
    private CancellableRunnable delaySwitchChannel = null;
    private CancellableRunnable delaySwitchDate = null;
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private XulView dateListView;
    private XulView categoryListView;
    private XulView channelMassiveView;
    private XulMassiveAreaWrapper channelMassiveWrapper;
    private XulView playbillMassiveView;
    private XulMassiveAreaWrapper playbillMassiveWrapper;
    private XulView mediaPlaybillMassiveView;
    private XulMassiveAreaWrapper mediaPlaybillMassiveWrapper;

    /**
     * Action name sent with {view, flag, list kind, status} to set a status class on a list item.
     */
    public static final String APPEVENT_CHANGEVIEWSTATUS = "appEvents:changeViewStatus";

    /**
     * Action name sent with {view} to make the page treat the view as clicked.
     */
    public static final String APPEVENT_FIRECLICKEVENT = "appEvents:fireClickEvent";
    /**
     * Set on each category request; nothing in this class reads it back.
     */
    private String currentRequestCategory;
    /**
     * ID of the channel whose guide was requested last. Responses for any other channel are
     * dropped.
     */
    private String currentRequestChannel;
    /**
     * Codes returned by checkPlaybillState and mapped to style names through PlayBillStateMap.
     */
    public static final int STATE_PLAYBACK = 1;
    public static final int STATE_COMING = 2;
    public static final int STATE_SELECTED = 3;
    public static final int STATE_LIVE = 4;
    public static final int STATE_PLAYING = 0;
    /**
     * Category to focus after the category list is built. It falls back to ALL when unset.
     */
    private CategoryItem.CategoryType defaultFocusCategory = null;
    /**
     * Child index of the ALL item in the category area, one past its list index. It stays 0 until
     * a list containing ALL has been built.
     */
    private int defaultCategoryPosIdx = 0;
    Player _mp;
    private static final String BOOKE_TYPE_LIVE = "live";
    private static final String BOOKE_TYPE_PLAYBACK = "playback";
    /**
     * Maps a playbill state to the status name sent to the view. Both STATE_PLAYING (0) and
     * STATE_LIVE (4) map to "live". A code outside 0–4 gives null.
     */
    public static Map<Integer, String> PlayBillStateMap = new HashMap<Integer, String>() {
        {
            put(0, BOOKE_TYPE_LIVE);
            put(1, BOOKE_TYPE_PLAYBACK);
            put(2, "unbooked");
            put(3, "select");
            put(4, BOOKE_TYPE_LIVE);
        }
    };


    /**
     * The playing* nodes describe what the player shows. The selected* nodes follow list focus.
     * They are equal only after preSetSelectProgram or the first date fill.
     */
    public XulDataNode playingDateNode;
    public XulDataNode playingChannelNode;
    private XulDataNode selectedDateNode;
    public XulDataNode selectedChannelNode;
    private XulDataNode selectedPlaybillNode;
    private XulDataNode selectedCategoryNode;

    public ChannelDataBase(ChannelDataBusListener listener) {
        this.listener = listener;
        createTime = XulTime.currentTimeMillis();
        XulMessageCenter.getDefault().register(this);
        dealInit();
    }

    protected enum OperateType {
        COLLECT,
        COMMON,
        BOOKED,
    }

    public static interface ChannelDataBusListener {
        boolean isXulRenderContextValid();
    }

    /**
     * Posts two repeating messages. EVENT_UPDATE_PLAYBILL fires every 1,800,000 ms (30 min) and
     * drives updateCurrentPlaybill. EVENT_LOAD_CURRENT_PLAYBILL fires every 60,000 ms after a
     * 5,000 ms delay and drives queryCurrentPlaybill(Object). Integer.MAX_VALUE repeats makes them
     * effectively endless.
     */
    public void dealInit() {
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_UPDATE_PLAYBILL).setInterval(1800000).setRepeat(Integer.MAX_VALUE).post();
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_LOAD_CURRENT_PLAYBILL).setInterval(60000).setRepeat(Integer.MAX_VALUE).setDelay(5000).post();
    }

    /**
     * Takes the channel, programme and date chosen elsewhere from PlayBackClickLogic. They become
     * both the selected and the playing state. The logic is then reset, so a second call picks up
     * whatever it holds after reset.
     */
    public void preSetSelectProgram() {
        selectedChannelNode = PlayBackClickLogic.getSelectChannelNode();
        selectedPlaybillNode = PlayBackClickLogic.getSelectPlayBillNode();
        selectedDateNode = PlayBackClickLogic.getSelectDateNode();
        playingChannelNode = selectedChannelNode;
        playingDateNode = selectedDateNode;
        PlayBackClickLogic.reset();
    }

    public void setCategoryDefaultFocus(CategoryItem.CategoryType tag) {
        defaultFocusCategory = tag;
    }

    public void setPlayer(Player mp) {
        _mp = mp;
    }

    /**
     * Stored with each favourite in addCollect as "categoryid". removeCollect does not filter on
     * it.
     */
    private String _category_id = "";

    public void setCategoryID(String category_id) {
        _category_id = category_id;
    }

    /**
     * Stops the subscriber callbacks and destroys the attached player, if any.
     */
    public void release() {
        XulMessageCenter.getDefault().unregister(this);
        if (_mp != null) {
            _mp.destroy();
        }
    }

    public void initViews(XulArea ChannelBill, XulArea PlayBill) {
    }

    /**
     * Wraps the date nodes under a single "date_list" node and binds it as a one-element list,
     * then rebinds so the item views are recreated.
     */
    @Override
    public void fillDateListView() {
        if (dateListView == null) {
            return;
        }
        XulDataNode data = XulDataNode.obtainDataNode("date_list");
        for (XulDataNode child : dateNodeList) {
            data.appendChild(child);
        }
        ArrayList<XulDataNode> dataList = new ArrayList<>();
        dataList.add(data);
        dateListView.setBindingCtx("date_list", dataList);
        dateListView.getOwnerPage().rebindView(dateListView, null);
        // Runs 500 ms later so that the rebound item views exist. If no date is selected yet, it
        // selects and plays today's date node, then focuses the first item equal to it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (selectedDateNode == null) {
                    selectedDateNode = createDateNode(XulTime.currentTimeMillis());
                    playingDateNode = selectedDateNode;
                }
                ((XulArea) dateListView).eachView(new XulArea.XulViewIterator() {

                    @Override
                    public boolean onXulView(int idx, XulView xulView) {
                        boolean isSelect = true;
                        XulDataNode node = xulView.getBindingData(0);
                        if (PlaybackChannelHelper.dateIface.equalsObject(selectedDateNode, node)) {
                            fireEvent(xulView, APPEVENT_CHANGEVIEWSTATUS, new Object[]{
                                    xulView, true, "date", "select"
                            });
                            ((XulArea) dateListView).setDynamicFocus(xulView);
                            // Returning false stops eachView after the first match, so only one
                            // date item is marked "select".
                            isSelect = false;
                        }

                        return isSelect;
                    }

                });
            }
        }, 500);
    }

    /**
     * Loads the category/channel tree and rebuilds the category list on success. On error nothing
     * happens and successRun is not run.
     */
    public void getCategoryChannelList(String currMobile, String categoryId, final Runnable successRun) {
        currentRequestCategory = categoryId;
        getCategoryChannels(currMobile, categoryId, new ChannelDataIface() {
            @Override
            public void onGetDataSuccess(XulDataNode dataNode) {
                fillCategoryListView();
                if (successRun != null) {
                    successRun.run();
                }
            }

            @Override
            public void onGetDataError(int errorCode, String msg) {

            }
        });
    }

    public void getCategoryChannelList(String categoryId, final Runnable successRun) {
        getCategoryChannelList("", categoryId, successRun);
    }

    /**
     * Builds the category list. Fixed items COLLECT and COMMON come first, followed by up to three
     * server categories typed by position. The list is then bound and the default category is
     * focused and clicked.
     */
    private void fillCategoryListView() {
        if (categoryListView == null) {
            return;
        }
        List<CategoryItem> categoryList = new ArrayList<>();

        XulQuery.XulQueryContext categoryQC = XulQuery.compile("sub_items", "[type=category]");
        XulDataNode subItems = categoryQC.select(categoryChannelData);
        // Both items are inserted at index 0, so collect ends up first (index 0) and common second
        // (index 1). That makes size 2 and starts the loop below at 2.
        CategoryItem common = new CategoryItem("category_common", "常看", CategoryItem.CategoryType.COMMON);
        categoryList.add(0, common);
        CategoryItem collect = new CategoryItem("category_collect", "收藏", CategoryItem.CategoryType.COLLECT);
        categoryList.add(0, collect);
        int size = categoryList.size();
        XulDataNode category = subItems.getFirstChild();
        // i runs from 2 to 4, so at most three server categories are taken, typed by index: the
        // first becomes ALL, then LOOP, then VIP. Any further categories are ignored.
        for (int i = size; i < 5 && category != null; i++, category = category.getNext()) {
            String cateName = category.getChildNodeValue("name");
            String cateId = category.getChildNodeValue("id");
            CategoryItem.CategoryType tag = CategoryItem.CategoryType.getCategoryTypeByIndex(i);
            CategoryItem categoryItem = new CategoryItem(cateId, cateName, tag);
            categoryList.add(categoryItem);
        }
        if (defaultFocusCategory == null) {
            defaultFocusCategory = CategoryItem.CategoryType.ALL;
        }
        XulDataNode data = XulDataNode.obtainDataNode("category_list");
        // Positions are list index plus one, because they are used as child indexes of the
        // category area. If the default type is absent, the value stays 1, which is the collect
        // item. Example: default ALL at list index 2 gives child 3.
        int focusCategoryPos = 1;
        for (int i = 0; i < categoryList.size(); i++) {
            CategoryItem item = categoryList.get(i);
            if (item.tag == defaultFocusCategory) {
                focusCategoryPos = i+1;
            }
            if (item.tag == CategoryItem.CategoryType.ALL) {
                defaultCategoryPosIdx = i + 1;
            }
            data.appendChild(item.parse());
        }
        ArrayList<XulDataNode> dataList = new ArrayList<>();
        dataList.add(data);
        categoryListView.setBindingCtx("category_list", dataList);
        categoryListView.getOwnerPage().rebindView(categoryListView, null);
        final int requstCategoryPos = focusCategoryPos;
        // Delayed 500 ms so the rebound children exist. The click fired on the focused item is
        // what leads to the channel list being filled.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                XulView defaultSelectCateItem = ((XulArea) categoryListView).getChild(requstCategoryPos);
                requestFocus(defaultSelectCateItem);
                fireEvent(defaultSelectCateItem, APPEVENT_FIRECLICKEVENT, new Object[]{defaultSelectCateItem});
            }
        }, 500);
    }

    /**
     * Focuses and clicks the ALL category using the index recorded by fillCategoryListView. That
     * method must have run first.
     */
    public void makeDefaultCategoryClick() {
        XulLog.d(Tag, "makeDefaultCategoryClick");
        XulView view = ((XulArea) categoryListView).getChild(defaultCategoryPosIdx);
        requestFocus(view);
        fireEvent(view, APPEVENT_FIRECLICKEVENT, new Object[]{view});
    }

    /**
     * Chooses the channels for the category by its tag_index. COLLECT, COMMON and BOOKED use the
     * in-memory lists, ALL uses every media node, and LOOP/VIP use the children of the server
     * category with the same id. The items are appended to the wrapper, which switchCategory
     * clears beforehand through _resetMassiveDynamic.
     */
    public void fillChannelListView(XulDataNode categoryDataNode, final ChannelDataIface channelDataIface) {
        if (channelMassiveView == null) return;

        String categoryId = categoryDataNode.getChildNodeValue("id");
        int tagIndex = XulUtils.tryParseInt(categoryDataNode.getChildNodeValue("tag_index"));
        CategoryItem.CategoryType tag = CategoryItem.CategoryType.getCategoryTypeByIndex(tagIndex);
        List<XulDataNode> channelList = new ArrayList<>();
        // BOOKED takes the channel of each booking entry, so a channel with several booked
        // programmes appears once.
        if (tag == CategoryItem.CategoryType.COLLECT) {
            channelList.addAll(collectChannelList);
        } else if (tag == CategoryItem.CategoryType.COMMON) {
            channelList.addAll(commonChannelList);
        } else if (tag == CategoryItem.CategoryType.BOOKED) {
            for (BookedInfo bookedInfo : bookedInfoList) {
                channelList.add(bookedInfo.channel);
            }
        } else if (tag != CategoryItem.CategoryType.ALL) {
            XulQuery.XulQueryContext categoryQC = XulQuery.compile("sub_items", "[type=category]");
            XulDataNode subItems = categoryQC.select(categoryChannelData);
            XulDataNode category = subItems.getFirstChild();
            while (subItems != null && category != null) {
                if (TextUtils.equals(categoryId, category.getChildNodeValue("id"))) {
                    XulDataNode subSubItems = category.getChildNode("sub_items");
                    XulDataNode subCategory = subSubItems.getFirstChild();
                    while (subSubItems != null && subCategory != null) {
                        channelList.add(subCategory);
                        subCategory = subCategory.getNext();
                    }
                    break;
                }
                category = category.getNext();
            }
        } else {
            XulQuery.XulQueryContext channelQC = XulQuery.compile("sub_items", "[type=media]");
            XulDataNode mediaNodes = channelQC.select(categoryChannelData);
            if (null != mediaNodes) {
                int allChannelSize = XulUtils.tryParseInt(mediaNodes.getAttributeValue("size"));
                // The cached full list is rebuilt and sorted only when the server's "size"
                // attribute differs from its length. Example: a cache of 120 against size="121"
                // reloads; a cache of 120 against size="120" keeps the cache.
                if (allChannelList != null && allChannelList.size() != allChannelSize) {
                    XulLog.d(Tag, "allChannelList need to refresh!");
                    allChannelList.clear();
                    XulDataNode category = mediaNodes.getFirstChild();
                    while (mediaNodes != null && category != null) {
                        allChannelList.add(category);
                        category = category.getNext();
                    }
                    Collections.sort(allChannelList, channelComparator);
                }
            }
            if (allChannelList == null) {
                XulLog.d(Tag, "allChannelList is Empty");
            }
            channelList.addAll(allChannelList);
        }
        // The common list keeps its stored order. Every other source is sorted with
        // channelComparator.
        if (tag != CategoryItem.CategoryType.COMMON) {
            Collections.sort(channelList, channelComparator);
        }
        enableXulView(true, channelMassiveView);
        // With no channels, the selection is cleared and the programme lists are emptied. No
        // channel is scrolled to or focused.
        if (channelList.size() == 0) {
            selectedChannelNode = null;
            fillPlaybillListView(null);
            return;
        }
        // The collect flag depends on the selected category node rather than categoryDataNode; the
        // two are the same object when this is called from switchCategory. Inside COLLECT every
        // channel is flagged; elsewhere a channel is flagged only if collectChannelList holds an
        // equal node.
        CategoryItem selectedItem = CategoryItem.parse(selectedCategoryNode);
        for (XulDataNode channel : channelList) {
            if (selectedItem.tag == CategoryItem.CategoryType.COLLECT) {
                channel.setAttribute("check_is_collect", String.valueOf(true));
            } else {
                int idx = getIndex(collectChannelList, channel, channelIface);
                if (idx >= 0) {
                    channel.setAttribute("check_is_collect", String.valueOf(true));
                } else {
                    channel.setAttribute("check_is_collect", String.valueOf(false));
                }
            }
            channelMassiveWrapper.addItem(channel);
        }
        channelMassiveWrapper.syncContentView();
        checkChannelLocation(channelList);
        checkChannelMassiveViewStatus();
    }

    /**
     * Returns the index of the channel to show first and makes that channel the selection. Here
     * that is always index 0, so the list must not be empty.
     */
    public int getCurChannelIdx(List<XulDataNode> channelList) {
        int finalIndex = 0;
        selectedChannelNode = channelList.get(0);
        return finalIndex;
    }

    /**
     * After the list scrolls to the chosen channel, the callback marks it "select", gives its
     * slider dynamic focus, refreshes the "playing" labels, and requests the guide.
     * selectedDateNode must already be set, or the date id lookup fails.
     */
    private void checkChannelLocation(List<XulDataNode> channelList) {
        final int finalIndex = getCurChannelIdx(channelList);
        final XulArea slider = channelMassiveView.getParent();
        makeTargetVisible(channelMassiveView, channelMassiveWrapper, false, finalIndex, false, new Callback() {
            @Override
            public void cb(Object... args) {
                XulView view = channelMassiveWrapper.getItemView(finalIndex);
                fireEvent(view, APPEVENT_CHANGEVIEWSTATUS, new Object[]{
                        view, true, "channel", "select"
                });
                slider.setDynamicFocus(view);
                updateChannelPlaying();
                getPlaybillList(selectedChannelNode.getChildNodeValue("id"), selectedDateNode.getChildNodeValue("id"), null);
            }

        });

    }

    /**
     * Recording the channel ID before the asynchronous lookup lets the private overload discard
     * any reply that arrives after the user has moved to another channel.
     */
    public void getPlaybillList(final String channelID, final String date, final ChannelDataIface iface) {
        currentRequestChannel = channelID;
        getPlaybillListByChannelID(channelID, new Callback() {
            @Override
            public void cb(Object... args) {
                XulDataNode node = null;
                if (args != null && args.length > 0) {
                    node = (XulDataNode) args[0];
                }
                getPlaybillList(node, channelID, date, iface);
            }
        });
    }

    /**
     * Reloads the guide for the current channel and date. It only logs and returns when either is
     * missing.
     */
    public void freshPlaybillList() {
        if (selectedChannelNode == null) {
            XulLog.d(Tag, "selectedChannelNode=null");
            return;
        }
        if (selectedDateNode == null) {
            XulLog.d(Tag, "selectedDateNode=null");
            return;
        }
        getPlaybillList(selectedChannelNode.getChildNodeValue("id"), selectedDateNode.getChildNodeValue("id"), null);
    }

    /**
     * Keeps only programmes whose begin time, given in seconds, falls on the requested date as
     * yyyyMMdd. So date IDs must use that format. Example: begin="3600" becomes 3,600,000 ms and
     * is formatted in the device time zone before comparing.
     */
    private void getPlaybillList(XulDataNode result, final String channelID, final String date, final ChannelDataIface iface) {
        // Example: the user goes from channel A to channel B, and A's reply arrives after B was
        // requested. currentRequestChannel is B, so A's reply is dropped.
        if (!TextUtils.equals(channelID, currentRequestChannel)) return;
        XulDataNode playbillDataNode = result;
        if (playbillDataNode == null) {
            return;
        }

        enableXulView(true, playbillMassiveView, mediaPlaybillMassiveView);
        //添加播放的状态
        changeChannelPlaying(selectedChannelNode, playbillDataNode, XulTime.currentTimeMillis());
        XulDataNode playbillList = playbillDataNode.getChildNode("playlist");
        // A reply without a playlist notifies iface with null and leaves the programme lists as
        // they were.
        if (playbillList == null) {
            if (iface != null) {
                iface.onGetDataSuccess(null);
            }
            return;
        }
        List<XulDataNode> selectPlaybillList = new ArrayList<>();
        for (XulDataNode playbill = playbillList.getFirstChild(); playbill != null; playbill = playbill.getNext()) {
            XulDataNode playback = playbill.getChildNode("playback", "time");
            long time = XulUtils.tryParseLong(playback.getAttributeValue("begin")) * 1000;
            Date startTime = new Date(time);
            String startDay = date2String(startTime, "yyyyMMdd");
            if (TextUtils.equals(startDay, date)) {
                // A clone is changed instead of the returned node, so adding begin_time ("HH:mm")
                // does not alter the data the reply came from.
                XulDataNode playbillClone = playbill.makeClone();
                playbillClone.appendChild("begin_time", date2String(startTime, "HH:mm"));
                selectPlaybillList.add(playbillClone);
            }
        }

        Collections.sort(selectPlaybillList, playbillComparator);
        XulDataNode tmpPlaybillDataNode = XulDataNode.obtainDataNode("playbill_list");
        for (XulDataNode playbill : selectPlaybillList) {
            tmpPlaybillDataNode.appendChild(playbill);
        }
        if (iface != null) {
            iface.onGetDataSuccess(tmpPlaybillDataNode);
        }
        syncPlaybillTitle();
        fillPlaybillListView(selectPlaybillList);
    }

    /**
     * Works only when a player is attached. It copies the channel's main poster and its name plus
     * the localized "playbill" suffix into the player's Playbill component. The logo is left alone
     * if the node or view is missing.
     */
    private void syncPlaybillTitle() {
        if(_mp != null) {
            XulQuery.XulQueryContext imageQC = XulQuery.compile("posters", "image", "[type=main]");
            XulDataNode logoNode = imageQC.select(selectedChannelNode);
            XulView titleLogoView = _mp.getUiComponent("Playbill").findItemById("tip_title_logo");
            if (logoNode != null && titleLogoView != null) {
                String logoUrl = logoNode.getValue();
                if (TextUtils.isEmpty(logoUrl)) {
                    logoUrl = "";
                }
                titleLogoView.setAttr("img.0", logoUrl);
                titleLogoView.resetRender();
            }
            String titleText = selectedChannelNode.getChildNodeValue("name");
            titleText = titleText + App.xulQueryLang("#lang/playbackplayercontroller/playbill", "");
            XulView titleTextView = _mp.getUiComponent("Playbill").findItemById("tip_title_text");
            if (titleTextView != null) {
                titleTextView.setAttr("text", titleText);
                titleTextView.resetRender();
            }
        }
    }

    /**
     * curPlaybillList is updated before the null-view return, so it follows the latest result even
     * with no view. Both wrappers are cleared and synced first, so an empty result shows empty
     * lists.
     */
    public void fillPlaybillListView(List<XulDataNode> selectPlaybillList) {
        curPlaybillList = selectPlaybillList;
        if (playbillMassiveView == null) return;

        playbillMassiveWrapper.clear();
        playbillMassiveWrapper.syncContentView();
        if (mediaPlaybillMassiveWrapper != null) {
            mediaPlaybillMassiveWrapper.clear();
            mediaPlaybillMassiveWrapper.syncContentView();
        }
        if (selectPlaybillList == null || selectPlaybillList.size() == 0) {
            return;
        }

        // The same node objects are added to both lists, so attribute changes show up in both.
        for (XulDataNode playbill : selectPlaybillList) {
            playbillMassiveWrapper.addItem(playbill);
            if (mediaPlaybillMassiveWrapper != null) {
                mediaPlaybillMassiveWrapper.addItem(playbill);
            }
        }
        playbillMassiveWrapper.syncContentView();
        if (mediaPlaybillMassiveWrapper != null) {
            mediaPlaybillMassiveWrapper.syncContentView();
        }
        checkPlaybillLocation(selectPlaybillList);
    }

    /**
     * Position of the programme to focus; -1 means none. This class always returns 0.
     */
    public int getCurFocusPlayBillPos(List<XulDataNode> datas) {
        return 0;
    }

    /**
     * With -1, item 0 receives dynamic focus but no "select" event. Otherwise the item at the
     * position is marked "select", which happens only when a player is attached. The second list,
     * when present, gets the same treatment.
     */
    private void checkPlaybillLocation(List<XulDataNode> selectPlaybillList) {
        final int playingPos = getCurFocusPlayBillPos(selectPlaybillList);
        final int targetPos = -1 == playingPos ? 0 : playingPos;
        final XulArea slider = playbillMassiveView.getParent();
        makeTargetVisible(playbillMassiveView, playbillMassiveWrapper, false, targetPos, false, new Callback() {
            @Override
            public void cb(Object... args) {
                XulView view = null;
                if (playingPos == -1) {
                    view = playbillMassiveWrapper.getItemView(0);
                } else {
                    view = playbillMassiveWrapper.getItemView(playingPos);
                    if (_mp != null) {
                        fireEvent(view, APPEVENT_CHANGEVIEWSTATUS, new Object[]{
                                view, true, "playbill", "select"
                        });
                    }
                }
                slider.setDynamicFocus(view);
            }
        });
        if (mediaPlaybillMassiveView != null) {
            final XulArea AloneSlider = mediaPlaybillMassiveView.getParent();
            makeTargetVisible(mediaPlaybillMassiveView, mediaPlaybillMassiveWrapper, false, targetPos, false, new Callback() {
                @Override
                public void cb(Object... args) {
                    XulView view = null;
                    if (playingPos == -1) {
                        view = mediaPlaybillMassiveWrapper.getItemView(0);
                    } else {
                        view = mediaPlaybillMassiveWrapper.getItemView(playingPos);
                        if (_mp != null) {
                            fireEvent(view, APPEVENT_CHANGEVIEWSTATUS, new Object[]{
                                    view, true, "playbill", "select"
                            });
                        }
                    }
                    AloneSlider.setDynamicFocus(view);
                }
            });
        }
    }

    public void setDateListView(XulView dateListView) {
        this.dateListView = dateListView;
    }

    public XulView getDateListView() {
        return dateListView;
    }

    /**
     * Each massive view setter also builds the wrapper that is used to add, clear and look up its
     * items.
     */
    public void setPlaybillMassiveView(XulView playbillMassiveView) {
        this.playbillMassiveView = playbillMassiveView;
        playbillMassiveWrapper = XulMassiveAreaWrapper.fromXulView(playbillMassiveView);
    }

    public XulView getPlaybillMassiveView() {
        return playbillMassiveView;
    }

    public XulMassiveAreaWrapper getPlaybillMassiveWrapper() {
        return playbillMassiveWrapper;
    }

    public void setMediaPlaybillMassiveView(XulView mediaPlaybillMassiveView) {
        this.mediaPlaybillMassiveView = mediaPlaybillMassiveView;
        mediaPlaybillMassiveWrapper = XulMassiveAreaWrapper.fromXulView(this.mediaPlaybillMassiveView);
    }

    public XulView getMediaPlaybillMassiveView() {
        return mediaPlaybillMassiveView;
    }

    public XulMassiveAreaWrapper getMediaPlaybillMassiveWrapper() {
        return mediaPlaybillMassiveWrapper;
    }

    public void setChannelMassiveView(XulView channelMassiveView) {
        this.channelMassiveView = channelMassiveView;
        channelMassiveWrapper = XulMassiveAreaWrapper.fromXulView(channelMassiveView);
    }

    public XulView getChannelMassiveView() {
        return channelMassiveView;
    }

    public XulMassiveAreaWrapper getChannelMassiveWrapper() {
        return channelMassiveWrapper;
    }

    public void setCategoryListView(XulView categoryListView) {
        this.categoryListView = categoryListView;
    }

    public XulView getCategoryListView() {
        return categoryListView;
    }

    /**
     * Empty input or format gives the current time instead of parsing. A parse failure prints the
     * stack trace and returns null.
     */
    public static Date string2Date(String str, String dateFormat) {

        Date date = null;
        if (TextUtils.isEmpty(dateFormat) || TextUtils.isEmpty(str)) {
            date = new Date();
            return date;
        }
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        try {
            date = format.parse(str);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return date;
    }


    /**
     * Saves the channel as a favourite under the current category id. On any result code, the
     * channel is added to collectChannelList, and the callback receives the node the service
     * returned.
     */
    public void addCollect(final XulDataNode channel,final Callback callback) {
        String id = channel.getChildNodeValue("id");
        getDataService().insert(TestProvider.DP_USER_PRIVATE_DATA).where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_FAVORITES)
                .where("id").is(id).where("categoryid").is(_category_id).set("cp_info", "default_cp_id", "")
                .value(channel).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int resultCode, XulDataNode node) {
                super.onResult(clause, resultCode, node);
                notifyAdd(ChannelDataBase.this, channel, OperateType.COLLECT);
                if(callback!=null){
                    callback.cb(node);
                }
            }
        });
    }

    /**
     * Deletes favourites matching the channel id and the default cp id, regardless of category. It
     * then removes the channel from collectChannelList and calls the callback with no arguments.
     */
    public void removeCollect(final XulDataNode channel,final Callback callback) {
        String id = channel.getChildNodeValue("id");
        getDataService().delete(TestProvider.DP_USER_PRIVATE_DATA).where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_FAVORITES)
                .where("id").is(id).where(TestProvider.DK_CP_ID).is("default_cp_id")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int resultCode, XulDataNode node) {
                        super.onResult(clause, resultCode, node);
                        notifyRemove(ChannelDataBase.this, channel, OperateType.COLLECT);
                        if(callback!=null){
                            callback.cb();
                        }
                    }
                });
    }

    /**
     * Records the channel as often-watched and adds it to commonChannelList when the service
     * answers, whatever the result code.
     */
    public void addCommon(final XulDataNode channel) {
        XulDataService.obtainDataService().insert(TestProvider.DP_CHANNEL_COLLECT).where(TestProvider.DK_KEY).is(channel.getChildNodeValue("id"))
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_CHANNEL_OFTEN).value(channel).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int resultCode, XulDataNode node) {
                notifyAdd(ChannelDataBase.this, channel, OperateType.COMMON);
            }
        });
    }

    public void removeCommon(final XulDataNode channel) {
        XulDataService.obtainDataService().delete(TestProvider.DP_CHANNEL_COLLECT).where(TestProvider.DK_KEY).is(channel.getChildNodeValue("id"))
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_CHANNEL_OFTEN).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int resultCode, XulDataNode node) {
                notifyRemove(ChannelDataBase.this, channel, OperateType.COMMON);
            }
        });
    }

    /**
     * Stores a booking as an "item" node holding a clone of the channel and a clone of the
     * programme. The clones drop the per-view check_is_collect/check_is_booked flags and carry
     * item_type and the current bookedType.
     */
    public void addBooked(final XulDataNode channel, final XulDataNode playbill, final Callback callback) {
        if (channel == null || playbill == null) {
            return;
        }
        final XulDataNode dataNode = XulDataNode.obtainDataNode("item");

        XulDataNode clone = channel.makeClone();
        clone.setAttribute("check_is_collect", null);
        clone.setAttribute("item_type", "channel");
        dataNode.appendChild(clone);

        clone = playbill.makeClone();
        clone.setAttribute("check_is_booked", null);
        clone.setAttribute("item_type", "playbill");
        clone.setAttribute("booked_type", bookedType);
        dataNode.appendChild(clone);
        XulDataService.obtainDataService().insert(TestProvider.DP_CHANNEL_COLLECT).where(TestProvider.DK_KEY).is(channel.getChildNodeValue("id"))
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_CHANNEL_BOOKED)
                .value(dataNode).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int resultCode, XulDataNode node) {
                // onAddEvent looks for a "channel" child and a "playbill" child and uses their
                // first children. If that lookup throws, the exception is caught there and
                // bookedInfoList is left unchanged.
                notifyAdd(ChannelDataBase.this, dataNode, OperateType.BOOKED);
                if(callback!= null)callback.cb();
            }
        });

    }

    /**
     * The database row is matched by channel id, booking type and the time string "begin-end"
     * taken from the programme's playback time. Example: begin="100", end="200" gives "100-200". A
     * programme without a playback time is not deleted.
     */
    public void removeBooked(final XulDataNode channel, final XulDataNode playbill, final Callback callback) {
        if (channel == null || playbill == null) {
            return;
        }
        final XulDataNode dataNode = XulDataNode.obtainDataNode("item");
        XulDataNode clone = channel.makeClone();
        clone.setAttribute("item_type", "channel");
        dataNode.appendChild(clone);

        clone = playbill.makeClone();
        clone.setAttribute("item_type", "playbill");
        clone.setAttribute("booked_type", bookedType);
        dataNode.appendChild(clone);

        XulDataNode playback = clone.getChildNode("playback", "time");
        if (playback == null) {
            return;
        }
        String timeStr = playback.getAttributeValue("begin") + "-" + playback.getAttributeValue("end");
        XulDataService.obtainDataService().delete(TestProvider.DP_CHANNEL_COLLECT).where(TestProvider.DK_KEY).is(channel.getChildNodeValue("id"))
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_CHANNEL_BOOKED).where("booked_type").is(bookedType)
                .where("time").is(timeStr).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int resultCode, XulDataNode node) {
                notifyRemove(ChannelDataBase.this, dataNode, OperateType.BOOKED);
                if(callback != null) callback.cb();
            }
        });
    }

    /**
     * Mirrors a completed add into the in-memory lists, skipping entries already there by
     * channelIface equality. A booking is only counted when its booked_type equals this object's
     * bookedType. It then joins the channel's entry, creating the entry when the channel is new,
     * unless an equal programme is already listed.
     */
    public void onAddEvent(ChannelDataBase bus, XulDataNode data, OperateType type) {
        if (type == OperateType.COMMON) {
            int idx = getIndex(commonChannelList, data, channelIface);
            if (idx < 0) {
                commonChannelList.add(data);
            }
        } else if (type == OperateType.COLLECT) {
            int idx = getIndex(collectChannelList, data, channelIface);
            if (idx < 0) {
                collectChannelList.add(data);
            }
        } else if (type == OperateType.BOOKED) {
            try {
                XulDataNode channelNode = data.getChildNode("channel").getFirstChild();
                XulDataNode playbillNode = data.getChildNode("playbill").getFirstChild();
                String bookt = playbillNode.getAttributeValue("booked_type");
                if (TextUtils.equals(bookedType, bookt)) {
                    int index = getIndex(bookedInfoList, channelNode, bookedIface);
                    if (index < 0) {
                        BookedInfo bookedInfo = new BookedInfo();
                        bookedInfo.channel = channelNode;
                        bookedInfo.playbillList.add(playbillNode);
                        bookedInfoList.add(bookedInfo);
                    } else {
                        List<XulDataNode> tmpPlaybill = bookedInfoList.get(index).playbillList;
                        int idx2 = getIndex(tmpPlaybill, playbillNode, playbillIface);
                        if (idx2 < 0) {
                            tmpPlaybill.add(playbillNode);
                        }
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors a completed remove. For bookings, the programme is removed from its channel entry,
     * and the entry itself is removed once its programme list is empty.
     */
    public void onRemoveEvent(ChannelDataBase bus, XulDataNode data, OperateType type) {
        if (type == OperateType.COMMON) {
            int idx = getIndex(commonChannelList, data, channelIface);
            if (idx >= 0) {
                commonChannelList.remove(idx);
            }
        } else if (type == OperateType.COLLECT) {
            int idx = getIndex(collectChannelList, data, channelIface);
            if (idx >= 0) {
                collectChannelList.remove(idx);
            }
        } else if (type == OperateType.BOOKED) {
            try {
                XulDataNode channelNode = data.getChildNode("channel").getFirstChild();
                XulDataNode playbillNode = data.getChildNode("playbill").getFirstChild();
                String bookt = playbillNode.getAttributeValue("booked_type");
                if (TextUtils.equals(bookedType, bookt)) {
                    int index = getIndex(bookedInfoList, channelNode, bookedIface);
                    if (index >= 0) {
                        List<XulDataNode> tmpPlaybill = bookedInfoList.get(index).playbillList;
                        if (tmpPlaybill == null || tmpPlaybill.size() == 0) {
                            bookedInfoList.remove(index);
                        }
                        int idx2 = getIndex(tmpPlaybill, playbillNode, playbillIface);
                        if (idx2 >= 0) {
                            tmpPlaybill.remove(idx2);
                            if (tmpPlaybill == null || tmpPlaybill.size() == 0) {
                                bookedInfoList.remove(index);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both notify methods dispatch straight to the handlers on this same object.
     */
    protected void notifyAdd(ChannelDataBase bus, XulDataNode data, OperateType type) {
        onAddEvent(bus, data, type);
    }

    protected void notifyRemove(ChannelDataBase bus, XulDataNode data, OperateType type) {
        onRemoveEvent(bus, data, type);
    }

    /**
     * Returns true when the event was handled. Focus on a category, channel or date item starts a
     * debounced switch. A "massiveUpdated" event re-applies the status events to the views the
     * channel or programme list now holds.
     */
    public boolean handleAction(XulView view, String eventType, String name, String params, Object userdata) {
        if ("focus".equals(eventType)) {
            XulDataNode viewDataNode = view.getBindingData(0);
            if ("category_item".equals(name)) {
                switchCategory(viewDataNode);
                return true;
            } else if ("channel_item".equals(name)) {
                switchChannel(viewDataNode);
                return true;
            } else if ("date_item".equals(name)) {
                switchDate(viewDataNode);
                return true;
            }
        } else if ("massiveUpdated".equals(eventType)) {
            if ("channel".equals(name)) {
                XulLog.d("playbackMassiveUpdate", "ChannelMassiveUpdated");
                checkChannelMassiveViewStatus();
                return true;
            } else if ("playbill".equals(name)) {
                XulLog.d("playbackMassiveUpdate", "PlaybillMassiveUpdated");
                checkPlaybillMassiveViewStatus();
                return true;
            }
        }
        return false;
    }

    /**
     * Refocusing the selected category does nothing. Otherwise the lists are cleared and disabled
     * right away, and the fill runs 200 ms later. Example: passing over three categories within
     * 200 ms fills only the last. fillChannelListView re-enables the channel list, and
     * getPlaybillList re-enables the programme lists.
     */
    private void switchCategory(XulDataNode viewDataNode) {
        if (!categoryIface.equalsObject(viewDataNode, selectedCategoryNode)) {
            _resetMassiveDynamic();
            selectedCategoryNode = viewDataNode;

            if (null != delaySwitchCategory) {
                delaySwitchCategory.cancel();
            }
            enableXulView(false, channelMassiveView, playbillMassiveView, mediaPlaybillMassiveView);

            delaySwitchCategory = new CancellableRunnable() {
                @Override
                protected void doRun() {
                    fillChannelListView(selectedCategoryNode, null);
                }
            };
            XulApplication.getAppInstance().postDelayToMainLooper(delaySwitchCategory, 200);
        }
    }

    /**
     * The guide request waits 500 ms, and a newer focus cancels it, so scrolling through channels
     * only loads the channel that focus rests on.
     */
    private void switchChannel(XulDataNode viewDataNode) {
        if (!channelIface.equalsObject(viewDataNode, selectedChannelNode)) {
            setCurPlaybillTitle();
            selectedChannelNode = viewDataNode;

            if (null != delaySwitchChannel) {
                delaySwitchChannel.cancel();
            }

            delaySwitchChannel = new CancellableRunnable() {
                @Override
                protected void doRun() {
                    getPlaybillList(selectedChannelNode.getChildNodeValue("id"), selectedDateNode.getChildNodeValue("id"), null);
                }
            };
            XulApplication.getAppInstance().postDelayToMainLooper(delaySwitchChannel, 500);
        }
    }


    private void setCurPlaybillTitle() {
        String chanelName = selectedChannelNode.getChildNodeValue("name");
    }

    /**
     * Date focus is ignored until a channel is selected. Otherwise the guide reload is debounced
     * by 200 ms.
     */
    private void switchDate(XulDataNode viewDataNode) {
        if (null == selectedChannelNode) {
            return;
        }

        if (!dateIface.equalsObject(viewDataNode, selectedDateNode)) {
            selectedDateNode = viewDataNode;

            if (null != delaySwitchDate) {
                delaySwitchDate.cancel();
            }

            delaySwitchDate = new CancellableRunnable() {
                @Override
                protected void doRun() {
                    getPlaybillList(selectedChannelNode.getChildNodeValue("id"), selectedDateNode.getChildNodeValue("id"), null);
                }
            };
            XulApplication.getAppInstance().postDelayToMainLooper(delaySwitchDate, 200);
        }
    }

    /**
     * Sends each visible programme its state style from checkPlaybillState. The main list uses one
     * time taken before the loop. The second list reads the clock for each view.
     */
    public void checkPlaybillMassiveViewStatus() {

        final long currentTime = XulTime.currentTimeMillis();
        ((XulArea) playbillMassiveView).eachView(new XulArea.XulViewIterator() {
            @Override
            public boolean onXulView(int idx, XulView xulView) {
                XulDataNode viewDataNode = xulView.getBindingData(0);
                int state = checkPlaybillState(viewDataNode, currentTime);
                String type = PlayBillStateMap.get(state);
                fireEvent(xulView, APPEVENT_CHANGEVIEWSTATUS, new Object[]{
                        xulView, true, "playbill", type
                });
                return true;
            }
        });
        if (mediaPlaybillMassiveView != null) {
            ((XulArea) mediaPlaybillMassiveView).eachView(new XulArea.XulViewIterator() {
                @Override
                public boolean onXulView(int idx, XulView xulView) {
                    XulDataNode viewDataNode = xulView.getBindingData(0);
                    int state = checkPlaybillState(viewDataNode, XulTime.currentTimeMillis());
                    String type = PlayBillStateMap.get(state);
                    fireEvent(xulView, APPEVENT_CHANGEVIEWSTATUS, new Object[]{
                            xulView, true, "playbill", type
                    });
                    return true;
                }
            });
        }
    }

    public int checkPlaybillState(XulDataNode viewDataNode, long currentTime) {
        return 0;
    }

    /**
     * For each visible channel view: clears item_select, fires "select" with whether the view is
     * the selected channel, and sends its collect state. item_select is added back only when a
     * player is attached and the view shows the playing channel.
     */
    private void checkChannelMassiveViewStatus() {
        ((XulArea) channelMassiveView).eachView(new XulArea.XulViewIterator() {

            @Override
            public boolean onXulView(int idx, XulView xulView) {
                if (xulView.hasClass("item_select")) {
                    xulView.removeClass("item_select");
                }
                XulDataNode viewDataNode = xulView.getBindingData(0);
                boolean isFocus = PlaybackChannelHelper.channelIface.equalsObject(viewDataNode, selectedChannelNode);
                Object[] param = new Object[]{
                        xulView, isFocus, "channel", "select"
                };
                fireEvent(xulView, APPEVENT_CHANGEVIEWSTATUS, param);

                changeChannelCollectStatus(xulView, viewDataNode);
                if (_mp != null && PlaybackChannelHelper.channelIface.equalsObject(viewDataNode, playingChannelNode)) {
                    xulView.addClass("item_select");
                }
                xulView.resetRender();
                return true;
            }
        });
    }

    /**
     * Boolean.valueOf gives false for a missing or non-"true" attribute, so channels without the
     * flag show as not collected.
     */
    private void changeChannelCollectStatus(XulView xulView, XulDataNode viewDataNode) {
        boolean isCollect = Boolean.valueOf(viewDataNode.getAttributeValue("check_is_collect"));
        fireEvent(xulView, APPEVENT_CHANGEVIEWSTATUS, new Object[]{xulView, isCollect, "channel", "collect"});
    }

    /**
     * The MENU key toggles collection on a channel item and booking on a programme item. The key's
     * action is not checked.
     */
    public boolean handleKeyEvent(XulView view, KeyEvent event) {
        if (view != null) {
            int key = event.getKeyCode();
            int action = event.getAction();
            if (view.hasClass("channel_list_item") && key == KeyEvent.KEYCODE_MENU) {
                dealCollect(view);
                return true;
            } else if (view.hasClass("playbill_list_item") && key == KeyEvent.KEYCODE_MENU) {
                dealBooked(view);
                return true;
            }
        }
        return false;
    }

    /**
     * Toggles the booking of the focused programme for the selected channel. It does nothing
     * unless a category and a channel are selected, and the callback passed to the booking calls
     * does nothing.
     */
    protected void dealBooked(XulView view) {
        XulDataNode playbillDataNode = view.getBindingData(0);
        if (playbillDataNode == null || selectedCategoryNode == null || selectedChannelNode == null) {
            return;
        }
        boolean isBooked = Boolean.valueOf(playbillDataNode.getAttributeValue("check_is_booked"));
        Callback cb = new Callback() {

            @Override
            public void cb(Object... args) {

            }
        };
        if (isBooked) {
            removeBooked(selectedChannelNode, playbillDataNode, cb);
        } else {
            addBooked(selectedChannelNode, playbillDataNode, cb);
        }
    }

    /**
     * Inside the COLLECT category every item counts as collected, so MENU always removes it there.
     * Elsewhere the channel's check_is_collect flag decides between add and remove.
     */
    private void dealCollect(XulView view) {
        XulDataNode channelDataNode = view.getBindingData(0);
        if (channelDataNode == null) {
            return;
        }
        CategoryItem categoryItem = CategoryItem.parse(selectedCategoryNode);
        boolean isCollect = categoryItem.tag == CategoryItem.CategoryType.COLLECT || Boolean.valueOf(channelDataNode.getAttributeValue("check_is_collect"));
        final boolean finalIsCollect = isCollect;
        Callback cb = new Callback() {
            @Override
            public void cb(Object... args) {
                if (selectedCategoryNode == null) {
                    return;
                }
                // In the collect category the removed item's view is deleted. If the list is now
                // empty, focus moves to the category list. Otherwise idx + 1 is scrolled to,
                // focused and clicked, with makeTargetVisible clamping it. Example: removing item
                // 2 of 5 leaves 4 and targets 3; removing item 4 of 5 targets 5, clamped to 3.
                if (categoryItem.tag == CategoryItem.CategoryType.COLLECT && finalIsCollect) {
                    int idx = channelMassiveWrapper.getItemIdx(view);
                    channelMassiveWrapper.removeItem(view);
                    if (channelMassiveWrapper.itemNum() == 0) {
                        requestFocus(categoryListView);
                    } else {
                        makeTargetVisible(channelMassiveView, channelMassiveWrapper, true, idx + 1, false, new Callback() {
                            @Override
                            public void cb(Object... args) {
                                XulView view = (XulView) args[0];
                                fireEvent(view, APPEVENT_FIRECLICKEVENT, new Object[]{
                                        view
                                });
                            }
                        });
                    }
                } else {
                    // Outside the collect category the flag is flipped on the node and the view's
                    // collect style is refreshed. The item stays in place.
                    channelDataNode.setAttribute("check_is_collect", finalIsCollect ? "false" : "true");
                    changeChannelCollectStatus(view, channelDataNode);
                }
            }
        };
        if (isCollect) {
            removeCollect(channelDataNode, cb);
        } else {
            addCollect(channelDataNode, cb);
        }
    }

    /**
     * Every action goes through the page item "playback_category_list_area", whatever view it
     * concerns; the view is passed in params. Nothing is sent when the listener is missing or
     * reports an invalid render context.
     */
    public void fireEvent(XulView xulView, String eventName, Object[] params) {
        if (listener == null || !listener.isXulRenderContextValid()) {
            return;
        }
        XulPage xulPage = xulView.getOwnerPage();
        XulView clickEventView = xulPage.findItemById("playback_category_list_area");
        XulPage.invokeActionWithArgs(clickEventView, eventName, params);
    }

    /**
     * Clamps the position to the item range, forces a layout so the items can be positioned, then
     * scrolls with 0.614 alignment on both axes. Example: 5 items and chosePos 7 gives 4, and -3
     * gives 0. With no items the position ends at -1. The callback gets the item view at the
     * clamped position.
     */
    public void makeTargetVisible(XulView xulView, final XulMassiveAreaWrapper wrapper, final boolean requestFocus, int chosePos, final boolean anim, final Callback cb) {
        if (chosePos < 0) {
            chosePos = 0;
        }
        if (chosePos >= wrapper.itemNum()) {
            chosePos = wrapper.itemNum() - 1;
        }
        final int pos = chosePos;

        wrapper.getAsArea().getRender().getRenderContext().doLayout();
        wrapper.makeChildVisible(xulView.getParent(), chosePos, 0.614f, 0.614f, anim, new Runnable() {

            @Override
            public void run() {
                if (requestFocus) {
                    requestFocus(wrapper.getItemView(pos));
                }
                if (null != cb) {
                    cb.cb(wrapper.getItemView(pos));
                }
            }

        });
    }


    private void requestFocus(XulView view) {
        if (view != null) {
            view.getRootLayout().requestFocus(view);
        }
    }

    /**
     * Changing enabled state alone does not redraw, so each view is reset to render again. Null
     * views are skipped.
     */
    private void enableXulView(boolean b, XulView... views) {
        for (XulView xulView : views) {
            if (xulView != null) {
                xulView.setEnabled(b);
                xulView.resetRender();
            }
        }
    }

    /**
     * Clears the items and the remembered dynamic focus of each list and its slider area. Without
     * this, a new category would show stale items and restore focus to a removed view.
     */
    private void _resetMassiveDynamic() {
        channelMassiveWrapper.clear();
        ((XulArea) channelMassiveView).setDynamicFocus(null);
        channelMassiveView.findParentById("channel_list_slider").setDynamicFocus(null);

        playbillMassiveWrapper.clear();
        ((XulArea) playbillMassiveView).setDynamicFocus(null);
        playbillMassiveView.findParentById("playbill_list_area").setDynamicFocus(null);

        if (mediaPlaybillMassiveView != null) {
            mediaPlaybillMassiveWrapper.clear();
            ((XulArea) mediaPlaybillMassiveView).setDynamicFocus(null);
            mediaPlaybillMassiveView.findParentById("playbill_list_area").setDynamicFocus(null);
        }
    }

    /**
     * Cached current programme of one channel. Times come from attributes in seconds and are
     * stored in ms; missing values become 0.
     */
    private static class CurrentPlaybillInfo {
        public final long beginTime;
        public final long endTime;
        public final String name;

        public CurrentPlaybillInfo(long beginTime, long endTime, String name) {
            this.beginTime = beginTime;
            this.endTime = endTime;
            this.name = name;
        }

        public static CurrentPlaybillInfo parse(XulDataNode dataNode) {
            if (dataNode == null) {
                return null;
            }
            long beginTime = XulUtils.tryParseLong(dataNode.getAttributeValue("begin"), 0) * 1000;
            long endTime = XulUtils.tryParseLong(dataNode.getAttributeValue("end"), 0) * 1000;
            String name = dataNode.getChildNodeValue("name");
            return new CurrentPlaybillInfo(beginTime, endTime, name);
        }
    }

    /**
     * Static, so all instances share the cache. It is keyed by channel id as returned in the
     * current-programme query.
     */
    private static final Map<String, CurrentPlaybillInfo> currentPlaybillMap = new HashMap<>();
    private long createTime;

    @XulSubscriber(tag = CommonMessage.EVENT_LOAD_CURRENT_PLAYBILL)
    public void queryCurrentPlaybill(Object msg) {
        if (listener != null && !listener.isXulRenderContextValid()) {
            return;
        }
        if (categoryChannelData == null) {
            return;
        }
        //查询不在数据缓存或者已经过期的节目单
        XulQuery.XulQueryContext mediaListQC = XulQuery.compile("sub_items", "[type=media]");
        XulDataNode mediaList = mediaListQC.select(categoryChannelData);
        if (mediaList == null) {
            return;
        }
        long currTime = XulTime.currentTimeMillis();
        List<String> neetCheckList = new ArrayList<>();
        for (XulDataNode media = mediaList.getFirstChild(); media != null; media = media.getNext()) {
            String catId = media.getChildNodeValue("id");
            DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(catId);
            CurrentPlaybillInfo info = currentPlaybillMap.get(mediaId.videoId);
            //如果当前时间不在节目单的日期范围内 重新查找本地数据，否则不用再次获取
            if (info == null || info.beginTime > currTime || info.endTime < currTime) {
                neetCheckList.add(mediaId.videoId);
            }
        }
        //获取当前频道播放的节目单
        StringBuffer ids = new StringBuffer("");
        for (String id : neetCheckList) {
            ids.append(",").append(id);
        }
        if (ids.length() != 0) {
            queryCurrentPlaybill(ids.substring(1));
        }
    }

    @XulSubscriber(tag = CommonMessage.EVENT_UPDATE_PLAYBILL)
    public void updateCurrentPlaybill(Object msg) {
        if (listener != null && !listener.isXulRenderContextValid()) {
            return;
        }
        long currentTime = XulTime.currentTimeMillis();
        //不是同一天，清空节目单缓存并重新获取日期列表
        if (!isSameDay(new Date(currentTime), new Date(createTime))) {
            playbillCache.evictAll();
            getDateList();
            createTime = currentTime;
        }
    }

    /**
     * Puts each cached programme name into the channel item's "playing" child, creating the child
     * on first use, and pushes the changed node back to the wrapper. The cache is looked up with
     * the parsed media id's videoId.
     */
    private void updateChannelPlaying() {
        if (channelMassiveWrapper == null || channelMassiveWrapper.itemNum() == 0) {
            return;
        }
        for (int i = 0; i < channelMassiveWrapper.itemNum(); i++) {
            XulDataNode channelNode = channelMassiveWrapper.getItem(i);
            String id = channelNode.getChildNodeValue("id");
            DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(id);

            CurrentPlaybillInfo info = currentPlaybillMap.get(mediaId.videoId);
            if (info != null) {
                XulDataNode playingNode = channelNode.getChildNode("playing");
                if (playingNode == null) {
                    playingNode = channelNode.appendChild("playing");
                }
                playingNode.setValue(info.name);
                channelMassiveWrapper.updateItems(i, channelNode);
            }
        }
    }

    /**
     * Finds the channel's row in the channel list by channelIface equality and updates it.
     * Channels not in the list are skipped.
     */
    private void changeChannelPlaying(XulDataNode channel, XulDataNode playbillNode, long currtTime) {
        if (channel == null || playbillNode == null) {
            return;
        }
        XulDataNode playbillList = playbillNode.getChildNode("playlist");
        if (playbillList == null) {
            return;
        }
        int idx = -1;
        for (int i = 0; i < channelMassiveWrapper.itemNum(); i++) {
            XulDataNode tmp = channelMassiveWrapper.getItem(i);
            if (channelIface.equalsObject(channel, tmp)) {
                idx = i;
                break;
            }
        }
        if (idx != -1) {
            changeChannelPlaying(channel, playbillNode, idx, currtTime);
        }
    }

    /**
     * The first programme whose state is 0 (STATE_PLAYING) names the channel's "playing" child.
     * Since checkPlaybillState returns 0 here, that is the first programme of the list.
     */
    private void changeChannelPlaying(XulDataNode channel, XulDataNode playbillNode, int idx, long currTime) {
        if (channel == null || playbillNode == null) {
            return;
        }
        XulDataNode playbillList = playbillNode.getChildNode("playlist");
        if (playbillList == null) {
            return;
        }
        for (XulDataNode playbill = playbillList.getFirstChild(); playbill != null; playbill = playbill.getNext()) {

            int playState = checkPlaybillState(playbill, currTime);
            if (0 == playState) {
                String cName = channel.getChildNodeValue("name");
                String bName = playbill.getChildNodeValue("name");
                XulLog.d("dsminfo", "changeChannelPlaying:" + cName + "---" + bName);
                XulDataNode playingNode = channel.getChildNode("playing");
                if (playingNode == null) {
                    playingNode = channel.appendChild("playing");
                }
                playingNode.setValue(bName);
                channelMassiveWrapper.updateItems(idx, channel);
                break;
            }
        }
    }

    /**
     * Formatting and re-parsing as yyyy-MM-dd in the default time zone removes the time of day
     * before comparing. If anything throws, it returns true, so no day change is reported.
     */
    public static boolean isSameDay(Date lDate, Date rDate) {
        boolean result = true;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date l_date = sdf.parse(sdf.format(lDate));
            Date r_date = sdf.parse(sdf.format(rDate));
            result = l_date.equals(r_date);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Fetches the current programmes for a comma-separated id list and caches each one that has a
     * channel_id. It then refreshes the channel labels, but only when the result is not null.
     */
    public void queryCurrentPlaybill(String queryChannelIds) {

        getDataService().query(TestProvider.DP_CATALOGS).where(TestProvider.DK_CAT).is(TestProvider.DKV_CAT_CURRENT_PLAYBILL)
                .where("queryIds").is(queryChannelIds)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int resultCode, XulDataNode result) {
                        if (result != null) {
                            for (XulDataNode child = result.getFirstChild(); child != null; child = child.getNext()) {
                                String channelId = child.getChildNodeValue("channel_id");
                                CurrentPlaybillInfo info = CurrentPlaybillInfo.parse(child);
                                if (!TextUtils.isEmpty(channelId) && info != null) {
                                    currentPlaybillMap.put(channelId, info);
                                }
                            }
                            updateChannelPlaying();
                        }
                    }
                });
    }


    /**
     * Returns the value of the media's tags/tag[type=channel] node, or "" when the media or tag is
     * missing.
     */
    public static final String getChannelNum(XulDataNode media) {
        if (media == null) {
            return "";
        }
        XulQuery.XulQueryContext tagTypeQC = XulQuery.compile("tags", "tag", "[type=channel]");
        XulDataNode tagType = tagTypeQC.select(media);
        return tagType == null ? "" : tagType.getValue();
    }

    /**
     * @return [0]开始时间,[1]Max,[2]Min
     */
    public static final long[] getChannelLiveShiftInfo(XulDataNode info) {
        // All three values stay 0 unless playlist/item/live/shift exists. The values are given in
        // seconds and converted to ms.
        long[] shiftInfo = new long[]{0, 0, 0};
        if (info == null) {
            return shiftInfo;
        }
        XulQuery.XulQueryContext liveShiftQ = XulQuery.compile("playlist", "item", "live", "shift");
        XulDataNode time = liveShiftQ.select(info);

        if (time != null) {
            shiftInfo[0] = XulUtils.tryParseLong(time.getAttributeValue("begin")) * 1000;
            shiftInfo[1] = XulUtils.tryParseLong(time.getAttributeValue("max")) * 1000;
            shiftInfo[2] = XulUtils.tryParseLong(time.getAttributeValue("min")) * 1000;
        }
        return shiftInfo;
    }

    public XulDataNode getSelectedCategoryNode() {
        return selectedCategoryNode;
    }

    @Override
    public XulDataNode getCurChannelDataNode() {
        return selectedChannelNode;
    }

    public XulDataNode getSelectedPlaybillNode() {
        return selectedPlaybillNode;
    }

    public XulDataNode getSelectedDateNode() {
        return selectedDateNode;
    }

    public void setSelectedDateNode(XulDataNode node) {
        this.selectedDateNode = node;
    }

    public static class CategoryItem {
        /**
         * index is what category nodes carry as tag_index and what fillCategoryListView uses to
         * type categories by list position.
         */
        public static enum CategoryType {
            COLLECT(0),
            COMMON(1),
            ALL(2),
            LOOP(3),
            VIP(4),
            BOOKED(5);

            public final int index;

            CategoryType(int index) {
                this.index = index;
            }

            /**
             * Any index outside 0–5 maps to COLLECT, so a missing or unparsable tag_index is
             * treated as the collect category.
             */
            public static CategoryType getCategoryTypeByIndex(int idx) {
                switch (idx) {
                    case 0:
                        return CategoryType.COLLECT;
                    case 1:
                        return CategoryType.COMMON;
                    case 2:
                        return CategoryType.ALL;
                    case 3:
                        return CategoryType.LOOP;
                    case 4:
                        return CategoryType.VIP;
                    case 5:
                        return CategoryType.BOOKED;
                    default:
                        return CategoryType.COLLECT;
                }
            }
        }

        public final String name;
        public final String id;
        public final CategoryType tag;
        public final String imageNormal;
        public final String imageFocus;
        public final String imageSelect;

        /**
         * Image paths come from the lower-cased type name. Example: ALL with "focus" gives
         * ".../icon_category_all_focus.png".
         */
        public CategoryItem(String categoryId, String categoryName, CategoryItem.CategoryType typeId) {
            name = categoryName;
            id = categoryId;
            tag = typeId;
            imageNormal = getImage("normal");
            imageFocus = getImage("focus");
            imageSelect = getImage("select");
        }

        private String getImage(String type) {
            return "file:///.assets/images/channel_list/icon_category_" + tag.name().toLowerCase() + "_" + type + ".png";
        }

        /**
         * Builds the node that list items are bound to: id, tag_index, tag_name, three typed
         * images and name. The static parse below reads back id, name and tag_index.
         */
        public XulDataNode parse() {
            XulDataNode node = XulDataNode.obtainDataNode("category");
            node.appendChild("id", id);
            node.appendChild("tag_index", String.valueOf(tag.index));
            node.appendChild("tag_name", tag.name());
            XulDataNode images = node.appendChild("images");
            addImages(images, "select");
            addImages(images, "normal");
            addImages(images, "focus");
            node.appendChild("name", name);
            return node;
        }

        /**
         * A null node gives the collect category, so callers such as fillChannelListView and
         * dealCollect treat "nothing selected" as COLLECT.
         */
        public static CategoryItem parse(XulDataNode categoryNode) {
            if (categoryNode == null) {
                return new CategoryItem("category_collect", "收藏", CategoryType.COLLECT);
            }
            String id = categoryNode.getChildNodeValue("id");
            String cateName = categoryNode.getChildNodeValue("name");
            int tagIndex = XulUtils.tryParseInt(categoryNode.getChildNodeValue("tag_index"));
            CategoryType typeId = CategoryType.getCategoryTypeByIndex(tagIndex);
            return new CategoryItem(id, cateName, typeId);
        }

        /**
         * The parameter is the image type. An unknown type falls back to the normal image.
         */
        private void addImages(XulDataNode images, String normal) {
            String image = imageNormal;
            if ("select".equals(normal)) {
                image = imageSelect;
            } else if ("normal".equals(normal)) {
                image = imageNormal;
            } else if ("focus".equals(normal)) {
                image = imageFocus;
            }
            images.appendChild("image", image).setAttribute("type", normal);
        }
    }


}
