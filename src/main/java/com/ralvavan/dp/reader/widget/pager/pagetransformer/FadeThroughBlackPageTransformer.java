/*
 * Fades pages out and back in: within [-1, 1], excluding 0, a page is shifted by its size times
 * -xPosition and its alpha falls linearly at FADE_RATE toward the midpoint.
 */
package com.ralvavan.dp.reader.widget.pager.pagetransformer;

import android.view.View;

public class FadeThroughBlackPageTransformer extends AdjustablePageTransformer {

	private static float FADE_RATE = 2.f;

    @Override
	protected void transformPageHorizontal(View view, float xPosition) {
		final int pageWidth = view.getWidth();

		if (xPosition < -1 || xPosition > 1 || xPosition == 0) {
			resetView(view);
		} else {
			view.setTranslationX(pageWidth * -xPosition);
			// With FADE_RATE 2, alpha reaches 0 at |xPosition| 0.5. Examples: -0.25 gives 0.5 and
			// 0.25 gives 0.5, so both pages are invisible halfway through the swipe.
			if (xPosition <= 0) {
				view.setAlpha((FADE_RATE * xPosition) + 1);
			} else if (xPosition <= 1) {
				view.setAlpha(1 - FADE_RATE * xPosition);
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
			if (xPosition <= 0) {
				view.setAlpha((FADE_RATE * xPosition) + 1);
			} else if (xPosition <= 1) {
				view.setAlpha(1 - FADE_RATE * xPosition);
			}
		}
	}

	@Override
	protected void fadePage(View view, float xPosition) {
	}
}
