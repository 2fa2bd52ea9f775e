/*
 * Drives a reset-password page: it caches its views once rendering is ready, checks the phone,
 * verification code and password when their edit boxes gain or lose focus, requests an SMS code,
 * and submits the reset. After a successful reset it logs in with the new password. Three boolean
 * flags hold the check results, and resetPassword reads them before sending anything. A one-second
 * message counts leftTime down to re-enable the code button, and key events type digits into the
 * active edit box.
 */
package com.dalnorix.senwei.app.behavior;

import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.widget.XulExt_ExternalEditBox;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;

import java.util.regex.Pattern;

public class ResetPasswordBehavior extends BaseBehavior {
    public static final String NAME = "ResetPasswordBehavior";
    private static final String TAG = NAME;
    public static final String PAGE_ID = "page_reset_password";
    /**
     * Countdown length, in one-second ticks, before another verification code can be requested.
     */
    private static final int TIME_REQUEST_VERIFY_CODE_INTERNAL = 60;//请求验证码时间
    /**
     * Six to twelve ASCII letters or digits; "abc123" matches, while "abc12" (too short) and
     * "abc_123" (underscore) do not.
     */
    private String passwordMatcher = "^[0-9a-zA-Z]{6,12}$";
    /**
     * Eleven digits whose first two are 13, 14, 15, 17 or 18; "13812345678" matches, "16812345678"
     * does not.
     */
    private String phoneMatcher = "^(13|14|17|15|18)\\d{9}$";
    /**
     * Each flag is written only by its check method, so it stays false until that edit box has
     * been checked at least once.
     */
    private boolean phoneValid = false;
    private boolean userPasswordValid = false;
    private boolean verifyCodeValid = false;
    private XulRenderContext context;
    private XulView phoneInputLabel;
    private XulView verifyInputLabel;
    private XulView passwordInputLabel;
    private XulView getVerifyBtn;
    private XulView phoneErrLabel;
    private XulView verifyErrLabel;
    private XulView passwordErrLabel;
    private XulView resetPasswordErrLabel;
    private XulView keyBorad;
    /**
     * Set when a code is requested; updateRerequestCode ignores ticks while this is false and
     * clears it when the countdown ends.
     */
    private boolean handleLeftTimeMsg;// 是否处理请求验证码的等待时间消息
    /**
     * Seconds left before the code button is restored; -1 is used to force the restore on the next
     * tick.
     */
    private int leftTime; // 验证码获取的剩余时间

