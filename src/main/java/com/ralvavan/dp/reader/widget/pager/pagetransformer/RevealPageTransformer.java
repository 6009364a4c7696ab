/*
 * Reveals the page underneath: pages on the positive side slide by their size times -xPosition,
 * and pages on the negative side stay in place raised to Z 1.
 */
package com.ralvavan.dp.reader.widget.pager.pagetransformer;

import android.view.View;

public class RevealPageTransformer extends AdjustablePageTransformer {

	protected static float MIN_ALPHA = 0.5f;


    @Override
	protected void transformPageHorizontal(View view, float xPosition) {
		final int pageWidth = view.getWidth();

		if (xPosition <= -1 || xPosition >= 1 || xPosition == 0) {
			resetView(view);
		} else {
			if (xPosition > 0) {
				view.setTranslationX(pageWidth * -xPosition);
			} else {
				view.setTranslationZ(1f);
			}
		}
	}

	@Override
	protected void transformPageVertical(View view, float xPosition) {
		final int pageHeight = view.getHeight();

		if (xPosition <= -1 || xPosition >= 1 || xPosition == 0) {
			resetView(view);
		} else {
			if (xPosition > 0) {
				view.setTranslationY(pageHeight * -xPosition);
			} else {
				view.setTranslationZ(1f);
			}
		}
	}

	@Override
	protected void fadePage(View view, float xPosition) {
		if (xPosition >= 1 || xPosition <= -1 || xPosition == 0) {
			view.setAlpha(1f);
		} else {
			// Only pages on the negative side fade, never below MIN_ALPHA. Example: -0.3 gives 0.7
			// and -0.7 gives 0.5; positive-side pages keep their alpha.
			if (xPosition > -1 && xPosition < 0) {
                view.setAlpha(Math.max(xPosition + 1,MIN_ALPHA));
			}
		}
	}
}
