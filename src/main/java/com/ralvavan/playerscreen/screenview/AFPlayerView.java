/*
 * Displays one comic page bitmap and moves a camera over it, either framing scenes and shots in
 * guided mode or letting the reader pan and pinch in free mode. A comic is set with setComic and
 * shown with startGuidedNavigation or startFreeNavigation, which decode the page image on an
 * AsyncTask and report back through pageLoadedWithSuccess or pageLoadedWithError. Every move is an
 * animation between the _startPageAnimation and _endPageAnimation states, with mask rectangles
 * tweened alongside, advanced by onDraw from elapsed wall-clock time. A page change is chained
 * through onDraw: navigation events start a fade-out or slide-out, onDraw calls loadPage when that
 * animation stops, and a successful load runs calculateBeginPagePosition to fade or slide the new
 * page in.
 */
package com.ralvavan.playerscreen.screenview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ralvavan.playerscreen.AFGlobalConstantsPlayer;
import com.ralvavan.playerscreen.AFPlayerRessources;
import com.ralvavan.playerscreen.AFPlayerUtils;
import com.ralvavan.playerscreen.globalization.AFLocalizedStrings;
import com.ralvavan.playerscreen.screenview.AFPlayerGesture.GestureAction;
import com.ralvavan.playerscreen.screenview.comicnavigation.AFComicNavigationChangedEvent;
import com.ralvavan.playerscreen.screenview.comicnavigation.AFComicNavigationModel;
import com.ralvavan.playerscreen.screenview.comicnavigation.AFComicNavigationModel.DirectionReading;
import com.ralvavan.playerscreen.screenview.comicnavigation.AFOnComicNavigationListener;
import com.ralvavan.playerscreen.screenview.sprites.AFInfoSprite;
import com.ralvavan.playerscreen.screenview.sprites.AFPageSprite;
import com.ralvavan.playerscreen.screenview.sprites.AFShotBorderSprite;
import com.ralvavan.playerscreen.screenview.sprites.AFWaitSprite;
import com.ralvavan.utils.transition.BDTransitionEasing;
import com.ralvavan.utils.wrapper.AFMultitouchWrapper;
import com.ralvavan.xml.screen.AveComic;
import com.ralvavan.xml.screen.AvePage;
import com.ralvavan.xml.screen.AveScene;
import com.ralvavan.xml.screen.AveShot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * Acts as its own load listener, assigned in the constructor, and registers as navigation listener
 * in setComic, so each decode result and each navigation change comes back into this class.
 */
