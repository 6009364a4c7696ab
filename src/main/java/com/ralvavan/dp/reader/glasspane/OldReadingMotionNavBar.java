/*
 * Turns an RMNavigationBar into a glasspane bar driven by the guided navigation manager, which can
 * show or hide it and swap its listener. The first initView call reads right-to-left mode from the
 * document, takes the manager from the hosting ReaderActivity and docks the bar at the bottom at
 * menu-bar height. Whether it is shown is kept as the glasspane's desired group, 11 for this bar.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.gui.guidednavbar.RMNavigationBar;
import com.ralvavan.dp.reader.guidednavigation.GuidedNavigationManager;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.readingmotion.INavigationBarListener;
import com.ralvavan.dp.reader.readingmotion.INavigationManager;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.view.Pixels;

import java.util.List;

@Deprecated
public class OldReadingMotionNavBar extends Glasspane.GlasspaneBar implements
        GuidedNavigationManager.IBarManager {

	protected RMNavigationBar _navBar;
	protected boolean _RTL = false;
	protected INavigationManager _controller;
	protected AVEDocument _document;
	public OldReadingMotionNavBar(@NonNull Glasspane glasspane) {
		super(glasspane, 11, 11);
	}

	@Override
	public View getBar() {
		return _navBar;
	}

	@NonNull
	@Override
	public View getView() {
		return _navBar;
	}

	@Override
	public boolean isBarVisible() {
		// True only while group 11 is the requested one; the view's own visibility is not checked.
		return getGlasspane().getDesiredGroupID() == 11;
	}

	@NonNull
	@Override
	public View initView(@NonNull Context context, @Nullable String layoutVariant, @NonNull final AVEDocument document, List<Reader> readers, @NonNull ReaderView readerView) {
		// Built lazily once; repeated calls return the first bar whatever document or context they
		// pass.
		if (_navBar == null){

			_RTL = document.isRightToLeftMode();
			_document = document;
			// Casting requires a ReaderActivity context; this assignment comes before the bar's
			// creation since its instance initializer hands _controller to
			// setNavigationBarListener.
			_controller = ((ReaderActivity) context).getGuidedNavigationManager();

			_navBar = new RMNavigationBar(context, document.isRightToLeftMode()){
				{
					// This initializer block runs inside the bar's construction, right after the
					// RMNavigationBar constructor returns.
					setNavigationBarListener(OldReadingMotionNavBar.this._controller);
				}
				/**
				 * {@inheritDoc}
				 */
				@Override
				protected void onAttachedToWindow() {
					super.superclassOnAttachedToWindow();
				}
			};
			// Falls back to 44 dips when getMenuBar() is null, otherwise uses the menu bar's
			// height, then converts to pixels.
			final int defaultMeasure = Pixels.convertDipsToPixels(document.getMenuBar() != null ? document.getMenuBar().getHeight() : 44);
			// Width matches the parent; height travels as an EXACTLY MeasureSpec.
			_navBar.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(defaultMeasure, View.MeasureSpec.EXACTLY), GlasspaneLayout.LayoutParams.Position.BOTTOM));

		}
		return _navBar;
	}

	@Override
	public void onApplyTheme(@NonNull UserInterfaceService.Theme theme) {

	}

	@Override
	public void setBarListener(INavigationBarListener listener) {
		// Overrides the controller given at construction; throws NullPointerException if initView
		// hasn't run.
		_navBar.setNavigationBarListener(listener);
	}

	@Override
	public void setBarVisibility(boolean visible) {
		// Passing false requests group -1 rather than restoring an earlier group.
		getGlasspane().setDesiredGroup(visible ? 11 : -1);
	}

	@Override
	public void setButtonEnabled(int buttonId, boolean enabled) {

	}

	@Override
	public void reset() {

	}

}
