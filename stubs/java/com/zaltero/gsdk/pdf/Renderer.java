// Stand-in for the Zaltero PDF SDK (com.zaltero.gsdk.pdf): a render target wrapping an android Bitmap.
package com.zaltero.gsdk.pdf;

import android.graphics.Bitmap;

import com.zaltero.gsdk.PDFException;

public class Renderer {

    Bitmap mBitmap;

    private Renderer(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public static Renderer create(Bitmap bitmap) throws PDFException {
        if (bitmap == null) throw new PDFException(-9);
        return new Renderer(bitmap);
    }

    public void release() {
        mBitmap = null;
    }
}
