/*
 * Turns the outgoing page like a curl. The constructor flags rotation use, pages on the negative
 * side rotate and are raised, and pages on the positive side slide by their size times -xPosition
 * at Z 0.
 */
package com.ralvavan.dp.reader.widget.pager.pagetransformer;

import android.view.View;

public class PageCurlPageTransformer extends AdjustablePageTransformer {


    public PageCurlPageTransformer() {
        this._useRotation = true;
    }

    @Override
	protected void transformPageHorizontal(View view, float xPosition) {
		final int pageWidth = view.getWidth();

		if (xPosition <= -1 || xPosition >= 1 || xPosition == 0) {
			resetView(view);
		} else {
			if (xPosition <= 0) {
				view.setTranslationZ(1f);
				view.setAlpha(1);
				// Simplifies to 90 * xPosition. Example: -0.5 gives rotationY -45, and near -1 the
				// page turns edge-on at -90.
				view.setRotationY(-90f + (90f * (xPosition + 1f)));
			} else if (xPosition <= 1) {
				view.setTranslationZ(0f);
				view.setRotationY(0f);
				view.setTranslationX(pageWidth * -xPosition);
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
				view.setTranslationZ(1f);
				view.setAlpha(1);
				// Simplifies to -90 * xPosition, so -0.5 gives rotationX 45.
				view.setRotationX(90f - (90f * (xPosition + 1f)));
			} else if (xPosition <= 1) {
				view.setTranslationZ(0f);
				view.setRotationX(0f);
				view.setTranslationY(pageHeight * -xPosition);
			}
		}
	}

	@Override
	protected void fadePage(View view, float xPosition) {
	}

}
