// Stand-in of the UI framework's renderer: a nine-patch image; the stand-in draws nothing.
package com.dalnorix.xul.Graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class XulNinePatchDrawable extends XulDrawable {
    XulNinePatchDrawable(Bitmap bitmap) {
        super(bitmap);
    }

    public boolean drawBorderOnly(Canvas canvas, Rect src, RectF dst, Paint paint) {
        return false;
    }
}
