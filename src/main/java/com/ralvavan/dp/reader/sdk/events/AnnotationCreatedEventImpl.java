/*
 * Annotation-created event: passes type code 1012, the location and the annotation type to
 * AnnotationEventImpl.
 */
package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.sdk.Location;

class AnnotationCreatedEventImpl extends AnnotationEventImpl {
    AnnotationCreatedEventImpl(@NonNull Location location, Integer annotationType) {
        super(1012, location, annotationType);
    }
}
