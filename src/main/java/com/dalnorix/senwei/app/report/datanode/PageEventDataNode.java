/*
 * Page view record that starts with an empty event type. To carry one of the constants below, the
 * event type must be set through setEventType. Its public fields are assigned directly before
 * reportData; SpecialPageDataReportHelper sets sourcePath and eventTypeChild this way.
 */
package com.dalnorix.senwei.app.report.datanode;

import com.dalnorix.senwei.app.report.FieldMapping;

/**
 * 页面统计事件
 */
public class PageEventDataNode extends BaseDataNode {

    public static final String EVENT_PAGE_CREATED = "page_created";
    public static final String EVENT_PAGE_RESUMED = "page_resumed";
    public static final String EVENT_PAGE_STOPPED = "page_stopped";
    public static final String EVENT_PAGE_STARTED = "page_started";
    public static final String EVENT_PAGE_PAUSED = "page_paused";
    public static final String EVENT_PAGE_DESTROYED = "page_destroyed";

    public PageEventDataNode() {
        // An empty event type still writes the event_type key, because put removes a key only on
        // null.
        super("view", "");
    }

    @FieldMapping(name = "page_id")
    public String pageId;
    @FieldMapping(name = "event_time")
    public String eventTime;
    @FieldMapping(name = "event_type_child")
    public String eventTypeChild;
    @FieldMapping(name = "source_path")
    public String sourcePath;
}
