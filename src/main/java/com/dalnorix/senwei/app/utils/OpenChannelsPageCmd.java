/*
 * Handles the OPEN_CHANNELS_PAGE command. exec ignores the Intent and returns a new "ext_info"
 * node holding the entrance marker, component_id "channel" and page_id "sw-main". dispatch then
 * hands that node to the splash page.
 */
package com.dalnorix.senwei.app.utils;

import android.content.Intent;

import com.dalnorix.senwei.app.ExternalBroadCastParams;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.utils.XulLog;

public class OpenChannelsPageCmd extends ExternalBroadcastCommand {
    private static String TAG = OpenChannelsPageCmd.class.getSimpleName();
    public OpenChannelsPageCmd(){
        XulLog.i(TAG,"OpenChannelsPageCmd()");
    }

    @Override
    public XulDataNode exec(Intent intent) {
        XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
        extInfo.appendChild("entrance", ExternalBroadCastParams.ENTRANCE);
        // Unlike the search and history commands, this one also names a component within the
        // target page.
        extInfo.appendChild("component_id","channel");
        extInfo.appendChild("page_id","sw-main");
        return extInfo;
    }

}
