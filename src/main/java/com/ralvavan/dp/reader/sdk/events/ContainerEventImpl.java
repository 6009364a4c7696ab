package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.sdk.Location;

/**
 * package-private
 * An event raised by the reader container (its lifecycle or its user interface).
 */
class ContainerEventImpl extends ReaderEventImpl {
    ContainerEventImpl(int type, @NonNull Location location) {
        super(type, location);
    }
}
