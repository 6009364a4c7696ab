/*
 * Builds highlight rectangles for the shots of a targeted reading motion and animates a
 * translucent mask alpha on a LayoutContainer. setLayoutContainer and setTargetPoint must be
 * called before highlightArticle or the fades, since those methods use both fields directly.
 * highlightArticle fills two parallel rect lists, gives the relative list to the container, then
 * posts a fade-in at once and a fade-out 400 later. Both animations report back through
 * onAnimationMultipleChanged, which pushes the animated alpha into the container and redraws it.
 */
package com.ralvavan.dp.reader.reflow;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.dp.reader.model.Constants.Size;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.AnimationMultiple.AnimationMultipleListener;
import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.List;

public class SceneHighlight implements AnimationMultipleListener {
	/** The layout container. */
	private LayoutContainer _layoutContainer;

	/** The scene point . */
	private Point _pTarget;

	/**
	 * Both animations span the same range, 0 to the paint's alpha, in opposite directions with the
	 * same duration argument of 300.
	 */
	private AnimationMultiple _animationFadeIn;
	private AnimationMultiple _animationFadeOut;

	private Paint _highlightPaint;

	/**
	 * Scaled rects are in container coordinates and serve only to hit-test the target point;
	 * relative rects are fractions of the article and are what the container draws.
	 */
	private List<Rect> _scaledHighlightRects = new ArrayList<Rect>();
	private List<Rect> _relativeHighlightRects = new ArrayList<Rect>();

	private Handler _handler = SafeHandler.getInstance().createHandler();

	/**
	 * Kept so a later highlightArticle call can cancel a fade-out that is still pending.
	 */
	private Runnable _runFadOut;

	/** Say if the target point is in one of the highlighted shots. */
	private boolean _isTheSameShot = false;

	/**
	 * When false, only the shot holding the target point (or the first shot) stays in the relative
	 * list.
	 */
	private boolean _isChainedSceneUsed = true;

	private Rect _currentShot = new Rect();

	public SceneHighlight() {
		buildAnimations();
	}

	private void buildAnimations() {
		_highlightPaint = new Paint();
		// Color.parseColor reads eight hex digits as AARRGGBB, so the alpha used for both fades
		// comes from the first pair.
		_highlightPaint.setColor(Color.parseColor("#666666FA"));

		// animation definition
		_animationFadeIn = new AnimationMultiple(0.f, _highlightPaint.getAlpha(), 300);
		_animationFadeIn.addAnimationMultipleListener(this);

		_animationFadeOut = new AnimationMultiple(_highlightPaint.getAlpha(), 0.f, 300);
		_animationFadeOut.addAnimationMultipleListener(this);
	}

	/**
	 * Checks whether the target point lies in one of the scaled highlighted shots.
	 *
	 * @return true if the target point is in a highlighted shot
	 */
	private boolean isTheSameScene() {
		// When the list is empty the loop does not run and the field keeps its value from an
		// earlier call.
		for (Rect rect : _scaledHighlightRects) {
			if (rect.contains(_pTarget)) {
				_isTheSameShot = true;
				break;
			} else {
				_isTheSameShot = false;
			}
		}
		return _isTheSameShot;
	}

	/**
	 * Fade in the scene mask
	 */
	public void fadeIn() {
		_layoutContainer.setSceneAlphaHighlight(0);
		_layoutContainer.invalidate();
		_animationFadeIn.startAnimation();
	}

	/**
	 * Fade out the scene mask
	 */
	public void fadeOut() {
		_layoutContainer.setSceneAlphaHighlight(_highlightPaint.getAlpha());
		_layoutContainer.invalidate();
		_animationFadeOut.startAnimation();
	}

	/**
	 * Gives the list of rects used for highlighting
	 * 
	 * @return A list of relative rects
	 */
	public List<Rect> getRelativeHighlightRects() {
		return _relativeHighlightRects;
	}

