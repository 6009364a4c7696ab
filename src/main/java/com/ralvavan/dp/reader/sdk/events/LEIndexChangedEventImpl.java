/*
 * Carries a change of a layout element's content index, as event type 1053, from the previous
 * index to the new one. The bus finds this constructor by reflection from the runtime classes of
 * the dispatched values, so the indices arrive boxed as Integer.
 */
package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.Location;

import java.util.Map;

class LEIndexChangedEventImpl extends LayoutElementEventImpl implements EventBusService.LEIndexChangedEvent {
    int _prevIndex;
    int _newIndex;
    /**
     * Assigning the Integer arguments to int fields unboxes them, so a null index throws here.
     */
    LEIndexChangedEventImpl(@NonNull Location location, @NonNull LayoutElementDescription element, Integer prevIndex, Integer newIndex) {
        super(1053, location, element);
        _prevIndex = prevIndex;
        _newIndex = newIndex;
    }

    @Override
    public Map<String, Object> dumpDebugMap() {
        Map<String, Object> debugMap = super.dumpDebugMap();
        // These two keys follow the parent's entries and show up in toString, for example prev 2
        // and new 3.
        debugMap.put("prev", _prevIndex);
        debugMap.put("new", _newIndex);
        return debugMap;
    }

    /**
     * Returns the new content index
     *
     * @return new index
     */
    @Override
    public int getNewContentIndex() {
        return _newIndex;
    }

    /**
     * Returns the previous content index
     *
     * @return previous index
     */
    @Override
    public int getPreviousContentIndex() {
        return _prevIndex;
    }
}
