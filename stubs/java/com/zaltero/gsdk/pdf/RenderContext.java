// Stand-in for the Zaltero PDF SDK (com.zaltero.gsdk.pdf): render settings (page-to-device matrix).
package com.zaltero.gsdk.pdf;

import android.graphics.Matrix;

public class RenderContext {

    Matrix mMatrix;

    public static RenderContext create() {
        return new RenderContext();
    }

    public void setMatrix(Matrix matrix) {
        mMatrix = matrix;
    }

    public void setHalftoneLimit(int limit) {
    }

    public void release() {
        mMatrix = null;
    }
}
