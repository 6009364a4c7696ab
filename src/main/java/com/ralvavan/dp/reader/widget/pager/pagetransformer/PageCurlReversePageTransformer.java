/*
 * Curls the incoming page instead. The constructor flags rotation use, pages on the negative side
 * slide by their size times -xPosition, and pages on the positive side only rotate in place.
 */
package com.ralvavan.dp.reader.widget.pager.pagetransformer;

import android.view.View;

public class PageCurlReversePageTransformer extends AdjustablePageTransformer {

    public PageCurlReversePageTransformer() {
        this._useRotation = true;
    }

    @Override
	protected void transformPageHorizontal(View view, float xPosition) {
		final int pageWidth = view.getWidth();

		if (xPosition <= -1 || xPosition >= 1 || xPosition == 0) {
			resetView(view);
		} else {
			if (xPosition <= 0) {
				view.setRotationY(0);
				view.setTranslationX(pageWidth * -xPosition);
			} else if (xPosition <= 1) {
				// Example: xPosition 0.5 gives rotationY 45, and the page reaches 90, edge-on,
				// only as it nears 1.
				view.setRotationY(90 * xPosition);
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
				view.setTranslationY(pageHeight * -xPosition);
				view.setRotationX(0f);
			} else if (xPosition <= 1) {
				// Same turn on the other axis: 0.5 gives rotationX -45.
				view.setRotationX(-90 * xPosition);
			}
		}
	}

	@Override
	protected void fadePage(View view, float xPosition) {
	}

}
