/*
 * Drives a playback page that lists channels, dates and playbills for one category. At startup it
 * reads a category id and an optional channel id from the behavior params. It hands the page's
 * four list views to a channel data bus, then asks the bus for the date list and the category's
 * channel list. Key presses and actions go to the bus first. A click on a playbill item that the
 * bus leaves unhandled opens media_player, either as a replay or as the live channel, depending on
 * the item's time state. The inner bus subclass decides that state and, after each channel fill,
 * moves focus to the requested channel.
 */
package com.dalnorix.senwei.app.behavior;

import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;

import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.bus.ChannelDataBase;
import com.dalnorix.senwei.app.bus.PlaybackChannelHelper;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.utils.PlayBackClickLogic;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.util.Comparator;
import java.util.List;

public class PlaybackBehavior extends BaseBehavior {

    public static final String NAME = "play_back_behavior";
    public static final String PAGE_ID = "page_playback";

    private XulView categoryListView;
    private XulView dateListView;


    private XulView channelListMassive;

    private XulView playbillListMassive;

    /**
     * Package-private so the inner bus can read it; an empty value means no channel is to be
     * selected on load.
     */
    String focusChannelID = "";

    private ChannelDataBase channelDataBus;
    private String paramCategoryId;

    public PlaybackBehavior(XulPresenter xulActivity) {
        super(xulActivity);

        // The listener reports the render context as usable only when it exists, is not destroyed
        // and is not suspended.
        channelDataBus = new PlaybackChannelDataBus(new ChannelDataBase.ChannelDataBusListener() {
            @Override
            public boolean isXulRenderContextValid() {
                XulRenderContext xulRenderContext = xulGetRenderContext();
                return xulRenderContext != null && !xulRenderContext.isDestroyed() && !xulRenderContext.isSuspended();
            }
        });
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulActivity) {
                return new PlaybackBehavior(xulActivity);
            }

