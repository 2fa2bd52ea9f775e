// Stand-in of the UI framework's renderer: a radio/check group that marks its checked item.
package com.dalnorix.xul.Wrapper;

import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulView;

/** The checked state is kept in each item's "checked" attribute. */
public class XulGroupAreaWrapper {
    private final XulArea _area;

    private XulGroupAreaWrapper(XulArea area) {
        _area = area;
    }

    public static XulGroupAreaWrapper fromXulView(XulView view) {
        return view instanceof XulArea ? new XulGroupAreaWrapper((XulArea) view) : null;
    }

    public XulArea getAsArea() {
        return _area;
    }

    public void setAllUnchecked() {
        _area.eachView(new XulArea.XulViewIterator() {
            @Override
            public boolean onXulView(int idx, XulView view) {
                if (view.getAttr("checked") != null) {
                    view.setAttr("checked", "false");
                }
                return view instanceof XulArea ? ((XulArea) view).eachView(this) : true;
            }
        });
    }

    public void setChecked(XulView view) {
        setAllUnchecked();
        view.setAttr("checked", "true");
    }
}
