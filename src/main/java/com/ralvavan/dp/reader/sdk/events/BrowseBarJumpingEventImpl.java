/*
 * Browse-bar event with code 1034 and feature code 2. It keeps a second location besides the one
 * passed to the parent, and its debug map lists that location under "target".
 */
package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.Location;

import java.util.Map;

class BrowseBarJumpingEventImpl extends UserInterfaceEventImpl implements EventBusService.BrowseBarJumpingEvent {

    Location _newLocation;

    BrowseBarJumpingEventImpl(@NonNull Location location, @NonNull Location newLocation) {
        // 2: browse feature
        super(1034, location, 2);
        // The parent holds the location current when the event is made; this field holds the
        // separate location passed in as newLocation.
        _newLocation = newLocation;
    }

    @NonNull
    @Override
    public Location getNewLocation() {
        return _newLocation;
    }

    @Override
    public Map<String, Object> dumpDebugMap() {
        Map<String, Object> map = super.dumpDebugMap();
        map.put("target", _newLocation);
        return map;
    }
}
