/*
 * Runs a feedback page: at startup it asks the data service for the feedback options, binds them
 * to "opinions" and sets the first focus. Clicking an option flips its style classes and adds or
 * removes its text in selectOp. Confirm shows a dialog that closes itself after a delay, then
 * posts one feedback request for each selected text. Each resume rewrites the "item_mac" label
 * with the device MAC address.
 */
package com.dalnorix.senwei.app.behavior;

import android.content.Context;

import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.DeviceInfo;
import com.dalnorix.senwei.app.widget.XulBaseDialog;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FeedbackBehavior extends BaseBehavior {
    public static final String NAME = "FeedbackBehavior";

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new FeedbackBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return FeedbackBehavior.class;
            }
        });
    }



    private XulDataService dataService;

    /**
     * Field initializers run after the superclass constructor returns, so _presenter is already
     * set when this line runs.
     */
    private Context context = _presenter.xulGetContext();

    /**
     * Texts of the selected options, in the order they were picked; these texts are sent as
     * feedback ids.
     */
    private List<String> selectOp = new ArrayList<String>();

    public FeedbackBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    @Override
    public void xulOnResume() {
        super.xulOnResume();
        // Runs on every resume, not only the first, so the label is rebuilt each time the page
        // comes back to the front.
        changeMacInfo();
    }

    @Override
    protected void appOnStartUp(boolean isWuliApp) {
        dataService = xulGetDataService();
        // Stored in a field because sendData reuses it later; confirm must therefore come after
        // startup has run.
        dataService.query(TestProvider.DP_FEEDBACK)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_GET_FEEDBACK).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int err, XulDataNode xulDataNode) {
                refreshBinding("opinions", xulDataNode);
                // Focus is set only after binding, so it can land on the option views that were
                // just created.
                xulGetRenderContext().getLayout().initFocus();
            }

            @Override
            public void onError(XulDataService.Clause clause, int err) {
                super.onError(clause, err);
            }
        });
    }

    @Override
    public void xulDoAction(XulView view, String action, String type, String command, Object userdata) {
        XulLog.d(TAG, " DoAction: action=%s, type==%s, command=%s, userdata=%s", action, type, command, userdata);
        if ("opinion".equals(command)) {
            changeSelectState(view);
        } else if ("confirm".equals(command)) {
            // For example, with two options picked the thanks text shows for 3000 ms; with none
            // the select prompt shows for 1000 ms.
            if (selectOp.size() > 0) {
                showDialog(getString(AppStringHelper.ID_BEHAVIOR_FEEDBACK_FOR_THANKS), 3000);
            } else {
                showDialog(getString(AppStringHelper.ID_BEHAVIOR_FEEDBACK_FOR_SELECT), 1000);
            }
            // Runs in both branches; with an empty list it posts nothing.
            sendData();
        } else if ("back".equals(command)) {
            finish();
        }
    }

    private void sendData() {
        if (selectOp != null && selectOp.size() > 0) {
            for (String opinion : selectOp) {
                // Sends one post per opinion, so two selections make two requests; each callback
                // only writes a log line.
                dataService.query(TestProvider.DP_FEEDBACK)
                        .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_POST_FEEDBACK)
                        .where(TestProvider.DK_FEEDBACK_ID).is(opinion)
                        .exec(new XulDataCallback() {
                            @Override
                            public void onResult(XulDataService.Clause clause, int err, XulDataNode xulDataNode) {
                                XulLog.d(TAG, "用户反馈上报");
                            }
                        });
            }
        }
    }

    // Shows the dialog and dismisses it after the given number of milliseconds.
    private void showDialog(String text, long delayMillis) {
        final OpinionDialog dialog = new OpinionDialog(context, text);
        dialog.show();
        // A new Timer is made for each dialog; schedule fires the task once after delayMillis.
        Timer t = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        };
        t.schedule(tt, delayMillis);
    }

    private void changeSelectState(XulView sender) {
        // The view's own "state" attribute decides the toggle; values other than "unSelected" or
        // "selected" change nothing.
        String selectedState = sender.getAttr("state").getValue().toString();
        String selectedText = sender.getAttr("text").getValue().toString();
        if (selectedState.equals("unSelected")) {
            sender.addClass("opinionSelect");
            sender.removeClass("opinions");
            sender.resetRender();
            selectOp.add(selectedText);
        } else if (selectedState.equals("selected")) {
            sender.addClass("opinions");
            sender.removeClass("opinionSelect");
            sender.resetRender();
            // List.remove(Object) drops only the first equal entry.
            selectOp.remove(selectedText);
        }

    }

    private void changeMacInfo() {
        XulView itemMac = _xulRenderContext.findItemById("item_mac");
        itemMac.setAttr("text", getString(AppStringHelper.ID_BEHAVIOR_MAC_ADDR) + DeviceInfo.getMac());
        itemMac.resetRender();
    }

    /**
     * Loads the "page_feedback_dialog" layout and puts the given text into its "item_content"
     * view.
     */
    static class OpinionDialog extends XulBaseDialog {
        public OpinionDialog(Context context, String sContent) {
            super(context, "page_feedback_dialog");
            // The initializer of text runs before this body, so the assignment must come here,
            // before initDialog reads it.
            this.text = sContent;
            initDialog();
        }

        private void initDialog() {
            XulView item = _xulRenderContext.findItemById("item_content");
            item.setAttr("text", text);
            item.resetRender();
        }

        String text = "";
    }
}
