/*
 * Shows a user's consumption history page by chaining two provider queries and merging their
 * results before binding. appOnStartUp calls getUserPayList, which turns the history reply into
 * userPayListInfo and then calls getEnabledProductList. That query fills productInfo and posts a
 * message to handler, whose handleMessage runs buildUserPayListInfo to attach each product's
 * horizontal poster to matching pay items and bind "userPayList". The userPayListInfo and
 * productInfo fields are shared across these callbacks and start as empty nodes created in
 * xulOnRenderIsReady. An empty or failed history reply instead hides the list views and shows the
 * no-data tag.
 */
package com.dalnorix.senwei.app.behavior;

import android.os.Handler;
import android.os.Message;

import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.HashMap;

public class UserConsumeRecordBehavior extends BaseBehavior {
    public static final String NAME = "UserConsumeRecordBehavior";
    /**
     * Lookup from product id to horizontal poster URL, cleared and refilled on every merge so
     * entries from an earlier product reply never carry over.
     */
    private HashMap<String, String> userConsumeItemMap = new HashMap<String, String>();
    private Handler handler;
    private XulDataNode userPayListInfo;
    private XulDataNode productInfo;
    private XulView payListTypeView;
    private XulView orderContentSlider;
    private XulView orderView;
    /**
     * Raw currency and channel codes from the provider, compared with equals() to choose localized
     * labels; codes matching none of them get no label.
     */
    private final String CNY = "CNY";
    private final String USD = "USD";
    private final String WEIXIN_PAY = "weixin_pay";
    private final String ALIPAY = "alipay";

    /**
     * Registers a factory under NAME so the framework can create one behavior per presenter; it
     * must run before any page that names this behavior is opened.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {

            @Override
            public XulUiBehavior createBehavior(XulPresenter xulActivity) {
                return new UserConsumeRecordBehavior(xulActivity);
            }

            @Override
            public Class getBehaviorClass() {
                return UserConsumeRecordBehavior.class;
            }
        });

    }

    public UserConsumeRecordBehavior(XulPresenter xulActivity) {
        super(xulActivity);
    }

    @Override
    public void xulOnRenderIsReady() {
        // Empty placeholder nodes let buildUserPayListInfo loop safely when a query never replaces
        // them: getFirstChild() is null, so both loops end at once.
        userPayListInfo = XulDataNode.obtainDataNode("userPayListInfo");
        productInfo = XulDataNode.obtainDataNode("productInfo");

        // These views are looked up here because notifyNoUserPayList uses them from the query
        // callbacks.
        payListTypeView = _xulRenderContext.findItemById("pay_list_type_id");
        orderContentSlider = _xulRenderContext.findItemById("order_content_slider");
        orderView = _xulRenderContext.findItemById("order_button");
        super.xulOnRenderIsReady();
    }

    @Override
    protected void appOnStartUp(boolean first) {
        getUserPayList();
        // merges product posters into the pay list once the product list has arrived
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                buildUserPayListInfo(userPayListInfo, productInfo);
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public void xulDoAction(XulView source, String resid, String cmd, final String param, Object tag) {
        XulLog.i("cly", "action:" + resid + "command:" + param);
        // The two param checks are independent ifs, and super.xulDoAction still runs after either
        // one.
        if ("openOrderCenterPage".equals(param)) {
            finish();
            UiManager.openUiPage("page_order_center");
        }
        if ("getFocus".equals(param)) {
            XulArrayList<XulView> items = _xulRenderContext.findItemsByClass("consume_record_history_item_area_class");
            // Assumes at least one history item with this class has been rendered; items.get(0) is
            // taken without a size check.
            _xulRenderContext.getLayout().requestFocus(items.get(0));
            XulLog.i("cailianyaun", "items:" + items + "items.get(0):" + items.get(0));
        }
        super.xulDoAction(source, resid, cmd, param, tag);
    }

    private void getUserPayList() {
        showLoadingView();
        XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_NEWUSERCENTERPROVIDER)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_HISTORY)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int status, XulDataNode data) {
                        dismissLoadingView();
                        // A null or childless reply returns before getEnabledProductList, so no
                        // merge runs and "userPayList" is never bound on this path.
                        if (data == null || data.getFirstChild() == null) {
                            notifyNoUserPayList();
                            XulLog.i("cly", "data.getChildNodeValu:", "data == null ");
                            return;
                        }
                        // If the reply lacks a "user_pay_list" child, userPayListInfo keeps its
                        // earlier value and the product query still runs.
                        XulDataNode userPayList = data.getChildNode("user_pay_list");
                        if (userPayList != null) {
                            XulDataNode item = userPayList.getFirstChild();
                            XulLog.i(TAG, "getUserPayList userPayList != null" + (item != null ? item.getName() : null));
                            userPayListInfo = buildUserPayList(item);

                            // An empty built list shows the no-data state but does not return, so
                            // the product query and the binding of the empty list still follow.
                            if (userPayListInfo.size() <= 0) {
                                notifyNoUserPayList();
                            }
                        }

                        // Starting the product query only from here keeps the order: the history
                        // list is always built before any merge message is posted.
                        getEnabledProductList();
                        XulLog.i("cly", "data.getChildNodeValu:", userPayListInfo);


                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errorCode) {
                        XulLog.i("cly", "data.getChildNodeValu:", "onError");
                        dismissLoadingView();
                        notifyNoUserPayList();
                    }
                });
    }

    private void getEnabledProductList() {
        XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_NEWUSERCENTERPROVIDER)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_PRODUCT)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int status, XulDataNode data) {
                        dismissLoadingView();
                        // With no product data no images are merged, but "userPayList" is still
                        // bound before the method returns.
                        if (data != null && data.getFirstChild() != null) {
                            XulDataNode item = data.getFirstChild();
                            productInfo = buildProductList(item);

                        } else {
                            // A message is still posted so the history list gets bound.
                            // productInfo keeps its earlier value, by default the empty
                            // placeholder.
                            handler.obtainMessage().sendToTarget();
                            return;
                        }
                        // Posting rather than calling buildUserPayListInfo directly moves the
                        // merge onto the handler's thread.
                        Message msg = handler.obtainMessage();
                        msg.sendToTarget();
                        XulLog.i("cly", "data.getChildNodeValue product:", data.getChildNodeValue("product"));
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errorCode) {
                        dismissLoadingView();
                        // A failed product query also triggers the merge, so history is shown
                        // without poster images rather than not at all.
                        handler.obtainMessage().sendToTarget();
                    }
                });
    }

    /**
     * Two passes. The first maps every product's productId to its posterImgH, and a later
     * duplicate id overwrites an earlier one. The second appends an "image" child to each pay
     * item. Example: product {productId "p1", posterImgH "h.jpg"} gives a pay item with productId
     * "p1" the child image "h.jpg". A pay item whose id has no match gets an image child whose
     * value is null. With an empty map no image children are added at all.
     */
    private void buildUserPayListInfo(XulDataNode userPayListInfo, XulDataNode productInfo) {
        if (userConsumeItemMap != null) {
            userConsumeItemMap.clear();
        }


        for (XulDataNode item = productInfo.getFirstChild(); item != null; item = item.getNext()) {
            String productId = item.getChildNodeValue("productId");
            String productImg = item.getChildNodeValue("posterImgH");
            userConsumeItemMap.put(productId, productImg);
        }


        for (XulDataNode userItem = userPayListInfo.getFirstChild(); userItem != null; userItem = userItem.getNext()) {
            String userProductId = userItem.getChildNodeValue("productId");
            if (userConsumeItemMap != null && userConsumeItemMap.size() > 0) {
                String productImg = userConsumeItemMap.get(userProductId);
                userItem.appendChild("image", productImg);
            }
        }
        refreshBinding("userPayList", userPayListInfo);
    }


