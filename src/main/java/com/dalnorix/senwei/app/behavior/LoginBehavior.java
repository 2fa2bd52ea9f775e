/*
 * Drives the login page, which offers account and password login plus two QR-code logins whose
 * codes are fetched from TestProvider once their components appear. Page commands arrive in
 * xulDoAction, which looks up views, starts data-service calls and switches pages. The callbacks
 * then update bindings, the error hint and the loading layer. A QR result stores a ticket, and a
 * later code-loaded command sends that ticket back for ticket login. Digit key events become edits
 * of the active edit box, and on the login event the behavior opens either the page named in its
 * launch parameters or a success page, then finishes.
 */
package com.dalnorix.senwei.app.behavior;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.GeneralUtils;
import com.dalnorix.senwei.app.widget.XulExt_ExternalEditBox;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

public class LoginBehavior extends BaseBehavior {

    public static final String PAGE_ID = "page_login";
    public static final String LOGIN_SUCCESS_AND_BACK = "login_action";
    /**
     * Set from the latest successful weixin QR query and sent by ticketLogin when
     * onWeixinCodeLoaded arrives; it stays empty until a query succeeds.
     */
    private String weixinTicket = "";
    private String phoneTicket = "";
    public static final String NAME = "LoginBehavior";
    private XulView loginErrorView;
    private boolean isKeyDown = false;
    /**
     * Holds page_id from the launch parameters. When it is null or empty, loginSuccess opens the
     * default success page instead.
     */
    private String startPageId = "";
    private Bundle bundle;
    private XulView xul_loading_layer;
    /**
     * Bound to the looper of the thread that constructs the behavior; used to defer the
     * loading-layer class change.
     */
    private Handler handler = new Handler();

    public LoginBehavior(XulPresenter xulActivity) {
        super(xulActivity);
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        // The whole bundle is kept so that loginSuccess can forward it to the page it reopens.
        bundle = xulGetBehaviorParams();
        if (bundle != null) {
            startPageId = bundle.getString("page_id");
        }
    }

    @Override
    protected void appOnStartUp(boolean result) {
        // Fills the username box from the persisted user id; the result flag is not consulted.
        initUserData();
    }

    @Override
    public IXulExternalView xulCreateExternalView(String name, int x, int y, int width, int height, XulView targetView) {
        IXulExternalView externalView = null;

        // Only EditBox is built here. It is added to the render FrameLayout at the requested width
        // and height, and x and y are not passed to addView.
        if ("EditBox".equals(name)) {
            XulExt_ExternalEditBox xulExtExternalEditBox = new XulExt_ExternalEditBox(_presenter.xulGetContext(), targetView);
            externalView = xulExtExternalEditBox;
            FrameLayout frameLayout = xulGetRenderContextView();
            frameLayout.addView(xulExtExternalEditBox, width, height);
        } else {
            externalView = super.xulCreateExternalView(name, x, y, width, height, targetView);
        }
        return externalView;
    }

    private void initUserData() {
        XulView accountId = xulGetRenderContext().findItemById("username_label");
        String userId = getSavedUserId();

        // Nothing is prefilled if the page has no username_label or no id was saved.
        if (accountId == null || TextUtils.isEmpty(userId)) {
            return;
        }

        accountId.setAttr("text", userId);
        accountId.resetRender();
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulActivity) {
                return new LoginBehavior(xulActivity);
            }

