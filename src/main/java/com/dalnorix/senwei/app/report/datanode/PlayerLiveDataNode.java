/*
 * Builds a live-play report record of type "live" from a player data node, and fills fields
 * according to the event type. page_created sets meta_type, play reads start_time and stop reads
 * play_length. Every event copies the live, channel, media asset and category values. Fields the
 * event does not touch keep their empty-string defaults.
 */
package com.dalnorix.senwei.app.report.datanode;

import com.dalnorix.senwei.app.report.FieldMapping;
import com.dalnorix.xul.XulDataNode;

public class PlayerLiveDataNode extends BaseDataNode {
    @FieldMapping(name = "play_length")
    String play_length = "" ;

    @FieldMapping(name = "start_time")
    String start_time = "" ;


    @FieldMapping(name = "meta_type")
    String meta_type = "" ;

    @FieldMapping(name = "event_time")
    String event_time ;

    @FieldMapping(name = "live_id")
    String live_id ;

    @FieldMapping(name = "channel_info")
    String channel_info ;

    @FieldMapping(name = "media_asset_id")
    String media_asset_id ;

    @FieldMapping(name = "category_id")
    String category_id ;

    public PlayerLiveDataNode(XulDataNode playLiveDataNode,String event_type,String event_time) {
        super("live", event_type);
        this.event_time = event_time ;
        // This is a content comparison (equals), so it matches any String with the same text.
        if ("page_created".equals(event_type)){
            meta_type = "live_video" ;
        }

        if ("play".equals(event_type)){
            start_time = playLiveDataNode.getChildNodeValue("start_time") ;
        }

        if ("stop".equals(event_type)){
            play_length = playLiveDataNode.getChildNodeValue("play_length") ;
        }

        // live_id is read from the "video_id" child, not from a "live_id" child, so the live
        // identifier must arrive under that name.
        live_id = playLiveDataNode.getChildNodeValue("video_id");
        channel_info = playLiveDataNode.getChildNodeValue("channel_info") ;
        media_asset_id = playLiveDataNode.getChildNodeValue("media_asset_id") ;
        category_id = playLiveDataNode.getChildNodeValue("category_id") ;
    }

}
