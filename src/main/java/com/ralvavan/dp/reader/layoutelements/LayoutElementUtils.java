/*
 * Turns a layout element's page-relative frame into absolute bounds: the frame's fractions are
 * multiplied by the original page size and a scale. The second overload also shrinks the result
 * uniformly to fit an available area, and when the frame or page size is null it falls back to the
 * description's non-page-relative bounds.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.graphics.Point;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

public class LayoutElementUtils {

    /**
     * Each value is fraction times page dimension times scale, e.g. x 0.25 on an 800-wide page at
     * scale 2 gives 400. If the frame or page size is null a default Rect is returned unchanged.
     */
    public static Constants.Rect getOriginalBounds(LayoutElementDescription description, double scale) {
        Constants.Rect rect = new Constants.Rect();
        Constants.Rect relativeFrame = description.getRelativeFrame();
        Constants.Size originalPageSize = description.getOriginalPageSize();

        if (relativeFrame != null && originalPageSize != null) {
            rect.origin.x = relativeFrame.origin.x * originalPageSize.width * scale;
            rect.origin.y = relativeFrame.origin.y * originalPageSize.height * scale;

            rect.size.width = relativeFrame.size.width * originalPageSize.width * scale;
            rect.size.height = relativeFrame.size.height * originalPageSize.height * scale;
        }
        return rect;
    }

    /**
     * availableBounds.x acts as the maximum width and availableBounds.y as the maximum height;
     * shrinking keeps the aspect ratio.
     */
    public static Constants.Rect getOriginalBounds(LayoutElementDescription description, Point availableBounds,
            double scale) {
        Constants.Rect rect = new Constants.Rect();
        Constants.Rect relativeFrame = description.getRelativeFrame();
        Constants.Size originalPageSize = description.getOriginalPageSize();

        if (relativeFrame != null && originalPageSize != null) {
            rect.origin.x = relativeFrame.origin.x * originalPageSize.width * scale;
            rect.origin.y = relativeFrame.origin.y * originalPageSize.height * scale;

            rect.size.width = relativeFrame.size.width * originalPageSize.width * scale;
            rect.size.height = relativeFrame.size.height * originalPageSize.height * scale;

            // Width is fitted first, e.g. a 1200-wide rect in 600 available gives ratio 0.5,
            // applied to origin and size alike.
            if (rect.size.width / (float) availableBounds.x > 1) {
                double reductionRatio = (double) availableBounds.x / rect.size.width;
                rect.origin.x = rect.origin.x * reductionRatio;
                rect.origin.y = rect.origin.y * reductionRatio;
                rect.size.width = rect.size.width * reductionRatio;
                rect.size.height = rect.size.height * reductionRatio;
            }

            // The height check runs on the already reduced rect, so after both steps the rect fits
            // both limits.
            if (rect.size.height / (float) availableBounds.y > 1) {
                double reductionRatio = (double) availableBounds.y / rect.size.height;
                rect.origin.x = rect.origin.x * reductionRatio;
                rect.origin.y = rect.origin.y * reductionRatio;
                rect.size.width = rect.size.width * reductionRatio;
                rect.size.height = rect.size.height * reductionRatio;
            }
        } else {
            // Fixed bounds are scaled, then fitted the same way; if they are empty the default
            // Rect is returned.
            if (!description.getNonPageRelativeBounds().isEmpty()) {
                rect.set(description.getNonPageRelativeBounds());

                Constants.Rect scaleRect = rect.scale(scale);
                if (scaleRect.size.width > availableBounds.x) {
                    double ratio = (float) availableBounds.x / scaleRect.size.width;
                    scaleRect = scaleRect.scale(ratio);
                }

                if (scaleRect.size.height > availableBounds.y) {
                    double ratio = (float) availableBounds.y / scaleRect.size.height;
                    scaleRect = scaleRect.scale(ratio);
                }

                rect = scaleRect;
            }
        }

        return rect;
    }

}
