/*
 * Shows a general message dialog from "page_common_dialog" with a title, a content text, and OK
 * and Cancel buttons. Any of these buttons can be hidden when the dialog is built. Callers later
 * change the text, the buttons and an optional content image through the public setters, which
 * edit views in the rendered page directly. Button clicks and Back are reported to two optional
 * listeners, and both buttons then dismiss through overridable hooks.
 */
package com.dalnorix.senwei.app.widget;

import android.content.Context;
import android.text.TextUtils;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.utils.XulLog;

public class XulCommonDialog extends XulBaseDialog {
    private OnPositiveButtonClickListenr onPositiveButtonClickLsnr;



    private onDealListener onDealListener = null;
    /**
     * Content given at construction; setEmoji shows this text again alongside the image.
     */
    private String content = "";


    public XulCommonDialog(Context context, String title, String content, boolean hasPositiveBtn, boolean hasNegativeBtn) {
        super(context, "page_common_dialog");

        this.content = content;

        initDialog(title, content, hasPositiveBtn, hasNegativeBtn);
    }

    public XulCommonDialog(Context context, String content) {
        this(context, "", content);
    }

    public XulCommonDialog(Context context, String title, String content) {
        this(context, title, content, true, true);
    }

    public XulCommonDialog(Context context, String content, boolean hasPositiveBtn, boolean hasNegativeBtn) {
        this(context, "", content, hasPositiveBtn, hasNegativeBtn);
    }

    public void setEmoji(String info) {
        // Strings shorter than ten characters are ignored. The text is reset to the constructor's
        // content, so text set later by setContentText or setErrorCode is replaced.
        if (!TextUtils.isEmpty(info) && info.length() >= 10) {
            XulView xulContent = _xulRenderContext.findItemById("item_content");
            xulContent.setAttr("text", content);
            xulContent.setAttr("img.1", info);
            xulContent.addClass("class-content-area-icon");
            xulContent.resetRender();
        }
    }


    private void initDialog(String title, String content, boolean hasPositiveBtn, boolean hasNegativeBtn) {
        // An empty title leaves the page's own title text.
        if (!TextUtils.isEmpty(title)) {
            XulView xulTitle = _xulRenderContext.findItemById("item_title");
            xulTitle.setAttr("text", title);
            xulTitle.resetRender();
        }

        XulView xulContent = _xulRenderContext.findItemById("item_content");
        xulContent.setAttr("text", content);
        xulContent.resetRender();


        // Hiding both buttons switches the whole dialog to a button-less style rather than hiding
        // each one; with both buttons kept nothing changes.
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

    }

    public void setNegativeBtnVisiable(boolean visiable) {
        XulView xulCancelButton = _xulRenderContext.findItemById("btn_cancel");
        if (visiable) {
            xulCancelButton.removeClass("hide");
        } else {
            xulCancelButton.addClass("hide");
        }
        xulCancelButton.resetRender();
    }

    public void setContentText(String content) {
        XulView xulContent = _xulRenderContext.findItemById("item_content");
        xulContent.setAttr("text", content);
        // Dropping the icon class undoes the image layout that setEmoji added.
        xulContent.removeClass("class-content-area-icon");
        xulContent.resetRender();
    }

    protected boolean xulDoAction(XulView source, String event, String eventType, String command, Object arg) {
        if ("onSelectionButtonClick".equals(command)) {
            String targetId = source.getId();
            // OK calls the positive-click listener, then the deal listener, then
            // onPositiveButtonClick, which dismisses unless a subclass overrides it.
            if ("btn_ok".equals(targetId)) {
                if (onPositiveButtonClickLsnr != null) {
                    onPositiveButtonClickLsnr.onClick();
                }
                if (onDealListener != null) {
                    onDealListener.onPositiveClick();
                }
                onPositiveButtonClick();
            } else if ("btn_cancel".equals(targetId)) {
                if (onDealListener != null) {
                    onDealListener.onNegativeClick();
                }
                onNegativeButtonClick();
            }
        }
        return super.xulDoAction(source, event, eventType, command, arg);
    }

    @Override
    public void onBackPressed() {
        // Back reports a negative click, so the deal listener sees Back the same way as Cancel.
        if (onDealListener != null) {
            onDealListener.onNegativeClick();
        }
        super.onBackPressed();
    }

    protected void onNegativeButtonClick() {
        dismiss();
    }

    protected void onPositiveButtonClick() {
        dismiss();
    }


    public boolean setPositiveButtonText(String text) {
        return setButtonText("btn_ok", text);
    }


    public boolean setNegativeButtonText(String text) {
        return setButtonText("btn_cancel", text);
    }

    private boolean setButtonText(String btnId, String text) {
        // Returns false and leaves the button unchanged when it is not in the page or the text is
        // empty.
        XulView btnOk = _xulRenderContext.findItemById(btnId);
        if (btnOk != null && !TextUtils.isEmpty(text)) {
            btnOk.setAttr("text", text);
            btnOk.resetRender();
            return true;
        }
        return false;
    }

    public void setErrorCode(String errorCode) {
        XulView xulContent = _xulRenderContext.findItemById("item_content");
        // Appends the code in brackets to the current text: content "Load failed" with code "E1"
        // becomes "Load failed[E1]". A second call appends again.
        String content = xulContent.getAttrString("text");
        xulContent.setAttr("text", String.format("%s[%s]", content, errorCode));
        xulContent.resetRender();

        XulDataNode errorNode = XulDataNode.obtainDataNode("exception");
        errorNode.appendChild("code", errorCode);
        // The reason is the text before the code was appended; the node is posted under
        // EVENT_SERVICE_ERROR for subscribers of that tag.
        errorNode.appendChild("reason", content);

        XulLog.d(TAG, "ErrorNode, reason=%s, code=%s", content, errorCode);
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_SERVICE_ERROR).setData(errorNode).post();
    }

    public void setOnPositiveButtonClickListener(OnPositiveButtonClickListenr onPositiveButtonClickLsnr) {
        this.onPositiveButtonClickLsnr = onPositiveButtonClickLsnr;
    }

    public void setOnDealListener(onDealListener lser) {
        this.onDealListener = lser;
    }

    public interface onDealListener {
        void onPositiveClick();

        void onNegativeClick();

    }

    public interface OnPositiveButtonClickListenr {
        public abstract void onClick();
    }
}
