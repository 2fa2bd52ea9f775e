package com.dalnorix.senwei.app.thirdprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A content provider's play history and favourites, kept by the app for it, through the
 * ContentResolver as the other app reaches them. The store is shared by every test in the JVM, so
 * each test uses its own video ids and removes what it added.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMediaProviderTest {
    /**
     * Every query built from BASE goes to cp_id cpMmp. Records of cpOther are reached only through
     * their own URIs.
     */
    private static final String BASE = "content://com.dalnorix.medialist/cpMmp/";

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void keepsTheHistoryAndFavouritesOfAContentProvider() {
        insert("play", "mmpV1", "Film one", 120L);
        insert("collection", "mmpV2", "Film two", 0L);

        try (Cursor history = resolver.query(Uri.parse(BASE + "play"), null, null, null, null)) {
            assertTrue(moveTo(history, "mmpV1"));
            assertEquals("Film one", history.getString(history.getColumnIndexOrThrow("name")));
            assertEquals(120L, history.getLong(history.getColumnIndexOrThrow("last_position")));
            // duration is the fixed 3600 that insert puts in, and the url is built from the video
            // id.
            assertEquals(3600L, history.getLong(history.getColumnIndexOrThrow("duration")));
            assertEquals("http://img/mmpV1.png", history.getString(history.getColumnIndexOrThrow("url")));
            assertEquals("cpMmp", history.getString(history.getColumnIndexOrThrow("cp_id")));
            assertEquals("{\"k\":1}", history.getString(history.getColumnIndexOrThrow("cp_data")));
            // type 0 and user_id u1 are insert's fixed values and come back as strings.
            assertEquals("0", history.getString(history.getColumnIndexOrThrow("type")));
            assertEquals("u1", history.getString(history.getColumnIndexOrThrow("user_id")));
        }
        assertEquals(List.of("mmpV2"), videoIds("collection", "mmpV"));

        // The delete names the video id twice, as the last path segment and as the selection.
        resolver.delete(Uri.parse(BASE + "play/mmpV1"), "mmpV1", null);
        resolver.delete(Uri.parse(BASE + "collection/mmpV2"), "mmpV2", null);
        assertEquals(List.of(), videoIds("play", "mmpV"));
        assertEquals(List.of(), videoIds("collection", "mmpV"));
    }

    @Test
    public void aContentProviderGetsOnlyItsOwnRecords() {
        // The same collection gets one record under each cp_id.
        insert("cpMmp", "collection", "mmpV6", "Film six", 0L);
        insert("cpOther", "collection", "mmpV7", "Film seven", 0L);
        try {
            assertEquals(List.of("mmpV6"), videoIds("collection", "mmpV"));
            // Asking cpMmp's URI for cpOther's video gives no cursor at all, not an empty one.
            assertNull(resolver.query(Uri.parse(BASE + "collection/mmpV7"), null, null, null, null));
        } finally {
            resolver.delete(Uri.parse(BASE + "collection/mmpV6"), "mmpV6", null);
            resolver.delete(Uri.parse("content://com.dalnorix.medialist/cpOther/collection/mmpV7"), "mmpV7", null);
        }
    }

    @Test
    public void twoContentProvidersKeepTheSameVideoIdEachOnItsOwn() {
        String other = "content://com.dalnorix.medialist/cpOther/";
        for (String type : new String[] {"play", "collection"}) {
            // The same video id is kept once under each cp_id. Removing cpOther's copy, first by
            // id and then with CLEAR_ALL, must leave cpMmp's Film eight in place for both types.
            insert("cpMmp", type, "mmpV8", "Film eight", 0L);
            insert("cpOther", type, "mmpV8", "Other eight", 0L);
            assertEquals(List.of("mmpV8"), videoIds(type, "mmpV"));
            resolver.delete(Uri.parse(other + type + "/mmpV8"), "mmpV8", null);
            assertEquals(List.of("mmpV8"), videoIds(type, "mmpV"));
            insert("cpOther", type, "mmpV8", "Other eight", 0L);
            // The copy is inserted again so that the CLEAR_ALL delete is checked as well as the
            // delete by id.
            resolver.delete(Uri.parse(other + type + "/all"), "CLEAR_ALL", null);
            try (Cursor mine = resolver.query(Uri.parse(BASE + type + "/mmpV8"), null, null, null, null)) {
                assertTrue(moveTo(mine, "mmpV8"));
                assertEquals("Film eight", mine.getString(mine.getColumnIndexOrThrow("name")));
            }
            resolver.delete(Uri.parse(BASE + type + "/mmpV8"), "mmpV8", null);
        }
    }

    @Test
    public void answersOneRecordByItsVideoId() {
        insert("play", "mmpV3", "Film three", 60L);
        try (Cursor one = resolver.query(Uri.parse(BASE + "play/mmpV3"), null, null, null, null)) {
            // A video-id URI answers exactly one row, the record with that id.
            assertEquals(1, one.getCount());
            assertTrue(moveTo(one, "mmpV3"));
            assertEquals(60L, one.getLong(one.getColumnIndexOrThrow("last_position")));
        } finally {
            resolver.delete(Uri.parse(BASE + "play/mmpV3"), "mmpV3", null);
        }
        // once deleted, the record is no longer answered
        assertNull(resolver.query(Uri.parse(BASE + "play/mmpV3"), null, null, null, null));
    }

    @Test
    public void takesAFavouriteWithoutPlayTimes() {
        // Only name, cp_video_id and cp_id are given, with no type, user_id or play times. The
        // insert still returns its URI, and the favourite is listed.
        ContentValues values = new ContentValues();
        values.put("name", "Film nine");
        values.put("cp_video_id", "mmpV9");
        values.put("cp_id", "cpMmp");
        Uri uri = Uri.parse(BASE + "collection");
        assertEquals(uri, resolver.insert(uri, values));
        assertEquals(List.of("mmpV9"), videoIds("collection", "mmpV"));
        resolver.delete(Uri.parse(BASE + "collection/mmpV9"), "mmpV9", null);
    }

    @Test
    public void clearAllEmptiesOnlyTheTypeOfTheUri() {
        insert("play", "mmpV4", "Film four", 10L);
        insert("collection", "mmpV5", "Film five", 0L);

        // CLEAR_ALL stands as the selection where a video id would go. With play/all it removes
        // mmpV4 but leaves mmpV5 in collection.
        resolver.delete(Uri.parse(BASE + "play/all"), "CLEAR_ALL", null);

        assertEquals(List.of(), videoIds("play", "mmpV"));
        assertEquals(List.of("mmpV5"), videoIds("collection", "mmpV"));
        resolver.delete(Uri.parse(BASE + "collection/mmpV5"), "mmpV5", null);
    }

    private void insert(String type, String videoId, String name, long position) {
        insert("cpMmp", type, videoId, name, position);
    }

    /**
     * id and cp_video_id both get videoId, create_time is fixed at 1, and the url is made from the
     * id, so each record's values can be checked after reading it back.
     */
    private void insert(String cpId, String type, String videoId, String name, long position) {
        ContentValues values = new ContentValues();
        values.put("type", "0");
        values.put("id", videoId);
        values.put("user_id", "u1");
        values.put("create_time", 1L);
        values.put("name", name);
        values.put("cp_video_id", videoId);
        values.put("last_position", position);
        values.put("duration", 3600L);
        values.put("url", "http://img/" + videoId + ".png");
        values.put("cp_id", cpId);
        values.put("cp_data", "{\"k\":1}");
        Uri uri = Uri.parse("content://com.dalnorix.medialist/" + cpId + "/" + type);
        // The returned URI is compared to the one given, so an unexpected answer stops the test at
        // the insert instead of in a later query.
        assertEquals(uri, resolver.insert(uri, values));
    }

    /**
     * Moves on from the cursor's current position, so it only finds rows after that position. A
     * fresh cursor starts before the first row, and the search stops at the first matching row.
     */
    private static boolean moveTo(Cursor cursor, String videoId) {
        while (cursor.moveToNext()) {
            if (videoId.equals(cursor.getString(cursor.getColumnIndexOrThrow("cp_video_id")))) {
                return true;
            }
        }
        return false;
    }

    /** The cp_video_ids of the type's records that start with prefix. */
    private List<String> videoIds(String type, String prefix) {
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = resolver.query(Uri.parse(BASE + type), null, null, null, null)) {
            // The store is shared, so only ids with the prefix are kept, in the cursor's order. A
            // null cp_video_id here would make startsWith throw.
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow("cp_video_id"));
                if (id.startsWith(prefix)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }
}
