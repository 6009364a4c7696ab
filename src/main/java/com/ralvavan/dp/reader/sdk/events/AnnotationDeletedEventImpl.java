/*
 * Annotation-deleted event: passes type code 1013, the location and the annotation type to
 * AnnotationEventImpl.
 */
package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.sdk.Location;

class AnnotationDeletedEventImpl extends AnnotationEventImpl {
    AnnotationDeletedEventImpl(@NonNull Location location, Integer annotationType) {
        super(1013, location, annotationType);
    }
}
