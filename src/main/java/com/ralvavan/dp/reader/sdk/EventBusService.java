/*
 * Declares a generic event bus: dispatch takes an int event type and untyped params, and each
 * BusListener receives the reader context plus a ReaderEvent. The nested interfaces form a
 * hierarchy in which every event carries a type, location, timestamp and issue. Subtypes add
 * session, user-interface, location-change and layout element data.
 */
package com.ralvavan.dp.reader.sdk;

import android.graphics.RectF;

import com.ralvavan.dp.reader.model.IssueData;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

public interface EventBusService extends Service {
    void addListener(BusListener listener);
    void removeListener(BusListener listener);
    /**
     * Nothing in this signature ties an event type to the params it needs.
     */
    void dispatch(int eventType, Object... params);

    interface BusListener {
        void onBusEvent(AVEReaderContext readerContext, ReaderEvent event);
    }

    interface ReaderEvent {
        int getType();
        Location getLocation();
        long getTimestamp();
        IssueData getIssue();
    }

    interface ReaderLaunchedEvent extends ReaderEvent {
        String getUniqueDocumentID();
    }

    interface ReaderQuittingEvent extends ReaderEvent {
        long getSessionTime();
    }

    interface EngineSwitchedEvent extends ReaderEvent {
        Location getNewLocation();
        long getElapsedOnCurrentReader();
    }

    interface UserInterfaceEvent extends ReaderEvent {
        int getUIFeatureCode();
    }

    /**
     * Extends UserInterfaceEvent, so annotation events also carry a UI feature code.
     */
    interface AnnotationEvent extends UserInterfaceEvent {
        int getAnnotationType();
    }

    interface AnnotationToggledEvent extends AnnotationEvent {
        boolean isVisible();
    }

    /**
     * Extends ReaderEvent directly, so unlike annotation events it has no UI feature code.
     */
    interface ClippingCreatedEvent extends ReaderEvent {
        RectF getRelativeRect();
    }

    interface MenuItemClickedEvent extends UserInterfaceEvent {
        int getMenuItemType();
    }

    interface SearchedEvent extends UserInterfaceEvent {
        int getOccurrencesCount();
        String getSearchTerms();
    }

    interface TocJumpingEvent extends UserInterfaceEvent {
        Location getNewLocation();
    }

    interface BrowseBarJumpingEvent extends UserInterfaceEvent {
        Location getNewLocation();
    }

    interface FeatureStateChangedEvent extends UserInterfaceEvent {
        boolean isVisible();
    }

    /**
     * isUserInitiated separates location changes the user caused from other ones.
     */
    interface LocationChangingEvent extends ReaderEvent {
        long getCurrentLocationElapsedTime();
        Location getNewLocation();
        boolean isUserInitiated();
    }

    interface LayoutElementEvent extends ReaderEvent {
        /**
         * Returns a LayoutElementDescription, shared by the index, visibility, media and action
         * subtypes below.
         */
        LayoutElementDescription getLETrackingID();
    }

    /**
     * Carries both the previous and the new content index, so listeners need not track the old
     * one.
     */
    interface LEIndexChangedEvent extends LayoutElementEvent {
        int getNewContentIndex();
        int getPreviousContentIndex();
    }

    interface LEVisibilityChangedEvent extends LayoutElementEvent {
        boolean isVisible();
    }

    interface LEMediaEvent extends LayoutElementEvent {
        float getProgress();
    }

    interface AveActionEvent extends LayoutElementEvent {
        AveActionDescription getAveActionDescription();
    }
}
