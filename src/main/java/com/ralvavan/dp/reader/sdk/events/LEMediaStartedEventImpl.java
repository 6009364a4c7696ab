/*
 * Media event of a layout element: passes type code 1061, the location, the element description
 * and the nullable Float progress to LEMediaEventImpl.
 */
package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.sdk.Location;

class LEMediaStartedEventImpl extends LEMediaEventImpl {
    LEMediaStartedEventImpl(@NonNull Location location, @NonNull LayoutElementDescription element, Float progress) {
        super(1061, location, element, progress);
    }
}
