/*
 * Builds a "behaviour"/"search_list_null" report record. It stores the same five media and live
 * fields as the other search records plus a keyword, all copied unchanged from the constructor
 * arguments. The key_word parameter becomes the field reported as keyword.
 */
package com.dalnorix.senwei.app.report.datanode;

import com.dalnorix.senwei.app.report.FieldMapping;

public class SearchQueryNullDataNode extends BaseDataNode {

    @FieldMapping(name = "media_asset_id")
    private String media_asset_id;

    @FieldMapping(name = "category_id")
    private String category_id;

    @FieldMapping(name = "video_id")
    private String video_id;

    @FieldMapping(name = "live_id")
    private String live_id;

    @FieldMapping(name = "live_name")
    private String live_name;

    @FieldMapping(name = "keyword")
    private String keyword;


    public SearchQueryNullDataNode(String media_asset_id, String category_id, String video_id, String live_id, String live_name, String key_word) {
        super("behaviour", "search_list_null");
        this.media_asset_id = media_asset_id;
        this.category_id = category_id;
        this.video_id = video_id;
        this.live_id = live_id;
        this.live_name = live_name;
        this.keyword = key_word;
    }



}
