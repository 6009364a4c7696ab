/*
 * Extends the banner parallax model with two flags, active and cache, each read from its own key
 * with a false default. With null metadata, both stay false.
 */
package com.ralvavan.dp.connection.model.storemodel;

import android.content.Context;

import com.ralvavan.utils.CollectionsUtils;

import java.util.Map;

public class StoreElementMediaInfo extends StoreElementBannerInfo {

    /**
     * Protected so StoreElementVideoInfo can read it. When it is false, that subclass forces loop
     * and autoplay on instead of reading them from metadata.
     */
    protected boolean _active;
    private boolean _cache;

    /***
     * Constructor using metadata
     *
     * @param metadata Metadata
     */
    public StoreElementMediaInfo(Context appContext, Map<String, Object> metadata) {
        super(appContext, metadata);

        if (metadata != null) {

            String key = "active";
            boolean defaultValue = false;
            _active = CollectionsUtils.optBooleanFromMap(metadata, key, defaultValue);

            key = "cache";
            defaultValue = false;
            _cache = CollectionsUtils.optBooleanFromMap(metadata, key, defaultValue);
        }
    }

    public boolean isActive() {
        return _active;
    }

    public boolean isCache() {
        return _cache;
    }
    
    public void setActive(boolean active) {
        this._active = active;
    }

    public void setCache(boolean _cache) {
        this._cache = _cache;
    }
}
