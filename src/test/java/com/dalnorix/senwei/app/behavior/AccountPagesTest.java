/*
 * Exercises the account pages reached from the login page under Robolectric. @Before opens the
 * login page for every test. @After closes the pages, logs out and removes the cached userId.
 * Fields are typed with host.text, and fill adds a blur action and one host step for the user
 * leaving a box, which is what makes the register page check that field. A successful register or
 * reset shows as the persisted userId and user_info plus a move to page_login_success. A refused
 * one shows as the page staying put with no user_info.
 */
package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account pages a user reaches from the login page (register, reset password), a login that
 * fails, and logging out from the user centre, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {
    @Rule
    public final PageDriver app = new PageDriver();
    private final AppHost host = app.host;

    @Before
    public void openLoginPage() {
        app.openLoginPage();
    }

    @After
    public void closePagesAndLogOut() {
        app.closePages();
        app.logOut();
        // Removes the persisted userId that the successful tests check, so one test's user is not
        // seen by the next.
        ProviderCacheManager.removePersistentCache("userId");
    }

    @Test
    public void aLoginWithoutPasswordOrServerShowsItsErrorAndStaysOnTheLoginPage() throws Exception {
        // The account component tells the page where its error hint is, as the layout does on load.
        host.action("account_login", "onInstanced", "usr_cmd", "onAccountLoginComponentInstanced", null);
        host.text("username_label", "tester");
        // An empty password is refused before any request, and the hint turns to the error colour
        // fff32121.
        host.text("password_label", "");
        host.action("btn_login", "click", "usr_cmd", "onLoginButtonClick", null);
        assertEquals("fff32121", host.renderContext().findItemById("password_err_hint").getStyleString("font-color"));

        // Stops the server so that the next attempt, which has a password, fails on the request.
        app.stopServer();
        host.text("password_label", "secret");
        host.action("btn_login", "click", "usr_cmd", "onLoginButtonClick", null);
        // The render context is checked for null before its page id is read, while the dialog is
        // opening.
        assertTrue(host.runUntil(() -> host.renderContext() != null && host.renderContext().getPage().getId().equals("page_popup_click_dialog"), 10000));
        assertTrue(host.renderContext().findItemById("item_errcode").getAttrString("text").endsWith("10030301"));
        // No user is stored, and the login page stays underneath the dialog.
        assertNull(ProviderCacheManager.loadPersistentXulDataNode("user_info"));
        assertTrue(app.isPage(LoginBehavior.PAGE_ID));
        // The server is started again before the test ends, so later tests find it running.
        app.startServer(null);
    }

    @Test
    public void loginGoesOnToThePageAnotherAppAskedFor() {
        // As the splash hands an external command's page on to the login page.
        app.closePages();
        String mediaId = DataModelUtils.buildMediaId("v1001", "0", "0");
        // Pairs of keys and values for the login page: entrance external, the page_id to go on to,
        // and the detail page's mediaId and categoryId.
        app.open(LoginBehavior.PAGE_ID, "entrance", "external", "page_id", "page_video_detail",
                "mediaId", mediaId, "categoryId", DataModelUtils.buildCategoryId("movie", "1001"));
        host.text("username_label", "tester");
        host.text("password_label", "secret");
        host.action("btn_login", "click", "usr_cmd", "onLoginButtonClick", null);
        assertTrue(host.runUntil(() -> app.isPage("page_video_detail"), 10000));
        // The target page got the mediaId in the xul_behavior_params bundle of its intent.
        assertEquals(mediaId, host.topActivity().getIntent().getBundleExtra("xul_behavior_params").getString("mediaId"));
    }

    @Test
    public void registeringLogsTheNewUserInAndTheLoginPageMovesOnToItsSuccessPage() {
        host.action("btn_register", "click", "usr_cmd", "onRegisterButtonClick", null);
        // Actions on the register page need its views, so the test waits until its render context
        // is ready.
        assertTrue(host.runUntil(() -> isReady(RegisterBehavior.PAGE_ID), 10000));
        // The username is a phone number. This one passes, while the rules test below uses
        // 12800138000 and gets the username error.
        fill("username_label", "13800138000");
        host.action("verify_btn", "click", "usr_cmd", "onGetVerifyCodeClick", null);
        // The code is on its way: the button counts down before it can be asked again.
        assertTrue(host.runUntil(() -> host.renderContext().findItemById("verify_btn").hasClass("class-disable"), 5000));
        fill("code_label", "1234");
        fill("password_label", "abc123");
        fill("password_repeat_label", "abc123");
        // The commit registers and logs in, and the persisted userId must then be this phone
        // number.
        commitLogsIn("13800138000");
    }

    @Test
    public void registerRefusesFieldsThatBreakItsRulesWithoutAskingTheServer() {
        host.action("btn_register", "click", "usr_cmd", "onRegisterButtonClick", null);
        assertTrue(host.runUntil(() -> isReady(RegisterBehavior.PAGE_ID), 10000));
        // One error label for each of the four fields, in the order the fields are filled below.
        String[] errors = {"username_err_label", "veri_code_err_label", "password_err_label", "repeat_password_err_label"};
        for (String error : errors) {
            // hidden until a check fails, as the layout declares them
            host.renderContext().findItemById(error).addClass("hide");
        }
        // Each value breaks one rule: the username 12800138000, an empty code, a five-character
        // password and a repeat that differs. Each blur then shows its label.
        fill("username_label", "12800138000");
        fill("code_label", "");
        fill("password_label", "abc12");
        fill("password_repeat_label", "abc124");
        for (String error : errors) {
            assertFalse(error, host.renderContext().findItemById(error).hasClass("hide"));
        }
        // Neither the code request nor the commit goes out while the fields are invalid. The
        // button never disables and no user is stored.
        host.action("verify_btn", "click", "usr_cmd", "onGetVerifyCodeClick", null);
        host.action("btn_commit", "click", "usr_cmd", "onCommitButtonClick", null);
        // The condition is never true, so this just runs the app for 1.5 seconds, giving any
        // request time to finish.
        host.runUntil(() -> false, 1500);
        assertFalse(host.renderContext().findItemById("verify_btn").hasClass("class-disable"));
        assertTrue(app.isPage(RegisterBehavior.PAGE_ID));
        assertNull(ProviderCacheManager.loadPersistentXulDataNode("user_info"));
    }

    @Test
    public void registerRefusesAPasswordChangedAfterItsRepeatWasConfirmed() {
        host.action("btn_register", "click", "usr_cmd", "onRegisterButtonClick", null);
        assertTrue(host.runUntil(() -> isReady(RegisterBehavior.PAGE_ID), 10000));
        fill("username_label", "13700137000");
        fill("code_label", "1234");
        fill("password_label", "abc123");
        fill("password_repeat_label", "abc123");
        // The repeat's own check passed at its blur, so the changed password has to be caught when
        // the page is committed.
        fill("password_label", "abc124");
        host.action("btn_commit", "click", "usr_cmd", "onCommitButtonClick", null);
        host.runUntil(() -> false, 1500);
        assertTrue(app.isPage(RegisterBehavior.PAGE_ID));
        assertNull(ProviderCacheManager.loadPersistentXulDataNode("user_info"));
    }

    @Test
    public void resettingThePasswordLogsTheUserIn() {
        host.action("btn_forget", "click", "usr_cmd", "onForgetPasswordButtonClick", null);
        assertTrue(host.runUntil(() -> isReady(ResetPasswordBehavior.PAGE_ID), 10000));
        // The reset page's phone box is phone_input_label, not username_label as on the register
        // page.
        fill("phone_input_label", "13900139000");
        fill("code_label", "5678");
        fill("password_label", "newpass1");
        // The reset logs the user in, with the phone number as the user id.
        commitLogsIn("13900139000");
    }

    @Test
    public void logoutFromTheUserCentreAfterConfirmingReturnsToTheLoginPageLoggedOut() {
        app.logIn();
        UiManager.openUiPage("page_user_center");
        // The user centre is opened signed in, and its selections binding shows that its list has
        // loaded.
        assertTrue(host.runUntil(() -> isReady("page_user_center") && host.renderContext().getBindings().containsKey("selections"), 10000));

        host.action("item_quit_btn", "click", "usr_cmd", "doUserLogout", null);
        // Read at once with no wait: the confirm dialog is already the current page after the quit
        // click.
        assertEquals("page_exit_usercenter_dialog", host.renderContext().getPage().getId());
        host.action("btn_ok", "click", "usr_cmd", "onSelectionExitCenterClick", null);
        // Waits for both the return to login and the cleared user_info, since either can come
        // first.
        assertTrue(host.runUntil(() -> app.isPage(LoginBehavior.PAGE_ID) && ProviderCacheManager.loadPersistentXulDataNode("user_info") == null, 10000));
    }

    /** Text typed into an edit box, then the focus leaving it. */
    private void fill(String editBox, String text) {
        // host.step lets the blur's work run before the caller reads the error labels or fills the
        // next box.
        host.text(editBox, text);
        host.action(editBox, "blur", "usr_cmd", "onEditBoxBlur", null);
        host.step();
    }

    /** The page's commit logs the user in, and the login page moves on to its success page. */
    private void commitLogsIn(String userId) {
        host.action("btn_commit", "click", "usr_cmd", "onCommitButtonClick", null);
        assertTrue(host.runUntil(() -> app.isPage("page_login_success"), 10000));
        assertEquals(userId, ProviderCacheManager.loadPersistentString("userId"));
        assertEquals(userId, ProviderCacheManager.loadPersistentXulDataNode("user_info").getChildNodeValue("id"));
    }

    private boolean isReady(String pageId) {
        // Requires a ready render context as well as the page id, because actions need the page's
        // views to exist.
        return app.isPage(pageId) && host.renderContext() != null && host.renderContext().isReady();
    }
}
