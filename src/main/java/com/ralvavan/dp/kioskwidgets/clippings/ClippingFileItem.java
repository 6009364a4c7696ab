/*
 * A list cell view that shows one clipping entry: a thumbnail or folder icon, an editable name, a
 * formatted date and a check icon. The constructor builds the subviews, styles them, sets layout
 * rules, adds them and wires listeners, in that order. updateModel binds a ClippingFile. For a
 * clip it takes the thumbnail from BitmapCache or decodes it on a background Task, and drops that
 * result if the view was rebound meanwhile. Tapping the name starts editing, and focus loss, an
 * editor action or Back commits it through onFocusChange, which asks OnClippingActionListener
 * listeners to rename the file and restores the earlier name when the edit is empty, unchanged or
 * refused.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.kiosk.R;
import com.ralvavan.utils.adapter.AFIGenItem;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.os.Task;

import java.text.SimpleDateFormat;

/**
 * The item is its own click, editor-action and focus listener, and all three are attached only to
 * _fileNameView.
 */
public class ClippingFileItem extends RelativeLayout implements AFIGenItem<ClippingFile>, View.OnClickListener, TextView.OnEditorActionListener, View.OnFocusChangeListener {

	/** BitmapCache key for the bitmap of the folder icon. */
	protected static final String BITMAP_CACHE_KEY = "feelingWeekly-folder_default_icon";

	/** Thumbnail image and "check" icon. */
	protected ImageView _fileImage, _checkedView;

	/** Thumbnail image container */
	protected RelativeLayout _imageViewContainer;

	/**
	 * Date label under the name; it is set to an empty string for directories.
	 */
	protected TextView _fileDateView;

	/**
	 * Name field that cannot take focus until onClick enables it; while it is being edited, its
	 * hint holds the name it had before editing.
	 */
	protected EditText _fileNameView;

	/**
	 * Captured in createInternalComponents before initInternalComponents makes the field
	 * transparent, so it is the field's default background, put back while editing.
	 */
	protected Drawable _originalDrawable;

	/**
	 * Currently bound item, null until the first updateModel; it is compared by reference to skip
	 * rebinding and to discard stale thumbnail loads.
	 */
	protected ClippingFile _file;

	/**
	 * Layout params of the sub views
	 */
	protected LayoutParams _fileThumbnailContainerLayoutParams, _fileNameLayoutParams, _fileDateLayoutParams, _checkedLayoutParams, _fileThumbnailLayoutParams;

	/**
	 * Check state changed through setChecked or toggle; a change triggers relayout and redraw.
	 */
	protected boolean _isChecked;

	/**
	 * Specify which type of folder drawable to use
	 */
	protected int _folderRessource = R.drawable.afdpkw_clipping_item_folder;

	/**
	 * Order matters: initInternalComponents assigns the ids that the ABOVE rules in
	 * createInternalLayoutParams read, and addInternalComponents needs the finished params.
	 */
	public ClippingFileItem(Context context) {

		super(context);
		createInternalComponents();
		initInternalComponents();
		createInternalLayoutParams();
		addInternalComponents();
		createInternalListener();
	}

	/**
	 * Add sub levelInfo view to main view
	 */
	private void addInternalComponents() {

		_imageViewContainer.addView(_fileImage, _fileThumbnailLayoutParams);
		addView(_imageViewContainer, _fileThumbnailContainerLayoutParams);
		addView(_fileNameView, _fileNameLayoutParams);
		addView(_fileDateView, _fileDateLayoutParams);
		addView(_checkedView, _checkedLayoutParams);
	}

