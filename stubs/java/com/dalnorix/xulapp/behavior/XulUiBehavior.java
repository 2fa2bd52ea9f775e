// Stand-in of the UI framework: the base of the page controllers (behaviours) an activity hosts.
package com.dalnorix.xulapp.behavior;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulLayout;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.XulBaseActivity;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulPullDataCollection;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The hosting activity registers the behaviour on the default message center while it lives,
 * hands it the render context and routes the page's actions, focus changes and keys to it.
 */
public abstract class XulUiBehavior {
    /** Prefetch distance of xulSyncMassiveData when the caller gives none. */
    private static final int DEFAULT_PREFETCH_SIZE = 20;

    public interface XulActionFilter {
        /** True consumes the action before xulDoAction. */
        boolean accept(XulView source, String action, String type, String command, Object userdata);
    }

    public interface XulCancelable {
        void cancel();
    }

    public interface XulDataNodeHelper {
        XulDataNode getData(XulDataNode pageRoot);
    }

    protected XulPresenter _presenter;
    protected XulRenderContext _xulRenderContext;
    private XulDataService _dataService;
    private final ArrayList<XulActionFilter> _actionFilters = new ArrayList<XulActionFilter>();

    public XulUiBehavior(XulPresenter presenter) {
        _presenter = presenter;
    }

    public void initBehavior() {
    }

    /** Returns the root view to install around the page's view; the page's view itself by default. */
    public View initRenderContextView(View xulView) {
        return xulView;
    }

    public void xulOnRenderIsReady() {
    }

    public void xulOnResume() {
    }

    public void xulOnPause() {
    }

    public void xulOnStop() {
    }

    public void xulOnRestart() {
    }

    public void xulOnDestroy() {
    }

    /** True when handled; otherwise the activity finishes. */
    public boolean xulOnBackPressed() {
        return false;
    }

    /** Feeds the key to the page; true when consumed. */
    public boolean xulOnDispatchKeyEvent(KeyEvent event) {
        XulRenderContext renderContext = _xulRenderContext;
        return renderContext != null && renderContext.onKeyEvent(event);
    }

    protected void xulOnFocusChanged(XulView oldFocus, XulView newFocus) {
    }

    public void xulDoAction(XulView source, String action, String type, String command, Object userdata) {
    }

    /** Null leaves the view to the activity. */
    public IXulExternalView xulCreateExternalView(String type, int x, int y, int width, int height, XulView view) {
        return null;
    }

    /** Page-scoped data for "file:///.app/&lt;path&gt;"; null leaves it to the application. */
    public InputStream xulGetAppData(XulWorker.DownloadItem item, String path) {
        return null;
    }

    public XulRenderContext xulGetRenderContext() {
        return _xulRenderContext;
    }

    public FrameLayout xulGetRenderContextView() {
        return _presenter instanceof XulBaseActivity ? ((XulBaseActivity) _presenter).xulGetRenderContextView() : null;
    }

    /** One data service per behaviour; the activity cancels its clauses when the page is destroyed. */
    public XulDataService xulGetDataService() {
        if (_dataService == null) {
            _dataService = XulDataService.obtainDataService();
        }
        return _dataService;
    }

    public Bundle xulGetBehaviorParams() {
        return _presenter.xulGetBehaviorParams();
    }

    public String xulGetIntentPageId() {
        return _presenter.xulGetIntentPageId();
    }

    public String xulGetCurPageId() {
        return _presenter.xulGetCurPageId();
    }

    public XulView xulGetFocus() {
        XulRenderContext renderContext = _xulRenderContext;
        if (renderContext == null || renderContext.getLayout() == null) {
            return null;
        }
        return renderContext.getLayout().getFocus();
    }

    public void xulAddActionFilter(XulActionFilter filter) {
        _actionFilters.add(filter);
    }

