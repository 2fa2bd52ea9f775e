/*
 * Shows a QR-code page. When rendering is ready, it appends the shared download URL from
 * SWMainBehavior as a "downloadurl" child of its data node and binds that node as "qrcodes".
 * Startup does nothing, and actions are passed straight to the base behavior.
 */
package com.dalnorix.senwei.app.behavior;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public class MultiScreenBehavior extends BaseBehavior {

    public static final String NAME = "MultiScreenBehavior";
    /**
     * Created once per behavior instance and filled only in bindingData.
     */
    private XulDataNode QRDataNode = XulDataNode.obtainDataNode("QRDataNode");

    public MultiScreenBehavior(XulPresenter xulActivity) {
        super(xulActivity);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new MultiScreenBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return MultiScreenBehavior.class;
            }
        });
    }


    @Override
    public void xulOnRenderIsReady() {
        // Binds before calling the base handler, so the QR data is in place when the base
        // render-ready logic runs.
        bindingData();
        super.xulOnRenderIsReady();
    }

    @Override
    protected void appOnStartUp(boolean success) {
    }

    @Override
    public void xulDoAction(XulView view, String action, String type, String command, Object userdata) {
        super.xulDoAction(view, action, type, command, userdata);
    }

    private void bindingData(){
        QRDataNode.appendChild("downloadurl", SWMainBehavior.downloadurl);
        refreshBinding("qrcodes", QRDataNode);
    }
}
