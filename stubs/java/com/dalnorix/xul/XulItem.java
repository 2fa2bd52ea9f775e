// Stand-in of the UI framework's renderer: a leaf view (the renders' target).
package com.dalnorix.xul;

public class XulItem extends XulView {
    public XulItem(XulRenderContext ctx, String id) {
        super(ctx, id);
    }
}
