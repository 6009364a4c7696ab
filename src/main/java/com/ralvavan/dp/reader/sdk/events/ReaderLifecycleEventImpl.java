package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.sdk.Location;

/**
 * package-private
 * Launch and quit of the reader.
 */
class ReaderLifecycleEventImpl extends ContainerEventImpl {
    ReaderLifecycleEventImpl(int type, @NonNull Location location) {
        super(type, location);
    }
}
