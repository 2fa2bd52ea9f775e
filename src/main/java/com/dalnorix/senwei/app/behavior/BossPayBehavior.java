/*
 * Runs a product purchase page and reports the result to the requesting party. On startup it reads
 * the channel, product, media and content-provider ids from the behavior parameters into fields,
 * fills in the description image, product name and price, and posts a purchase-view report. A
 * confirm action shows a "paying" state page, posts a purchase-start report and queries the
 * purchase provider with those fields. The query result then drives the success or failure path,
 * each of which opens a state page, posts messages and closes this behavior. Both paths reach
 * sendBroadcastToCp only when the static PaymentBroadcastReceiver.cpHolder is set and lists the
 * parsed product id.
 */
package com.dalnorix.senwei.app.behavior;

import android.content.Intent;
import android.os.Bundle;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.payment.PaymentBroadcastReceiver;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

public class BossPayBehavior extends BaseBehavior {

    public static final String NAME = "BossPayBehavior";
    public static final String PAGE_ID = "page_boss_pay";
    public static final String ID_DESC_IMG_STR = "desc";

    /**
     * Set once in appOnStartUp from the behavior parameters and read later by pay and the
     * state-page and report helpers; each stays null if its key is absent from the bundle.
     */
    private String channelId;
    private String productId;
    private String mediaId;
    private String cpSourceId;
    private String cpId;

    public BossPayBehavior(XulPresenter presenter) {
        super(presenter);
    }

    @Override
    protected void appOnStartUp(boolean isFirst) {

        // Any exception is swallowed, so a missing view or bad parameter only leaves the page
        // partly filled; the ids are assigned before any view work, so they are kept even if a
        // later step throws.
        try {
            Bundle bundle = xulGetBehaviorParams();

            channelId = bundle.getString("channel_id");
            productId = bundle.getString("product_id");
            mediaId = bundle.getString("media_id");
            cpSourceId = bundle.getString("src_media_id");
            cpId = bundle.getString("cp_id");
            setDescImgToView(bundle);
            setNameAndPrice(DataModelUtils.parseProductId(productId));
            sendPurchaseViewEvent(buildPurchaseViewData(DataModelUtils.parseProductId(productId)));
        } catch (Exception e) {
        }
    }

    private void sendPurchaseViewEvent(XulDataNode data) {
        XulMessageCenter.buildMessage()
                .setTag(CommonMessage.EVENT_REPORT_PURCHASE_VIEW)
                .setData(data)
                .post();
    }

    /**
     * Differs from buildPurchaseData only by the extra pageId child, which is the current page id
     * at view time.
     */
    private XulDataNode buildPurchaseViewData(DataModelUtils.ProductId productId) {
        XulDataNode dataNode = XulDataNode.obtainDataNode("purchase");
        dataNode.appendChild("productId", productId.productId);
        dataNode.appendChild("productFeeId", productId.productFeeId);
        dataNode.appendChild("pageId", xulGetCurPageId());

        return dataNode;
    }

    private void setDescImgToView(Bundle bundle) {
        String strImg = bundle.getString(ID_DESC_IMG_STR);
        XulView imgItem = xulGetRenderContext().findItemById("payment-desc");
        imgItem.setAttr("img.0", strImg);
        imgItem.resetRender();
    }

    private void setNameAndPrice(DataModelUtils.ProductId productId) {
        XulView productName = xulGetRenderContext().findItemById("payment-product-name");
        productName.setAttr("text", productId.name);
        productName.resetRender();
        XulView productPrice = xulGetRenderContext().findItemById("payment-product-price");
        productPrice.setAttr("text", getFormatPrice(productId.price));
        productPrice.resetRender();
    }

    /**
     * Converts a price in cents to a unit string with two decimals, e.g. "1990" gives 1990 / 100 =
     * 19.90 followed by the yuan unit text.
     */
    private String getFormatPrice(String price) {
        try {
            float priceValue = Float.valueOf(price);
            // price is given in cents
            String strPrice = String.format("%.2f" + getString(AppStringHelper.ID_BEHAVIOR_UNIT_YUAN), 1f * priceValue / 100);
            return strPrice;
        } catch (NumberFormatException e) {
        }
        // Reached only when the text is not a number; the raw text gets the unit appended without
        // any scaling.
        return price + getString(AppStringHelper.ID_BEHAVIOR_UNIT_YUAN);
    }

