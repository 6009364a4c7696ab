/*
 * Flips pages around their middle axis. The constructor sets _useRotation so getUseRotation
 * reports true, and only the half of the swipe nearest the page shows it.
 */
package com.ralvavan.dp.reader.widget.pager.pagetransformer;

import android.view.View;

public class FlipPageTransformer extends AdjustablePageTransformer {

	public FlipPageTransformer() {
		this._useRotation = true;
	}

	@Override
	protected void transformPageHorizontal(View view, float xPosition) {
		final int pageWidth = view.getWidth();

		if (xPosition <= -1 || xPosition >= 1 || xPosition == 0) {
			resetView(view);
		} else {
			// Pages in (-1, -0.5] or (0.5, 1) are hidden, so at most the half-turned page shows.
			// Example: xPosition 0.25 gives rotationY 45, and 0.5 turns it edge-on at 90.
			if (xPosition <= -0.5 || xPosition > 0.5) {
				view.setAlpha(0);
			} else {
				view.setAlpha(1);
				view.setTranslationX(pageWidth * -xPosition);
				view.setRotationY(180 * xPosition);
			}
		}
	}

	@Override
	protected void transformPageVertical(View view, float xPosition) {
		final int pageHeight = view.getHeight();

		if (xPosition <= -1 || xPosition >= 1 || xPosition == 0) {
			resetView(view);
		} else {
			if (xPosition <= -0.5 || xPosition > 0.5) {
				view.setAlpha(0);
			} else {
				view.setAlpha(1);
				view.setTranslationY(pageHeight * -xPosition);
				view.setRotationX(-180 * xPosition);
			}
		}
	}

	@Override
	protected void fadePage(View view, float xPosition) {
	}

}
