package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.Location;

import java.util.Map;

class LocationChangingEventImpl extends EngineEventImpl implements EventBusService.LocationChangingEvent {
    Location _newLocation;
    long _elapsedOnCurrentLocation;
    boolean _isUserInitiated;

    /**
     * currentLocation goes to the base class as the event location and is the location being left.
     * millisAtLastLocation is a duration, not a timestamp. The boxed Long and Boolean are needed
     * for the constructor lookup by runtime class.
     */
    LocationChangingEventImpl(@NonNull Location currentLocation, @NonNull Location newLocation, Long millisAtLastLocation,  Boolean userInitiated) {
        super(1041, currentLocation);
        _newLocation = newLocation;
        _elapsedOnCurrentLocation = millisAtLastLocation;
        _isUserInitiated = userInitiated;
    }

    @Override
    public Map<String, Object> dumpDebugMap() {
        Map<String, Object> debugMap = super.dumpDebugMap();
        debugMap.put("target", _newLocation);
        debugMap.put("elapsed", _elapsedOnCurrentLocation);
        debugMap.put("user", _isUserInitiated);
        return debugMap;
    }

    /**
     * The elapsed time on the current Location, in milis. This way we can know
     * the elapsed time on a page, for instance
     * @return the elapsed time on the current Location, in milis, since the we started having that location
     */
    @Override
    public long getCurrentLocationElapsedTime() {
        return _elapsedOnCurrentLocation;
    }

    /**
     * Gets the new location the reader is going to move to, it gets the curren location from
     * the BusEvent getLocation method
     * @return the new Location
     */
    @Override
    @NonNull
    public Location getNewLocation() {
        return _newLocation;
    }

    /**
     * This boolean indicates if the change is initiated by the user or comes from the system
     * @return if this is initiated by the user
     */
    @Override
    public boolean isUserInitiated() {
        return _isUserInitiated;
    }
}
