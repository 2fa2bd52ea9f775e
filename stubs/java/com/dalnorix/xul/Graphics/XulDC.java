// Stand-in of the UI framework's renderer: the drawing context renders draw through, over a Canvas.
package com.dalnorix.xul.Graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class XulDC {
    public static final RectF _tmpFRc0 = new RectF();
    private final Canvas _canvas;

    public XulDC(Canvas canvas) {
        _canvas = canvas;
    }

    public Canvas getCanvas() {
        return _canvas;
    }

    public int save() {
        return _canvas.save();
    }

    public void restore() {
        _canvas.restore();
    }

    public void translate(float dx, float dy) {
        _canvas.translate(dx, dy);
    }

    public void scale(float sx, float sy, float px, float py) {
        _canvas.scale(sx, sy, px, py);
    }

    public boolean clipRect(float x, float y, float width, float height) {
        return _canvas.clipRect(x, y, x + width, y + height);
    }

    public void drawText(String text, int start, int end, float x, float y, Paint paint) {
        _canvas.drawText(text, start, end, x, y, paint);
    }
}
