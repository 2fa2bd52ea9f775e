/*
 * Payment result page. On start it turns the page's behavior parameters into a data node with
 * GeneralUtils.bundleToXulDataNode and binds it as "payment_result", so the layout reads the
 * outcome fields from that binding. register adds the factory under NAME. The bundle is bound as
 * it arrives, so the fields present depend only on the page that opened this one.
 */
package com.dalnorix.senwei.app.behavior;

import com.dalnorix.senwei.app.utils.GeneralUtils;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

/**
 * Shows the outcome of a payment: binds the page parameters to "payment_result". From the payment
 * page these are state ("success" or "fail"), productName, time, timeUnit and, on failure, code;
 * from the product list, boss pay and wechat pay pages (pay_states) pay_state ("pay_paying",
 * "pay_success" or "pay_failed"), product_id and channel_id.
 */
public class PaymentResultBehavior extends BaseBehavior {
    public static final String NAME = "PaymentResultBehavior";

    public PaymentResultBehavior(XulPresenter presenter) {
        super(presenter);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new PaymentResultBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return PaymentResultBehavior.class;
            }
        });
    }

    @Override
    protected void appOnStartUp(boolean success) {
        refreshBinding("payment_result", GeneralUtils.bundleToXulDataNode(xulGetBehaviorParams()));
    }
}
