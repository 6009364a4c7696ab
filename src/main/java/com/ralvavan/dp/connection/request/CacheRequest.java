/*
 * Volley request base that adds flag-driven caching and flag-carrying callbacks. setupWithFlags
 * decides whether to cache and whether to reach the network, and rewrites the stored entry's
 * expiry to match. addMarker follows Volley's markers to know when a cached entry is being parsed,
 * and cancels a cache-only request once it reaches the network queue. Replies and errors reach the
 * listeners with a from-cache or from-network flag.
 */
package com.ralvavan.dp.connection.request;

import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralvavan.dp.connection.volley.CustomDiskBasedCache;

import java.util.Map;

public abstract class CacheRequest<T> extends Request<CacheRequest.ResponseWrapper<T>> {

    /**
     * Charset for request bodies, and for replies whose Content-Type has no charset.
     */
    protected static final String PROTOCOL_CHARSET = "utf-8";
    private Listener<T> _listener;
    private ErrorListener _errorListener;
    private String _cacheKey;

    /**
     * Cleared by setupWithFlags when bit 0x0002 is absent, which makes addMarker cancel the
     * request at network-queue-take.
     */
    private boolean _shouldRequestWebservice;
    /**
     * True only while a cached entry is being parsed.
     */
    protected boolean _fromCache;
    private boolean _useHeadersCacheControl;

    /**
     * Default Cache TTL is 10 min.
     */
    public static long CACHE_DEFAULT_TTL = 600 * 1000;
    public static final long MINUTE_TTL = 1000 * 60;
    public static final long HOUR_TTL = MINUTE_TTL * 60;
    public static final long DAY_TTL = HOUR_TTL * 24;
    public static final long WEEK_TTL = DAY_TTL * 7;
    public static final long MONTH_TTL = DAY_TTL * 30;
    public static final long YEAR_TTL = DAY_TTL * 365;
    /**
     * Copied from CACHE_DEFAULT_TTL when the object is built, so changing that static field
     * affects only requests created later. All three TTLs start at 600000 ms.
     */
    protected long _ttl = CACHE_DEFAULT_TTL;
    protected long _softTtl = _ttl;
    protected long _baseTtl = _ttl;

    public CacheRequest(int method, String url, Listener<T> listener, ErrorListener errorListener) {
        super(method, url, null);
        _fromCache = false;
        _shouldRequestWebservice = true;
        _useHeadersCacheControl = false;

        _listener = listener;
        _errorListener = errorListener;
    }

