/*
 * Runs a product purchase page. On start-up it asks TestProvider for the user's state. Users who
 * are not online are sent to the login page, and the page closes. For online users it loads the
 * product list, then fetches each product's payment channels one at a time. The
 * curProductIndex/products cursor and channelMap are shared across that chain of callbacks, and
 * the products are bound only after the last channel query returns. Later clicks build an order
 * from the checked product and the clicked channel, sending it either to the boss pay page or to
 * page_payment. The page closes when a purchase success or failure message arrives.
 */
package com.dalnorix.senwei.app.behavior;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.payment.PaymentBroadcastReceiver;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.BuyConvertProductLogic;
import com.dalnorix.senwei.app.widget.CustomToast;
import com.dalnorix.senwei.app.widget.XulCommonDialog;
import com.dalnorix.senwei.app.widget.XulOverseasPurchaseDialog;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.XulArea;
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

import java.util.ArrayList;
import java.util.HashMap;

public class ProductListBehavior extends BaseBehavior {
	/**
	 * Key under which register() adds the factory; each createBehavior call yields a new instance
	 * with its own cursor, maps and ids.
	 */
	public static final String NAME = "ProductListBehavior";
	public static final String PAGE_ID = "page_vip";
	/**
	 * Cursor into products for the channel-fetch chain; it starts at -1 so the first
	 * getNextProduct call returns index 0.
	 */
	private int curProductIndex = -1;
	private String mediaId;
	private String cpId;
	private String cpSourceId;
	private String buyInfos;
	private XulDataNode productsData;
	/**
	 * Maps a product id to its channel list node. A key whose value is null marks a failed channel
	 * query, which refreshChannel reports with a toast; an absent key makes refreshChannel do
	 * nothing.
	 */
	private HashMap<String, XulDataNode> channelMap = new HashMap<String, XulDataNode>();
	/**
	 * Product ids in the same order as the children of productsData, filled by buildAllProducts.
	 */
	private ArrayList<String> products;

	public static void register() {
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
				return new ProductListBehavior(xulPresenter);
			}

