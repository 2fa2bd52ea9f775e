/*
 * Playback record of type voda: the event type and time come from the caller, and everything else
 * from child values of the given node. Field initializers run after the base constructor and
 * before this constructor body. So play_length, start_time and playbill_begin_time hold empty
 * strings unless the event fills them. Package-private fields are still found by addCustomField.
 */
package com.dalnorix.senwei.app.report.datanode;

import com.dalnorix.senwei.app.report.FieldMapping;
import com.dalnorix.xul.XulDataNode;

public class PlayBackDataNode  extends BaseDataNode { 
    @FieldMapping(name = "play_length")
    String play_length = "";//播放长度
    @FieldMapping(name = "start_time")
    String start_time = "";
    @FieldMapping(name = "playbill_begin_time")
    String playbill_begin_time = "";//节目单开播时间
    @FieldMapping(name = "event_time")
    String event_time;//事件发生的时间
    @FieldMapping(name = "video_id")
    String video_id;//影片id
    @FieldMapping(name = "live_id")
    String live_id;//频道id
    @FieldMapping(name = "channel_info")
    String channel_info;
    @FieldMapping(name = "media_asset_id")
    String media_asset_id;
    @FieldMapping(name = "category_id")
    String category_id;
    public PlayBackDataNode(XulDataNode xulDataNode,String eventType,String event_time){
        super("voda",eventType);
        this.event_time = event_time;
        // Example: for play, start_time and playbill_begin_time are read while play_length stays
        // empty. For stop, play_length is read instead of start_time. Any other event type sends
        // all three as empty strings.
        if("play".equals(eventType)){
            this.start_time = xulDataNode.getChildNodeValue("start_time");
            this.playbill_begin_time = xulDataNode.getChildNodeValue("playbill_begin_time");
        }
        if("stop".equals(eventType)) {
            this.play_length = xulDataNode.getChildNodeValue("play_length");
            this.playbill_begin_time = xulDataNode.getChildNodeValue("playbill_begin_time");
        }
        // These five values are read for every event type.
        this.video_id = xulDataNode.getChildNodeValue("video_id");
        this.live_id = xulDataNode.getChildNodeValue("live_id");
        this.channel_info = xulDataNode.getChildNodeValue("channel_info");
        this.media_asset_id = xulDataNode.getChildNodeValue("media_asset_id");
        this.category_id = xulDataNode.getChildNodeValue("category_id");
    }
}
