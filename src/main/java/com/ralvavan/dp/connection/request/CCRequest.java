/*
 * Adds lazy request data to CacheRequest. The DataBuilder is stored at construction and runs only
 * when buildData() is called, which passes its result to the subclass and records that it ran. The
 * session, blocking and debug-name values are only stored here for callers to read.
 */
package com.ralvavan.dp.connection.request;

import android.text.TextUtils;

public abstract class CCRequest<T1, T2> extends CacheRequest<T1> {

    private boolean _needSession;
    private final DataBuilder<T2> _dataBuilder;
    private boolean _dataBuilt;
    private String _debugName;
    private boolean _blockingRequestQueue;

    public CCRequest(int method,
                     String url,
                     DataBuilder<T2> dataBuilder,
                     Listener<T1> listener,
                     ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        _dataBuilder = dataBuilder;
    }

    public boolean isSessionRequired() {
        return _needSession;
    }

    public void setSessionRequired(boolean needSession) {
        this._needSession = needSession;
    }

    public void setDebugName(String debugName) {
        _debugName = debugName;
    }

    /**
     * The flag is set even when the builder is null and the subclass does nothing.
     */
    public void buildData() {
        buildData(_dataBuilder);
        _dataBuilt = true;
    }

    public boolean hasDataBuilt() {
        return _dataBuilt;
    }

    abstract protected void buildData(DataBuilder<T2> dataBuilder);

    public boolean isBlockingRequestQueue() {
        return _blockingRequestQueue;
    }

    public void setBlockingRequestQueue(boolean blockingRequestQueue) {
        _blockingRequestQueue = blockingRequestQueue;
    }

    @Override
    public String toString() {
        // The cache key defaults to getUrl, which can change after buildData, so this text can
        // differ before and after. The URL is added only when it differs from the key or the debug
        // name.
        String cacheKey = !TextUtils.isEmpty(_debugName) ? _debugName : getCacheKey();
        if (!cacheKey.equals(getUrl())) {
            cacheKey += " " + getUrl();
        }

        return ((isCanceled() ? "[X] " : "") + cacheKey + " " + getPriority() + " " + getSequence());
    }

    public interface DataBuilder<T2> {
        T2 build();
    }
}
