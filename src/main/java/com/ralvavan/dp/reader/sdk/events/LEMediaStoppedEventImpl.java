/*
 * Media event of a layout element: passes type code 1063, the location, the element description
 * and the nullable Float progress to LEMediaEventImpl.
 */
package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.sdk.Location;

class LEMediaStoppedEventImpl extends LEMediaEventImpl {
    LEMediaStoppedEventImpl(@NonNull Location location, @NonNull LayoutElementDescription element, Float progress) {
        super(1063, location, element, progress);
    }
}
