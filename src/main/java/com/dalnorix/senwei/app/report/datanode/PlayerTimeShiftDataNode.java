/*
 * Builds a time-shift report record of type "shift" from a player data node, and fills fields
 * according to the event type. page_created sets meta_type to "shift_video", play copies
 * start_time and stop copies play_length. Every event copies the live, video, channel, media asset
 * and category ids, and the fields it does not match stay empty strings.
 */
package com.dalnorix.senwei.app.report.datanode;

import com.dalnorix.senwei.app.report.FieldMapping;
import com.dalnorix.xul.XulDataNode;

public class PlayerTimeShiftDataNode extends BaseDataNode {

    @FieldMapping(name = "meta_type")
    String meta_type = "" ;

    @FieldMapping(name = "play_length")
    String play_length = "" ;

    @FieldMapping(name = "start_time")
    String start_time = "" ;

    @FieldMapping(name = "event_time")
    String event_time ;

    @FieldMapping(name = "live_id")
    String live_id ;

    @FieldMapping(name = "video_id")
    String video_id ;

    @FieldMapping(name = "channel_info")
    String channel_info ;

    @FieldMapping(name = "media_asset_id")
    String media_asset_id ;

    @FieldMapping(name = "category_id")
    String category_id ;

    public PlayerTimeShiftDataNode(XulDataNode timeShiftDataNode,String event_type,String event_time) {
        super("shift", event_type);

        // event_time has no default, so a null argument is stored as null.
        this.event_time = event_time ;

        // The equals check matches any String with the same characters, not only a literal.
        if ("page_created".equals(event_type)){
            meta_type = "shift_video" ;
        }

        if ("play".equals(event_type)){
            start_time = timeShiftDataNode.getChildNodeValue("start_time") ;
        }

        if ("stop".equals(event_type)){
            play_length = timeShiftDataNode.getChildNodeValue("play_length") ;
        }

        // Unlike the live record, live_id comes from the "live_id" child and video_id from
        // "video_id", so both ids are reported separately.
        live_id = timeShiftDataNode.getChildNodeValue("live_id") ;
        video_id  = timeShiftDataNode.getChildNodeValue("video_id");
        channel_info = timeShiftDataNode.getChildNodeValue("channel_info") ;
        media_asset_id = timeShiftDataNode.getChildNodeValue("media_asset_id") ;
        category_id = timeShiftDataNode.getChildNodeValue("category_id") ;
    }
}
