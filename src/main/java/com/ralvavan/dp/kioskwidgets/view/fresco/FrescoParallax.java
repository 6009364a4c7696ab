package com.ralvavan.dp.kioskwidgets.view.fresco;

import android.graphics.PointF;

/**
 * Class to handle when Fresco should move the focus point to
 * make an image parallaxe and create the scroll effect of an horizontal parallaxe
 *
 * To work, an ImageView need to listen scroll movement of its parent ScrollView
 * and use {@link #calculateNewFocusPoint(float, int, float, float)} to change its focus point
 *
 */
public class FrescoParallax {


    /**
     * Calculate the focus point on a specific image, to recreate a parallax effect
     * depending on the position of another view around (likely the same position of an
     * imageView, but higher). Fresco param is setFocusPoint() with the returned PointF.
     *
     *
     * @param visibleWidth The width of the area of the image which is visible,
     *                     not hide (nor outside visible window, nor out of the window
     *                     and caught by a scrollview parent or anything)
     * @param imageWidth  The full width of the image
     * @param imageScrollX Current X position of image on its scrollParent window
     *                     (When scrolling, the X position has an effect on the final image)
     * @param factorForFullMovementOnX Strength of the parallax movement, the visible half width
     *                                 is divided by this factor
     * @return The focus point on a scale of 0f to 1f for a specific facebook attribute
     */
    public static PointF calculateNewFocusPoint(float visibleWidth, int imageWidth,
                                                float imageScrollX, float factorForFullMovementOnX) {
        // The arithmetic works on floats, so a zero factorForFullMovementOnX or a zero imageWidth
        // plus visibleWidth yields Infinity or NaN rather than an exception.
        float originImageCropForCurrentWindow = 0.5f;

        // Half of the visible area
        float viewHalfWidth = visibleWidth / 2f;

        float originImageCenterX = (imageWidth + visibleWidth) / 2f;

        // Crop margin on each side, relative to the movement factor
        float imageCropWidthAsPercent = viewHalfWidth / factorForFullMovementOnX;
        // This is 0 when imageScrollX equals (imageWidth - visibleWidth) / 2. For example, with
        // imageWidth 800 and visibleWidth 400, the center is 600, so scrollX 200 gives 0 and
        // scrollX 0 gives -1/3.
        float imageScrollXPercentCoefficient = (imageScrollX + visibleWidth - originImageCenterX) / originImageCenterX;

        // 0f when the image is centered

        float currentSelectedCrop = originImageCropForCurrentWindow + (imageScrollXPercentCoefficient / 2f);
        // A crop of 0.5 always maps to 0.5 whatever the margin, since (1 - 2m) * 0.5 + m = 0.5.
        // Continuing the example, scrollX 0 gives a crop of 0.5 - 1/6, about 0.333.
        float horizontalImageMoving = ((1f - imageCropWidthAsPercent - imageCropWidthAsPercent) * currentSelectedCrop) +
                imageCropWidthAsPercent ;
        return new PointF(0.5f, horizontalImageMoving);
    }
}
