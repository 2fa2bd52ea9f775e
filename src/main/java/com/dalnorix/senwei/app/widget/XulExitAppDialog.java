/*
 * Shows the exit confirmation page "page_exit_app_dialog" and passes an OK click to the listener
 * set through setOnPositiveListener.
 */
package com.dalnorix.senwei.app.widget;

import android.content.Context;

import com.dalnorix.xul.XulView;

public class XulExitAppDialog extends XulBaseDialog {

    private ExitInterface _exitInterface = null;

    public XulExitAppDialog(Context context, String title, String content, boolean hasPositiveBtn, boolean hasNegativeBtn) {
        super(context, "page_exit_app_dialog");
    }

    private void initDialog(String content) {
        XulView xulContent = _xulRenderContext.findItemById("item_content");
        xulContent.setAttr("text", content);
        xulContent.resetRender();
    }

    protected boolean xulDoAction(XulView source, String event, String eventType, String command, Object arg) {
        if ("onSelectionButtonClick".equals(command)) {
            String targetId = source.getId();
            // Only OK is handled here. The dialog does not dismiss itself, so the listener decides
            // what follows; with no listener the click goes no further than the base handler.
            if ("btn_ok".equals(targetId)) {
                onPositiveButtonClick();
            }
        }
        return super.xulDoAction(source, event, eventType, command, arg);
    }

    protected void onPositiveButtonClick() {
        if (_exitInterface != null) {
            _exitInterface.onPositive();
        }
    }

    public void setOnPositiveListener(ExitInterface exit) {
        _exitInterface = exit;
    }

    public interface ExitInterface{
        public abstract void onPositive();
    }

}
