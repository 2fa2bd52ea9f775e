// Stand-in of the UI framework's renderer: the root layout, holding the page's one focus pointer.
package com.dalnorix.xul;

public class XulLayout extends XulArea {
    private XulView _focus;

    public XulLayout(XulRenderContext ctx) {
        super(ctx, null);
    }

    public XulView getFocus() {
        return _focus;
    }

    /** Moves focus to view (null clears it) and reports the change to the render handler. */
    @Override
    public boolean requestFocus(XulView view) {
        XulView old = _focus;
        if (old == view) {
            return true;
        }
        _focus = view;
        if (old != null && old._externalView != null) {
            old._externalView.extOnBlur();
        }
        if (view != null && view._externalView != null) {
            view._externalView.extOnFocus();
        }
        _ctx.onFocusChanged(old, view);
        return true;
    }

    public void killFocus() {
        requestFocus(null);
    }

    /**
     * Re-picks the default focus. No layout declares one, so a page with nothing focused has the
     * focus on its root layout, as a page always has a focus.
     */
    public void initFocus() {
        if (_focus == null) {
            requestFocus(this);
        }
    }
}