			@Override
			public Class getBehaviorClass() {
				return ProductListBehavior.class;
			}
		});
	}

	public ProductListBehavior(XulPresenter xulPresenter) {
		super(xulPresenter);
	}

	@Override
	protected void appOnStartUp(boolean isAppRunning) {
		XulDataService ds = xulGetDataService();
		ds.query(TestProvider.DP_USERINFO).exec(new XulDataCallback() {
			@Override
			public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
				String state = data.getChildNode("state").getValue();
				Bundle bundle = xulGetBehaviorParams();
				String productIds = null;
				// Only the "online" state loads products; any other value, including a missing
				// one, takes the login branch.
				if ("online".equals(state)) {
					if (bundle != null) {
						productIds = bundle.getString("productIds");
						cpId = bundle.getString("cpId");
						cpSourceId = bundle.getString("cpSourceId");
						mediaId = bundle.getString("mediaId");
						buyInfos = bundle.getString("buyInfos");

						String buyedInfos = BuyConvertProductLogic.getBuyedIds();
						buyInfos = BuyConvertProductLogic.getBuyInfo();
						String params;
						// When BuyConvertProductLogic has no stored buy info, the bundle's
						// productIds are queried and the bought-ids filter is sent as an empty
						// string; otherwise the stored buy info is the query parameter.
						if(TextUtils.isEmpty(buyInfos))
						{
							params = productIds;
							buyedInfos = "";
						} else {
							params = buyInfos;
						}

						getEnabledProductList(params, buyedInfos, cpId);

						// The view event is posted right after the product query is started,
						// before its callback has run.
						XulDataNode dataNode = buildPurchaseData(DataModelUtils.parseProductId(""));
						sendPurchaseViewEvent(dataNode);

					}
				} else {
					// If a cpId came in the bundle, the login page is opened with login_action set
					// to "true"; without one, the plain login page opens. Either way this page
					// finishes.
					if (bundle != null) {
						cpId = bundle.getString("cpId");
						if (!TextUtils.isEmpty(cpId)) {
							XulDataNode xulDataNode = XulDataNode.obtainDataNode("extInfo");
							xulDataNode.appendChild("login_action", "true");
							UiManager.openUiPage("page_login", xulDataNode);
							finish();
							return;
						}

					}

					UiManager.openUiPage("page_login");
					finish();
				}
			}
		});
	}

	@Override
	public void xulDoAction(XulView sender, String action, String type, String command, Object extraData) {
		XulLog.d(TAG, String.format("DoAction: action=%s, type==%s, command=%s, userdata=%s", action, type, command, extraData));
		super.xulDoAction(sender, action, type, command, extraData);
		// Commands are matched first; the type check below is separate, so one action can both
		// match a command and run the prepurchase path.
		if ("onPaymentClick".equals(command)) {
			createOrder(sender);
		} else if ("refreshPayments".equals(command)) {
			refreshChannel(sender.getAttrString("id"));
		}

		if ("prepurchase".equals(type)) {
			//实际执行的购买，从订购按钮中获取计费信息选出订购的权益进行支付

			XulDataNode selectedProductNode = sender.getBindingData().get(0);
			String productId = selectedProductNode.getChildNodeValue("id");
			String showName = selectedProductNode.getChildNodeValue("name");
			XulLog.d(TAG, "TheInfo:" + productId + "::" + showName);
			String mediaId = optJsonCommand(productId, "PID", "");
			XulLog.d(TAG, "TheInfo:22:" + mediaId + "::" + showName);

			// The view is re-rendered only if it actually carried item_checked, so an unchecked
			// button is not redrawn.
			if(sender.removeClass("item_checked")){
				sender.resetRender();
			}

			// The activity id and authState are parsed from the command string itself, not from
			// the bound product.
			String activityId = optJsonCommand(command, "id", "");
			String authState = optJsonCommand(command, "authState", "");

			doOverseaPurchase(activityId, authState, mediaId, showName);
		}
	}

	//选择支付时候的各种state处理
	private void doOverseaPurchase(String activityId, String authState, String productId, String showName) {
		// authState "1" opens the overseas dialog, whose OK closes this page; "2" shows the
		// already-booked notice; any other value does nothing.
		if ("1".equals(authState)) {
			//层叠对话式,dialog
			XulOverseasPurchaseDialog xulOverseasPurchaseDialog = new XulOverseasPurchaseDialog(_presenter.xulGetContext());
			xulOverseasPurchaseDialog.setOnPreOkListener(new XulOverseasPurchaseDialog.onPreOKListener() {
				@Override
				public void onOk() {
				finish();
				}
			});
			xulOverseasPurchaseDialog.setOtherInfo(productId, showName);
			xulOverseasPurchaseDialog.show();

		} else if ("2".equals(authState)) {
			//弹出确认窗口
			XulCommonDialog commonDialog = new XulCommonDialog(_presenter.xulGetContext(), this.getString(AppStringHelper.ID_BEHAVIOR_PRODUCTED_BOOKED_NOTICE), true, false);
			commonDialog.show();
		}
	}

	private void refreshChannel(String id) {
		// The containsKey check tells an unknown product (no action) apart from one whose channel
		// query failed (value null, toast shown).
		if (channelMap.containsKey(id)) {
			XulDataNode xulDataNode = channelMap.get(id);
			if (xulDataNode == null) {
				notifyNoPurchaseChannelList();
			} else {
				refreshBinding("payments", xulDataNode);
			}
		}
	}

	private void createOrder(XulView sender) {
		if (sender == null) {
			return;
		}
		// The loading view is dismissed again on the boss path below and at the end of
		// handleWechatPurchase.
		showLoadingView();
		String selectedChannel = getSelectedChannelId(sender);
		// The checked product is found by the item_checked class inside area_products; only the
		// first match is used, and having none leads to the failure page.
		XulArrayList<XulView> items = ((XulArea) xulGetRenderContext().findItemById("area_products")).findItemsByClass("item_checked");
		if (items != null && items.size() > 0) {
			XulView item = items.get(0);
			XulDataNode bindingData = item.getBindingData().get(0);
			String selectedProduct = bindingData.getChildNodeValue("id");

			XulDataNode images = bindingData.getChildNode("images");
			String descImage = getDescImage(images);
			DataModelUtils.PayChannelId payChannelId = DataModelUtils.parsePayChannelId(selectedChannel);
			DataModelUtils.ProductId productId = DataModelUtils.parseProductId(selectedProduct);

			// The boss channel is checked first; if it opens the boss page, the start event and
			// the payment page are skipped.
			if (handleBossPurchase(descImage, payChannelId, productId)) {
				dismissLoadingView();
				return;
			}

			XulDataNode productDataNode = buildPurchaseData(productId);
			sendPurchaseStartEvent(productDataNode);

			DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(this.mediaId);
			// 微信支付，跳转二维码界面，等待支付
			handleWechatPurchase(selectedChannel, selectedProduct, descImage, mediaId, cpSourceId, bindingData.getChildNodeValue("currencyType"));
		} else {
			purchaseError();
		}
	}

	/**
	 * Fills ext_info for page_payment. For example, price "1999" and amount "3" give a price of
	 * 19.99, so newPrice and originalPrice are "59.97", and unitPrice and productOriginalPrice are
	 * "19.99". An unparsable price defaults to 1, which becomes 0.01.
	 */
	protected void handleWechatPurchase(String channelId, String productId, String desc, DataModelUtils.MediaId mediaId, String cpId, String currencyType) {
		XulDataNode xulDataNode = XulDataNode.obtainDataNode("ext_info");
		xulDataNode.appendChild("channel_id", channelId);
		xulDataNode.appendChild("product_id", productId);
		xulDataNode.appendChild("desc", desc);
		xulDataNode.appendChild("cpId", cpId);
		xulDataNode.appendChild("cpSourceId", this.cpId);
		// page_payment opens PaymentPageBehavior, which reads the product under the keys the order
		// centre hands it, formed as there: prices in yuan (the product's are in fen), the time unit
		// and the currency in the chosen language
		DataModelUtils.ProductId product = DataModelUtils.parseProductId(productId);
		double price = XulUtils.tryParseDouble(product.price, 1) / 100;
		int times = XulUtils.tryParseInt(product.amount, 1);
		xulDataNode.appendChild("productId", product.productId);
		xulDataNode.appendChild("productName", product.name);
		xulDataNode.appendChild("productFeeId", product.productFeeId);
		xulDataNode.appendChild("productFeeName", product.productFeeName);
		xulDataNode.appendChild("newPrice", String.format("%.2f", times * price));
		xulDataNode.appendChild("unitPrice", String.format("%.2f", price));
		xulDataNode.appendChild("originalPrice", String.format("%.2f", times * price));
		xulDataNode.appendChild("productOriginalPrice", String.format("%.2f", price));
		xulDataNode.appendChild("newTime", String.valueOf(times));
		xulDataNode.appendChild("unitTime", "1");
		xulDataNode.appendChild("originalTimes", String.valueOf(times));
		xulDataNode.appendChild("timeUnitEn", product.priceUnit);
		// Only month, year and day get a translated timeUnit; for other units the key is left out.
		if ("month".equals(product.priceUnit)) {
			xulDataNode.appendChild("timeUnit", getString(AppStringHelper.ID_USERCENTER_MONTH));
		} else if ("year".equals(product.priceUnit)) {
			xulDataNode.appendChild("timeUnit", getString(AppStringHelper.ID_USERCENTER_YEAR));
		} else if ("day".equals(product.priceUnit)) {
			xulDataNode.appendChild("timeUnit", getString(AppStringHelper.ID_USERCENTER_DAY));
		}
		// currencyType keys are added only for CNY and USD; other currencies leave both keys
		// absent.
		if ("CNY".equals(currencyType)) {
			xulDataNode.appendChild("currencyTypeEn", currencyType);
			xulDataNode.appendChild("currencyType", getString(AppStringHelper.ID_USERCENTER_YUAN));
		} else if ("USD".equals(currencyType)) {
			xulDataNode.appendChild("currencyTypeEn", currencyType);
			xulDataNode.appendChild("currencyType", getString(AppStringHelper.ID_USERCENTER_DOLLAR));
		}
		UiManager.openUiPage("page_payment", xulDataNode);

		dismissLoadingView();
	}

	/**
	 * Returns true, after opening page_boss_pay, only when channelId is boss_pay and modeId is
	 * boss_payment together.
	 */
	private boolean handleBossPurchase(String desc, DataModelUtils.PayChannelId payChannelId, DataModelUtils.ProductId productId) {
		boolean isBossPayment = false;
		if ("boss_pay".equals(payChannelId.channelId) &&
				"boss_payment".equals(payChannelId.modeId)) {
			isBossPayment = true;
			XulDataNode xulDataNode = XulDataNode.obtainDataNode("ext_info");
			xulDataNode.appendChild("product_id", productId.toString());
			xulDataNode.appendChild("channel_id", payChannelId.toString());
			xulDataNode.appendChild("media_id", mediaId);
			xulDataNode.appendChild("src_media_id", cpSourceId);
			xulDataNode.appendChild("cp_id", cpId);
			xulDataNode.appendChild("desc", desc);
			UiManager.openUiPage("page_boss_pay", xulDataNode);
		}
		return isBossPayment;
	}

	private String getSelectedChannelId(XulView sender) {
		XulDataNode selectedChannelNode = sender.getBindingData().get(0);
		String selectedChannel = selectedChannelNode.getChildNodeValue("id");
		return selectedChannel;
	}

	/**
	 * Queries the enabled products. An empty result or an error dismisses loading and reveals the
	 * no-data view. Otherwise it clears channelMap and starts the channel chain, binding products
	 * at once if there is nothing to fetch.
	 */
	private void getEnabledProductList(String productIds, String buyedIds, String cpiId) {
		showLoadingView();
		XulDataService ds = xulGetDataService();
		ds.query(TestProvider.DP_PURCHASE).where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_PRODUCT)
				.where("productIds").is(productIds)
				.where("buyedIds").is(buyedIds)
				.where("cpId").is(cpiId)
				.exec(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
						if (data == null || data.getFirstChild() == null) {
							dismissLoadingView();
							notifyNoProductList();
							return;
						}
						productsData = data;
						buildAllProducts(productsData);

						channelMap.clear();
						if (hasNextProduct()) {
							String nextProduct = getNextProduct();
							getPurchaseChannels(nextProduct);
						} else {
							refreshBinding("products", productsData);
						}
					}

					@Override
					public void onError(XulDataService.Clause clause, int errno) {
						dismissLoadingView();
						notifyNoProductList();
					}
				});
	}

	/**
	 * Collects child ids in sibling order; on empty or null data, products is left as it was.
	 */
	private void buildAllProducts(XulDataNode data) {
		if (data == null || data.getFirstChild() == null) {
			return;
		}
		products = new ArrayList<String>();
		XulDataNode childNode = data.getFirstChild();
		while (childNode != null) {
			String productId = childNode.getChildNodeValue("id");
			products.add(productId);
			childNode = childNode.getNext();
		}
	}

	/**
	 * Advances the cursor before the bounds check, so a call past the end still moves it and
	 * returns an empty string.
	 */
	private String getNextProduct() {
		curProductIndex++;
		if (products == null || products.isEmpty() || curProductIndex >= products.size()) {
			return "";
		}
		return products.get(curProductIndex);
	}

	/**
	 * With two products and the cursor at -1, this is true, and true again at 0; at 1 the next
	 * index 2 is not below size 2, so the chain stops.
	 */
	private boolean hasNextProduct() {
		int next = curProductIndex + 1;
		return next >= 0 && products != null && products.size() > next;
	}

	/**
	 * Each callback records its result (null on error) and only then starts the next query, so
	 * queries run one after another. The last one binds products and dismisses loading.
	 */
	private void getPurchaseChannels(final String productId) {
		XulDataService ds = xulGetDataService();
		ds.query(TestProvider.DP_PURCHASE).where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_CHANNEL)
				.where("productId").is(productId)
				.exec(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
						// The product id comes from the captured final parameter, so each result
						// is stored under the product that was queried.
						channelMap.put(productId, data);
						if (hasNextProduct()) {
							String nextProduct = getNextProduct();
							getPurchaseChannels(nextProduct);
						} else {
							refreshBinding("products", productsData);
							dismissLoadingView();
						}
					}

					@Override
					public void onError(XulDataService.Clause clause, int errno) {
						channelMap.put(productId, null);
						if (hasNextProduct()) {
							String nextProduct = getNextProduct();
							getPurchaseChannels(nextProduct);
						} else {
							refreshBinding("products", productsData);
							dismissLoadingView();
						}
					}
				});
	}

	private void sendPurchaseViewEvent(XulDataNode dataNode) {
		XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REPORT_PURCHASE_VIEW).setData(dataNode).post();
	}

	/**
	 * Builds the node sent with the view and start report events: product id, fee id and the
	 * current page id.
	 */
	private XulDataNode buildPurchaseData(final DataModelUtils.ProductId productId) {
		XulDataNode productDataNode = XulDataNode.obtainDataNode("purchase");
		productDataNode.appendChild("productId", productId.productId);
		productDataNode.appendChild("productFeeId", productId.productFeeId);
		productDataNode.appendChild("pageId", xulGetCurPageId());
		return productDataNode;
	}

	/**
	 * Reveals the no-data view by removing its hide class, and re-renders only if that class was
	 * present.
	 */
	private void notifyNoProductList() {
		XulView xulView = xulGetRenderContext().findItemById("id-no-data");
		if (xulView != null) {
			if (xulView.removeClass("hide")) {
				xulView.resetRender();
			}
		}
	}

	private void notifyNoPurchaseChannelList() {
		CustomToast.showToast(_presenter.xulGetContext(), getString(AppStringHelper.ID_BEHAVIOR_ORDER_NO_PURCHASE_CHANNEL));
	}

	/**
	 * Returns the value of the first image child whose type attribute is square, or null if there
	 * is none or images is null.
	 */
	private String getDescImage(XulDataNode images) {
		if (images != null) {
			XulDataNode node = images.getFirstChild();
			while (node != null) {
				String type = node.getAttributeValue("type");
				if ("square".equals(type)) {
					return node.getValue();
				}
				node = node.getNext();
			}
		}
		return null;
	}

	private void sendPurchaseStartEvent(XulDataNode dataNode) {
		XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REPORT_PURCHASE_START).setData(dataNode).post();
	}

	private void purchaseError(String productId, String provider) {
		XulDataNode xulDataNode = XulDataNode.obtainDataNode("ext_info");
		xulDataNode.appendChild("pay_state", "pay_failed");
		xulDataNode.appendChild("product_id", productId);
		UiManager.openUiPage("pay_states", xulDataNode);
	}

	/**
	 * Opens the pay_states page with pay_failed and no product id.
	 */
	private void purchaseError() {
		XulDataNode xulDataNode = XulDataNode.obtainDataNode("ext_info");
		xulDataNode.appendChild("pay_state", "pay_failed");
		UiManager.openUiPage("pay_states", xulDataNode);
	}

	/**
	 * Both purchase result messages close this page; the payload is ignored.
	 */
	@XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_SUCCESS)
	private void handlePusrchaseSuccess(Object data) {
		finish();
	}

	@XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_FAILED)
	private void handlePusrchaseFailed(Object data) {
		finish();
	}

	@Override
	public boolean xulOnBackPressed() {
		// backToCp runs before the default back handling, whose result is returned unchanged.
		PaymentBroadcastReceiver.backToCp();
		return super.xulOnBackPressed();
	}

	@Override
	public void checkFinishPageWhenUserOffine()
	{
		finish();
	}
}
