/*
 * Builds a "recommend"/"show" report record listing the items of a recommendation data node. The
 * constructor walks two levels, pages and then the items under each page, and turns every item
 * into a one-entry JSON object that maps an id to its name. The whole array is stored as a JSON
 * string in videoCollection.
 */
package com.dalnorix.senwei.app.report.datanode;

import android.text.TextUtils;

import com.dalnorix.senwei.app.report.FieldMapping;
import com.dalnorix.xul.XulDataNode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodRemmondShowDataNode extends BaseDataNode {

    @FieldMapping(name = "video_collection")
    private String videoCollection;

    public VodRemmondShowDataNode(XulDataNode dataNode){
        super("recommend", "show");
        // With a null node the constructor returns early, and videoCollection stays null rather
        // than "[]".
        if (dataNode == null) {
            return;
        }

        JSONArray videoCollectionJson = new JSONArray();
        for (XulDataNode pageData = dataNode.getFirstChild(); pageData != null; pageData = pageData.getNext()) {
            for (XulDataNode item = pageData.getFirstChild(); item != null; item = item.getNext()) {

                JSONObject videoJson = new JSONObject();

                XulDataNode extInfoData = item.getChildNode("action", "ext_info");
                if (extInfoData != null) {
                    String videoId = extInfoData.getChildNodeValue("video_id");
                    String specialId = extInfoData.getChildNodeValue("special_id");
                    String mediaAssetId = extInfoData.getChildNodeValue("media_asset_id");

                    // The id is video_id, else special_id, else media_asset_id. For example,
                    // video_id "" with special_id "s1" gives {"s1": name}.
                    String id = !TextUtils.isEmpty(videoId) ? videoId :
                            (!TextUtils.isEmpty(specialId) ? specialId : mediaAssetId);

                    // Items with no usable id are skipped entirely, so they add no entry to the
                    // array.
                    if (TextUtils.isEmpty(id)){//null continue
                        continue;
                    }
                    try {
                        videoJson.put(id, extInfoData.getChildNodeValue("name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        String videoId = item.getChildNodeValue("video_id");
                        if (TextUtils.isEmpty(videoId)){
                            continue;
                        }
                        videoJson.put(videoId, item.getChildNodeValue("name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Also reached after a JSONException, so that item adds an empty object. A null
                // name also yields {}, because org.json drops null values.
                videoCollectionJson.put(videoJson);
            }
        }
        videoCollection = videoCollectionJson.toString();
    }
}
