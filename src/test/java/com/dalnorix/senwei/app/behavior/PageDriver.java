package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.widget.XulOverAllDialog;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import host.AppHost;
import stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the page tests share: the server stand-in, the device host, and the page on top with its
 * views, also while a loading dialog covers it.
 */
class PageDriver {
    final AppHost host = new AppHost();
    private final StubServer server;
    private final List<String> paid = new ArrayList<>();

    /** Starts the server stand-in on the port the app's settings name, with the given data file or its own. */
    PageDriver(Path data) throws IOException {
        server = StubServer.start(StubServer.DEFAULT_PORT, data);
    }

    /** Lets the video play until close(). */
    void markPaid(String videoId) {
        StubServer.markPaid(videoId);
        paid.add(videoId);
    }

    /** Opens the page with these parameters (name, value, ...) as the app does, and runs until it is on top. */
    void open(String pageId, String... params) {
        XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
        for (int i = 0; i < params.length; i += 2) {
            extInfo.appendChild(params[i], params[i + 1]);
        }
        UiManager.openUiPage(pageId, extInfo);
        assertTrue(waitFor(() -> host.topActivity() != null && pageId.equals(host.topActivity().xulGetCurPageId())));
    }

    boolean waitFor(BooleanSupplier condition) {
        return host.runUntil(condition, 15000);
    }

    XulRenderContext page() {
        return ReflectionHelpers.getField(host.topActivity(), "_renderContext");
    }

    XulView view(String id) {
        return page().findItemById(id);
    }

    /** What an item of the page declaring this action sends when it fires. */
    void act(XulView view, String event, String type, String command) {
        view.setAction(event, type, command, null);
        XulPage.invokeAction(view, event);
    }

    /** The page the app asked to open last, taken before the host opens it; null if none. */
    Intent nextPage() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The error code the error dialog on screen shows, or null. */
    String errorCode() {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof XulOverAllDialog && dialog.isShowing()) {
                XulRenderContext ctx = ReflectionHelpers.getField(dialog, "_xulRenderContext");
                String text = ctx.findItemById("item_errcode").getAttrString("text");
                return text == null ? null : text.substring(text.lastIndexOf(' ') + 1);
            }
        }
        return null;
    }

    /** Closes the pages still open and stops the server. */
    void close() {
        while (host.topActivity() != null) {
            host.topActivity().finish();
            host.step();
        }
        server.stop();
        Set<String> paidIds = ReflectionHelpers.getStaticField(StubServer.class, "PAID");
        paidIds.removeAll(paid);
    }
}
