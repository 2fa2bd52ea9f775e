/*
 * Keeps the user's search history in memory and mirrors it to a serialized file at the root of
 * external storage. A lazily created single instance loads the list from that file in init.
 * writeItem adds an entry, or moves an existing one, to the end and rewrites the whole file.
 * getSearchHistroyList hands out a newest-first copy. Entries are keyed by searchname alone, and
 * reading the file accepts only an ArrayList of SearchHistoryItem, leaving the list unset
 * otherwise.
 */
package com.dalnorix.senwei.app.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;

public class SearchHistoryHelper {
    public static final String TAG = "SearchHistroyHelper";
    /**
     * Created on the first getInstance call, with no locking around the null check.
     */
    public static SearchHistoryHelper searchhistroyhelper;
    /**
     * Stays null until init reads a valid file or writeItem stores a first item;
     * getSearchHistroyList returns null and hasItem returns false while it is unset.
     */
    private ArrayList<SearchHistoryItem> searchhistoryList;
    private static final String FILE_NAME = "SEARCH_HISTORY";

    /**
     * Written to and read back from the history file by Java serialization, so these fields make
     * up the stored format.
     */
    public static class SearchHistoryItem implements Serializable {
        public String searchname;
        public long addtime;
        public String searchtype;

        @Override
        public String toString() {
            return "SearchHistoryItem{" +
                    "searchname='" + searchname + '\'' +
                    ", searchtype='" + searchtype + '\'' +
                    ", addtime=" + addtime +
                    '}';
        }
    }

    public static SearchHistoryHelper getInstance() {
        if (searchhistroyhelper == null) {
            searchhistroyhelper = new SearchHistoryHelper();
        }
        return searchhistroyhelper;
    }

    /**
     * Should run before writeItem: a write on an unset list starts a new list, and updataObject
     * replaces the file with it.
     */
    public void init() {
        initHistroyByObject();
    }

    /**
     * An item whose searchname already exists replaces the old entry and moves to the end, so with
     * [a, b, c] writing b gives [a, c, b]. Every accepted call rewrites the file. Null or empty
     * names are ignored, and nothing here limits the list length.
     */
    public void writeItem(SearchHistoryItem item) {
        if (!TextUtils.isEmpty(item.searchname)) {

            if (searchhistoryList == null) {
                searchhistoryList = new ArrayList<SearchHistoryItem>();
                searchhistoryList.add(item);
                updataObject();
            } else {
                SearchHistoryItem newsearchkey = findHotWord(item);
                if (newsearchkey == null) {
                    XulLog.d("SearchHistroyHelper", "writeItem 未发现历史searchkey,加入一个新的搜索记录 --> item:" + item);
                    searchhistoryList.add(item);
                    updataObject();
                } else {
                    XulLog.d("SearchHistroyHelper", "writeItem 发现历史searchkey,移出原有searchkey --> newsearchkey:" + newsearchkey + "加入一个新的搜索记录 -->item:" + item);
                    searchhistoryList.remove(newsearchkey);
                    searchhistoryList.add(item);
                    updataObject();
                }
            }
        }
    }

    /**
     * Builds the list in reverse, so a stored [a, b, c] comes back as [c, b, a], most recent
     * search first. The clone is shallow, so the returned items are the stored objects and
     * changing one changes the history.
     */
    public ArrayList<SearchHistoryItem> getSearchHistroyList() {
        if (searchhistoryList == null) {
            return null;
        } else {
            try {
                ArrayList<SearchHistoryItem> newsearchhistorylist = new ArrayList<SearchHistoryItem>();
                for (int i = searchhistoryList.size(); i > 0; i--) {
                    newsearchhistorylist.add(searchhistoryList.get(i - 1));
                }
                return (ArrayList<SearchHistoryItem>) newsearchhistorylist.clone();
            } catch (Exception e) {
                XulLog.d(TAG, "e--->" + e);
            }
        }
        return null;
    }

    public boolean hasItem(SearchHistoryItem item) {
        if (searchhistoryList == null) {
            return false;
        }
        return findHotWord(item) != null ? true : false;
    }

