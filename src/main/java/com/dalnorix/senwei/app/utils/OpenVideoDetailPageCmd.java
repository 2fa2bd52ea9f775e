/*
 * Turns an external broadcast intent into an "ext_info" data node that asks for the video detail
 * page. exec reads five string extras. It folds the three video extras into one media id and the
 * two category extras into one category id through DataModelUtils. It then appends the fixed
 * entrance value and the page target, and returns the node for the caller to act on.
 */
package com.dalnorix.senwei.app.utils;

import android.content.Intent;

import com.dalnorix.senwei.app.ExternalBroadCastParams;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.utils.XulLog;

public class OpenVideoDetailPageCmd extends ExternalBroadcastCommand {
    private static String TAG = OpenVideoDetailPageCmd.class.getSimpleName();

    public OpenVideoDetailPageCmd() {
        XulLog.i(TAG, "OpenVideoDetailPageCmd()");
    }

    @Override
    public XulDataNode exec(Intent intent) {
        XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");

        // getStringExtra returns null for an absent extra, and those nulls are passed unchanged to
        // the DataModelUtils builders.
        String video_id = intent.getStringExtra("video_id");
        String video_type = intent.getStringExtra("video_type");
        String video_index = intent.getStringExtra("video_index");
        String media_asset_id = intent.getStringExtra("media_asset_id");
        String category_id = intent.getStringExtra("category_id");

        String mediaId = DataModelUtils.buildMediaId(video_id, video_type, video_index);
        String categoryId = DataModelUtils.buildCategoryId(media_asset_id, category_id);

        extInfo.appendChild("categoryId", categoryId);
        extInfo.appendChild("mediaId", mediaId);

        extInfo.appendChild("entrance", ExternalBroadCastParams.ENTRANCE);

        extInfo.appendChild("page_id", "page_video_detail");

        return extInfo;
    }
}
