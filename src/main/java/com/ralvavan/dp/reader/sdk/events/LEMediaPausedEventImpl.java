/*
 * Media event of a layout element: passes type code 1062, the location, the element description
 * and the nullable Float progress to LEMediaEventImpl.
 */
package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.sdk.Location;

class LEMediaPausedEventImpl extends LEMediaEventImpl {
    LEMediaPausedEventImpl(@NonNull Location location, @NonNull LayoutElementDescription element, Float progress) {
        super(1062, location, element, progress);
    }
}
