/*
 * View event home_top_button; the given index is sent under a key of the same name.
 */
package com.dalnorix.senwei.app.report.datanode;

import com.dalnorix.senwei.app.report.FieldMapping;

public class MainPageTopClickDataNode extends BaseDataNode{
    public MainPageTopClickDataNode(String index){
        super("view", "home_top_button");
        topButton = index;
    }
    @FieldMapping(name = "home_top_button")
    private String topButton;
}
