package com.ralvavan.playerscreen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Bitmap helpers for the page thumbnails.
 */
public class AFImageUtilities {

	/**
	 * Returns a new bitmap, larger by shadowSize on the right and bottom, holding the source
	 * over a shadow of the given colour offset by shadowSize. The source is left untouched.
	 */
	public static Bitmap addShadow(Bitmap source, int shadowSize, int shadowColor) {
		Bitmap result = Bitmap.createBitmap(source.getWidth() + shadowSize,
				source.getHeight() + shadowSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint shadowPaint = new Paint();
		shadowPaint.setColor(shadowColor);
		canvas.drawRect(shadowSize, shadowSize, result.getWidth(), result.getHeight(), shadowPaint);
		canvas.drawBitmap(source, 0, 0, null);
		return result;
	}
}
