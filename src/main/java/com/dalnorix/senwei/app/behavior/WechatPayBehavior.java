/*
 * Runs a WeChat payment page. On start it shows a loading view and asks the data service for user
 * info. If the state is "online", it reads payment ids from the behavior bundle, requests a
 * purchase (QR image and fee details) and renders it; otherwise it opens the login page and
 * closes. Results arrive as subscribed messages: the success, failed and paying tags each open the
 * "pay_states" page, and success or failure also broadcasts to the holder kept by
 * PaymentBroadcastReceiver when that holder lists the product. The id fields set in
 * handleWechatPay are read by every later step, so that method must run first.
 */
package com.dalnorix.senwei.app.behavior;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.payment.PaymentBroadcastReceiver;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.widget.XulBaseDialog;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;

public class WechatPayBehavior extends BaseBehavior {
	public static final String NAME = "WechatPayBehavior";
	public static final String PAGE_ID = "page_payment";
	/**
	 * PARAMS_CPID holds the key "cpSourceId" and PARAMS_CP_SOURCE_ID holds "cpId"; both constants
	 * serve as bundle keys in handleWechatPay and as query keys in getProductInfoAndUserInfo.
	 */
	public static final String PARAMS_CPID = "cpSourceId";
	public static final String PARAMS_CP_SOURCE_ID = "cpId";
	
	/**
	 * Bundle key for the image that setDescImageToView writes into the "payment-desc" view.
	 */
	public static final String DESC_IMG_ID = "desc";
	public static final String DATA = "data";
	
	/**
	 * These ids are filled from the behavior bundle in handleWechatPay and stay null until then,
	 * or wherever the bundle lacks the key.
	 */
	private String mediaId;
	private String orderId;
	private String channelId;
	private String productId;
	private String cpSourceId;
	private String cpId;
	private String qrImage;
	
	private XulDataNode dataNode;

	public WechatPayBehavior(XulPresenter xulActivity) {
		super(xulActivity);
	}