	/**
	 * Set highlight Rects and perform fading
	 */
	public void highlightArticle(LayoutContainer layoutContainer, ReadingMotion targetedMotion) {
		_layoutContainer.setSceneAlphaHighlight(0);
		_layoutContainer.invalidate();

		// The rects are rebuilt when the target left the highlighted shots or no fade is running;
		// if the target is still inside and a fade runs, only the alpha reset above happens.
		if (!isTheSameScene() || (!_animationFadeIn.isAnimationRunning() && !_animationFadeOut.isAnimationRunning())) {

			// Without this, the fade-out queued by the previous call could fire early on the new
			// highlight.
			_handler.removeCallbacks(_runFadOut);

			if (_animationFadeIn.isAnimationRunning()) {
				_animationFadeIn.stopAnimation();
			}
			if (_animationFadeOut.isAnimationRunning()) {
				_animationFadeOut.stopAnimation();
			}

			_relativeHighlightRects.clear();
			_scaledHighlightRects.clear();
			_currentShot = null;

			Rect rectArticleContainer = new Rect(layoutContainer.getBounds().origin.x, layoutContainer.getBounds().origin.y,
					layoutContainer.getContentWidth(), layoutContainer.getContentHeight());
			Size padding = new Size(layoutContainer.getPaddingLeft(), layoutContainer.getPaddingTop());

			for (ReadingZone readingZone : targetedMotion.getReadingZones()) {
				Rect rectZone = readingZone.getZone();

				// Zone fractions are mapped onto the content box plus padding. Example: content
				// 1000 wide at x 0, padding 20, zone x 0.1 width 0.5 gives x 120, width 500; a
				// shot at x 0.2 width 0.5 then scales to x 220, width 250, and its relative rect
				// is x 0.2, width 0.25.
				Rect rectZoneContainer = new Rect(rectArticleContainer.origin.x + (rectZone.origin.x * rectArticleContainer.size.width)
						+ padding.width, rectArticleContainer.origin.y + (rectZone.origin.y * rectArticleContainer.size.height) + padding.height,
						rectZone.size.width * rectArticleContainer.size.width, rectZone.size.height * rectArticleContainer.size.height);

				for (String keyShot : readingZone.getShots()) {
					Rect rectShot = readingZone.getShotRects().get(keyShot);

					// Calculate the relative position of the shot
					Rect shotRect = new Rect((rectZone.origin.x + (rectShot.origin.x * rectZone.size.width)),
							(rectZone.origin.y + (rectShot.origin.y * rectZone.size.height)), rectShot.size.width * rectZone.size.width,
							rectShot.size.height * rectZone.size.height);

					_relativeHighlightRects.add(shotRect);

					// Calculate the scaled size of the shot for looking if a
					// shot contains the scene id
					Rect shotRectScaled = new Rect((rectZoneContainer.origin.x + (rectShot.origin.x * rectZoneContainer.size.width)),
							(rectZoneContainer.origin.y + (rectShot.origin.y * rectZoneContainer.size.height)), rectShot.size.width
									* rectZoneContainer.size.width, rectShot.size.height * rectZoneContainer.size.height);

					_scaledHighlightRects.add(shotRectScaled);

					// If several shots contain the point, the last one checked wins.
					if (shotRectScaled.contains(_pTarget)) {
						// This shot contains the target point
						_currentShot = shotRect;
					}
				}
			}

			if (!_isChainedSceneUsed) {
				if (_currentShot == null) {
					// Falls back to the first shot, or an empty Rect when the motion has no shots,
					// so the list never holds null.
					_currentShot = _relativeHighlightRects.isEmpty() ? new Rect() : _relativeHighlightRects.get(0);
				}
				_relativeHighlightRects.clear();
				_relativeHighlightRects.add(_currentShot);
			}

			layoutContainer.setRelativeHighlightRects(_relativeHighlightRects);

			_handler.post(new Runnable() {

				@Override
				public void run() {
					fadeIn();
				}
			});

			// The assignment stores this runnable in _runFadOut so the next call can remove it.
			_handler.postDelayed(_runFadOut = new Runnable() {

				@Override
				public void run() {
					fadeOut();
				}
			}, 400);
		}
	}

	@Override
	public void onAnimationMultipleChanged(Object animationObject, float[] animatedValue) {
		// Only the first animated value is used; it is the alpha, cut to an int.
		_layoutContainer.setSceneAlphaHighlight((int) animatedValue[0]);
		_layoutContainer.invalidate();

	}

	@Override
	public void onAnimationMultipleEnded(Object animationObject) {

	}

	@Override
	public void onAnimationMultipleStarted(Object animationObject) {

	}

	@Override
	public void onAnimationMultipleStopped(Object animationObject) {

	}

	public void setIsChainedSecenUsed(boolean isChainedSceneUsed) {
		_isChainedSceneUsed = isChainedSceneUsed;
	}

	/**
	 * Sets the layout container to highlight
	 *
	 * @param _layoutContainer the layoutContainer to set
	 */
	public void setLayoutContainer(LayoutContainer _layoutContainer) {
		this._layoutContainer = _layoutContainer;
	}

	/**
	 * Set the scene target
	 * @param pTarget the target point
	 */
	public void setTargetPoint(Point pTarget) {
		_pTarget = pTarget;
	}

}