            @Override
            public Class getBehaviorClass() {
                return LoginBehavior.class;
            }
        });
    }

    @Override
    public void xulDoAction(final XulView source, final String action, final String type, final String command, final Object userdata) {
        XulLog.d(TAG, String.format("DoAction: action=%s, type==%s, command=%s, userdata=%s", action, type, command, userdata));
        super.xulDoAction(source, action, type, command, userdata);
        // The base class runs first for every command. Commands are then matched by exact string,
        // and an unknown command gets only the base handling.
        if ("onAccountLoginComponentInstanced".equals(command)) {
            // Caches the hint view. showPasswordErrorView depends on this command having run
            // first.
            loginErrorView = xulGetRenderContext().findItemById("password_err_hint");
        } else if ("onLoginButtonClick".equals(command)) {
            XulView userIdEditBox = source.getOwnerPage().findItemById("username_label");
            XulView passwordEditBox = source.getOwnerPage().findItemById("password_label");
            String userId = userIdEditBox.getAttrString("text");
            String password = passwordEditBox.getAttrString("text");
            // Empty fields show the hint without any service call. Otherwise the loading layer
            // stays up until the userLogin callback dismisses it.
            if (userId.isEmpty() || password.isEmpty()) {
                showPasswordErrorView();
            } else {
                showLoadingView();
                userLogin(userId, password);
            }
        } else if ("onRegisterButtonClick".equals(command)) {
            UiManager.openUiPage("page_register");
        } else if ("onWeixinLoginComponentInstanced".equals(command)) {
            requestWeixinCode();
        } else if ("onPhoneLoginComponentInstanced".equals(command)) {
            requestPhoneCode();
        } else if ("onLoadingComponentInstanced".equals(command)) {
            xul_loading_layer = xulGetRenderContext().findItemById("xul_loading_layer");
            // The class change is posted to the handler, so it runs after this action returns
            // rather than inside it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    xul_loading_layer.addClass("xul_loading_class");
                    xul_loading_layer.resetRender();
                }
            });
        } else if ("onWeixinButtonBlur".equals(command)) {
            // Leaving the QR button posts a ticket-destroy message and rebinds an empty node,
            // which clears the shown code.
            XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_TICKET_DESTROY).post();
            final XulDataNode dataNode = XulDataNode.obtainDataNode("weixin_erwei_code");
            refreshBinding("weixin_erwei_code", dataNode);
        } else if ("onPhoneButtonBlur".equals(command)) {
            XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_TICKET_DESTROY).post();
            final XulDataNode dataNode = XulDataNode.obtainDataNode("phone_erwei_code");
            refreshBinding("phone_erwei_code", dataNode);
        } else if ("onForgetPasswordButtonClick".equals(command)) {
            UiManager.openUiPage("page_reset_password");
        } else if ("onWeixinCodeLoaded".equals(command)) {
            // Sends whatever ticket the last successful requestWeixinCode stored; it is empty if
            // none did.
            ticketLogin(weixinTicket);
        } else if ("onPhoneCodeLoaded".equals(command)) {
            ticketLogin(phoneTicket);
        }
    }

    private void requestWeixinCode() {
        XulDataService ds = xulGetDataService();
        // Queries for a weixin QR code. A null result or an error issues the same query again from
        // inside the callback. A result must carry a url child, which is cloned into a fresh
        // weixin_erwei_code node for the binding, and a ticket value, which is stored for
        // ticketLogin.
        ds.query(TestProvider.DP_USERINFO)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_QRCODE)
                .where(TestProvider.DKV_QRCODE_TYPE).is(TestProvider.DKV_QRCODE_TYPE_WEIXIN)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
                        super.onResult(clause, errno, data);
                        if (data == null) {
                            requestWeixinCode();
                        } else {
                            XulDataNode dataNode = XulDataNode.obtainDataNode("weixin_erwei_code");
                            dataNode.appendChild(data.getChildNode("url").makeClone());
                            refreshBinding("weixin_erwei_code", dataNode);
                            weixinTicket = data.getChildNodeValue("ticket");
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errno) {
                        super.onError(clause, errno);
                        XulLog.e(TAG, "requestWeixinCode error");
                        requestWeixinCode();
                    }
                });
    }

    private void requestPhoneCode() {
        XulDataService ds = xulGetDataService();
        // Same flow as requestWeixinCode with the phone QR type, filling phone_erwei_code and
        // phoneTicket.
        ds.query(TestProvider.DP_USERINFO)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_QRCODE)
                .where(TestProvider.DKV_QRCODE_TYPE).is(TestProvider.DKV_QRCODE_TYPE_PHONE)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
                        super.onResult(clause, errno, data);
                        if (data == null) {
                            requestPhoneCode();
                        } else {
                            XulDataNode dataNode = XulDataNode.obtainDataNode("phone_erwei_code");
                            dataNode.appendChild(data.getChildNode("url").makeClone());
                            refreshBinding("phone_erwei_code", dataNode);
                            phoneTicket = data.getChildNodeValue("ticket");
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errno) {
                        super.onError(clause, errno);
                        XulLog.e(TAG, "requestPhoneCode error");
                        requestPhoneCode();
                    }
                });
    }

    private void showPasswordErrorView() {
        // Shows the hint by setting its font colour and re-rendering it.
        loginErrorView.setStyle("font-color", "fff32121");
        loginErrorView.resetRender();
    }

    private void userLogin(final String userId, final String password) {
        XulDataService ds = xulGetDataService();
        // Both paths dismiss the loading layer. A null result or an error shows the error dialog.
        // A state child other than 300000, or a missing one, shows the password hint. A matching
        // state does nothing in this callback.
        ds.invoke(TestProvider.DP_USERINFO, TestProvider.DF_LOGIN)
                .set(TestProvider.DK_USER_ID, userId)
                .set(TestProvider.DK_USER_PASS, password)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
                        dismissLoadingView();
                        if (data == null) {
                            showErrorDialog("10030301");
                        } else {
                            String state = data.getChildNodeValue("state");
                            if (!("300000").equals(state)) {
                                showPasswordErrorView();
                            }
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errno) {
                        dismissLoadingView();
                        showErrorDialog("10030301");
                    }
                });
    }

    private void ticketLogin(String ticket) {
        XulDataService ds = xulGetDataService();
        // The plain XulDataCallback means nothing here reacts to the result.
        ds.invoke(TestProvider.DP_USERINFO, TestProvider.DF_TICKET_LOGIN)
                .set("ticket", ticket)
                .exec(new XulDataCallback());
    }

    @Override
    public void xulOnDestroy() {
        // Both QR bindings are rebound with empty nodes before the base teardown, so no code stays
        // bound.
        XulDataNode dataNode = XulDataNode.obtainDataNode("weixin_erwei_code");
        refreshBinding("weixin_erwei_code", dataNode);
        XulDataNode phoneDataNode = XulDataNode.obtainDataNode("phone_erwei_code");
        refreshBinding("phone_erwei_code", phoneDataNode);
        super.xulOnDestroy();
    }

    @Override
    public boolean xulOnBackPressed() {
        return super.xulOnBackPressed();
    }

    // Digit keys append to the active edit box (up to 20 chars), CLEAR empties it, DEL removes the last char
    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent event) {
        boolean handled = true;
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            String text;
            int length;
            XulView inputLabel = null;
            // A view with class edit_box_selected takes priority over focus. A focused edit_box
            // receives input only when no such view exists, and with neither the key goes to the
            // base handler.
            XulArrayList<XulView> inputLabels = xulGetRenderContext().getPage().findItemsByClass("edit_box_selected");
            if (inputLabels != null && inputLabels.size() > 0) {
                inputLabel = inputLabels.get(0);
            } else if (xulGetFocus().hasClass("edit_box")) {
                inputLabel = xulGetFocus();
            }
            if (inputLabel == null) {
                handled = super.xulOnDispatchKeyEvent(event);
            } else {
                text = inputLabel.getAttrString("text");
                length = text.length();
                // At 20 or more characters the event goes to the base handler untouched, which
                // caps digit entry at 20.
                if (length > 19) {
                    handled = super.xulOnDispatchKeyEvent(event);
                } else {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_0:
                        case KeyEvent.KEYCODE_1:
                        case KeyEvent.KEYCODE_2:
                        case KeyEvent.KEYCODE_3:
                        case KeyEvent.KEYCODE_4:
                        case KeyEvent.KEYCODE_5:
                        case KeyEvent.KEYCODE_6:
                        case KeyEvent.KEYCODE_7:
                        case KeyEvent.KEYCODE_8:
                        case KeyEvent.KEYCODE_9:
                            // Android's digit key codes are consecutive, so the offset equals the
                            // digit; for example, KEYCODE_7 on text 12 gives 127. handled stays
                            // true, so the key is consumed.
                            text += keyCode - KeyEvent.KEYCODE_0;
                            inputLabel.setAttr("text", text);
                            break;
                        case KeyEvent.KEYCODE_DEL:
                            // DEL on empty text changes nothing but is still consumed.
                            if (length >= 1) {
                                String substring = text.substring(0, text.length() - 1);
                                inputLabel.setAttr("text", substring);
                            }
                            break;
                        case KeyEvent.KEYCODE_CLEAR:
                            inputLabel.setAttr("text", "");
                            break;
                        default:
                            handled = super.xulOnDispatchKeyEvent(event);
                            break;
                    }
                    // Runs after every branch of the switch, including keys that were passed to
                    // the base handler.
                    inputLabel.resetRender();
                }
            }
        } else {
            // Key-up and other non-down actions are never treated as edits here.
            handled = super.xulOnDispatchKeyEvent(event);
        }
        return handled;
    }

    private boolean checkLoginParamsValid(String userId, String password) {
        return true;
    }

    private void serializeUserLoginInfo(String userId) {
        ProviderCacheManager.persistentString("userId", userId);
    }

    private String getSavedUserId() {
        return ProviderCacheManager.loadPersistentString("userId");
    }

    @XulSubscriber(tag = CommonMessage.EVENT_USER_LOGIN)
    private void loginSuccess(Object bundle) {
        // Subscriber for EVENT_USER_LOGIN. Without a page_id it opens page_login_success.
        // Otherwise it reopens the requested page with the original launch bundle converted to a
        // data node. In both cases the login page finishes.
        if (startPageId == null || startPageId.isEmpty()) {
            UiManager.openUiPage("page_login_success");
            finish();
        } else {
            UiManager.openUiPage(startPageId, GeneralUtils.bundleToXulDataNode(this.bundle));
            finish();
        }
    }
}
