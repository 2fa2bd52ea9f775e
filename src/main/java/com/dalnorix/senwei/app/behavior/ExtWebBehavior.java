/*
 * Page behavior that shows an external web page. initRenderContextView wraps the XUL view and a
 * new WebView in the inflated web_root frame. appOnStartUp then loads the url parameter into the
 * WebView and gives it focus, and xulOnDestroy releases it. register adds the factory to
 * XulBehaviorManager under NAME.
 */
package com.dalnorix.senwei.app.behavior;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.dalnorix.senwei.app.R;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

/**
 * Shows the web page named by the page parameter "url" (ext_info of m_open_web / m_open_app_store)
 * in a WebView laid over the XUL page inside web_root.
 */
public class ExtWebBehavior extends BaseBehavior {
    public static final String NAME = "ExtWebBehavior";

    private WebView _webView;

    public ExtWebBehavior(XulPresenter presenter) {
        super(presenter);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new ExtWebBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return ExtWebBehavior.class;
            }
        });
    }

    @Override
    public View initRenderContextView(View xulView) {
        FrameLayout webRoot = (FrameLayout) LayoutInflater.from(_presenter.xulGetContext()).inflate(R.layout.activity_web_new, null);
        // -1 is MATCH_PARENT, so the XUL view fills the frame underneath the web page.
        webRoot.addView(xulView, -1, -1);
        _webView = new WebView(_presenter.xulGetContext());
        _webView.getSettings().setJavaScriptEnabled(true);
        // Links and redirects stay in this page instead of going to a browser.
        _webView.setWebViewClient(new WebViewClient());
        // Added after the XUL view, so it is drawn on top of it, also at full size.
        webRoot.addView(_webView, -1, -1);
        return webRoot;
    }

    @Override
    protected void appOnStartUp(boolean success) {
        Bundle params = xulGetBehaviorParams();
        String url = params == null ? null : params.getString("url");
        // Without a url the WebView stays blank and focus is left where it was.
        if (!TextUtils.isEmpty(url)) {
            _webView.loadUrl(url);
            _webView.requestFocus();
        }
    }

    @Override
    public void xulOnDestroy() {
        super.xulOnDestroy();
        // The WebView is created in initRenderContextView, so that method must have run before
        // this one and before appOnStartUp.
        _webView.destroy();
    }
}
