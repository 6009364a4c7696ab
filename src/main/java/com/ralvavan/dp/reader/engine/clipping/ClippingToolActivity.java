/*
 * Lets the user drag a rectangle over the reader's current page, then saves that area as a JPEG
 * under the public Pictures directory and reports it as a clipping. A caller uses start, which
 * stores the ReaderView and EventWellLayout in ActivityExtraReference before launching; onCreate
 * reads them back, builds the selection tool and a share menu bar, and watches the target for
 * layout changes. The menu bar fades out when the user starts moving the selection and fades back
 * in 750 ms after the interaction ends. Saving runs from onTakePicture through saveBitmap, which
 * captures the selection through SafeHandler, writes the file, sends a clipping event and asks the
 * media scanner to index the result.
 */
package com.ralvavan.dp.reader.engine.clipping;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.ClippingService.Clipping;
import com.ralvavan.dp.reader.sdk.Location;
import com.ralvavan.dp.reader.sdk.NavigatorService;
import com.ralvavan.dp.reader.sdk.ThemeUtils;
import com.ralvavan.dp.reader.sdk.UserInterfaceService.Theme;
import com.ralvavan.dp.reader.sdk.events.EventBusServiceImpl;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.framework.utils.widgets.RectSelectionTool;
import com.ralvavan.framework.utils.widgets.RectSelectionTool.RectSelectionToolListener;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.exception.AQReportableActivity;
import com.ralvavan.utils.share.clipping.ClippingMenuBarLayout;
import com.ralvavan.utils.share.clipping.ClippingMenuBarLayout.DefaultButtonType;
import com.ralvavan.utils.share.clipping.ClippingMenuBarLayout.OnShareButtonListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;

