/*
 * Callback receiving, for a detected reflow, the layout container, a reading motion, the touch
 * point and the ITouchEventWell gesture type.
 */
package com.ralvavan.dp.reader.readingmotion;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;

public interface OnReflowDetectorListener {
    void onReflowDetected(LayoutContainer layoutContainer, ReadingMotion readingMotion, Constants.Point pointTouch, ITouchEventWell.GestureType type);
}
