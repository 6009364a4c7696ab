package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.Location;

import java.util.Map;

class FeatureStateChangedEventImpl extends UserInterfaceEventImpl implements EventBusService.FeatureStateChangedEvent {
    boolean _visible;
    /**
     * The constructor takes a boxed Integer and Boolean because dispatch finds it by the runtime
     * classes of the autoboxed values. A null visible value fails on unboxing.
     */
    FeatureStateChangedEventImpl(@NonNull Location location, Integer featureCode, Boolean visible) {
        super(1035, location, featureCode);
        _visible = visible;
    }

    @Override
    public Map<String, Object> dumpDebugMap() {
        Map<String, Object> debugMap = super.dumpDebugMap();
        debugMap.put("visible",_visible);
        return debugMap;
    }

    /**
     * Returns if the feature (defined by getFeatureCode) is visible
     * @return if the feature (defined by getFeatureCode) is visible
     */
    @Override
    public boolean isVisible() {
        return _visible;
    }
}
