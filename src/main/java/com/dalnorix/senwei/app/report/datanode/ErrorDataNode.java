package com.dalnorix.senwei.app.report.datanode;

/**
 * 系统异常事件
 */
public class ErrorDataNode extends BaseDataNode {
	/**
	 * These are values for the event type passed to the constructor.
	 */
	public static final String ERROR_SYSTEM = "system"; // 系统异常
	public static final String ERROR_SERVICE = "service"; // 后台异常

    public ErrorDataNode(String eventType) {
        super("exception", eventType);
    }

    /**
     * code and reason have no FieldMapping, so they are sent under these names and must be set
     * before reportData.
     */
    public String code;
	public String reason;
}
