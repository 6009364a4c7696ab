/*
 * Clipping-deleted container event: passes type code 1022 and the clipping location to
 * ClippingEventImpl.
 */
package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.sdk.Location;

class ClippingDeletedEventImpl extends ClippingEventImpl {
    ClippingDeletedEventImpl(@NonNull Location location) {
        super(1022, location);
    }
}
