/*
 * Builds a transparent 40dp bar with a quit button on the left and gallery, fullscreen and detail
 * buttons on the right. Their icons load asynchronously from image names in the gallery
 * description. The display type marks the current mode's button grey and leaves it without
 * listeners; fullscreen mode also adds a translucent background. Clicks are routed by each
 * button's tag to the listener passed to setListener, which must be set before any click; touches
 * tint a button while it is pressed. The AttributeSet constructors skip buildUI, so those
 * instances have no buttons.
 */
package com.ralvavan.dp.reader.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.model.gallery.AVEGallery;
import com.ralvavan.dp.reader.model.gallery.AVEGalleryDescription;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.media.BitmapWrapper;

public class GalleryNavigationBar extends FrameLayout implements BitmapWrapper.BitmapWrapperListener {

	private AVEGalleryDescription _galleryDescription;

	// 0: grid display, 1: fullscreen display, 2: detail pager display
	private int _typeDisplay = 0;

	private ImageView _quitButton;
	private ImageView _detailButton;
	private ImageView _fullscreenButton;
	private ImageView _galleryButton;

	private BitmapWrapper _quitWrapper;
	private BitmapWrapper _detailWrapper;
	private BitmapWrapper _fullscreenWrapper;
	private BitmapWrapper _galleryWrapper;

	enum buttonAction {
		QUIT, OPEN_GALLERY, OPEN_FULL_SCREEN, OPEN_DETAILS;
	}

	private GalleryNavigationBarListener _galleryNavigationBarListener;

	public GalleryNavigationBar(Context context, AVEGallery gallery, int typeDisplay) {
		super(context);
		// The gallery must be non-null. buildUI runs first because buildListeners attaches to the
		// buttons it creates.
		this._galleryDescription = gallery.getGalleryDescription();
		this._typeDisplay = typeDisplay;

		buildUI();
		buildListeners();
	}

	public GalleryNavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryNavigationBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void buildListeners() {
		// The quit button always takes clicks but has no touch listener, so it gets no press tint.
		_quitButton.setOnClickListener(new ButtonListener());
		// The button for the current mode gets no listeners, so tapping it does nothing.
		if (_typeDisplay != 2) {
			_detailButton.setOnClickListener(new ButtonListener());
			_detailButton.setOnTouchListener(_buttonListener);
		}
		if (_typeDisplay != 1) {
			_fullscreenButton.setOnClickListener(new ButtonListener());
			_fullscreenButton.setOnTouchListener(_buttonListener);
		}
		if (_typeDisplay != 0) {
			_galleryButton.setOnClickListener(new ButtonListener());
			_galleryButton.setOnTouchListener(_buttonListener);
		}

	}

	/**
	 * Each wrapper reports back to this bar, and onValidBitmap and onInvalidBitmap match the
	 * result to a button by wrapper identity.
	 */
	private BitmapWrapper initAndLoadWrapper(String image) {
		BitmapWrapper wrapper = new BitmapWrapper(getContext(), image, this);
		wrapper.setMaxSize(128);
		wrapper.load();
		return wrapper;
	}

