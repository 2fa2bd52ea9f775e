// Stand-in of the UI framework's renderer: draws a drawable into a rect; the stand-in draws nothing.
package com.dalnorix.xul.Render.Drawer;

import android.graphics.Paint;
import android.graphics.RectF;

import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Graphics.XulDrawable;

public class XulDrawer {
    public void draw(XulDC dc, XulDrawable drawable, RectF dst, Paint paint) {
    }
}