    public ResetPasswordBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        // The views are looked up only once, here; xulDoAction uses most of them without a null
        // check, so it relies on this having run first.
        context = xulGetRenderContext();
        phoneInputLabel = context.findItemById("phone_input_label");
        verifyInputLabel = context.findItemById("code_label");
        passwordInputLabel = context.findItemById("password_label");
        getVerifyBtn = context.findItemById("verify_btn");
        phoneErrLabel = context.findItemById("username_err_label");
        verifyErrLabel = context.findItemById("veri_code_err_label");
        passwordErrLabel = context.findItemById("password_err_label");
        resetPasswordErrLabel = context.findItemById("reset_password_err_label");
        keyBorad = context.findItemById("area_keyboard");
    }

    @Override
    public void xulDoAction(XulView source, String evtCat, String evtName, String action, Object arg) {
        super.xulDoAction(source, evtCat, evtName, action, arg);
        if ("onCommitButtonClick".equals(action)) {
            resetPassword();
        } else if ("onEditBoxBlur".equals(action)) {
            if ("phone_input_label".equals(source.getId())) {
                checkPhoneValid();
            } else if ("code_label".equals(source.getId())) {
                checkVerifyValid();
            } else if ("password_label".equals(source.getId())) {
                checkPasswordValid();
            }
        } else if ("onEditBoxFocus".equals(action)) {
            if ("phone_input_label".equals(source.getId())) {
                phoneErrLabel.addClass("hint_text");
                phoneErrLabel.setAttr("text",
                        App.xulQueryLang("#lang/resetPassword/phoneHint", "请使用注册时使用的手机号"));
                phoneErrLabel.resetRender();
            } else if ("code_label".equals(source.getId())) {
                // On focus the code is checked, which updates verifyCodeValid, and the error label
                // is then hidden so no message shows while the user types.
                checkVerifyValid();
                verifyErrLabel.addClass("hide");
                verifyErrLabel.resetRender();
            } else if ("password_label".equals(source.getId())) {
                checkPasswordValid();
                passwordErrLabel.addClass("hide");
                passwordErrLabel.resetRender();
            }
        } else if ("onGetVerifyCodeClick".equals(action)) {
            // 请求验证码
            if (getVerifyBtn != null && getVerifyBtn.hasClass("class-disable")) {
                return;
            }
            // phoneValid becomes true only after the phone box has lost focus holding a matching
            // number; otherwise the click does nothing.
            if (phoneValid) {
                getVerifyCode(phoneInputLabel.getAttrString("text"));
            }
        }
    }

    @Override
    protected void appOnStartUp(boolean isFirstTime) {

    }

    // 重置密码
    private void resetPassword() {
        // Any unchecked or failed field makes the submit a silent no-op; the error labels were
        // already filled in by the check methods.
        if (!phoneValid || !verifyCodeValid || !userPasswordValid) {
            return;
        }
        // On success the loading view is left up and is dismissed by userLogin's callback instead.
        showLoadingView();
        final String phone = phoneInputLabel.getAttrString("text");
        final String verifyCode = verifyInputLabel.getAttrString("text");
        final String password = passwordInputLabel.getAttrString("text");

        XulDataService ds = xulGetDataService();
        ds.invoke(TestProvider.DP_USERINFO, TestProvider.DF_RESET_PASSWORD)
                .set(TestProvider.DK_CELL_PHONE, phone)
                .set(TestProvider.DK_VERIFY_CODE, verifyCode)
                .set(TestProvider.DK_USER_PASS, password)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int status, XulDataNode result) {
                        super.onResult(clause, status, result);
                        if (result == null) {
                            dismissLoadingView();
                            showErrorDialog("10030401");
                            return;
                        }
                        // Code "0" means the reset worked; any other value, including a missing
                        // code, shows the returned info text.
                        String resultCode = result.getChildNodeValue("code");
                        String info = result.getChildNodeValue("info");
                        if ("0".equals(resultCode)) {
                            // 重置密码成功，自动登录
                            userLogin(phone, password);
                        } else {
                            //重置密码失败
                            showInterfaceError(resetPasswordErrLabel, info);
                            dismissLoadingView();
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int status) {
                        dismissLoadingView();
                        showErrorDialog("10030401");
                        super.onError(clause, status);
                    }
                });

    }


    /**
     * 请求验证码
     *
     * @param telPhone ：用户账号（手机号）
     */
    public void getVerifyCode(String telPhone) {
        // 禁用获取验证码按钮
        setDisabledToRequestVerifyCode();
        // 隐藏错误信息
        hideErrorMessage(verifyErrLabel);
        XulDataService ds = xulGetDataService();
        // Unlike the other requests, the phone is passed under the literal key "phone" rather than
        // a TestProvider constant.
        ds.invoke(TestProvider.DP_USERINFO, TestProvider.DF_GET_VERIFY_CODE)
                .set("phone", telPhone)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int status, XulDataNode result) {
                        // A null result shows the error but does not re-enable the button, so the
                        // user waits for the countdown to run out.
                        if (result == null) {
                            showInterfaceError(verifyErrLabel,
                                    App.xulQueryLang("#lang/register/codeError", "短信发送失败，请重试"));
                            return;
                        }
                        String resultCode = result.getChildNodeValue("code");
                        String info = result.getChildNodeValue("info");

                        // Only code "1" re-enables requesting at once; any other code leaves the
                        // countdown running.
                        if ("1".equals(resultCode)) {
                            // 短信发送失败
                            showInterfaceError(verifyErrLabel, info);
                            // 设置验证码可重新申请
                            setEnabledRequestVerifyCode();
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int status) {
                        showInterfaceError(verifyErrLabel,
                                App.xulQueryLang("#lang/register/codeError", "短信发送失败，请重试"));
                        // 设置验证码可重新申请
                        setEnabledRequestVerifyCode();
                    }
                });

    }

    /**
     * 请求后设置按钮不可用，60s后才能申请验证码
     */
    private void setDisabledToRequestVerifyCode() {
        // With no button found no countdown starts, and updateRerequestCode also returns early on
        // a null button.
        if (getVerifyBtn != null) {
            handleLeftTimeMsg = true;
            leftTime = TIME_REQUEST_VERIFY_CODE_INTERNAL;
        }
    }

    /**
     * 隐藏错误信息
     */
    private void hideErrorMessage(XulView view) {
        // Unlike showInterfaceError, this does not check for null.
        view.addClass("hide");
        view.resetRender();
    }

    /**
     * 显示接口错误信息
     *
     * @param errMsg：错误信息
     */
    private void showInterfaceError(XulView xulView, String errMsg) {
        // A null view is skipped; otherwise the message is set and the hide class removed so the
        // label becomes visible.
        if (xulView != null) {
            xulView.removeClass("hide");
            xulView.setAttr("text", errMsg);
            xulView.resetRender();
        }
    }

    /**
     * 设置请求验证码的Button可以使用
     */
    private void setEnabledRequestVerifyCode() {
        // -1 rather than 0 so that the next tick sees leftTime <= 0 and restores the button text
        // and class; handleLeftTimeMsg stays true until that tick.
        leftTime = -1;
    }

    // 检查手机号是否合法
    private void checkPhoneValid() {
        // The flag is assumed true and cleared only on a mismatch; a valid number does not reset
        // the error label's text or class here.
        phoneValid = true;
        if (!Pattern.matches(phoneMatcher, phoneInputLabel.getAttrString("text"))) {
            phoneValid = false;
            phoneErrLabel.setAttr("text",
                    App.xulQueryLang("#lang/register/userNameInvalid", "手机号格式不正确，请输入正确的手机号"));
            phoneErrLabel.removeClass("hint_text");
            phoneErrLabel.resetRender();
        }
    }

    // 检查验证码是否合法
    private void checkVerifyValid() {
        verifyCodeValid = true;
        // Only emptiness is checked, so any non-empty text, even a space, counts as a valid code.
        if (verifyInputLabel.getAttrString("text").isEmpty()) {
            verifyCodeValid = false;
            verifyErrLabel.setAttr("text",
                    App.xulQueryLang("#lang/register/verifyInvalid", "验证码不能为空"));
            verifyErrLabel.removeClass("hide");
            verifyErrLabel.resetRender();
        }
    }

    // 检查密码是否合法
    private void checkPasswordValid() {
        // Same pattern as checkPhoneValid, but the error shows by removing the hide class instead
        // of hint_text.
        userPasswordValid = true;
        if (!Pattern.matches(passwordMatcher, passwordInputLabel.getAttrString("text"))) {
            userPasswordValid = false;
            passwordErrLabel.setAttr("text",
                    App.xulQueryLang("#lang/register/passwordInvalid", "密码格式不正确，请输入6-12位英文或数字"));
            passwordErrLabel.removeClass("hide");
            passwordErrLabel.resetRender();
        }
    }

    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent evt) {
        if (evt.getAction() == KeyEvent.ACTION_DOWN) {
            XulView inputLabel = null;
            // A view with class edit_box_selected takes priority; only if none exists is the
            // focused view used, and only when it has the reset_password_edit_box class.
            XulArrayList<XulView> editBoxes = xulGetRenderContext().getPage().findItemsByClass("edit_box_selected");
            if (editBoxes != null && editBoxes.size() > 0) {
                inputLabel = editBoxes.get(0);
            } else {
                // 检测焦点是否在编辑框上
                if (xulGetFocus().hasClass("reset_password_edit_box")) {
                    inputLabel = xulGetFocus();
                }
            }

            if (inputLabel == null) {
                return super.xulOnDispatchKeyEvent(evt);
            }

            String text = inputLabel.getAttrString("text");
            // Once the text reaches 20 characters every key, including DEL and CLEAR, goes to the
            // default handling instead of editing the box.
            if (text.length() > 19) {
                return super.xulOnDispatchKeyEvent(evt);
            }

            switch (evt.getKeyCode()) {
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
                    // The key code minus KEYCODE_0 gives the digit; for KEYCODE_7 this is 7, which
                    // string concatenation appends as "7".
                    inputLabel.setAttr("text", text + (evt.getKeyCode() - KeyEvent.KEYCODE_0));
                    break;
                case KeyEvent.KEYCODE_DEL:
                    // DEL on an empty box changes nothing but is still consumed.
                    if (text.length() >= 1) {
                        inputLabel.setAttr("text", text.substring(0, text.length() - 1));
                    }
                    break;
                case KeyEvent.KEYCODE_CLEAR:
                    inputLabel.setAttr("text", "");
                    break;

                default:
                    return super.xulOnDispatchKeyEvent(evt);
            }
            // Redraws after any of the three edits; keys that fall to default returned above and
            // skip this.
            inputLabel.resetRender();
        } else {
            return super.xulOnDispatchKeyEvent(evt);
        }
        // Returning true consumes the key-down event so the default handling does not also process
        // it.
        return true;
    }

    // 请求登录
    private void userLogin(final String phone, final String password) {
        XulDataService ds = xulGetDataService();
        ds.invoke(TestProvider.DP_USERINFO, TestProvider.DF_LOGIN)
                .set(TestProvider.DK_USER_ID, phone)
                .set(TestProvider.DK_USER_PASS, password)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int status, XulDataNode result) {
                        // Dismissed first on both callbacks, ending the loading view that
                        // resetPassword started.
                        dismissLoadingView();
                        if (result != null) {
                            String state = result.getChildNodeValue("state");
                            // State "300000" counts as a successful login; any other state shows
                            // the failure and opens page_login, while a null result only dismisses
                            // the loading view.
                            if (!"300000".equals(state)) {
                                showInterfaceError(resetPasswordErrLabel,
                                        App.xulQueryLang("#lang/resetPassword/loginFail", "自动登录失败，请返回登录页进行登录"));
                                UiManager.openUiPage("page_login");
                            } else {
                                // The phone number is stored as userId before the page closes, so
                                // later pages can read the logged-in account.
                                ProviderCacheManager.persistentString("userId", phone);
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int status) {
                        dismissLoadingView();
                        // Unlike a rejected login, a transport error keeps the user on this page
                        // rather than opening the login page.
                        showInterfaceError(resetPasswordErrLabel,
                                App.xulQueryLang("#lang/resetPassword/loginFail", "自动登录失败，请返回登录页进行登录"));
                    }
                });
    }

    @Override
    public IXulExternalView xulCreateExternalView(String type, int x, int y, int width, int height, XulView xulView) {
        // EditBox requests get a native edit box added to the render container at width by height;
        // x and y are not applied here.
        if ("EditBox".equals(type)) {
            IXulExternalView ret = null;
            XulExt_ExternalEditBox externalView = new XulExt_ExternalEditBox(_presenter.xulGetContext(), xulView);
            ret = externalView;
            FrameLayout frameLayout = xulGetRenderContextView();
            frameLayout.addView(externalView, width, height);
            return ret;
        }
        return super.xulCreateExternalView(type, x, y, width, height, xulView);
    }

    /**
     * Registers a factory under NAME so the behavior manager can build a fresh instance for each
     * presenter that names this behavior.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {

            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new ResetPasswordBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return ResetPasswordBehavior.class;
            }
        });
    }

    /**
     * Runs once per second-tick message; with leftTime at 60 the first tick shows 59, and after 60
     * ticks leftTime reaches 0, so the next tick restores the button.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_UPDATE_ONE_SECOND)
    public void updateRerequestCode(Object arg) {
        if (!handleLeftTimeMsg) {
            return;
        }
        if (getVerifyBtn == null) {
            return;
        }
        // Reached when the countdown ends or when setEnabledRequestVerifyCode set -1; the label
        // and enabled state are restored and further ticks are ignored.
        if (leftTime <= 0) {
            getVerifyBtn.setAttr("text", App.xulQueryLang("#lang/register/getVeriCode", "获取验证码"));
            getVerifyBtn.removeClass("class-disable");
            getVerifyBtn.resetRender();
            handleLeftTimeMsg = false;
            return;
        }
        leftTime--;
        // The localized template's %s receives the decremented value, so the label shows the
        // seconds left after this tick.
        getVerifyBtn.setAttr("text", String.format(App.xulQueryLang("#lang/register/resendTime", "(%sS)后重发"), leftTime));
        getVerifyBtn.addClass("class-disable");
        getVerifyBtn.resetRender();
    }
}
