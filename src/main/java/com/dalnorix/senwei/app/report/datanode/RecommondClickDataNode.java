/*
 * Builds a "recommend"/"click" report record from a clicked item's data node. The categoryId child
 * is parsed into an asset id and a category id, and the mediaId child is parsed into a video id.
 */
package com.dalnorix.senwei.app.report.datanode;

import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.report.FieldMapping;
import com.dalnorix.xul.XulDataNode;

public class RecommondClickDataNode extends BaseDataNode {

    @FieldMapping(name = "media_asset_id")
    private
    String mediaAssetId;

    @FieldMapping(name = "category_id")
    private
    String categoryId;

    @FieldMapping(name = "video_id")
    private
    String videoId;

    public RecommondClickDataNode(XulDataNode dataNode) {
        super("recommend", "click");
        String catId = dataNode.getChildNodeValue("categoryId");
        // The parsed objects' fields are read directly, so both parse calls must return non-null
        // objects for every input, including a missing child.
        DataModelUtils.CategoryId categoryIdObj = DataModelUtils.parseCategoryId(catId);
        mediaAssetId = categoryIdObj.assetId;
        categoryId = categoryIdObj.categoryId;

        String mediaId = dataNode.getChildNodeValue("mediaId");
        DataModelUtils.MediaId mediaIdObj = DataModelUtils.parseMediaId(mediaId);
        videoId = mediaIdObj.videoId;

    }
}
