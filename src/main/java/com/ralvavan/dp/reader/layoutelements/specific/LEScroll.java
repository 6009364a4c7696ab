/*
 * A sub-layout that carries its own LEMenu of type BayardType.JL. Each lifecycle, bounds, scale,
 * container and action-listener method it overrides does its own work first, then forwards the
 * call to the menu. The menu is created in setLayoutElementDescription, so that call must come
 * before any forwarding method. The menu's frame is sized from the decoded blot bitmap relative to
 * the page. Its event well listener is registered with EventWellLayout on load and removed on
 * pause.
 */
package com.ralvavan.dp.reader.layoutelements.specific;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.AveActionListener;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.specific.BayardType;
import com.ralvavan.dp.reader.model.layoutelements.specific.LEMenuDescription;

public class LEScroll extends LESubLayout {

	private LEMenu _menu;

	public LEScroll(Context context) {
		super(context);
	}

	@Override
	public void initBounds() {
		super.initBounds();
		_menu.initBounds();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		_menu.destroy();
	}

	@Override
	public void onLoad() {
		super.onLoad();
		_menu.load();
		// Registered here and removed in onPause, so the menu receives events only between load
		// and pause.
		EventWellLayout
				.getInstance(getContext())
				.addViewToReceiveEvents(_menu.getEventWellListener());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// If the menu has no parent when measuring starts, it is attached again so that it is
		// measured and drawn with this layout.
		if (_menu.getParent() == null) {
			addView(_menu);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onPause() {
		super.onPause();
		_menu.pause();
		EventWellLayout
				.getInstance(getContext())
				.removeViewToReceiveEvents(_menu.getEventWellListener());
	}

	@Override
	public void onPreload() {
		super.onPreload();
		_menu.preload();
	}

	@Override
	public void onStart() {
		super.onStart();
		_menu.start();
	}

	@Override
	public void setFactorScale(double factorScale) {
		super.setFactorScale(factorScale);
		_menu.setFactorScale(factorScale);
	}

	@Override
	public void setLayoutContainerParent(LayoutContainer layoutContainer) {
		super.setLayoutContainerParent(layoutContainer);
		_menu.setLayoutContainerParent(layoutContainer);
	}

	@Override
	public void setLayoutElementDescription(
			final LayoutElementDescription layoutElementDescription) {
		super.setLayoutElementDescription(layoutElementDescription);
		// Reads the description super just stored; the menu's description copies its page and its
		// user-interaction flag.
		final Page parentPage = _layoutElementDescription.getParentPage();
		final LEMenuDescription leMenuDescription = new LEMenuDescription();
		leMenuDescription.setParentPage(parentPage);
		leMenuDescription.setUserInteractionEnable(_layoutElementDescription
				.isUserInteractionEnable());
		leMenuDescription.setType(BayardType.JL);
		// Anonymous subclass that hooks blot decoding. Inside it, _layoutElementDescription and
		// initBounds resolve to the menu's own members, not to this scroll's.
		_menu = new LEMenu(getContext()) {
			@Override
			void onBlotDecoded() {
				super.onBlotDecoded();

				final Bitmap blot = getBlotBitmap();
				final Constants.Size area = _layoutElementDescription.getParentPage()
						.getSize();
				// The frame is the blot size as a fraction of the page, placed at the origin: a
				// 200x100 blot on a 1000x500 page gives 0.2 by 0.2.
				double width = ((double) blot.getWidth() / area.width);
				double height = ((double) blot.getHeight() / area.height);
				Constants.Rect relativeFrame = new Constants.Rect(0.0, 0.0, width, height);
				leMenuDescription.setRelativeFrame(relativeFrame,
						parentPage.getSize());
				// Recomputes the menu's bounds so that the new relative frame takes effect.
				initBounds();
			}
		};
		_menu.setLayoutElementDescription(leMenuDescription);
		_menu.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Added immediately; onMeasure attaches it again if it has been detached.
		addView(_menu);
	}

	@Override
	public void setOnActionListener(AveActionListener aveActionListener) {
		super.setOnActionListener(aveActionListener);
		_menu.setOnActionListener(aveActionListener);
	}

	@Override
	public void updateBounds() {
		super.updateBounds();
		_menu.updateBounds();
	}

}
