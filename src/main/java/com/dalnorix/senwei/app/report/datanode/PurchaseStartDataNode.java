/*
 * Purchase record for the "pay"/"click" event, carrying only the given product id.
 */
package com.dalnorix.senwei.app.report.datanode;

public class PurchaseStartDataNode extends PurchaseBaseDataNode {
    public PurchaseStartDataNode(String productId) {
        super("pay", "click");
        this.productId = productId;
    }
}
