/*
 * Runs a phone-number appointment form for a purchase. Once the page renders, focus moves to the
 * phone area after a 300 ms delay. The OK command reads the number from old_phone_number,
 * validates it and sends an appointment query through XulDataService, with a spinner shown while
 * the request runs. Both the result and error callbacks close the spinner and this dialog, then
 * show a toast. info and desc, set through setOtherInfo, travel with the query as product id and
 * name, so that setter should be called before OK is pressed.
 */
package com.dalnorix.senwei.app.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalnorix.senwei.app.R;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XulOverseasPurchaseDialog extends XulBaseDialog {

    public static final String ERROR_MSG = AppStringHelper.getStringById(AppStringHelper.XULOVERSEASPURCHASEDIALOG_WRONGPHONENUM);
    private onPreOKListener lsnr;
    private MyProgressDialog loadingDialog;
    private String info;
    private String desc;

    public XulOverseasPurchaseDialog(Context context) {
        this(context, "", "");
    }

    public XulOverseasPurchaseDialog(Context context, String content, String btnText) {
        this(context, content, btnText, true, true);
    }

    public XulOverseasPurchaseDialog(Context context, String content, String btnText,
                                     boolean previousBtn, boolean hasAreaCode) {

        super(context, "page_oversea_channel_purchase");
    }

    @Override
    protected void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        // Handler() binds to the calling thread's Looper, so the focus call runs on that thread
        // 300 ms later; the null check covers the render context going away in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (_xulRenderContext != null) {
                    XulView xulPhoneView = _xulRenderContext.findItemById("area_change_phone_dialog");
                    _xulRenderContext.getLayout().requestFocus(xulPhoneView);
                }
            }
        }, 300);
    }

    @Override
    protected boolean xulDoAction(XulView source, String area, String action, String command, Object param) {
        if ("onSelectOKClick".equals(command)) {
            XulView xulItem = _xulRenderContext.findItemById("old_phone_number");
            String phoneNum = xulItem.getAttrString("text");
            doReportPhoneNum(phoneNum);
        } else if ("onSelectCancelClick".equals(command)) {
            dismiss();
        }
        return super.xulDoAction(source, area, action, command, param);
    }
    
    private void doReportPhoneNum(String phoneNum) {
        // An invalid number only shows ERROR_MSG as a toast and returns, leaving the dialog open
        // with no request sent.
        if (!checkPhoneNumValid(phoneNum,ERROR_MSG)) {
            return;
        }
        XulLog.d(TAG, "请求预约接口");
        showLoadingView();
        XulDataService ds = XulDataService.obtainDataService();
        ds.query(TestProvider.DP_PURCHASE)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_APPOINTMENTS)
                .where(TestProvider.DK_CELL_PHONE).is(phoneNum)
                .where(TestProvider.DK_PRO_ID).is(info)
                .where(TestProvider.DK_PRO_NAME).is(desc)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int result, XulDataNode data) {
                        dismissLoadingView();
                        dismiss();
                        // A reply whose code child is '0' counts as success and is the only case
                        // that calls lsnr; otherwise the server's msg is shown if it is non-empty,
                        // else a generic failure text.
                        if (data != null && "0".equals(data.getChildNodeValue("code"))) {
                            CustomToast.showToast(getContext(),AppStringHelper.getStringById(AppStringHelper.XULOVERSEASPURCHASEDIALOG_PREORDERSUCCESS));
                            if(lsnr!=null){
                                lsnr.onOk();
                            }
                        } else if (data != null && !TextUtils.isEmpty(data.getChildNodeValue("msg"))) {
                            CustomToast.showToast(getContext(),data.getChildNodeValue("msg"));
                        } else {
                            CustomToast.showToast(getContext(), AppStringHelper.getStringById(AppStringHelper.XULOVERSEASPURCHASEDIALOG_PREORDERFAILED));
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errno) {
                        dismissLoadingView();
                        dismiss();
                        CustomToast.showToast(getContext(), AppStringHelper.getStringById(AppStringHelper.XULOVERSEASPURCHASEDIALOG_PREORDERFAILED));
                    }
                });
    }

    private MyProgressDialog showLoadingView() {
        // Reuses a spinner that is still showing, so calling this twice does not stack a second
        // one.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return loadingDialog;
        }
        loadingDialog = new MyProgressDialog(getContext(), R.style.dialogNoTitle);
        // Because the spinner is not cancelable, back would not close it on its own; this listener
        // dismisses it on the key-down of BACK and clears the field, and returning false lets the
        // key continue to other handlers.
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        loadingDialog = null;
                    }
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

    private boolean checkPhoneNumValid(String phoneNum, String errorMsg) {
        // Accepts exactly 11 digits starting with 1: '12345678901' matches, while '1234567890' (10
        // digits) or '22345678901' do not. A null number makes matcher throw NullPointerException.
        String regExp = "^(1)\\d{10}$";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(phoneNum);
        if (!m.matches()) {
            CustomToast.showToast(getContext(), errorMsg);
            return false;
        }
        return true;
    }

    public void setOnPreOkListener(onPreOKListener lsnr) {
        this.lsnr = lsnr;
    }

    public interface onPreOKListener {
        void onOk();
    }

    public void setOtherInfo(String id,String title){
        info = id;
        desc = title;
    }
}
