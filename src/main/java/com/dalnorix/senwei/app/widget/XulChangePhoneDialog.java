/*
 * Runs a change-phone-number form. The user enters the old and new numbers, asks for a
 * verification code sent to the new number, then submits all three to the user-info data provider.
 * Asking for a code starts a countdown on the request button. One-second messages from
 * XulMessageCenter drive that countdown, and the dialog subscribes to them in its constructor.
 * btnRequestVerifyCode, leftTime and handleLeftTimeMsg carry the countdown between ticks.
 * Submitting shows a spinner MyProgressDialog, and the provider callbacks hide it and report the
 * outcome by toast.
 */
package com.dalnorix.senwei.app.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.R;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.provider.UserInfoProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XulChangePhoneDialog extends XulBaseDialog {
    /**
     * Countdown start value, counted in ticks of the one-second message.
     */
    private static final int TIME_REQUEST_VERIFY_CODE_INTERNAL = 60;

    private MyProgressDialog loadingDialog;

    private XulView btnRequestVerifyCode;

    private int leftTime = TIME_REQUEST_VERIFY_CODE_INTERNAL;
    private boolean isKeyDown;

    /**
     * True while a countdown is running; the tick handler does nothing while it is false.
     */
    private boolean handleLeftTimeMsg;

    public XulChangePhoneDialog(Context context, String title, String content, boolean hasPositiveBtn, boolean hasNegativeBtn) {
        super(context, "page_change_phone_dialog");
        // Registers the @XulSubscriber method below so it receives the one-second tick messages.
        XulMessageCenter.getDefault().register(this);
    }

    public XulChangePhoneDialog(Context context, String content) {
        this(context, "", content);
    }

    public XulChangePhoneDialog(Context context, String title, String content) {
        this(context, title, content, true, true);
    }

    @Override
    protected void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        // Focus is requested 300 ms after render so the area exists in the layout; the null check
        // covers the render context going away in that time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (_xulRenderContext != null) {
                    XulView view = _xulRenderContext.findItemById("area_change_phone_dialog");
                    _xulRenderContext.getLayout().requestFocus(view);
                }
            }
        }, 300);
    }

    protected boolean xulDoAction(XulView source, String event,
                                  String eventType, String command, Object userdata) {
        boolean flag;
        if ("onRequestVerifyCodeForRecover".equals(command)) {
            // While the countdown runs the button carries class-disable, so a click then sends no
            // request and only reaches the base handler.
            if (source.hasClass("class-disable")) {
                flag = super.xulDoAction(source, event, eventType, command, userdata);
            } else {
                XulView xulNewPhoneNum = _xulRenderContext.findItemById("new_phone_number");
                String strPhoneNum = xulNewPhoneNum.getAttrString("text");
                doRequestVerifyCode(source, strPhoneNum);
                flag = super.xulDoAction(source, event, eventType, command, userdata);
            }
        } else {
            if ("onSelectOKClick".equals(command)) {
                doChangePhoneNum();
            } else if ("onSelectCancelClick".equals(command)) {
                dismiss();
            }
            flag = super.xulDoAction(source, event, eventType, command, userdata);
        }
        return flag;
    }

    private void doChangePhoneNum() {
        XulView xulNewPhoneNum = _xulRenderContext.findItemById("new_phone_number");
        String newPhoneNum = xulNewPhoneNum.getAttrString("text");
        XulView xulOldPhoneNum = _xulRenderContext.findItemById("old_phone_number");
        String oldPhoneNum = xulOldPhoneNum.getAttrString("text");
        XulView xulVerifyCode = _xulRenderContext.findItemById("account_verification");
        String verifyCode = xulVerifyCode.getAttrString("text");
        // Nothing is sent unless both numbers and the code pass the checks, and each failed check
        // shows its own toast.
        if (checkParamsValid(oldPhoneNum, newPhoneNum, verifyCode)) {
            showLoadingView();
            XulDataService xulDataService = XulDataService.obtainDataService();
            xulDataService.invoke(TestProvider.DP_USERINFO, TestProvider.DF_USER_MODIFY)
                    .set(TestProvider.DK_CELL_PHONE, newPhoneNum)
                    .set(TestProvider.DK_OLD_CELL_PHONE, oldPhoneNum)
                    .set(TestProvider.DK_VERIFY_CODE, verifyCode)
                    .exec(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int e, XulDataNode xulDataNode) {
                            // The spinner is hidden before the reply is examined, so it goes away
                            // on any reply, including a null node that shows no toast.
                            dismissLoadingView();

                            if (xulDataNode != null) {
                                String code = xulDataNode.getChildNodeValue("code");
                                // A code of "0" means success and also refreshes the user token.
                                // Any other code shows the server's errMsg when present, else the
                                // stock failure text.
                                if ("0".equals(code)) {
                                    CustomToast.showToast(getContext(), AppStringHelper.getStringById(AppStringHelper.XULCHANGEPHONEDIALOG_PHONENUMCHANGESUC));
                                    UserInfoProvider.refreshToken();
                                } else {
                                    String errStr = AppStringHelper.getStringById(AppStringHelper.XULCHANGEPHONEDIALOG_PHONENUMCHANGEFAILED);
                                    String errMsg = xulDataNode.getChildNodeValue("errMsg");

                                    if (!TextUtils.isEmpty(errMsg)) {
                                        errStr = errMsg;
                                    }

                                    CustomToast.showToast(getContext(), errStr);
                                }
                            }
                        }

                        @Override
                        public void onError(XulDataService.Clause clause, int e) {
                            super.onError(clause, e);
                            dismissLoadingView();
                            CustomToast.showToast(getContext(), AppStringHelper.getStringById(AppStringHelper.XULCHANGEPHONEDIALOG_PHONENUMCHANGEFAILED));
                        }
                    });
            // The form closes as soon as the request is sent; the result toasts come later from
            // the callback, using the dialog's context.
            dismiss();
        }
    }

    private MyProgressDialog showLoadingView() {
        // Reuses a spinner that is already showing, so repeated calls never stack two.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return loadingDialog;
        }
        loadingDialog = new MyProgressDialog(getContext(), R.style.dialogNoTitle);
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The spinner is not cancelable, so only this listener closes it on Back; clearing
                // the field makes the next call build a fresh one. Returning false leaves the key
                // event to the dialog's normal handling as well.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    loadingDialog = null;
                }
                return false;
            }
        });
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setCancelable(false);
        loadingDialog.setIndeterminate(false);
        loadingDialog.show();
        return loadingDialog;
    }


    public void dismissLoadingView() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void doRequestVerifyCode(XulView source, String phoneNum) {
        // The number is checked first, so an invalid number shows its toast and leaves the button
        // and countdown untouched.
        if (checkPhoneNumValid(phoneNum, AppStringHelper.getStringById(AppStringHelper.XULCHANGEPHONEDIALOG_ENTERERRORNEWPHONENUM))) {
            // Starts the countdown before the request goes out; the button gets class-disable on
            // the next tick.
            setDisabledToRequsetVerifyCode(source);


            XulDataService xulDataService = XulDataService.obtainDataService();
            xulDataService.invoke(TestProvider.DP_USERINFO, TestProvider.DF_VERIFY_TELEPHONE)
                    .set(TestProvider.DK_CELL_PHONE, phoneNum)
                    .exec(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int e, XulDataNode xulDataNode) {
                            if (xulDataNode != null) {
                                String code = xulDataNode.getChildNodeValue("code");
                                // On a non-zero code, a null reply or an error,
                                // setEnabledRequestVeriyCode ends the countdown early so the user
                                // can ask again.
                                if ("0".equals(code)) {
                                    CustomToast.showToast(getContext(), AppStringHelper.getStringById(AppStringHelper.XULCHANGEPHONEDIALOG_CHECKNUMSEND));
                                } else {
                                    CustomToast.showToast(getContext(), AppStringHelper.getStringById(AppStringHelper.XULCHANGEPHONEDIALOG_CHECKNUMSENDFAILED));
                                    setEnabledRequestVeriyCode();
                                }
                            } else {
                                setEnabledRequestVeriyCode();
                            }
                        }

                        @Override
                        public void onError(XulDataService.Clause clause, int e) {
                            CustomToast.showToast(getContext(), AppStringHelper.getStringById(AppStringHelper.XULCHANGEPHONEDIALOG_CHECKNUMSENDFAILED));
                            setEnabledRequestVeriyCode();
                        }
                    });
        }
    }

    private void setEnabledRequestVeriyCode() {
        // Setting -1 makes the next tick take the leftTime <= 0 branch, which restores the resend
        // text and clears class-disable.
        leftTime = -1;
    }

    private void setDisabledToRequsetVerifyCode(XulView verifyBtn) {
        // Keeps the clicked view so the tick handler can update it; with a null view no countdown
        // starts.
        btnRequestVerifyCode = verifyBtn;
        if (btnRequestVerifyCode != null) {
            handleLeftTimeMsg = true;
            leftTime = TIME_REQUEST_VERIFY_CODE_INTERNAL;

        }

    }

    @XulSubscriber(tag = CommonMessage.EVENT_UPDATE_ONE_SECOND)
    public void updateRerequestCode(Object sender) {
        if (handleLeftTimeMsg) {
            if (btnRequestVerifyCode != null) {
                if (leftTime <= 0) {
                    btnRequestVerifyCode.setAttr("text", AppStringHelper.getStringById(AppStringHelper.XULCHANGEPHONEDIALOG_RESEND));
                    btnRequestVerifyCode.removeClass("class-disable");
                    btnRequestVerifyCode.resetRender();
                    handleLeftTimeMsg = false;
                } else {
                    leftTime--;
                    btnRequestVerifyCode.setAttr("text", String.format(AppStringHelper.getStringById(AppStringHelper.XULCHANGEPHONEDIALOG_SECONDS), leftTime));
                    btnRequestVerifyCode.addClass("class-disable");
                    btnRequestVerifyCode.resetRender();
                }

            }
        }
    }


    /**
     * Returns at the first failed check, so at most one error toast appears per submit; the two
     * phone numbers are checked before the code.
     */
    private boolean checkParamsValid(String phoneNum, String oldPhoneNum, String verifyCode) {
        return checkPhoneNumValid(oldPhoneNum, AppStringHelper.getStringById(AppStringHelper.XULCHANGEPHONEDIALOG_ENTERERROROLDPHONENUM))
                && checkPhoneNumValid(phoneNum, AppStringHelper.getStringById(AppStringHelper.XULCHANGEPHONEDIALOG_ENTERERRORNEWPHONENUM))
                && checkVerifyCodeValid(verifyCode);
    }

    private boolean checkPhoneNumValid(String phoneNum, String msg) {
        // Accepts exactly eleven digits starting with 1: "1" followed by ten digits matches, while
        // ten digits in all, or a leading 2, fails.
        String regExp = "^(1)\\d{10}$";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(phoneNum);
        if (!m.matches()) {
            CustomToast.showToast(getContext(), msg);
            return false;
        }
        return true;
    }

    private boolean checkVerifyCodeValid(String verifyCode) {
        // Only length is checked: any text of four or more characters passes, digits or not.
        if (!TextUtils.isEmpty(verifyCode) && verifyCode.length() >= 4) {
            return true;
        }
        CustomToast.showToast(getContext(), AppStringHelper.getStringById(AppStringHelper.XULCHANGEPHONEDIALOG_NOCHECKNUM));
        return false;
    }
}
