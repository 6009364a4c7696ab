/*
 * Shows a word and its definition on a white rounded card about three quarters of the screen wide,
 * with an optional image and a close icon pinned to the top right corner. The constructor builds
 * the fixed view tree. onPreload fills in the text, inserts the image view where the description
 * asks and creates the bitmap wrappers. onLoad starts loading them, and onValidBitmap or
 * onInvalidBitmap put each result into the matching view. onUnload and onDestroy release the
 * wrappers, and no event handling is exposed.
 */
package com.ralvavan.dp.reader.layoutelements.specific;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.layoutelements.specific.BayardType;
import com.ralvavan.dp.reader.model.layoutelements.specific.LEDefinitionDescription;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.media.BitmapWrapper;

public class LEDefinition extends LayoutElement<LEDefinitionDescription> implements
        BitmapWrapper.BitmapWrapperListener {

	
	// Ui
	private LinearLayout _horizontalLayout;
	/**
	 * Column with the word above the definition; its layout weight of 1 gives it the row width
	 * left over, and a TOP image is inserted at its index 0.
	 */
	private LinearLayout _vertialLayout;
	private TextView _definitionTextView;
	private TextView _wordTextView;
	private ImageView _imageView;
	/**
	 * Added directly to this element rather than to the card, so it sits over the card's top right
	 * corner.
	 */
	private ImageView _closeImageView;

	// Get bitmap
	private BitmapWrapper _imageBitmapWrapper;
	/**
	 * Created in onPreload for every definition. The image wrapper stays null unless the
	 * description enables an image with a non-empty path.
	 */
	private BitmapWrapper _closeBitmapWrapper;

	// Constants
	private final static int SEPARATOR_DIP = 15;
	/**
	 * Static, so it is shared by all instances and converted on the first construction; 0 means
	 * not yet converted. It is the unit for padding and for the corner radius.
	 */
	private static int _separator_px = 0;


	public LEDefinition(Context context) {
		super(context);
		buildUI();
	}

	private void buildUI() {
		// Convert dip to px
		if (_separator_px == 0) {
			_separator_px = Pixels
					.convertDipsToPixels(SEPARATOR_DIP);
		}
		// Init word
		LinearLayout.LayoutParams wordLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// One LayoutParams object is shared by the word, definition and image views, all
		// wrap_content and centred inside their LinearLayout.
		wordLayoutParams.gravity = Gravity.CENTER;

		_wordTextView = new TextView(getContext());
		_wordTextView
				.setLayoutParams(wordLayoutParams);
		_wordTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		_wordTextView.setEllipsize(null);

		// Init definition
		_definitionTextView = new TextView(getContext());
		_definitionTextView
				.setLayoutParams(wordLayoutParams);
		// The definition sits two separators below the word; for example, if 15 dip converts to 30
		// px, the gap is 60 px.
		_definitionTextView.setPadding(0, 2 * _separator_px, 0, 0);
		_definitionTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		_definitionTextView.setTextColor(Color.BLACK);

		// Init image word
		_imageView = new ImageView(getContext());
		_imageView.setLayoutParams(wordLayoutParams);

		// Init vertical layout
		_vertialLayout = new LinearLayout(getContext());
		_vertialLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		_vertialLayout.setOrientation(LinearLayout.VERTICAL);
		_vertialLayout.addView(_wordTextView);
		_vertialLayout.addView(_definitionTextView);

		// Init horizontal layout
		_horizontalLayout = new LinearLayout(getContext());
		_horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
		_horizontalLayout.setPadding(2 * _separator_px, 2 * _separator_px, 2
				* _separator_px, 2 * _separator_px);

		// Integer width of three quarters of the display, for example 1080 px gives 810 px. The 30
		// margins are raw pixels, not dips.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((DeviceUtils
				.getDisplaySize(getContext()).x * 3) / 4,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(30, 30, 30, 30);
		_horizontalLayout.setLayoutParams(layoutParams);
		_horizontalLayout.setGravity(Gravity.CENTER);

		// RoundRectShape takes eight radii, an x and y pair for each of the four corners, so every
		// corner is rounded by one separator. The null inner arguments give a filled shape.
		float[] outerRadius = new float[] { _separator_px, _separator_px,
				_separator_px, _separator_px, _separator_px, _separator_px,
				_separator_px, _separator_px };
		RoundRectShape rr = new RoundRectShape(outerRadius, null, null);
		ShapeDrawable shapeDrawable = new ShapeDrawable(rr);
		shapeDrawable.getPaint().setColor(Color.WHITE);

		AQViewUtils.setBackgroundDrawable(_horizontalLayout, shapeDrawable);

		// Init close image
		_closeImageView = new ImageView(getContext());
		FrameLayout.LayoutParams closeLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// TOP | RIGHT anchors the icon to the top right of this element; NO_GRAVITY is zero and
		// adds nothing.
		closeLayoutParams.gravity = Gravity.NO_GRAVITY | Gravity.TOP
				| Gravity.RIGHT;
		_closeImageView.setLayoutParams(closeLayoutParams);

		// Inflate horizontal layout
		_horizontalLayout.addView(_vertialLayout);

		// Inflate contents for LEDefinition
		addView(_horizontalLayout);
		// Added after the card, so the close icon is drawn on top of it.
		addView(_closeImageView);

	}

	@Override
	public LayoutElementEventWellListener<LEDefinition> getEventWellListener() {
		// No event handling for a LEDefinition
		return null;
	}

	@Override
	public void onDestroy() {
		if (_imageBitmapWrapper != null) {
			_imageBitmapWrapper.destroy();
		}
		if (_closeBitmapWrapper != null) {
			_closeBitmapWrapper.destroy();
		}
	}

	@Override
	public void onInvalidBitmap(BitmapWrapper bitmapWrapper, Throwable exception) {
		// Wrappers are told apart by identity. On failure the view is set to transparent instead
		// of keeping an earlier bitmap.
		if (bitmapWrapper == _imageBitmapWrapper) {
			_imageView.setImageResource(android.R.color.transparent);
		}
		else if (bitmapWrapper == _closeBitmapWrapper) {
			_closeImageView.setImageResource(android.R.color.transparent);
		}
	}

	@Override
	public void onLoad() {
		// Relies on onPreload having created the close wrapper. The image wrapper exists only when
		// onPreload set one up.
		_closeBitmapWrapper.load();
		if (_imageBitmapWrapper != null) {
			_imageBitmapWrapper.load();
		}
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onPreload() {
		// Set text
		_wordTextView.setText(_layoutElementDescription.getWord());
		_definitionTextView.setText(_layoutElementDescription.getDefinition());
		// Apply theme
		applyTheme(_layoutElementDescription.getType());

		// Preload close image
		_closeBitmapWrapper = new BitmapWrapper(getContext(),
				R.drawable.afdpreaderengine_bayard_close_definition, this);
		_closeBitmapWrapper.preload();

		// Preload image if enabled
		if (_layoutElementDescription.isImageEnabled()
				&& !TextUtils.isEmpty(_layoutElementDescription
						.getImagePath())) {
			_imageBitmapWrapper = new BitmapWrapper(getContext(),
					_layoutElementDescription.getImagePath(), this);
			// Caps the image through the wrapper's setMaxSize with a limit of 100.
			_imageBitmapWrapper.setMaxSize(100);
			_imageBitmapWrapper.preload();
			// LEFT puts the image before the text column in the row. TOP puts it above the word
			// and gives the word a one-separator gap. Any other position leaves the image view out
			// of the tree.
			if (_layoutElementDescription.getImagePosition() == LEDefinitionDescription.ImagePosition.LEFT) {
				_horizontalLayout.addView(_imageView, 0);
			}
			else if (_layoutElementDescription.getImagePosition() == LEDefinitionDescription.ImagePosition.TOP) {
				_vertialLayout.addView(_imageView, 0);
				_wordTextView.setPadding(0, _separator_px, 0, 0);
			}
		}
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onUnload() {
		// The null checks cover an image-less definition and an unload before preload.
		if (_imageBitmapWrapper != null) {
			_imageBitmapWrapper.unload();
		}
		if (_closeBitmapWrapper != null) {
			_closeBitmapWrapper.unload();
		}
	}

	@Override
	public void onValidBitmap(BitmapWrapper bitmapWrapper, Bitmap bitmap) {
		if (bitmapWrapper == _imageBitmapWrapper) {
			_imageView.setImageBitmap(bitmap);
		}
		else if (bitmapWrapper == _closeBitmapWrapper) {
			_closeImageView.setImageBitmap(bitmap);
		}

	}

	/**
	 * bayardType is not read, so every type gets a bold word in one fixed colour, with the word at
	 * 30 sp and the definition at 20 sp.
	 */
	private void applyTheme(BayardType bayardType) {
		// Same theme for every type
		_wordTextView.setTypeface(Typeface.DEFAULT_BOLD);
		_wordTextView.setTextColor(0xffc01b13);
		_definitionTextView.setTextSize(20f);
		_wordTextView.setTextSize(30f);
	}

}
