/*
 * Drives a fresh app start through PageDriver and AppHost. The app is launched, each page is
 * awaited by polling runUntil with a timeout, and the layout's actions are fired by name as
 * clicks. The first test goes from language to login to home and reads the tab names from the home
 * page's data binding. The second sends an external search command while the language page is up
 * and checks that the login then opens the search page. runUntil returns false on timeout, so
 * every wait is wrapped in assertTrue.
 */
package com.dalnorix.senwei.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnorix.senwei.app.behavior.LoginBehavior;
import com.dalnorix.senwei.app.behavior.PageDriver;
import com.dalnorix.xul.XulDataNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A first start as a user goes through it, driven as the device would: language, login, then the
 * home page with the server's catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public final PageDriver app = new PageDriver();
    /**
     * The host belongs to the rule; this field only shortens the calls.
     */
    private final AppHost host = app.host;

    @Test
    public void startReachesLoginAndALoginReachesTheHomePageWithTheCatalogue() {
        host.launch();
        // A new device asks for the language first; any choice goes on to the login page.
        assertTrue(host.runUntil(() -> app.isPage("page_language_select"), 30000));
        // Raises the click action of btn_zh_cn with the usr_cmd handler onZhCNClick, the command
        // the page's button carries.
        host.action("btn_zh_cn", "click", "usr_cmd", "onZhCNClick", null);
        assertTrue(host.runUntil(() -> app.isPage(LoginBehavior.PAGE_ID), 10000));
        assertEquals(LoginBehavior.NAME, host.topActivity().xulGetCurBehaviorName());

        // Signs in through PageDriver before the start button is pressed.
        app.logIn();
        host.action("btn_start", "click", "usr_cmd", "onStartButtonClick", null);
        // Waits for the binding as well, because the page can be on top before its catalogue data
        // has arrived.
        assertTrue(host.runUntil(() -> app.isPage("sw-main") && host.renderContext().getBindings().containsKey("mainpage-recommendation"), 10000));
        assertEquals("SWMainBehavior", host.topActivity().xulGetCurBehaviorName());

        // The home tabs: the page of the user's own, then the server's recommendations, its two
        // vod catalogues and its live catalogue (stubs/server/data.xml).
        List<String> tabs = new ArrayList<String>();
        XulDataNode page = host.renderContext().getBindings().get("mainpage-recommendation").getChildNode("page");
        // Walks the page node's children in order, and takes each tab's label from its name child.
        for (XulDataNode tab = page.getFirstChild(); tab != null; tab = tab.getNext()) {
            tabs.add(tab.getChildNodeValue("name"));
        }
        assertEquals(Arrays.asList("我的", "推荐", "电影", "电视剧", "直播"), tabs);
    }

    @Test
    public void searchAnotherAppAsksForOnTheLanguagePageOpensAfterTheLogin() {
        host.launch();
        assertTrue(host.runUntil(() -> app.isPage("page_language_select"), 30000));
        // Kept so the wait below can tell the reopened language page from this one.
        Object languagePage = host.topActivity();
        // The command starts the splash again, which opens the language page again.
        host.broadcast("com.dalnorix.external", new String[] {"ext_cmd=m_open_search_page"});
        // Requires a different activity, because the old language page alone would already match.
        assertTrue(host.runUntil(() -> app.isPage("page_language_select") && host.topActivity() != languagePage, 30000));
        host.action("btn_zh_cn", "click", "usr_cmd", "onZhCNClick", null);
        assertTrue(host.runUntil(() -> app.isPage(LoginBehavior.PAGE_ID), 10000));
        host.text("username_label", "tester");
        host.text("password_label", "secret");
        host.action("btn_login", "click", "usr_cmd", "onLoginButtonClick", null);
        assertTrue(host.runUntil(() -> app.isPage("page_sw_search"), 10000));
        // Closes the search page and logs out, so the next test does not start signed in on it.
        app.closePages();
        app.logOut();
    }
}
