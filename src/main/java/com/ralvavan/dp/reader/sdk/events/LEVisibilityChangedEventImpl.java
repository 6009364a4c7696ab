/*
 * Reports that a layout element became visible or hidden, as event type 1054, adding one flag to
 * the element and location kept by its parent.
 */
package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.Location;

import java.util.Map;

class LEVisibilityChangedEventImpl extends LayoutElementEventImpl implements EventBusService.LEVisibilityChangedEvent {
    boolean _isVisible;
    /**
     * The flag is declared Boolean so the reflective lookup, which uses each dispatched value's
     * runtime class, matches it; a null flag throws on unboxing.
     */
    LEVisibilityChangedEventImpl(@NonNull Location location, @NonNull LayoutElementDescription element, Boolean isVisible) {
        super(1054, location, element);
        _isVisible = isVisible;
    }

    @Override
    public Map<String, Object> dumpDebugMap() {
        Map<String, Object> debugMap = super.dumpDebugMap();
        debugMap.put("visible", _isVisible);
        return debugMap;
    }

    /**
     * Returns if it is visible or not.
     *
     * @return visible or not
     */
    @Override
    public boolean isVisible() {
        return _isVisible;
    }
}
