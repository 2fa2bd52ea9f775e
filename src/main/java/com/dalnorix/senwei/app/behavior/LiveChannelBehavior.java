/*
 * Drives a channel editing page: on start-up it loads saved per-channel records and the channel
 * list of the category passed in the behavior params. It merges each saved collect, visibility and
 * sort value onto the channel with the same child "id", sorts the channels and fills a massive
 * list area. Row buttons move a channel up or down, toggle whether it is collected, delete it to
 * the tail section, or add it back at its catalog position. Each move is applied both to the
 * massive wrapper and to sortList, which must keep the same order. A collect toggle is saved at
 * once, and the whole list is renumbered and saved when the page stops.
 */
package com.dalnorix.senwei.app.behavior;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.Utils.XulQuery;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulLayout;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 频道设置
 */
public class LiveChannelBehavior extends BaseBehavior {

    public static final String CHANNEL_COLLECT = "channel_collect";//频道(0正常，1收藏)

    public static final String CHANNEL_COLLECT_ADD = "1";//频道(1收藏)
    public static final String CHANNEL_COLLECT_NORMAL = "0";//频道(0正常)

    public static final String CHANNEL_TYPE = "channel_type";//频道类型(1展示，0删除)

    public static final String CHANNEL_TYPE_ADD = "1";//频道类型(1展示)
    public static final String CHANNEL_TYPE_NORMAL = "0";//频道类型(0删除)

    /**
     * Millisecond timestamp written when a channel is deleted and reset to "0" when it is added
     * back; sortLiveChannelList orders channels that have no sort number by this value.
     */
    public static final String CHANNEL_REMOVE_TIME = "channel_remove_time";//频道删除时间

    /**
     * A value of -1 means no saved position; sortLiveChannelList counts it as 99999 against
     * numbered channels, and saveLiveChannel gives it to every deleted channel.
     */
    public static final String CHANNEL_SORT = "channel_sort";//频道排序(默认为-1)

    /**
     * Position in the catalog response, set once in initChannelList; dealOperate_add puts a
     * re-added channel back at this index.
     */
    public static final String CHANNEL_INDEX = "channel_index";//频道初始位置

    public static final String PAGE_ID = "live_channel_page";

    /**
     * Category id from the behavior params; it is validated on start-up and then used as the
     * category of the channel list query.
     */
    private String _assetCategoryId;

    private XulView massive;//模块
    private XulMassiveAreaWrapper massiveWrapper;//模块包装
    private XulView sliderView;//滑块

    /**
     * Button that restores deleted channels; it also takes focus when Up is pressed on the first
     * row and focus does not move.
     */
    private XulView restoreView;
    /**
     * Focus after a key-down dispatch, compared with lastFocusView to detect an Up press that
     * moved nothing.
     */
    private XulView currentFocusView;
    private XulView lastFocusView;

    /**
     * Working channel order, kept in the same order as the items in massiveWrapper, because the
     * move, delete and add handlers insert into it at massive indices.
     */
    private List<XulDataNode> sortList = new ArrayList<XulDataNode>();//排序列表
    /**
     * Clones of saved channel records; fillPage reads them to restore each channel's collect, type
     * and sort attributes.
     */
    private List<XulDataNode> saveList = new ArrayList<XulDataNode>();//保存列表

    /**
     * Localized button labels loaded on start-up; dealOperateItemFocus shows them only while a row
     * has focus.
     */
    private String str_up;
    private String str_down;
    private String str_del;
    private String str_collect;
    private String str_uncollect;

    public LiveChannelBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    public static final String NAME = LiveChannelBehavior.class.getSimpleName();

