/*
 * Shows one image full screen over a coloured background, with an optional caption bar along the
 * bottom, all set up from intent extras read in onCreate. Without tiles, a BitmapWrapper loads the
 * file and reports back through onValidBitmap or onInvalidBitmap, which put the result in the
 * view. With tiles, a TiledImageView receives the tile size, format, real image size and preview
 * path instead. Double tap or back closes the screen with a fade-out, and onDestroy releases the
 * wrapper.
 */
package com.ralvavan.dp.reader.layoutelements.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.layoutelements.image.tile.TiledImageView;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.exception.AQReportableActivity;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.widgets.PanZoomImageView;

public class LEImageFullScreenActivity extends AQReportableActivity
        implements PanZoomImageView.OnDoubleTapListener, BitmapWrapper.BitmapWrapperListener {

	/**
	 * Required: if it is still null after the extras are read, the activity closes without
	 * building any UI. In tiled mode it also serves as the preview path and as the file whose size
	 * is read.
	 */
	private String _imagePath;
	private String _caption;
	/**
	 * Defaults to translucent dark grey, argb(150, 50, 50, 50), when the extra is absent.
	 */
	private int _backgroundColor;

	/**
	 * Only set in non-tiled mode, so it stays null for tiled images.
	 */
	private BitmapWrapper _imageWrapper;
	private boolean _useTiles = false;
	private boolean _panZoom = false;
	private int _tileSize;
	private String _imageFormatExtension;
	/**
	 * A width or height of 0 means unknown, and buildUI then reads both from the file.
	 */
	private int _imgWidth;
	private int _imgHeight;

	private PanZoomImageView _imageView;

	/**
	 * Extra keys that callers must use when building the intent for this activity.
	 */
	public static final String IMAGE_PATH = "ImagePath";
	public static final String IMAGE_CAPTION = "ImageCaption";
	public static final String IMAGE_USING_TILES = "usingTiles";
	public static final String IMAGE_CAN_PAN_ZOOM = "panZoom";
	public static final String IMAGE_TILE_SIZE = "tileSize";
	public static final String IMAGE_FORMAT_EXTENSION = "imageFormat";
	public static final String IMAGE_REAL_WIDTH = "imgRealWidth";
	public static final String IMAGE_REAL_HEIGHT = "imgRealH";
	public static final String IMAGE_BACKGROUND_COLOR = "bckColor";

	// --------------------------------------------------------------------------------------------
	// LIFECYCLE
	// --------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Defaults that stay in force when the intent or its extras are missing.
		_useTiles = false;
		_panZoom = false;
		_tileSize = 512;
		_imageFormatExtension = "jpg";
		_imgWidth = 0;
		_imgHeight = 0;
		_imageView = null;

		Intent intent = getIntent();

		// intent and intent.getExtras() could be null
		if (intent != null && intent.getExtras() != null) {
			// get intent parameters
			_imagePath = intent.getExtras().getString(IMAGE_PATH);
			_caption = intent.getExtras().getString(IMAGE_CAPTION);
			_backgroundColor = intent.getExtras().getInt(IMAGE_BACKGROUND_COLOR, Color.argb(150, 50, 50, 50));

			_useTiles = intent.getExtras().getBoolean(IMAGE_USING_TILES, false);
			_panZoom = intent.getExtras().getBoolean(IMAGE_CAN_PAN_ZOOM, false);

			// The tile settings are read only in tiled mode; otherwise they keep the defaults set
			// above.
			if (_useTiles) {
				_tileSize = intent.getExtras().getInt(IMAGE_TILE_SIZE, 512);
				_imageFormatExtension = intent.getExtras().getString(IMAGE_FORMAT_EXTENSION, _imageFormatExtension);
				_imgWidth = intent.getExtras().getInt(IMAGE_REAL_WIDTH, 0);
				_imgHeight = intent.getExtras().getInt(IMAGE_REAL_HEIGHT, 0);
			}
		}

		// Calling onBackPressed here finishes the activity before any content view has been set.
		if (_imagePath == null) {
			// Fatal error : path of image is mandatory
			onBackPressed();
		} else {
			buildUI();
		}
	}

	@Override
	protected void onDestroy() {
		// The null check covers tiled mode and the early exit on a missing path, where no wrapper
		// is ever created.
		if (_imageWrapper != null) {
            _imageWrapper.destroy();
        }

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// 0 gives the incoming screen no enter animation, while this one fades out.
		overridePendingTransition(0, android.R.anim.fade_out);
	}

	// --------------------------------------------------------------------------------------------
	// PAN AND ZOOM
	// --------------------------------------------------------------------------------------------

	@Override
	public void onDoubleTap() {
		onBackPressed();
	}

	// --------------------------------------------------------------------------------------------
	// INIT VIEW
	// --------------------------------------------------------------------------------------------

	protected void buildUI() {
		FrameLayout vFrameLayout = new FrameLayout(this);
		vFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		vFrameLayout.setBackgroundColor(_backgroundColor);

		// CREATE IMG VIEW
		if (!_useTiles) {
			// KEEP PREVIOUS IMAGE LOADING
			_imageView = new PanZoomImageView(this);
            // The activity itself is the listener, so the loaded bitmap or the failure arrives in
            // onValidBitmap or onInvalidBitmap.
            _imageWrapper = new BitmapWrapper(this, _imagePath, this);
            _imageWrapper.load();

			// PAN AND ZOOM
			float maxScale = _panZoom ? 2f : 1f;
			_imageView.setMaxScale(maxScale);
		} else {
			// TILE IMAGE LOADING
			_imageView = new TiledImageView(this, _imagePath);

			// IF THE IMG SIZE WAS NOT GIVEN FROM OUTSIDE OF THE ACTIVITY
			if (_imgWidth == 0 || _imgHeight == 0) {
				// WE RETRIEVE IT
				BitmapFactory.Options options = new BitmapFactory.Options();
				// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight
				// without allocating pixels; if the file cannot be decoded, both are set to -1.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(_imagePath, options);
				_imgWidth = options.outWidth;
				_imgHeight = options.outHeight;
			}

			// SET ALL PARAMETERS
			((TiledImageView) _imageView).setTileSize(_tileSize);
			((TiledImageView) _imageView).setImgFormat(_imageFormatExtension);
			((TiledImageView) _imageView).setImageRealSize(_imgWidth, _imgHeight);
			((TiledImageView) _imageView).setPreviewPath(_imagePath);
			_imageView.setMaxScale(-2f);
		}

		_imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		_imageView.setBackgroundColor(Color.TRANSPARENT);
		_imageView.setOnDoubleTapListener(this);

		vFrameLayout.addView(_imageView);

		// MANAGE TEXT
		if (!TextUtils.isEmpty(_caption)) {
			TextView vTxtCaption = new TextView(this);
			// A 25dp strip anchored to the bottom that overlays the image, in the same grey as the
			// default background.
			vTxtCaption.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(25), Gravity.BOTTOM));
			vTxtCaption.setBackgroundColor(Color.argb(150, 50, 50, 50));
			vTxtCaption.setGravity(Gravity.CENTER);
			vTxtCaption.setTextSize(16f);
			vTxtCaption.setTextColor(Color.WHITE);
			vTxtCaption.setText(_caption);
			vFrameLayout.addView(vTxtCaption);
		}
		
		setContentView(vFrameLayout);
	}

	@Override
	public void onInvalidBitmap(BitmapWrapper bitmapWrapper, Throwable throwable) {
		//Non tiling images
		if (bitmapWrapper == _imageWrapper && !_useTiles) {
			_imageView.setImageResource(android.R.color.transparent);
		}
	}

	@Override
	public void onValidBitmap(BitmapWrapper bitmapWrapper, Bitmap bitmap) {
		//Non tiling images
		if (bitmapWrapper == _imageWrapper && !_useTiles) {
			_imageView.setImageBitmap(bitmap);
		}
	}

}
