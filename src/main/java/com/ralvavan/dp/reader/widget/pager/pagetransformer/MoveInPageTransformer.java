/*
 * Moves the next page in over the current one: pages on the negative side are shifted by their
 * size times -xPosition, and pages on the positive side are held at translation 0.
 */
package com.ralvavan.dp.reader.widget.pager.pagetransformer;

import android.view.View;

public class MoveInPageTransformer extends
		AdjustablePageTransformer {

	@Override
	protected void transformPageHorizontal(View view, float xPosition) {
		final int pageWidth = view.getWidth();

		if (xPosition <= -1 || xPosition >= 1 || xPosition == 0) {
			resetView(view);
		} else {
			if (xPosition <= 0) {
				// Clears any leftover rotation, scale or Z before shifting; the vertical path
				// below sets only alpha and translation.
				resetView(view);
				view.setTranslationX(pageWidth * -xPosition);
			} else if (xPosition <= 1) {
				view.setAlpha(1);
				view.setTranslationX(0);
			}
		}
	}

	@Override
	protected void transformPageVertical(View view, float xPosition) {
		final int pageHeight = view.getHeight();

		if (xPosition <= -1 || xPosition >= 1 || xPosition == 0) {
			resetView(view);
		} else {
			if (xPosition <= 0) {
				view.setAlpha(1);
				view.setTranslationY(pageHeight * -xPosition);
			} else if (xPosition <= 1) {
				view.setAlpha(1);
				view.setTranslationY(0);
			}
		}
	}

	@Override
	protected void fadePage(View view, float xPosition) {
		// Runs after the orientation transform and overrides its alpha: on (0, 1) alpha is 1 -
		// xPosition, so 0.4 gives 0.6, and elsewhere alpha is 1.
		view.setAlpha(xPosition > 0 && xPosition < 1 ? 1 - xPosition : 1);
	}

}
