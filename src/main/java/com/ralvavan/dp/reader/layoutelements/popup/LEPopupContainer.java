/*
 * Builds a layout element from its description inside an ArrowPopup and loads it right away in the
 * constructor. The element is sized to fit 95% of the screen less a 48 dp margin at the chosen
 * page scale. The element is registered with the given AveActionController on construction and
 * unregistered in dismiss, which also unloads and destroys it, so after dismiss the instance holds
 * a destroyed element. show displays the popup only if the container has children; otherwise it
 * shows a toast.
 */
package com.ralvavan.dp.reader.layoutelements.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ralvavan.dp.reader.engine.AveActionController;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ReaderViewUtils;
import com.ralvavan.dp.reader.layoutelements.LEDefault;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.layoutelements.LayoutElementUtils;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.widgets.ArrowPopup;
import com.ralvavan.utils.wrapper.AFMultiOSWrapper;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class LEPopupContainer extends ArrowPopup {

	/**
	 * Created in the constructor; unloaded and destroyed in dismiss.
	 */
	private LayoutElement<?> _layoutElement;
	private EventWellLayout _eventWell;

	private AveActionController _aveActionController;

	public LEPopupContainer(Context context, LayoutElementDescription layoutElementDescription, Point initialScale, AveActionController aveActionController) {
		super(new ContextWrapper(context), 500);

		this._aveActionController = aveActionController;
		// Reader settings have to be copied to the description before the factory builds the
		// element from it.
		if (this._aveActionController.getAveDocument() != null)
			layoutElementDescription.setReaderSettings(this._aveActionController.getAveDocument().getReaderSettings());

		AFMultiOSWrapper.setSystemUiStatusBarVisible(_containerLayout, false);

		double initialPageScale;

		// Passing any initialScale point selects the display density as the page scale; null
		// selects the document's own scale.
		if (initialScale != null) {
			initialPageScale = context.getResources().getDisplayMetrics().density;
		} else {
			initialPageScale = ReaderViewUtils.getDocumentScale(context, this._aveActionController.getAveDocument());
		}

		Point screenSize = DeviceUtils.getDisplaySize(context);
		int marginPixels = Pixels.convertDipsToPixels(48);
		// For example, a 1080x1920 screen at density 2 has a 96-pixel margin, giving a 930x1728
		// limit.
		Point maxSize = new Point((int) (screenSize.x * 0.95F) - marginPixels, (int) (screenSize.y * 0.95F) - marginPixels);

		Constants.Rect originBounds = LayoutElementUtils.getOriginalBounds(layoutElementDescription, maxSize, initialPageScale);

		_layoutElement = LayoutElementFactory.getLayoutElement(layoutElementDescription, context);
		_layoutElement.setBounds(originBounds);

		_eventWell = EventWellLayout.getInstance(getContext());
		_eventWell.setLayoutParams(new FrameLayout.LayoutParams((int) originBounds.size.width, (int) originBounds.size.height));
		_eventWell.setPositionFromScreen(true);
		_eventWell.addViewToReceiveEvents(_layoutElement.getEventWellListener());

		// A LEDefault element adds nothing to the container, so show then falls back to the
		// "Unknown content type" toast if the container stays empty.
		if (_layoutElement != null && !(_layoutElement instanceof LEDefault)) {
			if (_layoutElement.getEventWellListener() != null) {
				// The well is added before the element, so it sits beneath it.
				_containerLayout.addView(_eventWell);
			}
			_containerLayout.addView(_layoutElement);
			_layoutElement.loadManually();
		}

		// Binding happens whether or not the element was added to the container.
		bindLayoutElementToActionController();
	}

	public void bindLayoutElementToActionController() {
		List<LayoutElement<?>> layoutElementList = new ArrayList<LayoutElement<?>>();
		layoutElementList.add(_layoutElement);

		_aveActionController.addPopupLayoutElement(layoutElementList);
		ReaderViewUtils.attachLayoutElement(_layoutElement, _aveActionController);
	}

	@Override
	public void dismiss() {
		super.dismiss();

		// Unbinding comes before unload and destroy, so the controller stops targeting the element
		// before it is torn down.
		unbindLayoutElementFromActionController();
		_layoutElement.unload();
		_layoutElement.destroy();

		_eventWell.removeViewToReceiveEvents(_layoutElement.getEventWellListener());
	}

	public LayoutElement<?> getLayoutElement() {
		return _layoutElement;
	}

	@Override
	public void show(View parentView) {
		// A container with no child means no element was added in the constructor.
		if (_containerLayout.getChildCount() > 0) {
			super.show(parentView);
		} else {
			Toast.makeText(getContext(), "Can't show popup : Unknown content type.", Toast.LENGTH_LONG).show();
		}
	}

	public void unbindLayoutElementFromActionController() {
		List<LayoutElement<?>> layoutElementList = new ArrayList<LayoutElement<?>>();
		layoutElementList.add(_layoutElement);

		_aveActionController.removePopupLayoutElement(layoutElementList);
	}
}
