/*
 * Callback receiving a new reading zone, its target rectangle and the scale for it.
 */
package com.ralvavan.dp.reader.readingmotion;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingZone;

public interface OnReadingMotionChangedListener {
    void onReadingZoneChanged(ReadingZone zone, Constants.Rect targetRect, double scale);
}
