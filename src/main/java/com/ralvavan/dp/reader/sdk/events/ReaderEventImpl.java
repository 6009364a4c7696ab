package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.reader.ReaderExtraOptions;
import com.ralvavan.dp.reader.model.IssueData;
import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.Location;
import com.ralvavan.framework.utils.datetime.DateTimeUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This is the internal implementation of the ReaderEvent interface.
 * The event system instantiates its subclasses through reflection,
 * so their constructors must keep their signatures.
 */
public class ReaderEventImpl implements EventBusService.ReaderEvent {
    int _type;
    long _timestamp;
    Location _location;
    IssueData _issueData;

    /**
     * The timestamp and issue data are taken when the event is built, which is when it is
     * dispatched, not when the listener reads it. The issue data comes from whatever the singleton
     * holds at that moment.
     */
    ReaderEventImpl(int type, @NonNull Location location) {
        _type = type;
        _timestamp = DateTimeUtils.getUTCTime();
        _location = location;
        _issueData = ReaderExtraOptions.getInstance().getIssueData();
    }

    public Map<String, Object> dumpDebugMap() {
        // LinkedHashMap keeps insertion order, so type, time and cloc print first. Subclasses call
        // super and then add their own keys after them.
        return new LinkedHashMap<String, Object>() {{
            // This throws for a type that getTextForEventType doesn't know, and then toString
            // fails too.
            put("type", EventBusServiceImpl.getTextForEventType(_type));
            put("time", DateTimeUtils.debugFormat(_timestamp));
            put("cloc", _location);
        }};
    }

    /**
     * The internal type of the event (the internal id on the eventbussystem)
     *
     * @return the event type
     */
    @Override
    public int getType() {
        return _type;
    }

    /**
     * The current location when the event happened.
     *
     * @return the current location when the event happened
     */
    @Override
    @Nullable
    public Location getLocation() {
        return _location;
    }

    /**
     * Gets the exact epoch timestamp when the event happened.
     *
     * @return the millisieconds since epoch
     */
    @Override
    public long getTimestamp() {
        return _timestamp;
    }
    /**
     * Returns the current issue data
     * @return an issue data
     */
    @Override
    public IssueData getIssue() {
        return _issueData;
    }

    @Override
    public String toString() {
        return "Event" + dumpDebugMap().toString();
    }
}