@SuppressLint("NewApi")
public class ClippingToolActivity extends AQReportableActivity implements RectSelectionToolListener, AnimationListener,
		OnShareButtonListener {

	public static final String EXTRA_DEFAULT_SELECTION_RECT = "ExtraRectDefaultSelection";
	public static final String EXTRA_READER_THEME = "ExtraReaderTheme";

	/**
	 * Class that start launches; it defaults to this class and is replaced through
	 * setDefaultClippingToolActivity, which does not itself check that the given class extends
	 * this one.
	 */
	protected static Class<?> sSeletedClippingToolActivity = ClippingToolActivity.class;

	/**
	 * Permet d'utiliser une sous classe de {@link ClippingToolActivity} à la place et sous condition que cette dernière extend {@link ClippingToolActivity}.
	 */
	public static void setDefaultClippingToolActivity(Class<?> sSeletedClippingActivity) {
		sSeletedClippingToolActivity = sSeletedClippingActivity;
	}

	/**
	 * Call a clipping activity to collect a bitmap.
	 * @param context The context who will called the activity.
	 */
	public static void start(Context context, ReaderView comingTarget, Rect defaultClippingRect) {
		// Only a ReaderActivity context supplies a theme; for any other context null goes into the
		// intent and onCreate substitutes a fallback theme.
		Theme theme = null;
		if (context instanceof ReaderActivity) {
			theme = ((ReaderActivity) context).getReaderTheme();
		}
		start(context, comingTarget, defaultClippingRect, theme);
	}

	/**
	 * Call a clipping activity to collect a bitmap.
	 * @param context The context who will called the activity.
	 */
	public static void start(Context context, ReaderView comingTarget, Rect defaultClippingRect, Theme theme) {
		// The target view and the event well travel through ActivityExtraReference rather than the
		// intent, since a View is neither Parcelable nor Serializable; onCreate reads both back by
		// class key and throws if either is missing.
		if (comingTarget == null)
			throw new IllegalArgumentException("Specified target is null, derp.");
		ActivityExtraReference.getInstance().putExtra(ReaderView.class, comingTarget);
		ActivityExtraReference.getInstance().putExtra(EventWellLayout.class, EventWellLayout.getInstance(context));

		Intent clippingActivityIntent = new Intent(context, sSeletedClippingToolActivity);
		// The rect may be null; RectSelectionTool receives whatever is stored here as its initial
		// selection.
		clippingActivityIntent.putExtra(EXTRA_DEFAULT_SELECTION_RECT, defaultClippingRect);
		clippingActivityIntent.putExtra(EXTRA_READER_THEME, theme);
		context.startActivity(clippingActivityIntent);
	}

	/**
	 * Asks the media scanner to index the saved file so it appears in gallery apps; onTakePicture
	 * calls it only when saveBitmap returned a file.
	 */
	public static void galleryAddPicture(Context context, File f) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		context.sendBroadcast(mediaScanIntent);
	}

	/** Return the directory used to store clippings, or null if it could not be created */
	public static File getOutputClippingMediaDirectory(Context context) {

		// The app's label becomes the last folder name, giving Pictures/MyClips/<label>.
		String cApp = context.getString(context.getApplicationInfo().labelRes);

		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyClips/" + cApp);

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			// Returns null when the folder cannot be made; getOutputClippingMediaFile passes that
			// null on and onTakePicture then returns null without capturing anything.
			if (!mediaStorageDir.mkdirs()) {
				Log.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}

		return mediaStorageDir;
	}

	/** Create a File for saving an image */
	@SuppressLint("SimpleDateFormat")
	public static File getOutputClippingMediaFile(Context context) {
		File mediaStorageDir = ClippingToolActivity.getOutputClippingMediaDirectory(context);
		if (mediaStorageDir == null) {
			return null;
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");

		return mediaFile;
	}

	/** The reference to the target of the clipping. (ie, image container) */
	protected ReaderView _target = null;

	/**
	 * Stroke paint for the selection border, reconfigured on every onSelectionDraw.
	 */
	protected Paint _paintHSelectInner = new Paint();
	/**
	 * Stroke paint for the four corner handles drawn in onSelectionDraw.
	 */
	protected Paint _paintRect = new Paint();
	protected NinePatchDrawable _shadowDrawable;

	/**
	 * Theme taken from the intent or the fallback; it drives the border, handle, menu, divider and
	 * outside-mask colors.
	 */
	protected Theme _readerTheme;

	/**
	 * The Frame layout wrapper up the clipping menu bar and the clipping surface
	 */
	protected FrameLayout _rootFrameLayout;
	/** The menu bar with the share options */
	protected View _menu;
	protected RectSelectionTool _selectionTool;

	/** The animation used to show the clipping tool options. */
	protected AlphaAnimation _fadeIn;
	/** The animation used to hide the clipping tool options. */
	protected AlphaAnimation _fadeOut;
	/**
	 * Held as Object and cast back to OnLayoutChangeListener both when added and when removed; the
	 * same instance must be used in both calls so removal in onDestroy matches.
	 */
	protected Object _onTargetLayoutChangeListener;
	/** The event well layout, re-activated when the activity is destroyed. */
	protected EventWellLayout _eventWellRef;

	@Override
	public void onAnimationEnd(Animation p_animation) {
		// Once the fade-out finishes the bar becomes GONE, which lets onRectUserInteractionStart
		// skip a second fade-out.
		if (p_animation == _fadeOut) {
			_menu.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation p_animation) {
	}

	@Override
	public void onAnimationStart(Animation p_animation) {
		// The bar is made VISIBLE as the fade-in starts, so it is shown while its alpha rises from
		// 0.
		if (p_animation == _fadeIn) {
			_menu.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_readerTheme = (Theme) getIntent().getSerializableExtra(EXTRA_READER_THEME);
		// A missing theme extra falls back to a theme generated from two fixed colors.
		if (_readerTheme == null) {
			_readerTheme = ThemeUtils.generateThemeFromColors(0x99000000, 0xFFFFFFFF);
		}

		_target = (ReaderView) ActivityExtraReference.getInstance().getExtra(ReaderView.class);
		if (_target == null)
			throw new IllegalArgumentException("ActivityExtraReference, didn't contain a target view (or it was filled with a null value).");
		_eventWellRef = (EventWellLayout) ActivityExtraReference.getInstance().getExtra(EventWellLayout.class);
		if (_eventWellRef == null)
			throw new IllegalArgumentException("ActivityExtraReference, didn't had an eventhell ref, or it was null).");

		// Must run after the theme is set, because buildMenuBar tints the bar from _readerTheme.
		_menu = buildMenuBar();

		// fade animations used to hide/show the menu bar.
		_fadeIn = new AlphaAnimation(0.0f, 1.0f);
		_fadeIn.setAnimationListener(this);
		_fadeIn.setDuration(250);
		_fadeOut = new AlphaAnimation(1.0f, 0.0f);
		_fadeOut.setAnimationListener(this);
		_fadeOut.setDuration(250);

		// The available surface is the clamped container rect; the initial selection is the
		// intent's rect extra.
		_selectionTool = new RectSelectionTool(this, computeLayoutContainerRect(), (Rect) getIntent().getParcelableExtra(
				EXTRA_DEFAULT_SELECTION_RECT), this);
		// The area outside the selection is shaded with the window background color at half its
		// alpha.
		_selectionTool.setOutPaintingZoneColor(AQColorUtils.scaleAlpha(_readerTheme.getWindowBackgroundColor(), 0.5f));

		// we want to watch if the target change his dimension.
		_onTargetLayoutChangeListener = new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Layout passes that leave the bounds unchanged are ignored, so the user's
				// selection is only reset on a real move or resize.
				if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
					Rect newRect = computeLayoutContainerRect();
					// Example: a new surface of 0,0,800,1200 gives a selection of 200,300,600,900,
					// the middle half in each direction.
					_selectionTool.setAvailableSurface(newRect);
					// center the selection within the new surface.
					_selectionTool.setSelection(newRect.left + newRect.width() / 4, newRect.top + newRect.height() / 4, newRect.right - newRect.width()
							/ 4, newRect.bottom - newRect.height() / 4);
				}
			}
		};

		_target.addOnLayoutChangeListener((OnLayoutChangeListener) _onTargetLayoutChangeListener);

		_rootFrameLayout = new FrameLayout(this);
		// The selection tool is added first and the menu second, so the FrameLayout draws the bar
		// over the bottom of the surface.
		_rootFrameLayout.addView(_selectionTool);
		_rootFrameLayout.addView(_menu);

		_shadowDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.afdpreaderengine_cameracapture_shadow);

		setContentView(_rootFrameLayout);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the same listener instance added in onCreate, so the target stops calling into
		// this destroyed activity.
		_target.removeOnLayoutChangeListener((OnLayoutChangeListener) _onTargetLayoutChangeListener);
		// Reactivates the event well that start handed over.
		_eventWellRef.activate();
	}

	@Override
	public void onRectUserInteractionEnd() {
		// The fade-in is delayed 750 ms; a new interaction start within that time removes the
		// pending task.
		_menu.postDelayed(_fadeInTask, 750);
	}

	@Override
	public void onRectUserInteractionStart() {
		// A bar already GONE is left alone; otherwise any running animation is replaced by the
		// fade-out.
		if (_menu.getVisibility() != View.GONE) {
			_menu.clearAnimation();
			_menu.startAnimation(_fadeOut);
		}

		// Cancels a pending fade-in so the bar stays hidden while the selection is being dragged.
		_menu.removeCallbacks(_fadeInTask);
	}

	@Override
	public void onSelectionDraw(Canvas canvas, RectF selection) {
		// The paint is reset on every draw so the current theme color and the dip-based width
		// apply.
		_paintHSelectInner.setStyle(Style.STROKE);
		_paintHSelectInner.setColor(_readerTheme.getTextPrimaryColor());
		_paintHSelectInner.setStrokeWidth(Pixels.convertDipsToPixels(3));
		// Inset by half the stroke width because a stroke is centered on its path; with a 6 px
		// stroke each edge moves in 3 px, keeping the border inside the selection.
		canvas.drawRect(selection.left + _paintHSelectInner.getStrokeWidth() / 2,
				selection.top + _paintHSelectInner.getStrokeWidth() / 2,
				selection.right - _paintHSelectInner.getStrokeWidth() / 2,
				selection.bottom - _paintHSelectInner.getStrokeWidth() / 2, _paintHSelectInner);

		// The shadow bounds grow outward by the nine-patch's padding so its content area lines up
		// with the selection.
		Rect shadowPadding = new Rect();
		_shadowDrawable.getPadding(shadowPadding);
		if (_shadowDrawable != null) {
			_shadowDrawable.setBounds((int) selection.left - shadowPadding.left, (int) (selection.top - shadowPadding.top),
					(int) selection.right + shadowPadding.right, (int) (selection.bottom + shadowPadding.bottom));
			_shadowDrawable.draw(canvas);
		}

		_paintRect.setStyle(Style.STROKE);
		_paintRect.setColor(_readerTheme.getTextPrimaryColor());

		// Each handle is a square of side 2 × rectSize centered on a corner; with rectSize 10 px
		// it spans 20 px across the border.
		int rectSize = Pixels.convertDipsToPixels(5);

		// top left
		canvas.drawRect(selection.left - rectSize, selection.top - rectSize, selection.left + rectSize, selection.top + rectSize, _paintRect);
		// top right
		canvas.drawRect(selection.right - rectSize, selection.top - rectSize, selection.right + rectSize, selection.top + rectSize, _paintRect);
		// bottom left
		canvas.drawRect(selection.left - rectSize, selection.bottom - rectSize, selection.left + rectSize, selection.bottom + rectSize, _paintRect);
		// bottom right
		canvas.drawRect(selection.right - rectSize, selection.bottom - rectSize, selection.right + rectSize, selection.bottom + rectSize, _paintRect);
	}

	/**
	 * Returns null when no output directory can be made; otherwise returns saveBitmap's result,
	 * adding it to the gallery when it is non-null.
	 */
	@Override
	public File onTakePicture(DefaultButtonType originator) {
		File clippedImage = ClippingToolActivity.getOutputClippingMediaFile(this);
		if (clippedImage == null) {
			return null;
		}
		File takeSnapshot = saveBitmap(clippedImage, originator);
		if (takeSnapshot != null) {
			galleryAddPicture(this, takeSnapshot);
		}
		return takeSnapshot;
	}

	/**
	 * An existing file is returned untouched. Otherwise takeSnapshot runs in a Runnable posted
	 * through SafeHandler, and the list carries its bitmap out; the list is checked right after
	 * the call. When it holds a result, the three-argument overload writes it and a successful
	 * write is reported through sendEvent. An empty list returns the path without writing.
	 */
	protected File saveBitmap(File clippedImage, final DefaultButtonType originator) {
		if (!clippedImage.exists()) {
			final List<Bitmap> snapshots = new ArrayList<Bitmap>();
			SafeHandler.getInstance().postAndWaitInUI(new Runnable() {
				@Override
				public void run() {
					Bitmap capturedImage = takeSnapshot();
					snapshots.add(capturedImage);
				}
			});

			if (!snapshots.isEmpty()) {
				Bitmap capturedImage = snapshots.get(0);
				File saveBitmap = saveBitmap(clippedImage, capturedImage, originator);
				if (saveBitmap != null) {
					sendEvent(saveBitmap);
				}
				return saveBitmap;
			}
		}
		return clippedImage;
	}

	/**
	 * Builds the file from a directory and name, then saves with a null originator.
	 */
	protected File saveBitmap(String dir, String fileName) {
		File clippedImage = new File(dir, fileName);
		return saveBitmap(clippedImage, (DefaultButtonType) null);
	}

	/**
	 * Ignores the originator and delegates; an override can use it to vary the write per button.
	 */
	protected File saveBitmap(File clippedImage, Bitmap capturedImage, DefaultButtonType originator) {
		return saveBitmap(clippedImage, capturedImage);
	}

	/**
	 * Writes JPEG at quality 90. When the file exists or the bitmap is null nothing is written but
	 * the path is still returned; only FileNotFoundException yields null.
	 */
	protected File saveBitmap(File clippedImage, Bitmap capturedImage) {
		if (!clippedImage.exists()) {
			if (capturedImage != null) {
				try {
					FileOutputStream out = new FileOutputStream(clippedImage);
					capturedImage.compress(CompressFormat.JPEG, 90, out);
					IOUtils.closeQuietly(out);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		return clippedImage;
	}

	/**
	 * Clipping value built by sendEvent from the saved file; text and title are the only fields
	 * with setters.
	 */
	public class ClippingImpl implements Clipping {
		String _id;

		RectF _relativeBounds;
		String _text;
		File _imageFile;
		String _title;
		Location _location;

		public ClippingImpl(String id, RectF relativeBounds, String text, File imageFile, String title, Location location) {
			super();
			_id = id;
			_relativeBounds = relativeBounds;
			_text = text;
			_imageFile = imageFile;
			_title = title;
			_location = location;
		}

		/**
		 * Both timestamps read the file's last-modified time, which File.lastModified gives as 0
		 * when the file does not exist.
		 */
		@Override
		public long getCreationTimestamp() {
			return _imageFile.lastModified();
		}

		@Override
		public String getID() {
			return _id;
		}

		@Override
		public File getImage() {
			return _imageFile;
		}

		@Override
		public Location getLocation() {
			return _location;
		}

		@Override
		public long getModificationTimestamp() {
			return _imageFile.lastModified();
		}

		@Override
		public RectF getRelativeBounds() {
			return _relativeBounds;
		}

		@Override
		public String getText() {
			return _text;
		}

		@Override
		public String getTitle() {
			return _title;
		}

		@Override
		public void setText(@Nullable String text) {
			_text = text;
		}

		@Override
		public void setTitle(@Nullable String title) {
			_title = title;
		}

	}

	/**
	 * Converts the selection into fractions of the selection tool's measured size after rounding
	 * it to whole pixels; for example 100,200,300,600 in a 400 × 800 tool gives
	 * 0.25,0.25,0.75,0.75.
	 */
	public void sendEvent(File imageFile) {
		Rect selectionRect = new Rect();
		_selectionTool.getSelection().round(selectionRect);
		RectF relativeBounds = new RectF(selectionRect.left / (float) _selectionTool.getMeasuredWidth(), selectionRect.top
				/ (float) _selectionTool.getMeasuredHeight(), selectionRect.right / (float) _selectionTool.getMeasuredWidth(), selectionRect.bottom
				/ (float) _selectionTool.getMeasuredHeight());

		// Only an AVEReaderContext produces an event; the services are fetched by index, and the
		// clipping uses the file name as both ID and title with empty text.
		if (_target.getContext() instanceof AVEReaderContext) {
			EventBusServiceImpl eventBusService = (EventBusServiceImpl) ((AVEReaderContext) _target.getContext()).getReaderService(6);
			NavigatorService navigatorService = (NavigatorService) ((AVEReaderContext) _target.getContext()).getReaderService(0);
			Location currentLocation = navigatorService.getCurrentLocation();
			ClippingImpl clipping = new ClippingImpl(imageFile.getName(), relativeBounds, "", imageFile, imageFile.getName(), currentLocation);
			// A null event bus skips the notification; the file still stays saved.
			if (eventBusService != null) {
				eventBusService.onClippingCreated(clipping);
			}
		}

	}

	// OnShareButtonListener Method
	@Override
	public String getShareBody(DefaultButtonType buttonType) {
		return null;
	}

	@Override
	public String getShareSubject(DefaultButtonType buttonType) {
		return null;
	}

	@Override
	public String getShareURL(DefaultButtonType buttonType) {
		return null;
	}

	/**
	 * Build the clipping menu bar.
	 */
	public View buildMenuBar() {
		// The buttons are tinted with the text primary color using SRC_ATOP, and this activity is
		// passed in as the share listener.
		LinearLayout menuBar = ClippingMenuBarLayout.createDefaultMenuBar(this, new PorterDuffColorFilter(_readerTheme.getTextPrimaryColor(),
				PorterDuff.Mode.SRC_ATOP), this);

		menuBar.setDividerDrawable(this.getResources().getDrawable(R.drawable.afau_clipping_button_divider_shape));
		menuBar.getDividerDrawable().setColorFilter(_readerTheme.getDividerColor(), PorterDuff.Mode.SRC_ATOP);
		// Dividers appear before, between and after the buttons, tinted with the theme's divider
		// color.
		menuBar.setShowDividers(LinearLayout.SHOW_DIVIDER_BEGINNING | LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_END);
		menuBar.setGravity(Gravity.CENTER);
		menuBar.setPadding(Pixels.convertDipsToPixels(7), Pixels.convertDipsToPixels(7), Pixels.convertDipsToPixels(7), Pixels.convertDipsToPixels(7));
		menuBar.setBackgroundColor(AQColorUtils.scaleAlpha(_readerTheme.getUIBackgroundColor(), 0.5f));

		// Full width, content height, anchored to the bottom of the root FrameLayout.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		menuBar.setLayoutParams(lp);

		return menuBar;
	}

	/**
	 * this task is called to fade in the menu.
	 */
	protected Runnable _fadeInTask = new Runnable() {
		@Override
		public void run() {
			_menu.clearAnimation();
			_menu.startAnimation(_fadeIn);
		}
	};

	/**
	 * Compute the on-screen rectangle of the current layout container, clamped to the display size.
	 */
	protected Rect computeLayoutContainerRect() {
		// Container position in screen coordinates, minus its padding, clamped to the display; for
		// example a container at -20,50 sized 500 × 900 with no padding on a 480 × 800 display
		// gives 0,50,480,800.
		int[] container = new int[2];
		View targetContainer = _target.getCurrentLayoutContainer();
		targetContainer.getLocationOnScreen(container);
		Rect result = createRectWithTargetPadding(container[0], container[1], container[0] + targetContainer.getWidth(), container[1]
				+ targetContainer.getHeight());

		if (result.left < 0) {
			result.left = 0;
		}
		if (result.top < 0) {
			result.top = 0;
		}
		Point screenRatio = DeviceUtils.getDisplaySize(this);
		if (result.right > screenRatio.x) {
			result.right = screenRatio.x;
		}
		if (result.bottom > screenRatio.y) {
			result.bottom = screenRatio.y;
		}

		return result;
	}

	/**
	 * Create a new rect with the given coordinates and subtracted with the paddings of the current layout container.
	 */
	protected Rect createRectWithTargetPadding(int left, int top, int right, int bottom) {
		// Each side moves inward by the container's padding; a left of 10 with 16 px left padding
		// becomes 26.
		View targetContainer = _target.getCurrentLayoutContainer();
		return new Rect(left + targetContainer.getPaddingLeft(), top + targetContainer.getPaddingTop(), right - targetContainer.getPaddingRight(), bottom
				- targetContainer.getPaddingBottom());
	}

	/**
	 * Actually take a snapshot of the clipped screen.
	 */
	public Bitmap takeSnapshot() {
		// The selection is rounded to whole pixels and drawn from the parent of the current layout
		// container; saveBitmap runs this through SafeHandler.
		Rect rect = new Rect();
		_selectionTool.getSelection().round(rect);
		return AQViewUtils.drawViewRect((View) _target.getCurrentLayoutContainer().getParent(), rect, null);
	}
}
