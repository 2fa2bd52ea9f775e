package com.dalnorix.senwei.app.report.datanode;

import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.report.FieldMapping;
import com.dalnorix.xul.XulDataNode;

/**
 * View event for the play button. The categoryId child is parsed into an asset id and a category
 * id, and the mediaId child into a video id. The source path and entrance children are copied as
 * is. All five values are sent under their mapped keys when reportData runs.
 */
public class DetailPagePlayClickDataNode extends BaseDataNode {
    public DetailPagePlayClickDataNode(XulDataNode dataNode){
        super("view", "btn_play");
        String catId = dataNode.getChildNodeValue("categoryId");
        DataModelUtils.CategoryId categoryId = DataModelUtils.parseCategoryId(catId);
        this.mediaAssetId = categoryId.assetId;
        this.categoryId = categoryId.categoryId;
        String mediaId = dataNode.getChildNodeValue("mediaId");
        DataModelUtils.MediaId mId = DataModelUtils.parseMediaId(mediaId);
        this.videoId = mId.videoId;
        this.sourcePath = dataNode.getChildNodeValue("sourcePath");
        this.entrance = dataNode.getChildNodeValue("entrance");
    }
    @FieldMapping(name = "media_asset_id")
    private String mediaAssetId;
    @FieldMapping(name = "category_id")
    private String categoryId;
    @FieldMapping(name = "video_id")
    private String videoId;
    @FieldMapping(name = "source_path")
    private String sourcePath;
    @FieldMapping(name = "entrance")
    private String entrance;
}
