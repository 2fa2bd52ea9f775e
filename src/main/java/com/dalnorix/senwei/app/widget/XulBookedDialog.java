/*
 * Shows a dialog built from the "page_booked_dialog" page, filled under the "booked_list" binding
 * with the list node held by the LiveBookedCollector singleton. After binding, focus moves to the
 * first "poster" item once the layout has had time to build it. Clicking an item opens the media
 * player page for that item's channel and then closes the dialog. When the owner activity is a
 * MediaPlayerActivity, it is finished before the page opens.
 */
package com.dalnorix.senwei.app.widget;

import android.content.Context;

import com.dalnorix.senwei.app.MediaPlayerActivity;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.behavior.player.LiveBookedCollector;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.utils.XulLog;

public class XulBookedDialog extends XulBaseDialog {

    public XulBookedDialog(Context context) {
        super(context, "page_booked_dialog");
        initDialog();
        XulLog.d(TAG, "XulBookedDialog init");
    }

    private void initDialog() {
        XulDataNode dataNode = LiveBookedCollector.getInstance().getBookedListNode();
        // With no list node nothing is bound and no focus request is queued.
        if (dataNode != null) {
            _xulRenderContext.refreshBinding("booked_list", dataNode);
            requestFocusAfterRefresh();
        }
    }

    private void requestFocusAfterRefresh() {
        // The 200 ms delay lets the refreshed binding create its items before they are searched;
        // if no poster exists yet, focus is left unchanged.
        _xulRenderContext.uiRun(new Runnable() {
            @Override
            public void run() {
                XulArrayList<XulView> po = _xulRenderContext.findItemsByClass("poster");
                if (po == null || po.size() < 1) {
                    return;
                }
                _xulRenderContext.getLayout().requestFocus(po.get(0));
            }
        }, 200);
    }

    protected boolean xulDoAction(XulView source, String event, String type, String command, Object userdata) {
        XulLog.d(TAG, "xulDoAction:" + event + ":" + type + ":" + command);
        if ("onExitClick".equals(command)) {
            dismiss();
        } else if ("item_click".equals(command)) {
            // category_id is only logged; channel_id alone goes on to the player page as mediaId.
            String category = source.getDataString("category_id");
            String channel = source.getDataString("channel_id");
            XulLog.d(TAG, "showBookedChannelDialog click:" + category + "::" + channel);
            Context activity = getOwnerActivity();
            try {
                if (activity != null && activity instanceof MediaPlayerActivity) {
                    XulLog.d(TAG, "showBookedChannelDialog MediaPlayerActivity play:" + channel);
                    ((MediaPlayerActivity) activity).finish();
                }
                XulDataNode mediaExtInfo = XulDataNode.obtainDataNode("extInfo");
                mediaExtInfo.appendChild("mediaId", channel);
                UiManager.openUiPage("media_player", mediaExtInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached whether or not opening the page threw, so the dialog always closes after an
            // item click.
            dismiss();
        }
        return super.xulDoAction(source, event, type, command, userdata);
    }
}
