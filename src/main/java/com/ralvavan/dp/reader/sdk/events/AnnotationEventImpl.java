/*
 * Annotation event that tags its parent user-interface event with feature code 7 and an annotation
 * type, and adds that type's readable name to the debug map.
 */
package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.sdk.AnnotationUtils;
import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.Location;

import java.util.Map;

class AnnotationEventImpl extends UserInterfaceEventImpl implements EventBusService.AnnotationEvent {

    int _annotationType;

    @SuppressWarnings("WrongConstant")
    AnnotationEventImpl(int eventCode, @NonNull Location location, Integer annotationType) {
        // 7: annotations feature
        super(eventCode, location, 7);
        _annotationType = annotationType;
    }

    @Override
    public int getAnnotationType() {
        return _annotationType;
    }

    @Override
    public Map<String, Object> dumpDebugMap() {
        Map<String, Object> map = super.dumpDebugMap();
        // Adds this entry to the map built by the parent, so all parent entries are kept.
        map.put("annotType", AnnotationUtils.getStringFromSDKAnnotationType(_annotationType));
        return map;
    }
}
