package com.ralvavan.dp.reader.readingmotion;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;

import java.util.List;

/**
 * Reading motion detector interface
 * 
 */
public abstract class ReadingMotionDetector {

    // CONSTANTS
    private static final String LOG_TAG = "ReadingMotionDetector";
    private static final boolean DEBUG_ENABLE = true;

    // PUBLIC

    /**
     * Factory allowing to create an instance of ReadingMotionDetectEvent
     * <p/>
     * 
     * @param layoutContainer
     * @param ptarget
     * @param indexRM
     * @param indexRZ
     * @param rm
     */
    public static ReadingMotionDetectEvent createReadingMotionDetectEvent(LayoutContainer layoutContainer, Constants.Point ptarget, int indexRM, int indexRZ, ReadingMotion rm) {
        // Returns a new event on each call, with all four values copied from the arguments.
        ReadingMotionDetectEvent ret = new ReadingMotionDetectEvent(layoutContainer);
        ret.setPTarget(ptarget);
        ret.setIndexRM(indexRM);
        ret.setIndexRZ(indexRZ);
        ret.setReadingMotion(rm);

        return ret;
    }

    /**
     * Detect if there is a reading motion at specified position
     * <p/>
     * 
     * @param layoutContainer
     * @param sourceRect
     * @param touchPoint
     * @param screenOrigin
     * @return A ReadingMotionDetectEvent instance or null if none
     */
    public static ReadingMotionDetectEvent detectReadingMotion(LayoutContainer layoutContainer, Constants.Rect sourceRect, Constants.Point touchPoint, Constants.Size screenOrigin) {
        // With no container or no page model there is nothing to test. The rect, point and origin
        // are read only when reading motions exist, so a null one fails only in that case.
        if (layoutContainer == null || layoutContainer.getPageModel() == null) {
            return null;
        }

        int indexRM = -1;
        int indexRZ = -1;
        ReadingMotion rm = null;

        List<ReadingMotion> readingMotions = layoutContainer.getPageModel().getReadingMotions();

        if (readingMotions != null) {
            int i = 0;
            int j;
            // One rectangle is reused for every zone to avoid an allocation per iteration.
            Constants.Rect zone = new Constants.Rect();

            for (ReadingMotion readingMotion : readingMotions) {
                if (readingMotion != null && readingMotion.getReadingZones() != null) {
                    j = 0;
                    for (ReadingZone readingZone : readingMotion.getReadingZones()) {
                        // Zone values are ratios of sourceRect, shifted by the screen origin. For
                        // example, origin x 100, width 400, zone x 0.25 and screen origin width 10
                        // give 100 + 100 + 10 = 210.
                        zone.origin.x = sourceRect.origin.x + readingZone.getZone().origin.x * sourceRect.size.width + screenOrigin.width;
                        zone.origin.y = sourceRect.origin.y + readingZone.getZone().origin.y * sourceRect.size.height + screenOrigin.height;
                        zone.size.width = readingZone.getZone().size.width * sourceRect.size.width;
                        zone.size.height = readingZone.getZone().size.height * sourceRect.size.height;

                        // There is no break, so when zones overlap, the last containing zone in
                        // list order wins.
                        if (zone.contains(touchPoint)) {
                            indexRM = i;
                            indexRZ = j;
                        }
                        j++;
                    }
                }

                // The counter also advances for null motions, so indexRM stays equal to the
                // position in the list.
                i++;
            }

            if (indexRM != -1 && indexRZ != -1) {
                rm = readingMotions.get(indexRM);
            } else {
                indexRM = -1;
                indexRZ = -1;
                rm = null;
            }
        }

        ReadingMotionDetectEvent ret = null;
        if (indexRM != -1 && indexRZ != -1 && rm != null) {
            layoutContainer.invalidate();

            // The event carries the touch point itself, not the centre of the zone.
            ret = createReadingMotionDetectEvent(layoutContainer, touchPoint, indexRM, indexRZ, readingMotions.get(indexRM));
        }

        return ret;
    }

