// Stand-in of the UI framework: one entry of a cache domain.
package com.dalnorix.xulapp.cache;

import java.io.File;

public class XulCacheModel {
    final String key;
    final Object value;
    final long createTime;
    final long size;
    final File file;

    XulCacheModel(String key, Object value, long createTime, long size, File file) {
        this.key = key;
        this.value = value;
        this.createTime = createTime;
        this.size = size;
        this.file = file;
    }

    public String getKey() {
        return key;
    }
}
