/*
 * Annotation-updated event: passes type code 1014, the location and the annotation type to
 * AnnotationEventImpl.
 */
package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.sdk.Location;

class AnnotationUpdatedEventImpl extends AnnotationEventImpl {
    AnnotationUpdatedEventImpl(@NonNull Location location, Integer annotationType) {
        super(1014, location, annotationType);
    }
}
