package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.sdk.Location;

/**
 * package-private
 * A clipping was created or deleted.
 */
class ClippingEventImpl extends ContainerEventImpl {
    ClippingEventImpl(int type, @NonNull Location location) {
        super(type, location);
    }
}
