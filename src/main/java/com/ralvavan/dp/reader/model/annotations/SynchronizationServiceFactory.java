package com.ralvavan.dp.reader.model.annotations;

import android.content.Context;

import java.util.HashMap;

/**
 * Named by class in the annotations settings: makes the distant and local annotation stores that
 * are synchronized, and the listener told after each synchronization.
 */
public interface SynchronizationServiceFactory {
    IAnnotationsEntities createDistantAnnotationsEntities(Context context, HashMap<String, Object> distantSettings);

    IAnnotationsEntities createLocalAnnotationsEntities(Context context, HashMap<String, Object> localSettings);

    AnnotationSynchronizationService.AnnotationSynchronizationServiceListener createSynchronizationServiceListener();
}
