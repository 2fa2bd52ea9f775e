package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The pages of a logged-in user: the user centre, the order centre with its consume record, and
 * buying a VIP product by QR code, against the server stand-in (whose billing answers unpaid until
 * a test marks an order paid).
 */
@RunWith(RobolectricTestRunner.class)
public class UserCentrePagesTest {
    @Rule
    public final PageDriver app = new PageDriver();
    private final AppHost host = app.host;

    @Before
    public void logIn() {
        app.openLoginPage();
        app.logIn();
        app.closePages();
    }

    @After
    public void closePagesAndLogOut() {
        app.closePages();
        app.logOut();
    }

    @Test
    public void userCentreShowsTheUserAndItsMenuAndThatNothingIsOrdered() {
        UiManager.openUiPage("page_user_center");
        assertTrue(host.runUntil(() -> binds("page_user_center", "selections"), 10000));
        XulView name = host.renderContext().findItemById("item_user_name");
        assertTrue(host.runUntil(() -> name.getAttrString("text") != null && name.getAttrString("text").endsWith("tester"), 5000));

        XulView noData = host.renderContext().findItemById("id-no-data");
        noData.addClass("hide");
        host.action("menu_ordered", "click", "action_ordered_products", "onClickCatory", null);
        assertTrue(host.runUntil(() -> !noData.hasClass("hide"), 10000));
    }

    @Test
    public void orderCentreListsTheProductsAndItsConsumeRecordShowsThatNothingWasPaid() {
        UiManager.openUiPage("page_order_center");
        assertTrue(host.runUntil(() -> binds("page_order_center", "products"), 10000));
        XulDataNode products = host.renderContext().getBindings().get("products");
        assertEquals("vip_month", products.getFirstChild().getChildNodeValue("id"));
        assertEquals("包年会员", products.getLastChild().getChildNodeValue("name"));

        // The first poster gets the focus: its price tags are asked for. The renderer stand-in's poster
        // item gives its view id as the product's, which the server doesn't know: no tags.
        XulView poster = host.renderContext().findItemById("product_0");
        XulView posterItem = poster.findItemById("product_poster_item");
        posterItem.setAttr("id", "vip_month");
        posterItem.setAttr("text", "包月会员");
        posterItem.setAttr("price", "1500");
        XulView noPriceTag = host.renderContext().findItemById("no_price_tag");
        noPriceTag.addClass("hide");
        host.action("product_0", "focus", "usr_cmd", "productPosterFocused", null);
        assertTrue(host.runUntil(() -> !noPriceTag.hasClass("hide"), 10000));

        host.action("comsume_record_area_id", "click", "usr_cmd", "openConsumeRecord", null);
        // No payment: the record list is hidden for the empty state.
        assertTrue(host.runUntil(() -> app.isPage("page_consume_record") && host.renderContext() != null
                && "none".equals(host.renderContext().findItemById("order_content_slider").getStyleString("display")), 10000));
    }

    @Test
    public void aVipProductIsPaidByQrCodeOnlyOnceTheBillingHasItPaid() {
        XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
        extInfo.appendChild("productIds", "vip_month");
        UiManager.openUiPage("page_vip", extInfo);
        assertTrue(host.runUntil(() -> binds("page_vip", "products"), 10000));
        XulRenderContext vip = host.renderContext();
        XulDataNode product = vip.getBindings().get("products").getFirstChild();
        assertEquals("包月会员", product.getChildNodeValue("name"));

        // The user checks the product (its item carries the product's data) and its pay channels show.
        XulView item = ((XulArea) vip.findItemById("area_products")).findItemById("product_item");
        item.setBindingCtx(product);
        item.addClass("item_checked");
        item.setAttr("id", product.getChildNodeValue("id"));
        item.setAction("focus", "usr_cmd", "refreshPayments", null);
        XulPage.invokeAction(item, "focus");
        XulDataNode channel = vip.getBindings().get("payments").getFirstChild();
        assertEquals("扫码支付", channel.getChildNodeValue("name"));
        // Beside it the operator's (boss) channel.
        assertEquals("账单支付", channel.getNext().getChildNodeValue("name"));
        vip.findItemById("payment_item").setBindingCtx(channel);
        host.action("payment_item", "click", "usr_cmd", "onPaymentClick", null);

        // The payment page shows the WeChat channel; choosing it makes the order and its QR code.
        assertTrue(host.runUntil(() -> app.isPage("page_payment") && host.renderContext() != null
                && "block".equals(host.renderContext().findItemById("layer_wechat_button").getStyleString("display")), 10000));
        host.action("layer_wechat_button", "focus", "usr_cmd", "focus_on_payment_button", null);
        XulView qrCode = host.renderContext().findItemById("image_qrcode");
        assertTrue(host.runUntil(() -> qrCode.getAttrString("img.0") != null && !qrCode.getAttrString("img.0").isEmpty(), 10000));
        String orderId = qrCode.getAttrString("img.0").replaceFirst(".*order=", "");
        assertTrue(host.renderContext().findItemById("label_order_title").getAttrString("text").endsWith(orderId));

        // Once the code is shown the page polls the pay state: unpaid, it stays and counts down.
        host.action("image_qrcode", "load", "usr_cmd", "onQrCodeImageLoadingFinished", null);
        XulView counter = host.renderContext().findItemById("label_time_counter");
        assertTrue(host.runUntil(() -> !counter.getAttrString("text").isEmpty(), 3000));
        host.runUntil(() -> false, 2000);
        assertTrue(app.isPage("page_payment"));
        // The server names no expiry: the order waits the default hour.
        assertTrue(counter.getAttrString("text"), counter.getAttrString("text").matches("00:59:5\\d"));

        app.markPaid(orderId);
        assertTrue(host.runUntil(() -> binds("page_payment_result", "payment_result"), 10000));
        assertEquals("success", host.renderContext().getBindings().get("payment_result").getChildNodeValue("state"));
    }

    /** The page is on top, shows no loading dialog and has bound this binding. */
    private boolean binds(String pageId, String binding) {
        return app.isPage(pageId) && host.renderContext() != null && host.renderContext().getBindings().containsKey(binding);
    }
}
