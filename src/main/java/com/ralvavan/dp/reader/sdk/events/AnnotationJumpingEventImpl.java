/*
 * Annotation jump event with type code 1015. It keeps a second location, the jump target, beside
 * the annotation's own location. It adds that target under the key "target" to the parent's debug
 * map.
 */
package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.sdk.Location;

import java.util.Map;

class AnnotationJumpingEventImpl extends AnnotationEventImpl {
    Location _newLocation;

    AnnotationJumpingEventImpl(@NonNull Location location, Integer annotationType, @NonNull Location newLocation) {
        super(1015, location, annotationType);
        _newLocation = newLocation;
    }

    @Override
    public Map<String, Object> dumpDebugMap() {
        Map<String, Object> map = super.dumpDebugMap();
        map.put("target", _newLocation);
        return map;
    }
}
