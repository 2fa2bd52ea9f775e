// Stand-in of the UI framework's renderer: a scrolling area that keeps its scroll position.
package com.dalnorix.xul.Wrapper;

import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulView;

import java.util.WeakHashMap;

/** Nothing is laid out, so the scroll range is 0 and making a child visible scrolls nothing. */
public class XulSliderAreaWrapper {
    private static final WeakHashMap<XulView, Integer> _scrollPos = new WeakHashMap<XulView, Integer>();
    private final XulArea _area;

    private XulSliderAreaWrapper(XulArea area) {
        _area = area;
    }

    public static XulSliderAreaWrapper fromXulView(XulView view) {
        return view instanceof XulArea ? new XulSliderAreaWrapper((XulArea) view) : null;
    }

    public XulArea getAsArea() {
        return _area;
    }

    public int getScrollPos() {
        Integer pos = _scrollPos.get(_area);
        return pos == null ? 0 : pos;
    }

    public int getScrollRange() {
        return 0;
    }

    public void scrollTo(int pos) {
        _scrollPos.put(_area, Math.max(0, pos));
    }

    public void scrollTo(int pos, boolean animation) {
        scrollTo(pos);
    }

    public void makeChildVisible(XulView child) {
    }

    public void makeChildVisible(XulView child, boolean animation) {
    }

    public void makeChildVisible(XulView child, float alignment) {
    }

    public void makeChildVisible(XulView child, float alignment, boolean animation) {
    }
}
