/*
 * Writes search history items through one SearchHistoryHelper and reads them back through a new
 * one after init(). It checks that the SEARCH_HISTORY file in external storage carries them from
 * one instance to the next, that a name written again is kept once and moved to the front, and
 * that DeletAllItem leaves an empty list for the next instance.
 */
package com.dalnorix.senwei.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The search page's history: kept in a file, so a later visit lists it again, newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryHelperTest {

    @Test
    public void historyOutlivesThePageNewestFirstWithoutRepeats() {
        File file = new File(Environment.getExternalStorageDirectory(), "SEARCH_HISTORY");
        // The file is removed before and after the test, so history from other runs cannot add
        // items.
        file.delete();
        try {
            SearchHistoryHelper visit = new SearchHistoryHelper();
            visit.init();
            visit.writeItem(item("星河彼岸"));
            visit.writeItem(item("长河落日"));
            // The name 星河彼岸 is written a second time. It is listed once, ahead of 长河落日, giving 2
            // items, not 3.
            visit.writeItem(item("星河彼岸"));

            SearchHistoryHelper laterVisit = new SearchHistoryHelper();
            laterVisit.init();
            ArrayList<SearchHistoryHelper.SearchHistoryItem> history = laterVisit.getSearchHistroyList();
            assertEquals(2, history.size());
            assertEquals("星河彼岸", history.get(0).searchname);
            assertEquals("长河落日", history.get(1).searchname);

            // A fresh instance finds an empty list afterwards, so the clearing reaches the file
            // and not only this object.
            laterVisit.DeletAllItem();
            SearchHistoryHelper afterClearing = new SearchHistoryHelper();
            afterClearing.init();
            assertTrue(afterClearing.getSearchHistroyList().isEmpty());
        } finally {
            file.delete();
        }
    }

    private static SearchHistoryHelper.SearchHistoryItem item(String name) {
        SearchHistoryHelper.SearchHistoryItem item = new SearchHistoryHelper.SearchHistoryItem();
        item.searchname = name;
        item.searchtype = "video";
        item.addtime = System.currentTimeMillis();
        return item;
    }
}
