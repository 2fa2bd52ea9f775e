/*
 * Serves the purchase screens of the app as a XUL data provider: it fetches product lists, payment
 * channels, order history and product fee rules, creates pay orders and WeChat QR codes, cancels
 * subscriptions and submits pre-order requests, all as asynchronous HTTP calls whose parsed
 * XulDataNode trees go back through the data-service callback. execClause picks one operation per
 * clause from its type or action condition, and each operation's exec only starts a request and
 * returns. One registered instance serves every clause, so productInfo, payState, orderId and
 * stopQueryingOrderState are shared by all of them. Payment-state polling runs in a loop of its
 * own, re-posted every five seconds on the main looper, and reports through message events instead
 * of the callback. Every parsed response also passes through checkUserState, which can post
 * arrears or token-expired messages.
 */
package com.dalnorix.senwei.app.provider;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.DateTools;
import com.dalnorix.senwei.app.utils.NetTools;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.http.XulHttpTaskBarrier;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.utils.XulLog;

/**
 * A single instance is registered by register(), so the mutable fields below hold state for
 * whichever clause touched them last.
 */
public class PurchaseProvider extends TestProvider {
	public static final String TARGET_NAME = DP_PURCHASE;
	/**
	 * Polling window in seconds; onOk in queryWetChatPayState multiplies it by 1000L and compares
	 * it with the difference of two XulUtils.timestamp() readings, so 600 becomes 600000 in those
	 * units.
	 */
	public static final int TIME_QUERY_PURCHASE_RESULT = 600;
	/**
	 * Delay in milliseconds handed to Handler.postDelayed between two payment-state queries.
	 */
	private static final long TIME_DELAY_QUERY_ORDER_STATE = 5000;//5秒钟
	/**
	 * Values of result/sub_state that make checkUserState post EVENT_TOKEN_EXPIRED, provided
	 * result/state is not "300000".
	 */
	private static String[] errorState = {"300101", "300102", "300103", "300104", "300105", "300107"};
	/**
	 * Product list under construction: prepareProductInfo clears it, the product-list handler
	 * fills it, and the image step and updateProductInfo append to the same nodes before it is
	 * delivered.
	 */
	private XulDataNode productInfo = null;
	/**
	 * Last "status" read from a payment-state response; written by queryState's handler and read
	 * by the polling barrier's onOk.
	 */
	private String payState = "";
	/**
	 * Order currently being polled; a polling loop started for another order stops at its next
	 * round once this no longer matches.
	 */
	private String orderId = "";
	/**
	 * Set or cleared by the stop-query action, cleared again by requestPurchasePayState, and
	 * checked both before each query and in onOk.
	 */
	private boolean stopQueryingOrderState = false;

	/**
	 * Registers this instance with the default message center when it is built, which register()
	 * does once.
	 */
	public PurchaseProvider() {
		XulMessageCenter.getDefault().register(this);
	}

