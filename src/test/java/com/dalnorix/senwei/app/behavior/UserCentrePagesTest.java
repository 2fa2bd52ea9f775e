/*
 * Drives the pages of a logged-in user through PageDriver. Before opens the login page, logs in
 * and closes pages; After closes pages and logs out, so every test starts logged in with nothing
 * on top. Tests open pages by id, wait through binds until the page is on top and has bound its
 * data, then drive views by setting binding contexts, attributes and classes and by dispatching
 * actions by view id. checkVipMonth is the shared way into paying for vip_month, markPaid is what
 * moves an order from unpaid to paid, and the CP test sets the static
 * PaymentBroadcastReceiver.cpHolder and clears it afterwards.
 */
package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.payment.PaymentBroadcastReceiver;
import com.dalnorix.senwei.app.payment.PaymentHelper;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        // The login page must be open before logIn; closing it afterwards leaves no page on top,
        // so each test's openUiPage starts from nothing.
        app.openLoginPage();
        app.logIn();
        app.closePages();
    }

    @After
    public void closePagesAndLogOut() {
        // Pages are closed before logging out so no page stays open after the session ends.
        app.closePages();
        app.logOut();
    }

    @Test
    public void userCentreShowsTheUserAndItsMenuAndThatNothingIsOrdered() {
        UiManager.openUiPage("page_user_center");
        // selections is the user menu's binding; its presence shows the page has loaded.
        assertTrue(host.runUntil(() -> binds("page_user_center", "selections"), 10000));
        XulView name = host.renderContext().findItemById("item_user_name");
        // The name text may arrive after the menu, so it is polled; endsWith allows text before
        // the user name.
        assertTrue(host.runUntil(() -> name.getAttrString("text") != null && name.getAttrString("text").endsWith("tester"), 5000));
        // The head image the server gave the user.
        assertTrue(host.renderContext().findItemById("item_avatar").getAttrString("img.0").endsWith("/img/user_s.png"));

        XulView noData = host.renderContext().findItemById("id-no-data");
        // hide is added by hand first, so the check below passes only once the ordered-products
        // action has removed it and the no-data view is shown.
        noData.addClass("hide");
        host.action("menu_ordered", "click", "action_ordered_products", "onClickCatory", null);
        assertTrue(host.runUntil(() -> !noData.hasClass("hide"), 10000));
    }

    @Test
    public void newUserCentreShowsTheUserAndItsMenu() {
        UiManager.openUiPage("page_new_user_center");
        assertTrue(host.runUntil(() -> binds("page_new_user_center", "selections"), 10000));
        XulView name = host.renderContext().findItemById("item_user_name");
        assertTrue(host.runUntil(() -> name.getAttrString("text") != null && name.getAttrString("text").endsWith("tester"), 5000));
    }

    @Test
    public void changePasswordFromTheUserMenuChangesItAndLogsInAgain() {
        UiManager.openUiPage("page_user_center");
        assertTrue(host.runUntil(() -> binds("page_user_center", "selections"), 10000));
        XulDataNode item = host.renderContext().getBindings().get("selections").getFirstChild();
        // Walks the menu items until the one whose action, or act if that is missing, is
        // m_open_change_password_page.
        while (!"m_open_change_password_page".equals(item.getChildNodeValueEx("action", "act"))) {
            item = item.getNext();
        }
        XulView entry = host.renderContext().findItemById("menu_change_password");
        // The menu view is bound to that item so doUiAction acts on the change-password entry.
        entry.setBindingCtx(item);
        app.act(entry, "click", "usr_cmd", "doUiAction");
        assertTrue(host.runUntil(() -> app.isPage("page_change_password") && host.renderContext() != null && host.renderContext().isReady(), 10000));

        // Each field gets its text and then a blur, so the page takes in the value; the new
        // password and its check are equal.
        for (String[] field : new String[][] {{"old_password", "secret"}, {"new_password", "secret2"}, {"check_password", "secret2"}}) {
            host.text(field[0], field[1]);
            host.action(field[0], "blur", "usr_cmd", "onEditBoxBlur", null);
        }
        host.action("btn_commit", "click", "usr_cmd", "onCommitButtonClick", null);
        // The success notice shows only once the login with the new password has been accepted.
        assertTrue(host.runUntil(() -> host.renderContext() != null && "page_popup_click_dialog".equals(host.renderContext().getPage().getId()), 10000));
        assertEquals("修改密码成功", host.renderContext().findItemById("item_showText").getAttrString("text"));
    }

    @Test
    public void orderCentreGoesFromAProductsPriceTagToPaymentAndItsConsumeRecordShowsThatNothingWasPaid() {
        UiManager.openUiPage("page_order_center");
        assertTrue(host.runUntil(() -> binds("page_order_center", "products"), 10000));
        XulDataNode products = host.renderContext().getBindings().get("products");
        // The order centre lists vip_month first and the yearly product last.
        assertEquals("vip_month", products.getFirstChild().getChildNodeValue("id"));
        assertEquals("包年会员", products.getLastChild().getChildNodeValue("name"));

        // The first poster gets the focus (its item carries the product's fields, its name as text): its price tags come.
        XulView posterItem = host.renderContext().findItemById("product_0").findItemById("product_poster_item");
        // Every field of the first product is copied onto the poster item as an attribute, field
        // name to value, and its name set as text, before the focus action is sent.
        for (XulDataNode field = products.getFirstChild().getFirstChild(); field != null; field = field.getNext()) {
            posterItem.setAttr(field.getName(), field.getValue());
        }
        posterItem.setAttr("text", "包月会员");
        host.action("product_0", "focus", "usr_cmd", "productPosterFocused", null);
        // The focus action must bind exactly two price tags for the product.
        assertTrue(host.runUntil(() -> host.renderContext().getBindings().get("productsPriceTag").size() == 2, 10000));

        // The user checks the three-month tag (its item carries the tag's fields) and goes on to pay.
        XulDataNode tag = host.renderContext().getBindings().get("productsPriceTag").getLastChild();
        XulMassiveAreaWrapper tags = XulMassiveAreaWrapper.fromXulView(host.renderContext().findItemById("product_tag_massive"));
        tags.addItem(tag);
        tags.getItemView(0).addClass("get_checked");
        XulView tagItem = host.renderContext().findItemById("tag_0").findItemById("price_poster_item");
        for (XulDataNode field = tag.getFirstChild(); field != null; field = field.getNext()) {
            tagItem.setAttr(field.getName(), field.getValue());
        }
        host.action("tag_0", "click", "usr_cmd", "openPaymentPage", null);
        assertTrue(host.runUntil(() -> app.isPage("page_payment") && host.renderContext() != null, 10000));
        host.action("layer_wechat_button", "focus", "usr_cmd", "focus_on_payment_button", null);
        // Three months at 13.50 yuan a month give the total: 3 x 13.50 = 40.50.
        assertTrue(host.runUntil(() -> host.renderContext().findItemById("label_product_title").getAttrString("text").startsWith("包月会员 3")
                && "40.50".equals(host.renderContext().findItemById("label_product_total_price").getAttrString("text")), 10000));
        assertEquals("13.50元/月", host.renderContext().findItemById("label_product_unit_price").getAttrString("text"));

        // products still holds the node bound by the first open, whose last child is vip_year.
        UiManager.openUiPage("page_order_center");
        assertTrue(host.runUntil(() -> binds("page_order_center", "products"), 10000));
        // vip_year's fixed price and two-year full-off come in fen, as its price: they show in yuan.
        posterItem = host.renderContext().findItemById("product_1").findItemById("product_poster_item");
        for (XulDataNode field = products.getLastChild().getFirstChild(); field != null; field = field.getNext()) {
            posterItem.setAttr(field.getName(), field.getValue());
        }
        host.action("product_1", "focus", "usr_cmd", "productPosterFocused", null);
        assertTrue(host.runUntil(() -> host.renderContext().getBindings().get("productsPriceTag").size() == 2, 10000));
        // Prices given in fen show in yuan with two decimals; a price of 12800 fen shows as
        // /128.00元.
        assertEquals("/128.00元", host.renderContext().getBindings().get("productsPriceTag").getFirstChild().getChildNodeValue("newPrice"));
        assertEquals("/250.00元", host.renderContext().getBindings().get("productsPriceTag").getLastChild().getChildNodeValue("newPrice"));
        host.action("comsume_record_area_id", "click", "usr_cmd", "openConsumeRecord", null);
        // No payment: the record list is hidden for the empty state.
        assertTrue(host.runUntil(() -> app.isPage("page_consume_record") && host.renderContext() != null
                && "none".equals(host.renderContext().findItemById("order_content_slider").getStyleString("display")), 10000));
    }

    @Test
    public void aVipProductIsPaidByQrCodeOnlyOnceTheBillingHasItPaid() {
        XulRenderContext vip = checkVipMonth();
        // The first pay channel is the QR code; the second is the billing channel.
        XulDataNode channel = vip.getBindings().get("payments").getFirstChild();
        assertEquals("扫码支付", channel.getChildNodeValue("name"));
        // Beside it the operator's (boss) channel.
        assertEquals("账单支付", channel.getNext().getChildNodeValue("name"));
        // The channel is bound to payment_item before the click, so onPaymentClick uses the QR
        // channel.
        vip.findItemById("payment_item").setBindingCtx(channel);
        host.action("payment_item", "click", "usr_cmd", "onPaymentClick", null);

        // The payment page shows the WeChat channel; choosing it makes the order and its QR code.
        assertTrue(host.runUntil(() -> app.isPage("page_payment") && host.renderContext() != null
                && "block".equals(host.renderContext().findItemById("layer_wechat_button").getStyleString("display")), 10000));
        host.action("layer_wechat_button", "focus", "usr_cmd", "focus_on_payment_button", null);
        XulView qrCode = host.renderContext().findItemById("image_qrcode");
        assertTrue(host.runUntil(() -> qrCode.getAttrString("img.0") != null && !qrCode.getAttrString("img.0").isEmpty(), 10000));
        // The order id is the part of the QR image source after order=; the greedy .* makes that
        // the last occurrence.
        String orderId = qrCode.getAttrString("img.0").replaceFirst(".*order=", "");
        assertTrue(host.renderContext().findItemById("label_order_title").getAttrString("text").endsWith(orderId));
        // It shows the product chosen in the list, with its price.
        assertEquals("包月会员 1月", host.renderContext().findItemById("label_product_title").getAttrString("text"));
        // For one month the total and the unit price are the same, 15.00.
        assertEquals("15.00", host.renderContext().findItemById("label_product_total_price").getAttrString("text"));
        assertEquals("15.00元/月", host.renderContext().findItemById("label_product_unit_price").getAttrString("text"));

        // Once the code is shown the page polls the pay state: unpaid, it stays and counts down.
        host.action("image_qrcode", "load", "usr_cmd", "onQrCodeImageLoadingFinished", null);
        XulView counter = host.renderContext().findItemById("label_time_counter");
        assertTrue(host.runUntil(() -> !counter.getAttrString("text").isEmpty(), 3000));
        // The never-true condition just lets two seconds of polling run; its result is ignored,
        // and the page must still be the payment page.
        host.runUntil(() -> false, 2000);
        assertTrue(app.isPage("page_payment"));
        // The server names no expiry: the order waits the default hour.
        assertTrue(counter.getAttrString("text"), counter.getAttrString("text").matches("00:59:5\\d"));

        app.markPaid(orderId);
        // After markPaid the result page binds payment_result with state success.
        assertTrue(host.runUntil(() -> binds("page_payment_result", "payment_result"), 10000));
        assertEquals("success", host.renderContext().getBindings().get("payment_result").getChildNodeValue("state"));
    }

    @Test
    public void bossPayEndsAsTheBillingAnswersTheOrder() {
        // A CP asked for the payment: it hears how it ended.
        PaymentBroadcastReceiver.cpHolder = new PaymentHelper("cp1", "s42", "com.example.cp", "vip_month", null);
        // First round expects pay_failed; markPaid at the end of that round makes the second round
        // expect pay_success.
        for (String state : new String[] {"pay_failed", "pay_success"}) {
            XulRenderContext vip = checkVipMonth();
            // The second channel, the billing one, is bound so the click leads to page_boss_pay.
            vip.findItemById("payment_item").setBindingCtx(vip.getBindings().get("payments").getFirstChild().getNext());
            host.action("payment_item", "click", "usr_cmd", "onPaymentClick", null);
            assertTrue(host.runUntil(() -> app.isPage("page_boss_pay") && host.renderContext() != null, 10000));
            host.action("btn_confirm", "click", "usr_cmd", "onConfirmPurchase", null);
            assertTrue(host.runUntil(() -> binds("pay_states", "payment_result")
                    && state.equals(host.renderContext().getBindings().get("payment_result").getChildNodeValue("pay_state")), 10000));
            // reduce keeps the last pay-result broadcast, so the second round reads its own result
            // rather than the first round's.
            Intent result = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .filter(sent -> "com.dalnorix.authorities.pay.result".equals(sent.getAction())).reduce((a, b) -> b).get();
            // state is -1 for pay_failed and 0 for pay_success; session_id is the s42 given to the
            // PaymentHelper.
            assertEquals(state.equals("pay_failed") ? "-1" : "0", result.getStringExtra("state"));
            assertEquals("s42", result.getStringExtra("session_id"));
            app.closePages();
            app.markPaid("vip_month");
        }
        PaymentBroadcastReceiver.cpHolder = null;
    }

    /** Opens the product list of vip_month and checks the product (its item carries the product's data): its pay channels show. */
    private XulRenderContext checkVipMonth() {
        // ext_info with productIds vip_month limits page_vip to that product.
        XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
        extInfo.appendChild("productIds", "vip_month");
        UiManager.openUiPage("page_vip", extInfo);
        assertTrue(host.runUntil(() -> binds("page_vip", "products"), 10000));
        XulRenderContext vip = host.renderContext();
        XulDataNode product = vip.getBindings().get("products").getFirstChild();
        assertEquals("包月会员", product.getChildNodeValue("name"));
        // The product item is bound, checked, given the product id and a focus action, then
        // focused through XulPage.invokeAction; the returned context is where callers read
        // payments.
        XulView item = ((XulArea) vip.findItemById("area_products")).findItemById("product_item");
        item.setBindingCtx(product);
        item.addClass("item_checked");
        item.setAttr("id", product.getChildNodeValue("id"));
        item.setAction("focus", "usr_cmd", "refreshPayments", null);
        XulPage.invokeAction(item, "focus");
        return vip;
    }

    /** The page is on top, shows no loading dialog and has bound this binding. */
    private boolean binds(String pageId, String binding) {
        // renderContext is null-checked before its bindings are read, since it can be null while
        // the page loads.
        return app.isPage(pageId) && host.renderContext() != null && host.renderContext().getBindings().containsKey(binding);
    }
}
