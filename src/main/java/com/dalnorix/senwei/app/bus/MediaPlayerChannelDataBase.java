/*
 * Channel and playbill data handling for the media-player screen, built on ChannelDataBase and
 * entered from a playbill chosen for playback. The id of that playbill is read from
 * PlayBackClickLogic and kept in enterMediaPlayBillID. checkPlaybillState gives the matching item
 * state 3, and getCurFocusPlayBillPos returns its position, so focus lands on the program being
 * played back. The id is refreshed both before the superclass pre-selects a program and before
 * each focus lookup. The date range covers six past days and no future ones, and view lookups bind
 * the screen's own list areas by id.
 */
package com.dalnorix.senwei.app.bus;

import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.senwei.app.utils.PlayBackClickLogic;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.util.Comparator;
import java.util.List;

public class MediaPlayerChannelDataBase extends ChannelDataBase {

    /**
     * Orders date nodes by their "time" child, newest first, because the right side is compared to
     * the left; for times 100 and 200, compare(node100, node200) is Long(200).compareTo(100) = 1,
     * so node100 sorts after node200.
     */
    protected Comparator<XulDataNode> dateComparator = new Comparator<XulDataNode>() {
        @Override
        public int compare(XulDataNode lhs, XulDataNode rhs) {
            long l_time = XulUtils.tryParseLong(lhs.getChildNodeValue("time"));
            long r_time = XulUtils.tryParseLong(rhs.getChildNodeValue("time"));
            return Long.valueOf(r_time).compareTo(l_time);

        }
    };
    /**
     * Only replaced when PlayBackClickLogic returns a node, so a missing selection leaves the
     * previously read id in place.
     */
    private String enterMediaPlayBillID = "";

    public MediaPlayerChannelDataBase(ChannelDataBusListener listener) {
        super(listener);
    }

    @Override
    public void preSetSelectProgram() {
        // Refreshes the selected playbill id before the superclass runs, so any state check made
        // during that call compares against the current selection.
        getCurMediaPlayBillID();
        super.preSetSelectProgram();
    }

    private void getCurMediaPlayBillID() {
        XulDataNode enterMediaPlayBillNode = PlayBackClickLogic.getSelectPlayBillNode();
        if (enterMediaPlayBillNode != null) {
            enterMediaPlayBillID = enterMediaPlayBillNode.getChildNodeValue("id");
        }

    }

    @Override
    public int getCurChannelIdx(List<XulDataNode> channelList) {
        // Matches the playing channel by its "id" child; getIndex returns -1 when the list is
        // empty or the node is null.
        int index = getIndex(channelList, playingChannelNode, channelIface);

        if (null == playingChannelNode || index < 0) {
            // Falls back to the superclass choice when nothing is playing or the playing channel
            // is not in this list.
            index = super.getCurChannelIdx(channelList);
        }

        return index;
    }

    // 状态码: 1 已播完, 2 默认(未播或无时间), 3 当前回看节目, 4 正在播出
    @Override
    public int checkPlaybillState(XulDataNode dataNode, long currentTime) {

        if (dataNode != null) {
            XulDataNode time = dataNode.getChildNode("playback", "time");
            if (time != null) {
                // The played-back item is recognised by id alone and takes precedence over the
                // time checks, so it reports 3 even if it also lies in the past.
                if (TextUtils.equals(enterMediaPlayBillID, dataNode.getChildNodeValue("id"))) {
                    return 3;
                } else {

                    // Attributes hold seconds and currentTime is in milliseconds; begin="100",
                    // end="200" become 100000 and 200000.
                    long begin = XulUtils.tryParseLong(time.getAttributeValue("begin")) * 1000;
                    long end = XulUtils.tryParseLong(time.getAttributeValue("end")) * 1000;

                    // Checked before the on-air test, so with end 200000 a currentTime of 250000
                    // gives 1, while 150000 or exactly 200000 falls through to 4.
                    if (end < currentTime) {
                        return 1;
                    }

                    if (begin <= currentTime && end >= currentTime) {
                        return 4;
                    }
                }
            }
        }
        // Reached for a null node, a node without playback/time, or a program whose begin is still
        // in the future.
        return 2;
    }

    @Override
    public int getCurFocusPlayBillPos(List<XulDataNode> playbillList) {
        // Re-reads the selection so the scan uses the latest playbill chosen for playback.
        getCurMediaPlayBillID();

        int index = -1;
        // Taken once so every item is judged against the same instant.
        long currentTime = XulTime.currentTimeMillis();
        for (int i = 0; i < playbillList.size(); i++) {
            XulDataNode dataNode = playbillList.get(i);
            int state = checkPlaybillState(dataNode, currentTime);
            // Stops at the first match; -1 is returned when no item carries the selected id.
            if (state == 3) {
                index = i;
                XulLog.d("channelDataBus", "find PlayBack PlayBill,Pos=" + index);
                break;
            }
        }

        return index;
    }

    @Override
    protected Pair<Integer, Integer> getPlaybillListDayRange() {
        // Six days back and none ahead: the date list holds today plus the six previous days, and
        // playbill queries send the range "-6,0".
        return new Pair<>(6, 0);
    }

    @Override
    public void initViews(XulArea ChannelBill, XulArea PlayBill) {
        // Each lookup is optional; a missing area or view is skipped without error.
        if (PlayBill != null) {
            // This view, found under the PlayBill area, goes to setMediaPlaybillMassiveView; the
            // same id under ChannelBill goes to setPlaybillMassiveView further down.
            XulView mediaPlayer_playBillMassive = PlayBill.getOwnerPage().findItemById(PlayBill, "playbill_list_massive");
            if (mediaPlayer_playBillMassive != null) {
                setMediaPlaybillMassiveView(mediaPlayer_playBillMassive);
            }
        }

        if (ChannelBill != null) {
            XulView categoryListView = ChannelBill.getOwnerPage().findItemById(ChannelBill, "category_list_area");
            if (categoryListView != null) {
                setCategoryListView(categoryListView);
            }

            XulView dateListView = ChannelBill.getOwnerPage().findItemById(ChannelBill, "date_list_area");
            if (dateListView != null) {
                setDateListView(dateListView);
            }

            XulView channelListMassive = ChannelBill.getOwnerPage().findItemById(ChannelBill, "channel_list_massive");
            if (channelListMassive != null) {
                setChannelMassiveView(channelListMassive);
            }

            XulView playbillListMassive = ChannelBill.getOwnerPage().findItemById(ChannelBill, "playbill_list_massive");
            if (playbillListMassive != null) {
                setPlaybillMassiveView(playbillListMassive);
            }
        }

    }


    @Override
    public boolean handleAction(XulView view, String action, String type, String command, Object userdata) {

        // Marks the playbill as focused on the UI switcher, then always hands every action to the
        // superclass.
        if ("focus".equals(action) && "playbill_item".equals(command)) {
            _mp.getUiSwitcher().setPlayBillFocused(true);
        }

        return super.handleAction(view, action, type, command, userdata);
    }
}
