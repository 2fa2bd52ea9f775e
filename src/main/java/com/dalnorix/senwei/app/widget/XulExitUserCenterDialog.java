/*
 * Shows an exit dialog on a page the caller names, forwarding OK clicks to onPositive and Cancel
 * clicks to onDismissDialog of a single ExitInterface listener. Neither click dismisses the dialog
 * itself.
 */
package com.dalnorix.senwei.app.widget;

import android.content.Context;

import com.dalnorix.xul.XulView;

public class XulExitUserCenterDialog extends XulBaseDialog {

    public interface ExitInterface{
        void onPositive();
        void onDismissDialog();
    }
    /**
     * Both setters write this one field, so whichever was called last receives both the OK and the
     * Cancel callbacks.
     */
    private ExitInterface _exitInterface = null;

    public XulExitUserCenterDialog(Context context, String pageId, String title, boolean hasPositiveBtn, boolean hasNegativeBtn) {
        super(context, pageId);
    }

    protected boolean xulDoAction(XulView source, String event, String eventType, String command, Object arg) {
        // Only the onSelectionExitCenterClick command is acted on; other commands go straight to
        // the base handler.
        if ("onSelectionExitCenterClick".equals(command)) {
            String targetId = source.getId();
            if ("btn_ok".equals(targetId)) {
                onPositiveButtonClick();
            }
            if ("btn_cancel".equals(targetId)) {
                onDismissButtonClick();
            }
        }
        return super.xulDoAction(source, event, eventType, command, arg);
    }

    protected void onPositiveButtonClick() {
        if (_exitInterface != null) {
            _exitInterface.onPositive();
        }
    }

    protected void onDismissButtonClick(){
        if (_exitInterface != null) {
            _exitInterface.onDismissDialog();
        }
    }

    public void setOnPositiveListener(ExitInterface exit) {
        _exitInterface = exit;
    }

    public void setOnDismissListener(ExitInterface exit){
        _exitInterface = exit;
    }
}
