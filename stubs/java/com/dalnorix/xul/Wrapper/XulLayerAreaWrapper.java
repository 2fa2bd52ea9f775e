// Stand-in of the UI framework's renderer: a layer area that can blink classes on itself.
package com.dalnorix.xul.Wrapper;

import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulView;

public class XulLayerAreaWrapper {
    private final XulArea _area;

    private XulLayerAreaWrapper(XulArea area) {
        _area = area;
    }

    public static XulLayerAreaWrapper fromXulView(XulView view) {
        return view instanceof XulArea ? new XulLayerAreaWrapper((XulArea) view) : null;
    }

    /** Adds the classes now and takes them off again after the current task. */
    public void blinkClass(final String... classes) {
        for (String cls : classes) {
            _area.addClass(cls);
        }
        _area.resetRender();
        _area.getOwnerPage().getRenderContext().scheduleLayoutFinishedTask(new Runnable() {
            @Override
            public void run() {
                for (String cls : classes) {
                    _area.removeClass(cls);
                }
                _area.resetRender();
            }
        });
    }
}
