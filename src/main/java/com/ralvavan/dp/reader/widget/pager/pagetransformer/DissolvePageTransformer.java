/*
 * Dissolves pages: on the open range (-1, 1) excluding 0, a page is shifted by its size times
 * -xPosition, and at the ends and at 0 it is reset.
 */
package com.ralvavan.dp.reader.widget.pager.pagetransformer;

import android.view.View;

public class DissolvePageTransformer extends AdjustablePageTransformer {

	@Override
	protected void transformPageHorizontal(View view, float xPosition) {
		final int pageWidth = view.getWidth();

		if (xPosition <= -1 || xPosition >= 1 || xPosition == 0) {
			resetView(view);
		} else {
			view.setTranslationX(pageWidth * -xPosition);
			// Pages on the negative side fade as 1 + xPosition and are raised with translationZ 1.
			// Example: -0.3 gives alpha 0.7. Positive-side pages stay opaque at Z 0 underneath.
			if (xPosition < 0) {
				view.setAlpha(1 + xPosition);
				view.setTranslationZ(1f);
			} else {
				view.setTranslationZ(0f);
				view.setAlpha(1f);
			}
		}
	}

	@Override
	protected void transformPageVertical(View view, float xPosition) {
		final int pageHeight = view.getHeight();

		if (xPosition <= -1 || xPosition >= 1 || xPosition == 0) {
			resetView(view);
		} else {
			view.setTranslationY(pageHeight * -xPosition);
			if (xPosition < 0) {
				view.setAlpha(1 + xPosition);
				view.setTranslationZ(1f);
			} else {
				view.setTranslationZ(0f);
				view.setAlpha(1f);
			}
		}
	}

	@Override
	protected void fadePage(View view, float xPosition) {
	}
}
