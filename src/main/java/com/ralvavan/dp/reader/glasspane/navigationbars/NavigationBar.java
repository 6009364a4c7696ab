/*
 * Adapts a NavigationView to the glasspane as the bar of group 11. initView creates the view once
 * and places it at the bottom at menu bar height. It sets the activity's guided navigation manager
 * as the view's listener when the manager implements INavigationBarListener. Showing the bar sets
 * the glasspane's desired group to 11 and hiding sets it to -1. isBarVisible only compares that
 * group with 11, so any other group becoming the desired one also makes this bar report hidden.
 */
package com.ralvavan.dp.reader.glasspane.navigationbars;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.glasspane.GlasspaneLayout;
import com.ralvavan.dp.reader.guidednavigation.GuidedNavigationManager;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.readingmotion.INavigationBarListener;
import com.ralvavan.dp.reader.readingmotion.INavigationManager;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.view.Pixels;

import java.util.List;

public class NavigationBar extends Glasspane.GlasspaneBar implements GuidedNavigationManager.IBarManager {
	
	// log 
	private static final String LOG_TAG = "NavigationBar";
	
	// bar view 
	protected NavigationView _navBar;
	
	// controller
	protected INavigationManager _manager;
	
	// document
	protected AVEDocument _document;
	
	// rtl
	protected boolean _RTL = false;
	
	public NavigationBar(@NonNull Glasspane glasspane) {
		super(glasspane, 11, 11);
	}
	
	@Override
	public View getBar() {
		return _navBar;
	}
	
	@Override
	public void setBarListener(INavigationBarListener listener) {
		if (_navBar != null) {
			_navBar.setBarListener(listener);
		} else {
			// A listener set before initView has run is only logged as a warning and is not kept.
			Log.w(LOG_TAG, "Navigation bar not initialized (null)");
		}
	}
	
	@Override
	public void setButtonEnabled(int beginId, boolean toEnable) {
		// Has no effect until initView has created the view; ids other than 4, 3, 11 and 10 change
		// nothing.
		if (_navBar != null) {
			// 4: next, 3: previous, 11: zoom in, 10: zoom out
			switch (beginId) {
			case 4: 	_navBar.enableGoToNextRMButton(toEnable); 			break;
			case 3: 	_navBar.enableGoToPreviousRMButton(toEnable); 		break;
			case 11: 	_navBar.enableIncreaseZoomRMButton(toEnable); 		break;
			case 10:	_navBar.enableDecreaseZoomRMButton(toEnable); 		break;
			}
		}
	}
	
	@NonNull
	@Override
	public View getView() {
		return _navBar;
	}

	@NonNull
	@Override
	public View initView(@NonNull Context context, @Nullable String contractName, @NonNull AVEDocument document, List<Reader> templates, @NonNull ReaderView view) {

		// Only the first call builds the view; later calls return it unchanged and ignore their
		// context and document.
		if (_navBar == null) {
			_RTL = document.isRightToLeftMode();
			_document = document;
			// Requires a ReaderActivity context; any other context makes this cast throw.
			_manager = ((ReaderActivity) context).getGuidedNavigationManager();
			_navBar = new NavigationView(context, document.isRightToLeftMode()) {
				{
					// This initializer runs after NavigationView's constructor, so the view is
					// built before the listener is attached.
					if (_manager instanceof INavigationBarListener) {
						setBarListener((INavigationBarListener) _manager);
					}
				}

				@Override
				protected void onAttachedToWindow() {
					superclassOnAttachedToWindow();
				}
			};
			
			// default menu height is 44 dips
			int heigth = Pixels.convertDipsToPixels((_document.getMenuBar() != null) ? _document.getMenuBar().getHeight() : 44);
			
			// Height is the menu bar height in dips, or 44 dips when the document defines no menu
			// bar, converted to pixels and passed to GlasspaneLayout as an EXACTLY measure spec.
			_navBar.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(heigth, View.MeasureSpec.EXACTLY), GlasspaneLayout.LayoutParams.Position.BOTTOM));
		}
		
		return _navBar;
	}
	
	@Override
	public boolean isBarVisible() {
		return getGlasspane().getDesiredGroupID() == 11;
	}
	
	@Override
	public void setBarVisibility(boolean visibility) {
		getGlasspane().setDesiredGroup((visibility) ? 11 : -1);
		
	}
	

	@Override
	public void onApplyTheme(@NonNull UserInterfaceService.Theme theme) {

	}


	@Override
	public void reset() {

	}
}
