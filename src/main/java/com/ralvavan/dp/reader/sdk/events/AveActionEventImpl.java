/*
 * Layout element event with code 1055 that also carries the action description for that element.
 * Its debug map adds the action's name to the parent's entries.
 */
package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.Location;

import java.util.Map;

class AveActionEventImpl extends LayoutElementEventImpl implements EventBusService.AveActionEvent {

    AveActionDescription _action;

    AveActionEventImpl(@NonNull Location location, @NonNull LayoutElementDescription layoutElement, AveActionDescription action) {
        super(1055, location, layoutElement);
        // The constructor stores the action without checking it, yet the getter is declared
        // non-null.
        _action = action;
    }

    @NonNull
    @Override
    public AveActionDescription getAveActionDescription() {
        return _action;
    }

    @Override
    public Map<String, Object> dumpDebugMap() {
        Map<String, Object> map = super.dumpDebugMap();
        // Calls a method on the action, so a debug dump needs a non-null action.
        map.put("action", _action.getActionName());
        return map;
    }
}
