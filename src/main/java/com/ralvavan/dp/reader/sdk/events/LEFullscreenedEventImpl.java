/*
 * Layout element event: passes type code 1051, the location and the element's description to
 * LayoutElementEventImpl.
 */
package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.sdk.Location;

class LEFullscreenedEventImpl extends LayoutElementEventImpl {
    LEFullscreenedEventImpl(@NonNull Location location, @NonNull LayoutElementDescription element) {
        super(1051, location, element);
    }
}
