/*
 * Drives the user-center purchase page: once rendering is ready it caches the views it toggles,
 * then on startup reads productIds from the behavior parameters and queries the product list,
 * binding the result as "products". When a product poster takes focus, two independent
 * asynchronous queries start. One fetches that product's discount rules and binds computed price
 * tags as "productsPriceTag". The other stores the product's payment channels in channelList. On
 * "openPaymentPage", if a product item carries the get_checked class, the focused price tag's
 * attributes are appended to channelList, or to a fresh node, and handed to the payment page.
 */
package com.dalnorix.senwei.app.behavior;

import android.os.Bundle;
import android.os.Handler;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.config.AppVersion;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.NetTools;
import com.dalnorix.senwei.app.widget.XulOverAllDialog;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

/*
 * 用户中心产品订购逻辑处理类
 */
public class UserOrderCenterBehavior extends BaseBehavior {
    /**
     * Key under which register() publishes the factory to XulBehaviorManager.
     */
    public static final String NAME = "UserOrderCenterBehavior";

    private String TAG = "UserOrderCenterBehavior";

    Handler handler;

    //获取资费信息
    private XulView productPagMassive;
    /**
     * Wrapper over the product_tag_massive view; hasCheckedProductTag iterates its items through
     * it.
     */
    private XulMassiveAreaWrapper mVideoListMassiveWrapper;

    // 没有查询到产品包
    private XulView noProductView;
    /**
     * Receives focus when no product can be shown.
     */
    private XulView recordView;
    private XulView categoryDescrebtionArea;
    private XulView buyVipOptionArea;
    /**
     * Filter for the product query; stays null when the behavior was opened without parameters.
     */
    private String productIds;
    /**
     * Last built product list, passed to the consume-record page; null until the product query
     * returns a non-empty root.
     */
    private XulDataNode productsData;
    /**
     * Root node of the last channel query, or null after an empty result; openPaymentPage appends
     * the selected tag's fields directly to this node.
     */
    private XulDataNode channelList;

    /**
     * Provider currency codes; buildProductList maps only these two to localized names, and other
     * codes get no currencyType children.
     */
    private final String CNY = "CNY";
    private final String USD = "USD";

    /**
     * Provider unit values; buildFeeInfo picks the time-unit label from these, and any other unit
     * leaves the label empty and adds no timeUnit child.
     */
    private final String DAY = "day";
    private final String YEAR = "year";
    private final String MONTH = "month";

    public UserOrderCenterBehavior(XulPresenter xulActivity) {
        super(xulActivity);
    }

