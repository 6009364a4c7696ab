/*
 * Draws the bitmap clipped to the part right of a split point that follows the drawable level.
 */
package com.ralvavan.dp.reader.layoutelements.imagecomparator;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class AfterClipDrawable extends ClipDrawableAbs {
	
	AfterClipDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	@Override
	protected void doClip(Canvas canvas) {
		// Level 5000 with _dstRect.right 800 gives a split at 400.
		final int width = (int) (_dstRect.right * (getLevel() / 10000f));
		// the clip starts 3 pixels left of the split position
		canvas.clipRect(width - 3, _dstRect.top, 
			_dstRect.right, _dstRect.bottom);
	}
}
