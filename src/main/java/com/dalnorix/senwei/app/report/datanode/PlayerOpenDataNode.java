/*
 * Builds a VOD open report record of type "vod". The constructor fixes meta_type to "vod_video",
 * stores the caller's event time and page id, and reads only video_id and business_type from the
 * data node. media_asset_id, category_id, play_length and start_time are never assigned, so they
 * are reported as empty strings.
 */
package com.dalnorix.senwei.app.report.datanode;

import com.dalnorix.senwei.app.report.FieldMapping;
import com.dalnorix.xul.XulDataNode;

public class PlayerOpenDataNode extends BaseDataNode {
    @FieldMapping(name = "video_id")
    String video_id = "";
    @FieldMapping(name = "media_asset_id")
    String media_asset_id = "";
    @FieldMapping(name = "category_id")
    String category_id = "";
    @FieldMapping(name = "business_type")
    String business_type = "";

    @FieldMapping(name = "event_time")
    String event_time = "";

    @FieldMapping(name = "meta_type")
    String meta_type = "";
    @FieldMapping(name = "page_id")
    String page_id = "" ;

    @FieldMapping(name = "play_length")
    String play_length = "" ;

    @FieldMapping(name = "start_time")
    String start_time = "";

    public PlayerOpenDataNode(XulDataNode playVodDataNode, String event_type,String page_id, String event_time) {
        super("vod", event_type);
        this.meta_type = "vod_video" ;
        this.event_time = event_time;
        this.page_id = page_id ;
        video_id = playVodDataNode.getChildNodeValue("video_id");
        business_type = playVodDataNode.getChildNodeValue("business_type");
    }

}