    /**
     * Must run before a page naming this behavior is built; the factory creates a new instance for
     * each presenter.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(
            NAME,
            new XulBehaviorManager.IBehaviorFactory() {
                @Override
                public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                    return new UserOrderCenterBehavior(xulPresenter);
                }

                @Override
                public Class getBehaviorClass() {
                    return UserOrderCenterBehavior.class;
                }
            }
        );
    }

    @Override
    public void xulOnRenderIsReady() {
        // notifyNoProductList and showProductList dereference categoryDescrebtionArea and
        // buyVipOptionArea without null checks, so these ids must exist in the page.
        productPagMassive = _xulRenderContext.findItemById("product_tag_massive");
        mVideoListMassiveWrapper = XulMassiveAreaWrapper.fromXulView(productPagMassive);
        noProductView = _xulRenderContext.findItemById("no_product_tag");
        recordView = _xulRenderContext.findItemById("comsume_record_area_id");
        categoryDescrebtionArea = _xulRenderContext.findItemById("category_description_area");
        buyVipOptionArea = _xulRenderContext.findItemById("buy_vip_option_area");
        super.xulOnRenderIsReady();
    }

    @Override
    protected void appOnStartUp(boolean success) {
        // Parameters are read first because productIds is the filter for the product query.
        getBehaviorParams();
        getEnabledProductList(productIds);
    }

    /**
     * The command checks are separate ifs rather than an else-if chain, and every command still
     * reaches the base class afterwards.
     */
    @Override
    public void xulDoAction(final XulView source, String action, String type, String command, Object userData) {
        XulLog.i(TAG, "action:" + action + "command:" + command);
        if ("openConsumeRecord".equals(command)) {
            // The current page is finished before the record page opens; productsData can still be
            // null if the product query has not returned.
            finish();
            UiManager.openUiPage("page_consume_record", productsData);
        }
        // 右侧选择区域变化，显示该产品包的价格标签信息
        if ("productPosterFocused".equals(command)) {
            // Both queries are asynchronous. Until the channel callback arrives, channelList still
            // holds the result for the previously focused product.
            getPriceTagList(source);

            getPaymentChannelInfo(source);
        }
        // 选择标签后，点击进入支付页
        if ("openPaymentPage".equals(command)) {
            // 如果运营商渠道版本，则弹出提示框
            if (AppVersion.isOperatorMarketVersion()) {
                // Operator-market builds only show a localized notice, with the Chinese text as
                // fallback, and never open payment.
                XulOverAllDialog mDialog = new XulOverAllDialog(_presenter.xulGetContext(), App
                    .xulQueryLang("#lang/usercenter/operaterVersion", "请联系当地运营商进行产品订购"), "page_popup_click_dialog", false, null);
                mDialog.show();
            }
            else {
                // Payment opens only when at least one product item is marked get_checked; source
                // here is the price-tag view that openPaymentPage reads.
                if (hasCheckedProductTag()) {
                    openPaymentPage(channelList, source);
                }
            }
        }
        if ("findFocusArea".equals(command)) {
            // Uses the id of the focused view's parent to tell whether focus is still inside the
            // product list.
            String focusName = _xulRenderContext.getLayout().getFocus().getParent().getId();
            // Inside the list the item shows its current checked state. Outside it, source is
            // clicked first and then drawn as checked.
            if ("product_tag_massive".equals(focusName)) {
                if (source.hasClass("get_checked")) {
                    showNoFocusCheckedItem(source);
                }
                else {
                    showNoFocusUncheckedItem(source);
                }
            }
            else {
                XulPage.invokeAction(source, "click");
                showNoFocusCheckedItem(source);
            }
        }
        super.xulDoAction(source, action, type, command, userData);
    }

