/*
 * Pushes pages: only the fade step changes a moving page, and the orientation steps just restore
 * it at rest.
 */
package com.ralvavan.dp.reader.widget.pager.pagetransformer;

import android.view.View;

public class PushPageTransformer extends AdjustablePageTransformer {

    protected static float MIN_ALPHA = 0.5f;

    @Override
	protected void transformPageHorizontal(View view, float xPosition) {
		if (xPosition == 0 || xPosition <= -1 || xPosition >= 1) {
			resetView(view);
		}
	}

	@Override
	protected void transformPageVertical(View view, float xPosition) {
		if (xPosition == 0) {
			view.setAlpha(1f);
		}
	}

	@Override
	protected void fadePage(View view, float xPosition) {
		if (xPosition != 0 && xPosition > -1 && xPosition < 1) {
			// Alpha falls with distance but never below MIN_ALPHA. Example: 0.3 gives 0.7, and
			// -0.8 gives 0.2, which is raised to 0.5.
			float alpha = Math.max(1 - Math.abs(xPosition), MIN_ALPHA);
			view.setAlpha(alpha);
		} else {
			view.setAlpha(1f);
		}
	}
}
