/*
 * Handles the OPEN_SEARCH_PAGE command. exec ignores the Intent's extras and builds an "ext_info"
 * node with the entrance marker and page_id "page_sw_search". dispatch passes that node to the
 * splash page.
 */
package com.dalnorix.senwei.app.utils;

import android.content.Intent;

import com.dalnorix.senwei.app.ExternalBroadCastParams;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.utils.XulLog;

public class OpenSearchPageCmd extends ExternalBroadcastCommand {
    private static String TAG = OpenSearchPageCmd.class.getSimpleName();
    public OpenSearchPageCmd(){
        XulLog.i(TAG,"OpenSearchPageCmd()");
    }

    @Override
    public XulDataNode exec(Intent intent) {
        XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
        extInfo.appendChild("entrance", ExternalBroadCastParams.ENTRANCE);
        extInfo.appendChild("page_id","page_sw_search");
        return extInfo;
    }
}
