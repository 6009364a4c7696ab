/*
 * A container element that adds one flag, read from the hideSubscribed key with a false default.
 * Its render becomes Container through the parent whenever metadata is non-null.
 */
package com.ralvavan.dp.connection.model.storemodel;

import android.content.Context;

import com.ralvavan.utils.CollectionsUtils;

import java.util.Map;

public class StoreElementSubscriptionInfo extends StoreElementContainerInfo {

    private boolean _hideSubscription;

    /***
     * Constructor using metadata
     *
     * @param metadata Metadata
     */
    public StoreElementSubscriptionInfo(Context appContext, Map<String, Object> metadata) {
        super(appContext, metadata);

        if (metadata != null) {

            boolean defaultRDBoolean = false;
            // The metadata key is hideSubscribed, not hideSubscription as the field and its
            // accessors are named.
            String key = "hideSubscribed";
            _hideSubscription = CollectionsUtils.optBooleanFromMap(metadata, key, defaultRDBoolean);

        }
    }

    public boolean hideSubscription() {
        return _hideSubscription;
    }

    public void setHideSubscription(boolean _hideSubscription) {
        this._hideSubscription = _hideSubscription;
    }
}
