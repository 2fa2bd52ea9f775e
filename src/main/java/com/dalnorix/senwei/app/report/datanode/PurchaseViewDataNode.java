/*
 * Purchase record for the "pay"/"view" event, carrying the product id and a caller-supplied page
 * id reported as page_id.
 */
package com.dalnorix.senwei.app.report.datanode;

import com.dalnorix.senwei.app.report.FieldMapping;

public class PurchaseViewDataNode extends PurchaseBaseDataNode {
    public PurchaseViewDataNode(String productId, String pageId) {
        super("pay", "view");
        this.productId = productId;
        this.pageId = pageId;
    }

    @FieldMapping(name = "page_id")
    protected String pageId;
}
