/*
 * Native FrameLayout that the XUL host treats as an external view. The page positions it with
 * extMoveTo in pixels, shows and hides it, passes focus to it, and detaches it with extDestroy. It
 * keeps nothing from its XulView and exposes no attributes, so data syncing and attribute calls do
 * nothing.
 */
package com.dalnorix.senwei.app.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulView;

/**
 * Native frame layout placed where a page declares an "Android.FrameLayout" item (the video
 * surface container); the page moves, shows and hides it.
 */
public class XulExt_ExternalAndroidFrameLayout extends FrameLayout implements IXulExternalView {
    public XulExt_ExternalAndroidFrameLayout(Context context, XulView view) {
        super(context);
    }

    @Override
    public void extMoveTo(int x, int y, int width, int height) {
        // The host adds this view to a FrameLayout, so its params are FrameLayout params.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        // The margins place the view inside its parent; width and height are in pixels.
        lp.leftMargin = x;
        lp.topMargin = y;
        lp.width = width;
        lp.height = height;
        // Needed for the changed params to take effect on the next layout pass.
        requestLayout();
    }

    @Override
    public void extMoveTo(Rect rect) {
        extMoveTo(rect.left, rect.top, rect.width(), rect.height());
    }

    @Override
    public boolean extOnKeyEvent(KeyEvent event) {
        // Returns false, so every key stays with the page.
        return false;
    }

    @Override
    public void extOnFocus() {
        requestFocus();
    }

    @Override
    public void extOnBlur() {
        clearFocus();
    }

    @Override
    public void extShow() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void extHide() {
        // GONE rather than INVISIBLE, so the view takes no space and is not drawn.
        setVisibility(View.GONE);
    }

    @Override
    public void extDestroy() {
        // Does nothing if the view is already detached, so repeated calls are harmless.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    @Override
    public void extSyncData() {
    }

    /**
     * The frame has no attributes of its own.
     */
    @Override
    public String getAttr(String name, String defVal) {
        return defVal;
    }

    @Override
    public boolean setAttr(String name, String value) {
        // Every attribute write is reported as not handled.
        return false;
    }
}
