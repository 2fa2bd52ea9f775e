/*
 * Builds a "behaviour"/"search_click_recommend" report record that stores five caller-supplied
 * values: media asset id, category id, video id, live id and live name. Nothing is read or checked
 * here, so null arguments stay null in the fields.
 */
package com.dalnorix.senwei.app.report.datanode;

import com.dalnorix.senwei.app.report.FieldMapping;

public class SearchClickDataNode extends BaseDataNode {

    @FieldMapping(name = "media_asset_id")
    private String  media_asset_id;

    @FieldMapping(name = "category_id")
    private String category_id ;

    @FieldMapping(name = "video_id")
    private String video_id ;

    @FieldMapping(name = "live_id")
    private String live_id ;

    @FieldMapping(name = "live_name")
    private String live_name ;

    public SearchClickDataNode(String media_asset_id, String category_id, String video_id, String live_id, String live_name) {
        super("behaviour", "search_click_recommend");
        this.media_asset_id = media_asset_id ;
        this.category_id = category_id ;
        this.video_id = video_id ;
        this.live_id = live_id ;
        this.live_name = live_name ;
    }


}
