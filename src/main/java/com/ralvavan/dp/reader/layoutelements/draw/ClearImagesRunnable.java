/*
 * Swaps the owner's overlay and canvas views to a transparent drawable so that neither shows an
 * image; because it changes views, it belongs on the owner's UI thread.
 */
package com.ralvavan.dp.reader.layoutelements.draw;

import android.graphics.drawable.ColorDrawable;

class ClearImagesRunnable implements Runnable {
    final LEDraw owner;

    ClearImagesRunnable(LEDraw owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner._overlayView.setImageDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        owner._canvasView.setImageDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }
}
