package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Converts between absolute coordinates and ratios of a reference width and height, so that
 * positions can be rescaled to another size.
 */
public class AnnotationDrawingHelper {

    /**
     * This class defines an interface to access the named values of a structure
     * @param <T> Class that will handle key/value
     */
    public static abstract class Ratio<T> {
        protected T _structure;
        protected List<String> _keys;

        Ratio(T structure) {
            _structure = structure;
            // provideKeys runs inside the base constructor, before any subclass field is assigned.
            // Implementations must not read subclass state.
            _keys = provideKeys();
        }

        /**
         * @return The list of key that this ratio contain
         */
        protected abstract List<String> provideKeys();

        /**
         * @return The structure of the ratio
         */
        public T getStructure() {
            return _structure;
        }

        /**
         * @return a new identical Ratio
         */
        public abstract Ratio<T> deepCopy();

        /**
         * @param keys keys to check
         * @return true if this ratio contains all of those keys
         */
        public boolean contain(String... keys) {
            for (String key: keys) {
                if (!_keys.contains(key)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * @param key Key to get the value for
         * @return value associated to the key
         */
        public abstract float get(String key);
    }

    /**
     * Create a ratio from a PointF
     */
    public static class PointFRatio extends Ratio<PointF> {

        public PointFRatio(PointF structure) {
            super(structure);
        }

        @Override
        protected List<String> provideKeys() {
            return new ArrayList<>(Arrays.asList("x", "y"));
        }

        @Override
        public Ratio<PointF> deepCopy() {
            return new PointFRatio(new PointF(_structure.x, _structure.y));
        }

        @Override
        public float get(String key) {
            if (key.equals("x")) {
                return _structure.x;
            } else if (key.equals("y")) {
                return _structure.y;
            } else {
                // An unknown key returns -1, which cannot be told apart from a real coordinate of
                // -1. Check the key with contain first.
                return -1f;
            }
        }

    }

    /**
     * Create a ratio from a RectF
     */
    public static class RectFRatio extends Ratio<RectF> {

        public RectFRatio(RectF structure) {
            super(structure);
        }

        @Override
        public List<String> provideKeys() {
            return new ArrayList<>(Arrays.asList("left", "top", "right", "bottom"));
        }

        @Override
        public Ratio<RectF> deepCopy() {
            return new RectFRatio(new RectF(_structure.left, _structure.top, _structure.right, _structure.bottom));
        }

        @Override
        public float get(String key) {
            if (key.equals("left")) {
                return _structure.left;
            } else if (key.equals("top")) {
                return _structure.top;
            } else if (key.equals("right")) {
                return _structure.right;
            } else if (key.equals("bottom")) {
                return _structure.bottom;
            } else {
                return -1f;
            }
        }
    }

    /**
     * Create a ratio from a X and Y value
     * @param value_x X value
     * @param max_x Maximum value
     * @param value_y Y value
     * @param max_y Maximum value
     * @return PointF with the right value
     */
    public static PointF getPointFRatio(float value_x, float max_x, float value_y, float max_y) {
        float ratio_x = getRatioFrom(value_x, max_x);
        float ratio_y = getRatioFrom(value_y, max_y);
        return new PointF(ratio_x, ratio_y);
    }

    /**
     * @param max reference value
     * @param value value to compare with the reference
     * @return value divided by max, or 0 if max is not positive
     */
    public static float getRatioFrom(float max, float value) {
        // A zero or negative reference size yields 0 instead of a division by zero or a sign flip.
        // For example, max 200 and value 50 give 0.25.
        if (max <= 0) {
            return 0f;
        }

        return value / max;
    }

    /**
     * @param initial RectF structure before transformation
     * @param value RectF after transformation
     * @return RectF containing for each value in RectF the ratio between (0,0) of the Initial RectF of the Item to the Position of the item
     */
    public static RectF getRatioFrom(RectF initial, RectF value) {
        // Only the initial rect's width and height are used, never its origin, so ratios are
        // measured from (0,0). With initial (100,100,300,500) and value.left 150, left becomes 150
        // / 200 = 0.75.
        float left = AnnotationDrawingHelper.getRatioFrom(initial.right - initial.left, value.left);
        float top = AnnotationDrawingHelper.getRatioFrom(initial.bottom - initial.top, value.top);
        float right = AnnotationDrawingHelper.getRatioFrom(initial.right - initial.left, value.right);
        float bottom = AnnotationDrawingHelper.getRatioFrom(initial.bottom - initial.top, value.bottom);
        return new RectF(left, top, right, bottom);
    }

    /**
     * @param initial RectF structure before transformation
     * @param value RectF[] after transformation
     * @return RectF[] containing for each value in RectF the ratio between (0,0) of the Initial RectF of the Item to the Position of the item
     */
    public static RectF[] getRatiosFrom(RectF initial, RectF[] value) {
        // A null or empty input returns null rather than an empty array.
        if (value == null || value.length <= 0) {
            return null;
        }

        RectF[] rectFs = new RectF[value.length];
        int i = 0;
        for (RectF r: value) {
            rectFs[i++] = AnnotationDrawingHelper.getRatioFrom(initial, r);
        }
        return rectFs;
    }

    /**
     * @param initial Original RectF structure
     * @param ratio RectF containing ratio for each dimension
     * @return the rect from ratio
     */
    public static RectF getRectFromRatio(RectF initial, RectF ratio) {
        // Inverse of getRatioFrom(RectF, RectF), again ignoring the origin. A width of 200 and a
        // ratio of 0.75 give 150.
        float left = (initial.right - initial.left) * ratio.left;
        float right = (initial.right - initial.left) * ratio.right;
        float top = (initial.bottom - initial.top) * ratio.top;
        float bottom = (initial.bottom - initial.top) * ratio.bottom;
        return new RectF(left, top, right, bottom);
    }

    /**
     * @param initial Original RectF structure
     * @param ratios RectF[] containing ratio for each dimension of each RectF
     * @return RectF[] of new values
     */
    public static RectF[] getRectFromRatios(RectF initial, RectF[] ratios) {
        // ratios must not be null. Unlike getRatiosFrom, this method has no null or empty
        // shortcut.
        RectF[] rectFs = new RectF[ratios.length];
        int i = 0;
        for (RectF r: ratios) {
            rectFs[i++] = AnnotationDrawingHelper.getRectFromRatio(initial, r);
        }
        return rectFs;
    }
}
