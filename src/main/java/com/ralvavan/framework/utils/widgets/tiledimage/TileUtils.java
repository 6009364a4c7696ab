/*
 * Integer tile geometry: the bounds of one tile clamped to the image, tile counts by ceiling
 * division, and the range of tile indices that covers a rectangle.
 */
package com.ralvavan.framework.utils.widgets.tiledimage;

import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;

/**
 * Helper class to get the tiling happen.
 */
public class TileUtils {

    static final boolean VALIDATE_INPUTS = false;

    public static void getTileBounds(@NonNull Rect dst, int tileSize, int column, int row, int totalWidth, int totalHeight) {
        // Right and bottom are clamped to the image size for the final row and column.
        int left = column * tileSize;
        int top = row * tileSize;
        int right = Math.min(totalWidth, (column + 1) * tileSize);
        int bottom = Math.min(totalHeight, (row + 1) * tileSize);
        dst.set(left, top, right, bottom);
    }

    public static void getTileBounds(@NonNull RectF dst, int tileSize, int column, int row, int totalWidth, int totalHeight) {
        float left = column * tileSize;
        float top = row * tileSize;
        float right = Math.min(totalWidth, (column + 1) * tileSize);
        float bottom = Math.min(totalHeight, (row + 1) * tileSize);
        dst.set(left, top, right, bottom);
    }

    public static int getTileCount(int totalWidth, int tileSize) {
        // Ceiling division: 1000 pixels with tileSize 256 gives 3 plus 1 for the remainder, so 4
        // tiles, while 1024 gives exactly 4.
        return totalWidth / tileSize + (totalWidth % tileSize == 0 ? 0 : 1);
    }

    public static void getTileRect(@NonNull Rect tileRect, @NonNull RectF transformedRect, int tileSize, int tileCountW, int tileCountH) {
        // Edges are rounded to tile indices, then widened by one tile on each side and clamped to
        // the valid index range. A rect from 300 to 900 with tileSize 256 gives 1 and 4, which
        // widen to 0 and 5, and the 5 becomes 3 if tileCountW is 4.
        int left = Math.round(transformedRect.left / tileSize);
        int top = Math.round(transformedRect.top / tileSize);
        int right = Math.round(transformedRect.right / tileSize);
        int bottom = Math.round(transformedRect.bottom / tileSize);
        tileRect.set(Math.max(0, left-1), Math.max(0, top-1), Math.min(tileCountW - 1, right+1), Math.min(tileCountH - 1, bottom+1));
    }
}
