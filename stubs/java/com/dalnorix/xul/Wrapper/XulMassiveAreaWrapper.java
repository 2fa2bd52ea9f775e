// Stand-in of the UI framework's renderer: a list area whose items are child views holding one data node each.
package com.dalnorix.xul.Wrapper;

import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;

/** Items live as the area's children, so every wrapper of the same view sees the same list. */
public class XulMassiveAreaWrapper {
    private final XulArea _area;

    private XulMassiveAreaWrapper(XulArea area) {
        _area = area;
    }

    public static XulMassiveAreaWrapper fromXulView(XulView view) {
        return view instanceof XulArea ? new XulMassiveAreaWrapper((XulArea) view) : null;
    }

    public XulArea getAsArea() {
        return _area;
    }

    public XulView getAsView() {
        return _area;
    }

    public int itemNum() {
        return _area.getChildNum();
    }

    public void addItem(XulDataNode data) {
        addItem(itemNum(), data);
    }

    public void addItem(int idx, XulDataNode data) {
        XulArea item = new XulArea(_area.getOwnerPage().getRenderContext(), null);
        item.setBindingCtx(data);
        _area.addChild(idx, item);
    }

    public void updateItems(int idx, XulDataNode... data) {
        for (int i = 0; i < data.length; i++) {
            XulView item = getItemView(idx + i);
            if (item != null) {
                item.setBindingCtx(data[i]);
            }
        }
    }

    public void removeItem(int idx) {
        XulView item = getItemView(idx);
        if (item != null) {
            _area.removeChild(item);
        }
    }

    public void removeItem(XulView view) {
        removeItem(getItemIdx(view));
    }

    public void clear() {
        while (itemNum() > 0) {
            removeItem(itemNum() - 1);
        }
    }

    public XulDataNode getItem(int idx) {
        XulView item = getItemView(idx);
        return item == null ? null : item.getBindingData(0);
    }

    public XulView getItemView(int idx) {
        return _area.getChild(idx);
    }

    /** The index of the item that is view or holds it; -1 if none. */
    public int getItemIdx(XulView view) {
        while (view != null && view.getParent() != _area) {
            view = view.getParent();
        }
        return view == null ? -1 : _area.findChildPos(view);
    }

    public void syncContentView() {
    }

    public void requestFocus() {
        _area.getRootLayout().requestFocus(_area);
    }

    /** Nothing is laid out, so there is nothing to scroll; the callback runs after the current task. */
    public void makeChildVisible(XulView parent, int idx, boolean animation, Runnable onFinished) {
        if (onFinished != null) {
            _area.getOwnerPage().getRenderContext().scheduleLayoutFinishedTask(onFinished);
        }
    }

    public void makeChildVisible(XulView parent, int idx, float alignment, float alignmentPoint, boolean animation) {
    }

    public void makeChildVisible(XulView parent, int idx, float alignment, float alignmentPoint, boolean animation, Runnable onFinished) {
        makeChildVisible(parent, idx, animation, onFinished);
    }
}
