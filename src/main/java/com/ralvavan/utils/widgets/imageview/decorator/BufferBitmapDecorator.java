package com.ralvavan.utils.widgets.imageview.decorator;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Draws over an image in a buffer bitmap of the size set up for it.
 */
public abstract class BufferBitmapDecorator {

    private int _width;
    private int _height;

    /**
     * Sets the size of the image to decorate and of the area it is shown in.
     */
    public void setup(int bitmapWidth, int bitmapHeight, int[] pixelsFlattened, int hash, int width, int height) {
        _width = width;
        _height = height;
    }

    /**
     * @return a copy of the bitmap, of the size set up, with the decoration drawn over it
     */
    public Bitmap decorate(Bitmap bitmap) {
        Bitmap buffer = Bitmap.createBitmap(_width > 0 ? _width : bitmap.getWidth(), _height > 0 ? _height : bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(buffer);
        canvas.drawBitmap(bitmap, (buffer.getWidth() - bitmap.getWidth()) / 2f, (buffer.getHeight() - bitmap.getHeight()) / 2f, null);
        return processBitmap(buffer, canvas);
    }

    /**
     * Draws the decoration on the canvas of the buffer bitmap.
     */
    protected abstract Bitmap processBitmap(Bitmap bitmap, Canvas canvas);
}
