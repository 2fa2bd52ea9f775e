// Stand-in of the UI framework: the activity that hosts one page, its render context and its behaviour.
package com.dalnorix.xulapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;

import java.io.InputStream;

/**
 * Started with the extras xul_page_id, xul_layout_file, xul_page_behavior and xul_behavior_params.
 * Keys go to the behaviour (whose default feeds the page), then to Android, whose back key ends in
 * the behaviour's xulOnBackPressed.
 */
public class XulBaseActivity extends Activity implements XulPresenter {
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private String _intentPageId;
    private String _curPageId;
    private String _behaviorName;
    private Bundle _behaviorParams;
    private XulUiBehavior _behavior;
    private XulRenderContext _renderContext;
    private FrameLayout _renderContextView;
    private View _pageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        _intentPageId = intent.getStringExtra("xul_page_id");
        _behaviorParams = intent.getBundleExtra("xul_behavior_params");
        xulOnInitXulBehavior(intent.getStringExtra("xul_page_behavior"));
        if (_behavior != null) {
            XulMessageCenter.getDefault().register(_behavior);
            _behavior.initBehavior();
        }
        xulLoadLayoutFile(intent.getStringExtra("xul_layout_file"));
        xulCreatePage(_intentPageId);
    }

    /** Creates the behaviour registered under behaviorName; none for an empty or unknown name. */
    protected void xulOnInitXulBehavior(String behaviorName) {
        _behaviorName = behaviorName;
        _behavior = XulBehaviorManager.createBehavior(behaviorName, this);
    }

    public void xulLoadLayoutFile(String layoutFile) {
        if (!TextUtils.isEmpty(layoutFile)) {
            XulManager.loadXulFile(layoutFile);
        }
    }

    /** Creates the page's render context and shows it: a FrameLayout holding the page's view, as the behaviour wraps it. */
    protected void xulCreatePage(String startPageId) {
        _curPageId = startPageId;
        _renderContextView = new FrameLayout(this);
        _pageView = new View(this);
        _renderContextView.addView(_pageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _renderContext = XulManager.createXulRender(startPageId, new RenderHandler());
        _renderContext.setCustomObject(1, this);
        View contentView = _renderContextView;
        if (_behavior != null) {
            _behavior.xulAttachRenderContext(_renderContext);
            contentView = _behavior.initRenderContextView(_renderContextView);
        }
        setContentView(contentView);
    }

    public FrameLayout xulGetRenderContextView() {
        return _renderContextView;
    }

    /** Asks the behaviour; null for a name it does not handle. */
    public IXulExternalView xulCreateExternalView(String name, int left, int top, int width, int height, XulView view) {
        return _behavior == null ? null : _behavior.xulCreateExternalView(name, left, top, width, height, view);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (_behavior != null) {
            _behavior.xulOnRestart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_renderContext != null) {
            _renderContext.suspend(false);
        }
        if (_behavior != null) {
            _behavior.xulOnResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_behavior != null) {
            _behavior.xulOnPause();
        }
        if (_renderContext != null) {
            _renderContext.suspend(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (_behavior != null) {
            _behavior.xulOnStop();
        }
    }

    @Override
    protected void onDestroy() {
        if (_behavior != null) {
            _behavior.xulOnDestroy();
            XulMessageCenter.getDefault().unregister(_behavior);
            _behavior.xulGetDataService().cancelClause();
        }
        if (_renderContext != null) {
            _renderContext.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = _behavior != null ? _behavior.xulOnDispatchKeyEvent(event)
                : _renderContext != null && _renderContext.onKeyEvent(event);
        return handled || super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        if (_behavior != null && _behavior.xulOnBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public Context xulGetContext() {
        return this;
    }

    @Override
    public void xulDestroy() {
        finish();
    }

    @Override
    public boolean xulIsAlive() {
        return !isFinishing() && !isDestroyed();
    }

    @Override
    public Bundle xulGetBehaviorParams() {
        return _behaviorParams;
    }

    @Override
    public String xulGetCurPageId() {
        return _curPageId;
    }

    @Override
    public String xulGetIntentPageId() {
        return _intentPageId;
    }

    @Override
    public String xulGetCurBehaviorName() {
        return _behaviorName;
    }

    private class RenderHandler implements XulRenderContext.IXulRenderHandler {
        @Override
        public void uiRun(Runnable action, int delay) {
            _handler.postDelayed(action, delay);
        }

        @Override
        public void uiRun(Runnable action) {
            _handler.post(action);
        }

        @Override
        public InputStream getAssets(XulWorker.DownloadItem item, String path) {
            return XulApplication.getAppInstance().xulGetAssets(path);
        }

        @Override
        public InputStream getAppData(XulWorker.DownloadItem item, String path) {
            InputStream data = _behavior == null ? null : _behavior.xulGetAppData(item, path);
            return data != null ? data : XulApplication.getAppInstance().xulGetAppData(path);
        }

        @Override
        public String resolve(XulWorker.DownloadItem item, String path) {
            return XulApplication.getAppInstance().xulResolvePath(item, path);
        }

        @Override
        public IXulExternalView createExternalView(String type, int x, int y, int w, int h, XulView view) {
            return xulCreateExternalView(type, x, y, w, h, view);
        }

        @Override
        public void onDoAction(XulView view, String action, String type, String command, Object userdata) {
            if (_behavior != null) {
                _behavior.xulDispatchAction(view, action, type, command, userdata);
            }
        }

        @Override
        public void onRenderEvent(int eventId, int param1, int param2, Object userObj) {
            if (eventId == XulRenderContext.EVENT_FOCUS_CHANGED && _behavior != null && userObj instanceof XulView[]) {
                XulView[] views = (XulView[]) userObj;
                _behavior.xulDispatchFocusChanged(views[0], views[1]);
            }
        }

        @Override
        public void onRenderIsReady() {
            if (_behavior != null && !isDestroyed()) {
                _behavior.xulOnRenderIsReady();
            }
        }

        @Override
        public void invalidate(Rect rect) {
            _pageView.invalidate();
        }
    }
}
