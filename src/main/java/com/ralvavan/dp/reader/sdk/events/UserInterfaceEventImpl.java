package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.Location;
import com.ralvavan.dp.reader.sdk.UserInterfaceUtils;

import java.util.Map;

/**
 * package-private
 * An event to be used when the user taps a button in a menu
 * <p>
 * Used by SearchedEventImpl and TocJumpingEventImpl
 * Stores a UI feature code
 */
class UserInterfaceEventImpl extends ContainerEventImpl implements EventBusService.UserInterfaceEvent {

    /**
     * Raw feature code. The debug map shows its name, while getUIFeatureCode returns this int.
     */
    int _uiFeatureCode;

    /**
     * Constructor is package-private
     *
     * @param eventCode     code to identify the launch point
     * @param location      location of the user, when the event occurs
     * @param uiFeatureCode code of the UI feature used
     */
    UserInterfaceEventImpl(int eventCode, @NonNull final Location location, final Integer uiFeatureCode) {
        super(eventCode, location);
        // The Integer is unboxed, so a null feature code throws a NullPointerException.
        _uiFeatureCode = uiFeatureCode;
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
        // Only the debug map converts the code to its name through UserInterfaceUtils.
        map.put("uiFeatureCode", UserInterfaceUtils.getStringFromSDKFeatureCode(_uiFeatureCode));
        return map;
    }

    //EventBusService.UserInterfaceEvent
    @Override
    public int getUIFeatureCode() {
        return _uiFeatureCode;
    }
}