            @Override
            public Class getBehaviorClass() {
                return PlaybackBehavior.class;
            }
        });
    }

    @Override
    protected void appOnStartUp(boolean bFirstStartup) {
        // If this id is null or empty, startup does nothing else: no views are looked up and no
        // data is requested.
        paramCategoryId = xulGetBehaviorParams().getString("categoryId");
        focusChannelID = xulGetBehaviorParams().getString("channelID", "");
        XulLog.d(TAG, "paramCategoryId:" + paramCategoryId);

        if (!TextUtils.isEmpty(paramCategoryId)) {
            // Views must be handed to the bus before the requests below, so that the bus has
            // targets to fill.
            initView();
            channelDataBus.setCategoryID(paramCategoryId);
            channelDataBus.setCategoryDefaultFocus(ChannelDataBase.CategoryItem.CategoryType.ALL);

            channelDataBus.getDateList();
            channelDataBus.getCategoryChannelList(paramCategoryId, null);
        }
    }

    private void initView() {

        categoryListView = _xulRenderContext.findItemById("category_list_area");
        channelDataBus.setCategoryListView(categoryListView);

        dateListView = _xulRenderContext.findItemById("date_list_area");
        channelDataBus.setDateListView(dateListView);

        channelListMassive = _xulRenderContext.findItemById("channel_list_massive");
        channelDataBus.setChannelMassiveView(channelListMassive);

        playbillListMassive = _xulRenderContext.findItemById("playbill_list_massive");
        channelDataBus.setPlaybillMassiveView(playbillListMassive);
    }

    //-------------------重载--------------------
    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent event) {
        // Only key-down events go to the bus, along with the view that has focus; key-up events
        // and unhandled keys go to the base behavior.
        if (channelDataBus != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            XulView xulView = _xulRenderContext.getLayout().getFocus();
            if (channelDataBus.handleKeyEvent(xulView, event)) {
                return true;
            }
        }
        return super.xulOnDispatchKeyEvent(event);
    }

    @Override
    public void xulDoAction(XulView source, String action, String type, String command, Object userdata) {
        if (channelDataBus == null) {
            return;
        }
        // The bus gets the first chance at every action; only actions it declines reach the
        // playbill click logic below.
        if (channelDataBus.handleAction(source, action, type, command, userdata)) {
            return;
        }

        if ("click".equals(action) && "playbill_item".equals(command)) {
            XulDataNode node = source.getBindingData(0);

            XulDataNode currChannelNode = channelDataBus.getCurChannelDataNode();

            XulDataNode dateNode = channelDataBus.getSelectedDateNode();

            // Without binding data or a current channel the click is still consumed, because of
            // the return below, and never reaches the base behavior.
            if (node != null && currChannelNode != null) {

                PlayBackClickLogic.setSelectChannelNode(currChannelNode);
                PlayBackClickLogic.setSelectPlayBillNode(node);
                PlayBackClickLogic.setSelectDateNode(dateNode);
                // Example: begin 1000 and end 2000 (seconds) at current time 2,500,000 ms gives an
                // end of 2,000,000 ms, which is earlier, so the state is 1 and a replay opens.
                int status = channelDataBus.checkPlaybillState(node, XulTime.currentTimeMillis());
                // State 2 covers future playbills and those without time info; the click then does
                // nothing.
                if (status == 2) {
                    // 还没到时间
                } else if (status == 1) { // 视频回播
                    XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
                    String playbillName = node.getChildNodeValue("name");
                    extInfo.appendChild("name", playbillName);
                    extInfo.appendChild("channelName", currChannelNode.getChildNodeValue("name"));

                    extInfo.appendChild("channelNum", ChannelDataBase.getChannelNum(currChannelNode));
                    extInfo.appendChild("mediaId", node.getChildNodeValue("id"));
                    // Uses element 2 of the channel's live-shift info array as the minimum offset.
                    extInfo.appendChild("minimumOffset",
                            String.valueOf(ChannelDataBase.getChannelLiveShiftInfo(currChannelNode)[2]));

                    extInfo.appendChild("categoryId", paramCategoryId);
                    UiManager.openUiPage("media_player", extInfo);
                } else if (status == 0) { // 直播
                    XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
                    String channelId = currChannelNode.getChildNodeValue("id");
                    // For live play the channel id and category id are parsed, then rebuilt with
                    // the "live" type.
                    DataModelUtils.MediaId ids = DataModelUtils.parseMediaId(channelId);
                    DataModelUtils.CategoryId cids = DataModelUtils.parseCategoryId(paramCategoryId);
                    extInfo.appendChild("mediaId", DataModelUtils.buildMediaId(ids.videoId, "live"));
                    extInfo.appendChild("categoryId", DataModelUtils.buildCategoryId(cids.assetId, cids.categoryId, "live"));
                    UiManager.openUiPage("media_player", extInfo);
                }
            }
            return;
        }
        super.xulDoAction(source, action, type, command, userdata);
    }

    @Override
    public void xulOnDestroy() {
        // The base behavior is torn down first, then the bus releases its resources.
        super.xulOnDestroy();

        if (channelDataBus != null) {
            channelDataBus.release();
        }
    }


    /**
     * Adapts the shared channel bus to playback: a fixed day range, time-based playbill states,
     * and focus on a requested channel.
     */
    private class PlaybackChannelDataBus extends ChannelDataBase {
        public PlaybackChannelDataBus(ChannelDataBusListener l) {
            super(l);
        }

        protected Comparator<XulDataNode> dateComparator = new Comparator<XulDataNode>() {
            @Override
            public int compare(XulDataNode dataNode1, XulDataNode date2) {
                // Compares in descending order of the parsed "time" value, so a later time sorts
                // first.
                long v1 = XulUtils.tryParseLong(dataNode1.getChildNodeValue("time"));
                long v2 = XulUtils.tryParseLong(date2.getChildNodeValue("time"));
                return (Long.valueOf(v2)).compareTo(Long.valueOf(v1));
            }
        };

        @Override
        protected Pair<Integer, Integer> getPlaybillListDayRange() {
            // Gives the base bus the fixed pair (6, 0) as its playbill day range.
            return new Pair<Integer, Integer>(6, 0);
        }

        @Override
        public void fillChannelListView(XulDataNode categoryNode, PlaybackChannelHelper.ChannelDataIface channelList) {
            super.fillChannelListView(categoryNode, channelList);
            // Runs after every fill, so the requested channel is sought again each time the
            // channel list is rebuilt.
            catchChannel();
        }

        /**
         * Limits the fallback focus on the first channel to one time per bus instance.
         */
        private boolean bChannelRequstFocus = true;

        /**
         * Scans the channel list for the first child whose "channelID" data equals the requested
         * id. If one is found, it scrolls that item into view and requests focus on it in the
         * scroll callback. It also fires a click on the item right away, without waiting for the
         * scroll.
         */
        private void catchChannel() {
            if (!TextUtils.isEmpty(focusChannelID)) {
                XulArea massive = (XulArea) getChannelMassiveView();
                XulView target = null;
                int pos = 0;
                int childNum = massive.getChildNum();

                for (int i = 0; i < childNum; i++) {
                    XulView xulView = massive.getChild(i);
                    if (xulView == null) {
                        continue;
                    }
                    String channelID01 = xulView.getDataString("channelID");

                    if (!TextUtils.isEmpty(channelID01) && channelID01.equals(focusChannelID)) {
                        target = xulView;
                        pos = i;
                        break;
                    }
                }

                if (target != null) {
                    final int finalPos = pos;
                    getChannelMassiveWrapper().makeChildVisible(getChannelMassiveView().getParent(), pos,
                            0.18f, 0.18f, false, new Runnable() {
                                @Override
                                public void run() {
                                    xulGetRenderContext().getLayout().requestFocus(getChannelMassiveWrapper().getItemView(finalPos));
                                }
                            });

                    // The click runs through the action path, so the bus can load this channel's
                    // playbills; the return skips the first-child fallback.
                    XulPage.invokeAction(target, "click");
                    return;
                }
            }
            if (bChannelRequstFocus) {
                // Setting the flag to false keeps later fills from pulling focus back to the first
                // channel.
                bChannelRequstFocus = !bChannelRequstFocus;
                XulArea massive = (XulArea) getChannelMassiveView();
                XulView firstChild = massive.getFirstChild();
                if (firstChild != null) {
                    xulGetRenderContext().getLayout().requestFocus(firstChild);
                }
            }
        }

        // 设置当前焦点坐标
        @Override
        public int getCurFocusPlayBillPos(List<XulDataNode> playbillList) {
            // Returns the index of the first playbill in progress now (state 0), or 0 when there
            // is none or the list is empty.
            int curFocusPos = 0;
            long currentTime = XulTime.currentTimeMillis();
            for (int i = 0; i < playbillList.size(); i++) {
                XulDataNode playbillNode = playbillList.get(i);
                int status = checkPlaybillState(playbillNode, currentTime);
                if (status == 0) {
                    curFocusPos = i;
                    XulLog.d("channelDataBus", "find PlayBack PlayBill,Pos=" + curFocusPos);
                    break;
                }
            }

            return curFocusPos;
        }

        // playbill 回看当前时间状态
        @Override
        public int checkPlaybillState(XulDataNode playbillInfo, long currTime) {

            if (playbillInfo != null) {
                XulDataNode timeInfo = playbillInfo.getChildNode("playback", "time");
                if (timeInfo != null) {
                    // The begin and end attributes are in seconds and are scaled to milliseconds
                    // to match currTime.
                    long beginTime = XulUtils.tryParseLong(timeInfo.getAttributeValue("begin")) * 1000;
                    long endTime = XulUtils.tryParseLong(timeInfo.getAttributeValue("end")) * 1000;

                    // The ended check comes first; both range bounds are inclusive, so a time
                    // equal to the end still counts as in progress.
                    if (endTime < currTime) { // 已过期
                        return 1;
                    } else if (beginTime <= currTime && endTime >= currTime) { // 进行中
                        return 0;
                    } else {
                        return 2;
                    }
                }
            }
            // A null node or a missing playback/time child counts as not yet playable.
            return 2;
        }
    }

}
