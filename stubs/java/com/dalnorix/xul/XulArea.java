// Stand-in of the UI framework's renderer: a container view that keeps its children.
package com.dalnorix.xul;

import java.util.ArrayList;
import java.util.List;

public class XulArea extends XulView {
    // The catch-up lists (view id, then the id of the container the layouts hold it in).
    private static final String[][] CONTAINERS = {{"channel_list_massive", "channel_list_slider"}, {"playbill_list_massive", "playbill_list_area"}};

    private final ArrayList<XulView> _children = new ArrayList<XulView>();
    private XulView _dynamicFocus;
    private XulView _template;
    private final ArrayList<XulView> _items = new ArrayList<XulView>();

    /** Visits children in order; returning false stops the walk. */
    public static class XulViewIterator {
        public boolean onXulView(int idx, XulView view) {
            return true;
        }
    }

    public XulArea(XulRenderContext ctx, String id) {
        super(ctx, id);
    }

    @Override
    List<XulView> children() {
        return _children;
    }

    /**
     * Hands out the view with this id below this area; one that isn't there yet is made a child and
     * kept, inside the container a layout declares around it where the code finds that only as its
     * parent (CONTAINERS).
     */
    @Override
    public XulView findItemById(String id) {
        XulView view = findDescendant(id);
        if (view == null && id != null) {
            view = new XulArea(_ctx, id);
            XulArea parent = this;
            for (String[] container : CONTAINERS) {
                parent = container[0].equals(id) ? (XulArea) findItemById(container[1]) : parent;
            }
            parent.addChild(parent.getChildNum(), view);
        }
        return view;
    }

    /** Framework-internal: inserts a child at pos. */
    public void addChild(int pos, XulView child) {
        child._parent = this;
        _children.add(pos, child);
    }

    /** Framework-internal: removes a child. */
    public void removeChild(XulView child) {
        if (_children.remove(child)) {
            child._parent = null;
        }
    }

    /**
     * Framework-internal: the template a layout declares in a bound list stays its first child and
     * the items it builds follow it, one area per child of each bound node, bound to that child.
     * The items of the last binding go.
     */
    void buildItems() {
        for (XulView item : _items) {
            removeChild(item);
        }
        _items.clear();
        if (_template == null) {
            _template = new XulView(_ctx, null);
            addChild(0, _template);
        }
        int pos = findChildPos(_template);
        for (XulDataNode data : getBindingData()) {
            for (XulDataNode node = data.getFirstChild(); node != null; node = node.getNext()) {
                XulArea item = new XulArea(_ctx, null);
                item.setBindingCtx(node);
                addChild(++pos, item);
                _items.add(item);
            }
        }
    }

    public boolean eachView(XulViewIterator iterator) {
        ArrayList<XulView> children = new ArrayList<XulView>(_children);
        for (int i = 0; i < children.size(); i++) {
            if (!iterator.onXulView(i, children.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int findChildPos(XulView view) {
        return _children.indexOf(view);
    }

    public XulView getChild(int idx) {
        return idx >= 0 && idx < _children.size() ? _children.get(idx) : null;
    }

    public int getChildNum() {
        return _children.size();
    }

    public XulView getFirstChild() {
        return getChild(0);
    }

    public XulView getLastChild() {
        return getChild(_children.size() - 1);
    }

    public boolean hasChild(XulView view) {
        return view != null && view.isChildOf(this);
    }

    public void setDynamicFocus(XulView view) {
        _dynamicFocus = view;
    }

    public XulView getDynamicFocus() {
        return _dynamicFocus;
    }

    public boolean requestFocus(XulView view) {
        return getRootLayout().requestFocus(view);
    }
}