    /**
     * With no list yet, updataObject only deletes the history file; otherwise the list is emptied
     * and an empty list is written back.
     */
    public void DeletAllItem() {
        if (searchhistoryList == null) {
            updataObject();
        } else {
            searchhistoryList.clear();
            XulLog.d(TAG, "searchhistroyhelper里面的searchhistoryList=== " + searchhistoryList.toString());
            updataObject();
        }
    }

    private SearchHistoryItem findHotWord(SearchHistoryItem item) {
        return readItem(item);
    }

    /**
     * Matches on searchname only, with case-sensitive equals, ignoring searchtype and addtime.
     * item.searchname must be non-null or this throws.
     */
    private SearchHistoryItem readItem(SearchHistoryItem item) {
        if (searchhistoryList != null) {
            for (SearchHistoryItem _item : searchhistoryList) {
                if (item.searchname.equals(_item.searchname)) {
                    XulLog.d("SearchHistroyHelper", "readItem 发现相同的缓存item:" + _item);
                    return _item;
                }
            }
            XulLog.d("SearchHistroyHelper", "readItem 没有发现相同的缓存搜索记录" + searchhistoryList.hashCode() + ", 历史记录列表：" + searchhistoryList.toString());
        }
        return null;
    }

    /**
     * 从本地文件读取搜索历史记录
     */
    private void initHistroyByObject() {
        // Reads from the same path that updataObject writes to. If the file is absent or fails
        // validation, the list keeps its current value.
        File searchhistoryFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + FILE_NAME);
        if (searchhistoryFile != null && searchhistoryFile.exists() && searchhistoryFile.isFile()) {
            Object object = null;
            object = readHistoryObject(searchhistoryFile);
            XulLog.d("SearchHistroyHelper", "读取本地缓存搜索历史记录  --> " + (object != null ? "object 不为空" : "object 为空"));
            if (object == null) {
                XulLog.d("SearchHistroyHelper", "initHistroyByObject 本地搜索历史记录不存在！");
            } else {
                try {
                    searchhistoryList = (ArrayList<SearchHistoryItem>) object;
                    XulLog.d("SearchHistroyHelper", "initHistroyByObject 本地拉取搜索历史记录完成！ hisList:" + searchhistoryList.toString());
                } catch (Exception e) {
                    XulLog.d("SearchHistroyHelper", "initHistroyByObject 本地搜索历史记录类型转换异常！！");
                }
            }
        } else {
            XulLog.d("SearchHistroyHelper", "SearchHistroyHelper initHistroyByObject()  路径发现异常！");
        }
    }

    /**
     * resolveClass allows only ArrayList and SearchHistoryItem, so a stream naming any other class
     * fails with InvalidClassException. The result is then checked to be an ArrayList whose every
     * element is a SearchHistoryItem. Any failure returns null, and the stream is closed in
     * finally either way.
     */
    private static Object readHistoryObject(File file) {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!ArrayList.class.getName().equals(name) && !SearchHistoryItem.class.getName().equals(name)) {
                        throw new InvalidClassException(name, "unexpected class");
                    }
                    return super.resolveClass(desc);
                }
            };
            Object object = in.readObject();
            if (!(object instanceof ArrayList)) {
                return null;
            }
            for (Object o : (ArrayList<?>) object) {
                if (!(o instanceof SearchHistoryItem)) {
                    return null;
                }
            }
            return object;
        } catch (Exception e) {
            XulLog.d(TAG, "readHistoryObject e--->" + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Deletes the old file before writing, so when the list is null no file is left behind;
     * otherwise the full list is rewritten on every change.
     */
    private void updataObject() {
        File searchhistoryFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + FILE_NAME);
        if (searchhistoryFile.exists() && searchhistoryFile.isFile()) {
            searchhistoryFile.delete();
        }
        if (searchhistoryList != null) {
            IoTools.writeObject(searchhistoryFile, searchhistoryList);
            XulLog.d("SearchHistroyHelper", "将搜索历史记录写入文件" + searchhistoryList.hashCode() + ", hotWordList:" + searchhistoryList.toString());
        }
    }
}