    /**
     * Walks the sibling chain starting at the given node and converts only nodes named "i" into
     * "product" nodes with renamed keys. The id is stored as both "id" and "productId", and
     * buildUserPayListInfo keys on "productId". Currencies other than CNY and USD get neither
     * currency child.
     */
    private XulDataNode buildProductList(XulDataNode productDataNode) {
        XulDataNode productList = XulDataNode.obtainDataNode("productList");
        for (; productDataNode != null; productDataNode = productDataNode.getNext()) {
            if ("i".equals(productDataNode.getName())) {
                XulDataNode productInfo = XulDataNode.obtainDataNode("product");
                String productId = productDataNode.getChildNodeValue("product_id");
                String productName = productDataNode.getChildNodeValue("product_name");
                String productFeeId = productDataNode.getChildNodeValue("product_fee_id");
                String productFeeName = productDataNode.getChildNodeValue("product_fee_name");
                String currencyType = productDataNode.getChildNodeValue("currency_type");
                String poster_v = productDataNode.getChildNodeValue("image_v");
                String poster_s = productDataNode.getChildNodeValue("image_s");
                String poster_h = productDataNode.getChildNodeValue("image_h");
                String price = productDataNode.getChildNodeValue("price");
                String amount = productDataNode.getChildNodeValue("amount");
                String unit = productDataNode.getChildNodeValue("unit");

                productInfo.appendChild("id", productId);
                productInfo.appendChild("name", productName);
                productInfo.appendChild("productFeeId", productFeeId);
                productInfo.appendChild("productFeeName", productFeeName);
                if (CNY.equals(currencyType)) {
                    productInfo.appendChild("currencyTypeEn", currencyType);
                    productInfo.appendChild("currencyType", getString(AppStringHelper.ID_USERCENTER_YUAN));
                } else if (USD.equals(currencyType)) {
                    productInfo.appendChild("currencyTypeEn", currencyType);
                    productInfo.appendChild("currencyType", getString(AppStringHelper.ID_USERCENTER_DOLLAR));
                }
                productInfo.appendChild("posterImgV", poster_v);
                productInfo.appendChild("posterImgH", poster_h);
                productInfo.appendChild("posterImgS", poster_s);
                productInfo.appendChild("price", price);
                productInfo.appendChild("productId", productId);
                productInfo.appendChild("amount", amount);
                productInfo.appendChild("unit", unit);
                productList.appendChild(productInfo);
            }
        }


        return productList;
    }

