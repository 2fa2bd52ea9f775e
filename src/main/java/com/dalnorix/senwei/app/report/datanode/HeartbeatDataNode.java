/*
 * Heartbeat record with a caller-chosen event type and no fields beyond the common ones.
 */
package com.dalnorix.senwei.app.report.datanode;

/**
 * 心跳事件
 */
public class HeartbeatDataNode extends BaseDataNode {
    public HeartbeatDataNode(String eventType) {
        super("heartbeat", eventType);
    }
}
