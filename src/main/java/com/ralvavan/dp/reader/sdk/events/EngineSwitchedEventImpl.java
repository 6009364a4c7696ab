/*
 * Container event with code 1002 that records a target location and an elapsed value. Both are
 * exposed through getters and added to the debug map as "target" and "elapsed".
 */
package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.Location;

import java.util.Map;

class EngineSwitchedEventImpl extends ContainerEventImpl implements EventBusService.EngineSwitchedEvent {

    Location _newLocation;
    long _elapsedOnCurrentReader;

    EngineSwitchedEventImpl(@NonNull Location location, @NonNull Location newLocation, Long elapsedOnCurrentReader) {
        super(1002, location);
        _newLocation = newLocation;
        // The Long argument is unboxed into a primitive field, so passing null throws
        // NullPointerException during construction.
        _elapsedOnCurrentReader = elapsedOnCurrentReader;
    }

    @NonNull
    @Override
    public Location getNewLocation() {
        return _newLocation;
    }

    @Override
    public long getElapsedOnCurrentReader() {
        return _elapsedOnCurrentReader;
    }

    @Override
    public Map<String, Object> dumpDebugMap() {
        Map<String, Object> map = super.dumpDebugMap();
        map.put("target", _newLocation);
        // Stored as a primitive long, so it is boxed again when it is put into the map.
        map.put("elapsed", _elapsedOnCurrentReader);
        return map;
    }
}
