/*
 * Tests play history and favourites through three routes that all lead to UserPrivateDataProvider.
 * One is the data-service insert the detail page and player use, one is the content provider other
 * apps insert into, and one is the delete and clear actions on the list pages. A signed-in user's
 * records are sent to the server, and a record counts as synced once the device holds the server's
 * record id for it. The test object subscribes to the user-changed message, so signIn and signOut
 * can wait for their changes. @Before opens the history page and signs out any user left over.
 * @After undoes it all and removes the play-list entries of the test's history records.
 */
package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.provider.UserPrivateDataProvider;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Play history and favourites: kept on the device, synced with the server for the signed-in user,
 * listed, deleted and cleared on the history page (page_history) and the record list
 * (page_collection_list).
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryBehaviorTest {
    /**
     * The provider's type values for the two lists, shortened for the many calls below.
     */
    private static final String HISTORY = TestProvider.DKV_TYPE_HISTORY;
    private static final String FAVORITES = TestProvider.DKV_TYPE_FAVORITES;

    @Rule
    public final PageDriver app = new PageDriver();
    private final AppHost host = app.host;
    /**
     * Counts user-changed messages. signIn and signOut wait until it has passed the value they
     * read before their call.
     */
    private final AtomicInteger userChanges = new AtomicInteger();
    /** Keys of the play records this test made; each also leaves an entry in the play list. */
    private final List<String> played = new ArrayList<>();

    @XulSubscriber(tag = CommonMessage.EVENT_USER_CHANGED)
    public void onUserChanged(Object data) {
        userChanges.incrementAndGet();
    }

    @Before
    public void start() {
        // Registered first, so the sign-out below can already count its change.
        XulMessageCenter.getDefault().register(this);
        openHistoryPage();
        // A user left over from another test would own the lists, so the test starts as the guest.
        if (ProviderCacheManager.loadPersistentXulDataNode("user_info") != null) {
            signOut();
        }
    }

    @After
    public void stop() {
        app.closePages();
        signOut();
        // Only history keys are in played, because add records a key for that type alone.
        for (String key : played) {
            UserPrivateDataProvider.getCollectionByType(TestProvider.DKV_TYPE_PLAYLIST).deleteDataCache(key);
        }
        // Unregistered last, so that signOut above can still count its change.
        XulMessageCenter.getDefault().unregister(this);
    }

    @Test
    public void favouriteOfTheDetailPageIsListedKeptOnTheServerAndDeleted() {
        signIn("fanA");
        XulDataNode ext = XulDataNode.obtainDataNode("extInfo");
        ext.appendChild("mediaId", DataModelUtils.buildMediaId("v1001", "0"));
        ext.appendChild("categoryId", DataModelUtils.buildCategoryId("movie", "1001"));
        // The detail page takes the media and category ids as children of the extInfo node.
        UiManager.openUiPage("page_video_detail", ext);
        // Loaded: the favourite button shows its state and the loading dialog is gone.
        assertTrue(host.runUntil(() -> "page_video_detail".equals(host.topActivity().xulGetCurPageId())
                && app.page().findItemById("item_collect_btn").hasClass("collect_btn") && host.renderContext() != null, 20000));
        host.action("item_collect_btn", "click", "usr_cmd", "onCollectButtonClick", null);
        assertTrue(host.runUntil(() -> app.page().findItemById("item_collect_btn").hasClass("already_collect"), 5000));
        // The favourite reaches the server's list on its own, and the test only waits for it.
        assertTrue(host.runUntil(() -> names(server(FAVORITES)).equals(List.of("长河落日")), 5000));

        // Finishing the detail activity returns to the history page, which must then list the new
        // favourite.
        host.topActivity().finish();
        assertTrue(host.runUntil(() -> "page_history".equals(host.topActivity().xulGetCurPageId())
                && listed("play_collection_massive").equals(List.of("长河落日")), 5000));
        // Deletes the favourite through the list's dealDelete action. The test then waits for the
        // list and the server both to empty.
        host.action("play_collection_massive[1]", "dealDelete", "usr_cmd", "play_collection_massive", null);
        assertTrue(host.runUntil(() -> listed("play_collection_massive").isEmpty(), 5000));
        assertTrue(host.runUntil(() -> server(FAVORITES).getFirstChild() == null, 5000));
    }

    @Test
    public void contentProvidersFavouriteComesBackFromTheServerWithItsUrlAndData() {
        signIn("fanA");
        // A content-provider record for cp cpX, given in both the uri and the values, with the
        // poster url and cp_data that must come back unchanged.
        ContentValues values = new ContentValues();
        values.put("cp_video_id", "cpV1");
        values.put("create_time", 1L);
        values.put("name", "外部影片");
        values.put("last_position", 0L);
        values.put("duration", 0L);
        values.put("url", "http://img/cpV1.png");
        values.put("cp_id", "cpX");
        values.put("cp_data", "{\"k\":\"a\"}");
        Uri uri = Uri.parse("content://com.dalnorix.medialist/cpX/collection");
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
        // Inserting through the resolver is all it takes for the record to be sent to the server.
        assertTrue(host.runUntil(() -> synced(FAVORITES, "外部影片"), 5000));

        // Read back through the same uri, url and cp_data come out as they were inserted.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("http://img/cpV1.png", cursor.getString(cursor.getColumnIndexOrThrow("url")));
            assertEquals("{\"k\":\"a\"}", cursor.getString(cursor.getColumnIndexOrThrow("cp_data")));
        }
        // cp1 is the current cp of the server's cp list (asked for at start): its record syncs as the platform's own.
        values.put("cp_id", "cp1");
        // The values are reused, so only cp_id, the uri and the name differ from the first record.
        values.put("name", "本台影片");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.dalnorix.medialist/cp1/collection"), values);
        assertTrue(host.runUntil(() -> synced(FAVORITES, "本台影片"), 5000));
        assertEquals("0", server(FAVORITES).getFirstChild().getChildNode("arg_list").getChildNodeValue("platform_type"));
    }

    @Test
    public void listsFollowTheSignedInUser() {
        signIn("fanA");
        add(FAVORITES, "v1005", "星河彼岸");

        // Each user's favourites are kept apart on the device. fanB sees none of fanA's, and
        // fanA's come back after switching users again.
        signOut();
        signIn("fanB");
        assertEquals(List.of(), names(local(FAVORITES)));
        signOut();
        signIn("fanA");
        assertEquals(List.of("星河彼岸"), names(local(FAVORITES)));
    }

    @Test
    public void clearEmptiesOneListHereAndOnTheServer() {
        signIn("fanA");
        add(HISTORY, "v1001", "长河落日");
        add(HISTORY, "v2001", "青石巷");
        add(FAVORITES, "v1005", "星河彼岸");
        app.closePages();
        // The history page is reopened after the records are stored, and then waited on until its
        // play list shows both.
        openHistoryPage();
        assertTrue(host.runUntil(() -> listed("play_record_massive").size() == 2, 5000));

        host.action("item_clear_play_record_list", "dealClear", "usr_cmd", "item_clear_play_record_list", null);
        // Clear asks for confirmation first, and btn_ok on the dialog gives it.
        host.action("btn_ok", "click", "usr_cmd", "onSelectionButtonClick", null);
        assertTrue(host.runUntil(() -> listed("play_record_massive").isEmpty(), 5000));
        // With the list empty, the empty-area hint is shown with display block.
        assertEquals("block", app.page().findItemById("play_record_empty_area").getStyleString("display"));
        assertTrue(host.runUntil(() -> server(HISTORY).getFirstChild() == null, 5000));
        // Clearing history leaves favourites alone, both on the server and on the page.
        assertEquals(List.of("星河彼岸"), names(server(FAVORITES)));
        assertEquals(List.of("星河彼岸"), listed("play_collection_massive"));
    }

    @Test
    public void favouriteAddedWhileTheServerIsAwayIsSentWithTheNextChange() throws Exception {
        signIn("fanA");
        // With the server stopped, the favourite is stored on the device but gets no record id.
        app.stopServer();
        store(FAVORITES, "v1005", "星河彼岸");
        // Lets the failed send finish before the checks.
        settle();
        assertEquals(List.of("星河彼岸"), names(local(FAVORITES)));
        assertFalse(synced(FAVORITES, "星河彼岸"));

        app.startServer(null);
        store(FAVORITES, "v1003", "开心一家人");
        // The server back up, the next store sends both favourites, so the server then holds two.
        assertTrue(host.runUntil(() -> server(FAVORITES).size() == 2, 5000));
    }

    @Test
    public void collectionListPagesFromHistoryToFavouritesAndMenuDeletes() {
        // fanC keeps this test's records apart from the other tests' users.
        signIn("fanC");
        add(HISTORY, "v2001", "青石巷");
        add(FAVORITES, "v1005", "星河彼岸");
        app.closePages();
        UiManager.openUiPage("page_collection_list");
        // The collection list opens on history, showing one record and a total of 1.
        assertTrue(host.runUntil(() -> host.topActivity() != null && listed("area_massive_video_list").equals(List.of("青石巷")), 30000));
        assertEquals("1", app.page().findItemById("label_total_video_number").getAttrString("text"));
        // Played again while the list is open, the record reloads the list more than once (its change, the sync's); it still counts once.
        store(HISTORY, "v2001", "青石巷");
        // Runs for three seconds, so every reload the replay causes has happened before the count
        // is read.
        host.runUntil(() -> false, 3000);
        assertEquals("1", app.page().findItemById("label_total_video_number").getAttrString("text"));

        // The page button moves the list from history to favourites.
        host.action("slider_change_page_button", "click", "usr_cmd", "change_page_button_click", null);
        assertTrue(host.runUntil(() -> listed("area_massive_video_list").equals(List.of("星河彼岸")), 5000));
        assertEquals("我的收藏", app.page().findItemById("label_page_title").getAttrString("text"));

        // The poster a layout builds from the item carries its id and takes the focus.
        XulView poster = XulMassiveAreaWrapper.fromXulView(app.page().findItemById("area_massive_video_list")).getItemView(0);
        poster.setAttr("id", poster.getDataString("id"));
        poster.addClass("class_poster");
        app.page().getLayout().requestFocus(poster);
        // MENU on the focused poster deletes that favourite. The user's history on the server is
        // left untouched.
        host.key("MENU");
        assertTrue(host.runUntil(() -> listed("area_massive_video_list").isEmpty(), 5000));
        assertEquals("block", app.page().findItemById("area_collect_records_empty_hint").getStyleString("display"));
        assertTrue(host.runUntil(() -> server(FAVORITES).getFirstChild() == null, 5000));
        assertEquals(List.of("青石巷"), names(server(HISTORY)));
    }

    private void openHistoryPage() {
        UiManager.openUiPage("page_history");
        // A display style on the empty-area view shows that the page's layout has loaded.
        assertTrue(host.runUntil(() -> host.topActivity() != null
                && app.page().findItemById("play_record_empty_area").getStyleString("display") != null, 30000));
    }

    /** Signs in as the login page does and waits until the user's lists have come from the server. */
    private void signIn(String user) {
        // The count is read before the login call, so both changes it causes are counted.
        int changes = userChanges.get();
        XulDataService.obtainDataService().invoke(TestProvider.DP_USERINFO, TestProvider.DF_LOGIN)
                .set(TestProvider.DK_USER_ID, user).set(TestProvider.DK_USER_PASS, "secret")
                .exec(new XulDataCallback());
        // Once at the login and once more with the user's details.
        assertTrue(host.runUntil(() -> userChanges.get() >= changes + 2, 10000));
        settle();
    }

    /** Signs out as the user centre does; the lists become the guest's. */
    private void signOut() {
        int changes = userChanges.get();
        XulDataService.obtainDataService().invoke(TestProvider.DP_USERINFO, TestProvider.DF_LOGOUT).exec(new XulDataCallback());
        // Logout is awaited as a single change.
        assertTrue(host.runUntil(() -> userChanges.get() > changes, 5000));
        settle();
    }

    /** Lets the replies of calls already made arrive. */
    private void settle() {
        // The condition is never true, so this runs the host for the full 500 ms.
        host.runUntil(() -> false, 500);
    }

    /** Stores it and waits until the server's list with it has come back. */
    private void add(String type, String videoId, String name) {
        store(type, videoId, name);
        // Returns only after the sync, so the caller sees the server's record id.
        assertTrue(host.runUntil(() -> synced(type, name), 5000));
        if (HISTORY.equals(type)) {
            // The key attribute of a history record is kept so that @After can delete its
            // play-list entry.
            played.add(find(type, name).getAttributeValue(UserPrivateDataProvider.ATTR_KEY));
        }
    }

    /** Stores a favourite as the detail page does, or a play record as the player does. */
    private static void store(String type, String videoId, String name) {
        // Favourites and history are stored from the same media node, and only history adds
        // DK_BREAK_POINT values.
        String mediaId = DataModelUtils.buildMediaId(videoId, "0");
        XulDataNode media = XulDataNode.obtainDataNode("media");
        media.appendChild("id", mediaId);
        media.appendChild("name", name);
        XulDataService.InsertClause insert = XulDataService.obtainDataService().insert(TestProvider.DP_USER_PRIVATE_DATA)
                .where(TestProvider.DK_TYPE).is(type).where("id").is(mediaId);
        if (HISTORY.equals(type)) {
            insert.set(TestProvider.DK_BREAK_POINT, "", "600", "5400", "hd");
        }
        // Sent with a plain callback; callers wait on synced or on the server's list instead.
        insert.set("cp_info", "0", "").value(media).exec(new XulDataCallback());
    }

    /** Whether the device keeps it with the record id the server gave it. */
    private static boolean synced(String type, String name) {
        XulDataNode item = find(type, name);
        // False when the item is missing or has no record id yet, so the method can be polled.
        return item != null && item.getChildNode(TestProvider.DK_RECORD_ID) != null;
    }

    private static XulDataNode find(String type, String name) {
        // Returns the first item whose name matches, or null when none does.
        for (XulDataNode item = local(type).getFirstChild(); item != null; item = item.getNext()) {
            if (name.equals(item.getChildNodeValue("name"))) {
                return item;
            }
        }
        return null;
    }

    /** The type's list kept on the device, of every cp. */
    private static XulDataNode local(String type) {
        XulDataNode list = XulDataNode.obtainDataNode("list");
        // Gathers the usable items into a fresh list node, so the helpers can walk them with
        // getFirstChild and getNext.
        for (XulDataNode item : UserPrivateDataProvider.getCollectionByType(type).getAllUsableData()) {
            list.appendChild(item);
        }
        return list;
    }

    /** The user's list of the type as the server keeps it. */
    private XulDataNode server(String type) {
        AtomicReference<XulDataNode> list = new AtomicReference<>();
        // Queries the server for the type, and the callback keeps the reply's l/il child.
        XulDataService.obtainDataService().query(TestProvider.DP_MEDIA_COLLECT).where(TestProvider.DK_TYPE).is(type)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        list.set(data.getChildNode("l", "il"));
                    }
                });
        // Fails the test after five seconds without a reply, rather than returning null.
        assertTrue(host.runUntil(() -> list.get() != null, 5000));
        return list.get();
    }

    private static List<String> names(XulDataNode list) {
        List<String> names = new ArrayList<>();
        // Names in the list's own order.
        for (XulDataNode item = list.getFirstChild(); item != null; item = item.getNext()) {
            names.add(item.getChildNodeValue("name"));
        }
        return names;
    }

    private List<String> listed(String massiveId) {
        // Reads the names from the massive area's data items, not from its views, in item order.
        XulMassiveAreaWrapper list = XulMassiveAreaWrapper.fromXulView(app.page().findItemById(massiveId));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.itemNum(); i++) {
            names.add(list.getItem(i).getChildNodeValue("name"));
        }
        return names;
    }

}
