/*
 * Records a "buy_ok" event under type "view", not "pay", with the product id.
 */
package com.dalnorix.senwei.app.report.datanode;

public class PurchaseOKDataNode extends PurchaseBaseDataNode {
    public PurchaseOKDataNode(String productId) {
        super("view", "buy_ok");
        this.productId = productId;
    }
}