	/**
	 * Binds one shared PurchaseProvider instance to the DP_PURCHASE target name, so every purchase
	 * clause reaches the same object and fields.
	 */
	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 1, new PurchaseProvider());
	}

	/**
	 * Only verb 1 is handled; any other verb returns null. A DK_TYPE condition that matches
	 * returns its operation at once, so the action checks are never reached. The action checks are
	 * separate ifs, not else-ifs, so if several match, the last matching one decides opr.
	 */
	@Override
	public XulDataOperation execClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
		XulDataOperation opr = null;
		int action = clauseInfo.getVerb();
		if (action == 1) {
			XulClauseInfo.Conditions opAction = clauseInfo.getCondition(DK_ACTION);
			XulClauseInfo.Conditions opType = clauseInfo.getCondition(DK_TYPE);

			if (opType != null) {
				if (opType.test(DKV_TYPE_PRODUCT)) { //购买界面
					opr = getProductList(ctx, clauseInfo);
					return opr;
				} else if (opType.test(DKV_TYPE_CHANNEL)) { //支付渠道
					opr = getPurchaseChannelInfo(ctx, clauseInfo);
					return opr;
				} else if (opType.test(DKV_TYPE_HISTORY)) {
					opr = getOrderedBill(ctx, clauseInfo);
					return opr;
				} else if (opType.test(DKV_TYPE_UNSUBSCRIBE)) { //退订
					opr = doUnsubscribeProduct(ctx, clauseInfo);
					return opr;
				}else if (opType.test(DKV_TYPE_APPOINTMENTS)){ //预约购买
					opr = applyOverseaPurchase(ctx ,clauseInfo);
					return opr;
				}
			}

			// Reached when there is no type condition or none of the five types matched.
			if (opAction != null) {
				if (opAction.test(DKV_ACT_PURCHASE)) {
					opr = createPayOrder(ctx, clauseInfo);
				}
				if (opAction.test(DKV_ACT_PURCHASE_BY_WECHAT)) {
					opr = createPayOrderByWechat(ctx, clauseInfo);
				}
				if (opAction.test(DKV_ACT_QUERY_ORDER_STATE)) {
					opr = queryOrderState(ctx, clauseInfo);
				}
				if (opAction.test(DKV_ACT_PURCHASE_QUERY_PAY_STATE)) {
					opr = requestPurchasePayState(ctx, clauseInfo);
				}
				if (opAction.test(DKV_ACT_QUERY_WECHAT_QRCODE)) {
					opr = requestWechatPayQrCode(ctx, clauseInfo);
				}
				// The stop action builds no operation and returns null; its whole effect is the
				// flag change, which a running polling loop sees at its next check.
				if (opAction.test(DKV_ACT_STOP_QUERY_PAY_STATE)) {
					// Only the exact string "1" stops polling; a missing value or any other value
					// sets the flag back to false.
					String flag = clauseInfo.getConditionValue("needStopQueryingOrderState");
					if ("1".equals(flag)) {
						stopQueryingOrderState = true;
					} else {
						stopQueryingOrderState = false;
					}
				}
			}
		}
		return opr;
	}

	/**
	 * Two-step flow: this request creates the order and reads product details, then
	 * getProductFeeInfo fetches the fee rules, adds them to the same result node and makes the
	 * single delivery to the callback.
	 */
	private XulDataOperation createPayOrderByWechat(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {

		return new XulDataOperation() {

			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final XulDataService.Clause clause = clauseInfo.getClause();

				final String payProductId = clauseInfo.getConditionValue("payProductId");
				// payProductId is the composite id built by DataModelUtils.buildProductId in
				// buildProductList; only its productId part is sent.
				final DataModelUtils.ProductId productId = DataModelUtils.parseProductId(payProductId);

				final String mediaId = clauseInfo.getConditionValue(DK_MEDIA_ID);
				String cpSourceId = clauseInfo.getConditionValue("cpSourceId");
				String cpId = clauseInfo.getConditionValue("cpId");
				final DataModelUtils.MediaId videoId = DataModelUtils.parseMediaId(mediaId);
				XulHttpStack.XulHttpTask task = createApiHttpTask(ctx, "n219_a_13")
						.addQuery("nns_product_id", productId.productId)
						.addQuery("nns_partner_id", "YOUR_PAY_PARTNER_ID");

				// With no cpSourceId the video is identified by the parsed media id as a CMS
				// source; otherwise the cp id and cp video id are sent and the media id is left
				// empty.
				if (TextUtils.isEmpty(cpSourceId)) {
					task.addQuery("nns_from_type", "CMS");
					task.addQuery("nns_video_id", videoId.videoId);
				} else {
					// 点播或直播，cp点播
					task.addQuery("nns_from_type", "cp");
					task.addQuery("nns_cp_id", cpId);
					task.addQuery("nns_cp_video_id", cpSourceId);
					task.addQuery("nns_cp_video_media_id", "");
				}

				task.get(new XulHttpStack.XulHttpResponseHandler() {

					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						try {
							// No status check comes before parsing: a null or malformed body
							// throws here and the catch delivers the parse-failed error.
							XulDataNode productEpg = XulDataNode.build(response.data);
							// May post a user-state message, but the response is processed whether
							// or not it does.
							checkUserState(productEpg);
							XulDataNode result = XulDataNode.obtainDataNode("result");
							XulDataNode productNode = productEpg.getChildNode("product");
							// Each missing node leaves its field as an empty string rather than
							// failing the order.
							String productName = "";
							if (productNode != null) {
								productName = productNode.getChildNodeValue("nns_name");
							}
							XulDataNode qrCodeNode = productEpg.getChildNode("qr_url");
							String qrUrl = "";
							if (qrCodeNode != null) {
								qrUrl = qrCodeNode.getValue();
							}
							XulDataNode orderNode = productEpg.getChildNode("order_id");
							String orderId = "";
							if (orderNode != null) {
								orderId = orderNode.getValue();
							}
							// Price, unit and amount come from product/product_fee; when that node
							// is missing all three stay empty.
							XulDataNode productFeeNode = productEpg.getChildNode("product", "product_fee");
							String price = "";
							if (productFeeNode != null) {
								price = productFeeNode.getChildNodeValue("nns_price");
							}
							String unit = "";
							if (productFeeNode != null) {
								unit = productFeeNode.getChildNodeValue("nns_price_unit");
							}
							String count = "";
							if (productFeeNode != null) {
								count = productFeeNode.getChildNodeValue("nns_amount");
							}
							result.appendChild("product_name", productName);
							result.appendChild("qr_img", qrUrl);
							result.appendChild("order_id", orderId);
							result.appendChild("unit_price", price);
							result.appendChild("count", count);
							result.appendChild("unit", unit);

							// The callback is not called here; getProductFeeInfo delivers either
							// the completed result or an error.
							getProductFeeInfo(ctx, callback, clauseInfo, result, productId);
						} catch (Exception e) {
							clause.setError(-1, AppStringHelper.getStringById(AppStringHelper.PURCHASEPROVIDER_PARSEORDERLISTFAILED));
							ctx.deliverError(callback, clause);
						}
						return 0;
					}
				});
				// exec returns as soon as the request is queued; the outcome reaches the callback
				// later from the response handler.
				return true;
			}
		};
	}

	/**
	 * Appends a "fees" child to the result from createPayOrderByWechat, holding one "item" per
	 * discount rule that has a discount_type/type_name, then delivers the result. A non-200 status
	 * or a missing body delivers the create-order-failed error instead.
	 */
	private void getProductFeeInfo(final XulDataServiceContext ctx, final XulDataCallback callback, final XulClauseInfo clauseInfo, final XulDataNode result, DataModelUtils.ProductId productId) {
		final XulDataService.Clause clause = clauseInfo.getClause();

		XulHttpStack.XulHttpTask task = createApiHttpTask(ctx, "n219_a_12")
				.addQuery("nns_product_id", productId.productId);
		task.get(new XulHttpStack.XulHttpResponseHandler() {
			@Override
			public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
				if (response.code == 200 && response.data != null) {
					try {
						// unit_price comes from the first response and, per buildOldPriceStr, is
						// in hundredths of a yuan; an empty or unparseable value falls back to 1.
						double unitPrice = XulUtils.tryParseDouble(result.getChildNodeValue("unit_price"), 1f);

						XulDataNode productEpg = XulDataNode.build(response.data);
						// Starts at the first "i" under discount_list and visits it and each
						// following sibling through getNext.
						XulDataNode discountList = productEpg.getChildNode("discount_list", "i");
						XulDataNode fees = result.appendChild("fees");
						while (discountList != null) {
							XulDataNode item = XulDataNode.obtainDataNode("item");
							XulDataNode discountType = discountList.getChildNode("discount_type", "type_name");
							// Entries without a type name add nothing, but the walk still moves on
							// to the next one.
							if (discountType != null) {
								String type = discountType.getValue();
								item.setAttribute("type", type);

								String productFeeId = discountList.getChildNodeValue("ruler_id");
								item.setAttribute("id", productFeeId);

								String productFeeName = discountList.getChildNodeValue("ruler_name_chn");
								item.appendChild("fee_name", productFeeName);

								String count = discountList.getChildNodeValue("need_purchased_times");
								// Missing or bad values fall back to an amount of 1, a discount of
								// 1 and a full_off of Double.MAX_VALUE.
								int amount = XulUtils.tryParseInt(count, 1);

								String discountStr = discountList.getChildNodeValue("discount");//100表示1元
								double discount = XulUtils.tryParseDouble(discountStr, 1f);

								String fullOffStr = discountList.getChildNodeValue("full_off");//100表示1元
								double fullOff = XulUtils.tryParseDouble(fullOffStr, Double.MAX_VALUE);

								// Example: need_purchased_times "3" with unit_price "1000" gives 3
								// * 1000 / 100, so "原价30.00元".
								String oldPrice = buildOldPriceStr(type, unitPrice, amount, discount, fullOff);
								item.appendChild("fee_old_price", oldPrice);
								// The shown price is the discount value in hundredths: discount
								// "1990" becomes "19.90元".
								item.appendChild("price", String.format("%.2f元", discount / 100));
								fees.appendChild(item);
							}
							discountList = discountList.getNext();
						}

						// Delivered even when no rule produced an item, in which case "fees" is
						// empty.
						ctx.deliverResult(callback, clause, result);
					} catch (Exception e) {
						XulLog.e(TAG, e);
						clause.setError(-1, AppStringHelper.getStringById(AppStringHelper.PURCHASEPROVIDER_PARSEORDERLISTFAILED));
						ctx.deliverError(callback, clause);
					}
				} else {
					clause.setError(-1, AppStringHelper.getStringById(AppStringHelper.PURCHASEPROVIDER_CREATEORDERLISTFAILED));
					ctx.deliverError(callback, clause);
				}
				return 0;
			}
		});
	}

	/**
	 * 原价文案，unitPrice 单位为分
	 */
	private String buildOldPriceStr(String type, double unitPrice, int amount, double discount, double fullOff) {
		// Every branch uses amount * unitPrice / 100; example: type "full_off", amount 2,
		// unitPrice 1500 gives "原价30.00元".
		if ("discount".equals(type)) {
			double oldPrice = amount * unitPrice / 100;
			return String.format("原价%.2f元", oldPrice);
		} else if ("fixed_price".equals(type)) {
			//定价
			double oldPrice = amount * unitPrice / 100;
			return String.format("原价%.2f元", oldPrice);
		} else if ("full_off".equals(type)) {
			//满减
			double oldPrice = amount * unitPrice / 100;
			return String.format("原价%.2f元", oldPrice);
		} else {
			double oldPrice = amount * unitPrice / 100;
			return String.format("原价%.2f元", oldPrice);
		}
	}

	/**
	 * The product id is read when execClause builds the operation, not when exec runs. The
	 * delivered result is "0" when result/state is "300000" and "1" for any other state. Failures
	 * deliver the unsubscribe-failed error.
	 */
	private XulDataOperation doUnsubscribeProduct(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		final String productId = clauseInfo.getConditionValue("productId");

		return new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				XulHttpStack.XulHttpTask task = createApiHttpTask(ctx, "n219_a_10")
						.addQuery("nns_product_id", productId);

				task.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						XulDataService.Clause clause = clauseInfo.getClause();
						if (response.code == 200 && response.data != null) {
							try {
								XulDataNode epg = XulDataNode.build(response.data);
								checkUserState(epg);
								if (epg != null) {
									// A missing result or state node throws inside the try, so
									// control ends in the error delivery after the catch.
									String state = epg.getChildNode("result", "state").getValue();
									if ("300000".equals(state)) {
										XulDataNode result = XulDataNode.obtainDataNode("result", "0");
										ctx.deliverResult(callback, clause, result);
										return 0;
									} else {
										XulDataNode result = XulDataNode.obtainDataNode("result", "1");
										ctx.deliverResult(callback, clause, result);
										return 0;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							clause.setError(-1, AppStringHelper.getStringById(AppStringHelper.PURCHASEPROVIDER_UNORDERPRODUCTFAILED));
							ctx.deliverError(callback, clause);
						} else {
							clause.setError(-1, AppStringHelper.getStringById(AppStringHelper.PURCHASEPROVIDER_UNORDERPRODUCTFAILED));
							ctx.deliverError(callback, clause);
						}
						return 0;
					}
				});
				return true;
			}
		};
	}

	/**
	 * Wraps prepareProductInfo, which makes the single delivery for the clause.
	 */
	private XulDataOperation getProductList(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		XulDataOperation getProductList = new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				prepareProductInfo(ctx, clauseInfo, callback);
				return true;
			}
		};
		return getProductList;
	}

	/**
	 * Runs two requests at once behind one barrier: n219_a_5 fills productInfo and n219_a_1
	 * collects the ids already ordered by user or device. When the barrier reports success, each
	 * product is tagged ordered true/false, the product images are fetched and merged in, and
	 * productInfo is delivered. onError delivers whatever error the clause holds, which the
	 * product-list handler sets on its failure paths.
	 */
	private void prepareProductInfo(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo,
	                                final XulDataCallback callback) {
		// Cleared first so that a list left by an earlier query is never tagged or delivered for
		// this one.
		productInfo = null;
		final XulDataNode orderedProductList = XulDataNode.obtainDataNode("ordered_list");

		XulHttpTaskBarrier getProductListBarrier = new XulHttpTaskBarrier();

		getProductListBarrier.onOk(new Runnable() {
			@Override
			public void run() {
				// Runs once both wrapped requests are done, so orderedProductList holds every id
				// that could be parsed.
				buildProductOrderedTag(productInfo, orderedProductList);
				final XulHttpStack.XulHttpTask task1 = createApiHttpTask(ctx, "n36_a_3")
						.addQuery("nns_type", "public_product_image");

				task1.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						XulDataService.Clause clause = clauseInfo.getClause();
						if (response.code == 200 && response.data != null) {
							try {
								XulDataNode epg = XulDataNode.build(response.data);
								if (epg != null) {
									// Each "i" under "il" holds the images of one product, matched
									// to it by name in updateProductInfo.
									XulDataNode imageNode = epg.getChildNode("il", "i");
									addImageToProductInfo(imageNode);
								}
							} catch (Exception e) {
								// An image parse failure is only logged; the product list is still
								// delivered, without images.
								e.printStackTrace();
							}
							// Only a non-200 status or a missing body on the image request turns
							// into an error; the products are otherwise delivered.
							ctx.deliverResult(callback, clauseInfo.getClause(), productInfo);
						} else {
							clause.setError(-1, AppStringHelper.getStringById(AppStringHelper.PURCHASEPROVIDER_GETORDEREDIMAGELISTFAILED));
							ctx.deliverError(callback, clause);
						}
						return 0;
					}
				});
			}


			//为商品信息添加是否购买过标签
			private void buildProductOrderedTag(XulDataNode productInfo, XulDataNode orderedProductList) {
				// No products means nothing to tag.
				if (productInfo == null || productInfo.size() <= 0) {
					return;
				}
				// With no ordered ids every product is tagged "false" without building the joined
				// string.
				if (orderedProductList == null || orderedProductList.size() <= 0) {
					for (XulDataNode pro = productInfo.getFirstChild(); pro != null; pro = pro.getNext()) {
						pro.appendChild("ordered", "false");
					}
					return;
				}

				XulDataNode orderedProductIdNode = orderedProductList.getFirstChild();
				String orderedProductIds = "";
				while (orderedProductIdNode != null) {
					String orderedId = orderedProductIdNode.getValue();
					orderedProductIds += ";" + orderedId;
					orderedProductIdNode = orderedProductIdNode.getNext();
				}
				for (XulDataNode product = productInfo.getFirstChild(); product != null; product = product.getNext()) {
					String productId = product.getChildNodeValue("id");
					DataModelUtils.ProductId productIdInfo = DataModelUtils.parseProductId(productId);
					if (orderedProductIds.contains(productIdInfo.productId)) {
						product.appendChild("ordered", "true");
					} else {
						product.appendChild("ordered", "false");
					}
				}
			}
		});
		getProductListBarrier.onError(new Runnable() {
			@Override
			public void run() {
				ctx.deliverError(callback, clauseInfo.getClause());
			}
		});

		// Missing conditions are sent as empty query values rather than left out.
		final String productIds = clauseInfo.getConditionValue("productIds");
		final String buyedIds = clauseInfo.getConditionValue("buyedIds");
		final String cpId = clauseInfo.getConditionValue("cpId");

		// 获取订购产品列表
		final XulHttpStack.XulHttpTask task1 = createApiHttpTask(ctx, "n219_a_5").addQuery("nns_product_id",
				productIds == null ? "" : productIds).addQuery("nns_bought_ids", buyedIds == null ? "" : buyedIds);
		// A cp id switches the product query to the cp source.
		if (!TextUtils.isEmpty(cpId)) {
			task1.addQuery("nns_cp_id", cpId).addQuery("nns_cp_from", "cp");
		}
		// Wrapped by the barrier, so onOk or onError runs only after this handler and the
		// ordered-list handler have both finished.
		task1.get(getProductListBarrier.wrap(new XulHttpStack.XulHttpResponseHandler() {
			@Override
			public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
				XulDataService.Clause clause = clauseInfo.getClause();
				if (response.code == 200 && response.data != null) {
					try {
						XulDataNode epg = XulDataNode.build(response.data);
						checkUserState(epg);
						if (epg != null) {
							XulDataNode productList = epg.getChildNode("product");
							if (productList != null) {
								XulDataNode firstProduct = productList.getFirstChild();
								// Success path: returns without touching response.code or the
								// clause error.
								productInfo = buildProductList(firstProduct);
								return 0;
							}
						}
					} catch (Exception e) {
						XulLog.e(TAG, e);
					}
					// Parse failure or a missing product node sets response.code to -1 and records
					// the parse error on the clause for onError to deliver.
					response.code = -1;
					clause.setError(-1, AppStringHelper.getStringById(AppStringHelper.PURCHASEPROVIDER_PARSEORDEREDLISTFAILED));
				} else {
					// Transport failure is marked the same way but with the fetch-failed message.
					response.code = -1;
					clause.setError(-1, AppStringHelper.getStringById(AppStringHelper.PURCHASEPROVIDER_GETORDEREDLISTFAILED));
				}
				return 0;
			}

		}));

		// 获取用户/设备已订购产品
		XulHttpStack.XulHttpTask task2 = createApiHttpTask(ctx, "n219_a_1");
		// This handler never changes response.code and only logs failures, so a broken
		// ordered-list response leaves orderedProductList empty or partial and every unmatched
		// product is tagged "false".
		task2.get(getProductListBarrier.wrap(new XulHttpStack.XulHttpResponseHandler() {
			@Override
			public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
				clauseInfo.getClause();

				try {
					XulDataNode epg = XulDataNode.build(response.data);
					XulDataNode userProduct = epg.getChildNode("user_product");
					XulDataNode deviceProduct = epg.getChildNode("device_product");

					// User-bought and device-bought ids are added to the same list, so duplicates
					// may appear; contains in buildProductOrderedTag treats them alike.
					if (userProduct != null) {
						XulDataNode productId = userProduct.getFirstChild();
						while (productId != null) {
							String id = productId.getChildNodeValue("product_id");
							orderedProductList.appendChild("id", id);
							productId = productId.getNext();
						}
					}
					if (deviceProduct != null) {
						XulDataNode productId = deviceProduct.getFirstChild();
						while (productId != null) {
							String id = productId.getChildNodeValue("product_id");
							orderedProductList.appendChild("id", id);
							productId = productId.getNext();
						}
					}
				} catch (Exception e) {
					XulLog.e(TAG, e);
				}
				return 0;
			}
		}));
	}

	/**
	 * Turns each "i" sibling, from the given node onward, into a product_info node; nodes with any
	 * other name are skipped. The "id" is the composite string from DataModelUtils.buildProductId
	 * holding product id, name, price, fee id, fee name, amount, unit and effect time, which
	 * parseProductId later unpacks in createPayOrder and elsewhere. A null start yields an empty
	 * list.
	 */
	private XulDataNode buildProductList(XulDataNode productDataNode) {
		XulDataNode list = XulDataNode.obtainDataNode("list");
		while (productDataNode != null) {
			if (!"i".equals(productDataNode.getName())) {
				productDataNode = productDataNode.getNext();
				continue;
			}
			XulDataNode productInfo = XulDataNode.obtainDataNode("product_info");
			String productId = productDataNode.getChildNodeValue("product_id");
			String productName = productDataNode.getChildNodeValue("product_name");
			String productFeeId = productDataNode.getChildNodeValue("product_fee_id");
			String productFeeName = productDataNode.getChildNodeValue("product_fee_name");
			String price = productDataNode.getChildNodeValue("price");
			String unit = productDataNode.getChildNodeValue("unit");
			String amount = productDataNode.getChildNodeValue("amount");
			String valid = productDataNode.getChildNodeValue("effect_time");
			String authState = productDataNode.getChildNodeValue("auth_state");
			String id = DataModelUtils.buildProductId(productId, productName, price, productFeeId, productFeeName, amount, unit, valid);

			productInfo.appendChild("id", id);
			productInfo.appendChild("name", productName);
			productInfo.appendChild("price", price);
			// Description is always left empty here.
			productInfo.appendChild("desc", "");//商品描述
			productInfo.appendChild("authState", authState);
			productInfo.appendChild("currencyType", productDataNode.getChildNodeValue("currency_type"));
			list.appendChild(productInfo);
			productDataNode = productDataNode.getNext();
		}
		return list;
	}

	/**
	 * Each image entry names its product through "name". The first three "i" nodes under l/il are
	 * read in order as main, horizontal and square URLs; any that is missing stays an empty
	 * string. The walk moves to the next entry before updateProductInfo runs.
	 */
	private void addImageToProductInfo(XulDataNode imageNode) {
		while (imageNode != null) {
			String mainUrl = "";
			String horizontalUrl = "";
			String squareUrl = "";
			String productId = imageNode.getChildNodeValue("name");
			XulDataNode imageList = imageNode.getChildNode("l", "il", "i");
			if (imageList != null) {
				mainUrl = imageList.getValue();
				XulDataNode image = imageList.getNext();
				if (image != null) {
					horizontalUrl = image.getValue();
					image = image.getNext();
					if (image != null) {
						squareUrl = image.getValue();
					}
				}
			}
			imageNode = imageNode.getNext();
			updateProductInfo(productId, mainUrl, horizontalUrl, squareUrl);
		}
	}

	/**
	 * Finds the first product whose parsed composite id has the given productId and appends an
	 * "images" node with main, horizontal and square children. It stops at the first match; a
	 * product id with no match changes nothing.
	 */
	private void updateProductInfo(String productId1, String mainUrl, String horizontalUrl, String squareUrl) {
		XulDataNode pro = productInfo.getFirstChild();
		while (pro != null) {
			String id = pro.getChildNodeValue("id");
			DataModelUtils.ProductId productId2 = DataModelUtils.parseProductId(id);
			if (productId1.equals(productId2.productId)) {
				XulDataNode images = XulDataNode.obtainDataNode("images");
				images.appendChild("image").setAttribute("type", "main").setValue(mainUrl);
				images.appendChild("image").setAttribute("type", "horizontal").setValue(horizontalUrl);
				images.appendChild("image").setAttribute("type", "square").setValue(squareUrl);
				pro.appendChild(images);
				return;
			}
			pro = pro.getNext();
		}
	}

	/**
	 * Loads the payment channels for the parsed product id. The clause error code is set to the
	 * HTTP status before anything else, so a non-200 response is delivered as an error carrying
	 * that status. On success the channel list gets state, sub_state and reason children, each
	 * defaulting to "".
	 */
	private XulDataOperation getPurchaseChannelInfo(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		return new XulDataOperation() {

			@Override
			public boolean exec(XulDataCallback callback) throws XulDataException {
				String productId = clauseInfo.getConditionValue(DK_PRODUCT_ID);
				DataModelUtils.ProductId productInfo = DataModelUtils.parseProductId(productId);

				XulHttpStack.XulHttpTask task = createApiHttpTask(ctx, "n60_a_3")
						.addQuery("nns_product_id", productInfo.productId).addQuery("nns_partner_id", "CNTV_BUSSINESS_ID");
				task.get(new XulHttpStack.XulHttpResponseHandler() {

					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						XulDataService.Clause clause = clauseInfo.getClause();
						clause.setError(response.code);
						if (response.code == 200 && response.data != null) {
							try {
								XulDataNode epg = XulDataNode.build(response.data);
								XulDataNode child = epg.getChildNode("channel_list");
								XulDataNode node = buildPurchaseChannels(child);
								node.appendChild("state", epg.getChildNodeValue("state", ""));
								node.appendChild("sub_state", epg.getChildNodeValue("sub_state", ""));
								node.appendChild("reason", epg.getChildNodeValue("reason", ""));
								ctx.deliverResult(callback, clause, node);
							} catch (Exception e) {
								e.printStackTrace();
								String errMsg = e.getLocalizedMessage();
								// A parse failure is delivered with the exception message and the
								// original HTTP code.
								clause.setError(response.code, errMsg);
								ctx.deliverError(callback, clause);
							}
						} else {
							ctx.deliverError(callback, clause);
						}
						return 0;
					}
				});


				return true;
			}
		};
	}

	/**
	 * 渠道列表
	 */
	private XulDataNode buildPurchaseChannels(XulDataNode child) {
		XulDataNode node;
		if (child != null) {
			node = XulDataNode.obtainDataNode("list");
			XulDataNode channel = child.getFirstChild();
			while (channel != null) {
				if (!channel.getName().equals("i")) {
					channel = channel.getNext();
					continue;
				}
				XulDataNode mode = channel.getChildNode("mode");
				if (mode != null) {
					XulDataNode channelInfo = XulDataNode.obtainDataNode("purchase_channel_info");
					String channelName = mode.getChildNodeValue("name");

					String channel_id_new = channel.getChildNodeValue("id");
					String mode_id_new = mode.getChildNodeValue("id");
					String channelId = DataModelUtils.buildPurchaseChannelId(channel_id_new, mode_id_new, channelName);

					channelInfo.appendChild("id", channelId);
					channelInfo.appendChild("name", channelName);

					channelInfo.appendChild("url", "");
					channelInfo.appendChild("desc", "");    // 添加desc节点

					node.appendChild(channelInfo);
				}
				channel = channel.getNext();
			}

			if (node == null) {
				node = XulDataNode.obtainDataNode("list");
			}
		} else {
			node = XulDataNode.obtainDataNode("list");
		}
		return node;
	}

	/**
	 * The order-bill-type condition picks the endpoint when the operation is built: "history"
	 * reads the past payment bills from n217_a_2, and any other value, including none, reads the
	 * currently held user and device products from n219_a_1. Both branches deliver a "list" of
	 * purchase_bill nodes with the same child layout.
	 */
	private XulDataOperation getOrderedBill(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		String bill_type = clauseInfo.getConditionValue("order-bill-type"); // 支持历史订单
		if ("history".equals(bill_type)) {
			return new XulDataOperation() {
				@Override
				public boolean exec(XulDataCallback callback) throws XulDataException {
					XulHttpStack.XulHttpTask task = createApiHttpTask(ctx, "n217_a_2");
					task.get(new XulHttpStack.XulHttpResponseHandler() {
						@Override
						public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
							XulDataService.Clause clause = clauseInfo.getClause();
							if (response.code == 200 && response.data != null) {
								try {
									XulDataNode epg = XulDataNode.build(response.data);
									checkUserState(epg);
									XulDataNode listNode = epg.getChildNode("bill_list");
									// A response without bill_list throws here and is delivered as
									// the parse error.
									XulDataNode child = listNode.getFirstChild();
									XulDataNode node = XulDataNode.obtainDataNode("list");
									while (child != null) {
										XulDataNode purchaseBill = XulDataNode.obtainDataNode("purchase_bill");
										purchaseBill.appendChild("id", child.getChildNodeValue("nns_id"));

										// Each time is parsed with the pattern "yyyy-MM-dd
										// hh:mm:ss" and shown again with only the date as
										// "yyyy/MM/dd".
										long timeNumber = DateTools.getTime("yyyy-MM-dd hh:mm:ss", child.getChildNodeValue("nns_create_time"));
										String timeStr = DateTools.formatTime("yyyy/MM/dd", timeNumber);
										purchaseBill.appendChild("create_time", "" + timeStr);

										timeNumber = DateTools.getTime("yyyy-MM-dd hh:mm:ss", child.getChildNodeValue("nns_modify_time"));
										timeStr = DateTools.formatTime("yyyy/MM/dd", timeNumber);
										purchaseBill.appendChild("purchase_time", "" + timeStr);

										timeNumber = DateTools.getTime("yyyy-MM-dd hh:mm:ss", child.getChildNodeValue("nns_pay_sucess_time"));
										timeStr = DateTools.formatTime("yyyy/MM/dd", timeNumber);
										purchaseBill.appendChild("finish_time", "" + timeStr);

										purchaseBill.appendChild("state", "");

										XulDataNode productNode = XulDataNode.obtainDataNode("product");
										productNode.appendChild("id", "");
										productNode.appendChild("name", child.getChildNodeValue("nns_product_name"));
										// Amounts are in hundredths: nns_money "2500" becomes 25.0
										// before being put into the PURCHASEPROVIDER_PRICE format;
										// a missing or bad value leaves 0.
										float price = 0;
										try {
											price = Float.parseFloat(child.getChildNodeValue("nns_money"));
											price /= 100;
										} catch (Exception e) {

										}
										productNode.appendChild("price", String.format(AppStringHelper.getStringById(AppStringHelper.PURCHASEPROVIDER_PRICE), price));
										purchaseBill.appendChild(productNode);

										XulDataNode channel = XulDataNode.obtainDataNode("channel");
										channel.appendChild("channel_id", child.getChildNodeValue("nns_pay_channel_id"));
										channel.appendChild("mode_id", child.getChildNodeValue("nns_mode"));
										channel.appendChild("name", child.getChildNodeValue("nns_name"));
										purchaseBill.appendChild(channel);

										node.appendChild(purchaseBill);
										child = child.getNext();
									}

									ctx.deliverResult(callback, clause, node);
								} catch (Exception e) {
									XulLog.e(TAG, e);
									clause.setError(-1, AppStringHelper.getStringById(AppStringHelper.PURCHASEPROVIDER_PARSEUSERACOUNTLISTFAILED));
									ctx.deliverError(callback, clause);
								}
							} else {
								clause.setError(-1, AppStringHelper.getStringById(AppStringHelper.PURCHASEPROVIDER_GETUSERACOUNTLISTFAILED));
								ctx.deliverError(callback, clause);
							}
							return 0;
						}
					});
					return true;
				}
			};
		} else {

			// User products add renew and unsubscribe attributes and a use_state child, which
			// device products do not get.
			XulDataOperation getOeredBill = new XulDataOperation() {
				@Override
				public boolean exec(final XulDataCallback callback) throws XulDataException {
					XulHttpStack.XulHttpTask task = createApiHttpTask(ctx, "n219_a_1");

					task.get(new XulHttpStack.XulHttpResponseHandler() {
						@Override
						public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
							XulDataService.Clause clause = clauseInfo.getClause();
							if (response.code == 200 && response.data != null) {
								try {
									XulDataNode epg = XulDataNode.build(response.data);
									XulDataNode userProduct = epg.getChildNode("user_product");
									XulDataNode deviceProduct = epg.getChildNode("device_product");

									XulDataNode list = XulDataNode.obtainDataNode("list");
									if (userProduct != null) {
										XulDataNode userProductId = userProduct.getFirstChild();
										while (userProductId != null) {
											XulDataNode purchaseBill = XulDataNode.obtainDataNode("purchase_bill");
											purchaseBill.appendChild("id", userProductId.getChildNodeValue("product_id"));

											String timeStr = userProductId.getChildNodeValue("exp_begin_time");
											long timeNumber = DateTools.getTime("yyyy-MM-dd hh:mm:ss", timeStr);
											purchaseBill.appendChild("create_time", DateTools.formatTime("yyyy/MM/dd", timeNumber));

											timeStr = userProductId.getChildNodeValue("buy_time");
											timeNumber = DateTools.getTime("yyyy-MM-dd hh:mm:ss", timeStr);
											purchaseBill.appendChild("purchase_time", DateTools.formatTime("yyyy/MM/dd", timeNumber));

											timeStr = userProductId.getChildNodeValue("exp_end_time");
											timeNumber = DateTools.getTime("yyyy-MM-dd hh:mm:ss", timeStr);
											timeStr = DateTools.formatTime("yyyy/MM/dd", timeNumber);
											// When the parsed end time is zero or less,
											// finish_time is left empty instead of holding a
											// formatted date.
											if (timeNumber <= 0) {
												timeStr = "";
											}
											purchaseBill.appendChild("finish_time", timeStr);

											purchaseBill.appendChild("state", "");

											XulDataNode productNode = XulDataNode.obtainDataNode("product");
											productNode.appendChild("id", userProductId.getChildNodeValue("product_id"));
											productNode.appendChild("name", userProductId.getChildNodeValue("product_name"));
											float price = 0;
											try {
												price = Float.parseFloat(userProductId.getChildNodeValue("price"));
												price /= 100;
											} catch (Exception e) {

											}
											productNode.appendChild("price", String.format(AppStringHelper.getStringById(AppStringHelper.PURCHASEPROVIDER_PRICE), price));
											/// 是否自动续订
											String renew = userProductId.getChildNodeValue("renew");
											productNode.setAttribute("renew", renew);
											/// 是否支持退订
											String unsubscribe = userProductId.getChildNodeValue("unsubscribe");
											productNode.setAttribute("unsubscribe", unsubscribe);
											// "none" is set only when both renew and unsubscribe
											// are exactly "0".
											if("0".equals(renew) && "0".equals(unsubscribe))
												productNode.setAttribute("none", "0");

											purchaseBill.appendChild(productNode);

											XulDataNode channel = XulDataNode.obtainDataNode("channel");
											channel.appendChild("channel_id", "");
											channel.appendChild("mode_id", "");
											// timeNumber still holds the parsed exp_end_time at
											// this point, so the channel name carries the end
											// date.
											channel.appendChild("name", DateTools.formatTime("yyyy/MM/dd", timeNumber));
											purchaseBill.appendChild(channel);

											purchaseBill.appendChild("use_state", getUseState(userProductId));

											list.appendChild(purchaseBill);
											userProductId = userProductId.getNext();
										}
									}

									if (deviceProduct != null) {
										XulDataNode deviceProductId = deviceProduct.getFirstChild();
										while (deviceProductId != null) {
											XulDataNode purchaseBill = XulDataNode.obtainDataNode("purchase_bill");
											purchaseBill.appendChild("id", deviceProductId.getChildNodeValue("product_id"));

											String timeStr = deviceProductId.getChildNodeValue("exp_begin_time");
											long timeNumber = DateTools.getTime("yyyy-MM-dd hh:mm:ss", timeStr);
											purchaseBill.appendChild("create_time", DateTools.formatTime("yyyy/MM/dd", timeNumber));

											// For device products both create_time and
											// purchase_time are taken from exp_begin_time.
											timeStr = deviceProductId.getChildNodeValue("exp_begin_time");
											timeNumber = DateTools.getTime("yyyy-MM-dd hh:mm:ss", timeStr);
											purchaseBill.appendChild("purchase_time", DateTools.formatTime("yyyy/MM/dd", timeNumber));

											timeStr = deviceProductId.getChildNodeValue("exp_end_time");
											timeNumber = DateTools.getTime("yyyy-MM-dd hh:mm:ss", timeStr);
											purchaseBill.appendChild("finish_time", DateTools.formatTime("yyyy/MM/dd", timeNumber));

											purchaseBill.appendChild("state", "");

											XulDataNode productNode = XulDataNode.obtainDataNode("product");
											productNode.appendChild("id", deviceProductId.getChildNodeValue("product_id"));
											productNode.appendChild("name", deviceProductId.getChildNodeValue("product_name"));
											float price = 0;
											try {
												price = Float.parseFloat(deviceProductId.getChildNodeValue("price"));
												price /= 100;
											} catch (Exception e) {

											}
											productNode.appendChild("price", String.format(AppStringHelper.getStringById(AppStringHelper.PURCHASEPROVIDER_PRICE), price));
											purchaseBill.appendChild(productNode);

											XulDataNode channel = XulDataNode.obtainDataNode("channel");
											channel.appendChild("channel_id", "");
											channel.appendChild("mode_id", "");
											channel.appendChild("name", DateTools.formatTime("yyyy/MM/dd", timeNumber));
											purchaseBill.appendChild(channel);

											list.appendChild(purchaseBill);
											deviceProductId = deviceProductId.getNext();
										}
									}

									ctx.deliverResult(callback, clause, list);
								} catch (Exception e) {
									XulLog.e(TAG, e);
									clause.setError(-1, AppStringHelper.getStringById(AppStringHelper.PURCHASEPROVIDER_PARSEORDEREDLISTFAILED));
									ctx.deliverError(callback, clause);
								}
							} else {
								clause.setError(-1, AppStringHelper.getStringById(AppStringHelper.PURCHASEPROVIDER_GETORDEREDLISTFAILED));
								ctx.deliverError(callback, clause);
							}
							return 0;
						}
					});
					return true;
				}
			};

			return getOeredBill;
		}
	}

	/**
	 * Maps use_state "0" to "3" to their localized labels; any other value, null included, is
	 * returned unchanged.
	 */
	private String getUseState(XulDataNode userProductId) {
		String useState = userProductId.getChildNodeValue("use_state");

		if ("0".equals(useState)) {
			useState = AppStringHelper.getStringById(AppStringHelper.PURCHASEPROVIDER_USING);
		} else if ("1".equals(useState)) {
			useState = AppStringHelper.getStringById(AppStringHelper.PURCHASEPROVIDER_INEFFECTIVE);
		} else if ("2".equals(useState)) {
			useState = AppStringHelper.getStringById(AppStringHelper.PURCHASEPROVIDER_EXPIRED);
		} else if ("3".equals(useState)) {
			useState = AppStringHelper.getStringById(AppStringHelper.PURCHASEPROVIDER_LOCKED);
		}
		return useState;
	}

	/**
	 * Unpacks the composite product and channel ids and sends every order field as a query
	 * parameter, with price, total price and original price taken from the parsed product id. The
	 * result holds the pay order id, the total price and the state, sub_state and reason when
	 * present. The clause code is set to the HTTP status in every branch, so success carries 200.
	 */
	private XulDataOperation createPayOrder(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		XulDataOperation pay = new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final XulDataService.Clause clause = clauseInfo.getClause();
				String payChannelId = clauseInfo.getConditionValue("payChannelId");
				String payProductId = clauseInfo.getConditionValue("payProductId");

				String mediaId = clauseInfo.getConditionValue(DK_MEDIA_ID);
				String cpSourceId = clauseInfo.getConditionValue("cpSourceId");
				String cpId = clauseInfo.getConditionValue("cpId");

				final DataModelUtils.MediaId videoId = DataModelUtils.parseMediaId(mediaId);

				final DataModelUtils.ProductId productId = DataModelUtils.parseProductId(payProductId);
				final DataModelUtils.PayChannelId channelId = DataModelUtils.parsePayChannelId(payChannelId);
				XulHttpStack.XulHttpTask task = createApiHttpTask(ctx, "n60_a_1").addQuery("nns_partner_id", "CNTV_BUSSINESS_ID") //合作伙伴ID
						.addQuery("nns_channel_id", channelId.channelId) //支付渠道ID
						.addQuery("nns_mode_id", channelId.modeId) //计费方式ID
						.addQuery("nns_name", productId.name) //支付内容名称
						.addQuery("nns_from_id", "") //来源ID
						.addQuery("nns_rule_id", productId.ruleId) //规则ID
						.addQuery("nns_money", productId.originalPrice) //订单原价
						.addQuery("nns_currency_type", productId.priceUnit) //货币符号
						.addQuery("nns_order_type", "product_buy")
						.addQuery("nns_order_price", productId.price) //订单支付价格
						.addQuery("nns_order_total_price", productId.price) //订单总价格
						.addQuery("nns_product_num", productId.amount) //产品数量
						.addQuery("nns_product_price", productId.productOriginalPrice) //产品原价
						.addQuery("nns_product_id", productId.productId) //产品包ID
						.addQuery("nns_product_name", productId.name) //产品包名称
						.addQuery("nns_product_fee_id", productId.productFeeId) //计价ID
						.addQuery("nns_product_fee_name", productId.productFeeName) //计价名称
						.addQuery("nns_video_type", ("vod".equals(videoId.videoType) ? "0" : "1")) // "0":点播  "1":直播
						.addQuery("nns_price_unit", productId.timeUnitEn); //价格单位对应的英文标识

				// Same source rule as createPayOrderByWechat: with no cpSourceId the order names
				// the CMS video; otherwise it names the cp video.
				if (TextUtils.isEmpty(cpSourceId)) {
					task.addQuery("nns_from_type", "CMS");
					task.addQuery("nns_video_id", videoId.videoId);
				} else {
					// 点播或直播，cp点播
					task.addQuery("nns_from_type", "cp");
					task.addQuery("nns_cp_id", cpId);
					task.addQuery("nns_cp_video_id", cpSourceId);
					task.addQuery("nns_cp_video_media_id", "");
				}

				task.get(new XulHttpStack.XulHttpResponseHandler() {

					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						if (response.code == 200 && response.data != null) {
							try {
								XulDataNode result = XulDataNode.obtainDataNode("result");
								XulDataNode epg = XulDataNode.build(response.data);
								XulDataNode orderNode = epg.getChildNode("pay_order");

								XulDataNode buyOrder = epg.getChildNode("buy_order");//返回支付的产品信息
								XulDataNode resultNode = epg.getChildNode("result");
								// Called after the nodes are read; if it posts a token or arrears
								// message, the result is still delivered.
								checkUserState(epg);
								if (orderNode != null) {//订单号信息
									String id = orderNode.getChildNodeValue("id");
									result.appendChild("id", id);
								}

								if (buyOrder != null) {//价格信息
									String price = buyOrder.getChildNodeValue("order_total_price");
									result.appendChild("price", price);
								}

								if (resultNode != null) {
									result.appendChild("state", resultNode.getChildNodeValue("state", ""));
									result.appendChild("sub_state", resultNode.getChildNodeValue("sub_state", ""));
									result.appendChild("reason", resultNode.getChildNodeValue("reason", ""));
								}
								clause.setError(response.code, "");
								ctx.deliverResult(callback, clause, result);
							} catch (Exception e) {
								XulLog.e(TAG, e);
								clause.setError(response.code, "");
								ctx.deliverError(callback, clause);
							}
						} else {
							clause.setError(response.code, "");
							ctx.deliverError(callback, clause);
						}
						return 0;
					}
				});
				return true;
			}
		};
		return pay;
	}

	/**
	 * Asks for a WeChat payment QR code for an existing order, with the order id used in the body
	 * and attach text. The clause code is set to the HTTP status first, so a non-200 response is
	 * delivered as an error with that code. The delivered node holds the trimmed "qrCodeUrl" and
	 * the state, sub_state and reason when present.
	 */
	private XulDataOperation requestWechatPayQrCode(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		XulDataOperation op = new XulDataOperation() {
			@Override
			public boolean exec(XulDataCallback callback) throws XulDataException {
				final XulDataService.Clause clause = clauseInfo.getClause();
				final String payChannelId = clauseInfo.getConditionValue("payChannelId");
				final String payProductId = clauseInfo.getConditionValue("payProductId");
				String orderId = clauseInfo.getConditionValue("orderId");
				final DataModelUtils.ProductId productId = DataModelUtils.parseProductId(payProductId);
				final DataModelUtils.PayChannelId channelId = DataModelUtils.parsePayChannelId(payChannelId);
				XulHttpStack.XulHttpTask task = createApiHttpTask(ctx, "n60_a_9")
						.addQuery("nns_order_id", orderId) //订单号ID
						.addQuery("nns_channel_id", channelId.channelId) //支付渠道ID
						.addQuery("nns_mode_id", channelId.modeId) //支付方式ID
						.addQuery("nns_body", "微信支付订单：" + orderId) //支付内容名称
						.addQuery("nns_attach", "微信支付订单：" + orderId) //支付内容
						.addQuery("nns_goods_tag", productId.productFeeName)
						.addQuery("nns_product_id", productId.productId);

				task.get(new XulHttpStack.XulHttpResponseHandler() {

					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						clause.setError(response.code);
						if (response.code == 200 && response.data != null) {
							try {
								XulDataNode result = XulDataNode.obtainDataNode("result");
								XulDataNode epg = XulDataNode.build(response.data);
								XulDataNode qrCodeUrlNode = epg.getChildNode("qrcode_url");
								XulDataNode resultNode = epg.getChildNode("result");
								checkUserState(epg);
								if (qrCodeUrlNode != null) {//二维码链接
									String url = qrCodeUrlNode.getValue();
									// The URL is trimmed only when the node has a value; a null
									// value is appended as it is.
									if (url != null) {
										url = url.trim();
									}
									result.appendChild("qrCodeUrl", url);
								}
								if (resultNode != null) {
									result.appendChild("state", resultNode.getChildNodeValue("state", ""));
									result.appendChild("sub_state", resultNode.getChildNodeValue("sub_state", ""));
									result.appendChild("reason", resultNode.getChildNodeValue("reason", ""));
								}
								ctx.deliverResult(callback, clause, result);
							} catch (Exception e) {
								e.printStackTrace();
								String errMsg = e.getLocalizedMessage();
								clause.setError(response.code, errMsg);
								ctx.deliverError(callback, clause);
							}
						} else {
							ctx.deliverError(callback, clause);
						}
						return 0;
					}
				});
				return true;
			}

		};
		return op;
	}

	/**
	 * Sends the order-state request for the given order id and delivers the query-failed error
	 * when the status is not 200 or the body is missing.
	 */
	private XulDataOperation queryOrderState(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		XulDataOperation op = new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final XulDataService.Clause clause = clauseInfo.getClause();

				String orderId = clauseInfo.getConditionValue("orderId");

				XulHttpStack.XulHttpTask task = createApiHttpTask(ctx, "n60_a_2")
						.addQuery("nns_order_id", orderId);

				task.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						if (response.code != 200 || response.data == null) {
							clause.setError(-1, AppStringHelper.getStringById(AppStringHelper.PURCHASEPROVIDER_QUERYPAYRESULTFAILED));
							ctx.deliverError(callback, clause);
						}
						return 0;
					}
				});
				return true;
			}
		};
		return op;
	}

	/**
	 * Clears the stop flag when the operation is built, so a stop request sent before this clause
	 * does not end the new loop. exec starts queryWetChatPayState; the outcome is sent as message
	 * events through notifyEvent, not through the callback.
	 */
	private XulDataOperation requestPurchasePayState(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		stopQueryingOrderState = false;
		XulDataOperation op = new XulDataOperation() {
			@Override
			public boolean exec(XulDataCallback callback) throws XulDataException {
				clauseInfo.getClause();
				String orderId = clauseInfo.getConditionValue("orderId");
				String payProductId = clauseInfo.getConditionValue("payProductId");
				queryWetChatPayState(ctx, orderId, payProductId);
				return true;
			}
		};
		return op;
	}

	/**
	 * Polls the payment status of one order. Each round, queryState sends a request wrapped by the
	 * barrier and its handler stores the status in payState; onOk then reads that status and
	 * either posts a final event or schedules the next round five seconds later. The loop ends on
	 * a final status, a stop request, a network loss, a change of orderId or the end of the
	 * polling window.
	 */
	public void queryWetChatPayState(final XulDataServiceContext ctx, final String orderId, final String productId) {
		// Storing the id here makes any loop still polling an earlier order stop at its next onOk.
		this.orderId = orderId;
		final long lastQueryTime = XulUtils.timestamp();
		final XulHttpTaskBarrier queryPayResult = new XulHttpTaskBarrier();
		final XulDataNode dataNode = XulDataNode.obtainDataNode("info");
		dataNode.appendChild("orderId", orderId);
		dataNode.appendChild("productId", productId);

		// Failed rounds need no handling here: the wrapped handler in queryState sets
		// response.code to 200 on every response.
		queryPayResult.onError(new Runnable() {

			@Override
			public void run() {

			}
		});
		queryPayResult.onOk(new Runnable() {

			@Override
			public void run() {
				// 仅在同一订单且未超过查询时限时继续轮询
				if ((PurchaseProvider.this.orderId.equals(orderId) && (XulUtils.timestamp() - lastQueryTime) <= TIME_QUERY_PURCHASE_RESULT * 1000L)) {
					XulLog.i(TAG, "stop querying order state?" + stopQueryingOrderState);
					if (stopQueryingOrderState) {
						return;
					} else {
						XulLog.i(TAG, "query pay result, onError, network connected?" + NetTools.isConnected());
						// A lost connection ends the loop with a network-failure event and no
						// retry.
						if (!NetTools.isConnected()) {
							notifyEvent(CommonMessage.EVENT_PURCHASE_FAILED_ON_NETWORK_DISCONNECTED, dataNode);
						} else {
							// payState is the status from the most recent parsed response; if that
							// round's parse failed, it still holds the previous value.
							dataNode.appendChild("code", payState);
							// "310002" posts EVENT_PURCHASE_FAILED and "310001" posts
							// EVENT_PURCHASE_SUCCESS; both end the loop, and any other status
							// schedules another query.
							if ("310002".equals(payState)) {
								notifyEvent(CommonMessage.EVENT_PURCHASE_FAILED, dataNode);
							} else if ("310001".equals(payState)) {
								notifyEvent(CommonMessage.EVENT_PURCHASE_SUCCESS, dataNode);
							} else {
								// The next round is posted to the main looper after
								// TIME_DELAY_QUERY_ORDER_STATE milliseconds and reuses the same
								// barrier, order and product ids.
								Handler handler = new Handler(Looper.getMainLooper());
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										queryState(ctx, orderId, productId, queryPayResult);
									}
								}, TIME_DELAY_QUERY_ORDER_STATE);
							}
						}
					}
				}
			}
		});
		// First round; later rounds come only from the delayed post in onOk.
		queryState(ctx, orderId, productId, queryPayResult);
	}

	/**
	 * Checks the stop flag before every request, so a stop set between rounds prevents the next
	 * request from being sent at all.
	 */
	private void queryState(XulDataServiceContext ctx, String orderId, String productId, XulHttpTaskBarrier queryPayResult) {
		if (stopQueryingOrderState) {
			XulLog.i(TAG, "stop querying order state!");
			return;
		}

		XulHttpStack.XulHttpTask task = createApiHttpTask(ctx, "n60_a_13")
				.addQuery("nns_business_id", orderId)
				.addQuery("nns_product_id", productId);
		task.get(queryPayResult.wrap(new XulHttpStack.XulHttpResponseHandler() {
			@Override
			public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
				// Overwritten on every response so that a failed request is still passed on as a
				// normal round and retried later.
				response.code = 200;
				try {
					XulDataNode epg = XulDataNode.build(response.data);
					XulDataNode data = epg.getChildNode("data");
					// A missing body or data node throws here; the exception is logged and
					// payState keeps its old value.
					payState = data.getChildNodeValue("status");
				} catch (Exception e) {
					XulLog.e(TAG, e);
				}
				return 0;
			}
		}));
	}

	// 海外预约购买
	private XulDataOperation applyOverseaPurchase(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		return new XulDataOperation() {
			@Override
			public boolean exec(XulDataCallback callback) throws XulDataException {
				String telPhone = clauseInfo.getConditionValue(DK_CELL_PHONE);
				String proID = clauseInfo.getConditionValue(DK_PRO_ID);
				String proName = clauseInfo.getConditionValue(DK_PRO_NAME);
				final XulDataService.Clause clause = clauseInfo.getClause();

				XulHttpStack.XulHttpTask task = createApiHttpTask(ctx, "n217_a_18")
						.addQuery("nns_phone", telPhone)
						.addQuery("nns_source_info", proID)
						.addQuery("nns_source_desc", proName);

				task.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						if (response.code == 200 && response.data != null) {
							try {
								XulDataNode epg = XulDataNode.build(response.data);
								XulDataNode state = epg.getChildNode("result", "state");
								XulDataNode subState = epg.getChildNode("result", "sub_state");
								XulDataNode dataNode = XulDataNode.obtainDataNode("result");

								String stateValueStr = state.getValue();
								String subStateValueStr = subState.getValue();

								dataNode.appendChild("code", "300000".equals(stateValueStr) && "300009".equals(subStateValueStr) ? "0" : "-1");
								dataNode.appendChild("msg", epg.getChildNode("result", "reason").getValue());
								ctx.deliverResult(callback, clause, dataNode);
							} catch (Exception e) {
								clause.setError(-1, AppStringHelper.getStringById(AppStringHelper.PURCHASEPROVIDER_PREORDERFAILED));
								ctx.deliverError(callback, clause);
							}
						} else {
							clause.setError(-1, AppStringHelper.getStringById(AppStringHelper.PURCHASEPROVIDER_PREORDERFAILED));
							ctx.deliverError(callback, clause);
						}
						return 0;
					}
				});
				return true;
			}
		};
	}

	/**
	 * Posts app-wide messages from result/state and result/sub_state and never changes the
	 * caller's flow. The checks run in order: sub_state "300205" posts EVENT_USER_ARREARAGE with
	 * that value whatever the state; then state "300000" posts nothing; then a sub_state listed in
	 * errorState posts EVENT_TOKEN_EXPIRED. Example: state "300001" with sub_state "300103" gives
	 * token-expired; state "300000" with the same sub_state gives nothing.
	 */
	private void checkUserState(XulDataNode epg) {
		if (epg != null) {
			XulDataNode state = epg.getChildNode("result", "state");
			XulDataNode subState = epg.getChildNode("result", "sub_state");
			// A null document or a missing state, state value or sub_state node posts nothing.
			if (state == null || state.getValue() == null || subState == null) {
				return;
			}
			String stateValueStr = state.getValue();
			String subStateValueStr = subState.getValue();
			XulLog.d(TAG, "checkUserState  state = " + stateValueStr + "   subState = " + subStateValueStr);
			if ("300205".equals(subStateValueStr)) {
				XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_USER_ARREARAGE).setData(subStateValueStr).post();
				return;
			}
			if ("300000".equals(stateValueStr)) {
				return;
			}
			if (containErrorState(subStateValueStr)) {
				XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_TOKEN_EXPIRED).post();
			}
		}
	}

	/**
	 * Linear scan of errorState; a null subState matches nothing, because each entry's
	 * equals(null) is false.
	 */
	private boolean containErrorState(String subState) {
		for (String state : errorState) {
			if (state.equals(subState)) {
				return true;
			}
		}
		return false;
	}

}
