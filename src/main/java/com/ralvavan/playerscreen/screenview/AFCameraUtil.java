package com.ralvavan.playerscreen.screenview;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralvavan.xml.screen.AvePage;
import com.ralvavan.xml.screen.AveScene;
import com.ralvavan.xml.screen.AveShot;

/**
 * Camera arithmetic of the guided navigation. Scene bounds are fractions of the page, shot
 * bounds fractions of their scene; "reel" bounds are pixels of the page bitmap drawn at a zoom.
 * A camera translation is the page pixel shown at the top-left of the screen.
 */
public class AFCameraUtil {

	public static Rect getReelBoundsScene(AveScene scene, AvePage page, float zoom) {
		RectF s = scene.getSceneBounds();
		float w = page.getWidth() * zoom;
		float h = page.getHeight() * zoom;
		return new Rect(Math.round(s.left * w), Math.round(s.top * h),
				Math.round(s.right * w), Math.round(s.bottom * h));
	}

	public static Rect getReelBoundsShot(AveShot shot, AveScene scene, AvePage page, float zoom) {
		RectF s = scene.getSceneBounds();
		RectF b = shot.getShotBounds();
		float w = page.getWidth() * zoom;
		float h = page.getHeight() * zoom;
		return new Rect(Math.round((s.left + b.left * s.width()) * w),
				Math.round((s.top + b.top * s.height()) * h),
				Math.round((s.left + b.right * s.width()) * w),
				Math.round((s.top + b.bottom * s.height()) * h));
	}

	/**
	 * Zoom at which the scene fits the screen whole, never above currentZoom.
	 */
	public static float determineZoomBoundsSceneInScreen(AveScene scene, AvePage page, Rect screen, float currentZoom) {
		RectF s = scene.getSceneBounds();
		return fitZoom(s.width() * page.getWidth(), s.height() * page.getHeight(), screen, currentZoom);
	}

	/**
	 * Zoom at which the shot fits the screen whole, never above currentZoom.
	 */
	public static float determineZoomBoundsShotInScreen(AveShot shot, AveScene scene, AvePage page, Rect screen, float currentZoom) {
		RectF s = scene.getSceneBounds();
		RectF b = shot.getShotBounds();
		return fitZoom(b.width() * s.width() * page.getWidth(), b.height() * s.height() * page.getHeight(), screen, currentZoom);
	}

	/**
	 * Translation that centres bounds on the screen while showing no more than the page
	 * (regionImageBitmap, unzoomed) allows; a page smaller than the screen is centred.
	 */
	public static Point centerCameraPlayer(Rect bounds, Rect screen, Rect regionImageBitmap, float zoom) {
		int x = bounds.centerX() - screen.width() / 2;
		int y = bounds.centerY() - screen.height() / 2;
		return new Point(limit(x, 0, Math.round(regionImageBitmap.width() * zoom), screen.width()),
				limit(y, 0, Math.round(regionImageBitmap.height() * zoom), screen.height()));
	}

	/**
	 * As centerCameraPlayer for a shot, also kept inside its scene, whose bounds were taken at
	 * lastZoom.
	 */
	public static Point centerCameraPlayer2(Rect boundsShot, Rect lastBoundsScene, Rect screen, Rect regionImageBitmap, float zoom, float lastZoom) {
		int x = boundsShot.centerX() - screen.width() / 2;
		int y = boundsShot.centerY() - screen.height() / 2;
		if (lastBoundsScene != null && lastZoom > 0) {
			float ratio = zoom / lastZoom;
			x = limit(x, Math.round(lastBoundsScene.left * ratio), Math.round(lastBoundsScene.width() * ratio), screen.width());
			y = limit(y, Math.round(lastBoundsScene.top * ratio), Math.round(lastBoundsScene.height() * ratio), screen.height());
		}
		return new Point(limit(x, 0, Math.round(regionImageBitmap.width() * zoom), screen.width()),
				limit(y, 0, Math.round(regionImageBitmap.height() * zoom), screen.height()));
	}

	private static float fitZoom(float width, float height, Rect screen, float currentZoom) {
		if (width <= 0 || height <= 0)
			return currentZoom;
		return Math.min(currentZoom, Math.min(screen.width() / width, screen.height() / height));
	}

	/**
	 * Keeps a screen of screenLength inside [start, start + length], or centres it on a shorter
	 * span.
	 */
	private static int limit(int value, int start, int length, int screenLength) {
		if (length <= screenLength)
			return start + (length - screenLength) / 2;
		return Math.max(start, Math.min(value, start + length - screenLength));
	}
}