    /**
     * Registers a factory under NAME so the behavior manager can build a new instance per
     * presenter and report its class.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter activity) {
                return new BossPayBehavior(activity);
            }

            @Override
            public Class getBehaviorClass() {
                return BossPayBehavior.class;
            }
        });
    }

    @Override
    public void xulDoAction(XulView source, String area, String key, String action, Object actionData) {
        // The base class handles the action first; actions other than the two named here get no
        // extra handling in this class.
        super.xulDoAction(source, area, key, action, actionData);
        if ("onConfirmPurchase".equals(action)) {
            // The paying page is opened before the request starts, so the user sees a pending
            // state while the query runs.
            showPurchasePaying();
            pay(productId, channelId);
        } else if ("onCancelPurchase".equals(action)) {
            finish();
        }
    }

    private void showPurchasePaying() {
        XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
        extInfo.appendChild("pay_state", "pay_paying");
        extInfo.appendChild("product_id", productId);
        UiManager.openUiPage("pay_states", extInfo);
    }

    private XulDataNode buildPurchaseData(DataModelUtils.ProductId productId) {
        XulDataNode dataNode = XulDataNode.obtainDataNode("purchase");
        dataNode.appendChild("productId", productId.productId);
        dataNode.appendChild("productFeeId", productId.productFeeId);

        return dataNode;
    }

    private void sendPurchaseStartEvent(XulDataNode data) {
        XulMessageCenter.buildMessage()
                .setTag(CommonMessage.EVENT_REPORT_PURCHASE_START)
                .setData(data)
                .post();
    }

    private void sendPurchaseSuccessEvent() {
        DataModelUtils.ProductId productId = DataModelUtils.parseProductId(this.productId);
        DataModelUtils.PayChannelId payChannel = DataModelUtils.parsePayChannelId(channelId);

        XulDataNode dataNode = XulDataNode.obtainDataNode("purchase");
        dataNode.appendChild("payChannel", payChannel.channelId);
        dataNode.appendChild("productId", productId.productId);

        XulMessageCenter.buildMessage()
                .setTag(CommonMessage.EVENT_REPORT_PURCHASE_SUCCESS)
                .setData(dataNode)
                .post();
    }

    /**
     * Posts a failure message with no data, opens the failed state page (which also calls finish),
     * then hands the raw product id and reason text to onPurchaseFailed for the broadcast.
     */
    private void purchaseError(String productId, String reason) {
        XulMessageCenter.buildMessage()
                .setTag(CommonMessage.EVENT_PURCHASE_FAILED)
                .post();
        showPurchaseFailed();
        XulDataNode info = XulDataNode.obtainDataNode("info");
        info.appendChild("productId", productId);
        info.appendChild("extInfo", reason);
        onPurchaseFailed(info);
    }

