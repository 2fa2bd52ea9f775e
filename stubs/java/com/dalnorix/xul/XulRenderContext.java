// Stand-in of the UI framework's renderer: one page instance; it keeps views and bindings and draws nothing.
package com.dalnorix.xul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.dalnorix.xul.Utils.XulArrayList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class XulRenderContext {
    public static final int EVENT_FOCUS_CHANGED = 1;

    /** The host side of a page: runs tasks, supplies data and external views, receives actions and events. */
    public interface IXulRenderHandler {
        void uiRun(Runnable action, int delay);

        void uiRun(Runnable action);

        InputStream getAssets(XulWorker.DownloadItem item, String path);

        InputStream getAppData(XulWorker.DownloadItem item, String path);

        String resolve(XulWorker.DownloadItem item, String path);

        IXulExternalView createExternalView(String type, int x, int y, int w, int h, XulView view);

        void onDoAction(XulView view, String action, String type, String command, Object userdata);

        void onRenderEvent(int eventId, int param1, int param2, Object userObj);

        void onRenderIsReady();

        void invalidate(Rect rect);
    }

    // The element types of the external views the app's layouts would declare, offered on every page.
    private static final String[] EXTERNAL_TYPES = {"BootView", "EditBox", "Android.EditBox", "Android.FrameLayout"};
    // The actions the pages' layouts declare on load: the player page fills its components on
    // "load"; the login pages' components announce themselves as instanced.
    private static final String[][] LOAD_ACTIONS = {{"media_player", "load", ""},
            {"page_login", "instanced", "onAccountLoginComponentInstanced"},
            {"page_login_success", "instanced", "onComponentInstanced"}};

    private static final Paint _defTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint _defShadowTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint _defSolidPaint = new Paint();

    private final IXulRenderHandler _handler;
    private final Handler _uiHandler = new Handler(Looper.getMainLooper());
    private final XulPage _page;
    private final XulLayout _layout;
    private final HashMap<Integer, Object> _customObjects = new HashMap<Integer, Object>();
    private final LinkedHashMap<String, XulDataNode> _bindings = new LinkedHashMap<String, XulDataNode>();
    private final ArrayList<XulView> _externalViews = new ArrayList<XulView>();
    private boolean _ready;
    private boolean _suspended;
    private boolean _destroyed;

    XulRenderContext(String pageId, IXulRenderHandler handler) {
        _handler = handler;
        _page = new XulPage(this, pageId);
        _layout = new XulLayout(this);
        _page.addChild(0, _layout);
        _uiHandler.post(new Runnable() {
            @Override
            public void run() {
                onReady();
            }
        });
    }

    private void onReady() {
        if (_destroyed) {
            return;
        }
        // Stands in for the external elements layouts would declare: every page is offered one
        // view of each type, on a view found by id "external_<type>", covering the page.
        for (String type : EXTERNAL_TYPES) {
            createExternalView(type, findItemById("external_" + type));
        }
        for (String[] load : LOAD_ACTIONS) {
            if (load[0].equals(_page.getId())) {
                _handler.onDoAction(_page, load[1], "usr_cmd", load[2], null);
            }
        }
        _layout.initFocus();
        _ready = true;
        _handler.onRenderIsReady();
    }

    /** Asks the handler for an external view of that type covering the page, and gives it to the view. */
    void createExternalView(String type, XulView view) {
        view._externalView = _handler.createExternalView(type, 0, 0, _page.getPageWidth(), _page.getPageHeight(), view);
        if (view._externalView != null) {
            _externalViews.add(view);
        }
    }

    IXulRenderHandler getHandler() {
        return _handler;
    }

    void onFocusChanged(XulView oldFocus, XulView newFocus) {
        _handler.onRenderEvent(EVENT_FOCUS_CHANGED, 0, 0, new XulView[]{oldFocus, newFocus});
    }

    public XulPage getPage() {
        return _page;
    }

    public XulLayout getLayout() {
        return _layout;
    }

    public XulView findItemById(String id) {
        return _page.findItemById(id);
    }

    public XulArrayList<XulView> findItemsByClass(String cls) {
        return _page.findItemsByClass(cls);
    }

    public void refreshBinding(String bindingId, XulDataNode data) {
        _bindings.put(bindingId, data);
    }

    /** Would reload the binding from its source; the kept data stays as it is. */
    public void refreshBinding(String bindingId) {
    }

    /** The data each binding id was last refreshed with, for a host to list what a page binds. */
    public Map<String, XulDataNode> getBindings() {
        return _bindings;
    }

    public Object getDefaultActionCallback() {
        return null;
    }

    public void setCustomObject(int key, Object obj) {
        _customObjects.put(key, obj);
    }

    public Object getCustomObject(int key) {
        return _customObjects.get(key);
    }

    public float getXScalar() {
        return XulManager.getGlobalXScalar();
    }

    /** Runs the task on the main looper after the current one, unless the page is destroyed by then. */
    public void scheduleLayoutFinishedTask(Runnable task) {
        uiRun(task, 0);
    }

    public void uiRun(Runnable task, int delay) {
        if (!_destroyed) {
            _uiHandler.postDelayed(task, delay);
        }
    }

    public void doLayout() {
    }

    /** Nothing is drawn, so there is never a frame to end. */
    public boolean beginDraw(Canvas canvas, Rect rect) {
        return false;
    }

    public void endDraw() {
    }

    /** There is no laid-out page to move focus in, so no key is consumed. */
    public boolean onKeyEvent(KeyEvent event) {
        return false;
    }

    public boolean isReady() {
        return _ready;
    }

    public void suspend(boolean suspended) {
        _suspended = suspended;
    }

    public boolean isSuspended() {
        return _suspended;
    }

    public void destroy() {
        if (_destroyed) {
            return;
        }
        _destroyed = true;
        _uiHandler.removeCallbacksAndMessages(null);
        for (XulView view : _externalViews) {
            view._externalView.extDestroy();
        }
    }

    public boolean isDestroyed() {
        return _destroyed;
    }

    public static Paint getDefTextPaint() {
        return _defTextPaint;
    }

    public static Paint getDefShadowTextPaint() {
        return _defShadowTextPaint;
    }

    public static Paint getDefSolidPaint() {
        return _defSolidPaint;
    }
}
