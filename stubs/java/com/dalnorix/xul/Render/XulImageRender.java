// Stand-in of the UI framework's renderer: the image render the app's renders extend; it draws nothing.
package com.dalnorix.xul.Render;

import android.graphics.Paint;
import android.graphics.Rect;

import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.Render.Drawer.XulDrawer;
import com.dalnorix.xul.Render.Text.XulSimpleTextRenderer;
import com.dalnorix.xul.Render.Text.XulTextRenderer;
import com.dalnorix.xul.Utils.XulLayoutHelper;
import com.dalnorix.xul.XulItem;
import com.dalnorix.xul.XulRenderContext;

public class XulImageRender extends XulViewRender {
    protected XulItem _item;
    protected XulTextRenderer _textRenderer;
    private final Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** One image of the view ("img.N"): its index, size, padding and alignment. */
    public static class DrawableInfo {
        int _idx;
        int _height;
        int _paddingLeft;
        int _paddingTop;
        int _paddingRight;
        int _paddingBottom;
        float _alignX;

        public int getIdx() {
            return _idx;
        }

        public int getHeight() {
            return _height;
        }

        public int getPaddingLeft() {
            return _paddingLeft;
        }

        public int getPaddingTop() {
            return _paddingTop;
        }

        public int getPaddingRight() {
            return _paddingRight;
        }

        public int getPaddingBottom() {
            return _paddingBottom;
        }

        public void setAlignX(float alignX) {
            _alignX = alignX;
        }
    }

    /** The view as an element of its parent's layout. */
    public class LayoutElement implements XulLayoutHelper.ILayoutElement {
        public int getContentWidth() {
            return _rect.width() - _padding.left - _padding.right;
        }
    }

    public XulImageRender(XulRenderContext ctx, XulItem item) {
        super(ctx, item);
        _item = item;
        _textRenderer = new XulSimpleTextRenderer(this);
    }

    @Override
    public void syncData() {
        syncTextInfo(false);
    }

    protected void syncTextInfo(boolean recalAutoWrap) {
    }

    protected XulLayoutHelper.ILayoutElement createElement() {
        return new LayoutElement();
    }

    public Paint getTextPaint() {
        return _textPaint;
    }

    public void drawImages(XulDC dc, Rect rect, int xBase, int yBase) {
    }

    protected void drawImage(XulDC dc, Paint paint, DrawableInfo imgInfo, XulDrawable bmp, XulDrawer drawer, int xBase, int yBase) {
    }

    public void drawText(XulDC dc, Rect rect, int xBase, int yBase) {
    }
}
