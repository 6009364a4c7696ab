/*
 * One-method callback passing an implementer a color channel number and color.
 */
package com.ralvavan.dp.reader.engine;

public interface OnColorChannelModified {
    void onColorChannelModified(int colorChannel, int color);
}
