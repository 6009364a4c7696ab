package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.Location;

import java.util.Map;

/**
 * package-private
 * An event when the user navigates through the table of contents, and chooses to go to another part
 * of this document (which is then the current location)
 */
class TocJumpingEventImpl extends UserInterfaceEventImpl implements EventBusService.TocJumpingEvent {

    Location _newLocation;

    /**
     * Constructor is package-private
     *
     * @param previousLocation the location of the user, before the jump
     * @param newLocation      the new location, AFTER the user has jumped to a new location
     */
    TocJumpingEventImpl(@NonNull final Location previousLocation, @NonNull final Location newLocation) {

        // The parent's location is the position before the jump. The destination is only kept in
        // _newLocation.
        super(1033, previousLocation, 5);
        _newLocation = newLocation;
    }

    /**
     * Used to dump the content of the event, for logs.
     * Will add additional data from the subclass
     *
     * @return a map containing the current object
     */
    @Override
    public Map<String, Object> dumpDebugMap() {
        Map<String, Object> map = super.dumpDebugMap();
        // Stores the Location object itself rather than a string form of it.
        map.put("target", _newLocation);
        return map;
    }

    //EventBusService.TocJumpingEvent
    @NonNull
    @Override
    public Location getNewLocation() {
        return _newLocation;
    }
}
