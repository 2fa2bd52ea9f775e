/*
 * Turns an external broadcast Intent into a page opening. The command string in the Intent selects
 * a registered subclass, whose exec builds the "ext_info" node. That node always goes to the
 * splash page. Commands are registered lazily on the first dispatch.
 */
package com.dalnorix.senwei.app.utils;

import android.content.Intent;
import android.text.TextUtils;

import com.dalnorix.senwei.app.ExternalBroadCastParams;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.HashMap;

/**
 * 用于处理外部广播的命令模式
 */
public class ExternalBroadcastCommand {
    private static final String TAG = ExternalBroadcastCommand.class.getSimpleName();
    private static HashMap<String,ExternalBroadcastCommand> mCommandMap = new HashMap<String, ExternalBroadcastCommand>();

    /**
     * 静态调度方法
     */
    public static void dispatch(Intent intent){
        XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
        // Registration has to happen before the lookup below, or the first broadcast would find no
        // commands.
        init();
        String cmd = intent.getStringExtra(ExternalBroadCastParams.EXT_CMD);

        // For an empty or unregistered command, the empty node obtained above is sent unchanged.
        if(!TextUtils.isEmpty(cmd)
                && mCommandMap.containsKey(cmd)){
            ExternalBroadcastCommand command = mCommandMap.get(cmd);
            extInfo = command.exec(intent);
        }
        XulLog.i(TAG,cmd);
        UiManager.openUiPage("page_splash",extInfo);
    }

    private static void init(){
        if(mCommandMap == null){
            mCommandMap = new HashMap<String, ExternalBroadcastCommand>();
        }
        // Fills the map only while it is empty, so repeated dispatches reuse the same four command
        // instances.
        if(mCommandMap.size() <= 0){
            mCommandMap.put(ExternalBroadCastParams.OPEN_SEARCH_PAGE,new OpenSearchPageCmd());
            mCommandMap.put(ExternalBroadCastParams.OPEN_VIDEO_DETAIL_PAGE,new OpenVideoDetailPageCmd());
            mCommandMap.put(ExternalBroadCastParams.OPEN_HISTORY_PAGE,new OpenHistoryPageCmd());
            mCommandMap.put(ExternalBroadCastParams.OPEN_CHANNELS_PAGE,new OpenChannelsPageCmd());
        }
    }

    public ExternalBroadcastCommand(){

    }

    /**
     * Returns null by default, and subclasses override it to build their own node.
     */
    public XulDataNode exec(Intent intent){

        return null;
    }
}
