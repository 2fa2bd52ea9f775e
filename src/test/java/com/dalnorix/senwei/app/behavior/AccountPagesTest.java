package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.provider.StartUpProvider;
import com.dalnorix.senwei.app.provider.StartUpProvider.StartUpState;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;

import host.AppHost;
import stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account pages a user reaches from the login page (register, reset password), a login that
 * fails, and logging out from the user centre, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {
    private final AppHost host = new AppHost();
    private StubServer server;

    @Before
    public void openLoginPage() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
        UiManager.openUiPage(LoginBehavior.PAGE_ID);
        assertTrue(host.runUntil(() -> isPage(LoginBehavior.PAGE_ID) && StartUpProvider.getCurrentState() == StartUpState.SUCCESS, 30000));
    }

    @After
    public void closePagesAndLogOut() {
        try {
            while (host.topActivity() != null) {
                host.topActivity().finish();
                host.step();
            }
            if (ProviderCacheManager.loadPersistentXulDataNode("user_info") != null) {
                XulDataService.obtainDataService().invoke(TestProvider.DP_USERINFO, TestProvider.DF_LOGOUT).exec(new XulDataCallback());
                assertTrue(host.runUntil(() -> ProviderCacheManager.loadPersistentXulDataNode("user_info") == null, 10000));
            }
            ProviderCacheManager.removePersistentCache("userId");
        } finally {
            server.stop();
        }
    }

    @Test
    public void aLoginWithoutPasswordOrServerShowsItsErrorAndStaysOnTheLoginPage() throws Exception {
        // The account component tells the page where its error hint is, as the layout does on load.
        host.action("account_login", "onInstanced", "usr_cmd", "onAccountLoginComponentInstanced", null);
        host.text("username_label", "tester");
        host.text("password_label", "");
        host.action("btn_login", "click", "usr_cmd", "onLoginButtonClick", null);
        assertEquals("fff32121", host.renderContext().findItemById("password_err_hint").getStyleString("font-color"));

        server.stop();
        host.text("password_label", "secret");
        host.action("btn_login", "click", "usr_cmd", "onLoginButtonClick", null);
        assertTrue(host.runUntil(() -> host.renderContext() != null && host.renderContext().getPage().getId().equals("page_popup_click_dialog"), 10000));
        assertTrue(host.renderContext().findItemById("item_errcode").getAttrString("text").endsWith("10030301"));
        assertNull(ProviderCacheManager.loadPersistentXulDataNode("user_info"));
        assertTrue(isPage(LoginBehavior.PAGE_ID));
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @Test
    public void registeringLogsTheNewUserInAndTheLoginPageMovesOnToItsSuccessPage() {
        host.action("btn_register", "click", "usr_cmd", "onRegisterButtonClick", null);
        assertTrue(host.runUntil(() -> isReady(RegisterBehavior.PAGE_ID), 10000));
        fill("username_label", "13800138000");
        host.action("verify_btn", "click", "usr_cmd", "onGetVerifyCodeClick", null);
        // The code is on its way: the button counts down before it can be asked again.
        assertTrue(host.runUntil(() -> host.renderContext().findItemById("verify_btn").hasClass("class-disable"), 5000));
        fill("code_label", "1234");
        fill("password_label", "abc123");
        fill("password_repeat_label", "abc123");
        host.action("btn_commit", "click", "usr_cmd", "onCommitButtonClick", null);

        assertTrue(host.runUntil(() -> isPage("page_login_success"), 10000));
        assertEquals("13800138000", ProviderCacheManager.loadPersistentString("userId"));
        assertEquals("13800138000", ProviderCacheManager.loadPersistentXulDataNode("user_info").getChildNodeValue("id"));
    }

    @Test
    public void registerRefusesFieldsThatBreakItsRulesWithoutAskingTheServer() {
        host.action("btn_register", "click", "usr_cmd", "onRegisterButtonClick", null);
        assertTrue(host.runUntil(() -> isReady(RegisterBehavior.PAGE_ID), 10000));
        String[] errors = {"username_err_label", "veri_code_err_label", "password_err_label", "repeat_password_err_label"};
        for (String error : errors) {
            // hidden until a check fails, as the layout declares them
            host.renderContext().findItemById(error).addClass("hide");
        }
        fill("username_label", "12800138000");
        fill("code_label", "");
        fill("password_label", "abc12");
        fill("password_repeat_label", "abc124");
        for (String error : errors) {
            assertFalse(error, host.renderContext().findItemById(error).hasClass("hide"));
        }
        host.action("verify_btn", "click", "usr_cmd", "onGetVerifyCodeClick", null);
        host.action("btn_commit", "click", "usr_cmd", "onCommitButtonClick", null);
        host.runUntil(() -> false, 1500);
        assertFalse(host.renderContext().findItemById("verify_btn").hasClass("class-disable"));
        assertTrue(isPage(RegisterBehavior.PAGE_ID));
        assertNull(ProviderCacheManager.loadPersistentXulDataNode("user_info"));
    }

    @Test
    public void resettingThePasswordLogsTheUserIn() {
        host.action("btn_forget", "click", "usr_cmd", "onForgetPasswordButtonClick", null);
        assertTrue(host.runUntil(() -> isReady(ResetPasswordBehavior.PAGE_ID), 10000));
        fill("phone_input_label", "13900139000");
        fill("code_label", "5678");
        fill("password_label", "newpass1");
        host.action("btn_commit", "click", "usr_cmd", "onCommitButtonClick", null);

        assertTrue(host.runUntil(() -> isPage("page_login_success"), 10000));
        assertEquals("13900139000", ProviderCacheManager.loadPersistentString("userId"));
        assertEquals("13900139000", ProviderCacheManager.loadPersistentXulDataNode("user_info").getChildNodeValue("id"));
    }

    @Test
    public void logoutFromTheUserCentreAfterConfirmingReturnsToTheLoginPageLoggedOut() {
        host.text("username_label", "tester");
        host.text("password_label", "secret");
        host.action("btn_login", "click", "usr_cmd", "onLoginButtonClick", null);
        assertTrue(host.runUntil(() -> isPage("page_login_success"), 10000));
        UiManager.openUiPage("page_user_center");
        assertTrue(host.runUntil(() -> isReady("page_user_center") && host.renderContext().getBindings().containsKey("selections"), 10000));

        host.action("item_quit_btn", "click", "usr_cmd", "doUserLogout", null);
        assertEquals("page_exit_usercenter_dialog", host.renderContext().getPage().getId());
        host.action("btn_ok", "click", "usr_cmd", "onSelectionExitCenterClick", null);
        assertTrue(host.runUntil(() -> isPage(LoginBehavior.PAGE_ID) && ProviderCacheManager.loadPersistentXulDataNode("user_info") == null, 10000));
    }

    /** Text typed into an edit box, then the focus leaving it. */
    private void fill(String editBox, String text) {
        host.text(editBox, text);
        host.action(editBox, "blur", "usr_cmd", "onEditBoxBlur", null);
        host.step();
    }

    private boolean isReady(String pageId) {
        return isPage(pageId) && host.renderContext() != null && host.renderContext().isReady();
    }

    private boolean isPage(String pageId) {
        return host.topActivity() != null && pageId.equals(host.topActivity().xulGetCurPageId());
    }
}
