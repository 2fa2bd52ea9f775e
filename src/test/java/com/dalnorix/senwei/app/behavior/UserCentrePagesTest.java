package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.provider.StartUpProvider;
import com.dalnorix.senwei.app.provider.StartUpProvider.StartUpState;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;

import java.lang.reflect.Field;
import java.util.Set;

import host.AppHost;
import stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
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
    private final AppHost host = new AppHost();
    private StubServer server;

    @Before
    public void logIn() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
        UiManager.openUiPage(LoginBehavior.PAGE_ID);
        assertTrue(host.runUntil(() -> isPage(LoginBehavior.PAGE_ID) && StartUpProvider.getCurrentState() == StartUpState.SUCCESS, 30000));
        host.text("username_label", "tester");
        host.text("password_label", "secret");
        host.action("btn_login", "click", "usr_cmd", "onLoginButtonClick", null);
        assertTrue(host.runUntil(() -> isPage("page_login_success"), 10000));
        closePages();
    }

    @After
    public void closePagesAndLogOut() {
        try {
            closePages();
            XulDataService.obtainDataService().invoke(TestProvider.DP_USERINFO, TestProvider.DF_LOGOUT).exec(new XulDataCallback());
            assertTrue(host.runUntil(() -> ProviderCacheManager.loadPersistentXulDataNode("user_info") == null, 10000));
        } finally {
            server.stop();
        }
    }

    private void closePages() {
        while (host.topActivity() != null) {
            host.topActivity().finish();
            host.step();
        }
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

        // The first poster gets the focus: its price tags are asked for; the server has none.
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
        assertTrue(host.runUntil(() -> isPage("page_consume_record") && host.renderContext() != null
                && "none".equals(host.renderContext().findItemById("order_content_slider").getStyleString("display")), 10000));
    }

    @Test
    public void aVipProductIsPaidByQrCodeOnlyOnceTheBillingHasItPaid() throws Exception {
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
        vip.findItemById("payment_item").setBindingCtx(channel);
        host.action("payment_item", "click", "usr_cmd", "onPaymentClick", null);

        // The payment page shows the WeChat channel; choosing it makes the order and its QR code.
        assertTrue(host.runUntil(() -> isPage("page_payment") && host.renderContext() != null
                && "block".equals(host.renderContext().findItemById("layer_wechat_button").getStyleString("display")), 10000));
        host.action("layer_wechat_button", "focus", "usr_cmd", "focus_on_payment_button", null);
        XulView qrCode = host.renderContext().findItemById("image_qrcode");
        assertTrue(host.runUntil(() -> qrCode.getAttrString("img.0") != null && !qrCode.getAttrString("img.0").isEmpty(), 10000));
        String orderId = qrCode.getAttrString("img.0").replaceFirst(".*order=", "");
        assertTrue(host.renderContext().findItemById("label_order_title").getAttrString("text").endsWith(orderId));

        // Once the code is shown the page polls the pay state: unpaid, it stays and counts down.
        host.action("image_qrcode", "load", "usr_cmd", "onQrCodeImageLoadingFinished", null);
        XulView counter = host.renderContext().findItemById("label_time_counter");
        assertTrue(host.runUntil(() -> counter.getAttrString("text") != null, 3000));
        host.runUntil(() -> false, 2000);
        assertTrue(isPage("page_payment"));
        // The server names no expiry: the order waits the default hour.
        assertTrue(counter.getAttrString("text"), counter.getAttrString("text").matches("00:59:5\\d"));

        Field paid = StubServer.class.getDeclaredField("PAID");
        paid.setAccessible(true);
        try {
            StubServer.markPaid(orderId);
            assertTrue(host.runUntil(() -> binds("page_payment_result", "payment_result"), 10000));
            assertEquals("success", host.renderContext().getBindings().get("payment_result").getChildNodeValue("state"));
        } finally {
            ((Set<?>) paid.get(null)).remove(orderId);
        }
    }

    /** The page is on top, shows no loading dialog and has bound this binding. */
    private boolean binds(String pageId, String binding) {
        return isPage(pageId) && host.renderContext() != null && host.renderContext().getBindings().containsKey(binding);
    }

    private boolean isPage(String pageId) {
        return host.topActivity() != null && pageId.equals(host.topActivity().xulGetCurPageId());
    }
}
