/*
 * Shows a XUL-rendered confirm dialog with a message, an OK button and an optional cancel button,
 * and turns button clicks and the back key into listener calls. The constructor fills the message
 * and hides cancel before the listener is stored. xulDoAction routes 'onSelectionButtonClick' by
 * button id to the positive or negative listeners and then dismisses. onBackPressed counts as a
 * cancel only while backPressEnable is true, and the 'page_full_dialog' page forces cancel visible
 * and back disabled.
 */
package com.dalnorix.senwei.app.widget;

import android.content.Context;
import android.text.TextUtils;

import com.dalnorix.senwei.app.App;
import com.dalnorix.xul.XulView;

public class XulOverAllDialog extends XulBaseDialog{

    private onClickButtonListener cl;
    private onNegativeClickListener negativeCl;
    private onPositiveClickListener postiveCl;

    protected final String TAG = getClass().getSimpleName();
    private boolean backPressEnable = true;
    private Context context;
    private onDealListener dealListener;


    public XulOverAllDialog(Context context, String text,String dialogPage,boolean isShowNegativeBtn, onDealListener dealListener){
        super(context,dialogPage);
        // For this page the caller's choices are overridden: back does nothing and the cancel
        // button is always shown.
        if ("page_full_dialog".equals(dialogPage)){
            backPressEnable = false;
            isShowNegativeBtn=true;
        }
        //create layout first
        initDialog(text,isShowNegativeBtn);
        this.context = context;
        this.dealListener = dealListener;

    }


    //设置显示的内容
    private void initDialog(String value,boolean isShowNegativeBtn) {
        // A null or empty text leaves item_showText as the page defines it.
        if (!TextUtils.isEmpty(value))
        {
            XulView xulView = _xulRenderContext.findItemById("item_showText");
            xulView.setAttr("text", value);
            xulView.resetRender();

        }
        if (!isShowNegativeBtn){
            XulView xulResultBtn = _xulRenderContext.findItemById("btn_cancel");
            xulResultBtn.addClass("hide");
            xulResultBtn.resetRender();
        }
    }

    public void setContentText(String contentText){
        XulView _contentView = _xulRenderContext.findItemById("item_showText");
        _contentView.setAttr("text", contentText);
        _contentView.resetRender();
    }

    /**
     * Toggles the button through the display style, unlike the constructor, which hides it by
     * adding the 'hide' class.
     */
    public void setNegativeBtnVisiable(boolean isShow){
        XulView _negativeView = _xulRenderContext.findItemById("btn_cancel");
        if (isShow){
            _negativeView.setStyle("display","block");
        }else{
            _negativeView.setStyle("display","none");
        }
        _negativeView.resetRender();
    }

    @Override
    public void onBackPressed() {
        // With back disabled the key is swallowed: no listener runs and super is not called, so
        // the dialog stays open. When back is enabled, dealListener is notified before negativeCl,
        // the reverse of the cancel-button order.
        if (backPressEnable){
            if (dealListener!=null){
                dealListener.onNegativeClick();
            }
            if (negativeCl!=null){
                negativeCl.onNegativeClick();
            }
            super.onBackPressed();
        }
    }

    public void setBackPressEnable(boolean backPressBoolean){
        this.backPressEnable = backPressBoolean;
    }

    public void setErrorCodeText(String ErrorCodeText) {
        XulView errCode = _xulRenderContext.findItemById("item_errcode");
        // Builds the label from App.xulQueryLang, a space, then the code; for example code 1001
        // gives the label followed by ' 1001'.
        errCode.setAttr("text", App.xulQueryLang("#lang/xulglobaldialogs/errorCode", "错误码") + " " +ErrorCodeText);
        errCode.resetRender();
    }

    @Override
    protected boolean xulDoAction(XulView source, String area, String action, String command, Object param) {
        // Each button notifies its single-button listener first, then dealListener, then
        // dismisses; the action is always passed on to super as well, whether it was handled or
        // not.
        if ("onSelectionButtonClick".equals(command)) {
            String btnName = source.getId();
            if("btn_ok".equals(btnName)) {
                if (postiveCl!=null) {
                    postiveCl.onPositiveClick();
                }

                if (dealListener!=null){
                    dealListener.onPositiveClick();
                }
                defaultOnPositiveClick();
            } else if("btn_cancel".equals(btnName)) {
                if (negativeCl!=null) {
                    negativeCl.onNegativeClick();
                }
                if (dealListener!=null){
                    dealListener.onNegativeClick();
                }

                defaultOnNegativeClick();
            }
        }
        return super.xulDoAction(source,area,action,command,param);
    }

    /**
     * 设置确认按钮显示文字
     *
     * @param text
     * @return 设置是否成功
     */

    public boolean setOkButtonText(String text) {
        return setButtonText("btn_ok", text);
    }

    /**
     * 设置取消按钮显示文字
     *
     * @param text
     * @return 设置是否成功
     */

    public boolean setCancelButtonText(String text) {
        return setButtonText("btn_cancel", text);
    }

    private boolean setButtonText(String buttonId, String text) {
        XulView button = _xulRenderContext.findItemById(buttonId);
        // Returns false and changes nothing when the page has no item with this id or the text is
        // null or empty.
        if (button == null || TextUtils.isEmpty(text)) {
            return false;
        }
        button.setAttr("text", text);
        button.resetRender();
        return true;
    }

    /**
     * Both defaults only dismiss, so either button closes the dialog after its listeners have run.
     */
    private void defaultOnPositiveClick() {
        dismiss();
    }

    private void defaultOnNegativeClick() {
        dismiss();
    }

    /**
     * set the postive button click listener
     */
    public void setPostiveCl(onPositiveClickListener postiveCl) {
        this.postiveCl = postiveCl;
    }

    /**
     * set the negative button click listener
     */
    public void setNegativeCl(onNegativeClickListener negativeCl) {
        this.negativeCl = negativeCl;
    }

    /**
     * listener for both the ok and the cancel button
     */
    public interface onDealListener {
        void onPositiveClick();

        void onNegativeClick();
    }


    /**
     * set the ok button click listener
     */
    public interface onPositiveClickListener {
        void onPositiveClick();
    }

    /**
     * set the cancel button click listener
     */
    public interface onNegativeClickListener {
        void onNegativeClick();
    }

    public interface onClickButtonListener {
        void clickButtonById(String actionId);
    }
}