public class AFPlayerView extends ViewGroup implements
		AFOnComicNavigationListener, AFOnLoadPageListener {
	/**
	 * Zoom Maximal du reader
	 */
	private static final float ZOOM_MAX = 3;
	/**
	 * Différents modes d'animation
	 */
	public static final String ANIMATION_TAG_MOVE = "Animation Moving";
	/**
	 * _animationTag is compared to these constants with == everywhere, so it must hold one of
	 * these exact instances and never an equal string built elsewhere.
	 */
	public static final String ANIMATION_TAG_OTHER = "Animation Other";
	public static final String ANIMATION_TAG_CHANGEPAGE = "Animation Change Changing";
	public static final String ANIMATION_TAG_ENDCHANGEPAGE = "Animation End Page Changing";
	public static final String ANIMATION_TAG_CHANGEPAGEFADEOUT = "Animation Page Changing With Fade Out";
	public static final String ANIMATION_TAG_CHANGEPAGEFADEIN = "Animation Page Changing With Fade In";
	public static final String ANIMATION_TAG_CHANGEPAGEFADEEND = "Animation Page End Fading";
	public static final String ANIMATION_TAG_BACKPAGE = "Animation Back Page Changing";
	public static final String ANIMATION_TAG_FORWARDPAGE = "Animation Forward Page Changing";
	/**
	 * Set by loadPageIfReleased when a recycled page is reloaded in free mode; stopAnimation hides
	 * the centred progress bar when it sees this tag.
	 */
	public static final String ANIMATION_TAG_LOADING_FREENAVIGATION = "Animation Loading In Free Navigation Mode";
	/**
	 * Permet de regrouper tous les paramètres propre à une animation
	 */
	public class PageAnimation {
		/**
		 * x and y are the screen offset of the page's top-left corner and zoom its scale; start,
		 * current and end instances feed the easing in updateAnimation.
		 */
		public float x;
		public float y;
		public float zoom;

		public PageAnimation(float x, float y, float zoom) {
			this.x = x;
			this.y = y;
			this.zoom = zoom;
		}
	}

	/**
	 * Permet de définir une interface pour suivre l'affichage des page dans
	 * le lecteur
	 * 
	 */
	public interface OnViewerPageListener {
		public void OnViewerPageActived(String curentPageId, String currentSceneId);
	}

	/**
	 * Stays null until setOnViewerPageListener is called, and onViewerPageActived does nothing
	 * while it is null.
	 */
	public OnViewerPageListener onViewerPageListener = null;

	/**
	 * Specifie le listener du viewer d'affichage des page
	 * 
	 * @param viewerPage
	 */
	public void setOnViewerPageListener(OnViewerPageListener viewerPage) {
		onViewerPageListener = viewerPage;
	}

	/**
	 * Appel si il y a listener definit, qui a la méthode override sans défini
	 * dans l'interface listener viewer
	 * 
	 * @param currentPageId
	 * @param currentSceneId
	 */
	public void onViewerPageActived(String currentPageId, String currentSceneId) {
		// Without a registered listener the call is dropped, so calling this before
		// setOnViewerPageListener is harmless.
		if (onViewerPageListener != null)
			onViewerPageListener.OnViewerPageActived(currentPageId, currentSceneId);
	}

	/**
	 * Translation computed in addZoom so a pinch stays anchored on its centre; zoomChanged resets
	 * both to 0 at the start of a pinch and zoomEnd folds them into the final position.
	 */
	float _offsetCenterScaleX = 0;
	float _offsetCenterScaleY = 0;

	/**
	 * Zone de padding valide, avant l'affichage des flèches de changement de pages en mode navigation libre.
	 */
	int paddingLimit = 40;
	/**
	 * Set by limitPagePosition while the page is dragged more than a screen-eighth past an edge;
	 * onDraw shows the matching arrow and onTouchEvent turns it into a page change on finger up,
	 * then clears both.
	 */
	boolean isBackOnePage = false;
	boolean isForwarOnePage = false;

	/**
	 * Tâche de chargement asynchrone de l'image de la page courante
	 */
	private class LoadPageThread extends
			AsyncTask<Void, Integer, Bitmap> {
		/**
		 * pageLoadedWithError singles out only DECODE_OUT_OF_MEMORY; every other status, including
		 * DECODE_INIT when the file could not be read, makes the reader step one page in its
		 * reading direction.
		 */
		public static final int DECODE_INIT = 0;
		public static final int DECODE_SUCCESS = 1;
		public static final int DECODE_ERROR = -1;
		public static final int DECODE_OUT_OF_MEMORY = -2;
		/**
		 * Passed on to pageLoadedWithSuccess, where false keeps the current position instead of
		 * restoring or recomputing one.
		 */
		private boolean _replacePage;
		private int _statusDecode;

		public LoadPageThread(boolean replacePage) {
			_replacePage = replacePage;
			_statusDecode = DECODE_INIT;
		}

		/**
		 * Permet de capturer l'exception de lecture d'image
		 */
		protected Bitmap doInBackground(Void... params) {

			Bitmap bitmap = null;
			// The directory string is joined to the file name by plain concatenation, so it must
			// already end with its separator; the user id and DRM flag are passed through to
			// AFPlayerUtils.loadImage unchanged.
			byte[] arrayImage = AFPlayerUtils
					.loadImage(_dirPathComic
							+ _comicNavigation.getCurrentPageReference()
									.getFileName(),
							AFGlobalConstantsPlayer.userID, AFGlobalConstantsPlayer.isDRMActivated);

			// A null byte array skips decoding, leaves the status at DECODE_INIT and returns a
			// null bitmap.
			if (arrayImage != null) {
				// Set before the try so that a non-memory exception, swallowed below, leaves the
				// error status behind.
				_statusDecode = DECODE_ERROR;
				try {

					BitmapFactory.Options opts = new BitmapFactory.Options();

					// Gives the decoder a 16 KB scratch buffer for this one decode.
					opts.inTempStorage = new byte[16 * 1024];

					// decodeByteArray returns null instead of throwing on undecodable data; the
					// status still becomes DECODE_SUCCESS, and onPostExecute then goes by the null
					// bitmap, not by the status.
					bitmap = BitmapFactory.decodeByteArray(arrayImage, 0, arrayImage.length, opts);
					_statusDecode = DECODE_SUCCESS;
				} catch (OutOfMemoryError e) {
					// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to
					// reach the dialog path.
					_statusDecode = DECODE_OUT_OF_MEMORY;

				} catch (Exception e) {
				}

			}

			return bitmap;
		}

		/**
		 * Permet de charger les différentes informations après avoir loader
		 * l'image. Si l'image est vide reviens à l'inverse vers la dernière
		 * scéne validé correctement
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {

			// Runs on the UI thread, so swapping _page here cannot race with onDraw; the previous
			// bitmap was already recycled by loadPage.
			if (bitmap != null) {
				_page = new AFPageSprite(bitmap);

				// l'appelle un event quand la page a été loadé
				if (onLoadPageListener != null)
					onLoadPageListener.pageLoadedWithSuccess(_replacePage);
			} else {
				// The status is read on the UI thread after doInBackground has finished, so it is
				// the final value written there.
				if (onLoadPageListener != null)
					onLoadPageListener.pageLoadedWithError(_statusDecode);

			}

		}

		/**
		 * No progress is ever published, so this stays empty.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
		}

	}

	/**
	 * Start Variable conscernants le page zoomé même si elle a était changé
	 */
	private Point _centerScale = null;
	/**
	 * Page position captured by zoomChanged at the start of a pinch; addZoom and zoomEnd compute
	 * from this baseline and not from the moving _page.x and _page.y.
	 */
	private float _lastPageX;
	private float _lastPageY;

	/**
	 * True until the first page decodes; meanwhile onDraw only paints the wait sprite and
	 * isGestureAllowed refuses every gesture. setComic sets it again.
	 */
	private boolean firstDraw = true;

	/**
	 * start and end bound the running animation, current holds the last interpolated frame;
	 * stopAnimation and updatePagePosition copy end into the other two.
	 */
	private PageAnimation _startPageAnimation;
	private PageAnimation _endPageAnimation = null;
	private PageAnimation _currPageAnimation;
	/**
	 * When non-null, pageLoadedWithSuccess restores this exact position instead of computing a new
	 * one and then clears it; startFreeNavigation and loadPageIfReleased set it.
	 */
	private PageAnimation _startPagePosition = null;
	/**
	 * Easing code for BDTransitionEasing; stopAnimation resets it to 4 and adjustCameraPlayer uses
	 * 9 for camera moves.
	 */
	private int _transition = 4;

	/**
	 * Target rectangles for the four grey strips around the framed scene, written by generateMask.
	 */
	private Rect _endRectMaskTop = null;
	private Rect _endRectMaskBottom = null;
	private Rect _endRectMaskLeft = null;
	private Rect _endRectMaskRight = null;

	/**
	 * The same gesture object receives single gestures, double taps (set in the constructor) and
	 * pinch callbacks from the multitouch wrapper.
	 */
	private AFPlayerGesture _playerGesture = new AFPlayerGesture(this);
	private GestureDetector _gestureDetector = new GestureDetector(_playerGesture);

	/**
	 * End Variable conscernants le page zoomé
	 */
	public Vector<AFShotBorderSprite> _shotsDrawing;

	/**
	 * Mask rectangles at the start of the running animation; updateAnimation eases from these to
	 * the end rectangles.
	 */
	private Rect _startRectMaskTop;
	private Rect _startRectMaskBottom;
	private Rect _startRectMaskLeft;
	private Rect _startRectMaskRight;

	/**
	 * Mask rectangles actually drawn by onDraw; updateAnimation overwrites their inner edges each
	 * frame.
	 */
	private Rect _currRectMaskTop;
	private Rect _currRectMaskBottom;
	private Rect _currRectMaskLeft;
	private Rect _currRectMaskRight;

	/**
	 * Union in page pixels of consecutive shots or scenes that fit on screen together; the
	 * current* copies are the same unions shifted into screen coordinates.
	 */
	private Rect mergeBoundsShot;
	private Rect mergeBoundsScene;
	private Rect currentMergeBoundsShot;
	private Rect currentMergeBoundsScene;
	/**
	 * Scene framing and zoom remembered from the last scene-level pass of adjustCameraPlayer and
	 * handed to centerCameraPlayer2 when a shot is framed.
	 */
	private Rect _lastMergeBoundsScene;
	private float lastCurrentZoom;

	/**
	 * Null until setComic; most methods dereference it directly, so they must not run before a
	 * comic is set.
	 */
	private AFComicNavigationModel _comicNavigation;
	/**
	 * Always this view, assigned in the constructor; the decode task reports through it.
	 */
	private AFOnLoadPageListener onLoadPageListener;

	private Paint _maskPaint;
	private Paint _shotPaint;
	/**
	 * _isDisplayMaskLast saves the mask flag while releaseMemoryPage hides the mask, and
	 * calculateBeginPagePosition restores it.
	 */
	private boolean _isDisplayMask;
	private boolean _isDisplayMaskLast;

	/**
	 * Default 750 ms; setDuration clamps it to 100..5000, animationMove sets its own value, and
	 * stopAnimation puts 750 back.
	 */
	private int _duration; // duration of the animation in miliseconds
	private long _startTime; // animation's start time in milliseconds
	/**
	 * Base zoom handed to the camera utilities; updated when free mode is left and when a page is
	 * changed in free mode.
	 */
	private float _currentZoom;
	private Bitmap _rightArrow;
	private Bitmap _leftArrow;
	/**
	 * Shown on the side the new page arrives from during a free-mode slide; laid out only in
	 * startAnimation.
	 */
	protected ProgressBar _loading;
	/**
	 * Centred bar shown during a guided fade-out and hidden once the new page has loaded or faded
	 * in.
	 */
	protected ProgressBar _loadingGuidedNav; // progress bar for guided
												// navigation loading
	private boolean _isModeFreeNavigation;
	private boolean _isAnimationRunning;
	private boolean _isTrackballActivate;
	/**
	 * Set by loadPage and cleared only by pageLoadedWithSuccess; while it is set, onDraw does not
	 * start another load at the end of a page-change animation.
	 */
	private boolean _isPageLoading;
	private String _animationTag;
	private AFPageSprite _page;
	private AFInfoSprite _informationMode;
	private AFWaitSprite _waitSprite;
	/**
	 * _isPlayerReady is set once a comic is given; _isPlayerStarted only after the first page
	 * decoded, and navigation events before that are ignored.
	 */
	private boolean _isPlayerReady;
	private boolean _isPlayerStarted;

	/**
	 * Directory prefix joined to each page file name by the decode task.
	 */
	private String _dirPathComic;

	/**
	 * Reads the whole stream as UTF-8 text; a null stream yields an empty string instead of an
	 * exception.
	 */
	public String convertStreamToString(InputStream is) throws IOException {

		if (is != null) {
			Writer writer = new StringWriter();

			// Copies in 1024-character chunks until read returns -1 at end of stream.
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is,
						"UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				// The stream is closed even when reading throws, and the exception still reaches
				// the caller.
				is.close();
			}
			return writer.toString();
		} else {
			return "";
		}
	}

	/**
	 * Permet de calculer une géstion multitouch sur le drawBitmap
	 * 
	 */
	private AFMultitouchWrapper _multiTouchWrapper;

	/**
	 * Hooks up double-tap and pinch handling first, then makes the view focusable, and runs
	 * initialize last so children and sprites exist before any drawing.
	 */
	public AFPlayerView(Context context) {
		super(context);
		_gestureDetector.setOnDoubleTapListener(_playerGesture);
		_multiTouchWrapper = new AFMultitouchWrapper();
		_multiTouchWrapper.setOnScaleCustomListener(_playerGesture);
		setFocusable(true);
		// Focus is needed for onKeyDown to receive the D-pad keys used in trackball mode.
		requestFocusFromTouch();
		// A ViewGroup skips onDraw by default; without this the page would never be painted.
		setWillNotDraw(false);
		onLoadPageListener = this;
		initialize();
	}

	/**
	 * Calcule les masques autour de la zone visible de la scène
	 * 
	 * @param currReelBoundsScene
	 */
	private void generateMask(Rect currReelBoundsScene) {
		// The masks on screen become the starting point, so the next animation eases from what is
		// drawn now; copying here also splits the Rect shared by all three fields after initialize
		// before the end rectangles are written in place.
		_startRectMaskTop = new Rect(_currRectMaskTop);
		_startRectMaskBottom = new Rect(_currRectMaskBottom);
		_startRectMaskLeft = new Rect(_currRectMaskLeft);
		_startRectMaskRight = new Rect(_currRectMaskRight);

		// Top and bottom strips span the full width, left and right strips only the scene's
		// height; for an 800x480 screen and a scene at 100,40,700,440 they are 0,0,800,40 /
		// 0,440,800,480 / 0,40,100,440 / 700,40,800,440.
		Rect bounds = getBoundsScreen();
		_endRectMaskTop.left = 0;
		_endRectMaskTop.top = 0;
		_endRectMaskTop.right = bounds.width();
		_endRectMaskTop.bottom = currReelBoundsScene.top;

		_endRectMaskBottom.left = 0;
		_endRectMaskBottom.top = currReelBoundsScene.bottom;
		_endRectMaskBottom.right = bounds.width();
		_endRectMaskBottom.bottom = bounds.height();

		_endRectMaskLeft.left = 0;
		_endRectMaskLeft.top = currReelBoundsScene.top;
		_endRectMaskLeft.right = currReelBoundsScene.left;
		_endRectMaskLeft.bottom = currReelBoundsScene.bottom;

		_endRectMaskRight.left = currReelBoundsScene.right;
		_endRectMaskRight.top = currReelBoundsScene.top;
		_endRectMaskRight.right = bounds.width();
		_endRectMaskRight.bottom = currReelBoundsScene.bottom;

		// Current masks jump to the target at once; if an animation then runs, updateAnimation
		// overwrites their inner edges from the start values each frame.
		_currRectMaskTop = new Rect(_endRectMaskTop);
		_currRectMaskBottom = new Rect(_endRectMaskBottom);
		_currRectMaskLeft = new Rect(_endRectMaskLeft);
		_currRectMaskRight = new Rect(_endRectMaskRight);
	}

	private void initialize() {
		_page = null;
		_comicNavigation = null;
		_startPagePosition = null;

		_shotsDrawing = new Vector<AFShotBorderSprite>();
		_startPageAnimation = new PageAnimation(0, 0, 1);
		_currPageAnimation = new PageAnimation(0, 0, 1);
		_endPageAnimation = new PageAnimation(0, 0, 1);

		// Start, current and end share one Rect per side here; generateMask and stopAnimation
		// replace them with separate copies.
		_currRectMaskTop = _endRectMaskTop = _startRectMaskTop = new Rect();
		_currRectMaskBottom = _endRectMaskBottom = _startRectMaskBottom = new Rect();
		_currRectMaskLeft = _endRectMaskLeft = _startRectMaskLeft = new Rect();
		_currRectMaskRight = _endRectMaskRight = _startRectMaskRight = new Rect();

		// Same defaults that stopAnimation restores after each animation.
		_duration = 750;
		_currentZoom = 1;

		_isModeFreeNavigation = false;
		_isAnimationRunning = false;
		_isPageLoading = false;
		_isPlayerReady = false;
		_isPlayerStarted = false;

		_maskPaint = new Paint();
		_maskPaint.setStrokeWidth(1);
		// Half-transparent grey, so the page stays visible under the mask.
		_maskPaint.setColor(Color.argb(128, 200, 200, 200));
		_maskPaint.setStyle(Paint.Style.FILL);

		_shotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_shotPaint.setStrokeWidth(5);
		_shotPaint.setStyle(Paint.Style.STROKE);
		_shotPaint.setColor(Color.argb(255, 255, 235, 115));

		_rightArrow = AFPlayerRessources.getInstance(getContext()).right_arrow;
		_leftArrow = AFPlayerRessources.getInstance(getContext()).left_arrow;

		_loading = new ProgressBar(getContext());
		_loading.setIndeterminate(true);
		_loading.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(getBoundsScreen().height(),MeasureSpec.EXACTLY));
		// SRC_ATOP tints only the drawable's opaque pixels with the given colour.
		_loading.getIndeterminateDrawable().setColorFilter(0xFF33B5E5,PorterDuff.Mode.SRC_ATOP);
		// Both bars are children of this view; onLayout positions only the centred bar, while the
		// side bar is laid out in startAnimation.
		addView(_loading);
		
		
		_loadingGuidedNav = new ProgressBar(getContext());
		_loadingGuidedNav.setIndeterminate(true);
		_loadingGuidedNav.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
		_loadingGuidedNav.getIndeterminateDrawable().setColorFilter(0xFF33B5E5,PorterDuff.Mode.SRC_ATOP);
		addView(_loadingGuidedNav);

		_informationMode = new AFInfoSprite(
				getContext(),
				AFPlayerRessources.getInstance(getContext()).info_background,
				AFLocalizedStrings.getInstance().getString(
						"mode_guided_navigation"));

		// Displayed straight away and drawn by onDraw for as long as firstDraw is true.
		_waitSprite = new AFWaitSprite(getContext(), AFPlayerRessources
				.getInstance(getContext()).info_background,
				AFLocalizedStrings.getInstance().getString("loading_player"));
		_waitSprite.display();

		_isDisplayMask = true;
		_isTrackballActivate = false;
	}

	/**
	 * Permet de lancer un alert dialog de l'absence de memory
	 */
	private void showOutOfMemoryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(AFLocalizedStrings.getInstance().getString(
				"dialog_error_title"));
		builder.setMessage(AFLocalizedStrings.getInstance().getString(
				"error_messages_outofmemory"));
		// Not cancelable, so only the OK button closes the dialog.
		builder.setCancelable(false);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Closing the dialog finishes the host; the context must be an Activity
						// for this cast to work.
						dialog.cancel();
						((Activity) getContext()).finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Déplace l'image suivant x et y
	 */
	// move the page
	public void addMove(float deltaX, float deltaY) {
		// The target is the page's present position minus the finger delta; limitPagePosition then
		// damps it past the edges. Example: dragging 30 px right while the left edge is already
		// past its limit sets x to page.x+30, then adds back 30*2/3, so the page moves only 10 px;
		// vertical overscroll is added back in full, so the page does not move that way.
		_endPageAnimation.x = _page.x - deltaX;
		_endPageAnimation.y = _page.y - deltaY;

		// Also resets _startPageAnimation to the current frame and updates the page-change arrow
		// flags.
		limitPagePosition(_currPageAnimation.x, _currPageAnimation.y,
				_currPageAnimation.zoom, deltaX, deltaY, true);
		invalidate();
	}

	// add zoom
	public void addZoom(float delta, Point center) {

		// A shrink is allowed only while the zoomed page still fills the screen minus paddingLimit
		// in at least one direction; growth is always allowed. Either way the total must stay
		// below ZOOM_MAX. Example: page 1000x600, zoom 0.8, free zoom 1, delta -0.1 gives 720x432,
		// under 760x440 on an 800x480 screen, so nothing changes.
		if (isBoudsPageBiggestBoundsScreen(_page.zoom
				* (_page.getZoomInFreeMode() + delta), true) || delta > 0)
			if (_page.zoom * (_page.getZoomInFreeMode() + delta) < ZOOM_MAX) {
				// center is a page-space point fixed at the start of the pinch, so each step zooms
				// around the same spot.
				_page.setZoomInFreeMode(delta, center);
				// offset = c*(1/z - 1), the shift that keeps page point c in place; with c.x 200
				// and free zoom 1.5 it is (200 - 300)/1.5 = -66.7.
				_offsetCenterScaleX = (center.x - center.x  * _page.getZoomInFreeMode()) *  (1)/ _page.getZoomInFreeMode();
				_offsetCenterScaleY = (center.y - center.y * _page.getZoomInFreeMode()) *  (1) / _page.getZoomInFreeMode();
				Log.e("PlayerView", "Offset " + _offsetCenterScaleX + ":" + _offsetCenterScaleY);
				// Measured from the baseline captured at the start of the pinch, so steps do not
				// accumulate rounding.
				_endPageAnimation.x = _lastPageX + _offsetCenterScaleX;
				_endPageAnimation.y = _lastPageY + _offsetCenterScaleY;
			}

		invalidate();
	}

	/**
	 * Permet de centré la vue du reader lors de l'eletion du nouveau case
	 * 
	 * @param animation (active ou desactive l'animation)
	 */
	public void adjustCameraPlayer(boolean animation) {

		// Filled by the centring call in one of the two final branches; the page is then moved by
		// its negation.
		Point centerTranslationCamera = null;

		float zoom = _currentZoom;
		Rect reelBoundsScene = null;

		// Shot framing applies only when the model is in shot navigation and has a current shot;
		// otherwise the whole scene, possibly merged with neighbours, is framed.
		if (_comicNavigation.isShotNavigation()
				&& _comicNavigation.getCurrentShot() != null) {
			boolean continueFineShot = true;
			AveShot currentShot = _comicNavigation.getCurrentShot();
			AveScene currentScene = _comicNavigation.getCurrentScene();
			AvePage currentPage = _comicNavigation.getCurrentPage();
			Rect reelBoundsShot = AFCameraUtil.getReelBoundsShot(currentShot,
					currentScene, currentPage, zoom);

			mergeBoundsShot = new Rect(reelBoundsShot);

			// The landmark starts at the current shot and moves to each neighbour that gets
			// merged, so the search continues from the last shot added.
			_comicNavigation.setLandmarkShot(_comicNavigation.getCurrentShot());

			// Only a shot that already fits at the present zoom tries to pull in neighbours; a
			// larger shot gets its own zoom in the else branch.
			if (reelBoundsShot.width() <= getBoundsScreen().width()
					&& reelBoundsShot.height() <= getBoundsScreen().height()) {
				while (continueFineShot) {
					AveShot nextShot = _comicNavigation
							.getCurrentScene().getNextShot(
									_comicNavigation.getLandmarkShot()
											.getShotID());
					AveShot previousShot = _comicNavigation
							.getCurrentScene().getPreviousShot(
									_comicNavigation.getLandmarkShot()
											.getShotID());

					// Merging follows the reading direction: next shots going forward, previous
					// shots going back, and ends when there is no neighbour.
					if ((nextShot != null && _comicNavigation
							.getDirectionReading() == DirectionReading.Forward)
							|| (previousShot != null && _comicNavigation
									.getDirectionReading() == DirectionReading.Back)) {
						if (_comicNavigation.getDirectionReading() == DirectionReading.Forward)
							reelBoundsShot = AFCameraUtil.getReelBoundsShot(
									nextShot,
									_comicNavigation.getCurrentScene(),
									_comicNavigation.getCurrentPage(), zoom);
						else
							reelBoundsShot = AFCameraUtil.getReelBoundsShot(
									previousShot,
									_comicNavigation.getCurrentScene(),
									_comicNavigation.getCurrentPage(), zoom);

						// The union is tested on a copy, so mergeBoundsShot only grows when the
						// result still fits. Example: on 800x480, 0,0,300,400 merged with
						// 320,0,700,400 fits at 700 wide; a further 720..1000 would make it 1000
						// wide and stops the loop.
						Rect tmpRectReelBoundsShot = new Rect(mergeBoundsShot);
						tmpRectReelBoundsShot.union(reelBoundsShot);

						if (tmpRectReelBoundsShot.width() <= getBoundsScreen()
								.width()
								&& tmpRectReelBoundsShot.height() <= getBoundsScreen()
										.height()) {
							mergeBoundsShot = new Rect(tmpRectReelBoundsShot);
							if (_comicNavigation.getDirectionReading() == DirectionReading.Forward)
								_comicNavigation
										.setLandmarkShot(nextShot);
							else
								_comicNavigation
										.setLandmarkShot(previousShot);
						} else {
							continueFineShot = false;
						}
					} else {
						continueFineShot = false;
					}

				}
			} else {

				// The shot is too large for the screen, so a zoom that fits it is computed and no
				// neighbours are merged.
				zoom = AFCameraUtil.determineZoomBoundsShotInScreen(
						_comicNavigation.getCurrentShot(),
						_comicNavigation.getCurrentScene(),
						_comicNavigation.getCurrentPage(), getBoundsScreen(),
						_currentZoom);

				reelBoundsShot = AFCameraUtil.getReelBoundsShot(
						_comicNavigation.getCurrentShot(),
						_comicNavigation.getCurrentScene(),
						_comicNavigation.getCurrentPage(), zoom);

				mergeBoundsShot = new Rect(reelBoundsShot);

			}
		} else {
			// Scene framing first turns shot navigation off and drops old shot borders; the
			// zoomed-out case below may turn it back on.
			boolean continueFineScene = true;
			AveScene currentScene = _comicNavigation.getCurrentScene();
			AvePage currentPage = _comicNavigation.getCurrentPage();
			reelBoundsScene = AFCameraUtil.getReelBoundsScene(currentScene,currentPage, zoom);
			mergeBoundsScene = new Rect(reelBoundsScene);
			

			_comicNavigation.setLandmarkScene(_comicNavigation.getCurrentScene());
			_comicNavigation.setShotNavigation(false);
			_shotsDrawing.clear();

			// Same neighbour merging as for shots, on the scenes of the current page.
			if (reelBoundsScene.width() <= getBoundsScreen().width()&& reelBoundsScene.height() <= getBoundsScreen().height()) {
				while (continueFineScene) {
					AveScene nextScene = _comicNavigation.getCurrentPage().getNextScene(_comicNavigation.getLandmarkScene().getSceneID());
					AveScene previousScene = _comicNavigation.getCurrentPage().getPreviousScene(_comicNavigation.getLandmarkScene().getSceneID());
					if ((nextScene != null && _comicNavigation.getDirectionReading() == DirectionReading.Forward)||

					(previousScene != null && _comicNavigation.getDirectionReading() == DirectionReading.Back)) {
						if (_comicNavigation.getDirectionReading() == DirectionReading.Forward)
							reelBoundsScene = AFCameraUtil.getReelBoundsScene(nextScene,_comicNavigation.getCurrentPage(), zoom);
						else
							reelBoundsScene = AFCameraUtil.getReelBoundsScene(previousScene,_comicNavigation.getCurrentPage(), zoom);

						Rect tmpRectReelBoundsScene = new Rect(mergeBoundsScene);
						tmpRectReelBoundsScene.union(reelBoundsScene);

						if (tmpRectReelBoundsScene.width() <= getBoundsScreen().width()&& tmpRectReelBoundsScene.height() <= getBoundsScreen().height()) {
							mergeBoundsScene = new Rect(tmpRectReelBoundsScene);
							if (_comicNavigation.getDirectionReading() == DirectionReading.Forward)_comicNavigation.setLandmarkScene(nextScene);
							else _comicNavigation.setLandmarkScene(previousScene);
						} else {
							continueFineScene = false;
						}
					} else {
						continueFineScene = false;
					}

				}
			} else {

				  //* Permet de determiner le zoom initiale de la scéne afin d'être sure
				  //* de voir la scéne dans son entiéreté
				 
				zoom = AFCameraUtil.determineZoomBoundsSceneInScreen(
						_comicNavigation.getCurrentScene(),_comicNavigation.getCurrentPage(), getBoundsScreen(),_currentZoom);
				
				 /**
				  * Calcule avec le zoom qu'on vien de déterminer le pixel où se trouve la premiére scéne
				  */
				currentScene = _comicNavigation.getCurrentScene();
				// Recomputed at the fitting zoom, which differs from the zoom used for the merge
				// test above.
				currentPage = _comicNavigation.getCurrentPage();
				reelBoundsScene = AFCameraUtil.getReelBoundsScene(currentScene,
						currentPage, zoom);
				mergeBoundsScene = new Rect(reelBoundsScene);
				
				 /**
				  * Vérification si le zoom va être passé sous le zoom initiale
				  * déja spécifier ( _currentZoom) afin d'afficher les différente shot
				  * / scéne
				  */
				if (zoom < (_currentZoom - _currentZoom * 1 / 4)) {
					// Reached when the scene's fitting zoom is below three quarters of
					// _currentZoom, e.g. under 0.75 for a base of 1.0; each shot is then checked
					// for a border and shot navigation.
					Rect regionImageBitmap = new Rect(0, 0,(int) _page.width, (int) _page.height);
					// The scene camera is computed here so the shot rectangles can be shifted into
					// the same screen coordinates as the scene.
					centerTranslationCamera = AFCameraUtil.centerCameraPlayer(mergeBoundsScene,getBoundsScreen(), regionImageBitmap, zoom);
					for (AveShot currentShot : _comicNavigation
							.getCurrentScene().getShots()) {
						Rect reelBoundsShot = AFCameraUtil.getReelBoundsShot(
								currentShot, _comicNavigation
										.getCurrentScene(), _comicNavigation
										.getCurrentPage(), zoom);

						// Moves the shot rectangle from page pixels to screen pixels by the camera
						// translation.
						reelBoundsShot.left -= centerTranslationCamera.x;
						reelBoundsShot.top -= centerTranslationCamera.y;
						reelBoundsShot.right -= centerTranslationCamera.x;
						reelBoundsShot.bottom -= centerTranslationCamera.y;
						double zoomShot = AFCameraUtil
								.determineZoomBoundsShotInScreen(currentShot,
										_comicNavigation.getCurrentScene(),
										_comicNavigation.getCurrentPage(),
										getBoundsScreen(), _currentZoom);
						// Si la case à une taille standard on n'affiche pas l'encadré
						if (currentShot.getShotBounds().left == 0
								&& currentShot.getShotBounds().top == 0
								&& currentShot.getShotBounds().right == 1
								&& currentShot.getShotBounds().bottom == 1)
							continue;

						// A shot gets a border, and turns shot navigation on, only if its own
						// fitting zoom beats the scene zoom by more than 0.25; at scene zoom 0.6,
						// a shot fitting at 0.9 qualifies and one at 0.8 does not.
						if ((zoomShot - zoom) > 0.25) {
							_comicNavigation.setShotNavigation(true);
							_shotsDrawing
									.add(new AFShotBorderSprite(new Rect(
											reelBoundsShot)));
						}
					}
					
				}
			}
			
		}

		// Runs after either branch above, so shot navigation turned on in the scene branch also
		// leads here when a current shot exists.
		if (_comicNavigation.isShotNavigation()
				&& _comicNavigation.getCurrentShot() != null) {
			
			//Permet de prendre uniquement les zone de dessin et non les zones hors cadres
			Rect regionImageBitmap = new Rect(0, 0, (int) _page.width, (int) _page.height);
			
			// Centring also takes the last framed scene and its zoom.
			centerTranslationCamera = AFCameraUtil.centerCameraPlayer2(mergeBoundsShot,_lastMergeBoundsScene, 
										getBoundsScreen(), regionImageBitmap,zoom,lastCurrentZoom);
			
			//Permet de translater la caméra du centre du shot dans la bibliothéque.
			currentMergeBoundsShot = new Rect(mergeBoundsShot);
			currentMergeBoundsShot.left -= centerTranslationCamera.x;
			currentMergeBoundsShot.top -= centerTranslationCamera.y;
			currentMergeBoundsShot.right -= centerTranslationCamera.x;
			currentMergeBoundsShot.bottom -= centerTranslationCamera.y;

			//Permet de translater la caméra du centre du shot dans la bibliothéque.
			reelBoundsScene = AFCameraUtil.getReelBoundsScene(_comicNavigation.getCurrentScene(),_comicNavigation.getCurrentPage(), zoom);
			// The masks in shot mode surround the whole scene, shifted by the shot camera, and not
			// the shot.
			currentMergeBoundsScene = reelBoundsScene;
			currentMergeBoundsScene.left -= centerTranslationCamera.x;
			currentMergeBoundsScene.top -= centerTranslationCamera.y;
			currentMergeBoundsScene.right -= centerTranslationCamera.x;
			currentMergeBoundsScene.bottom -= centerTranslationCamera.y;

			// On met un masque sur les moitiés visible des cases

			generateMask(currentMergeBoundsScene);
		
		} else {
			Rect regionImageBitmap = new Rect(0, 0, (int) _page.width, (int) _page.height);
			centerTranslationCamera = AFCameraUtil.centerCameraPlayer(mergeBoundsScene, getBoundsScreen(), regionImageBitmap,zoom);

			//On pose le rectangle comme ilétait vu par le lecteur avant de faire des translations
			_lastMergeBoundsScene = new Rect(mergeBoundsScene);

			//Permet de translater la caméra du centre du shot dans la bibliothéque.
			currentMergeBoundsScene = new Rect(mergeBoundsScene);
			currentMergeBoundsScene.left -= centerTranslationCamera.x;
			currentMergeBoundsScene.top -= centerTranslationCamera.y;
			currentMergeBoundsScene.right -= centerTranslationCamera.x;
			currentMergeBoundsScene.bottom -= centerTranslationCamera.y;
		
			// Paired with _lastMergeBoundsScene; both are read only by the shot branch above.
			lastCurrentZoom = zoom;
			
			// On met un masque sur les moitiés visible des cases
			generateMask(currentMergeBoundsScene);

		}
		
		// The page is drawn at the negated camera translation, which brings the merged region to
		// where the centring call placed it.
		_endPageAnimation.x = -centerTranslationCamera.x;
		_endPageAnimation.y = -centerTranslationCamera.y;
		_endPageAnimation.zoom = zoom;

		// Only the animated path reads the page's present position; callers passing false copy
		// _endPageAnimation themselves, as calculateBeginPagePosition and onSizeChanged do.
		if (animation == true) {
			_startPageAnimation.x = _page.x;
			_startPageAnimation.y = _page.y;
			_startPageAnimation.zoom = _page.zoom;
			_transition = 9;
			startAnimation(ANIMATION_TAG_MOVE);
		} else {
			// Without animation the borders appear at once; with it stopAnimation shows them when
			// the ANIMATION_TAG_MOVE animation ends.
			for (AFShotBorderSprite shotsDrawing : _shotsDrawing)
				shotsDrawing.display();

		}
	}

	public void animationChangePage(DirectionReading directionReading) {
		// Freezes any running move where the page is now, so the outgoing animation starts from
		// the visible frame.
		stopAnimation(true);
		if (_isModeFreeNavigation == false) {
			_isDisplayMask = false;
			startAnimation(ANIMATION_TAG_CHANGEPAGEFADEOUT);
		} else {
			float zoom = _endPageAnimation.zoom;
			Rect bounds = getBoundsScreen();
			_currentZoom = zoom;
			if (directionReading == DirectionReading.Back) {
				// The page slides out past the right edge with a 20 px gap; y is left unchanged.
				_endPageAnimation.x = bounds.width() + 20;// on met la page juste
															// à droite de l'écran
				startAnimation(ANIMATION_TAG_BACKPAGE);
			} else {
				// Pushes the page its full scaled width plus 20 px left of the screen; width 1000
				// at zoom 0.5 gives x = -520.
				_endPageAnimation.x = -(_page.width * _endPageAnimation.zoom + 20); // on met la page juste à gauche de l'écran
				startAnimation(ANIMATION_TAG_FORWARDPAGE);
			}

		}
		invalidate();

	}

	public void animationMove(float deltaX, float deltaY) {
		// Velocities are scaled by 1/2400, so a component must exceed 240 in the positive
		// direction before anything starts.
		stopAnimation(true);
		deltaX = deltaX / 2400; // 0 - 1 instance speed = max of speed
		deltaY = deltaY / 2400;

		// Example: deltaX 1200 becomes 0.5, the target moves 150 px, and the duration is
		// (0.5*0.66+0.33)*1500 = 990 ms.
		if (deltaX > 0.1 || deltaY > 0.1) {
			_endPageAnimation.x = _page.x + deltaX * 300;
			_endPageAnimation.y = _page.y + deltaY * 300;

			double multiplicator = Math.max(deltaX, deltaY) * 0.66 + 0.33;
			_duration = (int) (multiplicator * 1500);

			// we update the move while we didn't release.
			limitPagePosition(_currPageAnimation.x, _currPageAnimation.y,
					_currPageAnimation.zoom, (float) 0, (float) 0, false);
			// Transition code 4 is also the default that stopAnimation restores.
			_transition = 4;
			startAnimation(ANIMATION_TAG_OTHER);
			invalidate();
		}
	}

	// change de pages dans le reader
	public void calculateBeginPagePosition() {

		/**
		 * Localise les cases principalement
		 */
		if (isModeFreeNavigation() == false) {
			// Brings back the mask flag that releaseMemoryPage saved before the page was released.
			_isDisplayMask = _isDisplayMaskLast;

			// Guided mode does not slide: the page is placed on its target at once and only its
			// alpha fades in.
			adjustCameraPlayer(false);
			_page.x = _endPageAnimation.x;
			_page.y = _endPageAnimation.y;
			_page.zoom = _endPageAnimation.zoom;

			// Start, current and end agree, so the fade-in's position tween holds the page still.
			_startPageAnimation.x = _currPageAnimation.x = _endPageAnimation.x;
			_startPageAnimation.y = _currPageAnimation.y = _endPageAnimation.y;
			_startPageAnimation.zoom = _currPageAnimation.zoom = _endPageAnimation.zoom;
			startAnimation(ANIMATION_TAG_CHANGEPAGEFADEIN);

		} else {

			// In free mode the new page starts just off screen on the side it enters from; the
			// slide-out tag is still in _animationTag, so a back page enters from the left.
			Rect bounds = getBoundsScreen();
			
			_page.zoom = _currentZoom;
			
			if (_animationTag == AFPlayerView.ANIMATION_TAG_BACKPAGE)
				_page.x = 0 - _page.width * _page.zoom;
			else
				_page.x = bounds.width() + _page.width * _page.zoom;

			// A page taller than the screen is top-aligned; a shorter one is centred, e.g. 1000 px
			// at zoom 0.3 on a 480 px screen gives y = (480-300)/2 = 90.
			if (_page.height * _page.zoom >= bounds.height())
				_page.y = 0;
			else
				_page.y = (bounds.height() - _page.height * _page.zoom) / 2;
			_startPageAnimation.x = _page.x;
			_startPageAnimation.y = _endPageAnimation.y = _page.y;
			_startPageAnimation.zoom = _page.zoom;
			// Targets x = 0; limitPagePosition then centres the page if it is narrower than the
			// screen.
			_endPageAnimation.x = 0;
			_endPageAnimation.zoom = _currentZoom;
			limitPagePosition(_startPageAnimation.x, _startPageAnimation.y,
					_startPageAnimation.zoom, (float) 0, (float) 0, false);
			startAnimation(ANIMATION_TAG_CHANGEPAGE);
		}
	}

	/**
	 * Permet de désactivé le mode de navigation libre dans le lecteur
	 */
	public void disableModeFreeNavigation() {
		if (_isModeFreeNavigation == true) {

			// The running animation is frozen where it is, so the guided camera starts from the
			// visible frame.
			stopAnimation(true);
			_isModeFreeNavigation = false;
			// The free-mode scale becomes the base zoom for scene framing.
			this._currentZoom = _page.zoom;
			/**
			 * Permet de désactivé le données du masks dans le lecteur en mode
			 * guidé
			 */
			Rect bounds = getBoundsScreen();
			// Each mask collapses to a zero-area strip on its screen edge, so the next guided
			// animation grows the masks inward from the edges.
			_currRectMaskTop.left = 0;
			_currRectMaskTop.top = 0;
			_currRectMaskTop.right = bounds.width();
			_currRectMaskTop.bottom = 0; // dont appear

			_currRectMaskBottom.left = 0;
			_currRectMaskBottom.top = bounds.height();
			_currRectMaskBottom.right = bounds.width();
			_currRectMaskBottom.bottom = bounds.height(); // dont appear

			_currRectMaskLeft.left = 0;
			_currRectMaskLeft.top = 0;
			_currRectMaskLeft.right = 0;// dont appear
			_currRectMaskLeft.bottom = bounds.height(); // dont appear

			_currRectMaskRight.left = bounds.width();
			_currRectMaskRight.top = 0;
			_currRectMaskRight.right = bounds.width();
			_currRectMaskRight.bottom = bounds.height(); // dont appear

			_informationMode.setMessage(AFLocalizedStrings.getInstance()
					.getString("mode_guided_navigation"));
			_informationMode.display();

			// recalculate the location on the scene for the guided navigation
			adjustCameraPlayer(true);

			invalidate();
		}
	}

	public void enableModeFreeNavigation() {
		if (_isModeFreeNavigation != true) {
			_isModeFreeNavigation = true;
			// Clearing the flag directly means the next onDraw calls updatePagePosition and snaps
			// the page to _endPageAnimation.
			_isAnimationRunning = false;
			_informationMode.setMessage(AFLocalizedStrings.getInstance()
					.getString("mode_free_navigation"));
			_informationMode.display();
			invalidate();
		}
	}

	/**
	 * Permet de remonter le tag d'animation
	 * 
	 * @return String
	 */
	public String getAnimationTag() {
		return _animationTag;
	}

	/**
	 * Built from the position in the parent; this file uses only its width and height, apart from
	 * passing it to AFCameraUtil.
	 */
	public Rect getBoundsScreen() {
		return new Rect(getLeft(), getTop(), getRight(), getBottom());
	}

	/**
	 * Permet de rétourner le type de navigation
	 * 
	 * @return
	 */
	public AFComicNavigationModel getComicNavigationController() {
		return _comicNavigation;
	}

	public String getCurrentPageID() {
		// Null before setComic instead of throwing.
		return _comicNavigation != null ? _comicNavigation.getCurrentPage()
				.getPageID() : null;
	}

	public String getCurrentSceneID() {
		return _comicNavigation != null ? _comicNavigation.getCurrentScene()
				.getSceneID() : null;
	}

	public float getXInFreeNavigation() {

		// Outside free mode these getters return -1, which is not a real position or zoom.
		return isModeFreeNavigation() ? _page.x : -1;
	}

	public float getYInFreeNavigation() {

		return isModeFreeNavigation() ? _page.y : -1;
	}

	public float getZoomInFreeNavigation() {
		// Effective scale is the base zoom times the pinch zoom not yet folded in by zoomEnd.
		return isModeFreeNavigation() ? _page.getZoomInFreeMode() * _page.zoom : -1;
	}

	public boolean isAnimationRunning() {
		return _isAnimationRunning;
	}

	public boolean isBoudsPageBiggestBoundsScreen(float zoomFree,
			boolean allPadding) {
		Rect boundsScreen = getBoundsScreen();

		// false only when both scaled dimensions are smaller than the screen, minus paddingLimit
		// when allPadding is set; on 800x480, a 700x400 page at zoom 1 with padding gives 700<760
		// and 400<440, so false.
		return ((_page.width * zoomFree) < boundsScreen.width()
				- (allPadding ? paddingLimit : 0) && (_page.height * zoomFree) < boundsScreen
				.height()
				- (allPadding ? paddingLimit : 0)) ? false : true;
	}

	/**
	 * Permet de connaitre si nous avons le droit d'effectuer un geste
	 */
	public boolean isGestureAllowed() {

		String at = _animationTag;
		// Gestures are refused during slide and fade page changes and before the first page; MOVE,
		// OTHER and the two END tags allow them.
		if (at == ANIMATION_TAG_BACKPAGE || at == ANIMATION_TAG_FORWARDPAGE
				|| at == ANIMATION_TAG_CHANGEPAGE
				|| at == ANIMATION_TAG_CHANGEPAGEFADEIN
				|| at == ANIMATION_TAG_CHANGEPAGEFADEOUT || firstDraw)
			return false;
		else
			return true;
	}

	public boolean isModeFreeNavigation() {
		return _isModeFreeNavigation;
	}

	public boolean isPlayerReady() {
		return _isPlayerReady;
	}

	public boolean isPlayerStarted() {
		return _isPlayerStarted;
	}

	public boolean isReleasedMemoryPage() {
		// True with no page, no bitmap, or a recycled bitmap, which is the case after
		// releaseMemory and during a load.
		return _page == null || _page.getBitmap() == null
				|| _page.getBitmap().isRecycled();
	}

	public boolean limitPagePosition(float x, float y, float zoom,
			float deltaX, float deltaY, boolean whileAnimation) {
		// Reports whether a limit branch ran and wrote the target; it can be true even when the
		// written value did not change.
		boolean needToAdjust = false;
		Rect screen = getBoundsScreen();
		// width/8 is integer division, e.g. 800 gives 100 px of overscroll before an arrow
		// appears.
		float valFleche = screen.width() / 8;
		_startPageAnimation.x = x;
		_startPageAnimation.y = y;
		_startPageAnimation.zoom = zoom;
		// A page narrower than the screen is centred horizontally; during a drag it may be pulled
		// off centre, damped, and otherwise snaps back.
		if (_page.width * zoom < screen.width()) {
			if (whileAnimation == true) {
				// The left edge is right of its centred place; only a further pull right is damped
				// here.
				if (_endPageAnimation.x > (screen.width() - _page.width * zoom) / 2) {
					if (deltaX < 0) {
						_endPageAnimation.x += deltaX * 0.6666666667f;
						needToAdjust = true;
					}
					if (_endPageAnimation.x >= (screen.width() - _page.width
							* zoom)
							/ 2
							+ valFleche) {
						isBackOnePage = true;
					} else {
						isBackOnePage = false;
					}
				} else if (_endPageAnimation.x + _page.width * zoom < screen
						.width()
						- (screen.width() - _page.width * zoom) / 2) {
					if (deltaX > 0) {
						_endPageAnimation.x += deltaX * 0.6666666667f;
						needToAdjust = true;
					}

					if (_endPageAnimation.x + _page.width * zoom <= screen
							.width()
							- (screen.width() - _page.width * zoom) / 2
							- valFleche) {
						isForwarOnePage = true;
					} else {
						isForwarOnePage = false;
					}

				} else {
					// Neither edge is past its centred place, so a narrow page is held exactly
					// centred even while dragged.
					_endPageAnimation.x = (screen.width() - _page.width * zoom) / 2;
					needToAdjust = true;
				}

			} else {
				// Outside a drag a narrow page is always centred, e.g. 600 px on 800 gives x =
				// 100.
				_endPageAnimation.x = (screen.width() - _page.width * zoom) / 2;
				needToAdjust = true;
			}

		} else {
			// A page wider than the screen may not show a gap on the left: outside a drag it is
			// clamped to 0, during a drag it is damped.
			if (_endPageAnimation.x > 0) {
				if (whileAnimation == false) {
					_endPageAnimation.x = 0;
					needToAdjust = true;
				} else {
					if (deltaX < 0) {
						_endPageAnimation.x += deltaX * 0.6666666667f;
						needToAdjust = true;
					}
					if (_endPageAnimation.x >= valFleche) {
						isBackOnePage = true;
					} else {
						isBackOnePage = false;
					}
				}
			}
			// Likewise no gap on the right: x = screen width - scaled width, e.g. 800 - 1200 =
			// -400.
			if (_endPageAnimation.x + _page.width * zoom < screen.width()) {
				if (whileAnimation == false) {
					_endPageAnimation.x = screen.width() - _page.width * zoom;
					needToAdjust = true;
				} else {
					if (deltaX > 0) {
						_endPageAnimation.x += deltaX * 0.6666666667f;
						needToAdjust = true;
					}
					if (_endPageAnimation.x + _page.width * zoom <= screen.width()
							- valFleche) {
						isForwarOnePage = true;
					} else {
						isForwarOnePage = false;
					}
				}
			}
		}

		// Vertical limits follow the same pattern without arrows; during a drag the delta is added
		// back in full, cancelling the move addMove made.
		if (_page.height * zoom < screen.height()) {
			float topOrBottomSpace = (screen.height() - _page.height * zoom) / 2;

			if (whileAnimation == true) {
				if (_endPageAnimation.y > topOrBottomSpace) {
					if (deltaY < 0) {
						// addMove subtracted deltaY, so adding it back leaves the page where it
						// was.
						_endPageAnimation.y += deltaY;
						needToAdjust = true;
					}
				} else if (_endPageAnimation.y + _page.height * zoom < screen
						.height() - topOrBottomSpace) {
					if (deltaY > 0) {
						_endPageAnimation.y += deltaY;
						needToAdjust = true;
					}
				} else {
					_endPageAnimation.y = (screen.height() - _page.height * zoom) / 2;
					needToAdjust = true;
				}

			} else {
				_endPageAnimation.y = topOrBottomSpace;
				needToAdjust = true;
			}
		} else {
			if (_endPageAnimation.y > 0) {
				if (whileAnimation == false) {
					_endPageAnimation.y = 0;
					needToAdjust = true;
				} else if (deltaY < 0) {
					_endPageAnimation.y += deltaY;
					needToAdjust = true;
				}
			}
			if (_endPageAnimation.y + _page.height * zoom < screen.height()) {
				if (whileAnimation == false) {
					_endPageAnimation.y = screen.height() - _page.height * zoom;
					needToAdjust = true;
				} else if (deltaY > 0) {
					_endPageAnimation.y += deltaY;
					needToAdjust = true;
				}
			}
		}

		return needToAdjust;
	}

	public void loadPage(boolean isNewPage) {
		// Set before the task starts so onDraw does not start a second load on the next frame.
		_isPageLoading = true;

		stopAnimation(false);
		AFPlayerUtils.logHeap(this.getClass());
		// The old bitmap is recycled before decoding the next one so both are not held at once;
		// until the new sprite arrives, isReleasedMemoryPage reports true.
		if (_page != null)
			_page.recycleBitmap();
		System.gc();
		AFPlayerUtils.logHeap(this.getClass());

		Log.e("PlayerView", _dirPathComic
				+ _comicNavigation.getCurrentPageReference().getFileName());
		Log.e("PlayerView", "USER:" + AFGlobalConstantsPlayer.userID);

		// The decode runs on a background thread and its result comes back on the UI thread
		// through onPostExecute.
		new LoadPageThread(isNewPage).execute();
	}
	
	public void loadPageIfReleased() {
		// Does nothing until a comic is set, or while the page bitmap is still alive.
		if (isPlayerReady() && isReleasedMemoryPage()) {

			stopAnimation(true);

			if (isModeFreeNavigation()) {
				// The present free position is saved so the reloaded page appears exactly where it
				// was.
				_startPagePosition = new PageAnimation(getXInFreeNavigation(),
						getYInFreeNavigation(), getZoomInFreeNavigation());

				_animationTag = ANIMATION_TAG_LOADING_FREENAVIGATION;
				loadPage(true);
			} else {
				// The fade-out tag is set without starting an animation; the next onDraw finds it
				// idle with that tag and calls loadPage.
				_isDisplayMask = false;
				_animationTag = ANIMATION_TAG_CHANGEPAGEFADEOUT;
				invalidate();
			}

		}
	}

	/**
	 * Permet d'indiqué aux listener que notre variable est passé ici Doit-il
	 * être lu de manière séquentiellement afin d'instancier les différent
	 * redéfinition dans les classe enfante
	 * 
	 */
	@Override
	public void onComicNavigationChanged(AFComicNavigationChangedEvent event) {
		// Events are ignored until the first page has loaded.
		if (_isPlayerStarted) {
			if (isModeFreeNavigation() == false) {
				stopAnimation(true);
				if (_comicNavigation.isPageChanged()) {
					
					// A new page in guided mode fades the old one out first; the load follows from
					// onDraw.
					animationChangePage(event.getDirectionReading());

				} else {
					// Same page: only the camera is animated to the new scene or shot.
					adjustCameraPlayer(true);
					invalidate();
				}
			}else{
				//Si on change de cases on se limite de la page en fonction de l'endroit ou on se retrouve.
				animationChangePage(event.getDirectionReading());
				
			}

		}

	}

	/**
	 * Permet de dessiner dans le canvas une écriture inscrite
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		boolean animationFinished = false;

		// Before the first page is shown, only the wait sprite is drawn.
		if (_page != null && !firstDraw) {
			// The frame is computed from elapsed wall-clock time, so animation speed does not
			// depend on frame rate.
			if (_isAnimationRunning)
				updateAnimation(System.currentTimeMillis() - _startTime);
			else
				updatePagePosition();

			_page.draw(canvas);
			if (_isModeFreeNavigation == false) {
				if (_isDisplayMask) {
					canvas.drawRect(_currRectMaskTop, _maskPaint);
					canvas.drawRect(_currRectMaskBottom, _maskPaint);
					canvas.drawRect(_currRectMaskLeft, _maskPaint);
					canvas.drawRect(_currRectMaskRight, _maskPaint);

					// The condition reduces to shot navigation being on with no current shot, i.e.
					// a zoomed-out scene showing shot borders.
					if ((!_comicNavigation.isShotNavigation()
							|| _comicNavigation.getCurrentShot() == null)
							&& _comicNavigation.isShotNavigation()) {
						for (AFShotBorderSprite shotBorder : _shotsDrawing) {
							// A true return from a sprite's draw asks for another frame.
							if (shotBorder.draw(canvas))
								animationFinished = true;
						}
					}

				}
			} else {

				// Arrows sit 5 px from their edge, vertically centred.
				if (isBackOnePage)
					canvas.drawBitmap(_leftArrow, 5, (getBoundsScreen()
							.height() - _leftArrow.getHeight()) / 2, null);
				if (isForwarOnePage)
					canvas.drawBitmap(_rightArrow, getBoundsScreen().width()
							- _rightArrow.getWidth() - 5,
							(getBoundsScreen().height() - _rightArrow
									.getHeight()) / 2, null);
			}
			if (_informationMode.draw(canvas))
				animationFinished = true;

			_numberOfFrames++;

			// Redraws continue while anything animates; once idle, a finished slide-out or
			// fade-out starts loading the next page, and the load then triggers the fade-in or
			// slide-in.
			if (_isAnimationRunning || animationFinished == true)
				invalidate();
			else {
				// next step of animation
				if ((_animationTag == ANIMATION_TAG_FORWARDPAGE
						|| _animationTag == ANIMATION_TAG_BACKPAGE || _animationTag == ANIMATION_TAG_CHANGEPAGEFADEOUT)
						&& !_isPageLoading) {
					loadPage(true);
				}
			}
		}
		// The wait sprite keeps asking for frames while its draw returns true.
		if (firstDraw && _waitSprite.draw(canvas))
			invalidate();
	}

	/**
	 * Evennement produit lorsqu'on appuie sur une touche
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Left and right D-pad keys move one scene only in trackball mode; the resulting
		// navigation event moves the camera.
		if (_isTrackballActivate) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				_comicNavigation.backOneScene();
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				_comicNavigation.forwardOneScene();
				break;
			}
		}

		// The key is still handed to the superclass after a scene move.
		return super.onKeyDown(keyCode, event);
	}

	private int _numberOfFrames;

	/**
	 * Centre la progress bar de la navigation guidée dans la vue
	 */

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		// Only the centred progress bar is placed here; the side bar is placed in startAnimation.
		int w = r-l;
		int h = b-t;
		 int childLeft = (w - _loadingGuidedNav.getMeasuredWidth()) / 2;
		 int childTop = (h - _loadingGuidedNav.getMeasuredHeight()) / 2;
		 
		_loadingGuidedNav.layout(childLeft, childTop, childLeft + _loadingGuidedNav.getMeasuredWidth(), childTop + _loadingGuidedNav.getMeasuredHeight());
	}

	/**
	 * Permet de redéfinir et quand on change de taille des scéne
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Click zones and sprite positions depend on the new size, so they are updated before any
		// camera work.
		_playerGesture.initializeClickZones();

		// Both sprites sit centred horizontally, 30 px from the top.
		_informationMode.setPosition(w / 2, 30);
		_waitSprite.setPosition(w / 2, 30);
		
		   int childLeft = (w - _loadingGuidedNav.getMeasuredWidth()) / 2;
		   int childTop = (h - _loadingGuidedNav.getMeasuredHeight()) / 2;
		   _loadingGuidedNav.layout(childLeft, childTop, childLeft + getMeasuredWidth(), childTop + getMeasuredHeight());

		   
		super.onSizeChanged(w, h, oldw, oldh);

		// After the first page, guided mode reframes the scene at once and free mode shifts the
		// target by half the size change.
		if (!firstDraw) {
			if (!isModeFreeNavigation()) {
				Log.e("adjustCameraPlayer","adjustCameraPlayeradjustCameraPlayeradjustCameraPlayer");
				adjustCameraPlayer(false);
			} else {
				// Example: 800x480 turning into 480x800 moves x by -160 and y by +160 before
				// clamping.
				_endPageAnimation.x += (w - oldw) / 2;
				_endPageAnimation.y += (h - oldh) / 2;
				limitPagePosition(_endPageAnimation.x, _endPageAnimation.y,
						_endPageAnimation.zoom, (float) 0, (float) 0, false);
			}
			invalidate();
		}
	}

	/**
	 * Permet de gérer les évennement gesture de l'écran au fur à mesure des
	 * touché de l'écran
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Every event reaches the pinch wrapper and the detector, but only finger-up is handled here.
		_multiTouchWrapper.onTouchEvent(event);
		_gestureDetector.onTouchEvent(event);
		// Actions run only on finger up, and only when gestures are allowed.
		if (isGestureAllowed() && event.getAction() == MotionEvent.ACTION_UP) {
			if (isModeFreeNavigation()) {
				// The arrow flags lead to a page change only after a fling or scroll; other
				// gestures just clear them.
				if ((_playerGesture.getLastGestureAction() == GestureAction.Fling || _playerGesture
						.getLastGestureAction() == GestureAction.Scroll)) {
					if (isBackOnePage)
						_comicNavigation.backOnePage();
					else if (isForwarOnePage) {
						_comicNavigation.forwardOnePage();

					}
				}
				// The flags are cleared even when no page change happens, so the arrows vanish on
				// release.
				isBackOnePage = false;
				isForwarOnePage = false;
				invalidate();

			}

			// If the released page lies outside its limits, limitPagePosition writes the target
			// and the page animates back.
			if (isModeFreeNavigation() && !_isAnimationRunning) {
				if (limitPagePosition(_endPageAnimation.x, _endPageAnimation.y,
						_endPageAnimation.zoom, (float) 0, (float) 0, false)) {
					startAnimation(ANIMATION_TAG_OTHER);
					invalidate();
				}
			}
		}

		// Every touch event is consumed so the whole gesture stream reaches this view.
		return true;
	}

	/**
	 * Trace le changement de focus de la fenêtre
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		Log.e("PlayerView", "WindowFocus:" + hasWindowFocus());
	}

	/**
	 * Permet de superviser les chargements des image de la page 
	 */
	@Override
	public void pageLoadedWithError(int statusDecode) {
		// Out of memory ends in the dialog that finishes the activity; any other failure skips the
		// page in the reading direction, which raises a navigation event and a new load.
		if (statusDecode == LoadPageThread.DECODE_OUT_OF_MEMORY)
			showOutOfMemoryDialog();
		else {
			// Both directions are checked separately; at most one matches when the direction is
			// Back or Forward.
			if (_comicNavigation.getDirectionReading() == DirectionReading.Back)
				_comicNavigation.backOnePage();
			if (_comicNavigation.getDirectionReading() == DirectionReading.Forward)
				_comicNavigation.forwardOnePage();
		}
	}

	/**
	 * Doit-on changer la page renvoyé du boolean
	 * Active le calcul de la pose de début de la page et affiche la vue de l'image
	 * 
	 * @param replacePage
	 * 
	 */
	@Override
	public void pageLoadedWithSuccess(boolean replacePage) {
		// Guided loading ends here, whether or not the page is replaced.
		_loadingGuidedNav.setVisibility(View.GONE); //On stop la progress bar du guidedMode lorsque la page est chargé.
		if (replacePage) {
			// A saved position is used as the target directly, without animation; onDraw snaps the
			// page there.
			if (_startPagePosition != null) {
				Log.e("PlayerMainFrame", "_startPagePosition.x + ");
				_endPageAnimation.x = _startPagePosition.x;
				_endPageAnimation.y = _startPagePosition.y;
				_endPageAnimation.zoom = _startPagePosition.zoom;
				_startPagePosition = null;
			} else {
				Log.e("PlayerMainFrame", "calculateBeginPagePosition()");
				calculateBeginPagePosition();
			}
		}
		_isPageLoading = false;
		// The first successful load ends the wait screen and lets navigation events through.
		if (firstDraw) {
			firstDraw = false;
			_isPlayerStarted = true;
		}

		invalidate();
		AFPlayerUtils.logHeap(this.getClass());
	}

	/**
	 * Permet de detruire la plage bitmap disponible en memory
	 */
	public void releaseMemory() {

		if (_page != null)
			_page.recycleBitmap();

	}

	public void releaseMemoryPage() {

		if (_page != null)
			_page.recycleBitmap();

		if (!isModeFreeNavigation()) {
			// Mask state is saved and hidden only in guided mode; calculateBeginPagePosition
			// restores it after the reload.
			_isDisplayMaskLast = _isDisplayMask;
			_isDisplayMask = false;
		}

	}

	/**
	 * Permet de lire tous les données du comic qui seront utilisé plus tard
	 * 
	 * @param comic
	 * @param currentDirPath
	 */
	public void setComic(AveComic comic, String currentDirPath,
			String currentPageId, String currentSceneId) {
		_dirPathComic = currentDirPath;
		// The wait sprite shows again until the new comic's first page is decoded.
		firstDraw = true;
		_isPlayerReady = true;
		_startPagePosition = null;

		stopAnimation(false);

		// Nothing is loaded here; startGuidedNavigation or startFreeNavigation must follow.
		_comicNavigation = new AFComicNavigationModel(comic);
		// Without both ids the model keeps its own starting position.
		if (currentPageId != null && currentSceneId != null)
			_comicNavigation
					.setPositionInComic(currentPageId, currentSceneId);
		// Registered only after the starting position is set.
		_comicNavigation.addComicNavigationListener(this);
	}

	public void setDisplayMask(boolean displayMask) {
		_isDisplayMask = displayMask;
		// Both flags are set so a later restore after releaseMemoryPage keeps this choice.
		_isDisplayMaskLast = displayMask;
	}

	/**
	 * Spécifie le durée en fonction des millisecondes
	 * 
	 * @param duration
	 *            (ms)
	 */
	public void setDuration(int duration) {
		stopAnimation(false);
		// Clamped to 100..5000 ms, e.g. 50 becomes 100 and 8000 becomes 5000; the value holds
		// until a running animation stops and stopAnimation restores 750.
		_duration = duration < 100 ? 100 : duration;
		_duration = _duration > 5000 ? 5000 : _duration;

		invalidate();
	}

	/**
	 * Spécifie la position du calcul de position dans l'historique du lecteur
	 * en fonction de la page et de la scéné
	 * 
	 * @param currentPageID
	 * @param currentSceneID
	 */
	public void setPositionInComic(String currentPageID, String currentSceneID) {
		if (_comicNavigation != null)
			_comicNavigation
					.setPositionInComic(currentPageID, currentSceneID);
	}

	public void setTrackballActivate(boolean trackballActivate) {
		_isTrackballActivate = trackballActivate;
	}

	public void setTransition(int transition) {
		stopAnimation(false);
		// Stays in effect until a running animation stops, since stopAnimation puts 4 back.
		_transition = transition;
		invalidate();
	}

	public void startAnimation(String animationTag) {
		// Lower drawing quality while moving; stopAnimation turns it back on.
		if (_page != null)
			_page.disableQuality();

		// Only the clock, flag and tag are set here; callers must fill the start and end states
		// first.
		_startTime = System.currentTimeMillis();
		_isAnimationRunning = true;
		_animationTag = animationTag;
		// The side bar appears on the side the new page will enter from: left for a back page,
		// right for a forward page.
		if (animationTag == ANIMATION_TAG_BACKPAGE) {
			_loading.layout(10, 0, 10 + _loading.getMeasuredWidth(),
					getBoundsScreen().height());
			_loading.setVisibility(View.VISIBLE);
		} else if (animationTag == ANIMATION_TAG_FORWARDPAGE) {
			int childLeft = getBoundsScreen().width()
					- _loading.getMeasuredWidth() - 10;
			_loading.layout(childLeft, 0, childLeft
					+ _loading.getMeasuredWidth(), getBoundsScreen().height());
			_loading.setVisibility(View.VISIBLE);
		} else if (animationTag == ANIMATION_TAG_CHANGEPAGEFADEOUT) {
			// The centred bar is placed again in case the size changed since the last layout.
			int childLeft = (getBoundsScreen().width() - _loadingGuidedNav.getMeasuredWidth()) / 2;
			int childTop = (getBoundsScreen().height() - _loadingGuidedNav.getMeasuredHeight()) / 2;
			_loadingGuidedNav.layout(childLeft, childTop, childLeft + _loadingGuidedNav.getMeasuredWidth(), childTop + _loadingGuidedNav.getMeasuredHeight());
			_loadingGuidedNav.setVisibility(View.VISIBLE);
		}

	}

	public void startFreeNavigation(float x, float y, float zoom) {
		// Saved position is applied once the page has loaded, instead of a computed one.
		_startPagePosition = new PageAnimation(x, y, zoom);
		_playerGesture.setIsMovingInFreeNavigationMode(true);
		stopAnimation(false);
		enableModeFreeNavigation();
		loadPage(true);

	}

	public void startGuidedNavigation() {
		// Any running animation stops at its end state before the page is reloaded.
		stopAnimation(false);
		loadPage(true);
	}

	/**
	 * Arrete l'animations ,determine l'éffet de page en fonction de la page
	 * 
	 * @param dispatchTouch
	 *            permet de synchroniser la page
	 */
	public void stopAnimation(boolean dispatchTouch) {
		// Calling this with nothing running does nothing.
		if (_isAnimationRunning) {
			if (_page != null)
				_page.enableQuality();

			// true freezes the page where it is now, for interruptions; false jumps to the planned
			// end.
			if (dispatchTouch) { // if we have a previous touch down we stop the move
				_endPageAnimation.x = _page.x;
				_endPageAnimation.y = _page.y;
				_endPageAnimation.zoom = _page.zoom;
				_endRectMaskLeft = new Rect(_currRectMaskLeft);
				_endRectMaskTop = new Rect(_currRectMaskTop);
				_endRectMaskRight = new Rect(_currRectMaskRight);
				_endRectMaskBottom = new Rect(_currRectMaskBottom);

			}
			// Start, current and end agree afterwards, so the next idle frame changes nothing.
			_startPageAnimation.x = _currPageAnimation.x = _endPageAnimation.x;
			_startPageAnimation.y = _currPageAnimation.y = _endPageAnimation.y;
			_startPageAnimation.zoom = _currPageAnimation.zoom = _endPageAnimation.zoom;
			_startRectMaskLeft = new Rect(_endRectMaskLeft);
			_startRectMaskTop = new Rect(_endRectMaskTop);
			_startRectMaskRight = new Rect(_endRectMaskRight);
			_startRectMaskBottom = new Rect(_endRectMaskBottom);
			_currRectMaskLeft = new Rect(_endRectMaskLeft);
			_currRectMaskTop = new Rect(_endRectMaskTop);
			_currRectMaskRight = new Rect(_endRectMaskRight);
			_currRectMaskBottom = new Rect(_endRectMaskBottom);
			_isAnimationRunning = false;
			// Transition and duration set for one animation last only until it stops.
			_transition = 4;
			_duration = 750;
			if (_page != null) {
				_page.x = _endPageAnimation.x;
				_page.y = _endPageAnimation.y;
				_page.zoom = _endPageAnimation.zoom;
			}

			// hide the loading bar at the end of a page change
			if (_animationTag == ANIMATION_TAG_BACKPAGE
					|| _animationTag == ANIMATION_TAG_FORWARDPAGE) {
				_loading.setVisibility(View.GONE);
			}
			// CHANGEPAGE and FADEIN move to their END tags, which lets gestures through again; the
			// slide and fade-out tags stay so onDraw can start the next load.
			if (_animationTag == ANIMATION_TAG_CHANGEPAGE) {
				_animationTag = ANIMATION_TAG_ENDCHANGEPAGE;

			}
			if (_animationTag == ANIMATION_TAG_CHANGEPAGEFADEIN) {
				_animationTag = ANIMATION_TAG_CHANGEPAGEFADEEND;
				_loadingGuidedNav.setVisibility(View.GONE);
			}
			if (_animationTag == ANIMATION_TAG_LOADING_FREENAVIGATION)
				_loadingGuidedNav.setVisibility(View.GONE);

			// Shot borders wait for the camera move to finish before appearing.
			if (_animationTag == ANIMATION_TAG_MOVE) {
				for (AFShotBorderSprite shotsDrawing : _shotsDrawing)
					shotsDrawing.display();

			}

			Log.i("PlayerView Animation", _numberOfFrames + " frames has been displayed");

		}

	}

	// Update animation
	protected void updateAnimation(long duration) {
		float x;
		float y;
		float zoom;

		// This block is separate from the if/else below, so the position tween also runs during a
		// fade-out; start and end were synced beforehand, so the page holds still.
		if (_animationTag == ANIMATION_TAG_CHANGEPAGEFADEOUT) {

			if (duration <= 375) {
				float valueAlpha = BDTransitionEasing
						.getEquationResultforCode(_transition,
								(float) duration / 375,
								0, 255, 1f);
				_page.setAlpha((int) (255 - valueAlpha));

			} else {
				_page.setAlpha(0);
				stopAnimation(false);
			}
		}

		// Fade-in ramps alpha 0 to 255 over 375 ms, the mirror of the fade-out.
		if (_animationTag == ANIMATION_TAG_CHANGEPAGEFADEIN) {

			if (duration <= 375) {
				float valueAlpha = BDTransitionEasing
						.getEquationResultforCode(_transition,
								(float) duration / 375,
								0, 255, 1f);

				_page.setAlpha((int) valueAlpha);
			} else {
				_page.setAlpha(255);
				stopAnimation(false);
			}

		} else {

			// Position and zoom use _duration, e.g. 375 ms into 750 gives progress 0.5 for each
			// eased value.
			if (duration <= _duration) {

				float totalDuration = (float) duration / (float) _duration;

				x = BDTransitionEasing
						.getEquationResultforCode(_transition, totalDuration,
								_startPageAnimation.x,
								_endPageAnimation.x - _startPageAnimation.x,
								1);
				y = BDTransitionEasing
						.getEquationResultforCode(_transition, totalDuration,
								_startPageAnimation.y,
								_endPageAnimation.y - _startPageAnimation.y,
								1);
				zoom = BDTransitionEasing.getEquationResultforCode(
						_transition, totalDuration, _startPageAnimation.zoom,
						_endPageAnimation.zoom - _startPageAnimation.zoom, 1);

				_currPageAnimation.x = x;
				_currPageAnimation.y = y;
				_currPageAnimation.zoom = zoom;

				_page.x = x;
				_page.y = y;
				_page.zoom = zoom;

				// Only the inner edge of each mask is eased.
				if (_isDisplayMask) {
					float leftPrecisionRight = 0;
					float topParBottom = 0;
					float rightParLeft = 0;
					float bottomPartTop = 0;

					leftPrecisionRight = BDTransitionEasing
							.getEquationResultforCode(_transition, totalDuration,
									_startRectMaskLeft.right,
									_endRectMaskLeft.right - _startRectMaskLeft.right, 1);
					topParBottom = BDTransitionEasing
							.getEquationResultforCode(_transition, totalDuration,
									_startRectMaskTop.bottom,
									_endRectMaskTop.bottom - _startRectMaskTop.bottom, 1);
					rightParLeft = BDTransitionEasing
							.getEquationResultforCode(_transition, totalDuration,
									_startRectMaskRight.left,
									_endRectMaskRight.left - _startRectMaskRight.left, 1);
					bottomPartTop = BDTransitionEasing
							.getEquationResultforCode(_transition, totalDuration,
									_startRectMaskBottom.top,
									_endRectMaskBottom.top - _startRectMaskBottom.top, 1);

					// Rounded because Rect takes ints.
					_currRectMaskLeft.right = Math.round(leftPrecisionRight);
					_currRectMaskTop.bottom = Math.round(topParBottom);
					_currRectMaskRight.left = Math.round(rightParLeft);
					_currRectMaskBottom.top = Math.round(bottomPartTop);

					// Side masks take their top and bottom from the top and bottom masks so the
					// four strips stay joined.
					_currRectMaskLeft.top = Math.round(topParBottom);
					_currRectMaskRight.top = Math.round(topParBottom);

					_currRectMaskLeft.bottom = Math
							.round(bottomPartTop);

					_currRectMaskRight.bottom = Math.round(bottomPartTop);
				}
			} else {
				stopAnimation(false);
			}
		}
	}

	protected void updatePagePosition() {
		// While idle, each frame snaps the page to the target, which is how addMove and addZoom
		// become visible without an animation.
		_page.x = _endPageAnimation.x;
		_page.y = _endPageAnimation.y;
		_page.zoom = _endPageAnimation.zoom;

		_currPageAnimation.x = _startPageAnimation.x = _endPageAnimation.x;
		_currPageAnimation.y = _startPageAnimation.y = _endPageAnimation.y;
		_currPageAnimation.zoom = _startPageAnimation.zoom = _endPageAnimation.zoom;

		// The masks snap to their targets as well, keeping start, current and end equal.
		if (_isDisplayMask) {
			_currRectMaskLeft.right = _startRectMaskLeft.right = _endRectMaskLeft.right;
			_currRectMaskTop.bottom = _startRectMaskTop.bottom = _endRectMaskTop.bottom;
			_currRectMaskRight.left = _startRectMaskRight.left = _endRectMaskRight.left;
			_currRectMaskBottom.top = _startRectMaskBottom.top = _endRectMaskBottom.top;

			_currRectMaskLeft.top = _startRectMaskLeft.top = _endRectMaskLeft.top;
			_currRectMaskRight.top = _startRectMaskRight.top = _endRectMaskRight.top;

			_currRectMaskLeft.bottom = _startRectMaskLeft.bottom = _endRectMaskLeft.bottom;
			_currRectMaskRight.bottom = _startRectMaskRight.bottom = _endRectMaskRight.bottom;
		}
	}

	/*
	 * Its was begin zooming mode for freeNavigation
	 */
	public void zoomBegin() {

		String animationTag = _animationTag;

		// Pinches are ignored during slide page changes.
		if (animationTag == ANIMATION_TAG_FORWARDPAGE || animationTag == ANIMATION_TAG_BACKPAGE)
			return;

		stopAnimation(true);
		// Clearing the centre makes the next zoomChanged capture a fresh pinch centre and
		// baseline.
		_centerScale = null;// just after its necessary if we spam zoom in and
							// zoom out
		enableModeFreeNavigation();
	}

	public void zoomChanged(float delta, float xCenter, float yCenter) {
		// Only the first step of a pinch fixes the page-space centre and baseline position; later
		// steps reuse them.
		if(_centerScale == null){
			_centerScale = _page.convertPointScreenToPage(new Point((int) xCenter, (int) yCenter));
			_lastPageX = _page.x;
			_lastPageY = _page.y;
			_offsetCenterScaleX = 0;
			_offsetCenterScaleY = 0;
			Log.e("PlayerView","reelCenter:" + xCenter + "," + yCenter);
			Log.e("PlayerView","centerScale:" + _centerScale.x + "," + _centerScale.y);
		}
		
		// The caller's value has 1 subtracted before being added to the free zoom, so a value of 1
		// leaves it unchanged.
		addZoom(delta - 1, _centerScale);

	}

	public void zoomEnd() {
		if (_centerScale != null) {
			_centerScale = null;
			// The pinch zoom is read before the reset that folds it into page.zoom.
			float realZoom = _page.getZoomInFreeMode();
			_page.resetZoomInFreeMode();
			// Simplifies to realZoom*(last + offset); with last 0, offset -66.7 and zoom 1.5 this
			// is -100, i.e. 200*(1-1.5), keeping page point 200 still.
			_endPageAnimation.x = (_lastPageX + _offsetCenterScaleX * realZoom)
					- (_lastPageX - _lastPageX * realZoom);
			_endPageAnimation.y = (_lastPageY + _offsetCenterScaleY * realZoom)
					- (_lastPageY - _lastPageY * realZoom);
			_endPageAnimation.zoom = _page.zoom * realZoom;
			limitPagePosition(_endPageAnimation.x, _endPageAnimation.y,
					_endPageAnimation.zoom, (float) 0, (float) 0, false);
			// After clamping, the page animates to the folded position instead of jumping there.
			startAnimation(AFPlayerView.ANIMATION_TAG_OTHER);
			invalidate();
		}
	}

}
