/*
 * Shows a toggle button as an image view whose bitmap switches between a default and a selected
 * image, with an optional tinted overlay drawn over it and an optional highlight frame on top. The
 * element lifecycle drives it: onPreload creates the bitmap wrappers and the highlight view,
 * onLoad starts loading them, and onValidBitmap shows the initial state as images arrive and
 * updates the load state. onUnload and onDestroy release them. A static map keeps one selected
 * button per channel, so selecting a button resets the previous holder of that channel to its
 * default image.
 */
package com.ralvavan.dp.reader.layoutelements.togglebutton;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.engine.OnColorChannelModified;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.HighlightStyle;
import com.ralvavan.dp.reader.model.LinkHighlighter;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEToggleButtonDescription;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.media.BitmapWrapper;

import java.util.Hashtable;

public class LEToggleButton extends LayoutElement<LEToggleButtonDescription>
		implements BitmapWrapper.BitmapWrapperListener, OnColorChannelModified {

	// Contient la dernière selection par canal
	private static Hashtable<Integer, LEToggleButton> _currentSelection = new Hashtable<Integer, LEToggleButton>();

	private ImageView _imageView;

	/**
	 * These wrappers are null until onPreload creates them, and stay null when the description has
	 * no such image, so every lifecycle method checks them first.
	 */
	private BitmapWrapper _defaultImage;
	private BitmapWrapper _selectedImage = null;
	private BitmapWrapper _colorOverlay = null;

	/**
	 * Returned by getEventWellListener; it turns touches into calls to onSelectionChange,
	 * setColorFilter and disableColorFilter.
	 */
	private LEToggleButtonEventWellListener _gestureDetector = new LEToggleButtonEventWellListener(this);

	// Utilisé pour le calque de couleur
	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Created only when the description asks for a highlight; otherwise load and unload skip it.
	 */
	private HighlightView _highlightView;

	public LEToggleButton(Context context) {
		super(context);

		buildUI();
	}

	/**
	 * Any wrapper that exists but is not loaded yet gives Loading; absent wrappers count as
	 * loaded, so a button with no images reports Loaded.
	 */
	private void checkLoadContentState() {

		Status.LoadState state = Status.LoadState.Loaded;

		if (_defaultImage != null && _defaultImage.loaded() == false) {
			state = Status.LoadState.Loading;
		}

		if (_selectedImage != null && _selectedImage.loaded() == false) {
			state = Status.LoadState.Loading;
		}

		if (_colorOverlay != null && _colorOverlay.loaded() == false) {
			state = Status.LoadState.Loading;
		}

		setLoadContentState(state);
	}

	/**
	 * Vérifie qu'un bouton à la main sur le canal donné
	 */
	protected static boolean isChannelAccessSubscribed(int channelID, LEToggleButton toggleButton) {
		// Channel -1 means the button has no channel; otherwise the result is true only when this
		// exact instance holds the channel.
		return channelID != -1 && _currentSelection.get(channelID) != null
				&& _currentSelection.get(channelID) == toggleButton;
	}

	/**
	 * Positionne le bouton en cours sur le canal si besoin
	 */
	protected static void subscribeChannelAccess(int channelID, LEToggleButton toggleButton) {
		if (channelID == -1) {
			return;
		}

		// If another button holds the channel, it is redrawn with its default image before being
		// replaced. For example, A holds channel 3 and B subscribes: A shows its default image and
		// the map then maps 3 to B. If the holder is already this button, the map is left as it
		// is.
		if (_currentSelection.get(channelID) != null) {
			if (_currentSelection.get(channelID) != toggleButton) {
				_currentSelection.get(channelID).onSelectionChange(false);
			} else {
				// Rien à faire
				return;
			}
		}
		_currentSelection.put(channelID, toggleButton);
	}

	/**
	 * Retire le bouton courant si il est sur le canal donné.
	 */
	protected static void unsubscribeChannelAccess(int channelID, LEToggleButton toggleButton) {
		if (channelID == -1) {
			return;
		}

		// The entry is removed only when the given button holds it, so destroying a button that
		// already lost the channel leaves the new holder in place.
		if (_currentSelection.get(channelID) == null) {
			return;
		} else if (_currentSelection.get(channelID) == toggleButton) {
			_currentSelection.remove(channelID);
		}
	}

	/**
	 * The view update is posted to _handler rather than done inline. The CustomBitmapDrawable
	 * wrapper is what draws the colour overlay above the chosen image.
	 */
	protected void applyBitmap(final Bitmap bitmap) {

		_handler.post(new Runnable() {
			public void run() {
				_imageView.setImageDrawable(new CustomBitmapDrawable(getResources(), bitmap));
			}
		});
	}

	protected void buildUI() {
		_imageView = new ImageView(getContext());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		_imageView.setLayoutParams(lp);
		_imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		addView(_imageView);
	}

	/**
	 * Clears only the drawable's own filter, which setColorFilter sets while the button is
	 * pressed; the overlay paint keeps its tint.
	 */
	public void disableColorFilter() {
		if (_imageView.getDrawable() != null) {
			_imageView.getDrawable().setColorFilter(null);
			_imageView.invalidate();
		}
	}

	@Override
	public LayoutElementEventWellListener<?> getEventWellListener() {
		return _gestureDetector;
	}

	@Override
	public void onActivityPause() {
		if (_defaultImage != null) {
			_defaultImage.pause();
		}

		if (_selectedImage != null) {
			_selectedImage.pause();
		}

		if (_colorOverlay != null) {
			_colorOverlay.pause();
		}
	}

	@Override
	public void onActivityResume() {
		if (_defaultImage != null) {
			_defaultImage.resume();
		}

		if (_selectedImage != null) {
			_selectedImage.resume();
		}

		if (_colorOverlay != null) {
			_colorOverlay.resume();
		}
	}

	@Override
	public void onColorChannelModified(int channelID, int color) {
		// The listener is registered only when an overlay exists. A new colour on the matching
		// channel replaces only the tint; the blend mode and alpha set in onPreload are kept.
		if (channelID == _layoutElementDescription.getColorOverlay().getColorChannel()) {
			_paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
			_imageView.invalidate();
		}
	}

	@Override
	public void onDestroy() {
		unsubscribeChannelAccess(_layoutElementDescription.getChannel(), this);

		if (_layoutElementDescription.getColorOverlay() != null) {
			DispatchListenersManager.getInstance().removeListener(OnColorChannelModified.class, this);
		}

		if (_defaultImage != null) {
			_defaultImage.destroy();
		}

		if (_selectedImage != null) {
			_selectedImage.destroy();
		}

		if (_colorOverlay != null) {
			_colorOverlay.destroy();
		}
	}

	@Override
	public void onInvalidBitmap(BitmapWrapper bitmap, Throwable exception) {
		// A failing wrapper blanks the image; the load state is not updated here.
		_imageView.setImageResource(android.R.color.transparent);
	}

	@Override
	public void onLoad() {
		if (_defaultImage != null) {
			_defaultImage.load();
		}

		if (_selectedImage != null) {
			_selectedImage.load();
		}

		if (_colorOverlay != null) {
			_colorOverlay.load();
		}

		if (_highlightView != null) {
			_highlightView.load();
		}
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onPreload() {
		// Each wrapper gets this element as its listener, so load results come back through
		// onValidBitmap or onInvalidBitmap.
		if (_layoutElementDescription.getDefaultImage() != null) {
			_defaultImage = new BitmapWrapper(getContext(), _layoutElementDescription.getDefaultImage()
					.getAbsoluteFilePath(), this);
			_defaultImage.preload();
		}

		if (_layoutElementDescription.getSelectedImage() != null) {
			_selectedImage = new BitmapWrapper(getContext(), _layoutElementDescription.getSelectedImage()
					.getAbsoluteFilePath(), this);
			_selectedImage.preload();
		}

		if (_layoutElementDescription.getColorOverlay() != null
				&& _layoutElementDescription.getColorOverlay().getOverlay() != null) {

			// Registered so that later colour changes on the overlay's channel reach
			// onColorChannelModified.
			DispatchListenersManager.getInstance().addListener(OnColorChannelModified.class, this);
			// Utiliser avec le masque
			_paint.setColorFilter(new PorterDuffColorFilter(_layoutElementDescription.getColorOverlay().getColor(),
					PorterDuff.Mode.SRC_ATOP));
			// SRC_ATOP tints only the overlay bitmap's own pixels with the colour. The
			// description's blend mode then mixes the result with the button image, and alpha 0xA0
			// (160 of 255) makes it partly transparent.
			_paint.setXfermode(new PorterDuffXfermode(_layoutElementDescription.getColorOverlay().getBlendMode()));
			_paint.setAlpha(0xA0);

			_colorOverlay = new BitmapWrapper(getContext(), _layoutElementDescription.getColorOverlay().getOverlay()
					.getAbsoluteFilePath(), this);
			_colorOverlay.preload();
		}

		if (_layoutElementDescription.needHighlight()) {
			_highlightView = new HighlightView(getContext());
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			_highlightView.setLayoutParams(lp);

			// The child view is added through _handler, like the image updates.
			_handler.post(new Runnable() {

				@Override
				public void run() {
					addView(_highlightView);
				}
			});
		}

		// Stays Loading until onValidBitmap calls checkLoadContentState.
		setLoadContentState(Status.LoadState.Loading);
	}

	/**
	 * When selected, the button claims its channel first, then shows the selected image, or the
	 * default image if there is no selected one. When deselected, it shows only the default image
	 * and keeps any channel it holds. If the image to show has not loaded, the view is left
	 * unchanged, but the channel has already been claimed.
	 */
	public void onSelectionChange(boolean state) {

		if (state) {
			LEToggleButton.subscribeChannelAccess(_layoutElementDescription.getChannel(), this);

			if (_selectedImage != null) {
				if (_selectedImage.loaded() == false) {
					return;
				}

				applyBitmap(_selectedImage.get());
			} else if (_defaultImage != null) {
				if (_defaultImage.loaded() == false) {
					return;
				}

				applyBitmap(_defaultImage.get());
			}

		} else {
			if (_defaultImage != null) {
				if (_defaultImage.loaded() == false) {
					return;
				}

				applyBitmap(_defaultImage.get());
			}

		}
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onUnload() {
		if (_defaultImage != null) {
			_defaultImage.unload();
		}

		if (_selectedImage != null) {
			_selectedImage.unload();
		}

		if (_colorOverlay != null) {
			_colorOverlay.unload();
		}

		if (_highlightView != null) {
			_highlightView.unload();
		}
	}

	@Override
	public void onValidBitmap(BitmapWrapper bitmap, Bitmap copy) {

		// Without an overlay, only the bitmap matching the initial state shows it. For example, if
		// the button starts selected and the default image arrives first, nothing is shown until
		// the selected image arrives.
		if (_colorOverlay == null) {
			if (_layoutElementDescription.isInitialySelected() && bitmap == _selectedImage) {
				onSelectionChange(true);
			} else if (_layoutElementDescription.isInitialySelected() == false && bitmap == _defaultImage) {
				onSelectionChange(false);
			}
		} else if (_colorOverlay.loaded()) {

			// With an overlay, nothing is shown until the overlay is loaded. Each later valid
			// bitmap retries, so whichever of the needed images arrives last shows the initial
			// state.
			if (_layoutElementDescription.isInitialySelected() && (_selectedImage == null || _selectedImage.loaded())) {
				onSelectionChange(true);
			} else if (_layoutElementDescription.isInitialySelected() == false && _defaultImage != null
					&& _defaultImage.loaded()) {
				onSelectionChange(false);
			}
		}

		// Runs after every valid bitmap, so the state becomes Loaded once the last wrapper
		// finishes.
		checkLoadContentState();
	}

	public void setColorFilter(int color, PorterDuff.Mode mode) {

		// Does nothing until applyBitmap has set a drawable.
		if (_imageView.getDrawable() != null) {
			_imageView.getDrawable().setColorFilter(color, mode);
			_imageView.invalidate();
		}
	}

	/**
	 * Draws the button bitmap and then the overlay, scaled into a rectangle placed by the
	 * drawable's gravity. The rectangle is worked out from the overlay size on the first draw and
	 * cached until the bounds change.
	 */
	private class CustomBitmapDrawable extends BitmapDrawable {

		private boolean _applyGravity = true;
		private Rect _dstRect = new Rect();

		public CustomBitmapDrawable(Resources res, Bitmap bitmap) {
			super(res, bitmap);
		}

		@Override
		public void draw(Canvas canvas) {
			// Canvas throws when asked to draw a recycled bitmap, so this layer is skipped while
			// the overlay can still draw.
			if (getBitmap().isRecycled() == false) {
				super.draw(canvas);
			}

			if (_colorOverlay != null && _colorOverlay.loaded()) {
				if (_applyGravity) {
					copyBounds(_dstRect);
					Gravity.apply(getGravity(), _colorOverlay.get().getWidth(), _colorOverlay.get().getHeight(),
							getBounds(), _dstRect);
					_applyGravity = false;
				}

				// A null source rectangle draws the whole overlay bitmap into _dstRect with the
				// tinted _paint.
				canvas.drawBitmap(_colorOverlay.get(), null, _dstRect, _paint);
			}
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			super.onBoundsChange(bounds);

			_applyGravity = true;
		}
	}

	/**
	 * Draws its shape twice: once filled with the drawable's own paint and once outlined with a
	 * separate stroke paint.
	 */
	public class BorderDrawable extends ShapeDrawable {

		private static final int WIDTH = 1;
		Paint fillpaint, strokepaint;

		public BorderDrawable(Shape s) {
			super(s);
			// This is the same paint object the drawable passes to onDraw, so setFillColor and
			// setFillAlpha change the fill drawn there.
			fillpaint = this.getPaint();
			// Copied from the fill paint, then switched to an opaque black stroke 1 pixel wide
			// until the setters change it.
			strokepaint = new Paint(fillpaint);
			strokepaint.setStyle(Paint.Style.STROKE);
			strokepaint.setStrokeWidth(WIDTH);
			strokepaint.setARGB(255, 0, 0, 0);
			setWillNotDraw(false);
		}

		@Override
		protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
			shape.draw(canvas, paint);
			shape.draw(canvas, strokepaint);

		}

		public void setFillAlpha(float alpha) {
			// Maps 0 to 1 onto 0 to 255, rounding to nearest: 0.5 gives 127.5 + 0.5, which is 128.
			fillpaint.setAlpha((int) (255.f * alpha + 0.5f));
		}

		public void setFillColor(int fillColor) {
			fillpaint.setColor(fillColor);
		}

		public void setStrokeColor(int strokeColor) {
			strokepaint.setColor(strokeColor);
		}

		public void setStrokeWidth(int strokeWidth) {
			strokepaint.setStrokeWidth(strokeWidth);
		}
	}

	/**
	 * A frame drawn over the button from the reader's link highlighter settings. HIGHLIGHT gives a
	 * filled rectangle with a border over the whole view, and UNDERLINE gives an unfilled strip
	 * along the bottom edge. With a non-persistent highlighter, load schedules a 500 ms fade to
	 * transparent after the display duration, and unload cancels it and restores full opacity.
	 */
	@SuppressLint("NewApi")
	private class HighlightView extends View {

		private BorderDrawable _linkHighlightDrawable;

		private Runnable _highlightDelayed = new Runnable() {

			@Override
			public void run() {
				animate().alpha(0).setDuration(500);
			}
		};

		LinkHighlighter _linkHighlighter;

		public HighlightView(Context context) {
			super(context);

			_linkHighlighter = _layoutElementDescription.getParentPage().getReaderSettings().getLinkHighlighter();

			if (_linkHighlighter != null) {
				if (_linkHighlighter.getType().equals(LinkHighlighter.HighlightType.HIGHLIGHT)) {
					HighlightStyle highlightStyle = _linkHighlighter.get(LinkHighlighter.HighlightType.HIGHLIGHT);
					if (highlightStyle != null) {
						_linkHighlightDrawable = new BorderDrawable(new RectShape());
						_linkHighlightDrawable.setFillColor(highlightStyle.getColor());
						_linkHighlightDrawable.setFillAlpha(highlightStyle.getAlpha());
						_linkHighlightDrawable.setStrokeColor(highlightStyle.getBorderColor());
						_linkHighlightDrawable.setStrokeWidth(highlightStyle.getThickness());

						// Padding is rounded half up: 2.5 gives 3 and 2.4 gives 2.
						int padding = (int) (highlightStyle.getPadding() + 0.5);
						_linkHighlightDrawable.setPadding(new Rect(padding, padding, padding, padding));
					}
				} else if (_linkHighlighter.getType().equals(LinkHighlighter.HighlightType.UNDERLINE)) {
					HighlightStyle highlightStyle = _linkHighlighter.get(LinkHighlighter.HighlightType.UNDERLINE);
					if (highlightStyle != null) {
						_linkHighlightDrawable = new BorderDrawable(new RectShape());
						// The fill is fully transparent, so only the stroke shows.
						_linkHighlightDrawable.setFillAlpha(0f);
						_linkHighlightDrawable.setStrokeColor(highlightStyle.getBorderColor());
						_linkHighlightDrawable.setStrokeWidth(highlightStyle.getThickness());

						int padding = (int) (highlightStyle.getPadding() + 0.5);
						_linkHighlightDrawable.setPadding(new Rect(padding, padding, padding, padding));
					}
				}
			}
			setWillNotDraw(false);
		}

		@Override
		public void draw(Canvas canvas) {

			super.draw(canvas);

			if (_linkHighlightDrawable != null) {
				_linkHighlightDrawable.draw(canvas);
			}
		}

		public void load() {
			if (_linkHighlighter != null && !_linkHighlighter.isPersistence()) {
				// The display duration is taken as seconds: 3 gives a fade that starts after 3000
				// ms.
				_handler.postDelayed(_highlightDelayed, _linkHighlighter.getDisplayDuration() * 1000);
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			if (_linkHighlighter != null && _linkHighlightDrawable != null) {
				if (_linkHighlighter.getType().equals(LinkHighlighter.HighlightType.HIGHLIGHT)) {
					// In HIGHLIGHT mode the frame covers the whole view.
					_linkHighlightDrawable.setBounds(0, 0, getWidth(), getHeight());
				} else {
					HighlightStyle style = _linkHighlighter.get(LinkHighlighter.HighlightType.UNDERLINE);
					// In UNDERLINE mode the bounds are a strip as tall as the stroke thickness at
					// the bottom: a height of 100 with thickness 2 gives top 98.
					_linkHighlightDrawable.setBounds(0, getHeight() - style.getThickness(), getWidth(), getHeight());
				}
			}
		}

		public void unload() {
			if (_linkHighlighter != null && !_linkHighlighter.isPersistence()) {

				// Cancels a fade that has not started yet and shows the view fully again, so the
				// next load starts visible.
				_handler.removeCallbacks(_highlightDelayed);

				setAlpha(1f);
			}
		}
	}
}
