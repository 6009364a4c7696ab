/*
 * Callback interface whose one method hands an implementer a selected Rect.
 */
package com.ralvavan.dp.reader.engine;

import android.graphics.Rect;

public interface OnClippingRequest {
    void requestClippingTool(Rect selectedRect);
}
