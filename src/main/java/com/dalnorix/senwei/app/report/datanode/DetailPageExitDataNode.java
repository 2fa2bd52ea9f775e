package com.dalnorix.senwei.app.report.datanode;

import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.report.FieldMapping;
import com.dalnorix.xul.XulDataNode;

/**
 * View event for leaving the detail page. The categoryId child is parsed into an asset id and a
 * category id, and the mediaId child into a video id. travelTime is copied unchanged. All four
 * values are sent under their mapped keys once reportData runs.
 */
public class DetailPageExitDataNode extends BaseDataNode {
    public DetailPageExitDataNode(XulDataNode dataNode){
        super("view", "video_detail_exit");
        String catId = dataNode.getChildNodeValue("categoryId");
        DataModelUtils.CategoryId categoryId = DataModelUtils.parseCategoryId(catId);
        this.mediaAssetId = categoryId.assetId;
        this.categoryId = categoryId.categoryId;
        String mediaId = dataNode.getChildNodeValue("mediaId");
        DataModelUtils.MediaId mId = DataModelUtils.parseMediaId(mediaId);
        this.videoId = mId.videoId;
        this.travelTime = dataNode.getChildNodeValue("travelTime");
    }
    @FieldMapping(name = "media_asset_id")
    private String mediaAssetId;
    @FieldMapping(name = "category_id")
    private String categoryId;
    @FieldMapping(name = "video_id")
    private String videoId;
    @FieldMapping(name = "travel_time")
    private String travelTime;
}