    /**
     * Detect the reading zone which is the most visible in a rectangle
     * <p/>
     * 
     * @param layoutContainer
     * @param relativeObject
     *            Bounding box or object to check with
     * @param visibleRect
     *            The visible rectangle to intersect the reading zones with
     * @param aScreenOrigin
     *            The object on screen origin if card "fullscreen" relatively to user
     * @return A ReadingMotionDetectEvent instance or null if none
     */
    public static ReadingMotionDetectEvent detectReadingMotion(LayoutContainer layoutContainer, Constants.Rect relativeObject, Constants.Rect visibleRect, Constants.Size aScreenOrigin) {
        // Look for the reading zone with the best visible coverage
        int matchedIndexRM = -1, matchedIndexRZ = -1;
        // Starting at 0 with a strict comparison means a zone with no visible part is never
        // chosen, and on equal coverage the earliest zone wins.
        double matchedRatio = 0;
        Constants.Point matchedPoint = new Constants.Point(0, 0);

        // Unlike the point version, nothing here is null-checked. The container, page model,
        // motion list and every motion's zone list must exist.
        List<ReadingMotion> matchedReadingMotionList = layoutContainer.getPageModel().getReadingMotions();
        int rmLength = matchedReadingMotionList.size();

        ReadingMotion matchedRM;
        ReadingZone matchedRZ;
        int rzRatiosLength;

        // Rectangles used in loops, for creating only one instance of each of them
        Constants.Rect trIntersectionRect = new Constants.Rect();
        Constants.Rect trObjectRect = new Constants.Rect();

        for (int i = 0; i < rmLength; i++) {
            matchedRM = matchedReadingMotionList.get(i);
            rzRatiosLength = matchedRM.getReadingZones().size();
            for (int j = 0; j < rzRatiosLength; j++) {
                matchedRZ = matchedRM.getReadingZones().get(j);

                // Convert ratios to pixels in current document reference frame
                trObjectRect.origin.x = relativeObject.origin.x + matchedRZ.getZone().origin.x * relativeObject.size.width;
                trObjectRect.origin.y = relativeObject.origin.y + matchedRZ.getZone().origin.y * relativeObject.size.height;
                trObjectRect.size.width = matchedRZ.getZone().size.width * relativeObject.size.width;
                trObjectRect.size.height = matchedRZ.getZone().size.height * relativeObject.size.height;

                // Reading motion detection
                trIntersectionRect.set(trObjectRect);
                // The ratio below reads trIntersectionRect, so this call has to leave the
                // intersection in its argument.
                visibleRect.intersect(trIntersectionRect);

                // Compute the percentage coverage of the widget's viewport
                double rzRatio = ((trIntersectionRect.size.width * trIntersectionRect.size.height) / (trObjectRect.size.width * trObjectRect.size.height)) * 100;

                // if the reading zone is in a better position than the previous
                if (rzRatio > matchedRatio) {
                    // Save point center of the rect visible
                    matchedPoint = trIntersectionRect.getCenter();

                    // Convert the intersection origin to the current document reference frame
                    trIntersectionRect.origin.x = trIntersectionRect.origin.x - relativeObject.origin.x + aScreenOrigin.width;
                    trIntersectionRect.origin.y = trIntersectionRect.origin.y - relativeObject.origin.y + aScreenOrigin.height;

                    // Keep the debug rectangle and the best match so far
                    layoutContainer.setDebugReadingMotion((Constants.Rect) trIntersectionRect.clone());

                    matchedRatio = rzRatio;
                    matchedIndexRM = i;
                    matchedIndexRZ = j;
                }
            }
        }

        ReadingMotionDetectEvent ret = null;
        if (matchedIndexRM != -1 && matchedIndexRZ != -1) {
            layoutContainer.invalidate();
            matchedRM = matchedReadingMotionList.get(matchedIndexRM);
            ret = createReadingMotionDetectEvent(layoutContainer, matchedPoint, matchedIndexRM, matchedIndexRZ, matchedReadingMotionList.get(matchedIndexRM));
        }

        return ret;
    }

    /**
     * Detect the scene id at specified position
     * <p/>
     * 
     * @param layoutContainer
     * @param sourceRect
     * @param touchPoint
     * @param screenOrigin
     * @return The scene id of the first reading zone of the reading motion found, or null if none
     */
    public static String detectSceneId(LayoutContainer layoutContainer, Constants.Rect sourceRect, Constants.Point touchPoint, Constants.Size screenOrigin) {
        String sceneId = null;

        // This reads getPage(), not getPageModel(), and checks nothing for null.
        List<ReadingMotion> readingMotions = layoutContainer.getPage().getReadingMotions();

        for (ReadingMotion readingMotion : readingMotions) {

            for (ReadingZone readingZone : readingMotion.getReadingZones()) {
                double originX = sourceRect.origin.x + readingZone.getZone().origin.x * sourceRect.size.width + screenOrigin.width;
                double originY = sourceRect.origin.y + readingZone.getZone().origin.y * sourceRect.size.height + screenOrigin.height;
                double width = readingZone.getZone().size.width * sourceRect.size.width;
                double height = readingZone.getZone().size.height * sourceRect.size.height;

                Constants.Rect zone = new Constants.Rect(originX, originY, width, height);

                if (zone.contains(touchPoint)) {
                    // The id comes from the motion's first zone, whatever zone was touched. If
                    // that id is null, the search moves on to the next motion.
                    sceneId = readingMotion.getReadingZones().get(0).getSceneID();
                    break;
                }
            }

            if (sceneId != null) {
                return sceneId;
            }
        }

        return sceneId;
    }
}
