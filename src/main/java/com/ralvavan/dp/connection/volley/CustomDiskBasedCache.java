package com.ralvavan.dp.connection.volley;

import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;
import java.util.Map;

/**
 * Volley disk cache whose entry headers (expiry times) can be read and rewritten on their own, so
 * a request can change the lifetime of a cached reply.
 */
public class CustomDiskBasedCache extends DiskBasedCache {

    public CustomDiskBasedCache(File rootDirectory, int maxCacheSizeInBytes) {
        super(rootDirectory, maxCacheSizeInBytes);
    }

    /**
     * @return the header of the cached entry, or null when the key is not cached
     */
    public synchronized CacheHeader getHeader(String key) {
        Entry entry = get(key);
        return entry == null ? null : new CacheHeader(key, entry, entry.data.length);
    }

    /**
     * Rewrites the header of a cached entry, keeping its data.
     */
    public synchronized void putHeader(String key, CacheHeader header) {
        Entry entry = get(key);
        if (entry != null) {
            put(key, header.toCacheEntry(entry.data));
        }
    }

    /**
     * The header part of a cache entry.
     */
    public static class CacheHeader {

        public long size;
        public final String key;
        public final String etag;
        public final long serverDate;
        public final long lastModified;
        public final long ttl;
        public final long softTtl;
        public final Map<String, String> responseHeaders;

        public CacheHeader(String key, Entry entry, long size) {
            this.key = key;
            this.size = size;
            this.etag = entry.etag;
            this.serverDate = entry.serverDate;
            this.lastModified = entry.lastModified;
            this.ttl = entry.ttl;
            this.softTtl = entry.softTtl;
            this.responseHeaders = entry.responseHeaders;
        }

        public Entry toCacheEntry(byte[] data) {
            Entry entry = new Entry();
            entry.data = data;
            entry.etag = etag;
            entry.serverDate = serverDate;
            entry.lastModified = lastModified;
            entry.ttl = ttl;
            entry.softTtl = softTtl;
            entry.responseHeaders = responseHeaders;
            return entry;
        }
    }
}