    /**
     * Hides the pay type header and the order slider, calling resetRender so the new display style
     * takes effect. Focus moves to the order button so it does not stay on a hidden view. The
     * no-data tag is shown by removing its "hide" class, and it is re-rendered only when
     * removeClass reports that the class was actually removed.
     */
    private void notifyNoUserPayList() {
        payListTypeView.setStyle("display", "none");
        orderContentSlider.setStyle("display", "none");
        payListTypeView.resetRender();
        orderContentSlider.resetRender();

        _xulRenderContext.getLayout().requestFocus(orderView);


        XulView noDataView = xulGetRenderContext().findItemById("no_user_pay_info_tag");
        if (noDataView != null) {
            if (noDataView.removeClass("hide")) {
                noDataView.resetRender();
            }
        }
    }


    /**
     * Converts each sibling named "i" into a "userPayInfo" node with name, dates, product id,
     * payment method, money and pay mode. Nodes with other names are skipped, and an empty chain
     * yields an empty "userPayList".
     */
    private XulDataNode buildUserPayList(XulDataNode item) {
        XulDataNode usrAllPayList = XulDataNode.obtainDataNode("userPayList");
        for (; item != null; item = item.getNext()) {
            if ("i".equals(item.getName())) {
                XulLog.i(TAG, "getUserPayList while");
                XulDataNode userPayInfo = XulDataNode.obtainDataNode("userPayInfo");
                String name = item.getChildNodeValue("name");
                String channelId = item.getChildNodeValue("channel_id");
                XulDataNode product_info = item.getChildNode("product_info");
                if (product_info != null) {
                    // Only the first child under "product_info" is read. Dates, productId and the
                    // node itself are skipped entirely when "product_info" is absent.
                    XulDataNode productInfo = product_info.getFirstChild();
                    String productId = productInfo.getChildNodeValue("nns_product_id");
                    String startTime = productInfo.getChildNodeValue("nns_begin_date");
                    String endTime = productInfo.getChildNodeValue("nns_end_date");

                    // Keeps only the first 11 characters of the begin date, so a 19-character
                    // value is cut to its first 11. Null or shorter values are stored unchanged.
                    if (startTime != null && startTime.length() >= 11) {
                        startTime = startTime.substring(0, 11);
                        userPayInfo.appendChild("startTime", startTime);
                    } else {
                        userPayInfo.appendChild("startTime", startTime);
                    }

                    if (endTime != null && endTime.length() >= 11) {
                        endTime = endTime.substring(0, 11);
                        userPayInfo.appendChild("endTime", endTime);
                    } else {
                        userPayInfo.appendChild("endTime", endTime);
                    }
                    userPayInfo.appendChild("productId", productId);
                }
                // Channels other than the two known codes leave the item without a "payMethod"
                // child.
                if (WEIXIN_PAY.equals(channelId)) {
                    userPayInfo.appendChild("payMethod", getString(AppStringHelper.ID_USERCENTER_WEIXINPAY));
                } else if (ALIPAY.equals(channelId)) {
                    userPayInfo.appendChild("payMethod", getString(AppStringHelper.ID_USERCENTER_ALIPAY));
                }

                String currencyType = item.getChildNodeValue("currency_type");
                // Only USD records "currencyTypeEn". CNY is replaced by its label with no English
                // code, and an unknown code stays raw and becomes the money suffix as it is.
                if (CNY.equals(currencyType)) {
                    currencyType = getString(AppStringHelper.ID_USERCENTER_YUAN);
                } else if (USD.equals(currencyType)) {
                    userPayInfo.appendChild("currencyTypeEn", currencyType);
                    currencyType = getString(AppStringHelper.ID_USERCENTER_DOLLAR);
                }
                String payMode = item.getChildNodeValue("pay_mode");
                String money = item.getChildNodeValue("money");
                userPayInfo.appendChild("name", name);
                // Java string concatenation: money "30" with CNY becomes "30" followed by
                // getString(AppStringHelper.ID_USERCENTER_YUAN). A null money or currency becomes the text "null".
                userPayInfo.appendChild("money", money + currencyType);
                userPayInfo.appendChild("payMode", payMode);
                // Items are appended in reply order, which is the order the bound list shows them.
                usrAllPayList.appendChild(userPayInfo);
                XulLog.i(TAG, "getUserPayList name" + name);
            }
        }
        return usrAllPayList;
    }
}
