package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.sdk.Location;

/**
 * package-private
 * An event raised by the reading engine (navigation, layout elements).
 */
class EngineEventImpl extends ReaderEventImpl {
    EngineEventImpl(int type, @NonNull Location location) {
        super(type, location);
    }
}
