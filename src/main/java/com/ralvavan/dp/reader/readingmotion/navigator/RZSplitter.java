package com.ralvavan.dp.reader.readingmotion.navigator;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;

import java.util.List;

/**
 * Composite reading zones spliter
 * 
 */
public abstract class RZSplitter {

    // PUBLIC

    /**
     * Find a split reading zone in a split reading zone list with a point
     * <p/>
     * 
     * @param splitRZs
     * @param sourceRect
     * @param touchPoint
     * @param screenOrigin
     *            The current screen origin
     * @return The index of the split reading zone containing the point, or 0 if none
     */
    public static int findSplitReadingZone(List<ReadingZone> splitRZs, Constants.Rect sourceRect, Constants.Point touchPoint, Constants.Size screenOrigin) {
        // The result is 0 for an empty list, for no match, and for a match on the first zone, so
        // callers cannot tell these apart.
        int ret = 0;

        int index = 0;

        Constants.Rect zone;
        for (ReadingZone readingZone : splitRZs) {
            // Zone values are ratios of sourceRect, offset by the screen origin, as in
            // ReadingMotionDetector.
            double originX = sourceRect.origin.x + readingZone.getZone().origin.x * sourceRect.size.width + screenOrigin.width;
            double originY = sourceRect.origin.y + readingZone.getZone().origin.y * sourceRect.size.height + screenOrigin.height;
            double width = readingZone.getZone().size.width * sourceRect.size.width;
            double height = readingZone.getZone().size.height * sourceRect.size.height;

            zone = new Constants.Rect(originX, originY, width, height);

            // The first containing zone wins, and later overlapping zones are ignored.
            if (zone.contains(touchPoint)) {
                ret = index;
                break;
            }

            index++;
        }

        return ret;
    }

    /**
     * Get the splitted reading zones from a container and a " parent" reading motion, for the container's original size
     * <p/>
     * 
     * @param layoutContainer
     * @param readingMotion
     * @param pdfDpi
     * @return A new list of splitted reading zones
     */
    public static List<ReadingZone> getSplitReadingZonesOriginalSize(LayoutContainer layoutContainer, ReadingMotion readingMotion, float pdfDpi) {
        Constants.Size originalSize = layoutContainer.getOriginalSize();
        // The splitting itself is done by the reading motion, using the container's original size
        // and the given DPI.
        return readingMotion.splitedReadingZonesOriginalSize(originalSize, pdfDpi);
    }

}
