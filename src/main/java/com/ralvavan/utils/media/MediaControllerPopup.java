/*
 * Places a popup under or over its anchor, centred on it and as wide as the part of the anchor
 * that lies on screen; the content is measured first so its height can choose the side.
 */
package com.ralvavan.utils.media;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ralvavan.utils.widgets.AnchoredPopup;

public class MediaControllerPopup extends AnchoredPopup
{
	public MediaControllerPopup(Context context)
	{
		super(context);
	}
	
	@Override
	protected int computeXOffset(Rect pAnchorPos, View pAnchorView, View pContentView)
	{
		final WindowManager _windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// Anchor centre minus screen centre; e.g. a 1080 screen and an anchor at left 100, width
		// 200 gives -339.5, cast to -339.
		return (int) (0.5f - (_windowManager.getDefaultDisplay().getWidth() / 2.0f) + pAnchorPos.left + (pAnchorPos.width() / 2.0f));
	}
	
	@Override
	protected void onMeasureAndLayout(Rect pAnchorPos, View pContentView)
	{
		WindowManager _windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		pContentView.measure(View.MeasureSpec.makeMeasureSpec(pAnchorPos.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Clips the width to the screen: with left -50 and right 300, the width is 300.
		setWidth(pAnchorPos.left < 0 ? pAnchorPos.right : pAnchorPos.right > _windowManager.getDefaultDisplay().getWidth() ? _windowManager.getDefaultDisplay().getWidth() - pAnchorPos.left : pAnchorPos.width());

		final int contentH = pContentView.getMeasuredHeight();
		// True when there is more room above the anchor than below, so the popup's top is set one
		// content height above the anchor.
		final boolean anchorTooLow = pAnchorPos.top > _windowManager.getDefaultDisplay().getHeight() - pAnchorPos.bottom;

		setWidgetSpecs(anchorTooLow ? pAnchorPos.top - contentH : pAnchorPos.bottom);
	}
	
	@Override
	public void show(View pAnchor)
	{
		super.show(pAnchor);
	}
}
