/*
 * Clipping event with code 1021 that keeps a rectangle passed to it, returns it to callers and
 * adds it to the debug map under "bounds".
 */
package com.ralvavan.dp.reader.sdk.events;

import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.Location;

import java.util.Map;

class ClippingCreatedEventImpl extends ClippingEventImpl implements EventBusService.ClippingCreatedEvent {

    RectF _relativeBounds;

    ClippingCreatedEventImpl(@NonNull Location location, @NonNull RectF relativeBounds) {
        super(1021, location);
        _relativeBounds = relativeBounds;
    }

    @NonNull
    @Override
    public RectF getRelativeRect() {
        // Returns the stored RectF itself, not a copy, so a caller that changes it also changes
        // this event's bounds.
        return _relativeBounds;
    }

    @Override
    public Map<String, Object> dumpDebugMap() {
        Map<String, Object> map = super.dumpDebugMap();
        map.put("bounds", _relativeBounds);
        return map;
    }
}
