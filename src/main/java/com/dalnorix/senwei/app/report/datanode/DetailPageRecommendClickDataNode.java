package com.dalnorix.senwei.app.report.datanode;

import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.report.FieldMapping;
import com.dalnorix.xul.XulDataNode;

/**
 * View event for a recommendation click. The categoryId child is parsed into an asset id and a
 * category id, and the mediaId child into a video id. All three values are sent under their mapped
 * keys when reportData runs.
 */
public class DetailPageRecommendClickDataNode extends BaseDataNode {
    public DetailPageRecommendClickDataNode(XulDataNode dataNode){
        super("view", "btn_recommend");
        String catId = dataNode.getChildNodeValue("categoryId");
        DataModelUtils.CategoryId categoryId = DataModelUtils.parseCategoryId(catId);
        this.mediaAssetId = categoryId.assetId;
        this.categoryId = categoryId.categoryId;
        String mediaId = dataNode.getChildNodeValue("mediaId");
        DataModelUtils.MediaId mId = DataModelUtils.parseMediaId(mediaId);
        this.videoId = mId.videoId;
    }
    @FieldMapping(name = "media_asset_id")
    private String mediaAssetId;
    @FieldMapping(name = "category_id")
    private String categoryId;
    @FieldMapping(name = "video_id")
    private String videoId;
}
