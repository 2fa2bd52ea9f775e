// Stand-in of the UI framework: a cache domain kept in memory and, when file-backed, in files.
package com.dalnorix.xulapp.cache;

import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.utils.XulLog;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Entries in least-recently-used order; the oldest go first when a count or size cap is passed.
 * A file-backed domain writes each entry to its own file (value, key and time), JSON objects as
 * text, and reads them all back when the domain is built.
 */
public class XulCacheDomain {
    private static final String TAG = XulCacheDomain.class.getSimpleName();

    private final int id;
    private final long lifeTime;
    private final long maxMemorySize;
    private final int maxMemoryCount;
    private final long maxFileSize;
    private final File directory;
    private final LinkedHashMap<String, XulCacheModel> entries = new LinkedHashMap<String, XulCacheModel>(16, 0.75f, true);
    private long totalSize;

    /** A JSON object as written to a file. */
    private static class JsonText implements Serializable {
        private static final long serialVersionUID = 1L;
        final String text;

        JsonText(String text) {
            this.text = text;
        }
    }

    XulCacheDomain(int id, int flags, long lifeTime, long maxMemorySize, int maxMemoryCount, long maxFileSize, File directory) {
        this.id = id;
        this.lifeTime = lifeTime;
        this.maxMemorySize = maxMemorySize;
        this.maxMemoryCount = maxMemoryCount;
        this.maxFileSize = maxFileSize;
        this.directory = directory;
        if (directory != null) {
            load();
        }
    }

    private void load() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                String key = (String) in.readObject();
                long createTime = in.readLong();
                Object value = in.readObject();
                if (value instanceof JsonText) {
                    value = new JSONObject(((JsonText) value).text);
                }
                add(new XulCacheModel(key, value, createTime, file.length(), file));
            } catch (Exception e) {
                XulLog.w(TAG, "drop unreadable cache file ", file, ": ", e);
                file.delete();
            }
        }
    }

    public void put(String key, String value) {
        store(key, value);
    }

    public void put(String key, byte[] value) {
        store(key, value);
    }

    public void put(String key, JSONObject value) {
        store(key, value);
    }

    public void put(String key, Object value) {
        store(key, value);
    }

    private synchronized void store(String key, Object value) {
        if (key == null || value == null) {
            return;
        }
        remove(key);
        long now = System.currentTimeMillis();
        File file = null;
        long size = estimateSize(value);
        if (directory != null) {
            file = new File(directory, XulUtils.calMD5(key));
            directory.mkdirs();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(key);
                out.writeLong(now);
                out.writeObject(value instanceof JSONObject ? new JsonText(value.toString()) : value);
            } catch (Exception e) {
                XulLog.e(TAG, "domain ", id, " cannot write ", key, ": ", e);
                file.delete();
                file = null;
            }
            if (file != null) {
                size = file.length();
            }
        }
        add(new XulCacheModel(key, value, now, size, file));
    }

    private void add(XulCacheModel model) {
        entries.put(model.key, model);
        totalSize += model.size;
        Iterator<XulCacheModel> oldest = entries.values().iterator();
        while (oldest.hasNext() && entries.size() > 1 && overCap()) {
            XulCacheModel dropped = oldest.next();
            oldest.remove();
            discard(dropped);
        }
    }

    private boolean overCap() {
        return (maxMemoryCount > 0 && entries.size() > maxMemoryCount)
                || (maxMemorySize > 0 && totalSize > maxMemorySize)
                || (maxFileSize > 0 && totalSize > maxFileSize);
    }

    private static long estimateSize(Object value) {
        if (value instanceof byte[]) {
            return ((byte[]) value).length;
        }
        if (value instanceof String) {
            return ((String) value).length() * 2L;
        }
        return 0;
    }

    private void discard(XulCacheModel model) {
        totalSize -= model.size;
        if (model.file != null) {
            model.file.delete();
        }
    }

    private synchronized XulCacheModel find(String key) {
        XulCacheModel model = entries.get(key);
        if (model != null && lifeTime > 0 && System.currentTimeMillis() - model.createTime > lifeTime) {
            remove(key);
            return null;
        }
        return model;
    }

    public String getAsString(String key) {
        XulCacheModel model = find(key);
        if (model == null) {
            return null;
        }
        if (model.value instanceof byte[]) {
            return new String((byte[]) model.value);
        }
        return model.value instanceof String || model.value instanceof JSONObject ? model.value.toString() : null;
    }

    public byte[] getAsBinary(String key) {
        XulCacheModel model = find(key);
        if (model == null) {
            return null;
        }
        if (model.value instanceof String) {
            return ((String) model.value).getBytes();
        }
        return model.value instanceof byte[] ? (byte[]) model.value : null;
    }

    public Object getAsObject(String key) {
        XulCacheModel model = find(key);
        return model == null ? null : model.value;
    }

    public Object getAsObject(XulCacheModel model) {
        return model == null ? null : getAsObject(model.key);
    }

    public JSONObject getAsJSONObject(XulCacheModel model) {
        Object value = getAsObject(model);
        try {
            return value instanceof JSONObject ? (JSONObject) value : value instanceof String ? new JSONObject((String) value) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A snapshot of the entries still alive. */
    public synchronized Collection<XulCacheModel> getAllCaches() {
        ArrayList<XulCacheModel> alive = new ArrayList<XulCacheModel>();
        for (XulCacheModel model : new ArrayList<XulCacheModel>(entries.values())) {
            if (find(model.key) != null) {
                alive.add(model);
            }
        }
        return alive;
    }

    public synchronized void remove(String key) {
        XulCacheModel model = entries.remove(key);
        if (model != null) {
            discard(model);
        }
    }

    /** Removes the entry only while it is still the one the model was taken from. */
    public synchronized void remove(XulCacheModel model) {
        if (model != null && entries.get(model.key) == model) {
            remove(model.key);
        }
    }

    public synchronized void clear() {
        for (XulCacheModel model : entries.values()) {
            discard(model);
        }
        entries.clear();
        totalSize = 0;
    }
}
