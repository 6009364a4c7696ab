/*
 * Base for events about one layout element: it keeps the element's description beside the type and
 * location kept by its parent, and hands it to listeners.
 */
package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.Location;

import java.util.Map;

class LayoutElementEventImpl extends EngineEventImpl implements EventBusService.LayoutElementEvent {
    LayoutElementEventImpl(int type, @NonNull Location location, @NonNull LayoutElementDescription element) {
        super(type, location);
        _le = element;
    }

    LayoutElementDescription _le;
    @Override
    public Map<String, Object> dumpDebugMap() {
        Map<String, Object> debugMap = super.dumpDebugMap();
        // Only the element's ID goes into the debug map, but getLETrackingID returns the whole
        // description.
        debugMap.put("leID", _le.getID());
        return debugMap;
    }

    /**
     * Gets the description of the interacted layout element.
     * @return the layout element description
     */
    @Override
    @NonNull
    public LayoutElementDescription getLETrackingID() {
        return _le;
    }
}
