/*
 * Compares an Android Matrix with the identity and interpolates between two matrices for property
 * animations. Both read the nine matrix values through getValues. The evaluator reuses its own two
 * arrays and one result Matrix on every call.
 */
package com.ralvavan.framework.utils.graphics;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

/**
 * Matrix helpers.
 */
public class MatrixUtils {

    /**
     * @return true when each value of the matrix is within epsilon of the identity's
     */
    public static boolean isCloseToIdentity(Matrix matrix, float epsilon) {
        float[] values = new float[9];
        matrix.getValues(values);
        for (int i = 0; i < 9; i++) {
            // The nine values are a row-major 3x3 array, so indices 0, 4 and 8 form the diagonal,
            // and i % 4 == 0 selects exactly those three.
            float identity = i % 4 == 0 ? 1f : 0f;
            if (Math.abs(values[i] - identity) > epsilon) {
                return false;
            }
        }
        return true;
    }

    /**
     * Animates a matrix value by value.
     */
    public static class MatrixEvaluator implements TypeEvaluator<Matrix> {

        private final float[] _start = new float[9];
        private final float[] _end = new float[9];
        /**
         * The same Matrix instance is returned by every evaluate call, so a caller that keeps a
         * result will see it change on the next frame.
         */
        private final Matrix _result = new Matrix();

        @Override
        public Matrix evaluate(float fraction, Matrix startValue, Matrix endValue) {
            startValue.getValues(_start);
            endValue.getValues(_end);
            for (int i = 0; i < 9; i++) {
                // Linear interpolation is written back into _end. For example, start 0, end 10 and
                // fraction 0.25 give 2.5.
                _end[i] = _start[i] + fraction * (_end[i] - _start[i]);
            }
            _result.setValues(_end);
            return _result;
        }
    }
}
