/*
 * Shows a feedback page whose "qrcodes" binding is filled, once rendering is ready, with two URLs
 * read from static fields of SWMainBehavior.
 */
package com.dalnorix.senwei.app.behavior;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public class ProblemFeedbackBehavior extends BaseBehavior {
    public static final String NAME = "ProblemFeedbackBehavior";
    /**
     * Each instance owns this node, and each call to bindingData appends two more children to it.
     */
    private XulDataNode QRDataNode = XulDataNode.obtainDataNode("QRDataNode");

    public ProblemFeedbackBehavior(XulPresenter xulActivity) {
        super(xulActivity);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulActivity) {
                return new ProblemFeedbackBehavior(xulActivity);
            }

            @Override
            public Class getBehaviorClass() {
                return ProblemFeedbackBehavior.class;
            }
        });
    }

    @Override
    public void xulOnRenderIsReady() {
        // The data is bound before the base ready handling runs.
        bindingData();
        super.xulOnRenderIsReady();
    }

    @Override
    protected void appOnStartUp(boolean bFirstStartup) {

    }

    @Override
    public void xulDoAction(XulView source, String action, String type, String command, Object userdata) {
        // Adds nothing to the base handling; every action goes straight to it.
        super.xulDoAction(source, action, type, command, userdata);
    }

    private void bindingData() {
        QRDataNode.appendChild("feedbackurl", SWMainBehavior.feedbackurl);
        QRDataNode.appendChild("vdabbsurl", SWMainBehavior.vdabbsurl);
        refreshBinding("qrcodes", QRDataNode);
    }

}
