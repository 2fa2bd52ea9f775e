/*
 * Shared base for purchase report records: it passes the type and event type up and holds the
 * product id that subclasses assign.
 */
package com.dalnorix.senwei.app.report.datanode;

import com.dalnorix.senwei.app.report.FieldMapping;

public class PurchaseBaseDataNode extends BaseDataNode {
    @FieldMapping(name = "product_id")
    protected String productId;

    public PurchaseBaseDataNode(String type, String eventType) {
        super(type, eventType);
    }
}
