package com.ralvavan.dp.reader.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.adapter.AFIGenItem;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.os.Task;

import java.util.ArrayList;
import java.util.List;

/** The gallery's elements */
public class ImageGalleryItem extends LinearLayout implements AFIGenItem<LEImageDescription>,
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	/** The size of the shadow drawn around the image */
	public static int ITEM_SHADOW_SIZE;

	/** Max item's width ( in landscape or in portrait) */
	private static float MAX_ITEM_WIDTH;

	/** The Description of the image */
	private LEImageDescription _model;

	/**
	 * Return the bitmap if it's build
	 * 
	 * @return the bitmap
	 */
	public Bitmap getImageBitmap() {
		return _imageBitmap;
	}

	/**
	 * Return the height of the image
	 * 
	 * @return height of the image
	 */
	public float getImageHeight() {
		return _imageHeight;
	}

	/**
	 * Return the left coordinate of the image
	 * 
	 * @return the coordinate left of the image
	 */
	public float getImageMarginLeft() {
		// The item is 30 pixels wider than the image and centers it, so the image starts 15 pixels
		// in from the item's left edge.
		return ImageGalleryItem.getRelativeLeft(this) + 15;
	}

	/**
	 * Return the top coordinate of the image
	 * 
	 * @return the coordinate top of the image
	 */
	public float getImageMarginTop() {
		return ImageGalleryItem.getRelativeTop(this);
	}

	/**
	 * Return the width of the image
	 * 
	 * @return width of the image
	 */
	public float getImageWidth() {
		return _imageWidth;
	}

	/** Position of the current image */
	private int _itemPosition;

	/** The Bitmap of the image description */
	public Bitmap _imageBitmap;

	/** The image view */
	private ImageView _imageView;

	/**
	 * Return The relative left of a view
	 * 
	 * @param myView
	 *            The view wich we want the coordinate left
	 * @return the coordinate left of the view
	 */
	private static int getRelativeLeft(View myView) {
		// Adds up the left offsets of the view and each parent until the parent is the root view.
		// The result is only meaningful while the view is attached.
		if (myView.getParent() == myView.getRootView())
			return myView.getLeft();
		else
			return myView.getLeft() + getRelativeLeft((View) myView.getParent());
	}

	/**
	 * Return The relative top of a view
	 * 
	 * @param myView
	 *            The view wich we want the coordinate top
	 * @return the coordinate top of the view
	 */
	private static int getRelativeTop(View myView) {
		if (myView.getParent() == myView.getRootView())
			return myView.getTop();
		else
			return myView.getTop() + getRelativeTop((View) myView.getParent());
	}

	/** The width of the image */
	private float _imageWidth;
	/** The height of the image */
	private float _imageHeight;

	/**
	 * While true, isLayoutRequested reports true, so requestLayout calls from the inner image view
	 * stop at this item and do not climb the hierarchy.
	 */
	private boolean _requestLayoutdisable = false;

	public ImageGalleryItem(Context context) {
		super(context);

		_gestureScanner = new GestureDetector(context, this);
		_galleryItemListeners = new ArrayList<GalleryItemListener>();
		// Static and shared by every item; each constructor sets it again to the same 10dp value.
		ImageGalleryItem.ITEM_SHADOW_SIZE = Pixels.convertDipsToPixels(10);

		buildUI();
	}

	/**
	 * Add a shadow below the image
	 * 
	 * @param bitmap
	 *            the bitmap
	 * @param shadowSize
	 *            the size of the shadow
	 * @param shadowColor
	 *            the shadow color
	 * @return the shadowed bitmap, or null if the bitmap is missing or recycled
	 */
	public static Bitmap addBottomShadow(final Bitmap bitmap, final int shadowSize, final int shadowColor) {
		Bitmap shadowedBitmap = null;

		if (bitmap != null && !bitmap.isRecycled()) {
			final int bitmapHeight = bitmap.getHeight();
			final int bitmapWidth = bitmap.getWidth();

			// The output is taller by shadowSize. For example, a 100x80 bitmap with shadowSize 10
			// gives 100x90. The rect is (10,10)-(90,80), its blurred shadow spreads 10 pixels
			// further out, and only the strip below the image stays visible once the bitmap is
			// drawn at 0,0 over it.
			shadowedBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight + shadowSize, Bitmap.Config.ARGB_8888);

			final Canvas canvas = new Canvas();
			canvas.setBitmap(shadowedBitmap);

			// Create the shadow
			final Paint paintShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintShadow.setShadowLayer(shadowSize, 0f, 0f, shadowColor);
			canvas.drawRect(new Rect(shadowSize, shadowSize, bitmapWidth - shadowSize, bitmapHeight), paintShadow);

			// Draw the bitmap
			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			canvas.drawBitmap(bitmap, 0, 0, paint);
		}
		return shadowedBitmap;
	}

	/** GalleryItemListener list, notified on double tap */
	List<GalleryItemListener> _galleryItemListeners;

	/**
	 * Add a listener to the gallery item
	 * 
	 * @param galleryItemListener
	 *            the listener.
	 */
	public void addGalleryItemListener(GalleryItemListener galleryItemListener) {
		// A listener that is already registered is not added twice.
		if (!_galleryItemListeners.contains(galleryItemListener))
			_galleryItemListeners.add(galleryItemListener);
	}

	/**
	 * Add a list of listener to the gallery item
	 * 
	 * @param galleryItemListeners
	 *            the list of listener.
	 */
	public void addGalleryItemListeners(List<GalleryItemListener> galleryItemListeners) {
		for (GalleryItemListener galleryItemListener : galleryItemListeners) {
			if (!_galleryItemListeners.contains(galleryItemListener))
				_galleryItemListeners.add(galleryItemListener);
		}
	}

	public void buildUI() {

		_imageView = new ImageView(getContext());

		addView(_imageView);
		setGravity(Gravity.CENTER);

	}

	@Override
	public boolean isLayoutRequested() {
		if (_requestLayoutdisable)
			return true;
		return super.isLayoutRequested();
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {

		// The position is stored in the controller before the listeners run, so they can read it
		// from there.
		_itemPosition = GalleryControler.getInstance().getPositionOf(_model.getDisplayName());
		GalleryControler.getInstance().setItemPosition(_itemPosition);

		for (GalleryItemListener galleryItemListener : _galleryItemListeners)
			galleryItemListener.onGalleryItemDoubleTapPressed(this);

		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true on down keeps the gesture's later events coming, and the double tap can
		// only be detected with them.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/** GestureDetector detector to detect a DoubleTapUp on the item */
	private GestureDetector _gestureScanner;

	/** Forwards touch events to the gesture detector */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return _gestureScanner.onTouchEvent(ev);
	}

	/**
	 * Remove a listener from the gallery item
	 * 
	 * @param galleryItemListener
	 *            the listener.
	 */
	public void removeGalleryItemListener(GalleryItemListener galleryItemListener) {
		_galleryItemListeners.remove(galleryItemListener);
	}

	/**
	 * Remove a list of listener from the gallery item
	 * 
	 * @param galleryItemListeners
	 *            the list of listener.
	 */
	public void removeGalleryItemListeners(List<GalleryItemListener> galleryItemListeners) {
		if (galleryItemListeners != null)
			_galleryItemListeners.removeAll(galleryItemListeners);
	}

	@Override
	public void updateModel(LEImageDescription model) {
		_model = model;

		// Static and measured only once, from the first item updated; 0 means not measured yet.
		float maxWidth = ImageGalleryItem.MAX_ITEM_WIDTH;
		// Calcul the maximum width when the gallery appear;
		if (maxWidth == 0)
			maxWidth = GalleryControler.measureMaxItemWidth(getContext());
		// The width scales with the item's gallery scale. A max width of 300 with scale 2 out of a
		// max scale 4 gives an image width of 150.
		ImageGalleryItem.MAX_ITEM_WIDTH = maxWidth;
		// get the width of th image whith the difer scale
		_imageWidth = ImageGalleryItem.MAX_ITEM_WIDTH
				* (_model.getGalleryScale() / GalleryControler.getInstance().getMaxGalleryScale());

		// get the height of the thumbnail
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only the thumbnail's dimensions are read here; no pixels are decoded.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(_model.getThumbSource().getAbsoluteFilePath(), opts);

		// The height keeps the thumbnail's aspect ratio. A 600x400 thumbnail at width 150 gives
		// 400 / (600 / 150) = 100.
		_imageHeight = opts.outHeight / (opts.outWidth / _imageWidth);

		try {

			Task<String, Bitmap> getSampleBitmapTask = new Task<String, Bitmap>(_model.getThumbSource()
					.getAbsoluteFilePath()) {

				@Override
				public void postExecute(Bitmap result) {
					_imageView.setImageBitmap(result);
					_imageView.setBackgroundColor(Color.TRANSPARENT);
					// Cleared only after the bitmap is set, so swapping the image does not trigger
					// a layout pass above this item; the sizes were fixed before loading.
					_requestLayoutdisable = false;

					_imageView.invalidate();
					ImageGalleryItem.this.invalidate();
				}

				@Override
				public Bitmap doInBackground() {

					String imagePathKey = _data;

					// The cache is keyed by file path and holds the sampled bitmap without its
					// shadow, so the shadow is added again on every load.
					_imageBitmap = BitmapCache.getInstance(ImageGalleryItem.this.getContext()).get(imagePathKey);
					if (_imageBitmap == null) {

						_imageBitmap = BitmapUtils.getSampledBitmap(_data, (int) _imageWidth, (int) _imageHeight);
						// Cache the sampled image
						BitmapCache.getInstance(ImageGalleryItem.this.getContext()).put(imagePathKey, _imageBitmap, null);

					}

					return BitmapUtils.addAllAroundShadow(_imageBitmap, new android.graphics.Rect(
							ImageGalleryItem.ITEM_SHADOW_SIZE, ImageGalleryItem.ITEM_SHADOW_SIZE,
							ImageGalleryItem.ITEM_SHADOW_SIZE, ImageGalleryItem.ITEM_SHADOW_SIZE), Color.BLACK);
				}
			};

			// A light gray placeholder shows until postExecute sets the bitmap and clears the
			// color.
			_imageView.setBackgroundColor(Color.LTGRAY);

			// Both heights include the shadow, and the item is 30 pixels wider than the image.
			_imageView.setLayoutParams(new LinearLayout.LayoutParams((int) _imageWidth, (int) _imageHeight
					+ ImageGalleryItem.ITEM_SHADOW_SIZE));
			this.setLayoutParams(new ViewGroup.LayoutParams((int) _imageWidth + 30,
					(int) _imageHeight + ImageGalleryItem.ITEM_SHADOW_SIZE));

			// Set only after the new sizes are applied, so their layout request still reaches the
			// parents.
			_requestLayoutdisable = true;

			getSampleBitmapTask.execute();

		} catch (Exception e) {
			// A failure here is only logged, and the item keeps whatever it already showed.
			e.printStackTrace();
		}

	}
}
