package com.ralvavan.dp.reader.layoutelements.translation.render;

import android.graphics.Bitmap;

/**
 * Told when the translation renderer is ready and when it has rendered a bitmap.
 */
public interface RenderListener {
    void onRender(Bitmap bmp);

    void isReady();
}
