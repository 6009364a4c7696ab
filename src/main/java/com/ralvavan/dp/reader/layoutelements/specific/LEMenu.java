/*
 * Shows a blot image and, through showPopup, a dialog with two buttons that send the reader to the
 * summary or the collections. The constructor builds the blot view and the dialog contents, then
 * posts the Dialog's creation to _handler. onPreload creates one BitmapWrapper per image and marks
 * the element Loading. onValidBitmap routes each bitmap to its view and switches to Loaded once
 * the four required wrappers report loaded. The fourth wrapper depends on the description type:
 * BayardType.JL loads a dialog background, while other types get a tinted button strip and a close
 * image. onLoad, onUnload and onDestroy all pick that wrapper the same way.
 */
package com.ralvavan.dp.reader.layoutelements.specific;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.specific.BayardType;
import com.ralvavan.dp.reader.model.layoutelements.specific.LEMenuDescription;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.media.BitmapWrapper;

public class LEMenu extends LayoutElement<LEMenuDescription> implements BitmapWrapper.BitmapWrapperListener {

	/**
	 * Converted to pixels in onPreload and used as both the top and right margin of the close
	 * button.
	 */
	private static final int CLOSE_PADDING_DIPS = 6; // Distance between screen
														// limits and the close
														// button

	// To load all elements of the menu.
	private BitmapWrapper _blotBitmapWrapper;
	private BitmapWrapper _summaryBitmapWrapper;
	private BitmapWrapper _colecBitmapWrapper;
	private BitmapWrapper _popupBackgroundBitmapWrapper; // JL
	private BitmapWrapper _closeImageWrapper; // PSM

	private ImageView _blotImageView;
	private ImageView _summaryImageView;
	private ImageView _colecImageView;
	private ImageView _closeImageView; // PSM

	/**
	 * Built in the posted runnable, so it is null until that runnable has run on the handler's
	 * thread.
	 */
	private Dialog _popup;
	private FrameLayout _popupContents;
	private LinearLayout _popupButtonsContents;

	// EWL instance.
	private LEMenuEventWellListener _eventWell;

	public LEMenu(Context context) {
		super(context);
		_eventWell = new LEMenuEventWellListener(this);
		buildUI();
		buildPopup();
	}

	/**
	 * The plain & makes loaded() run on the type-specific wrapper even when an earlier check is
	 * false. The wrapper matching the type must already exist, so this holds only after onPreload.
	 */
	private boolean bitmapWrappersLoaded() {
		return (_blotBitmapWrapper.loaded()
				&& _summaryBitmapWrapper.loaded()
				&& _colecBitmapWrapper.loaded())
				& (_layoutElementDescription.getType() == BayardType.JL ? _popupBackgroundBitmapWrapper
						: _closeImageWrapper).loaded();
	}

