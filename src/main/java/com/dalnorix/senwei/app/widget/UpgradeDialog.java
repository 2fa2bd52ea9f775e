/*
 * Extends the XUL dialog page for the upgrade offer. The constructor labels both buttons,
 * refreshData fills the title and release notes from the upgrade-check node, and setForceUpdate
 * hides the cancel button and blocks leaving. Button clicks arrive as onSelectionButtonClick
 * actions: OK goes to the caller's listener, and cancel dismisses unless the update is forced. The
 * dialog never starts an update itself.
 */
package com.dalnorix.senwei.app.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;

/**
 * Offers a new app version: title with the version name, the numbered release notes (binding
 * "upgrade_info"), "update now" and "update next time". A forced update hides the second button
 * and ignores Back.
 */
public class UpgradeDialog extends XulBaseDialog {
    /**
     * Called with BUTTON_POSITIVE; while it is null, OK does nothing.
     */
    private DialogInterface.OnClickListener _okBtnClickListener;
    /**
     * Set only by setForceUpdate and never cleared.
     */
    private boolean _forceUpdate = false;

    public UpgradeDialog(Context context, String pageId) {
        super(context, pageId);
        setButtonText("btn_ok", AppStringHelper.getStringById(AppStringHelper.ID_UPGRADE_UPDATENOW));
        setButtonText("btn_cancel", AppStringHelper.getStringById(AppStringHelper.ID_UPGRADE_UPDATENEXT));
    }

    /**
     * Shows the result of the upgrade check (version_name, desces/item{index, desc}).
     */
    public void refreshData(XulDataNode upgradeInfo) {
        XulView title = _xulRenderContext.findItemById("item_title");
        // The title is the localized prefix followed by version_name, or the prefix alone when the
        // node has no version_name.
        title.setAttr("text", AppStringHelper.getStringById(AppStringHelper.ID_UPGRADE_VERSIONUPDATE)
                + upgradeInfo.getChildNodeValue("version_name", ""));
        title.resetRender();
        // Replaces the data of the "upgrade_info" binding, so the notes list is rendered again
        // from the new node.
        _xulRenderContext.refreshBinding("upgrade_info", upgradeInfo);
    }

    public void setForceUpdate() {
        _forceUpdate = true;
        XulView cancelButton = _xulRenderContext.findItemById("btn_cancel");
        // The "hide" class comes from the page styles; resetRender makes the class change take
        // effect.
        cancelButton.addClass("hide");
        cancelButton.resetRender();
    }

    public void setOkBtnClickListener(DialogInterface.OnClickListener listener) {
        _okBtnClickListener = listener;
    }

    @Override
    protected boolean xulDoAction(XulView source, String event, String type, String command, Object userdata) {
        if ("onSelectionButtonClick".equals(command)) {
            String targetId = source.getId();
            if ("btn_ok".equals(targetId)) {
                if (_okBtnClickListener != null) {
                    _okBtnClickListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
                }
            } else if ("btn_cancel".equals(targetId) && !_forceUpdate) {
                dismiss();
            }
        }
        // The base class only logs and returns false, so every action is reported as not handled.
        return super.xulDoAction(source, event, type, command, userdata);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A forced update can only be left by updating.
        if (_forceUpdate && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Runs before the base dispatch, so neither the page nor the dialog's default cancel
            // ever sees Back, whether it is pressed or released.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void setButtonText(String buttonId, String text) {
        XulView button = _xulRenderContext.findItemById(buttonId);
        // A page without the button is skipped without error.
        if (button != null) {
            button.setAttr("text", text);
            button.resetRender();
        }
    }
}