	@Override
	protected void appOnStartUp(boolean resuming) {
		// The loading view is dismissed by either callback of the purchase query, or by the QR
		// load commands in xulDoAction.
		showLoadingView();
		
		final XulDataService ds = xulGetDataService();
		// 查询sso是否在线，在线则直接走支付，否则打开登录页
		ds.query(TestProvider.DP_USERINFO).exec(new XulDataCallback() {
			 @Override
			 public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
			     // Any value other than "online" sends the user to login and finishes this page.
			     String state = data.getChildNode("state").getValue();
			     if("online".equals(state)) {
			    	 handleWechatPay();
			    	 // productId was set by handleWechatPay on the line above, so this view event
			    	 // must come after it.
			    	 sendPurchaseViewEvent(buildPurchaseData(DataModelUtils.parseProductId(productId)));
			     } else {
				     UiManager.openUiPage("page_login");
				     finish();
			     }
			 }
		});
		
	}
	
	private void sendPurchaseViewEvent(XulDataNode purchaseData) {
		XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REPORT_PURCHASE_VIEW).setData(purchaseData).post();
	}
	
	/**
	 * Sends the purchase-by-WeChat query with the stored ids. An error or a null result posts
	 * EVENT_PURCHASE_FAILED through purchaseError, which this class also handles. Otherwise it
	 * shows the QR image, product name and fees, then issues the pay-state query.
	 */
	private void getProductInfoAndUserInfo() {
		XulDataService ds = xulGetDataService();
		ds.query(TestProvider.DP_PURCHASE)
				.where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_PURCHASE_BY_WECHAT)
				.where("payChannelId").is(channelId)
				.where("payProductId").is(productId)
				.where(TestProvider.DK_MEDIA_ID).is(mediaId)
				.where(PARAMS_CPID).is(cpSourceId)
				.where(PARAMS_CP_SOURCE_ID).is(cpId)
				.exec(new XulDataCallback() {

					@Override
					public void onError(XulDataService.Clause clause, int errno) {
						dismissLoadingView();
						purchaseError();
					}
					
					@Override
					public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
						dismissLoadingView();
						if(data == null) {
							purchaseError();
							return;
						}
						
						// This local orderId shadows the field; it feeds the pay-state query,
						// while purchaseError still reports the bundle's order id.
						String orderId = data.getChildNodeValue("order_id");
						String qr_img = data.getChildNodeValue("qr_img");
						// Missing or non-numeric values fall back to 0 through tryParseFloat's
						// default.
						float price = XulUtils.tryParseFloat(data.getChildNodeValue("unit_price"), 0);
						float count = XulUtils.tryParseFloat(data.getChildNodeValue("count"), 0);
						
						// A missing or empty QR image counts as failure even when the response
						// carries an order id.
						if(TextUtils.isEmpty(qr_img)) {
							purchaseError();
							return;
						}
						
						//设置二维码
						setWechatQrImageAndQueryPayState(qr_img);
						
						setNameAndPriceToView();
						
						XulDataNode feesNode = data.getChildNode("fees");
						if(feesNode != null && feesNode.size() > 0){
							refreshFeesData(feesNode);
						}else{
							// 没有缴费详情时，按单价和数量显示一条价格
							XulDataNode feesData = XulDataNode.obtainDataNode("fees_data");
							XulDataNode item = feesData.appendChild("item");
							// Amounts are divided by 100, so unit_price 1990 and count 2 give 1990
							// × 2 / 100 = 39.80 and the text "价格：39.80元".
							String feeName =  String.format("价格：%.2f元", 1f * price * count / 100);
							item.appendChild("price", feeName);
							refreshBinding("fees_data", feesData);
						}
						
						// Uses the order id from this response, not the one from the bundle.
						requestWechatPayQrcode(orderId, channelId, productId);
					}
				});
	}
	
	/**
	 * Builds one "item" per fee with a non-empty fee_name. Its price text is the name followed
	 * directly by the price, so "Monthly: " and "30" give "Monthly: 30". An old price goes under
	 * oldPrice/desc. If every fee is skipped, an empty fees_data is still bound.
	 */
	private void refreshFeesData(XulDataNode fees) {
		if(fees == null || fees.size() <= 0){
			return;
		}
		
		XulDataNode feesData = XulDataNode.obtainDataNode("fees_data");
		
		for (XulDataNode itemNode = fees.getFirstChild(); itemNode != null; itemNode = itemNode.getNext()) {
			String feeName = itemNode.getChildNodeValue("fee_name");
			String price = itemNode.getChildNodeValue("price");
			String oldPrice = itemNode.getChildNodeValue("fee_old_price");
			if(TextUtils.isEmpty(feeName)){
				continue;
			}
			
			XulDataNode item = feesData.appendChild("item");
			item.appendChild("price", feeName + price);
			if(!TextUtils.isEmpty(oldPrice)){
				item.appendChild("oldPrice").appendChild("desc", oldPrice);
			}
		}
		refreshBinding("fees_data", feesData);
	}
	
	
	/**
	 * Payload for EVENT_REPORT_PURCHASE_VIEW, carrying both parts of the parsed product id and the
	 * current page id.
	 */
	private XulDataNode buildPurchaseData(DataModelUtils.ProductId productId) {
		XulDataNode purchaseData = XulDataNode.obtainDataNode("purchase");
		purchaseData.appendChild("productId", productId.productId);
		purchaseData.appendChild("productFeeId", productId.productFeeId);
		purchaseData.appendChild("pageId", xulGetCurPageId());
		return purchaseData;
	}

	/**
	 * Registers a factory under NAME, so each presenter that asks for this behavior gets a new
	 * instance.
	 */
	public static void register() {
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter activity) {
				WechatPayBehavior chatPayBehavior = new WechatPayBehavior(activity);
				return chatPayBehavior;
			}

			@Override
			public Class getBehaviorClass() {
				return WechatPayBehavior.class;
			}
		});
	}
	
	
	/**
	 * Any exception, including a missing params bundle, is logged, and later steps in the block do
	 * not run.
	 */
	private void handleWechatPay() {
		try {
			Bundle params = xulGetBehaviorParams();
			mediaId = params.getString("media_id");
			orderId = params.getString("order_id");
			productId = params.getString("product_id");
			channelId = params.getString("channel_id");
			// cpId takes the bundle value under "cpSourceId", and cpSourceId takes the one under
			// "cpId".
			cpId = params.getString(PARAMS_CPID);
			cpSourceId = params.getString(PARAMS_CP_SOURCE_ID);
			
			getProductInfoAndUserInfo();
			setDescImageToView(params);
		} catch (Exception e) {
			XulLog.e(TAG, e);
		}
		
	}
	
	/**
	 * Puts the QR image in the img.1 attribute and re-renders. xulDoAction dismisses the loading
	 * view on the qrCodeLoadSuccess or qrCodeLoadFailed command.
	 */
	private void setWechatQrImageAndQueryPayState(String qrImage) {
		XulView qrCode = xulGetRenderContext().findItemById("item_qr_code");
		qrCode.setAttr("img.1", qrImage);
		qrCode.resetRender();
	}
	
	private void setDescImageToView(Bundle params) {
		String image = params.getString(DESC_IMG_ID);
		XulView itemById = xulGetRenderContext().findItemById("payment-desc");
		itemById.setAttr("img.0", image);
		itemById.resetRender();
	}
	
	private void setNameAndPriceToView() {
		XulView name = xulGetRenderContext().findItemById("payment-product-name");
		name.setAttr("text", DataModelUtils.parseProductId(productId).name);
		name.resetRender();
	}

	//返回已格式化的价格
	private String getFormatPrice(String price) {
		String unit = getString(AppStringHelper.ID_USERCENTER_YUAN);
		try{
			// "1990" becomes 19.90 followed by the unit; text that is not a number falls back to
			// the raw text plus the unit.
			float pr = Float.valueOf(price);
			return String.format("%.2f" + unit, 1f * pr / 100);
		}catch(NumberFormatException exp){
			return (price + unit);
		}
	}
	
	/**
	 * Issues the pay-state query for the given order, channel and product, keyed by the
	 * TestProvider action constant.
	 */
	private void requestWechatPayQrcode(String orderId, String payChannelId, String payProductId) {
		//请求查询交易状态接口
		XulDataService ds = xulGetDataService();
		ds.query(TestProvider.DP_PURCHASE)
				.where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_PURCHASE_QUERY_PAY_STATE)
				.where("orderId").is(orderId)
				.where("payChannelId").is(payChannelId)
				.where("payProductId").is(payProductId)
				.exec(new XulDataCallback() {

					@Override
					public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
					}
					
					@Override
					public void onError(XulDataService.Clause clause, int errno) {
					}
				});
	}
	
	/**
	 * Reports the bundle's order and product ids; the posted tag is also handled by
	 * handlePusrchaseFailed, which opens the failed state page and finishes.
	 */
	private void purchaseError() {
		XulDataNode dataNode = XulDataNode.obtainDataNode("info");
		dataNode.appendChild("orderId", orderId);
		dataNode.appendChild("productId", productId);
		XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_PURCHASE_FAILED).setData(dataNode).post();
	}

	/**
	 * Order is report event, then status page (which finishes this page), then the broadcast to
	 * the holder.
	 */
	@XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_SUCCESS)
	private void handlePusrchaseSuccess(XulDataNode payResult) {
		XulLog.d(TAG, "支付成功");
		sendPurchaseSuccessEvent(DataModelUtils.parsePayChannelId(channelId), DataModelUtils.parseProductId(productId));		
		showPurchaseSuccess();		
		onPurchaseSuccess(payResult);
	}
	
	private void showPurchaseSuccess() {
		XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
		extInfo.appendChild("pay_state", "pay_success");
		extInfo.appendChild("product_id", productId);
		extInfo.appendChild("channel_id", channelId);
		UiManager.openUiPage("pay_states", extInfo);
		finish();
	}

	@XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_FAILED)
	private void handlePusrchaseFailed(XulDataNode payResult) {
		XulLog.d(TAG, "支付失败");
		showPurchaseFailed();
		onPurchaseFailed(payResult);
	}
	
	@XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_PAYING)
	private void handlePusrchasePaying(Object payingInfo) {
		XulLog.d(TAG, "支付中");
		showPurchasePaying();
	}
	
	private void showPurchaseFailed() {
		XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
		extInfo.appendChild("pay_state", "pay_failed");
		extInfo.appendChild("product_id", productId);
		UiManager.openUiPage("pay_states", extInfo);
		finish();
	}
	
	/**
	 * Unlike success and failure, the paying state does not call finish, so this page stays open
	 * under the status page.
	 */
	private void showPurchasePaying() {
		XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
		extInfo.appendChild("pay_state", "pay_paying");
		extInfo.appendChild("product_id", productId);
		UiManager.openUiPage("pay_states", extInfo);
	}

	private void sendPurchaseSuccessEvent(DataModelUtils.PayChannelId payChannel, DataModelUtils.ProductId productId) {
		XulDataNode purchaseData = XulDataNode.obtainDataNode("purchase");
		purchaseData.appendChild("payChannel", payChannel.channelId);
		purchaseData.appendChild("productId", productId.productId);
		XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REPORT_PURCHASE_SUCCESS).setData(purchaseData).post();
	}

	/**
	 * The superclass handles the action first; these commands then add their own handling.
	 */
	@Override
	public void xulDoAction(XulView source, String type, String action, String command, Object owner) {
		super.xulDoAction(source, type, action, command, owner);
		if("qrCodeLoadSuccess".equals(command) || "qrCodeLoadFailed".equals(command)) {
			dismissLoadingView();
		}
		
		if("open_order_lisence".equals(command)) {
			// The dialog loads its content from an asset once rendered.
			OrderLisenceDialog lisenceDialog = new OrderLisenceDialog(_presenter.xulGetContext(), "page_order_license");
			lisenceDialog.show();
		}
	}

	/**
	 * Broadcasts state "0" with an empty reason, but only when a holder exists and its products
	 * contain the parsed product id from the result.
	 */
	public void onPurchaseSuccess(XulDataNode purchaseResult) {
		String productId = purchaseResult.getChildNodeValue("productId");
		if (PaymentBroadcastReceiver.cpHolder == null) {
			return;
		}
		DataModelUtils.ProductId id = DataModelUtils.parseProductId(productId);
		if (PaymentBroadcastReceiver.cpHolder.products.contains(id.productId)) {
			sendBroadcastToCp("0", "");
		}
	}
	
	private void sendBroadcastToCp(String state, String reason) {
		// The holder's session id and ex_data go back with the outcome, so the receiver can match
		// the outcome to its request.
		Intent intent = new Intent("com.dalnorix.authorities.pay.result");
		intent.putExtra("state", state);
		intent.putExtra("session_id", PaymentBroadcastReceiver.cpHolder.sessionId);
		intent.putExtra("reason", reason);
		intent.putExtra("ex_data", PaymentBroadcastReceiver.cpHolder.exData);
		App.getAppContext().sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts state "-1" with the result's extInfo as reason; a null result or a missing holder
	 * sends nothing.
	 */
	public void onPurchaseFailed(XulDataNode purchaseResult) {
		if (purchaseResult != null) {
			String productId = purchaseResult.getChildNodeValue("productId");
			String extInfo = purchaseResult.getChildNodeValue("extInfo");
			if (PaymentBroadcastReceiver.cpHolder == null) {
				return;
			}
			DataModelUtils.ProductId id = DataModelUtils.parseProductId(productId);
			if (PaymentBroadcastReceiver.cpHolder.products.contains(id.productId)) {
				sendBroadcastToCp("-1", extInfo);
			}
		}
	}
	
	/**
	 * After rendering, parses lisence/order_lisence.xml from assets and binds it as "order"; if
	 * reading or parsing fails, that binding is left unset.
	 */
	class OrderLisenceDialog extends XulBaseDialog {

		public OrderLisenceDialog(Context context, String pageId) {
			super(context, pageId);
		}
		
		@Override
		protected void xulOnRenderIsReady() {
			super.xulOnRenderIsReady();
			try {
				InputStream is = getContext().getAssets().open("lisence/order_lisence.xml");
				XulDataNode dataNode = XulDataNode.build(is);
				refreshBinding("order", dataNode);
			} catch (Exception e) {
			}
			
		}
	}
	
	/**
	 * Closes the page whenever this check is invoked, with no further condition.
	 */
	@Override
	public void checkFinishPageWhenUserOffine() {
		finish();
	}
}
