/*
 * Handles the OPEN_HISTORY_PAGE command. exec ignores the Intent's extras and builds an "ext_info"
 * node with the entrance marker and page_id "page_collection_list". dispatch passes that node to
 * the splash page.
 */
package com.dalnorix.senwei.app.utils;

import android.content.Intent;

import com.dalnorix.senwei.app.ExternalBroadCastParams;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.utils.XulLog;

public class OpenHistoryPageCmd extends ExternalBroadcastCommand {
    private static String TAG = OpenHistoryPageCmd.class.getSimpleName();
    public OpenHistoryPageCmd(){
        XulLog.i(TAG,"OpenHistoryPageCmd()");
    }
    @Override
    public XulDataNode exec(Intent intent) {
        XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
        extInfo.appendChild("entrance", ExternalBroadCastParams.ENTRANCE);
        extInfo.appendChild("page_id", "page_collection_list");
        return extInfo;
    }
}
