/*
 * A JUnit rule that the page tests share. Before each test it starts StubServer on its default
 * port and records every MediaPlayer that ShadowMediaPlayer creates. After each test it closes the
 * pages, stops the server, removes this test's paid ids from the server's static PAID set, resets
 * the player's clarity and unregisters UiManager's message monitor, because this static state
 * would otherwise carry into the next test. In between, tests use it to open pages, log in and
 * out, find views in the top page, fire actions, and read the next started intent or the code of
 * the error dialog.
 */
package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.behavior.player.BasePlayerController;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.provider.StartUpProvider;
import com.dalnorix.senwei.app.provider.StartUpProvider.StartUpState;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.widget.XulOverAllDialog;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import host.AppHost;
import stubserver.StubServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the page tests share, as a rule around each test: the server stand-in, the device host, the
 * media players the app makes, the login, and the page on top with its views, also while a loading
 * dialog covers it.
 */
public class PageDriver extends ExternalResource {
    public final AppHost host = new AppHost();
    /** The media players the app has made during the test, the last one last. */
    public final List<MediaPlayer> players = new ArrayList<>();
    private StubServer server;
    /**
     * Only the ids marked here are removed from PAID after the test, so other entries stay.
     */
    private final List<String> paid = new ArrayList<>();

    @Override
    protected void before() throws IOException {
        startServer(null);
        // Each player is added as the shadow creates it, so the last entry is the newest.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Starts the server stand-in on the port the app's settings name, with the given data file or its own. */
    public void startServer(Path data) throws IOException {
        // Replaces the field; after() stops only the server that was started last.
        server = StubServer.start(StubServer.DEFAULT_PORT, data);
    }

    public void stopServer() {
        server.stop();
    }

    /** Lets the video or channel play, or the order count as paid, until the test ends. */
    public void markPaid(String videoId) {
        // The server keeps the mark in static state; recording the id here is what lets after()
        // undo it.
        StubServer.markPaid(videoId);
        paid.add(videoId);
    }

    /** Opens the page with these parameters (name, value, ...) as the app does, and runs until it is on top. */
    void open(String pageId, String... params) {
        XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
        // Takes name and value pairs. For example, ("a", "1", "b", "2") gives the children a=1 and
        // b=2; an odd count throws when it reads the missing value.
        for (int i = 0; i < params.length; i += 2) {
            extInfo.appendChild(params[i], params[i + 1]);
        }
        UiManager.openUiPage(pageId, extInfo);
        assertTrue(waitFor(() -> isPage(pageId)));
    }

    /** Opens the login page, once the app has started up. */
    public void openLoginPage() {
        UiManager.openUiPage(LoginBehavior.PAGE_ID);
        // Waits for both the page and a successful startup, up to 30000 ms.
        assertTrue(host.runUntil(() -> isPage(LoginBehavior.PAGE_ID) && StartUpProvider.getCurrentState() == StartUpState.SUCCESS, 30000));
    }

    /** Logs in on the login page as the user types it, up to the login's success page. */
    public void logIn() {
        host.text("username_label", "tester");
        host.text("password_label", "secret");
        host.action("btn_login", "click", "usr_cmd", "onLoginButtonClick", null);
        assertTrue(host.runUntil(() -> isPage("page_login_success"), 10000));
        awaitUserDetails();
    }

    /** A login goes on to ask for the user's details and stores the user again once they come. */
    private void awaitUserDetails() {
        // The user counts as complete once the stored user_info has a money child.
        assertTrue(host.runUntil(() -> {
            XulDataNode user = ProviderCacheManager.loadPersistentXulDataNode("user_info");
            return user != null && user.getChildNode("money") != null;
        }, 10000));
    }

    /** Logs the user out, if one is logged in, and waits until the app has forgotten the user. */
    public void logOut() {
        // Nothing is done when no user is stored. Otherwise the details are awaited first, so
        // their late reply cannot store the user again after the logout has removed it.
        if (ProviderCacheManager.loadPersistentXulDataNode("user_info") != null) {
            awaitUserDetails();
            XulDataService.obtainDataService().invoke(TestProvider.DP_USERINFO, TestProvider.DF_LOGOUT).exec(new XulDataCallback());
            assertTrue(host.runUntil(() -> ProviderCacheManager.loadPersistentXulDataNode("user_info") == null, 10000));
        }
    }

    public boolean isPage(String pageId) {
        return host.topActivity() != null && pageId.equals(host.topActivity().xulGetCurPageId());
    }

    boolean waitFor(BooleanSupplier condition) {
        // Gives every wait in the page tests the same 15000 ms limit.
        return host.runUntil(condition, 15000);
    }

    XulRenderContext page() {
        // Read from the top activity's private field; this fails when no activity is on top.
        return ReflectionHelpers.getField(host.topActivity(), "_renderContext");
    }

    XulView view(String id) {
        return page().findItemById(id);
    }

    /** What an item of the page declaring this action sends when it fires. */
    void act(XulView view, String event, String type, String command) {
        // Declares the action on the view, as its layout would, then fires it.
        view.setAction(event, type, command, null);
        XulPage.invokeAction(view, event);
    }

    /** The page the app asked to open last, taken before the host opens it; null if none. */
    Intent nextPage() {
        // Robolectric removes each started intent from its list when this returns it, so an intent
        // is returned only once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The error code the error dialog on screen shows, or null. */
    String errorCode() {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof XulOverAllDialog && dialog.isShowing()) {
                // The dialog's private render context holds the error code item.
                XulRenderContext ctx = ReflectionHelpers.getField(dialog, "_xulRenderContext");
                String text = ctx.findItemById("item_errcode").getAttrString("text");
                // Keeps the text after the last space: "code 1001" gives "1001". Text with no
                // space is returned whole, since -1 + 1 is 0.
                return text == null ? null : text.substring(text.lastIndexOf(' ') + 1);
            }
        }
        return null;
    }

    /** Closes the pages still open: they would go on taking the app's messages in the tests after. */
    public void closePages() {
        // step() lets each finish take effect; without it, the same activity would stay on top and
        // the loop would not end.
        while (host.topActivity() != null) {
            host.topActivity().finish();
            host.step();
        }
    }

    @Override
    protected void after() {
        closePages();
        server.stop();
        // The server's static set of paid ids, shared by every test in the JVM.
        Set<String> paidIds = ReflectionHelpers.getStaticField(StubServer.class, "PAID");
        paidIds.removeAll(paid);
        // The player's clarity choice is kept for the whole JVM.
        BasePlayerController.videoClarity = "";
        // So is the message centre: the page list's monitor of this app would, until collected, also
        // add the next app's pages to the list that the next app's monitor empties.
        XulMessageCenter.getDefault().unregister(ReflectionHelpers.getStaticField(UiManager.class, "messageMonitor"));
    }
}
