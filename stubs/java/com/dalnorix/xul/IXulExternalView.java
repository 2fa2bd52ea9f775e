// Stand-in of the UI framework's renderer: a native Android view embedded in a page.
package com.dalnorix.xul;

import android.graphics.Rect;
import android.view.KeyEvent;

public interface IXulExternalView {
    void extMoveTo(int x, int y, int width, int height);

    void extMoveTo(Rect rect);

    boolean extOnKeyEvent(KeyEvent event);

    void extOnFocus();

    void extOnBlur();

    void extShow();

    void extHide();

    String getAttr(String name, String defVal);

    boolean setAttr(String name, String value);

    void extDestroy();

    void extSyncData();
}
