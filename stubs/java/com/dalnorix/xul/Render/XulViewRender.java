// Stand-in of the UI framework's renderer: the base of view renders; it keeps geometry fields and draws nothing.
package com.dalnorix.xul.Render;

import android.graphics.Rect;
import android.graphics.RectF;

import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

/** Nothing is laid out: the rects stay empty, the scalars are the page's, and every sync sees a change. */
public abstract class XulViewRender {
    protected XulRenderContext _ctx;
    protected XulView _view;
    protected Rect _rect = new Rect();
    protected Rect _padding = new Rect();
    protected float _scalarX = 1.0f;
    protected float _scalarY = 1.0f;
    protected float _scalarXAlign = 0.5f;
    protected float _scalarYAlign = 0.5f;
    protected int _screenX;
    protected int _screenY;

    public XulViewRender(XulRenderContext ctx, XulView view) {
        _ctx = ctx;
        _view = view;
    }

    public XulRenderContext getRenderContext() {
        return _ctx;
    }

    public double getXScalar() {
        return _view.getOwnerPage().getXScalar();
    }

    public double getYScalar() {
        return _view.getOwnerPage().getYScalar();
    }

    protected boolean _isDataChanged() {
        return true;
    }

    protected boolean _isViewChanged() {
        return true;
    }

    protected boolean _isInvisible() {
        return !_view.isVisible();
    }

    public void syncData() {
    }

    public void markDirtyView() {
    }

    public void draw(XulDC dc, Rect rect, int xBase, int yBase) {
    }

    public void drawBackground(XulDC dc, Rect rect, int xBase, int yBase) {
    }

    public void drawBorder(XulDC dc, Rect rect, int xBase, int yBase) {
    }

    public int getWidth() {
        return _rect.width();
    }

    public int getHeight() {
        return _rect.height();
    }

    public int getScreenX() {
        return _screenX;
    }

    public int getScreenY() {
        return _screenY;
    }

    public RectF getAnimRect() {
        return new RectF(_rect);
    }

    public RectF getUpdateRect() {
        return new RectF(_screenX, _screenY, _screenX + _rect.width(), _screenY + _rect.height());
    }
}
