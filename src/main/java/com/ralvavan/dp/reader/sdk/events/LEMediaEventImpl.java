/*
 * Adds a playback progress to a layout element event. The type is passed in rather than fixed, so
 * one class serves several media event types.
 */
package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.Location;

import java.util.Map;

class LEMediaEventImpl extends LayoutElementEventImpl implements EventBusService.LEMediaEvent {
    @FloatRange(from = 0.0f,to = 1.0f)
    float _progress;

    LEMediaEventImpl(int type, @NonNull Location location, @NonNull LayoutElementDescription element, @FloatRange(from = 0.0f,to = 1.0f) Float progress) {
        super(type, location, element);
        // Unboxes the Float; the 0 to 1 range is only annotated, not checked, so any value is
        // stored as given.
        _progress = progress;
    }

    @Override
    public Map<String, Object> dumpDebugMap() {
        Map<String, Object> debugMap = super.dumpDebugMap();
        debugMap.put("progress", _progress);
        return debugMap;
    }

    /**
     * Returns the current progress of the media
     *
     * @return progress percentaje, 0-1
     */
    @Override
    @FloatRange(from = 0.0f, to = 1.0f)
    public float getProgress() {
        return _progress;
    }
}
