/*
 * View event buy_ok carrying the productId child of the given node, which is sent as product_id
 * once reportData copies fields in.
 */
package com.dalnorix.senwei.app.report.datanode;

import com.dalnorix.senwei.app.report.FieldMapping;
import com.dalnorix.xul.XulDataNode;

public class DetailPageBuyOkDataNode extends BaseDataNode {
    public DetailPageBuyOkDataNode(XulDataNode dataNode){
        super("view", "buy_ok");
        productId = dataNode.getChildNodeValue("productId");
    }
    @FieldMapping(name = "product_id")
    private String productId;
}
