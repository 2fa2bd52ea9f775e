/*
 * Holds the channel, playbill and date nodes chosen for playback in static fields, so any code in
 * the process can set them and read them back later. There is no synchronization and no copying,
 * so every caller shares the same node objects.
 */
package com.dalnorix.senwei.app.utils;

import com.dalnorix.xul.XulDataNode;

public class PlayBackClickLogic {
    private static XulDataNode selectChannelNode = null;
    private static XulDataNode selectPlayBillNode = null;
    private static XulDataNode selectDateNode = null;

    public static void setSelectChannelNode(XulDataNode selectChannelNode) {
        PlayBackClickLogic.selectChannelNode = selectChannelNode;
    }

    public static void setSelectPlayBillNode(XulDataNode selectPlayBillNode) {
        PlayBackClickLogic.selectPlayBillNode = selectPlayBillNode;
    }

    public static void setSelectDateNode(XulDataNode selectDateNode) {
        PlayBackClickLogic.selectDateNode = selectDateNode;
    }

    public static XulDataNode getSelectChannelNode() {
        return selectChannelNode;
    }

    public static XulDataNode getSelectPlayBillNode() {
        return selectPlayBillNode;
    }

    public static XulDataNode getSelectDateNode() {
        return selectDateNode;
    }

    /**
     * Clears all three selections in one statement; each getter then returns null until its setter
     * is called again.
     */
    public static void reset() {
        selectPlayBillNode = selectChannelNode = selectDateNode = null;
    }
}
