package com.dalnorix.senwei.app.report.datanode;

public class StartAPKDataNode extends BaseDataNode {
    /**
     * Reports launcher/startup and adds no fields of its own.
     */
    public StartAPKDataNode() {
        super("launcher", "startup");
    }
}
