/*
 * Opens page_ext_web with a url in its ext_info node and checks three things. An ExtWebActivity
 * comes up, its WebView loads exactly that url, and the WebView sits in the activity's own window.
 * The WebView is read through the activity's private _behavior field and that object's _webView.
 * The load is observed through Robolectric's WebView shadow, which records the last loaded url.
 */
package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.dalnorix.senwei.app.ExtWebActivity;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.xul.XulDataNode;

import host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The web page an m_open_web action opens: its own activity loading the url it was given. */
@RunWith(RobolectricTestRunner.class)
public class ExtWebBehaviorTest {
    @Rule
    public final PageDriver app = new PageDriver();
    private final AppHost host = app.host;

    @Test
    public void webPageLoadsTheUrlItWasOpenedWith() {
        XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
        extInfo.appendChild("url", "http://127.0.0.1:18080/web/help");
        // The url goes to openUiPage as the url child of the node it is handed.
        UiManager.openUiPage("page_ext_web", extInfo);
        assertTrue(host.runUntil(() -> host.topActivity() instanceof ExtWebActivity, 30000));
        WebView web = ReflectionHelpers.getField(ReflectionHelpers.getField(host.topActivity(), "_behavior"), "_webView");
        // Loading can happen after the activity is on top, so the last loaded url is polled until
        // it is set.
        assertTrue(host.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 30000));
        assertEquals("http://127.0.0.1:18080/web/help", shadowOf(web).getLastLoadedUrl());
        // laid over the page, in the activity's window
        assertTrue(web.getRootView() == host.topActivity().getWindow().getDecorView());
    }
}