    private void pay(final String productId, final String channelId) {
        XulDataService dataService = xulGetDataService();

        // The start report is posted before the query is issued, so it is sent even when the query
        // later fails.
        sendPurchaseStartEvent(buildPurchaseData(DataModelUtils.parseProductId(productId)));

        // All six conditions come from the fields and parameters captured at startup and are
        // passed to the provider as they are, null values included.
        dataService
                .query(TestProvider.DP_PURCHASE)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_PURCHASE)
                .where("payChannelId").is(channelId)
                .where("payProductId").is(productId)
                .where(TestProvider.DK_MEDIA_ID).is(mediaId)
                .where("cpSourceId").is(cpSourceId)
                .where("cpId").is(cpId)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int status, XulDataNode result) {
                        // The loading view is dismissed on every result before any branch is
                        // taken, and onError does the same.
                        dismissLoadingView();

                        // Anything other than a result whose "state" child is exactly "0" is a
                        // failure, including a null result.
                        if (result == null || !"0".equals(result.getChildNodeValue("state"))) {
                            purchaseError(productId, getString(AppStringHelper.ID_BEHAVIOR_PURCHASE_DATA_ERROR));
                            finish();
                            return;
                        }

                        // The channel id is parsed again here, and success needs both its channel
                        // part to be "boss_pay" and its mode part to be "boss_payment"; with any
                        // other channel the method returns without reporting success and without
                        // calling finish.
                        DataModelUtils.PayChannelId payChannel = DataModelUtils.parsePayChannelId(channelId);
                        if (!"boss_pay".equals(payChannel.channelId) || !"boss_payment".equals(payChannel.modeId)) {
                            return;
                        }

                        // Order is success message and state page first, then the success report
                        // carrying the parsed channel and product ids, then finish.
                        purchaseSuccess();

                        sendPurchaseSuccessEvent();
                        finish();
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errCode) {
                        dismissLoadingView();
                        purchaseError(productId, getString(AppStringHelper.ID_BEHAVIOR_SYSTEM_INNER_ERROR));
                        finish();
                    }
                });
    }

    /**
     * The info node carries the unparsed productId field; onPurchaseSuccess parses it again before
     * checking it against the requesting party's product list.
     */
    private void purchaseSuccess() {
        XulDataNode info = XulDataNode.obtainDataNode("info");
        info.appendChild("productId", productId);
        XulMessageCenter.buildMessage()
                .setTag(CommonMessage.EVENT_PURCHASE_SUCCESS)
                .setData(info)
                .post();
        showPurchaseSuccess();
        onPurchaseSuccess(info);
    }

    private void showPurchaseSuccess() {
        XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
        extInfo.appendChild("pay_state", "pay_success");
        extInfo.appendChild("product_id", productId);
        UiManager.openUiPage("pay_states", extInfo);
    }

    private void showPurchaseFailed() {
        XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
        extInfo.appendChild("pay_state", "pay_failed");
        extInfo.appendChild("product_id", productId);
        UiManager.openUiPage("pay_states", extInfo);
        // Closes this behavior right after the state page opens, so the failure path closes it
        // both here and in its callers.
        finish();
    }

    /**
     * Lets other code switch this page to the paying state by posting EVENT_PURCHASE_PAYING; data
     * is ignored.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_PAYING)
    private void handlePusrchasePaying(Object data) {
        XulLog.d(TAG, "支付中");
        showPurchasePaying();
    }

    public void onPurchaseSuccess(XulDataNode param) {
        // No broadcast is sent unless some other code has set cpHolder; a null param also ends the
        // call.
        if (PaymentBroadcastReceiver.cpHolder == null || param == null) {
            return;
        }

        String productId = param.getChildNodeValue("productId");
        DataModelUtils.ProductId product = DataModelUtils.parseProductId(productId);

        // Only products the requesting party listed get a reply; the check uses the parsed
        // productId part, not the full string.
        if (!PaymentBroadcastReceiver.cpHolder.products.contains(product.productId)) {
            return;
        }

        sendBroadcastToCp("0", "");
        // 支付成功
    }

    /**
     * Callers must check that cpHolder is non-null first, since its session id and extra data are
     * read here without a check; state "0" means success and "-1" failure.
     */
    private void sendBroadcastToCp(String state, String reason) {
        Intent intent = new Intent("com.dalnorix.authorities.pay.result");
        intent.putExtra("state", state);// 0-成功
        intent.putExtra("session_id", PaymentBroadcastReceiver.cpHolder.sessionId);
        intent.putExtra("reason", reason);
        intent.putExtra("ex_data", PaymentBroadcastReceiver.cpHolder.exData);

        // Sent through the application context, so the broadcast does not depend on this page
        // staying open after finish.
        App.getAppContext().sendBroadcast(intent);
    }

    /**
     * Same gating as onPurchaseSuccess, but the reason text from extInfo is forwarded to the
     * requesting party with state "-1".
     */
    public void onPurchaseFailed(XulDataNode param) {
        if (param == null) {
            return;
        }

        String productId = param.getChildNodeValue("productId");
        String reason = param.getChildNodeValue("extInfo");
        if (PaymentBroadcastReceiver.cpHolder == null) {
            return;
        }

        DataModelUtils.ProductId product = DataModelUtils.parseProductId(productId);

        if (!PaymentBroadcastReceiver.cpHolder.products.contains(product.productId)) {
            return;
        }

        sendBroadcastToCp("-1", reason);
        // 支付失败
    }

}
