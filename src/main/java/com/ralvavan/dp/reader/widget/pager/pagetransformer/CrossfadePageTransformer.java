/*
 * Crossfades pages: a page strictly between -1 and 1, other than 0, is shifted by its own size
 * times -xPosition and faded to 1 - xPosition, and every other position gets resetView.
 */
package com.ralvavan.dp.reader.widget.pager.pagetransformer;

import android.view.View;

public class CrossfadePageTransformer extends AdjustablePageTransformer {

	@Override
	protected void transformPageHorizontal(View view, float xPosition) {
		final int pageWidth = view.getWidth();

		if (xPosition < -1 || xPosition > 1 || xPosition == 0) {
			resetView(view);
		} else {
			// Example: width 400 and xPosition 0.25 give translation -100 and alpha 0.75.
			view.setTranslationX(pageWidth * -xPosition);
			if (xPosition <= 1) {
				view.setAlpha(1 - xPosition);
			}
		}
	}

	@Override
	protected void transformPageVertical(View view, float xPosition) {
		final int pageHeight = view.getHeight();

		if (xPosition < -1 || xPosition > 1 || xPosition == 0) {
			resetView(view);
		} else {
			view.setTranslationY(pageHeight * -xPosition);
			if (xPosition <= 1) {
				view.setAlpha(1 - xPosition);
			}
		}
	}
	
	/**
	 * Left empty, so turning on fade adds nothing to this transition.
	 */
	@Override
	protected void fadePage(View view, float xPosition) {
	}

}
