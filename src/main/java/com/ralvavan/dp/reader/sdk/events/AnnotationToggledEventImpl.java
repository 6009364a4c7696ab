/*
 * Annotation event with code 1011 that records whether annotations were shown or hidden.
 */
package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.Location;

import java.util.Map;

class AnnotationToggledEventImpl extends AnnotationEventImpl implements EventBusService.AnnotationToggledEvent {

    boolean _isVisible;

    AnnotationToggledEventImpl(@NonNull Location location, Boolean isVisible) {
        // The annotation type is always 0 here, so the parent's debug map names type 0. A null
        // isVisible throws NullPointerException when it is unboxed.
        super(1011, location, 0);
        _isVisible = isVisible;
    }

    @Override
    public boolean isVisible() {
        return _isVisible;
    }

    @Override
    public Map<String, Object> dumpDebugMap() {
        Map<String, Object> map = super.dumpDebugMap();
        map.put("visible", _isVisible);
        return map;
    }
}
