/*
 * Listens to annotation events for the table-of-contents panel. It acts only when a loaded batch
 * begins with an annotation of type 4 whose location also has type 4, and then rebuilds the
 * panel's tree so that bookmark prefixes are current. The created, deleted and updated callbacks
 * do nothing.
 */
package com.pelnenex.gongchengshibaodian.reader.glasspane;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.sdk.AnnotationService;

import java.util.Collection;

class TocAnnotationListener implements AnnotationService.AnnotationListener {

    final TocSlidingView slidingView;

    TocAnnotationListener(TocSlidingView tocSlidingView) {
        slidingView = tocSlidingView;
    }

    @Override
    public void onAnnotationCreated(@NonNull AnnotationService.Annotation annotation) {
    }

    @Override
    public void onAnnotationDeleted(@NonNull AnnotationService.Annotation annotation) {
    }

    @Override
    public void onAnnotationUpdated(@NonNull AnnotationService.Annotation annotation) {
    }

    @Override
    public void onAnnotationsLoaded(@NonNull Collection<AnnotationService.Annotation> collection) {
        if (collection == null || collection.isEmpty())
            return;

        AnnotationService.Annotation annotation = collection.iterator().next();

        // Only the first annotation is checked; a batch whose first element has another type is
        // ignored even if later elements match.
        if (annotation.getType() != 4
                || annotation.getLocation() == null
                || annotation.getLocation().getType() != 4)
            return;

        // Rebuild the table of contents once matching annotations are loaded
        slidingView.setContentView(slidingView.tocBar.createContentView(slidingView.getContext()));
    }
}
