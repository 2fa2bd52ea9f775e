// Stand-in of the UI framework's renderer: the plain text renderer a render owns.
package com.dalnorix.xul.Render.Text;

import com.dalnorix.xul.Render.XulViewRender;

public class XulSimpleTextRenderer extends XulTextRenderer {
    public XulSimpleTextRenderer(XulViewRender render) {
    }
}