	class ButtonListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			// The action comes from the enum tag set on each button in buildUI.
			switch ((buttonAction) view.getTag()) {
			case QUIT:
				_galleryNavigationBarListener.onQuitButtonPressed();
				break;

			case OPEN_GALLERY:
				_galleryNavigationBarListener.onGalleryButtonPressed();
				break;

			case OPEN_FULL_SCREEN:
				_galleryNavigationBarListener.onFullscreenButtonPressed();
				break;

			case OPEN_DETAILS:
				_galleryNavigationBarListener.onDetailButtonPressed();
				break;
			}
		}

	}

	/**
	 * Returns false so the click listener still receives the touch; the grey tint is applied on
	 * down and cleared on up or cancel.
	 */
	OnTouchListener _buttonListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				((ImageView) v).setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				((ImageView) v).setColorFilter(null);
			}
			return false;
		}
	};

	public void buildUI() {
		LinearLayout.LayoutParams params;

		LinearLayout largeurView = new LinearLayout(getContext());
		LinearLayout topView = new LinearLayout(getContext());

		// The bar is full width and 40dp tall, using FrameLayout's LayoutParams.
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(40)));

		largeurView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		topView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		this.setBackgroundColor(Color.TRANSPARENT);
		largeurView.setBackgroundColor(Color.TRANSPARENT);
		topView.setBackgroundColor(Color.TRANSPARENT);

		_quitButton = new ImageView(getContext());
		_galleryButton = new ImageView(getContext());
		_fullscreenButton = new ImageView(getContext());
		_detailButton = new ImageView(getContext());

		// One 40dp square params object is shared by all four buttons.
		params = new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(40), Pixels.convertDipsToPixels(40));
		_quitButton.setLayoutParams(params);
		_quitButton.setBackgroundColor(Color.TRANSPARENT);

		_galleryButton.setLayoutParams(params);
		_galleryButton.setBackgroundColor(Color.TRANSPARENT);

		_fullscreenButton.setLayoutParams(params);
		_fullscreenButton.setBackgroundColor(Color.TRANSPARENT);

		_detailButton.setLayoutParams(params);
		_detailButton.setBackgroundColor(Color.TRANSPARENT);

		_quitButton.setTag(buttonAction.QUIT);
		_galleryButton.setTag(buttonAction.OPEN_GALLERY);
		_fullscreenButton.setTag(buttonAction.OPEN_FULL_SCREEN);
		_detailButton.setTag(buttonAction.OPEN_DETAILS);

		// Loading starts only after the buttons exist, because the callbacks set images on them.
		_quitWrapper = initAndLoadWrapper(this._galleryDescription.getImageQuitButton());
		_detailWrapper = initAndLoadWrapper(this._galleryDescription.getImageDetailButton());
		_fullscreenWrapper = initAndLoadWrapper(this._galleryDescription.getFullScreenButtonImage());
		_galleryWrapper = initAndLoadWrapper(this._galleryDescription.getImageGalleryButton());

		int margin = Pixels.convertDipsToPixels(5);
		_quitButton.setPadding(margin, margin, 0, margin);
		// The detail button is last in the right-hand row, so it alone gets right padding.
		_detailButton.setPadding(margin, margin, margin, margin);
		_fullscreenButton.setPadding(margin, margin, 0, margin);
		_galleryButton.setPadding(margin, margin, 0, margin);

		this.setForegroundGravity(Gravity.LEFT);
		largeurView.setGravity(Gravity.LEFT);
		topView.setGravity(Gravity.RIGHT);

		// Both rows are stacked in the FrameLayout. The full-width right-gravity row holds three
		// buttons on the right, while the quit row sits on the left.
		largeurView.addView(_quitButton);

		topView.addView(_galleryButton);
		topView.addView(_fullscreenButton);
		topView.addView(_detailButton);

		// Only types 0 to 2 map to a button; getButtonOfTypeDisplay returns null for any other
		// value.
		getButtonOfTypeDisplay(_typeDisplay).setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

		if (_typeDisplay == 1) {
			// Black at alpha 50 of 255 lies behind the buttons in fullscreen mode.
			this.setBackgroundColor(Color.argb(50, 0, 0, 0));
		}

		addView(largeurView);
		addView(topView);
	}

	public ImageView getButtonOfTypeDisplay(int type) {
		switch (type) {
		case 2:
			return _detailButton;
		case 1:
			return _fullscreenButton;
		case 0:
			return _galleryButton;
		}
		return null;
	}

	@Override
	public void onInvalidBitmap(BitmapWrapper wrapper, Throwable reason) {
		if (wrapper == _quitWrapper) {
			_quitButton.setImageResource(android.R.color.transparent);
		}

		if (wrapper == _detailWrapper) {
			_detailButton.setImageResource(android.R.color.transparent);
		}

		if (wrapper == _fullscreenWrapper) {
			_fullscreenButton.setImageResource(android.R.color.transparent);
		}

		if (wrapper == _galleryWrapper) {
			_galleryButton.setImageResource(android.R.color.transparent);
		}

		if (!(reason instanceof BitmapWrapper.BitmapUnloadedException)) {
			reason.printStackTrace();
		}
	}

	@Override
	public void onValidBitmap(BitmapWrapper wrapper, Bitmap bitmap) {
		if (wrapper == _quitWrapper) {
			_quitButton.setImageBitmap(bitmap);
		}

		if (wrapper == _detailWrapper) {
			_detailButton.setImageBitmap(bitmap);
		}

		if (wrapper == _fullscreenWrapper) {
			_fullscreenButton.setImageBitmap(bitmap);
		}

		if (wrapper == _galleryWrapper) {
			_galleryButton.setImageBitmap(bitmap);
		}
	}

	public void setListener(GalleryNavigationBarListener gnbl) {
		_galleryNavigationBarListener = gnbl;
	}

}
