// Stand-in of the UI framework: the registry of cache domains.
package com.dalnorix.xulapp.cache;

import android.content.Context;

import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;
import java.util.HashMap;

/**
 * Domains by id. Flag 0x20000 keeps values in memory only, 0x40000 also in files under the app's
 * cache directory, 0x10000 also in files under the app's files directory (kept until removed);
 * other bits are accepted and ignored. Building an id again returns the domain already built.
 */
public class XulCacheCenter {
    private static final String TAG = XulCacheCenter.class.getSimpleName();
    static final int FLAG_PERSISTENT = 0x10000;
    static final int FLAG_MEMORY = 0x20000;
    static final int FLAG_FILE = 0x40000;

    private static final HashMap<Integer, XulCacheDomain> domains = new HashMap<Integer, XulCacheDomain>();
    private static int revision;
    private static String version;

    public static void setRevision(int appRevision) {
        revision = appRevision;
    }

    public static void setVersion(String appVersion) {
        version = appVersion;
    }

    public static synchronized XulCacheDomain getCacheDomain(int id) {
        return domains.get(id);
    }

    public static DomainBuilder buildCacheDomain(int domainId) {
        return new DomainBuilder(domainId);
    }

    private static synchronized XulCacheDomain register(DomainBuilder builder) {
        XulCacheDomain domain = domains.get(builder.id);
        if (domain == null) {
            domain = new XulCacheDomain(builder.id, builder.flags, builder.lifeTime, builder.maxMemorySize,
                    builder.maxMemoryCount, builder.maxFileSize, storageDirectory(builder.id, builder.flags));
            domains.put(builder.id, domain);
            XulLog.d(TAG, "cache domain ", builder.id, " flags ", Integer.toHexString(builder.flags), " revision ", revision, " version ", version);
        }
        return domain;
    }

    /** The domain's folder under the running application's own directories; null for memory only. */
    private static File storageDirectory(int id, int flags) {
        if ((flags & (FLAG_PERSISTENT | FLAG_FILE)) == 0) {
            return null;
        }
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            File base = (flags & FLAG_PERSISTENT) != 0 ? app.getFilesDir() : app.getCacheDir();
            return new File(base, "xul_cache/" + Integer.toHexString(id));
        } catch (Exception e) {
            XulLog.w(TAG, "no application directory, domain ", id, " stays in memory: ", e);
            return null;
        }
    }

    public static class DomainBuilder {
        final int id;
        int flags = FLAG_MEMORY;
        long lifeTime;
        long maxMemorySize;
        int maxMemoryCount;
        long maxFileSize;

        DomainBuilder(int id) {
            this.id = id;
        }

        public DomainBuilder setDomainFlags(int flags) {
            this.flags = flags;
            return this;
        }

        /** Entry lifetime in ms; 0 (the default) never expires. */
        public DomainBuilder setLifeTime(long lifeTime) {
            this.lifeTime = lifeTime;
            return this;
        }

        public DomainBuilder setMaxMemorySize(long bytes) {
            this.maxMemorySize = bytes;
            return this;
        }

        public DomainBuilder setMaxMemoryCount(int count) {
            this.maxMemoryCount = count;
            return this;
        }

        public DomainBuilder setMaxFileSize(long bytes) {
            this.maxFileSize = bytes;
            return this;
        }

        public XulCacheDomain build() {
            return register(this);
        }
    }
}
