/*
 * View event home_start whose load time string is sent as loading_time.
 */
package com.dalnorix.senwei.app.report.datanode;

import com.dalnorix.senwei.app.report.FieldMapping;

public class MainPageLoadTimeDataNode  extends BaseDataNode {
    public MainPageLoadTimeDataNode(String time){
        super("view", "home_start");
        loadTime = time;
    }
    @FieldMapping(name = "loading_time")
    private String loadTime;
}
