/*
 * Adapts a DetectorView to the glasspane as the bar of group 10. initView builds the view once,
 * sizes it to the menu bar height at the bottom of the glasspane, and connects the activity's
 * guided navigation manager as its button listener when the manager implements
 * INavigationBarListener. Visibility is held not by the view but by the glasspane's desired group,
 * which this class sets to 10 to show the bar and -1 to hide it. Any other group becoming the
 * desired one also makes isBarVisible report false.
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

public class DetectorBar extends Glasspane.GlasspaneBar implements GuidedNavigationManager.IBarManager {
	
	// log 
	private static final String LOG_TAG = "DetectorBar";
	
	// bar view 
	protected DetectorView _detectorView;
	
	// controller
	protected INavigationManager _controller;
	
	// document
	protected AVEDocument _document;
	
	// rtl
	protected boolean _RTL = false;
	
	
	public DetectorBar(@NonNull Glasspane glasspane) {
		super(glasspane, 10, 10);
	}
	
	
	@Override
	public View getBar() {
		return _detectorView;
	}
	
	@Override
	public void setBarListener(INavigationBarListener listener) {
		// A listener set before initView has run is only logged and is not kept.
		if (_detectorView != null) {
			_detectorView.setBarListener(listener);
		} else {
			Log.e(LOG_TAG, "Navigation bar not initialized (null)");
		}
	}
	
	
	@NonNull
	@Override
	public View getView() {
		return _detectorView;
	}

	@NonNull
	@Override
	public View initView(@NonNull Context context, @Nullable String contractName, @NonNull AVEDocument document, List<Reader> templates, @NonNull ReaderView view) {

		// Later calls return the existing view and ignore their arguments, including a different
		// document.
		if (_detectorView == null) {
			_RTL = document.isRightToLeftMode();
			_document = document;
			// The context must be a ReaderActivity, or this cast throws ClassCastException.
			_controller = ((ReaderActivity) context).getGuidedNavigationManager();
			_detectorView = new DetectorView(context, document.isRightToLeftMode()) {
				{
					// Runs in the anonymous subclass's initializer, after DetectorView's
					// constructor has already built the buttons.
					if (_controller instanceof INavigationBarListener) {
						setBarListener((INavigationBarListener) _controller);
					}
				}

				@Override
				protected void onAttachedToWindow() {
					superclassOnAttachedToWindow();
				}
			};
			
			// default menu height is 44 dips
			int heigth = Pixels.convertDipsToPixels((_document.getMenuBar() != null) ? _document.getMenuBar().getHeight() : 44);
			
			// Height is the document's menu bar height in dips, or 44 dips when the document has
			// no menu bar, converted to pixels and passed as an EXACTLY measure spec rather than a
			// plain pixel size.
			_detectorView.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(heigth, View.MeasureSpec.EXACTLY), GlasspaneLayout.LayoutParams.Position.BOTTOM));


		}
		
		return _detectorView;
	}
	
	@Override
	public boolean isBarVisible() {
		return getGlasspane().getDesiredGroupID() == 10;
	}
	
	@Override
	public void setBarVisibility(boolean visibility) {
		getGlasspane().setDesiredGroup((visibility) ? 10 : -1);
		
	}

	@Override
	public void setButtonEnabled(int beginId, boolean toEnable) {
		// Not here
	}

	@Override
	public void onApplyTheme(@NonNull UserInterfaceService.Theme theme) {

	}


	@Override
	public void reset() {

	}
}
