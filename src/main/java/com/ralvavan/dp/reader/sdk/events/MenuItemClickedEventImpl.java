/*
 * Reports a click on a menu item, as event type 1031, keeping the clicked item code.
 */
package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.Location;
import com.ralvavan.dp.reader.sdk.UserInterfaceUtils;

import java.util.Map;

class MenuItemClickedEventImpl extends UserInterfaceEventImpl implements EventBusService.MenuItemClickedEvent {
    int _menuItemType;
    MenuItemClickedEventImpl(@NonNull Location location, Integer menuItemType) {
        // Passes the constant 1 where FeatureStateChangedEventImpl passes its feature code, so
        // every menu click carries that same value.
        super(1031, location, 1);
        _menuItemType = menuItemType;
    }

    @Override
    public Map<String, Object> dumpDebugMap() {
        Map<String, Object> debugMap = super.dumpDebugMap();
        // The debug map shows the item code as text through UserInterfaceUtils, while
        // getMenuItemType returns the raw int.
        debugMap.put("menuItemType", UserInterfaceUtils.getStringFromSDKMenuItemCode(_menuItemType));
        return  debugMap;
    }

    /**
     * Returns the menu item type that was clicked.
     *
     * @return the menu item type clicked.
     */
    @Override
    public int getMenuItemType() {
        return _menuItemType;
    }
}
