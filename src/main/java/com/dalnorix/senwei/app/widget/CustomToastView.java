/*
 * A View that hosts a XUL render context for a toast page and paints that page into its own
 * canvas. Construction builds the render context and fixes the view's layout size from the page's
 * scaled geometry. The message and icon are kept in fields, so they reach the page either at once
 * when the context is ready or later from the ready callback, whichever comes second. Key events
 * go to the render context before normal View handling. After destory the context is null, and
 * drawing, key handling, syncing and height changes do nothing.
 */
package com.dalnorix.senwei.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;

import java.io.InputStream;

public class CustomToastView extends View {
    private static final String TAG = CustomToastView.class.getSimpleName();

    private XulRenderContext renderContext;
    private Rect rect;

    private String iconUrl;
    private String msg;
    private int viewWidth;

    public CustomToastView(Context context) {
        super(context);
        initView("toast-page");
    }

    public CustomToastView(Context context, String toastPageId) {
        super(context);
        initView(toastPageId);
    }

    /**
     * Creates the render context for the given page id, then derives the layout size from the
     * page's position, size and scalars.
     */
    private void initView(String toastPageId) {
        renderContext = XulManager.createXulRender(toastPageId, new XulRenderContext.IXulRenderHandler() {
            // A Handler built with no Looper binds to the looper of the thread running the
            // constructor, so posted render work runs on that thread.
            private Handler _mHandler = new Handler();

            @Override
            public void uiRun(Runnable action, int delay) {
                _mHandler.postDelayed(action, delay);
            }

            @Override
            public void uiRun(Runnable action) {
                _mHandler.post(action);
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
            }

            @Override
            public void onRenderEvent(int eventId, int param1, int param2, Object userObj) {
            }

            @Override
            public void onRenderIsReady() {
                xulOnRenderIsReady();
            }

            @Override
            public void invalidate(Rect rect) {
                // A null rect asks for a full redraw; otherwise only the dirty region is
                // invalidated.
                if (rect == null) {
                    CustomToastView.this.invalidate();
                } else {
                    CustomToastView.this.invalidate(rect);
                }
            }
        });

        XulPage page = renderContext.getPage();
        int x = page.getX();
        int y = page.getY();
        int width = page.getWidth();
        int height = page.getHeight();

        // values at or above this threshold are presets rather than real sizes
        if (x >= 2147483547) {
            x = 0;
        }
        if (y >= 2147483547) {
            y = 0;
        }
        // When width is a preset, it fills the rest of the page, e.g. page width 1280 and x 100
        // give 1180.
        if (width >= 2147483547) {
            width = page.getPageWidth() - x;
        }
        if (height >= 2147483547) {
            height = page.getPageHeight() - y;
        }

        // Sizes are converted by the page scalars, e.g. height 200 with a Y scalar of 1.5 becomes
        // 300.
        height = (int) (height * page.getYScalar());
        width = (int) (width * page.getXScalar());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        setLayoutParams(layoutParams);
    }

    private void xulOnRenderIsReady() {
        syncText(msg, iconUrl);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG, "dispatchKeyEvent " + event.getKeyCode() + "hasFocus = " + hasFocus());
        boolean handled;
        // Only keys the render context does not consume fall through to the default View dispatch.
        if (renderContext != null && renderContext.onKeyEvent(event)) {
            Log.i(TAG, "dispatchKeyEvent 按键已处理");
            return true;
        } else {
            Log.i(TAG, "dispatchKeyEvent 按键未处理");
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (renderContext != null) {
            // The rect is reused across frames and reset to the current view size on each draw.
            if (rect == null) {
                rect = new Rect(0, 0, getWidth(), getHeight());
            } else {
                rect.set(0, 0, getWidth(), getHeight());
            }

            // endDraw is paired with beginDraw only when beginDraw reports success.
            if (renderContext.beginDraw(canvas, rect)) {
                renderContext.endDraw();
            }
        }
    }

    public void setMsg(String ms, String iconUrl) {
        // Storing the values first lets the ready callback apply them if the context is not ready
        // yet.
        this.msg = ms;
        this.iconUrl = iconUrl;
        if (renderContext != null && renderContext.isReady()) {
            syncText(ms, iconUrl);
        }
    }

    private void syncText(String msg, String iconUrl) {
        if (renderContext != null) {
            // Rebinds the page's "msg" binding to a fresh data tree before adjusting the text and
            // icon views.
            renderContext.refreshBinding("msg", _buildMsg(msg, iconUrl));
            XulView textView = renderContext.findItemById("id-toast-text");
            // The default of 0, or any negative width, leaves the text width as "auto"; a positive
            // value fixes it in page units.
            if (viewWidth <= 0) {
                textView.setAttr("width", String.valueOf("auto"));
            } else {
                textView.setAttr("width", String.valueOf(viewWidth));
            }
            textView.resetRender();

            XulView iconView = renderContext.findItemById("id-toast-icon");
            // Checks the stored icon field: with no URL the icon collapses to width 0, otherwise
            // it gets width 80.
            if (TextUtils.isEmpty(this.iconUrl)) {
                iconView.setAttr("width", "0");
            } else {
                iconView.setAttr("width", "80");
            }
            iconView.resetRender();
        }
    }

    /**
     * Builds the tree msg > toast > {msg, icon}, which the page's "msg" binding reads.
     */
    private XulDataNode _buildMsg(String msg, String iconUrl) {
        XulDataNode msgDataNode = XulDataNode.obtainDataNode("msg");
        XulDataNode toastDataNode = XulDataNode.obtainDataNode("toast");
        toastDataNode.appendChild("msg", msg);
        toastDataNode.appendChild("icon", iconUrl);
        msgDataNode.appendChild(toastDataNode);
        return msgDataNode;
    }

    /**
     * Releases the render context and clears the reference, which every other method checks before
     * use.
     */
    public void destory() {
        if (renderContext != null) {
            renderContext.destroy();
            renderContext = null;
        }
    }

    /**
     * Takes effect only on the next syncText, from setMsg or the ready callback.
     */
    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    /**
     * Unlike the width, the height is applied to the text view immediately and re-rendered.
     */
    public void setViewHeight(int viewHeight) {
        if (renderContext != null) {
            XulView textView = renderContext.findItemById("id-toast-text");
            textView.setAttr("height", String.valueOf(viewHeight));
            textView.resetRender();
        }
    }
}
