/*
 * Purchase record for the "pay"/"exit" event, carrying only the given product id.
 */
package com.dalnorix.senwei.app.report.datanode;

public class PurchaseExitDataNode extends PurchaseBaseDataNode {
    public PurchaseExitDataNode(String productId) {
        super("pay", "exit");
        this.productId = productId;
    }
}
