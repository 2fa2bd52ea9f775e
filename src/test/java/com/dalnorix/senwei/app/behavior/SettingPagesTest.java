/*
 * Drives the settings pages through the PageDriver rule and its AppHost, then checks the bindings
 * and view styles the pages produce after simulated clicks and focus changes. Every test goes
 * through open, which opens a page by id only when no activity is on top and otherwise waits for
 * the page the previous action started, so an action must come before the matching open call. The
 * device-name test writes two keys to the persistent provider cache, and the After method closes
 * the pages and removes both keys so no other test sees a stored name.
 */
package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.config.AppVersion;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.utils.DeviceInfo;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;

import java.util.ArrayList;
import java.util.List;

import host.AppHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings pages: the new settings page, and the about page whose menu leads to the device
 * name and skin pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingPagesTest {
    /**
     * The rule supplies the app host and page helpers; host below is read from it when the test
     * object is built, so both fields use the same driver.
     */
    @Rule
    public final PageDriver app = new PageDriver();
    private final AppHost host = app.host;

    /**
     * Runs after every test, including failed ones: pages are closed first, then both name keys
     * are dropped, so a name stored by one test can never show as preselected in another.
     */
    @After
    public void closePagesAndForgetTheDeviceName() {
        app.closePages();
        ProviderCacheManager.removePersistentCache(SetDeviceNameBehavior.DEVICE_NAME);
        ProviderCacheManager.removePersistentCache("custom_device_name");
    }

    @Test
    public void newSettingPageListsTheVersionAndDeviceAndSwitchesBetweenAboutAndPlayerSetting() {
        open("page_setting_new");
        List<String> about = new ArrayList<String>();
        // about_info holds one row per entry; the loop goes from the first child through each next
        // sibling until null and collects each row's value child in page order, so index 0 is the
        // first row shown.
        for (XulDataNode row = host.renderContext().getBindings().get("about_info").getFirstChild(); row != null; row = row.getNext()) {
            about.add(row.getChildNodeValue("value"));
        }
        // The first row must be the version with a V prefix; a version number of 1.2 would have to
        // show as V1.2.
        assertEquals("V" + AppVersion.getVersionNumber(), about.get(0));
        // Only containment is checked for the MAC, so its row may move without breaking the test.
        assertTrue(about.contains(DeviceInfo.getMac()));

        // The player menu hides the about area (display none) and shows the player settings
        // (display block); the about menu then brings the about area back.
        host.action("menu_player", "click", "usr_cmd", "open_player_setting", null);
        assertEquals("none", host.renderContext().findItemById("area_about").getStyleString("display"));
        assertEquals("block", host.renderContext().findItemById("player_setting").getStyleString("display"));
        host.action("menu_about", "click", "usr_cmd", "open_about_page", null);
        assertEquals("block", host.renderContext().findItemById("area_about").getStyleString("display"));
    }

    @Test
    public void aboutPageShowsTheDeviceAndItsMenuLeadsToTheDeviceNameWhichIsKept() {
        open("page_about");
        // The about page binds a single about_info node whose children carry mac and series_number
        // directly.
        XulDataNode about = host.renderContext().getBindings().get("about_info").getFirstChild();
        assertEquals(DeviceInfo.getMac(), about.getChildNodeValue("mac"));
        assertEquals(DeviceInfo.getDeviceId(), about.getChildNodeValue("series_number"));

        // The menu click starts the device-name page; open then only waits, because an activity is
        // already on top.
        host.action("menu_device_name", "click", "usr_cmd", "doUiAction", "changeName");
        open("device_name");
        // A preset name is chosen from the list.
        XulView preset = ((XulArea) host.renderContext().findItemById("name_list")).findItemById("name_living_room");
        // The preset view is given the item class, its label text and the focus by hand before
        // user_checked is sent, and the stored name must then equal that label.
        preset.addClass("item");
        preset.findItemById("device_name").setAttr("text", "客厅");
        host.renderContext().getLayout().requestFocus(preset);
        host.action("name_living_room", "click", "usr_cmd", "user_checked", null);
        assertEquals("客厅", ProviderCacheManager.loadPersistentString(SetDeviceNameBehavior.DEVICE_NAME));
        // The chosen entry is marked by the current_select class on its select_image.
        assertTrue(preset.findItemById("select_image").hasClass("current_select"));

        // An empty name of one's own is refused; a typed one is kept as the name and as the own name.
        host.text("xul_editbox", "");
        // storageDN with an empty edit box must leave the preset name stored by the click above
        // unchanged.
        host.action("set_button", "click", "usr_cmd", "storageDN", null);
        assertEquals("客厅", ProviderCacheManager.loadPersistentString(SetDeviceNameBehavior.DEVICE_NAME));
        host.text("xul_editbox", "书房电视");
        host.action("set_button", "click", "usr_cmd", "storageDN", null);
        // A typed name is stored under both keys, and the custom item, not the preset, becomes the
        // selected entry.
        assertEquals("书房电视", ProviderCacheManager.loadPersistentString(SetDeviceNameBehavior.DEVICE_NAME));
        assertEquals("书房电视", ProviderCacheManager.loadPersistentString("custom_device_name"));
        assertTrue(host.renderContext().findItemById("custom_item").findItemById("select_image").hasClass("current_select"));
    }

    @Test
    public void skinPageFromTheAboutMenuKeepsTheChosenSkin() {
        open("page_about");
        host.action("menu_skin", "click", "usr_cmd", "doUiAction", "changeSkin");
        open("page_skin");
        // The skin binding is filled from the server asynchronously, so it is polled for up to 10
        // seconds before it is read.
        assertTrue(host.runUntil(() -> host.renderContext().getBindings().containsKey("skin"), 10000));

        // The server's skins of the topic type, each with its picture: the user takes the first.
        XulDataNode skins = host.renderContext().getBindings().get("skin").getChildNode("il");
        assertEquals(2, skins.size());
        String url = skins.getFirstChild().getChildNode("l", "il", "i").getChildNodeValue("img_url");
        assertEquals("http://127.0.0.1:18080/img/skin_star_bg.png", url);
        // skin_1 is given the skin_item class, the picture in urldata and the focus, so the focus
        // and click actions below act on the first skin.
        XulView skin = ((XulArea) host.renderContext().findItemById("area_skins")).findItemById("skin_1");
        skin.addClass("skin_item");
        skin.setAttr("urldata", url);
        host.renderContext().getLayout().requestFocus(skin);
        // Focused, it is previewed on the page.
        host.action("skin_1", "focus", "usr_cmd", "changeBg", null);
        // Focus only previews: area_skin shows the picture as its background.
        assertEquals(url, host.renderContext().findItemById("area_skin").getStyleString("background-image"));
        host.action("skin_1", "click", "usr_cmd", "changeSKIN", null);
        // The click stores the picture under skinpath in the bkgImgPath preferences, marks the
        // tile current_skin and sets it as the background of area_set_skin.
        assertEquals(url, App.getAppContext().getSharedPreferences("bkgImgPath", 0).getString("skinpath", null));
        assertTrue(skin.hasClass("current_skin"));
        assertEquals(url, host.renderContext().findItemById("area_set_skin").getStyleString("background-image"));
    }

    /** Waits for the page the app opened until it is ready on top. */
    private void open(String pageId) {
        // A page id is opened here only when nothing is on top; otherwise the page the last action
        // started is the one waited for.
        if (host.topActivity() == null) {
            UiManager.openUiPage(pageId);
        }
        // Waits up to 30 seconds until the top page has this id and its render context exists and
        // reports ready; on timeout the assertion fails the test.
        assertTrue(host.runUntil(() -> app.isPage(pageId)
                && host.renderContext() != null && host.renderContext().isReady(), 30000));
    }
}
