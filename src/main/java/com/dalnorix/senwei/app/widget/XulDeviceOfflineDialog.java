/*
 * Shows a blocking notice on the common dialog page that the device has gone offline, with only a
 * restart button. Back key events are swallowed, and either button exits the app through
 * GeneralUtils, so the dialog ends only by leaving the app. setData replaces the message with one
 * looked up from a state and sub-state pair.
 */
package com.dalnorix.senwei.app.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.GeneralUtils;
import com.dalnorix.senwei.app.utils.SCAAAStateMaps;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;

public class XulDeviceOfflineDialog extends XulBaseDialog {


    //设备被踢
    private static final String MSG = AppStringHelper.getStringById(AppStringHelper.XULDEVICEOFFLINEDIALOG_DEARUSER);

    /**
     * Both strings are resolved once, when the class is first loaded, not once per dialog.
     */
    private static final String BUTTON_TEXT = AppStringHelper.getStringById(AppStringHelper.XULDEVICEOFFLINEDIALOG_RESTART);


    public XulDeviceOfflineDialog(Context context) {
        super(context, "page_common_dialog");

        // Only the positive button stays, and initDialog ends by setting its text to BUTTON_TEXT.
        initDialog(MSG, true, false);
    }


    private void initDialog(String content, boolean hasPositiveBtn, boolean hasNegativeBtn) {

        XulView xulContent = _xulRenderContext.findItemById("item_content");
        xulContent.setAttr("text", content);
        xulContent.resetRender();


        if (!hasPositiveBtn && !hasNegativeBtn) {
            XulView dialogView = _xulRenderContext.findItemById("area_common_dialog");
            dialogView.addClass("dialog_without_button");
            dialogView.resetRender();
        } else if (!hasPositiveBtn) {
            XulView xulOkButton = _xulRenderContext.findItemById("btn_ok");
            xulOkButton.addClass("hide");
            xulOkButton.resetRender();
        } else if (!hasNegativeBtn) {
            XulView xulCancelButton = _xulRenderContext.findItemById("btn_cancel");
            xulCancelButton.addClass("hide");
            xulCancelButton.resetRender();
        }


        setPositiveButtonText(BUTTON_TEXT);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes both down and up Back events, so Back never reaches the dialog's dismiss
        // handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    protected boolean xulDoAction(XulView source, String event, String eventType, String command, Object arg) {
        if ("onSelectionButtonClick".equals(command)) {
            String targetId = source.getId();
            if ("btn_ok".equals(targetId)) {
                onPositiveButtonClick();
            } else if ("btn_cancel".equals(targetId)) {
                onNegativeButtonClick();
            }
        }
        return super.xulDoAction(source, event, eventType, command, arg);
    }


    protected void onNegativeButtonClick() {
        GeneralUtils.exitApp();
    }

    protected void onPositiveButtonClick() {
        GeneralUtils.exitApp();
    }


    public boolean setPositiveButtonText(String text) {
        return setButtonText("btn_ok", text);
    }

    private boolean setButtonText(String btnId, String text) {
        XulView btnOk = _xulRenderContext.findItemById(btnId);
        if (btnOk != null && !TextUtils.isEmpty(text)) {
            btnOk.setAttr("text", text);
            btnOk.resetRender();
            return true;
        }
        return false;
    }


    public void setData(XulDataNode node) {
        if (node == null) {
            setContentText(MSG);
            return;
        }

        // state and subState go to SCAAAStateMaps; when that yields no text, or the node is null,
        // the default message is shown.
        String state = node.getChildNodeValue("state");
        String subState = node.getChildNodeValue("subState");
        String errorInfo = SCAAAStateMaps.getErrorInfo(state, subState);
        if (TextUtils.isEmpty(errorInfo)) {
            errorInfo = MSG;
        }
        setContentText(errorInfo);
    }

    private void setContentText(String errorInfo) {
        XulView xulContent = _xulRenderContext.findItemById("item_content");
        xulContent.setAttr("text", errorInfo);
        xulContent.resetRender();
    }
}