    public void xulDelActionFilter(XulActionFilter filter) {
        _actionFilters.remove(filter);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Called by the hosting activity.

    public final void xulAttachRenderContext(XulRenderContext renderContext) {
        _xulRenderContext = renderContext;
    }

    /** Action filters in the order they were added, the first that accepts consumes; else xulDoAction. */
    public final void xulDispatchAction(XulView source, String action, String type, String command, Object userdata) {
        for (XulActionFilter filter : new ArrayList<XulActionFilter>(_actionFilters)) {
            if (filter.accept(source, action, type, command, userdata)) {
                return;
            }
        }
        xulDoAction(source, action, type, command, userdata);
    }

    public final void xulDispatchFocusChanged(XulView oldFocus, XulView newFocus) {
        xulOnFocusChanged(oldFocus, newFocus);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public XulCancelable xulSyncMassiveData(XulView massiveView, XulPullDataCollection pullDS, XulDataNode firstPage) {
        return xulSyncMassiveData(null, massiveView, pullDS, firstPage, DEFAULT_PREFETCH_SIZE);
    }

    /**
     * Appends the children of each page (through the helper when given) to the massive area, and
     * pulls the next page when focus comes within prefetchSize items of the end.
     */
    public XulCancelable xulSyncMassiveData(XulDataNodeHelper helper, XulView massiveView, XulPullDataCollection pullDS, XulDataNode firstPage, int prefetchSize) {
        if (massiveView == null || pullDS == null || firstPage == null) {
            return null;
        }
        return new MassiveSync(helper, massiveView, pullDS, firstPage, prefetchSize);
    }

    private class MassiveSync extends XulDataCallback implements XulCancelable, XulActionFilter, Runnable {
        private final XulDataNodeHelper _helper;
        private final XulView _massiveView;
        private final XulMassiveAreaWrapper _wrapper;
        private final XulPullDataCollection _dataSource;
        private final int _prefetchSize;
        private boolean _canceled;

        MassiveSync(XulDataNodeHelper helper, XulView massiveView, XulPullDataCollection dataSource, XulDataNode firstPage, int prefetchSize) {
            _helper = helper;
            _massiveView = massiveView;
            _wrapper = XulMassiveAreaWrapper.fromXulView(massiveView);
            _dataSource = dataSource;
            _prefetchSize = prefetchSize;
            xulAddActionFilter(this);
            append(firstPage);
        }

        @Override
        public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
            append(data);
        }

        private void append(XulDataNode page) {
            if (_canceled) {
                return;
            }
            if (_helper != null && page != null) {
                page = _helper.getData(page);
            }
            if (page != null) {
                for (XulDataNode item = page.getFirstChild(); item != null; item = item.getNext()) {
                    _wrapper.addItem(item);
                }
                _wrapper.syncContentView();
            }
            int focusIdx = 0;
            XulLayout layout = _massiveView.getRootLayout();
            XulView focus = layout == null ? null : layout.getFocus();
            for (; focus != null; focus = focus.getParent()) {
                if (focus.getParent() == _massiveView) {
                    focusIdx = _wrapper.getItemIdx(focus);
                    break;
                }
            }
            if (_wrapper.itemNum() - focusIdx < _prefetchSize) {
                XulApplication.getAppInstance().postDelayToMainLooper(this, 300);
            }
        }

        @Override
        public boolean accept(XulView source, String action, String type, String command, Object userdata) {
            if (!_canceled && "focus".equals(action) && source != null && source.isChildOf(_massiveView)) {
                XulView item = source;
                XulArea parent = source.getParent();
                while (parent != null && parent != _massiveView) {
                    item = parent;
                    parent = parent.getParent();
                }
                if (_wrapper.getItemIdx(item) + _prefetchSize >= _wrapper.itemNum()) {
                    run();
                }
            }
            return false;
        }

        @Override
        public void run() {
            if (!_canceled && !_dataSource.pull(this)) {
                cancel();
            }
        }

        @Override
        public void cancel() {
            if (!_canceled) {
                _canceled = true;
                _dataSource.cancel();
                xulDelActionFilter(this);
            }
        }
    }
}
