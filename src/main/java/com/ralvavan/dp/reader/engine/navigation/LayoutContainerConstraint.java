/*
 * Works out the top-left corner at which a rectangle should sit relative to a container, one axis
 * at a time. On each axis, a rectangle larger than the container is pushed back so no gap shows at
 * either edge, and a rectangle that fits is centered.
 */
package com.ralvavan.dp.reader.engine.navigation;

import com.ralvavan.dp.reader.model.Constants;

public class LayoutContainerConstraint {

    /**
     * Shared result that every call overwrites and returns, so callers must copy x and y before
     * calling again.
     */
    private static Constants.Point sPointResult = new Constants.Point();

    public static Constants.Point getContrainedRectangleTopLeft(Constants.Rect rectangle, Constants.Rect container) {

        sPointResult.x = rectangle.origin.x;
        sPointResult.y = rectangle.origin.y;

        // Horizontal

        if (rectangle.size.width > container.size.width) {
            // The offset is compared with a negative slack, so this fires when the right edge
            // would leave a gap; for example, a container at 0 of width 100 and a rectangle of
            // width 150 at -80 gives -80 < -50, so x becomes -50.
            if (rectangle.origin.x - container.origin.x < container.size.width - rectangle.size.width) {
                sPointResult.x = Math.round(container.origin.x + (container.size.width - rectangle.size.width));
            }

            if (rectangle.origin.x > container.origin.x) {
                sPointResult.x = Math.round(container.origin.x);
            }

        } else {
            // Centers the rectangle; for example, width 40 in a container at 0 of width 100 gives
            // 0 + 50 - 20 = 30.
            sPointResult.x = container.origin.x + (container.size.width / 2 - rectangle.size.width / 2);
        }

        // Vertical

        if (rectangle.size.height > container.size.height) {
            if (rectangle.origin.y - container.origin.y < container.size.height - rectangle.size.height) {
                sPointResult.y = Math.round(container.origin.y + (container.size.height - rectangle.size.height));
            }

            if (rectangle.origin.y > container.origin.y) {
                sPointResult.y = Math.round(container.origin.y);
            }

        } else {
            sPointResult.y = container.origin.y + (container.size.height / 2 - rectangle.size.height / 2);
        }

        return sPointResult;
    }
}