    @Override
    public void addMarker(String tag) {
        super.addMarker(tag);

        // Volley's cache dispatcher adds cache-hit before parsing a cached entry and
        // cache-hit-parsed after it, so _fromCache covers exactly that parse.
        if (tag.equals("cache-hit")) {
            _fromCache = true;
        } else if (tag.equals("cache-hit-parsed")) {
            _fromCache = false;
        } else if (tag.equals("network-queue-take") && !_shouldRequestWebservice) {
            cancel();
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // parseNetworkError wraps network errors together with their flags. Any other error
        // arrives unwrapped and gets flags 0.
        if (error instanceof VolleyErrorWrapper) {
            VolleyErrorWrapper wrapper = (VolleyErrorWrapper) error;
            deliverError(wrapper.error, wrapper.flags);
        } else {
            deliverError(error, 0);
        }
    }

    protected void deliverError(VolleyError error, int flags) {
        _errorListener.onErrorResponse(flags, error);
    }

    @Override
    public void deliverResponse(ResponseWrapper<T> response) {
        // 0x0001: from cache, 0x0002: from network
        int flags;
        // Example: a cached entry that needs a refresh while the webservice is also requested
        // gives 0x10001. A fresh entry, or the network switched off, gives 0x0001. A null cache
        // entry keeps 0x10001.
        if (response.fromCache) {
            flags = 0x10001;
            if (response.cacheEntry != null
                    && (!response.cacheEntry.refreshNeeded() || !shouldRequestWebservice())) {
                flags = 0x0001;
            }
        } else {
            flags = 0x0002;
        }

        _listener.onResponse(flags, response.result);
    }

    public interface Listener<T> {

        void onResponse(int flags, T result);
    }

    public interface ErrorListener {
        void onErrorResponse(int flags, VolleyError error);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError error) {
        error = super.parseNetworkError(error);

        // The flag records whether the failure happened while a cached entry was being parsed.
        int flags = _fromCache ? 0x0001 : 0x0002;
        return new VolleyErrorWrapper(error, flags);
    }

    public Response<ResponseWrapper<T>> getWrappedResponse(T result, Cache.Entry cache) {
        return Response.success(
                new ResponseWrapper<T>(result, cache, _fromCache),
                cache);
    }

    /**
     * Expiry comes from this request's TTLs, not from the headers. With a soft TTL of 600000 ms,
     * an entry written at time N goes stale at N+600000 and expires at N+getTimeToLive().
     * serverDate is the local clock, which the year-TTL check in setupWithFlags compares against.
     */
    protected Cache.Entry parseIgnoreCacheHeaders(NetworkResponse response) {
        long now = System.currentTimeMillis();

        Map<String, String> headers = response.headers;
        String serverEtag = headers.get("ETag");
        long softExpire = now + getSoftTimeToLive();
        long finalExpire = now + getTimeToLive();

        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = serverEtag;
        entry.softTtl = softExpire;
        entry.ttl = finalExpire;
        entry.responseHeaders = headers;
        entry.serverDate = now;

        return entry;
    }

    /**
     * Update the cache
     *
     * @param flags 0x0001: cache the response, 0x0002: request the webservice,
     *              0x0800: use the base TTL, 0x1000: force the cached entry to expire
     */
    public void setupWithFlags(int flags, Cache cache) {

        if (useHeadersCacheControl()) {
            return; //we let Volley do its things
        }

        boolean shouldRequestWebservice = (flags & 0x0002) > 0;
        boolean shouldCache = (flags & 0x0001) > 0;
        boolean useBaseTtl = (flags & 0x0800) > 0;
        boolean alwaysExpires = (flags & 0x1000) > 0;

        setShouldRequestWebservice(shouldRequestWebservice);
        setShouldCache(shouldCache);
        // Without caching, or with no cache to inspect, only the two switches are set and the TTLs
        // keep their current values.
        if (!shouldCache || cache == null) {
            return;
        }

        // Stored entries live a year by default, or only the base TTL with 0x0800. In both cases
        // they go stale after the base TTL.
        if (useBaseTtl) {
            setTimeToLive(getBaseTimeToLive());
        } else {
            setTimeToLive(YEAR_TTL);
        }

        setSoftTimeToLive(getBaseTimeToLive());

        Cache.Entry currentCache = null;
        boolean isInMemory = true;
        long size = 0;

        // The custom disk cache gives headers without reading the body. The size is kept so
        // putHeader can rewrite the header.
        if (cache instanceof CustomDiskBasedCache) {

            isInMemory = false;
            CustomDiskBasedCache.CacheHeader fastCache = ((CustomDiskBasedCache) cache).getHeader(getCacheKey());
            if (fastCache != null) {
                currentCache = fastCache.toCacheEntry(null);
                size = fastCache.size;
            }
        } else {
            currentCache = cache.get(getCacheKey());
        }

        if (currentCache != null) {

            //force cache to expire
            boolean needUpdate = false;
            // Setting softTtl to 0 makes a still-fresh entry need a refresh. An entry that is
            // already stale is left as it is.
            if (alwaysExpires && System.currentTimeMillis() < currentCache.softTtl) {
                currentCache.softTtl = 0;
                needUpdate = true;
            }

            // An entry whose ttl is exactly serverDate + YEAR_TTL counts as stored with the year
            // TTL. Switching to the base TTL resets it to serverDate + getBaseTimeToLive().
            if (!useBaseTtl) {
                // Example: serverDate S with ttl S+600000 under the default flags is moved to
                // S+YEAR_TTL and written back.
                if (currentCache.ttl != currentCache.serverDate + YEAR_TTL) {
                    needUpdate = true;
                    currentCache.ttl = currentCache.serverDate + YEAR_TTL;
                }
            } else if (currentCache.ttl == currentCache.serverDate + YEAR_TTL) {
                needUpdate = true;
                currentCache.ttl = currentCache.serverDate + getBaseTimeToLive();
            }

            // The entry is written back only when softTtl or ttl changed.
            if (needUpdate) {
                if (!isInMemory) {
                    CustomDiskBasedCache.CacheHeader fastCacheUpdated = new CustomDiskBasedCache.CacheHeader(getCacheKey(), currentCache, size);
                    ((CustomDiskBasedCache) cache).putHeader(getCacheKey(), fastCacheUpdated);
                } else {
                    cache.put(getCacheKey(), currentCache);
                }
            }
        }
    }

    public boolean useHeadersCacheControl() {
        return _useHeadersCacheControl;
    }

    public void setUseHeadersCacheControl(boolean useHeadersCacheControl) {
        _useHeadersCacheControl = useHeadersCacheControl;
    }

    public long getTimeToLive() {
        return _ttl;
    }

    public long getSoftTimeToLive() {
        return _softTtl;
    }

    public long getBaseTimeToLive() {
        return _baseTtl;
    }

    public void setBaseTimeToLive(long ttl) {
        _baseTtl = ttl;
    }

    public void setSoftTimeToLive(long ttl) {
        _softTtl = ttl;
    }

    public void setTimeToLive(long ttl) {
        _ttl = ttl;
    }

    public void setShouldRequestWebservice(boolean shouldRequestWebservice) {
        _shouldRequestWebservice = shouldRequestWebservice;
    }

    public boolean shouldRequestWebservice() {
        return _shouldRequestWebservice;
    }

    @Override
    public String getCacheKey() {
        // A null or empty custom key falls back to getUrl, so a URL changed in buildData also
        // changes the key.
        return TextUtils.isEmpty(_cacheKey) ? getUrl() : _cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        _cacheKey = cacheKey;
    }

    /**
     * Carries the flags from parseNetworkError to deliverError, which unwraps it before the
     * listener sees it.
     */
    private static class VolleyErrorWrapper extends VolleyError {

        public final VolleyError error;
        public final int flags;

        public VolleyErrorWrapper(VolleyError error, int flags) {
            this.error = error;
            this.flags = flags;
        }
    }

    /**
     * fromCache is captured at parse time because _fromCache is reset once the cached parse ends.
     */
    static class ResponseWrapper<T> {
        public final T result;
        public final Cache.Entry cacheEntry;
        public final boolean fromCache;

        ResponseWrapper(T result, Cache.Entry cacheEntry, boolean fromCache) {
            this.result = result;
            this.cacheEntry = cacheEntry;
            this.fromCache = fromCache;
        }
    }
}
