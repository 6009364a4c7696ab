/*
 * Layout element event: passes type code 1052, the location and the element's description to
 * LayoutElementEventImpl, the layout element event base.
 */
package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.sdk.Location;

class LEUserGestureDetectedEventImpl extends LayoutElementEventImpl {
    LEUserGestureDetectedEventImpl(@NonNull Location location, @NonNull LayoutElementDescription element) {
        super(1052, location, element);
    }
}
