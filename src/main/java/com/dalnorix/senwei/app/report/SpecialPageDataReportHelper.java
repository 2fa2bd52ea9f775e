/*
 * Fills page-event records for three specific pages with the source path from the launching
 * activity's behavior params, and on two of them an extra id. The boolean result says whether a
 * required source path was found.
 */
package com.dalnorix.senwei.app.report;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalnorix.senwei.app.CommonActivity;
import com.dalnorix.senwei.app.report.datanode.PageEventDataNode;
import com.dalnorix.xulapp.XulPresenter;

public class SpecialPageDataReportHelper {

    /**
     * Returns false for null inputs or when one of the listed pages lacks source_path, and true
     * otherwise, including when the activity has no params or the page is not listed. Example:
     * pageId page_special with an empty source_path gives false.
     */
    public static boolean handleEventData(CommonActivity.PageEventInfo pageInfo, PageEventDataNode pageEventData) {
        if(pageInfo == null || pageEventData == null) {
            return false;
        }
        XulPresenter xulPresenter = pageInfo.presenter.get();
        CommonActivity xulActivity = (CommonActivity) xulPresenter.xulGetContext();
        Bundle bundle = xulActivity.xulGetBehaviorParams();
        if(bundle == null) {
            return true;
        }

        String sourcePath = bundle.getString("source_path");
        if("page_video_list".equals(pageInfo.pageId)) {
            if(TextUtils.isEmpty(sourcePath)) {
                return false;
            }
            pageEventData.sourcePath = sourcePath;
            String categoryId = bundle.getString("category_id");
            // category_id becomes the child event type only for the video list page.
            pageEventData.eventTypeChild = categoryId;
        }
        if("page_special".equals(pageInfo.pageId)) { // 专题页
            if(TextUtils.isEmpty(sourcePath)) {
                return false;
            }
            pageEventData.sourcePath = sourcePath;
            String specialId = bundle.getString("specialId");
            pageEventData.eventTypeChild = specialId;
        }
        if("page_history".equals(pageInfo.pageId)) {
            if(TextUtils.isEmpty(sourcePath)) {
                return false;
            }
            pageEventData.sourcePath = sourcePath;
        }
        return true;
    }
}
