/*
 * Builds a playback-open report record of type "voda" from a player data node. The constructor
 * copies the given event time and five child values (video, live, channel, media asset and
 * category) into annotated fields. play_length and start_time are never assigned, so they keep
 * their empty defaults, and meta_type stays "voda_video".
 */
package com.dalnorix.senwei.app.report.datanode;

import com.dalnorix.senwei.app.report.FieldMapping;
import com.dalnorix.xul.XulDataNode;

public class PlayBackOpenDataNode extends BaseDataNode {
    @FieldMapping(name = "media_asset_id")
    String media_asset_id = "";

    @FieldMapping(name = "category_id")
    String category_id = "";

    @FieldMapping(name = "play_length")
    String play_length = "";

    @FieldMapping(name = "start_time")
    String start_time = "";

    @FieldMapping(name = "meta_type")
    String meta_type = "voda_video";

    @FieldMapping(name = "event_time")
    String event_time;

    @FieldMapping(name = "video_id")
    String video_id;

    @FieldMapping(name = "live_id")
    String live_id;

    @FieldMapping(name = "channel_info")
    String channel_info;


    public PlayBackOpenDataNode(XulDataNode playVodDataNode, String eventType, String event_time) {
        super("voda", eventType);
        this.event_time = event_time;
        // Each value is read by child name, and playVodDataNode is dereferenced unchecked, so it
        // must not be null.
        video_id = playVodDataNode.getChildNodeValue("video_id");
        live_id = playVodDataNode.getChildNodeValue("live_id");
        channel_info = playVodDataNode.getChildNodeValue("channel_info");
        media_asset_id = playVodDataNode.getChildNodeValue("media_asset_id");
        category_id = playVodDataNode.getChildNodeValue("category_id");
    }
}
