package com.dalnorix.senwei.app.report.datanode;

import com.dalnorix.senwei.app.report.FieldMapping;
import com.dalnorix.xul.XulDataNode;

public class PlayerDataNode extends BaseDataNode {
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

    @FieldMapping(name = "play_length")
    String play_length = "";

    @FieldMapping(name = "start_time")
    String start_time = "";

    /**
     * start_time is read only for "play" and play_length only for "stop"; for any other event both
     * stay "". media_asset_id and category_id are never assigned, so they always report "".
     */
    public PlayerDataNode(XulDataNode playVodDataNode, String event_type, String event_time) {
        super("vod", event_type);
        this.event_time = event_time;
        // The event type is compared by content, so the branch runs for any string equal to the
        // literal. An equal string built at runtime will match as well.
        if ("play".equals(event_type)) {
            start_time = playVodDataNode.getChildNodeValue("start_time");
        }

        if ("stop".equals(event_type)) {
            play_length = playVodDataNode.getChildNodeValue("play_length");
        }

        video_id = playVodDataNode.getChildNodeValue("video_id");
        business_type = playVodDataNode.getChildNodeValue("business_type");
    }

}
