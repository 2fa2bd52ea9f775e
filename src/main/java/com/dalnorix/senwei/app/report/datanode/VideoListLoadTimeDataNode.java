package com.dalnorix.senwei.app.report.datanode;

import com.dalnorix.senwei.app.report.FieldMapping;

public class VideoListLoadTimeDataNode extends BaseDataNode {

    @FieldMapping(name = "event_type_child")
    private String typeChild;

    @FieldMapping(name = "loading_time")
    private String loadTime;

    @FieldMapping(name = "source_path")
    private String sourcePath;

    /**
     * Reports view/category_start with the values stored as given: child as event_type_child, time
     * as loading_time and path as source_path.
     */
    public VideoListLoadTimeDataNode(String child,String time,String path){
        super("view","category_start");
        this.typeChild = child;
        this.loadTime = time;
        this.sourcePath = path;
    }

}