	/**
	 * Create all the sub levelInfo views
	 */
	private void createInternalComponents() {

		// State-list background, so the item's look follows its pressed or selected state.
		AQViewUtils.setBackgroundDrawable(this, getResources().getDrawable(R.drawable.afdpkw_clipping_item_bacground_selector));

		_fileImage = new ImageView(getContext());
		_fileNameView = new EditText(getContext());
		_fileDateView = new TextView(getContext());
		_checkedView = new ImageView(getContext());
		_imageViewContainer = new RelativeLayout(getContext());

		// Keep the soft keyboard hidden until the file name is edited
		((Activity) getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Saved here, before initInternalComponents replaces it with a transparent color.
		_originalDrawable = _fileNameView.getBackground();
	}

	/**
	 * Create all the layoutParams for each sub levelInfo views
	 */
	private void createInternalLayoutParams() {

		Pixels.convertDipsToPixels(192);
		// Dip sizes are converted to pixels for the current screen density.
		int ELEMENT_MARGINS = Pixels.convertDipsToPixels(2);
		int MARGINS_IMG = Pixels.convertDipsToPixels(5);
		int CHECKED_SIZE = Pixels.convertDipsToPixels(60);

		_fileThumbnailContainerLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		_fileNameLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		_fileDateLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		_checkedLayoutParams = new LayoutParams(CHECKED_SIZE, CHECKED_SIZE);
		_fileThumbnailLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		_fileThumbnailContainerLayoutParams.setMargins(MARGINS_IMG, MARGINS_IMG, MARGINS_IMG, 0);
		_fileNameLayoutParams.setMargins(ELEMENT_MARGINS, ELEMENT_MARGINS, ELEMENT_MARGINS, 0);
		_fileDateLayoutParams.setMargins(ELEMENT_MARGINS, 0, ELEMENT_MARGINS, ELEMENT_MARGINS);

		_fileThumbnailLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		_fileThumbnailContainerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Stacks the views bottom-up: the date at the parent bottom, the name above the date and
		// the thumbnail above the name; the rule works only because the ids were set earlier.
		_fileThumbnailContainerLayoutParams.addRule(RelativeLayout.ABOVE, _fileNameView.getId());

		_fileNameLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		_fileNameLayoutParams.addRule(RelativeLayout.ABOVE, _fileDateView.getId());

		_fileDateLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		_fileDateLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// A 60dp square check icon pinned to the top-right corner, drawn over the thumbnail area.
		_checkedLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		_checkedLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	}

	private void initInternalComponents() {

		Rect rect = new Rect();
		// The shadow drawable's own padding is read so that the image inset on its left and bottom
		// matches the shadow edge.
		getResources().getDrawable(R.drawable.afdpkw_imageview_background_shadow).getPadding(rect);
		_fileImage.setImageResource(_folderRessource);
		_fileImage.setAdjustViewBounds(true);
		_fileImage.setBackgroundResource(R.drawable.afdpkw_imageview_background_shadow);
		_fileImage.setPadding(rect.left, 0, 0, rect.bottom);

		_fileNameView.setGravity(Gravity.CENTER);
		_fileNameView.setTypeface(null, Typeface.BOLD);
		_fileNameView.setTextSize(16);
		_fileNameView.setBackgroundColor(Color.TRANSPARENT);
		// The name starts out not focusable, so taps on it reach onClick instead of opening the
		// keyboard.
		_fileNameView.setFocusable(false);
		_fileNameView.setFocusableInTouchMode(false);
		_fileNameView.setClickable(false);
		_fileNameView.setId(R.id.afdpkw_clippingitem_filename);
		_fileNameView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

		_fileDateView.setGravity(Gravity.CENTER);
		_fileDateView.setTextSize(14);
		_fileDateView.setBackgroundColor(Color.TRANSPARENT);
		_fileDateView.setId(R.id.afdpkw_clippingitem_filedate);

		_checkedView.setImageDrawable(getResources().getDrawable(R.drawable.afdpkw_clipping_item_checked_selector));
	}

	/**
	 * Create a fast rotation animation
	 * 
	 * @return a Reference to the animation created
	 */
	public Animation createFastRotateAnimation() {

		// Swings between -2 and +2 degrees around the view centre, 60 ms per sweep, reversing
		// forever; the caller must cancel it to stop the wobble.
		Animation rotate = new RotateAnimation(-2, 2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setRepeatMode(Animation.REVERSE);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setDuration(60);
		rotate.setInterpolator(new AccelerateDecelerateInterpolator());

		return rotate;
	}

	public void createInternalListener() {

		_fileNameView.setOnEditorActionListener(this);
		_fileNameView.setOnFocusChangeListener(this);
		// View.setOnClickListener also makes the field clickable, so taps reach onClick even
		// though initInternalComponents set clickable to false.
		_fileNameView.setOnClickListener(this);
	}

	int heightDiff = 0;

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {

		// dispatchKeyEventPreIme sees Back before the input method does, so an edit in progress is
		// committed while the keyboard is still active; when no edit is in progress, onFocusChange
		// does nothing because the field is not focusable.
		if (((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).isActive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			onFocusChange(_fileNameView, false);
		}

		return super.dispatchKeyEventPreIme(event);
	}

	public boolean isChecked() {

		return _isChecked;
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {

		// Editing starts only when the item is not activated and a file is bound. requestFocus
		// then fires onFocusChange with hasFocus true, which stores the current name in the hint.
		if (!isActivated() && v == _fileNameView) {
			if (_file != null) {
				_fileNameView.setFocusable(true);
				_fileNameView.setFocusableInTouchMode(true);
				_fileNameView.setClickable(true);
				_fileNameView.requestFocus();

				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(_fileNameView, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// Done hides the keyboard and commits. Any other action also commits but returns false, so
		// the default handling still runs.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			onFocusChange(_fileNameView, false);
			return true;
		}

		onFocusChange(_fileNameView, false);
		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		// The isFocusable check makes the commit run once: focusability is reset first, so a later
		// call from Back, Done or focus loss finds the field no longer focusable and skips it.
		if (v == _fileNameView && !hasFocus && _fileNameView.isFocusable()) {

			_fileNameView.setFocusable(false);
			_fileNameView.setFocusableInTouchMode(false);
			_fileNameView.setClickable(false);

			_fileNameView.setBackgroundColor(Color.TRANSPARENT);
			final String newName = _fileNameView.getText().toString();
			// The comparison ignores case: with hint "Notes", typing "notes" counts as unchanged
			// and the text is reset to "Notes", just as an empty field is.
			if (!TextUtils.isEmpty(newName) && !_fileNameView.getText().toString().equalsIgnoreCase(_fileNameView.getHint().toString())) {
				DispatchListenersManager.getInstance().perform(new DispatchEvent<OnClippingActionListener>(OnClippingActionListener.class) {

					@Override
					public void dispatch(OnClippingActionListener listener) {

						// If a listener returns false, a toast is shown and the pre-edit name from
						// the hint is restored; the view itself never changes _file.
						if (!listener.renameFileTo(_file, newName)) {
							Toast.makeText(ClippingFileItem.this.getContext(), "Creation error", Toast.LENGTH_LONG).show();
							_fileNameView.setText(_fileNameView.getHint());
						}
					}
				});
			} else {
				_fileNameView.setText(_fileNameView.getHint());
			}

		} else if (v == _fileNameView && hasFocus) {
			// Keeps the pre-edit name in the hint for the checks above and shows the field's
			// default background as an editing cue.
			_fileNameView.setHint(_fileNameView.getText().toString());
			AQViewUtils.setBackgroundDrawable(_fileNameView, _originalDrawable);
		}
	}

	/**
	 * @param drawable the background of the item
	 */
	public void setBackgroundItemDrawable(Drawable drawable) {

		AQViewUtils.setBackgroundDrawable(this, drawable);
		// A new background can have different padding, so a relayout is requested.
		requestLayout();
	}

	public void setChecked(boolean isChecked) {

		// Setting the same value does nothing, so no extra layout pass happens.
		if (_isChecked != isChecked) {
			_isChecked = isChecked;
			requestLayout();
			invalidate();
		}
	}

	public void setCheckedViewDrawable(Drawable drawable) {

		_checkedView.setImageDrawable(drawable);
	}

	/**
	 * @param fileDateTextColor a color of the date at the bottom of the item
	 */
	public void setFileDateTextColor(int fileDateTextColor) {

		_fileDateView.setTextColor(fileDateTextColor);
	}

	/**
	 * @param fileNameTextColor a color of the filename at the bottom of the item
	 */
	public void setFileNameTextColor(int fileNameTextColor) {

		_fileNameView.setTextColor(fileNameTextColor);
	}

	public void toggle() {

		setChecked(!_isChecked);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void updateModel(ClippingFile item) {

		// Rebinding the same instance refreshes nothing, even if its fields changed since the last
		// bind.
		if (item != _file) {

			_file = item;

			// Anything that is not a directory is cast to ClippingClip, and its thumbnail path
			// serves as the cache key.
			if (!_file.getFileType().equals(ClippingFile.ClippingFileType.FILETYPE_DIRECTORY)) {
				Bitmap bitmap = BitmapCache.getInstance(getContext()).get(((ClippingClip) _file).getThumbnailPath());

				if (bitmap == null) {
					// Captured so that postExecute can tell whether the view was bound to another
					// item while decoding ran.
					final ClippingFile requestedFile = _file;
					new Task<String, Bitmap>(((ClippingClip) _file).getThumbnailPath()) {

						@Override
						public Bitmap doInBackground() {

							String key = _data;
							// The cache is checked again off the main thread, since another load
							// may have filled that key after the first check.
							Bitmap bitmap = BitmapCache.getInstance(ClippingFileItem.this.getContext()).get(key);
							if (bitmap == null) {
								bitmap = BitmapFactory.decodeFile(_data);
								BitmapCache.getInstance(ClippingFileItem.this.getContext()).put(key, bitmap, null);
							}
							return bitmap;
						}

						@Override
						public void postExecute(android.graphics.Bitmap result) {

							// A recycled view now showing another item must not receive this
							// thumbnail.
							if (_file != requestedFile) {
								return;
							}
							_fileImage.setImageBitmap(result);
							_fileImage.setBackgroundResource(R.drawable.afdpkw_imageview_background_shadow);
							Rect rect = new Rect();
							ClippingFileItem.this.getResources().getDrawable(R.drawable.afdpkw_imageview_background_shadow).getPadding(rect);
							_fileImage.setPadding(rect.left, 0, 0, rect.bottom);
							_fileImage.invalidate();
							ClippingFileItem.this.requestLayout();
							ClippingFileItem.this.invalidate();
						}
					}.execute();
				} else {
					_fileImage.setImageBitmap(bitmap);
					_fileImage.setBackgroundResource(R.drawable.afdpkw_imageview_background_shadow);
					Rect rect = new Rect();
					getResources().getDrawable(R.drawable.afdpkw_imageview_background_shadow).getPadding(rect);
					_fileImage.setPadding(rect.left, 0, 0, rect.bottom);
					_fileImage.invalidate();
					requestLayout();
					invalidate();
				}

				String date;

				// Day/month/year with 24-hour time in the default locale.
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

				date = sdf.format(((ClippingClip) _file).getDate());

				_fileNameView.setText(_file.getFileName());
				_fileDateView.setText(date);
			} else {
				// Directories get the folder drawable, which also replaces a thumbnail left from
				// an earlier bind of this recycled view.
				_fileImage.setImageResource(_folderRessource);
				_fileImage.setBackgroundResource(R.drawable.afdpkw_imageview_background_shadow);
				Rect rect = new Rect();
				getResources().getDrawable(R.drawable.afdpkw_imageview_background_shadow).getPadding(rect);
				_fileImage.setPadding(rect.left, 0, 0, rect.bottom);
				_fileImage.invalidate();
				_fileNameView.setText(_file.getFileName());
				_fileDateView.setText("");
			}
		}
	}
}
