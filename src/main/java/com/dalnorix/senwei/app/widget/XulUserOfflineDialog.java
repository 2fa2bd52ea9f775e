/*
 * Shows the page_common_dialog layout as a notice that the user is offline, with a single button
 * that opens the login page. The constructor sets the default message, hides the cancel button and
 * relabels OK. setData can then swap in a message for two specific error codes. Clicks arrive
 * through xulDoAction and are matched by button id.
 */
package com.dalnorix.senwei.app.widget;

import android.content.Context;
import android.text.TextUtils;

import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.xul.XulView;

public class XulUserOfflineDialog extends XulBaseDialog {

    public static final String MSG_USER_ARREARAGE = "您的账户已欠费，请完成充值后继续使用。";
    private static final String MSG = AppStringHelper.getStringById(AppStringHelper.XULUSEROFFLINEDIALOG_DEARUSER);
    private static final String BUTTON_TEXT = AppStringHelper.getStringById(AppStringHelper.XULUSEROFFLINEDIALOG_RELOGIN);
    public static final String MSG_USER_KICKED = AppStringHelper.getStringById(AppStringHelper.XULUSEROFFLINEDIALOG_OFFLINEBEAR);
    private OnBtnClickListener lsnr;


    public XulUserOfflineDialog(Context context) {
        super(context, "page_common_dialog");
        initDialog(MSG, true, false);
    }

    /**
     * 设置显示的内容
     *
     * @param value
     */
    private void initDialog(String value, boolean showDoneBtn, boolean showRetryBtn) {

        XulView xulView = _xulRenderContext.findItemById("item_content");
        xulView.setAttr("text", value);
        xulView.resetRender();
        // If neither button is wanted, the whole container gets 'dialog_without_button'; otherwise
        // only the unwanted button gets 'hide', and when both are wanted nothing is hidden. The
        // constructor passes true and false, so cancel is hidden.
        if (!showDoneBtn && !showRetryBtn) {
            XulView content = _xulRenderContext.findItemById("area_common_dialog");
            content.addClass("dialog_without_button");
            content.resetRender();
        } else if (!showDoneBtn) {
            XulView xulResultBtn = _xulRenderContext.findItemById("btn_ok");
            xulResultBtn.addClass("hide");
            xulResultBtn.resetRender();
        } else if (!showRetryBtn) {
            XulView xulResultBtn = _xulRenderContext.findItemById("btn_cancel");
            xulResultBtn.addClass("hide");
            xulResultBtn.resetRender();
        }
        // Runs in every branch; if the page has no btn_ok the label is skipped, since
        // setButtonText then returns false.
        setPositiveButtonText(BUTTON_TEXT);
    }

    @Override
    protected boolean xulDoAction(XulView source, String area, String action, String command, Object param) {
        if ("onSelectionButtonClick".equals(command)) {
            String btnName = source.getId();
            if ("btn_ok".equals(btnName)) {
                onPositiveButtonClick();
            } else if ("btn_cancel".equals(btnName)) {
                onNegativeButtonClick();
            }
        }
        return super.xulDoAction(source, area, action, command, param);
    }

    protected void onNegativeButtonClick() {
        dismiss();
    }

    protected void onPositiveButtonClick() {
        // Opens the login page before dismissing this dialog, and notifies lsnr last, after both.
        UiManager.openUiPage("page_login");
        dismiss();
        if (lsnr != null) {
            lsnr.onClick();
        }
    }

    /**
     * 设置确认按钮显示文字
     *
     * @param text
     * @return 设置是否成功
     */

    public boolean setPositiveButtonText(String text) {
        return setButtonText("btn_ok", text);
    }

    private boolean setButtonText(String buttonId, String text) {
        XulView button = _xulRenderContext.findItemById(buttonId);
        // Returns false and changes nothing when the id is missing or the text is null or empty.
        if (button == null || TextUtils.isEmpty(text)) {
            return false;
        }
        button.setAttr("text", text);
        button.resetRender();
        return true;
    }


    public void setData(String err) {
        // Only codes '300103' and '300205' change the text, to MSG_USER_KICKED and
        // MSG_USER_ARREARAGE respectively; any other value keeps the current message.
        if ("300103".equals(err)) {
            XulView xulView = _xulRenderContext.findItemById("item_content");
            xulView.setAttr("text", MSG_USER_KICKED);
            xulView.resetRender();
        }
        if ("300205".equals(err)) {
            XulView xulView = _xulRenderContext.findItemById("item_content");
            xulView.setAttr("text", MSG_USER_ARREARAGE);
            xulView.resetRender();
        }
    }

    public void setOnBtnClick(OnBtnClickListener lsnr) {
        this.lsnr = lsnr;
    }

    public interface OnBtnClickListener {
        void onClick();
    }
}
