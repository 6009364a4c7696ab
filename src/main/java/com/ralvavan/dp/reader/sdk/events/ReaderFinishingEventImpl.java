package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.Location;

import java.util.Map;

/**
 * package-private
 * An event when the reader is about to close
 * Stores additional data, the session duration
 */
class ReaderFinishingEventImpl  extends ReaderLifecycleEventImpl implements EventBusService.ReaderQuittingEvent {
    long _sessionTime;

    /**
     * Constructor is package-private
     *
     * @param location location of the user, when the reader is finishing
     * @param timeOnSession duration of the active reading session
     */
    ReaderFinishingEventImpl(@NonNull final Location location, final Long timeOnSession) {
        // 1003 marks the closing event, next to 1001 for launch. Subclasses do not carry a code of
        // their own.
        super(1003, location);
        // The Long is unboxed here, so a null duration throws a NullPointerException instead of
        // being stored.
        _sessionTime = timeOnSession;
    }

    /**
     * Used to dump the content of the event, for logs.
     * Will add additional data from the subclass
     * @return a map containing the current object
     */
    @Override
    public Map<String, Object> dumpDebugMap() {
        Map<String, Object> map = super.dumpDebugMap();
        // Added after the parent's entries, so an "elapsed" key set by the parent would be
        // overwritten.
        map.put("elapsed", _sessionTime);
        return map;
    }

    //EventBusService.ReaderQuittingEvent
    /**
     * Duration of the current reading session
     *
     * @return the duration, as a long
     */
    @Override
    public long getSessionTime() {
        return _sessionTime;
    }
}
