/*
 * Builds an annotation synchronizer from settings at construction: a factory class named in the
 * settings is loaded by reflection, asked for distant and local annotation entity stores, and both
 * are wrapped in a SynchronizationManager. If any step fails, the public methods quietly do
 * nothing or return false. After each sync, a listener obtained from the factory is notified.
 */
package com.ralvavan.dp.reader.model.annotations;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.reader.model.annotations.settings.AnnotationsSettings;

public class AnnotationSynchronizationService {

    public interface AnnotationSynchronizationServiceListener {
        void onAnnotationsSynchronized(@Nullable String issueId, @NonNull String userId);
    }

    protected SynchronizationServiceFactory _factory;
    protected SynchronizationManager _annotationSynchronizer;

    public AnnotationSynchronizationService(Context context, AnnotationsSettings annotationsSettings) {
        try {
            if (annotationsSettings.getSynchServiceClassName() != null) {
                // The named class needs an accessible no-argument constructor and must be a
                // SynchronizationServiceFactory; otherwise the exception is printed and _factory
                // stays null.
                _factory = (SynchronizationServiceFactory) Class.forName(annotationsSettings.getSynchServiceClassName()).getDeclaredConstructor().newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (_factory != null) {
            IAnnotationsEntities distantAnnotsEntities = _factory.createDistantAnnotationsEntities(context, annotationsSettings.getDistantSettings());
            IAnnotationsEntities localAnnotsEntities = _factory.createLocalAnnotationsEntities(context, annotationsSettings.getLocalSettings());
            // Both stores are required; if either is null no manager is made and the service stays
            // inert.
            if (distantAnnotsEntities != null && localAnnotsEntities != null) {
                _annotationSynchronizer = new SynchronizationManager(distantAnnotsEntities, localAnnotsEntities);
            }
        }
    }

    public boolean hasDistantChanges(String issueID, String userID) {
        if (_annotationSynchronizer != null) {
            return _annotationSynchronizer.hasDistantChanges(issueID, userID);
        }
        return false;
    }

    public void synchronize(String issueID, String userID) {
        if (_annotationSynchronizer != null) {
            _annotationSynchronizer.synchronize(issueID, userID);
            // A listener is requested from the factory on every call and notified only after
            // synchronize has returned.
            AnnotationSynchronizationServiceListener listener = _factory.createSynchronizationServiceListener();
            if (listener != null) {
                listener.onAnnotationsSynchronized(issueID, userID);
            }
        }
    }
}
