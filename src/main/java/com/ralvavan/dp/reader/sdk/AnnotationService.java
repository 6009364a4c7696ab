/*
 * Declares the SDK annotation service: creating, updating and deleting annotations, and querying
 * them by location, location types, reader or annotation types. It also covers bookmark checks,
 * visibility and AnnotationListener registration. Each dispatch method takes the same argument as
 * the listener callback it names.
 */
package com.ralvavan.dp.reader.sdk;

import android.graphics.Rect;

import java.io.File;
import java.util.Collection;

public interface AnnotationService extends Service {
    void addListener(AnnotationListener listener);
    Collection<Annotation> bookmark(Location location);
    Annotation createAnnotation(int annotType, Location location, String title, String text, int color, Rect coords);
    void deleteAnnotation(String id);
    void dispatchAnnotationCreated(Annotation annotation);
    void dispatchAnnotationDeleted(Annotation annotation);
    void dispatchAnnotationUpdated(Annotation annotation);
    void dispatchAnnotationsLoaded(Collection<Annotation> annotations);
    Collection<Annotation> getAnnotations();
    Collection<Annotation> getAnnotationsByLocation(Location location);
    /**
     * Type filters take arrays, so several types are matched in one call.
     */
    Collection<Annotation> getAnnotationsByLocationTypes(int[] locationType);
    Collection<Annotation> getAnnotationsByReader(String readerID);
    Collection<Annotation> getAnnotationsByTypes(int[] annotationType);
    boolean isBookmarked(Location location);
    void removeListener(AnnotationListener listener);
    void setAnnotationVisibility(boolean isVisible, boolean animate);
    void updateAnnotation(Annotation annotation);

    interface Annotation {
        int getColor();
        Rect getCoords();
        long getCreationTimestamp();
        String getID();
        Location getLocation();
        long getModificationTimestamp();
        String getText();
        File getThumbnail();
        String getTitle();
        /**
         * Returns the codes AnnotationUtils names, such as 1 for Highlight, 4 for Bookmark and 5
         * for Note.
         */
        int getType();
        /**
         * Only color, text and title have setters; ID, location, coords and timestamps cannot be
         * changed through this interface.
         */
        void setColor(int color);
        void setText(String text);
        void setTitle(String title);
    }

    interface AnnotationListener {
        void onAnnotationCreated(Annotation annotation);
        void onAnnotationDeleted(Annotation annotation);
        void onAnnotationUpdated(Annotation annotation);
        void onAnnotationsLoaded(Collection<Annotation> newAnnotations);
    }
}
