// Stand-in for the Zaltero PDF SDK (com.zaltero.gsdk.utils): a width/height pair in PDF points.
package com.zaltero.gsdk.utils;

public class SizeF {

    private final float mWidth;
    private final float mHeight;

    public SizeF(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }
}
