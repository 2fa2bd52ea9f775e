package com.dalnorix.senwei.app.report.datanode;

import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.report.FieldMapping;
import com.dalnorix.xul.XulDataNode;

/**
 * View event for the favorite button. The categoryId child is parsed into an asset id and a
 * category id, and the mediaId child into a video id. The collection status is copied as is. All
 * four values are sent under their mapped keys when reportData runs.
 */
public class DetailPageCollectClickDataNode extends BaseDataNode {
    public DetailPageCollectClickDataNode(XulDataNode dataNode){
        super("view", "buton_favorite");
        String catId = dataNode.getChildNodeValue("categoryId");
        DataModelUtils.CategoryId categoryId = DataModelUtils.parseCategoryId(catId);
        this.mediaAssetId = categoryId.assetId;
        this.categoryId = categoryId.categoryId;
        String mediaId = dataNode.getChildNodeValue("mediaId");
        DataModelUtils.MediaId mId = DataModelUtils.parseMediaId(mediaId);
        this.videoId = mId.videoId;
        this.collectStatus = dataNode.getChildNodeValue("collection_status");
    }
    @FieldMapping(name = "media_asset_id")
    private String mediaAssetId;
    @FieldMapping(name = "category_id")
    private String categoryId;
    @FieldMapping(name = "video_id")
    private String videoId;
    @FieldMapping(name = "collection_status")
    private String collectStatus;
}
