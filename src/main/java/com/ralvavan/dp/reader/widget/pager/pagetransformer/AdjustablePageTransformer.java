package com.ralvavan.dp.reader.widget.pager.pagetransformer;

import android.view.View;

/**
 * Base for page transformers. It chooses the vertical or horizontal transform, then optionally
 * applies fadePage.
 */
public abstract class AdjustablePageTransformer implements IAdjustablePageTransformer {
	
	private int _orientation;
	private boolean useFade;
	protected boolean _useRotation = false;

	public AdjustablePageTransformer() {
		_orientation = 0;
		
		useFade = false;
	}

	/**
	 * Puts every property that subclasses change back to its identity value, so a page leaving the
	 * transition range keeps no leftover transform.
	 */
	protected void resetView(View view) {
		view.setAlpha(1.0f);
		view.setRotationX(0.0f);
		view.setRotationY(0.0f);
		view.setRotation(0.0f);
		view.setScaleX(1.0f);
		view.setScaleY(1.0f);
		view.setTranslationX(0.0f);
		view.setTranslationY(0.0f);
		view.setTranslationZ(0.0f);
	}

	@Override
    public void transformPage(View view, float xPosition) {
        if (view == null) { return; }

        // Only 1 selects vertical; 0 and any other value go horizontal.
        if (_orientation == 1) {
            transformPageVertical(view, xPosition);
        } else {
            transformPageHorizontal(view, xPosition);
        }

        // fadePage runs after the orientation transform, so any alpha it sets replaces the one set
        // there.
        if (isUseFade()) {
            fadePage(view, xPosition);
        }
    }

	/**
	 * Transforms a page inside the PagerLayout on the horizontal orientation
	 * 
	 * @param view The page
	 * @param xPosition The scrolling position that is used to change the page
	 */
	protected abstract void transformPageHorizontal(View view, float xPosition);
	
	/**
	 * Transforms a page inside the PagerLayout on the vertical orientation
	 * 
	 * @param view The page
	 * @param xPosition The scrolling position that is used to change the page
	 */
	protected abstract void transformPageVertical(View view, float xPosition);
	
	/**
	 * Transforms a page inside the PagerLayout when using the fade animation
	 * 
	 * @param view The page
	 * @param xPosition The scrolling position that is used to change the page
	 */
	protected abstract void fadePage(View view, float xPosition);
	

    @Override
	public void setOrientation(int orientation) {
		_orientation = orientation;
	}

    @Override
	public int getOrientation() {
		return _orientation;
	}

	public boolean isUseFade() {
		return useFade;
	}

	public void setUseFade(boolean useFade) {
		this.useFade = useFade;
	}

	/**
	 * True only for subclasses that set it in their constructor.
	 */
	public boolean getUseRotation() {
		return _useRotation;
	}
}
