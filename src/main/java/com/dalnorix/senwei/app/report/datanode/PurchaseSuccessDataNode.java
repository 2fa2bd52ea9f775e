/*
 * Purchase record for the "pay"/"ok" event that adds the payment method, reported as pay_way,
 * alongside the product id. The constructor takes the method first, then the product id.
 */
package com.dalnorix.senwei.app.report.datanode;

import com.dalnorix.senwei.app.report.FieldMapping;

public class PurchaseSuccessDataNode extends PurchaseBaseDataNode {
    @FieldMapping(name = "pay_way")
    protected String method;

    public PurchaseSuccessDataNode(String method, String productId) {
        super("pay", "ok");
        this.method = method;
        this.productId = productId;
    }
}