    /**
     * Registers a factory under the simple class name so the behavior manager can create this
     * behavior for a presenter.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulActivity) {
                return new LiveChannelBehavior(xulActivity);
            }

            @Override
            public Class getBehaviorClass() {
                return LiveChannelBehavior.class;
            }
        });
    }

    @Override
    protected void appOnStartUp(boolean firstStartUp) {
        // A null params bundle leaves the page without data and shows no error; an empty or
        // unparseable category id shows the error dialog instead.
        Bundle params = _presenter.xulGetBehaviorParams();
        if (params != null) {
            _assetCategoryId = params.getString("categoryId");
            if (TextUtils.isEmpty(_assetCategoryId)) {
                showErrorDialog("101300608");
            } else {
                DataModelUtils.CategoryId categoryId = DataModelUtils.parseCategoryId(_assetCategoryId);
                if (!categoryId.isValid()) {
                    showErrorDialog("101300608");
                } else {
                    str_up = App.xulQueryLang("#lang/liveChannel/operateUp", "");
                    str_down = App.xulQueryLang("#lang/liveChannel/operateDown", "");
                    str_del = App.xulQueryLang("#lang/liveChannel/operateDel", "");
                    str_collect = App.xulQueryLang("#lang/liveChannel/operateCollect", "");
                    str_uncollect = App.xulQueryLang("#lang/liveChannel/operateUncollect", "");

                    massive = _xulRenderContext.findItemById("channel_list_massive");//模块
                    massiveWrapper = XulMassiveAreaWrapper.fromXulView(massive);//模块包装

                    sliderView = _xulRenderContext.findItemById("channel_list_slider");//滑块
                    restoreView = _xulRenderContext.findItemById("restore_btn");

                    // fillPage reads saveList, so the saved records are queried before the channel
                    // list is requested.
                    initSaveChannelList();//初始化收藏列表

                    initChannelList();//请求频道列表数据
                }
            }
        }
    }

    /**
     * 初始化收藏列表
     */
    private void initSaveChannelList() {
        // Reads every saved channel record under the key "allValues" and clones each child into
        // saveList; nothing is added when the result is null.
        XulDataService.QueryClause queryClause = xulGetDataService()
                .query(TestProvider.DP_CHANNEL_COLLECT);

        queryClause.where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_CHANNEL_COLLECT)
                .where(TestProvider.DK_KEY).is("allValues")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int errno, XulDataNode dataNode) {
                        if (dataNode != null) {
                            dataNode = dataNode.getFirstChild();
                            while (dataNode != null) {
                                XulDataNode save_item = dataNode.makeClone();
                                saveList.add(save_item);//保存收藏频道
                                dataNode = dataNode.getNext();
                            }
                        }
                    }
                });
    }

    /**
     * 初始化直播列表，请求数据
     */
    private void initChannelList() {
        // Requests the category's full catalog; each child of "sub_items" becomes a cloned channel
        // node, and nothing is shown when the result or "sub_items" is missing.
        XulDataService.QueryClause clause = xulGetDataService().query(TestProvider.DP_CATALOGS);
        clause.where(TestProvider.DK_CAT).is(_assetCategoryId).
                where(TestProvider.DK_FILTER).is(TestProvider.DKV_FILTER_ALL)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int errno, XulDataNode dataNode) {
                        if (dataNode != null) {
                            XulDataNode sub_items = dataNode.getChildNode("sub_items");
                            if (sub_items != null) {//频道列表
                                List<XulDataNode> cmsList = new ArrayList<XulDataNode>();
                                int index = 0;
                                XulDataNode item = sub_items.getFirstChild();
                                while (item != null) {
                                    XulDataNode cms_item = item.makeClone();
                                    // These defaults describe a channel with no saved record: not
                                    // collected, shown, no sort number, and its catalog position
                                    // as the index; fillPage overwrites the first three when a
                                    // saved record matches.
                                    cms_item.setAttribute(CHANNEL_COLLECT, CHANNEL_COLLECT_NORMAL);
                                    cms_item.setAttribute(CHANNEL_TYPE, CHANNEL_TYPE_ADD);
                                    cms_item.setAttribute(CHANNEL_SORT, String.valueOf(-1));
                                    cms_item.setAttribute(CHANNEL_INDEX, String.valueOf(index));
                                    cmsList.add(cms_item);
                                    item = item.getNext();
                                    index++;
                                }

                                fillPage(cmsList);//填充数据到页面
                            }
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errorCode) {
                        super.onError(clause, errorCode);
                    }
                });
    }

    /**
     * 填充数据到页面
     *
     * @param cmsList
     */
    private void fillPage(List<XulDataNode> cmsList) {
        // Each catalog channel takes the collect, type and sort values of the first saved record
        // with the same id; the saved remove time is not copied.
        XulDataNode cms_item;
        XulDataNode save_item;

        for (int i = 0; i < cmsList.size(); i++) {
            cms_item = cmsList.get(i);
            for (int j = 0; j < saveList.size(); j++) {//收藏频道
                save_item = saveList.get(j);
                if (equalsXulDataNode(cms_item, save_item)) {
                    cms_item.setAttribute(CHANNEL_COLLECT, save_item.getAttributeValue(CHANNEL_COLLECT));
                    cms_item.setAttribute(CHANNEL_TYPE, save_item.getAttributeValue(CHANNEL_TYPE));
                    cms_item.setAttribute(CHANNEL_SORT, save_item.getAttributeValue(CHANNEL_SORT));
                    break;
                }
            }

            sortList.add(cms_item);//频道排序列表
        }

        // Sorting happens before any item is added, so the massive area and sortList start out in
        // the same order.
        sortLiveChannelList(sortList);//排序

        for (int i = 0; i < sortList.size(); i++) {
            massiveWrapper.addItem(sortList.get(i));
        }

        massiveWrapper.syncContentView();
    }

    @Override
    public void xulDoAction(XulView source, String action, String type, String command, Object extra) {
        // Focus on any view and blur with the command liveChannelStatusChanged both go to
        // dealOperateItemFocus, which fills the row's labels on focus and clears them on blur.
        if ("focus".equals(action) || ("blur".equals(action) && "liveChannelStatusChanged".equals(command))) {//右侧操作按钮焦点改变
            dealOperateItemFocus(source, "focus".equals(action));
        } else if ("click".equals(action) && "liveChannelOperate".equals(command)) {//操作右侧按钮(上移、下移、收藏、删除)
            dealOperateItemClick(source);
        } else if ("massiveUpdated".equals(action) && "channelListMassiveUpdated".equals(command)) {
            dealMassiveUpdated();
        } else {
            // The restore click is handled here and then still passed to the base behavior, like
            // every other unmatched action.
            if ("click".equals(action) && "restore".equals(command)) {//恢复已删除频道
                dealRestore();
            }
            super.xulDoAction(source, action, type, command, extra);
        }
    }

    /**
     * 恢复已删除频道
     */
    private void dealRestore() {
        // Every channel becomes shown with no sort number but keeps its remove time, so the sort
        // orders all of them by remove time with 0 read as now; a channel deleted earlier comes
        // before one whose remove time is 0, and ties keep their order because Collections.sort is
        // stable.
        for (XulDataNode item : sortList) {
            item.setAttribute(CHANNEL_TYPE, CHANNEL_TYPE_ADD);
            item.setAttribute(CHANNEL_SORT, String.valueOf(-1));
        }

        sortLiveChannelList(sortList);

        // The area is cleared and refilled from sortList so that both keep the same order.
        massiveWrapper.clear();

        for (XulDataNode item : sortList) {
            massiveWrapper.addItem(item);
        }

        massiveWrapper.syncContentView();
    }

    private void dealMassiveUpdated() {
        // When nothing holds focus, focus goes to the first row.
        XulView focusedView = _xulRenderContext.getLayout().getFocus();
        if (focusedView == null) {
            _xulRenderContext.getLayout().requestFocus(massiveWrapper.getItemView(0));
        }

        // Rows without a rendered view are skipped; for each shown channel the collect button's
        // item_collect_yes class is set to match the collect attribute.
        for (int i = 0; i < massiveWrapper.itemNum(); i++) {
            XulView item_view = massiveWrapper.getItemView(i);
            if (item_view == null) {
                XulLog.d(TAG, "dealMassiveUpdated--->view is null:" + i);
                continue;
            }
            XulDataNode item_data = massiveWrapper.getItem(i);
            String type = item_data.getAttributeValue(CHANNEL_TYPE);
            if (CHANNEL_TYPE_ADD.equals(type)) {
                String collect = item_data.getAttributeValue(CHANNEL_COLLECT);
                XulView view_collect = item_view.findItemById("collect");
                changeCollectViewStatus(view_collect, CHANNEL_COLLECT_ADD.equals(collect));
            }
        }
    }

    /**
     * 上移、下移、收藏、删除、添加
     *
     * @param source
     */
    private void dealOperateItemClick(XulView source) {
        // Each button sits inside a row of class item_class whose first binding is the channel
        // node; the button id selects the operation.
        XulView areaItem = source.findParentByClass("item_class");
        XulDataNode item_data = areaItem.getBindingData(0);

        String id = source.getId();

        if ("up".equals(id)) {//向上移动
            dealOperate_up(areaItem, source, item_data);
        } else if ("down".equals(id)) {//向下移动
            dealOperate_down(areaItem, source, item_data);
        } else if ("collect".equals(id)) {//收藏
            dealOperate_collect(areaItem, source, item_data);
        } else if ("del".equals(id)) {//删除
            dealOperate_del(areaItem, source, item_data);
        } else if ("add".equals(id)) {//添加
            dealOperate_add(areaItem, source, item_data);
        }
    }

    /**
     * 上移
     *
     * @param areaItem
     * @param source
     * @param item_data
     */
    private void dealOperate_up(XulView areaItem, XulView source, XulDataNode item_data) {
        // The first row cannot move up; sortList gets the same move as the massive area so their
        // indices stay aligned.
        int index = massiveWrapper.getItemIdx(areaItem);
        if (index > 0 && index < massiveWrapper.itemNum()) {
            addXulDataNode(item_data, index - 1);
            massiveWrapper.removeItem(index);
            massiveWrapper.addItem(index - 1, item_data);
            massiveWrapper.syncContentView();

            final int final_index = index - 1;
            // Focus goes back to the moved row's up button only after layout finishes, when the
            // row view at the new index exists.
            _xulRenderContext.scheduleLayoutFinishedTask(new Runnable() {
                @Override
                public void run() {
                    findOperateItemFocus(final_index, "up");
                }
            });
        }
    }

    /**
     * 下移
     *
     * @param areaItem
     * @param source
     * @param item_data
     */
    private void dealOperate_down(XulView areaItem, XulView source, XulDataNode item_data) {
        int index = massiveWrapper.getItemIdx(areaItem);
        // A channel moves down only if the next row is a shown channel, so shown channels never
        // move into the deleted section. Example: with rows A, B, C and A at 0, removing A gives
        // B, C, and inserting it at 1 gives B, A, C.
        if (index >= 0 && index < massiveWrapper.itemNum() - 1) {
            XulDataNode next_data = massiveWrapper.getItem(index + 1);
            if (CHANNEL_TYPE_ADD.equals(next_data.getAttributeValue(CHANNEL_TYPE))) {
                addXulDataNode(item_data, index + 1);
                massiveWrapper.removeItem(index);
                massiveWrapper.addItem(index + 1, item_data);
                massiveWrapper.syncContentView();

                final int final_index = index + 1;
                _xulRenderContext.scheduleLayoutFinishedTask(new Runnable() {
                    @Override
                    public void run() {
                        findOperateItemFocus(final_index, "down");
                    }
                });
            }
        }
    }

    /**
     * 收藏
     *
     * @param areaItem
     * @param source
     * @param item_data
     */
    private void dealOperate_collect(XulView areaItem, XulView source, XulDataNode item_data) {
        // Toggles the collect attribute and saves this one channel at once, then updates the
        // button's class and sets its label to the opposite action, for example uncollect right
        // after collecting.
        String collect = item_data.getAttributeValue(CHANNEL_COLLECT);
        boolean is_collect = CHANNEL_COLLECT_ADD.equals(collect) ? false : true;

        item_data.setAttribute(CHANNEL_COLLECT, is_collect ? CHANNEL_COLLECT_ADD : CHANNEL_COLLECT_NORMAL);//是否收藏

        saveLiveChannel(item_data);//保存

        changeCollectViewStatus(source, is_collect);

        source.setAttr("text", is_collect ? str_uncollect : str_collect);//显示收藏/取消收藏
        source.resetRender();
    }

    /**
     * 删除
     *
     * @param areaItem
     * @param source
     * @param item_data
     */
    private void dealOperate_del(XulView areaItem, XulView source, XulDataNode item_data) {
        // final_index is the row that takes focus afterwards; the next channel moves up into it
        // once the deleted row is removed.
        int final_index = massiveWrapper.getItemIdx(areaItem);//删除项索引

        getChannelNum(item_data);//频道号

        // del_index ends one before the first deleted channel, or at the last index when none is
        // deleted; after the row is removed this is the head of the deleted section. Example: with
        // A, B, C, X, where X is deleted, deleting A gives del_index 2, and inserting into B, C, X
        // at 2 gives B, C, A, X. With A, B, C and no deletions, del_index 2 puts A after B, C.
        int del_index = massiveWrapper.itemNum() - 1;
        for (int i = 0; i < massiveWrapper.itemNum(); i++) {
            XulDataNode item = massiveWrapper.getItem(i);
            if (CHANNEL_TYPE_NORMAL.equals(item.getAttributeValue(CHANNEL_TYPE))) {
                del_index = i - 1;
                break;
            }
        }

        massiveWrapper.removeItem(areaItem);//删除项

        // The channel is marked deleted with the current time, then moved to del_index in both
        // sortList and the area.
        item_data.setAttribute(CHANNEL_TYPE, CHANNEL_TYPE_NORMAL);
        item_data.setAttribute(CHANNEL_REMOVE_TIME, String.valueOf(XulTime.currentTimeMillis()));
        addXulDataNode(item_data, del_index);
        massiveWrapper.addItem(del_index, item_data);
        massiveWrapper.syncContentView();

        // If the row now at final_index is a shown channel its del button gets focus; otherwise it
        // is a deleted channel and its add button does. makeChildVisible brings that row into view
        // in the slider and gets the focus step as its callback.
        final String focus_id = CHANNEL_TYPE_ADD.equals(massiveWrapper.getItem(final_index).getAttributeValue(CHANNEL_TYPE)) ? "del" : "add";
        massiveWrapper.makeChildVisible(sliderView, final_index, 0.5f, 0.5f, false, new Runnable() {
            @Override
            public void run() {
                findOperateItemFocus(final_index, focus_id);
            }
        });
    }

    /**
     * 添加
     *
     * @param areaItem
     * @param source
     * @param item_data
     */
    private void dealOperate_add(XulView areaItem, XulView source, XulDataNode item_data) {
        getChannelNum(item_data);//频道号

        // The channel goes back to its catalog position, not to where it was before deletion; its
        // remove time becomes "0", which the sort reads as now.
        int add_index = XulUtils.tryParseInt(item_data.getAttributeValue(CHANNEL_INDEX));

        massiveWrapper.removeItem(areaItem);//删除项

        item_data.setAttribute(CHANNEL_REMOVE_TIME, "0");
        item_data.setAttribute(CHANNEL_TYPE, CHANNEL_TYPE_ADD);
        addXulDataNode(item_data, add_index);
        massiveWrapper.addItem(add_index, item_data);
        massiveWrapper.syncContentView();

        final int final_index = add_index;
        // Focus goes to the re-added row's up button through the callback given to
        // makeChildVisible, which brings that row into view.
        massiveWrapper.makeChildVisible(sliderView, final_index, 0.5f, 0.5f, false, new Runnable() {
            @Override
            public void run() {
                findOperateItemFocus(final_index, "up");
            }
        });
    }

    /**
     * 右侧操作按钮焦点改变
     *
     * @param source
     * @param isFocused
     */
    private void dealOperateItemFocus(XulView source, boolean isFocused) {
        XulView areaItem = source.findParentByClass("item_class");

        XulDataNode item_data = areaItem.getBindingData(0);
        String collect = item_data.getAttributeValue(CHANNEL_COLLECT);
        // Only operate_item buttons without the hide class are changed. On focus each empty label
        // is filled, and the collect label depends on the current collect state. On blur each
        // non-empty label is cleared, and labels that are already set are left as they are.
        boolean is_collect = CHANNEL_COLLECT_ADD.equals(collect) ? true : false;

        XulArrayList<XulView> items = areaItem.findItemsByClass("operate_item");
        for (int i = 0; i < items.size(); i++) {
            XulView item = items.get(i);
            if (item.hasClass("hide")) {
                continue;
            }
            String id = item.getId();
            String str = item.getAttrString("text");
            boolean isRefresh = false;
            if (isFocused && TextUtils.isEmpty(str)) {
                if ("up".equals(id)) {
                    item.setAttr("text", str_up);
                } else if ("down".equals(id)) {
                    item.setAttr("text", str_down);
                } else if ("del".equals(id)) {
                    item.setAttr("text", str_del);
                } else if ("collect".equals(id) && is_collect) {
                    item.setAttr("text", str_uncollect);
                } else if ("collect".equals(id) && !is_collect) {
                    item.setAttr("text", str_collect);
                }
                isRefresh = true;
            } else if (!isFocused && !TextUtils.isEmpty(str)) {
                item.setAttr("text", "");
                isRefresh = false;
            }
            // Only filled labels trigger a re-render, and the add button is never re-rendered
            // here; cleared labels are not re-rendered either.
            if (isRefresh && !"add".equals(id)) {
                item.resetRender();
            }
        }
    }

    /**
     * 焦点在上移、下移、删除或添加以后定位
     *
     * @param index
     * @param id
     */
    private void findOperateItemFocus(int index, String id) {
        // Does nothing for an empty id or when the row at index has no rendered view.
        if (!TextUtils.isEmpty(id)) {
            XulView area = massiveWrapper.getItemView(index);
            if (area != null) {
                XulView view = area.findItemById(id);
                _xulRenderContext.getLayout().requestFocus(view);
            }
        }
    }

    /**
     * @param item_data
     * @param index     插入位置
     */
    private void addXulDataNode(XulDataNode item_data, int index) {
        // Any node with the same id is removed first, so a channel appears only once in sortList;
        // an index outside the list appends it. The index is a massive-area index, which is valid
        // only because both lists hold the same order.
        removeXulDataNode(item_data);
        if (index < 0 || index >= sortList.size()) {
            sortList.add(item_data);
        } else {
            sortList.add(index, item_data);
        }
    }

    private void removeXulDataNode(XulDataNode item_data) {
        // Removes only the first node whose id matches; nothing happens when none matches.
        int index = getXulDataNodeIndex(item_data);
        if (index >= 0 && index < sortList.size()) {
            sortList.remove(index);
        }
    }

    /**
     * Linear search by child id; returns -1 when no node matches.
     */
    private int getXulDataNodeIndex(XulDataNode item_data) {
        int index = -1;
        for (int i = 0; i < sortList.size(); i++) {
            XulDataNode item = sortList.get(i);
            if (equalsXulDataNode(item_data, item)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * 保存频道列表
     */
    private void saveLiveChannel() {
        //删除以前收藏列表
        xulGetDataService().delete(TestProvider.DP_CHANNEL_COLLECT)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_CHANNEL_COLLECT)
                .where(TestProvider.DK_KEY).is("all")
                .exec(null);

        // The delete above targets records under key "all" and passes no callback. The loop
        // renumbers the list: shown channels get 0, 1, 2 in list order, deleted ones get -1, and
        // every channel is stored. Example: A shown, B deleted and C shown give A 0, B -1 and C 1.
        XulDataNode item_data;
        int sort_index = 0;//频道排序
        for (int i = 0; i < sortList.size(); i++) {
            item_data = sortList.get(i);

            if (CHANNEL_TYPE_ADD.equals(item_data.getAttributeValue(CHANNEL_TYPE))) {//显示
                item_data.setAttribute(CHANNEL_SORT, String.valueOf(sort_index));
                sort_index++;
            } else {//删除
                item_data.setAttribute(CHANNEL_SORT, String.valueOf(-1));
            }

            saveLiveChannel(item_data);
        }
    }

    /**
     * 保存单个频道
     *
     * @param source
     */
    private void saveLiveChannel(XulDataNode source) {
        // Stores the whole node, attributes included, with the channel's child id as the key; no
        // result callback is given.
        xulGetDataService()
                .insert(TestProvider.DP_CHANNEL_COLLECT)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_CHANNEL_COLLECT)
                .where(TestProvider.DK_KEY).is(source.getChildNodeValue("id"))
                .value(source)
                .exec(null);
    }

    /**
     * 比较两频道数据
     *
     * @param node1
     * @param node2
     * @return
     */
    private boolean equalsXulDataNode(XulDataNode node1, XulDataNode node2) {
        // Two channels match when their child "id" values are equal by TextUtils.equals; a null
        // node never matches.
        boolean equals = false;

        if (node1 != null && node2 != null) {
            String id1 = node1.getChildNodeValue("id");
            String id2 = node2.getChildNodeValue("id");
            equals = TextUtils.equals(id1, id2);
        }

        return equals;
    }

    /**
     * 排序
     *
     * @param list
     */
    private void sortLiveChannelList(List<XulDataNode> list) {
        // The current time is read once, so every comparison treats a remove time of 0 as the same
        // value.
        final long currentTime = XulTime.currentTimeMillis();
        Collections.sort(list, new Comparator<XulDataNode>() {
            @Override
            public int compare(XulDataNode lhs, XulDataNode rhs) {
                // Channels with a sort number come first in ascending order, because against a
                // numbered channel a -1 counts as 99999; when both are -1 they are ordered by
                // remove time. Example: sort values 2, -1 and 0 give the order 0, 2, -1, and two
                // unnumbered channels with remove times 500 and 300 put 300 first.
                int l_sort = XulUtils.tryParseInt(lhs.getAttributeValue(CHANNEL_SORT), -1);
                int r_sort = XulUtils.tryParseInt(rhs.getAttributeValue(CHANNEL_SORT), -1);
                if (l_sort == -1 && r_sort == -1) {
                    long l_time = XulUtils.tryParseLong(lhs.getAttributeValue(CHANNEL_REMOVE_TIME));
                    if (l_time == 0) {
                        l_time = currentTime;
                    }

                    long r_time = XulUtils.tryParseLong(rhs.getAttributeValue(CHANNEL_REMOVE_TIME));
                    if (r_time == 0) {
                        r_time = currentTime;
                    }
                    return Long.valueOf(l_time).compareTo(Long.valueOf(r_time));
                } else {
                    l_sort = (l_sort == -1) ? 99999 : l_sort;
                    r_sort = (r_sort == -1) ? 99999 : r_sort;
                    return Integer.valueOf(l_sort).compareTo(Integer.valueOf(r_sort));
                }
            }
        });
    }

    private void changeCollectViewStatus(XulView view, boolean isCollec) {
        // Adds or removes item_collect_yes only when the state actually changes, and re-renders
        // only then.
        if (isCollec && !view.hasClass("item_collect_yes")) {
            view.addClass("item_collect_yes");
            view.resetRender();
        } else if (!isCollec && view.hasClass("item_collect_yes")) {
            view.removeClass("item_collect_yes");
            view.resetRender();
        }
    }

    /**
     * 获取频道号
     *
     * @param source
     * @return
     */
    private int getChannelNum(XulDataNode source) {
        // Selects the tag under "tags" whose type attribute is channel and parses its value, or
        // returns 0 when there is no such tag.
        XulQuery.XulQueryContext queryContext = XulQuery.compile("tags", "tag", "[type=channel]");
        XulDataNode tag = queryContext.select(source);
        return tag != null ? XulUtils.tryParseInt(tag.getValue()) : 0;
    }

    @Override
    public void xulOnStop() {
        // Stopping the page renumbers and stores the whole channel list.
        super.xulOnStop();
        saveLiveChannel();//关闭页面时保存频道列表
    }

    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent event) {
        // On key-down, the focus before dispatch is recorded so it can be compared with the focus
        // after the base behavior has handled the key.
        XulRenderContext renderContext = _xulRenderContext;
        if (renderContext != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                XulLayout layout = _xulRenderContext.getLayout();
                lastFocusView = layout != null ? layout.getFocus() : null;
            }
        }

        boolean hold = super.xulOnDispatchKeyEvent(event);

        // Only Up key-downs are checked, using the focus the base behavior left behind.
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {//上
                if (renderContext != null) {
                    XulLayout layout = _xulRenderContext.getLayout();
                    currentFocusView = layout != null ? layout.getFocus() : null;
                }

                // 焦点在第一项上且无法再上移时，移到恢复按钮
                if (lastFocusView != null && currentFocusView != null
                        && lastFocusView == currentFocusView
                        && currentFocusView != restoreView) {
                    // The index of the focused row in the area decides the case; only the row at
                    // index 0 sends focus to the restore button.
                    XulView areaView = currentFocusView.findParentByClass("item_class");
                    if (areaView != null) {
                        int index = massiveWrapper.getItemIdx(areaView);
                        if (index == 0) {
                            _xulRenderContext.getLayout().requestFocus(restoreView);
                        }
                    }
                }
            }
        }

        return hold;
    }

}