    /**
     * 获取该用户可以订购的产品列表
     */
    private void getEnabledProductList(String productIds) {
        // Every callback path below dismisses this loading view.
        showLoadingView();
        XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_NEWUSERCENTERPROVIDER)
            .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_PRODUCT)
            .where("productIds").is(productIds)
            .exec(new XulDataCallback() {
                @Override
                public void onResult(XulDataService.Clause clause, int result, XulDataNode root) {
                    dismissLoadingView();
                    // The root's first child starts the sibling chain that buildProductList walks.
                    if (root != null && root.getFirstChild() != null) {
                        showProductList();

                        XulDataNode itmeNode = root.getFirstChild();
                        productsData = buildProductList(itmeNode);
                        // showProductList has already run, so an empty list (no "i" siblings)
                        // hides the areas again; the empty list is still bound.
                        if (productsData.size() <= 0) {
                            notifyNoProductList();
                        }
                        refreshBinding("products", productsData);
                    }
                    else {
                        notifyNoProductList();
                    }
                }

                @Override
                public void onError(XulDataService.Clause clause, int errval) {
                    dismissLoadingView();
                    // A failed query is shown the same way as an empty one.
                    notifyNoProductList();
                }
            });
    }

    /**
     * 获取产品的可用价格标签
     */
    private void getPriceTagList(final String productId, final double price, final String unit,
                                 final String currencyType, final String currencyTypeEn,
                                 final String productFeeId, final String productFeeName,
                                 final String productName) {
        // Clears the previous product's tags right away, so stale tags are not shown while the
        // query runs.
        refreshBinding("productsPriceTag", XulDataNode.obtainDataNode("list"));
        XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_NEWUSERCENTERPROVIDER)
            .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_PRICETAG)
            .where("productId").is(productId)
            .exec(new XulDataCallback() {
                @Override
                public void onResult(XulDataService.Clause clause, int result, XulDataNode root) {
                    // Dismisses the loading view even though this method never shows one.
                    dismissLoadingView();
                    // A null root is treated as empty. The empty case is shown through the
                    // no_price_tag view, not through the product area.
                    XulDataNode iNode = root == null ? null : root.getChildNode("discount_list");
                    // At least one "i" entry under discount_list is required before any tag is
                    // built.
                    if (iNode == null || iNode.getChildNode("i") == null) {
                        XulLog.i(TAG, "iNode == null");
                        notifyNopriceList();
                    }
                    else {
                        hideNopriceTag();
                        // Receives the whole root, not iNode, because buildFeeInfo navigates to
                        // discount_list/i itself and reads product_id from the root; it also
                        // refreshes the binding.
                        XulDataNode feeinfo = buildFeeInfo(root, price, unit, currencyType, currencyTypeEn,
                            productFeeId, productFeeName, productName);
                        // An empty result means no entry had a discount_type/type_name, so every
                        // entry was skipped.
                        if (feeinfo.size() <= 0) {
                            notifyNopriceList();
                        }

                    }
                }

                @Override
                public void onError(XulDataService.Clause clause, int errval) {
                    XulLog.i(TAG, "getPriceTagList onError");
                    // When offline, an error dialog with this code is shown in addition to the
                    // empty price-tag state.
                    if (!NetTools.isConnected()) {
                        showSeriousErrorDialogSenWei("10010101");
                    }
                    dismissLoadingView();
                    notifyNopriceList();
                }
            });
    }

    private void getPaymentChannelInfo(XulView source) {

        XulView itemView = source.findItemById("product_poster_item");
        // Without a product_poster_item the query runs with an empty productId.
        String productId = "";
        if (itemView != null) {
            productId = itemView.getAttrString("id");
        }
        XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_NEWUSERCENTERPROVIDER)
            .where("productId").is(productId)
            .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_CHANNEL)
            .exec(new XulDataCallback() {
                @Override
                public void onResult(XulDataService.Clause clause, int result, XulDataNode root) {
                    // On an empty result channelList is cleared, so no earlier product's channels
                    // remain.
                    if (root == null || root.getFirstChild() == null) {
                        channelList = null;
                        dismissLoadingView();
                    }
                    else {
                        // Keeps the whole root, which openPaymentPage later extends and passes to
                        // the payment page.
                        channelList = root;
                    }
                }

                @Override
                public void onError(XulDataService.Clause clause, int errval) {
                    dismissLoadingView();
                }
            });
    }

    /**
     * Walks every sibling after discount_list/i, whatever its name. Each one with a
     * discount_type/type_name becomes an "item" node, and the rest are skipped. Items of an
     * unrecognized type keep only the shared fields and get no newPrice, newPriceSend,
     * unitPriceSend or newUnitPrice.
     */
    private XulDataNode buildFeeInfo(XulDataNode iNode, double price, String unit, String currencyType,
                                     String currencyTypeEn, String productFeeId, String productFeeName,
                                     String productName) {
        XulDataNode feeInfo = XulDataNode.obtainDataNode("feeInfo");
        XulDataNode currentNode = iNode.getChildNode("discount_list", "i");
        // One product_id from the root is shared by every item.
        String productId = iNode.getChildNodeValue("product_id");

        //解析数据
        while (currentNode != null) {
            XulDataNode item = XulDataNode.obtainDataNode("item");
            XulDataNode DiscountType = currentNode.getChildNode("discount_type", "type_name");
            if (DiscountType != null) {
                String typeName = DiscountType.getValue();
                item.setAttribute("type", DiscountType.getValue());
                item.appendChild("productId", productId);
                item.appendChild("productName", productName);

                String ruleId = currentNode.getChildNodeValue("ruler_id");
                item.appendChild("id", ruleId);

                String ruleName = currentNode.getChildNodeValue("ruler_name_chn");
                item.appendChild("fee_name", ruleName);

                String need_purchased_times = currentNode.getChildNodeValue("need_purchased_times");
                // A missing or non-numeric purchase count counts as one period.
                int times = XulUtils.tryParseInt(need_purchased_times, 1);
                //单位时间
                String unittime = "";
                item.appendChild("timeUnitEn", unit);
                // For months the display suffix (ONEMONTH) differs from the timeUnit label
                // (MONTH); year and day use one string for both.
                if (MONTH.equals(unit)) {
                    unittime = getString(AppStringHelper.ID_USERCENTER_ONEMONTH);
                    item.appendChild("timeUnit", getString(AppStringHelper.ID_USERCENTER_MONTH));
                }
                else if (YEAR.equals(unit)) {
                    unittime = getString(AppStringHelper.ID_USERCENTER_YEAR);
                    item.appendChild("timeUnit", unittime);
                }
                else if (DAY.equals(unit)) {
                    unittime = getString(AppStringHelper.ID_USERCENTER_DAY);
                    item.appendChild("timeUnit", unittime);
                }
                // For example, times 3 with the day label gives "3" followed by that label.
                String newTime = String.valueOf(times) + unittime;//现时长显示
                item.appendChild("newTime", newTime);

                // 货币类型
                item.appendChild("currencyType", currencyType);
                item.appendChild("currencyTypeEn", currencyTypeEn);

                //支付传递参数
                item.appendChild("productFeeId", productFeeId);
                item.appendChild("productFeeName", productFeeName);
                // Undiscounted total: price 30 and times 3 give "90.00", while
                // productOriginalPrice is "30.00".
                item.appendChild("originalPrice", String.format("%.2f", times * price));
                item.appendChild("productOriginalPrice", String.format("%.2f", price));
                item.appendChild("originalTimes", String.valueOf(times));

                //折扣和优惠价格的钱和时间
                item.appendChild("newTimeSend", String.valueOf(times));
                // Prices are always sent per single unit period.
                item.appendChild("unitTimeSend", "1");
                String discount = currentNode.getChildNodeValue("discount");
                // If the discount value is missing or not a number it falls back to 1. For
                // "discount" that means no reduction; for the other two types it is read as an
                // amount of 1 fen (their amounts are in fen, 100 = 1 yuan).
                double discounttype = XulUtils.tryParseDouble(discount, 1);

                // Here the discount value is a multiplier. With price 30, times 3 and discount
                // 0.8, newPriceSend is 72.00, unitPriceSend 24.00, newPrice "/ 72.00" plus the
                // currency label, and newUnitPrice "1" + unit + " / 24.00" + currency.
                if ("discount".equals(typeName)) {
                    String newPrice = "/ " + String.format("%.2f", price * times * discounttype) + currencyType;
                    String productOriginalPrice = "1" + unittime + " " + "/" + " " + String.format("%.2f", price * discounttype) + currencyType;
                    item.appendChild("newPrice", newPrice);
                    item.appendChild("newPriceSend", String.format("%.2f", price * times * discounttype));
                    item.appendChild("unitPriceSend", String.format("%.2f", price * discounttype));
                    // A single period gets no per-unit label because it would repeat the total.
                    if (times == 1) {//单个没有
                        item.appendChild("newUnitPrice", "");
                    }
                    else {
                        item.appendChild("newUnitPrice", productOriginalPrice);
                    }
                }
                else if ("fixed_price".equals(typeName)) {
                    // For "fixed_price" the discount value is the total price for all periods, so
                    // the unit price is that total divided by times. With discount 8000 (fen) and
                    // times 3, unitPriceSend is 26.67 and newPriceSend 80.00.
                    discounttype /= 100;
                    String newPrice = String.format("%.2f", discounttype);
                    item.appendChild("unitPriceSend", String.format("%.2f", discounttype / times));
                    item.appendChild("newPriceSend", newPrice);
                    String productOriginalPrice = "1" + unittime + " " + "/" + " " + String.format("%.2f", discounttype / times) + currencyType;
                    item.appendChild("newPrice", "/" + newPrice + currencyType);

                    if (times == 1) {//单个没有
                        item.appendChild("newUnitPrice", "");
                    }
                    else {
                        item.appendChild("newUnitPrice", productOriginalPrice);
                    }

                }
                else if ("full_off".equals(typeName)) {
                    // For "full_off" the full_off value is a threshold and the discount value is
                    // an amount subtracted once the total reaches it. With price 30 and times 3
                    // the total is 90. With full 5000 and discount 1000 (fen) this gives 80.00, or
                    // 26.67 per unit. Below the threshold the undiscounted prices are kept.
                    String full_off = currentNode.getChildNodeValue("full_off");
                    double full = XulUtils.tryParseDouble(full_off, 1) / 100;
                    discounttype /= 100;
                    // The comparison uses the total rounded to two decimals, while the subtraction
                    // below uses the unrounded product.
                    double originalPriceTotal = XulUtils.tryParseDouble(String.format("%.2f", times * price), 1);
                    String newPrice = "";
                    String unitPrice = "";
                    if (originalPriceTotal >= full) {
                        newPrice = String.format("%.2f", times * price - discounttype);
                        unitPrice = String.format("%.2f", (times * price - discounttype) / times);
                    }
                    else {
                        newPrice = String.format("%.2f", times * price);
                        unitPrice = String.format("%.2f", price);
                    }

                    item.appendChild("newPrice", "/" + newPrice + currencyType);
                    item.appendChild("newPriceSend", newPrice);
                    item.appendChild("unitPriceSend", unitPrice);
                    if (times == 1) {//单个没有
                        item.appendChild("newUnitPrice", "");
                    }
                    else {
                        item.appendChild("newUnitPrice", unitPrice + currencyType);
                    }

                }
                // Added for every entry that has a type name, whether or not the type was
                // recognized.
                feeInfo.appendChild(item);
            }

            currentNode = currentNode.getNext();
        }
        // The binding is refreshed here, so callers only inspect the returned size.
        refreshBinding("productsPriceTag", feeInfo);
        return feeInfo;
    }

    /**
     * Hides the description and purchase areas, moves focus to the record area and reveals
     * no_product_tag. It re-renders only when removeClass reports that the class was present.
     */
    private void notifyNoProductList() {
        categoryDescrebtionArea.setStyle("display", "none");
        buyVipOptionArea.setStyle("display", "none");

        categoryDescrebtionArea.resetRender();
        buyVipOptionArea.resetRender();
        _xulRenderContext.getLayout().requestFocus(recordView);
        if (noProductView != null && noProductView.removeClass("hide")) {
            noProductView.resetRender();
        }
    }

    private void showProductList() {
        categoryDescrebtionArea.setStyle("display", "block");
        buyVipOptionArea.setStyle("display", "block");

        categoryDescrebtionArea.resetRender();
        buyVipOptionArea.resetRender();
    }

    /**
     * Both no_price_tag helpers re-render only when the hide class actually changes.
     */
    private void notifyNopriceList() {
        XulView noDatatag = xulGetRenderContext().findItemById("no_price_tag");
        if (noDatatag != null && noDatatag.removeClass("hide")) {
            noDatatag.resetRender();
        }
    }

    private void hideNopriceTag() {

        XulView noDatatag = xulGetRenderContext().findItemById("no_price_tag");
        if (noDatatag != null && noDatatag.addClass("hide")) {
            noDatatag.resetRender();
        }
    }

    /**
     * Copies the poster's text into product_tag_name under the parent_of_all ancestor, then shows
     * image layers 2 and 3 and centers the text. None of these lookups is null-checked.
     */
    private void showNoFocusCheckedItem(XulView source) {
        XulView product_poster_item = source.findItemById("product_poster_item");
        String name = product_poster_item.getAttrString("text");
        XulView product_tag_name = source.findParentById("parent_of_all").findItemById("product_tag_name");
        product_tag_name.setAttr("text", name);
        //选择时 透明底色框
        product_poster_item.setAttr("img.2.visible", "true");
        //勾选
        product_poster_item.setAttr("img.3.visible", "true");
        //选择标识
        product_poster_item.setStyle("font-align", "0.5,0.5");
        product_poster_item.setStyle("font-color", "B8FFFFFF");
    }

    /**
     * Reverses the checked look: hides image layers 2 and 3 and moves the text to 0.89,0.89.
     */
    private void showNoFocusUncheckedItem(XulView source) {
        XulView product_poster_item = source.findItemById("product_poster_item");
        //产品包选中勾选
        product_poster_item.setAttr("img.2.visible", "false");
        product_poster_item.setAttr("img.3.visible", "false");
        //产品包选择标识
        product_poster_item.setStyle("font-align", "0.89,0.89");
        product_poster_item.setStyle("font-color", "B8FFFFFF");
    }

    /**
     * Scans every item without stopping at the first match; only whether a match exists is
     * returned.
     */
    private boolean hasCheckedProductTag() {
        XulView item = null;
        for (int i = 0; i < mVideoListMassiveWrapper.itemNum(); i++) {
            if (mVideoListMassiveWrapper.getItemView(i).hasClass("get_checked")) {
                item = mVideoListMassiveWrapper.getItemView(i);
            }
        }
        return item != null;
    }

    //跳转到支付界面
    private void openPaymentPage(XulDataNode cl, XulView source) {
        // With no channel data, a fresh "extInfo" node still carries the tag fields to the payment
        // page.
        if (cl == null) {
            cl = XulDataNode.obtainDataNode("extInfo");
        }
        // Attribute names match the children buildFeeInfo writes for each item. The lookup has no
        // null check, so source must contain price_poster_item.
        XulView itemView = source.findItemById("price_poster_item");
        String productId = itemView.getAttrString("productId");
        String ruleId = itemView.getAttrString("id");
        String newPriceSend = itemView.getAttrString("newPriceSend");
        String newTimeSend = itemView.getAttrString("newTimeSend");
        String unitTimeSend = itemView.getAttrString("unitTimeSend");
        String unitPriceSend = itemView.getAttrString("unitPriceSend");
        String timeUnit = itemView.getAttrString("timeUnit");
        String timeUnitEn = itemView.getAttrString("timeUnitEn");
        String feeName = itemView.getAttrString("fee_name");
        String currencyType = itemView.getAttrString("currencyType");
        String currencyTypeEn = itemView.getAttrString("currencyTypeEn");
        String productFeeId = itemView.getAttrString("productFeeId");
        String productFeeName = itemView.getAttrString("productFeeName");
        String productName = itemView.getAttrString("productName");
        String originalPrice = itemView.getAttrString("originalPrice");

        String originalTimes = itemView.getAttrString("originalTimes");
        String productOriginalPrice = itemView.getAttrString("productOriginalPrice");


        // Renames on the way out: the "...Send" values lose that suffix, id becomes ruleId and
        // fee_name becomes feeName; the other fields keep their names.
        cl.appendChild("newPrice", newPriceSend);
        cl.appendChild("newTime", newTimeSend);
        cl.appendChild("unitTime", unitTimeSend);
        cl.appendChild("unitPrice", unitPriceSend);
        cl.appendChild("productId", productId);
        cl.appendChild("ruleId", ruleId);
        cl.appendChild("timeUnit", timeUnit);
        cl.appendChild("timeUnitEn", timeUnitEn);
        cl.appendChild("feeName", feeName);
        cl.appendChild("currencyType", currencyType);
        cl.appendChild("currencyTypeEn", currencyTypeEn);
        cl.appendChild("productFeeId", productFeeId);
        cl.appendChild("productFeeName", productFeeName);
        cl.appendChild("productName", productName);
        cl.appendChild("originalPrice", originalPrice);
        cl.appendChild("productOriginalPrice", productOriginalPrice);
        cl.appendChild("originalTimes", originalTimes);

        UiManager.openUiPage("page_payment", cl);
    }

    /**
     * Focus handler: reads the product poster's attributes, converts the price to yuan and
     * delegates to the query overload.
     */
    private void getPriceTagList(XulView source) {
        XulView itemView = source.findItemById("product_poster_item");
        String productId = itemView.getAttrString("id");
        String productName = itemView.getAttrString("text");
        String currencyType = itemView.getAttrString("currencyType");
        String currencyTypeEn = itemView.getAttrString("currencyTypeEn");
        String productFeeId = itemView.getAttrString("productFeeId");
        String productFeeName = itemView.getAttrString("productFeeName");

        // The price is in fen (100 = 1 yuan); a missing or non-numeric one is taken as 1 fen.
        double price = XulUtils.tryParseDouble(itemView.getAttrString("price"), 1) / 100;
        String unit = itemView.getAttrString("unit");
        getPriceTagList(productId, price, unit, currencyType, currencyTypeEn,
            productFeeId, productFeeName, productName);
    }

    //添加数据
    private XulDataNode buildProductList(XulDataNode itmeNode) {
        XulDataNode products = XulDataNode.obtainDataNode("productList");
        while (itmeNode != null) {
            if ("i".equals(itmeNode.getName())) {
                XulDataNode product = XulDataNode.obtainDataNode("product");
                String id = itmeNode.getChildNodeValue("product_id");
                String name = itmeNode.getChildNodeValue("product_name");
                String productFeeId = itmeNode.getChildNodeValue("product_fee_id");
                String productFeeName = itmeNode.getChildNodeValue("product_fee_name");
                String currencyType = itmeNode.getChildNodeValue("currency_type");
                String poster_v = itmeNode.getChildNodeValue("image_v");
                String poster_s = itmeNode.getChildNodeValue("image_s");
                String poster_h = itmeNode.getChildNodeValue("image_h");
                String price = itmeNode.getChildNodeValue("price");
                String amount = itmeNode.getChildNodeValue("amount");
                String unit = itmeNode.getChildNodeValue("unit");
                product.appendChild("id", id);
                product.appendChild("name", name);
                product.appendChild("productFeeId", productFeeId);
                product.appendChild("productFeeName", productFeeName);
                // 处理翻译
                if (CNY.equals(currencyType)) {
                    product.appendChild("currencyTypeEn", currencyType);
                    product.appendChild("currencyType", getString(AppStringHelper.ID_USERCENTER_YUAN));
                }
                else if (USD.equals(currencyType)) {
                    product.appendChild("currencyTypeEn", currencyType);
                    product.appendChild("currencyType", getString(AppStringHelper.ID_USERCENTER_DOLLAR));
                }
                product.appendChild("posterImgV", poster_v);
                product.appendChild("posterImgH", poster_h);
                product.appendChild("posterImgS", poster_s);
                product.appendChild("price", price);
                product.appendChild("productId", id);
                product.appendChild("amount", amount);
                product.appendChild("unit", unit);
                products.appendChild(product);
            }
            itmeNode = itmeNode.getNext();
        }
        return products;
    }

    /**
     * With no parameters productIds keeps its prior value, which is null on first start.
     */
    private void getBehaviorParams() {
        Bundle params = xulGetBehaviorParams();
        if (params != null) {
            productIds = params.getString("productIds");
        }
    }
}
