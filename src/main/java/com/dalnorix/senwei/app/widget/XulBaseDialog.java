/*
 * Hosts one XUL page in a translucent full-screen Dialog. The constructor sets a single drawing
 * view as content, then creates the render context for pageId. The context's handler posts work to
 * the main looper, passes actions and the ready event to the overridable hooks, and turns redraw
 * requests into invalidations of that view. The view draws through beginDraw/endDraw, and keys go
 * to the context before normal dialog handling. Asset, app-data, resolve and external-view
 * requests are all answered with null.
 */
package com.dalnorix.senwei.app.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;

/**
 * Full-screen dialog window that shows one dialog page of the XUL layouts. Keys go to the page
 * first; page actions arrive in xulDoAction and the end of the first layout in
 * xulOnRenderIsReady. The page exists as soon as the constructor returns, so subclasses can look
 * up its items right away.
 */
public class XulBaseDialog extends Dialog {
    /**
     * Taken from the runtime class, so each subclass logs under its own name.
     */
    protected String TAG = getClass().getSimpleName();

    /**
     * Subclasses use it to find and change page items; it is assigned at the end of this
     * constructor.
     */
    protected XulRenderContext _xulRenderContext;
    private final String _pageId;
    private final XulPageView _pageView;

    public XulBaseDialog(Context context, String pageId) {
        // The translucent theme lets whatever lies behind show through the parts the page does not
        // paint.
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        _pageId = pageId;
        // Lets a dialog reach the page that opened it (getOwnerActivity).
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        // Assigned before the render context is created, because the handler's invalidate refers
        // to _pageView.
        _pageView = new XulPageView(context);
        setContentView(_pageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _xulRenderContext = XulManager.createXulRender(pageId, new XulRenderContext.IXulRenderHandler() {
            // Uses the main looper, so uiRun actions run on the UI thread even when requested from
            // another thread.
            private final Handler _handler = new Handler(Looper.getMainLooper());

            @Override
            public void uiRun(Runnable action, int delay) {
                _handler.postDelayed(action, delay);
            }

            @Override
            public void uiRun(Runnable action) {
                _handler.post(action);
            }

            @Override
            public InputStream getAssets(XulWorker.DownloadItem downloadItem, String path) {
                return null;
            }

            @Override
            public InputStream getAppData(XulWorker.DownloadItem downloadItem, String path) {
                return null;
            }

            @Override
            public String resolve(XulWorker.DownloadItem downloadItem, String path) {
                return null;
            }

            @Override
            public IXulExternalView createExternalView(String type, int x, int y, int w, int h, XulView parent) {
                return null;
            }

            @Override
            public void onDoAction(XulView xulView, String action, String type, String command, Object userdata) {
                // The boolean from xulDoAction is dropped, because onDoAction returns nothing.
                xulDoAction(xulView, action, type, command, userdata);
            }

            @Override
            public void onRenderEvent(int eventId, int param1, int param2, Object userObj) {
            }

            @Override
            public void onRenderIsReady() {
                xulOnRenderIsReady();
            }

            // A null rect means the whole page needs redrawing.
            @Override
            public void invalidate(Rect rect) {
                if (rect == null) {
                    _pageView.invalidate();
                } else {
                    _pageView.invalidate(rect);
                }
            }
        });
    }

    /**
     * Called for every action of the page; true when it was handled. The base handles none.
     */
    protected boolean xulDoAction(XulView source, String event, String type, String command, Object userdata) {
        XulLog.d(TAG, "xulDoAction page=" + _pageId + ", event=" + event + ", type=" + type + ", command=" + command);
        return false;
    }

    /**
     * Hook for subclasses; the base class only logs.
     */
    protected void xulOnRenderIsReady() {
        XulLog.d(TAG, "xulOnRenderIsReady page=" + _pageId);
    }

    /**
     * Keys the page does not take (such as Back) get the normal dialog handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A key the page consumes never reaches the dialog, so the dialog's default Back cancel
        // happens only when the page leaves Back alone.
        if (_xulRenderContext != null && _xulRenderContext.onKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Draws the page over the whole window.
     */
    private class XulPageView extends View {
        /**
         * Reused for every frame, so drawing allocates no new Rect.
         */
        private final Rect _rect = new Rect();

        XulPageView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (_xulRenderContext != null) {
                // Set from the current size on each draw, so after a resize the page is drawn at
                // the new bounds.
                _rect.set(0, 0, getWidth(), getHeight());
                // endDraw is called only when beginDraw succeeded, keeping the two paired.
                if (_xulRenderContext.beginDraw(canvas, _rect)) {
                    _xulRenderContext.endDraw();
                }
            }
        }
    }
}
