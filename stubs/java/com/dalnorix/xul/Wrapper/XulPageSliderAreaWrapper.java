// Stand-in of the UI framework's renderer: a paged area whose children are its pages.
package com.dalnorix.xul.Wrapper;

import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulView;

import java.util.WeakHashMap;

/** Keeps the current page per area; sliding past the last page comes round to the first. */
public class XulPageSliderAreaWrapper {
    private static final WeakHashMap<XulView, Integer> _currentPage = new WeakHashMap<XulView, Integer>();
    private final XulArea _area;

    private XulPageSliderAreaWrapper(XulArea area) {
        _area = area;
    }

    public static XulPageSliderAreaWrapper fromXulView(XulView view) {
        return view instanceof XulArea ? new XulPageSliderAreaWrapper((XulArea) view) : null;
    }

    public int getCurrentPage() {
        Integer page = _currentPage.get(_area);
        return page == null ? 0 : page;
    }

    public XulView getCurrentView() {
        return _area.getChild(getCurrentPage());
    }

    public void setCurrentPage(int page) {
        if (page >= 0 && page < _area.getChildNum()) {
            _currentPage.put(_area, page);
        }
    }

    /** Shows the page that is view or holds it. */
    public void setCurrentPage(XulView view) {
        while (view != null && view.getParent() != _area) {
            view = view.getParent();
        }
        if (view != null) {
            setCurrentPage(_area.findChildPos(view));
        }
    }

    public void slideNext() {
        if (_area.getChildNum() > 0) {
            setCurrentPage((getCurrentPage() + 1) % _area.getChildNum());
        }
    }

    public void slideDown() {
        slideNext();
    }

    public void syncPages() {
    }
}
