/*
 * Drives the system message page through the host of PageDriver. Each test first stores a message
 * list with MessageSystemHelper, then opens the page and waits for the count line to get text. It
 * then acts on views by id and checks both the screen and the persisted list. The first test moves
 * the main looper's clock so the message poll runs, follows the popup to the detail page and back,
 * and then posts the query again to show that nothing is repeated. The second test opens, deletes,
 * marks all and deletes all through confirm(), reading the stored states after each step.
 */
package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.helper.MessageSystemHelper;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.widget.XulCommonDialog;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.message.XulMessageCenter;

import java.time.Duration;

import host.AppHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The system messages: new ones from the server pop up on any page, the persisted list is read,
 * marked and deleted on the message page.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageSystemBehaviorTest {
    /**
     * The state values a stored message carries; states() joins them in list order, so READ +
     * UNREAD means a two-message list whose first message is read.
     */
    private static final String READ = MessageSystemHelper.VALUE_READED;
    private static final String UNREAD = MessageSystemHelper.VALUE_UNREAD;

    @Rule
    public final PageDriver app = new PageDriver();
    /**
     * Taken from the rule when the test object is built, so both names refer to one host for the
     * whole test.
     */
    private final AppHost host = app.host;

    @After
    public void closeAll() {
        // Pages close first, so none of them keeps taking messages. Removing the stored list and
        // the last poll time lets the next test start from only what it saves itself.
        app.closePages();
        ProviderCacheManager.removePersistentCache(MessageSystemHelper.LOCAL_SAVE_KEY);
        ProviderCacheManager.removePersistentCache(MessageSystemHelper.LAST_TIME);
    }

    @Test
    public void newMessagePopsUpOpensItsDetailAndIsKept() {
        // One unread message "a" is stored before the page opens, so the count starts at 1 and the
        // server's message brings it to 2.
        XulDataNode saved = XulDataNode.obtainDataNode(MessageSystemHelper.MSG_SYSTEM_BINDING_NAME);
        saved.appendChild(message("a", "甲"));
        MessageSystemHelper.persistentSaveMessage(saved);
        open();
        assertEquals("共计1条消息", title());

        // A minute on, the app's message poll asks the server; the next tick shows what it had.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Waits up to 10000 ms for a shown XulCommonDialog; its item_content then carries the
        // title of the server's message.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof XulCommonDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals("系统维护通知", host.renderContext().findItemById("item_content").getAttrString("text"));
        // Confirming the popup with onSelectionButtonClick opens the detail page of that message.
        host.action("btn_ok", "click", "usr_cmd", "onSelectionButtonClick", null);
        assertTrue(host.runUntil(() -> "page_message_detail".equals(host.topActivity().xulGetCurPageId()), 5000));
        XulDataNode detail = host.renderContext().getBindings().get("message_detail");
        assertEquals("系统维护通知", detail.getChildNodeValue("title"));
        assertEquals("本周六凌晨二点至四点进行系统维护，期间部分节目暂停播放。", detail.getChildNodeValue("content"));

        // Listed and kept once, newest first; a later poll asks only for what came after and shows nothing again.
        host.topActivity().finish();
        // Finishing the detail activity returns to the list page, which shows the count again with
        // the new message included.
        assertTrue(host.runUntil(() -> "page_message_system".equals(host.topActivity().xulGetCurPageId()), 5000));
        assertEquals("共计2条消息", title());
        // ids() joins the stored ids in order. "m1a" means the server's m1 was kept once, ahead of
        // the seeded "a".
        assertEquals("m1a", ids(ProviderCacheManager.loadPersistentXulDataNode(MessageSystemHelper.LOCAL_SAVE_KEY)));
        // The dialogs shown so far; the second poll must add none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Posting the query tag starts the poll without waiting for its timer.
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_MESSAGE_QUERY).post();
        // The condition is never true, so this just runs the host for 2000 ms while the poll and
        // its reply finish; the false result is ignored.
        host.runUntil(() -> false, 2000);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("m1a", ids(ProviderCacheManager.loadPersistentXulDataNode(MessageSystemHelper.LOCAL_SAVE_KEY)));
    }

    @Test
    public void listIsReadMarkedAndDeleted() {
        // Three unread messages stored as a, b, c; the stored order is what states() reads.
        XulDataNode list = XulDataNode.obtainDataNode(MessageSystemHelper.MSG_SYSTEM_BINDING_NAME);
        list.appendChild(message("a", "甲"));
        list.appendChild(message("b", "乙"));
        list.appendChild(message("c", "丙"));
        MessageSystemHelper.persistentSaveMessage(list);
        open();
        assertEquals("共计3条消息", title());

        // Opening one marks it read, on screen and in the store.
        XulView item = item("b", "乙");
        // item() gives the view the data a layout would bind. click_for_detail marks the message
        // read and opens its detail page.
        host.action(item.getId(), "user_cmd", "usr_cmd", "click_for_detail", null);
        // The view's state image changes at once. The store then reads unread, read, unread for a,
        // b, c.
        assertEquals(READ, item.findItemById("message_state").getAttrString("img.1"));
        assertEquals(UNREAD + READ + UNREAD, states());
        assertTrue(host.runUntil(() -> "page_message_detail".equals(host.topActivity().xulGetCurPageId()), 5000));
        assertEquals("乙", host.renderContext().getBindings().get("message_detail").getChildNodeValue("title"));
        host.topActivity().finish();
        assertTrue(host.runUntil(() -> "page_message_system".equals(host.topActivity().xulGetCurPageId()), 5000));

        // Deleting "a" leaves b (read) and c (unread), so the states read READ + UNREAD and the
        // count is 2.
        confirm("deleteMessage", item("a", "甲"));
        assertEquals(READ + UNREAD, states());
        assertEquals("共计2条消息", title());
        // With a null view, confirm() clicks the button named btn_mark_all_messages.
        confirm("mark_all_messages", null);
        assertEquals(READ + READ, states());
        confirm("delete_all_messages", null);
        // Deleting all removes the stored entry itself, so the load gives null rather than an
        // empty list.
        assertNull(ProviderCacheManager.loadPersistentXulDataNode(MessageSystemHelper.LOCAL_SAVE_KEY));
        assertEquals("block", host.renderContext().findItemById("area_no_message").getStyleString("display"));
    }

    private void open() {
        UiManager.openUiPage("page_message_system");
        // A non-empty count line is the sign that the page has read the stored list; 30000 ms
        // leaves time for startup.
        assertTrue(host.runUntil(() -> host.topActivity() != null
                && !host.renderContext().findItemById("item_vice_title").getAttrString("text").isEmpty(), 30000));
    }

    /** The count line, without the markup the renderer colours the number with. */
    private String title() {
        // Removes every tag, so a count line whose number is wrapped in markup compares as plain
        // text.
        return host.renderContext().findItemById("item_vice_title").getAttrString("text").replaceAll("<[^>]*>", "");
    }

    /**
     * Has the shape the page reads from the store: id, state UNREAD, and an arg_list with a name
     * and a content made of the name plus a fixed suffix, the same content that item() binds.
     */
    private static XulDataNode message(String id, String name) {
        XulDataNode message = XulDataNode.obtainDataNode("i");
        message.appendChild("id", id);
        message.appendChild("state", UNREAD);
        XulDataNode args = message.appendChild("arg_list");
        args.appendChild("name", name);
        args.appendChild("content", name + "的内容");
        return message;
    }

    /** The list item a layout builds for a message: its data (id, title, content) on the item, the clicked view inside it. */
    private XulView item(String id, String title) {
        // Binds one data node to the row message_row_<id> and to its inner view message_<id>.
        // Commands are sent from the inner view.
        XulArea row = (XulArea) host.renderContext().findItemById("message_row_" + id);
        XulDataNode data = XulDataNode.obtainDataNode("data");
        data.appendChild("id", id);
        data.appendChild("title", title);
        data.appendChild("content", title + "的内容");
        row.setBindingCtx(data);
        XulView view = row.findItemById("message_" + id);
        view.setBindingCtx(data);
        return view;
    }

    /** Sends the command, then confirms the dialog it asks. */
    private void confirm(String command, XulView view) {
        // With a view, the command is sent from that view's id; otherwise it comes from "btn_"
        // plus the command. host.step() then lets the confirmed action take effect before the test
        // checks.
        host.action(view == null ? "btn_" + command : view.getId(), "click", "usr_cmd", command, null);
        host.action("btn_ok", "click", "usr_cmd", "onSelectionButtonClick", null);
        host.step();
    }

    private static String ids(XulDataNode list) {
        StringBuilder ids = new StringBuilder();
        // Follows the sibling links from the first child, so an empty list gives an empty string.
        for (XulDataNode message = list.getFirstChild(); message != null; message = message.getNext()) {
            ids.append(message.getChildNodeValue("id"));
        }
        return ids.toString();
    }

    private static String states() {
        StringBuilder states = new StringBuilder();
        // Used only while a list is stored; it calls getFirstChild on the loaded node without a
        // null check.
        XulDataNode kept = ProviderCacheManager.loadPersistentXulDataNode(MessageSystemHelper.LOCAL_SAVE_KEY);
        for (XulDataNode message = kept.getFirstChild(); message != null; message = message.getNext()) {
            states.append(message.getChildNodeValue("state"));
        }
        return states.toString();
    }
}