	/**
	 * The content is a full-size frame whose click dismisses the dialog. The button row fills it,
	 * and each button dismisses after starting its navigation.
	 */
	private void buildPopup() {
		_popupContents = new FrameLayout(getContext());
		_popupButtonsContents = new LinearLayout(getContext());

		// Popup's content view : blotcher screen dimensions
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		_popupButtonsContents.setLayoutParams(params);

		// Summary button & colec button
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		_summaryImageView = new ImageView(getContext());
		_summaryImageView.setLayoutParams(linearLayoutParams);

		_summaryImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoSummary();
				_popup.dismiss();
			}
		});

		_colecImageView = new ImageView(getContext());
		_colecImageView.setLayoutParams(linearLayoutParams);
		_colecImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoCollec();
				_popup.dismiss();
			}
		});

		_popupContents.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_popup.dismiss();
			}
		});

		_popupButtonsContents.addView(_summaryImageView);
		_popupButtonsContents.addView(_colecImageView);
		_popupContents.addView(_popupButtonsContents);

		// Handler usage to run this part of code in MainThread.
		_handler.post(new Runnable() {
			@Override
			public void run() {
				_popup = new Dialog(getContext());
				// requestFeature must come before setContentView, because Android rejects window
				// features once content has been added.
				_popup.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				_popup.getWindow().setBackgroundDrawableResource(
						android.R.color.transparent);
				_popup.setContentView(_popupContents);
			}
		});
	}

	private void buildUI() {
		// Blot
		_blotImageView = new ImageView(getContext());
		_blotImageView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		_blotImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Stays hidden until the blot bitmap arrives; onBlotDecoded then makes it visible.
		_blotImageView.setVisibility(View.GONE);
		addView(_blotImageView);
	}

	private void gotoCollec() {
		// Goto to the collections folder
		AveActionDescription aveActionDescription = new AveActionDescription(-25);
		performOnAveAction(aveActionDescription);
	}

	private void gotoSummary() {
		// Goto to the summary
		AveActionDescription aveActionDescription = new AveActionDescription(-24);
		performOnAveAction(aveActionDescription);
	}

	/**
	 * Package-private accessor for the decoded blot; it returns a usable bitmap only once the blot
	 * wrapper has loaded.
	 */
	Bitmap getBlotBitmap() {
		return _blotBitmapWrapper.get();
	}

	@Override
	public LayoutElementEventWellListener<LEMenu> getEventWellListener() {
		return _eventWell;

	}

	/**
	 * Package-private hook so subclasses in this package can react to the blot; LEScroll overrides
	 * it to size the menu.
	 */
	void onBlotDecoded() {
		_blotImageView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroy() {
		_blotBitmapWrapper.destroy();
		_summaryBitmapWrapper.destroy();
		_colecBitmapWrapper.destroy();
		(_layoutElementDescription.getType() == BayardType.JL ? _popupBackgroundBitmapWrapper
				: _closeImageWrapper).destroy();
	}

	@Override
	public void onInvalidBitmap(BitmapWrapper bitmapWrapper, Throwable exception) {
		if (bitmapWrapper == _blotBitmapWrapper) {
			_blotImageView.setImageResource(android.R.color.transparent);
			// A BitmapUnloadedException makes the wrapper load again so the image is fetched anew;
			// other failures only clear the view.
			if (exception instanceof BitmapWrapper.BitmapUnloadedException) {
				_blotBitmapWrapper.load();
			}
		} else if (bitmapWrapper == _summaryBitmapWrapper) {
			_summaryImageView.setImageResource(android.R.color.transparent);
			if (exception instanceof BitmapWrapper.BitmapUnloadedException) {
				_summaryBitmapWrapper.load();
			}
		} else if (bitmapWrapper == _colecBitmapWrapper) {
			_colecImageView.setImageResource(android.R.color.transparent);
			if (exception instanceof BitmapWrapper.BitmapUnloadedException) {
				_colecBitmapWrapper.load();
			}
		}
		// Only the wrapper that exists for the current type is compared, because the other one was
		// never created.
		if (_layoutElementDescription.getType() == BayardType.JL) {
			if (bitmapWrapper == _popupBackgroundBitmapWrapper) {
				AQViewUtils.setBackgroundDrawable(_popupContents,
						new ColorDrawable(Color.TRANSPARENT));
				if (exception instanceof BitmapWrapper.BitmapUnloadedException) {
					_popupBackgroundBitmapWrapper.load();
				}
			}
		} else {
			if (bitmapWrapper == _closeImageWrapper) {
				_closeImageView.setImageResource(android.R.color.transparent);
				if (exception instanceof BitmapWrapper.BitmapUnloadedException) {
					_closeImageWrapper.load();
				}
			}
		}

	}

	@Override
	public void onLoad() {
		_blotBitmapWrapper.load();
		_summaryBitmapWrapper.load();
		_colecBitmapWrapper.load();
		(_layoutElementDescription.getType() == BayardType.JL ? _popupBackgroundBitmapWrapper
				: _closeImageWrapper).load();
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onPreload() {
		_blotBitmapWrapper = new BitmapWrapper(getContext(),
				R.drawable.afdpreaderengine_bayard_tache, this);
		_blotBitmapWrapper.preload();

		_summaryBitmapWrapper = new BitmapWrapper(getContext(),
				R.drawable.afdpreaderengine_bayard_home, this);
		_summaryBitmapWrapper.preload();

		_colecBitmapWrapper = new BitmapWrapper(getContext(),
				R.drawable.afdpreaderengine_bayard_macollec, this);
		_colecBitmapWrapper.preload();

		// For JL, the dialog background comes from a bitmap. Other types instead get a tinted
		// rounded background behind the buttons and a close image in the dialog's top right
		// corner.
		if (_layoutElementDescription.getType() == BayardType.JL) {
			_popupBackgroundBitmapWrapper = new BitmapWrapper(getContext(),
					R.drawable.afdpreaderengine_bayard_background_menu, this);
			_popupBackgroundBitmapWrapper.preload();
		} else {
			// Set background to popup buttons contents
			Drawable drawableForColored = getContext()
					.getResources()
					.getDrawable(
							R.drawable.afdpreaderengine_shadowed_rounded_rect50);
			// SRC_ATOP paints the given ARGB colour only where the drawable itself is drawn, so
			// its rounded shape is kept while its colour is replaced.
			drawableForColored.setColorFilter(0xAAEE0000,
					PorterDuff.Mode.SRC_ATOP);
			AQViewUtils.setBackgroundDrawable(_popupButtonsContents,
					drawableForColored);

			// Close button
			_closeImageView = new ImageView(getContext());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.TOP | Gravity.RIGHT;
			int closeMarginPxs = Pixels
					.convertDipsToPixels(CLOSE_PADDING_DIPS);
			params.topMargin = params.rightMargin = closeMarginPxs;
			_closeImageView.setLayoutParams(params);
			_closeImageWrapper = new BitmapWrapper(getContext(),
					R.drawable.afdpreaderengine_bayard_close_menu_single, this);
			_closeImageWrapper.preload();
			// Goes into the dialog contents, not into this element.
			_popupContents.addView(_closeImageView);
		}

		// Stays Loading until onValidBitmap has seen all four wrappers loaded.
		setLoadContentState(Status.LoadState.Loading);

	}

	@Override
	public void onStart() {
	}

	@Override
	public void onUnload() {
		_blotBitmapWrapper.unload();
		_summaryBitmapWrapper.unload();
		_colecBitmapWrapper.unload();
		(_layoutElementDescription.getType() == BayardType.JL ? _popupBackgroundBitmapWrapper
				: _closeImageWrapper).unload();
	}

	@Override
	public void onValidBitmap(BitmapWrapper bitmapWrapper, Bitmap bitmap) {
		if (bitmapWrapper == _blotBitmapWrapper) {
			_blotImageView.setImageBitmap(bitmap);
			onBlotDecoded();
		} else if (bitmapWrapper == _summaryBitmapWrapper) {
			_summaryImageView.setImageBitmap(bitmap);
		} else if (bitmapWrapper == _colecBitmapWrapper) {
			_colecImageView.setImageBitmap(bitmap);
		}
		if (_layoutElementDescription.getType() == BayardType.JL) {
			if (bitmapWrapper == _popupBackgroundBitmapWrapper) {
				AQViewUtils.setBackgroundDrawable(_popupContents,
						new BitmapDrawable(getContext().getResources(), bitmap));
			}
		} else {
			if (bitmapWrapper == _closeImageWrapper) {
				_closeImageView.setImageBitmap(bitmap);
			}
		}

		// Checked after every successful bitmap, so the arrival of the last of the four is what
		// switches the state to Loaded.
		if (bitmapWrappersLoaded()) {
			setLoadContentState(Status.LoadState.Loaded);
		}
	}

	@Override
	public void setFactorScale(double factorScale) {
		super.setFactorScale(factorScale);

		// Resizes only once the blot bitmap exists. The size is the bitmap size times
		// getParentScale, truncated: a 300 px wide blot at scale 0.5 becomes 150 px.
		if ((_blotImageView != null) && (_blotBitmapWrapper != null)
				&& _blotBitmapWrapper.loaded()) {
			_blotImageView.getLayoutParams().width = (int) (_blotBitmapWrapper
					.get().getWidth() * getParentScale());
			_blotImageView.getLayoutParams().height = (int) (_blotBitmapWrapper
					.get().getHeight() * getParentScale());
		}
	}

	/**
	 * Needs the posted runnable to have created _popup already.
	 */
	public void showPopup() {
		_popup.show();
	}
}
