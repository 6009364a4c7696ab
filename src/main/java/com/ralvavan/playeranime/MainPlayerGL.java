/*
 * Full-screen landscape Activity that plays an AVE comic on an OpenGL surface drawn by
 * AFAvePlayerRenderer. onCreate measures the screen, builds three tap zones and finds avePath in
 * the intent extras. onResume then calls loadAndDisplay: a worker thread reads and parses
 * comicInfo.proj and loads any DRM keys, then the UI thread restores saved settings and builds the
 * views in displayPlayer. Touch, gesture, scale, key and menu callbacks mostly set flags and
 * events on the shared playerController and request a render for the renderer to act on.
 * backToLibrary, onPause and onSaveInstanceState store the page and scene position through
 * PlayerSettings.
 */
package com.ralvavan.playeranime;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvavan.avecomics.drm.ralvavan.AFAveDRMReader;
import com.ralvavan.avecomics.drm.ralvavan.AFAveMLFoundationDRMWrapper;
import com.ralvavan.framework.BuildConfig;
import com.ralvavan.framework.utils.AFramework;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.playeranime.globalization.AFLocalizedStrings;
import com.ralvavan.playeranime.textmode.AFAveArticleViewer;
import com.ralvavan.playeranime.wrapper.AFAveMultiOSWrapper;
import com.ralvavan.utils.ResourceUtils;
import com.ralvavan.utils.players.PlayerSettings;
import com.ralvavan.utils.wrapper.AFMultiOSWrapper;
import com.ralvavan.utils.wrapper.AFMultitouchWrapper;
import com.ralvavan.xml.zave.AFAveArticle;
import com.ralvavan.xml.zave.AFAveCinematic;
import com.ralvavan.xml.zave.AFAveComic;
import com.ralvavan.xml.zave.AFAveDevice;
import com.ralvavan.xml.zave.AFAvePage;
import com.ralvavan.xml.zave.AFAveXMLReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Activity is its own gesture listener, its own scale listener for AFMultitouchWrapper and the
 * control bar's menu-visibility listener, so input from all three sources ends up in the same
 * playerController fields.
 */
public class MainPlayerGL extends Activity implements
		GestureDetector.OnGestureListener, AFMultitouchWrapper.OnScaleCustomListener,
		AFAvePlayerControlLayout.menuDisplayedListener {

	/**
	 * Result codes handed to setResult before finishing. Here PLAYER_RETURNED_RAS is set on Back,
	 * PLAYER_ERROR_GENERIC in finishWithError, and PLAYER_ERROR_FILE_CORRUPTED when comicInfo.proj
	 * can't be read or parsed.
	 */
	public final static int PLAYER_RETURNED_RAS = 0;
	public final static int PLAYER_RETURNED_WITH_BUY_REQUEST = 1;
	public final static int PLAYER_RETURNED_WITH_NEXT_REQUEST = 2;
	public final static int PLAYER_ERROR_GENERIC = 3;
	public final static int PLAYER_ERROR_COMICINFO_NOT_FOUND = 4;
	public final static int PLAYER_ERROR_AVEFOLDER_NOT_FOUND = 5;
	public final static int PLAYER_ERROR_FILE_CORRUPTED = 6;

	// SETTINGS TYPES -------------------------------------
	public final static String PLAYER_ENABLE_EXPLORATION = "explorationEnabled";
	/**
	 * Intent extra keys. When PLAYER_AVE_PATH is absent, onCreate passes the four PARAM_ORANGE_
	 * values to AFAveMLFoundationDRMWrapper to find the comic folder instead.
	 */
	public final static String PARAM_ORANGE_RELEASE_FOLDER = "OrangeReleaseFolder";
	public final static String PARAM_ORANGE_APP = "OrangeApp";
	public final static String PARAM_ORANGE_KEY = "OrangeKey";
	public final static String PARAM_ORANGE_USR = "OrangeUsr";
	public final static String PLAYER_AVE_PATH = "AvePath";
	public final static String PLAYER_USER_ID = "UserID";
	public final static String PLAYER_RESUME_PAGE = "pageToRESUME";
	public final static String PLAYER_PASSWORD = "UserPASSWORD";
	public final static String PLAYER_STORE_COMIC = "comicDATA";
	public final static String PLAYER_LANGUAGE_NAME = "languageNAME";
	// ------------------------------------------------
	public final static int PLAYER_MODE_NORMAL = 0;
	public final static int PLAYER_MODE_PREVIEW = 1;
	/**
	 * comicInfoProjKey switches this to PLAYER_MODE_PREVIEW whenever avePath contains the text
	 * preview.
	 */
	public int currentPlayerMode = PLAYER_MODE_NORMAL;
	/**
	 * Gates double-tap and pinch exploration. It is read from the PLAYER_ENABLE_EXPLORATION extra,
	 * with true as the default.
	 */
	private boolean explorationModeEnabled = true;

	public static final int SCREEN_NORMAL = 0;
	public static final int SCREEN_HORIZONTAL_WIDE = 1;
	public static final int SCREEN_LARGE_NORMALDPI = 3;
	public static final int SCREEN_LITTLE = 2;

	/**
	 * Static, so it keeps its value across instances within the process. In this class it is
	 * assigned only in onCreate, and only to SCREEN_LARGE_NORMALDPI.
	 */
	public static int CURRENT_RESOLUTION = SCREEN_NORMAL;

	private String pass = null;

	public String avePath = null;
	public String userLogin;
	AFAveXMLReader _reader;

	public AFAvePlayerRenderer _myRenderer;

	public String zaveName;
	public boolean isLoading = false;
	public GLSurfaceView _GLSurfaceView;

	private FrameLayout _main;
	private Animation _moveToBottom;
	private TranslateAnimation _moveFromBottom;
	private LinearLayout _infoLayout;

	public AFAvePlayerControlLayout playerController;
	private String tmpErrorMsg; // temporary message to display on error

	/**
	 * Static spinner shared by both showSpinner methods, load and displayPlayer. load dismisses it
	 * on failure from the worker thread it runs on.
	 */
	static ProgressDialog _mySpinner;
	/**
	 * Created in onCreate and again in onResume if needed, and set to null in onPause.
	 * finishWithError shows its toast only while this is non-null.
	 */
	public static Handler _myHandler;
	/**
	 * The screen is split into thirds for single taps: left goes back a zone, right goes forward,
	 * and center toggles the control bar.
	 */
	private Rect _rightZoneClick;
	private Rect _leftZoneClick;
	private Rect _centerZoneClick;

	private SeekBar _speedBar;
	private static SeekBar _gotoBar;
	private com.ralvavan.avecomics.drm.ralvavan.AFAveMLFoundationDRMWrapper mlFoundationReader;
	private LinearLayout settingsLayout;
	private LinearLayout gotoLayout;
	private String languageName;
	private PlayerSettings playerSettingsSaver;

	private AFAvePlayerComic storeComic = null; // current comic details
	private String comicID = null;

	private AFMultitouchWrapper multiTouchWrapper;
	private AFAveInPlayerSelection selectionView;

	public DisplayMetrics displayMetrics;

	public String _ComicName;

	/**
	 * Set when the user drags the goto bar; the goto dialog's OK button reads it to decide whether
	 * to signal a jump.
	 */
	boolean _valueHasChanged = false;

	public AFAveArticleViewer _articleViewer;

	ImageView _zoomButton;
	private boolean screenlocked = false;

	private PowerManager.WakeLock screenWakeLock;
	ImageView rabit;
	ImageView turtle;

	public AFAveCinematic _cinematic;
	int _sceneCount;
	int _pageCount;
	/**
	 * Speed step from 1 to 5. Factor 1 gives readingSpeed 2.0 and factor 5 gives 0.6. The speed
	 * bar shows it as 5 - factor, so bar progress 0..4 maps to factor 5..1.
	 */
	int _readingSpeedFactor;

	/**
	 * Last synthetic focus event built in onScaleEvent. The next scale step reuses it as
	 * touchDownEvent, so the controller sees how the focus point moved between steps.
	 */
	MotionEvent lastEvent;

	TextView _text;

	public String getAvePath() {
		return avePath;
	}

	/**
	 * Deletes recursively, depth first. With keepFolder true the root survives but is emptied;
	 * nested folders are always deleted, because the recursion passes false. It returns false for
	 * a missing path. Otherwise it returns the root's delete result, or true when the root is
	 * kept, whatever happened to the children.
	 */
	public static boolean deleteFolder(File _toDelete, boolean keepFolder) {
		if (!_toDelete.exists())
			return false;
		if (_toDelete.isDirectory()) {
			File[] files = _toDelete.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory())
						deleteFolder(files[i], false);
					else
						files[i].delete();
				}
			}
		}
		if (!keepFolder)
			return _toDelete.delete();

		return true;
	}

	public static Handler getPlayerMainThreadHandler() {
		return _myHandler;
	}

	/**
	 * Reports a fatal problem and ends the Activity with PLAYER_ERROR_GENERIC. The toast goes
	 * through _myHandler, so a null message or a null handler (after onPause) skips the toast but
	 * still finishes.
	 */
	private void finishWithError(String _errorMessage) {
		if (_errorMessage != null && _myHandler != null) {
			// Kept in a field because the posted Runnable reads it later; a second call before
			// that Runnable runs replaces the text.
			tmpErrorMsg = _errorMessage;
			_myHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(MainPlayerGL.this, tmpErrorMsg,
							Toast.LENGTH_LONG).show();

				}
			});
		}

		setResult(PLAYER_ERROR_GENERIC);
		finish();
	}

	/**
	 * Builds the settings view once; showSettingDialog attaches it to each new dialog. Checkbox
	 * changes write the static AFAvePlayerControlLayout flags at once, and the speed controls
	 * change readingSpeed at once. Only the dialog's OK button saves these values to
	 * PlayerSettings.
	 */
	private void initSettingsLayout() {

		settingsLayout = new LinearLayout(this);

		settingsLayout
				.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		settingsLayout.setOrientation(LinearLayout.VERTICAL);
		settingsLayout.setGravity(Gravity.CENTER);
		settingsLayout.setPadding(10, 10, 10, 10);

		TableRow rowSwap = new TableRow(this);
		rowSwap.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		rowSwap.setOrientation(TableRow.HORIZONTAL);
		rowSwap.setPadding(40, 0, 40, 0);

		TextView swapTxt = new TextView(this);
		swapTxt.setLayoutParams(new TableRow.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		swapTxt.setTextColor(Color.WHITE);
		swapTxt.setPadding(0, 10, 0, 0);
		swapTxt.setText(AFLocalizedStrings.getInstance().getString(
				"prefs_swap_to_anim"));

		_swapCheck = new CheckBox(this);
		_swapCheck.setLayoutParams(new TableRow.LayoutParams(50, 50));

		rowSwap.addView(swapTxt);
		rowSwap.addView(_swapCheck);

		TableRow trackballLayout = new TableRow(this);
		trackballLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		trackballLayout.setOrientation(TableRow.HORIZONTAL);
		trackballLayout.setPadding(40, 0, 40, 0);

		TextView trackballTxt = new TextView(this);
		trackballTxt.setLayoutParams(new TableRow.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		trackballTxt.setTextColor(Color.WHITE);
		trackballTxt.setPadding(0, 10, 0, 0);
		trackballTxt.setText(AFLocalizedStrings.getInstance().getString(
				"prefs_use_trackball"));

		_trackballCheck = new CheckBox(this);
		_trackballCheck.setLayoutParams(new TableRow.LayoutParams(50, 50));

		trackballLayout.addView(trackballTxt);
		trackballLayout.addView(_trackballCheck);

		// ---------- SPEED SLIDER ---------

		TextView readingSpeedTxt = new TextView(this);
		readingSpeedTxt.setLayoutParams(new TableRow.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		readingSpeedTxt.setTextColor(Color.WHITE);
		readingSpeedTxt.setPadding(0, 10, 0, 0);
		readingSpeedTxt.setText(AFLocalizedStrings.getInstance().getString(
				"prefs_readingSpeed"));
		readingSpeedTxt.setGravity(Gravity.CENTER_HORIZONTAL);

		TableRow speedLayout = new TableRow(this);
		speedLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		speedLayout.setOrientation(TableRow.HORIZONTAL);
		speedLayout.setGravity(Gravity.CENTER);
		speedLayout.setPadding(10, 0, 10, 0);

		turtle = new ImageView(this);
		turtle.setLayoutParams(new TableRow.LayoutParams(30, 30));

		_speedBar = new SeekBar(this);
		_speedBar.setLayoutParams(new TableRow.LayoutParams(280,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Five positions, 0..4, one for each speed factor, shown as 5 - factor.
		_speedBar.setMax(4);

		rabit = new ImageView(this);
		rabit.setLayoutParams(new TableRow.LayoutParams(30, 30));

		speedLayout.addView(turtle);
		speedLayout.addView(_speedBar);
		speedLayout.addView(rabit);

		// ---------------------------------

		settingsLayout.addView(rowSwap);
		settingsLayout.addView(trackballLayout);
		settingsLayout.addView(readingSpeedTxt);
		settingsLayout.addView(speedLayout);

		_swapCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				AFAvePlayerControlLayout.swapToAnimate = isChecked;
			}
		});

		_trackballCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				AFAvePlayerControlLayout.useTrackBall = isChecked;
			}
		});

		turtle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each turtle tap raises the factor by one, clamped to 1..5, so tapping at 5
				// leaves it at 5.
				_readingSpeedFactor++;
				if (_readingSpeedFactor > 5)
					_readingSpeedFactor = 5;
				else if (_readingSpeedFactor < 1)
					_readingSpeedFactor = 1;

				// Two slopes meet at factor 3, where readingSpeed is 1.0. Factor 4 gives 0.8 and
				// factor 5 gives 0.6; factor 2 gives 1.5 and factor 1 gives 2.0. The rabbit, the
				// seek bar and the settings restore in loadAndDisplay use the same formula.
				if (_readingSpeedFactor >= 3)
					AFAvePlayerControlLayout.readingSpeed = 1f
							- ((_readingSpeedFactor - 3) * .2f);
				else
					AFAvePlayerControlLayout.readingSpeed = 1f
							- ((_readingSpeedFactor - 3) * .5f);
				// Keeps the bar in step. This also fires onProgressChanged, which works out the
				// same factor again from the progress.
				_speedBar.setProgress(5 - _readingSpeedFactor);

				Log.d("speedDown", (AFAvePlayerControlLayout.readingSpeed * 100)
						+ "%");
				playerController.resetMenuTimer();

			}
		});

		// Only swaps the turtle image on press and release. Returning false lets the click
		// listener still receive the tap.
		turtle.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {

					turtle.setImageDrawable(ResourceUtils.getDrawable(
							MainPlayerGL.this, getClass(),
							"com/ralvavan/playeranime/ressources/slower1.png",
							0));

				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

					turtle.setImageDrawable(ResourceUtils.getDrawable(
							MainPlayerGL.this, getClass(),
							"com/ralvavan/playeranime/ressources/slower2.png",
							0));

				} else
					return false;

				return false;
			}
		});

		rabit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Rabbit taps lower the factor, the opposite direction from the turtle, with the
				// same 1..5 clamp.
				_readingSpeedFactor--;
				if (_readingSpeedFactor > 5)
					_readingSpeedFactor = 5;
				else if (_readingSpeedFactor < 1)
					_readingSpeedFactor = 1;

				if (_readingSpeedFactor >= 3)
					AFAvePlayerControlLayout.readingSpeed = 1f
							- ((_readingSpeedFactor - 3) * .2f);
				else
					AFAvePlayerControlLayout.readingSpeed = 1f
							- ((_readingSpeedFactor - 3) * .5f);
				_speedBar.setProgress(5 - _readingSpeedFactor);

				Log.d("speedUP", (AFAvePlayerControlLayout.readingSpeed * 100)
						+ "%");

				playerController.resetMenuTimer();

			}
		});
		rabit.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {

					rabit.setImageDrawable(ResourceUtils.getDrawable(
							MainPlayerGL.this, getClass(),
							"com/ralvavan/playeranime/ressources/vitesse1.png",
							0));

				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

					rabit.setImageDrawable(ResourceUtils.getDrawable(
							MainPlayerGL.this,
							getClass(),
							"com/ralvavan/playeranime/ressources/vitesse2.png",
							0));

				} else
					return false;

				return false;
			}
		});
		_speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				playerController.resetMenuTimer();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				playerController.resetMenuTimer();
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Turns bar progress back into a factor. For example, progress 1 gives factor 4
				// and readingSpeed 0.8.
				_readingSpeedFactor = 5 - progress;
				if (_readingSpeedFactor > 5)
					_readingSpeedFactor = 5;
				else if (_readingSpeedFactor < 1)
					_readingSpeedFactor = 1;

				if (_readingSpeedFactor >= 3)
					AFAvePlayerControlLayout.readingSpeed = 1f
							- ((_readingSpeedFactor - 3) * .2f);
				else
					AFAvePlayerControlLayout.readingSpeed = 1f
							- ((_readingSpeedFactor - 3) * .5f);
				Log.d("speedUP", (AFAvePlayerControlLayout.readingSpeed * 100)
						+ "%");
			}
		});
	}

	/**
	 * Leaves the player and finishes the Activity. It hides the views, pauses the GL surface,
	 * saves the position, resets the controller's reading state and stops texture loading before
	 * finish.
	 */
	public void backToLibrary(String _comicID) {
		if (_main != null)
			_main.setVisibility(FrameLayout.GONE);
		if (_GLSurfaceView != null)
			_GLSurfaceView.onPause();

		// When the renderer has reached the comic's end, the position saved below becomes page 0,
		// scene 0, so the next opening starts over.
		if (_myRenderer != null && _myRenderer._endReached) {
			playerController.currentPageNumber = 0;
			playerController.currentSceneNumber = 0;
		}

		PlayerSettings pSettings = playerSettingsSaver;
		if (pSettings != null) {
			pSettings.setPositionInComic(_ComicName,
					playerController.currentPageNumber + "",
					playerController.currentSceneNumber + "");
			pSettings.save();

		}
		if (_myRenderer != null)
			playerController._shouldbeReading = false;
		playerController.pause = true;
		playerController.pageMode = false;

		// Cleared after the save. While avePath is null, onResume finishes at once instead of
		// loading.
		avePath = null;
		playerController.currentPageNumber = 0;
		playerController.currentSceneNumber = 0;
		playerController.zaveIsDRMised = false;

		_GLSurfaceView = null;
		playerController.pause = false;
		// The texture manager is stopped before the renderer reference is dropped; after this line
		// it can no longer be reached from here.
		if (_myRenderer != null)
			_myRenderer._mytextManager.stopLoading();
		_myRenderer = null;
		this.finish();
	}

	/**
	 * Reads comicInfo.proj from avePath into memory and returns its raw bytes for AFAveXMLReader.
	 * It then loads DRM keys as a side effect. Errors from opening or reading the file are thrown
	 * to the caller.
	 */
	public byte[] comicInfoProjKey() throws IOException {

		File zaveFile;

		byte[] output = null;
		Log.e("comicInfoProjKey", "comicInfoProjKey start");

		if (avePath.contains("preview"))
			currentPlayerMode = PLAYER_MODE_PREVIEW;

		// Example: avePath /sdcard/ave gives /sdcard/ave/comicInfo.proj.
		zaveFile = new File(avePath + "/comicInfo.proj");

		if (!zaveFile.exists()) {
			Log.e("AvePlayer", "can't file comic info file at path : "
					+ avePath);
		}

		// A missing file is only logged above. This constructor then throws FileNotFoundException,
		// which load catches.
		FileInputStream fis = new FileInputStream(zaveFile);

		int size = (int) zaveFile.length();
		byte[] toReturn = new byte[size];

		int ret = 0, total = 0;

		try {
			// read may return fewer bytes than asked for, so the loop moves the offset forward and
			// shrinks the remaining count until all length() bytes are in or read reports end of
			// stream. An empty file yields a zero-length array, which load treats as corrupted.
			while (size > 0 && (ret = fis.read(toReturn, total, size)) > 0) {
				size -= ret;
				total += ret;
			}
		} finally {
			fis.close();
		}

		output = toReturn;
		// load creates _reader before calling this method, so the DRM flag set here lands on the
		// reader that is about to parse the bytes.
		loadKeysIfAny();

		return output;
	}

	/**
	 * Runs on the loadAndDisplay worker thread. It creates a fresh reader, reads comicInfo.proj
	 * and parses it. On any failure it shows a toast, sets PLAYER_ERROR_FILE_CORRUPTED, dismisses
	 * the spinner and leaves through backToLibrary.
	 */
	public void load() {

		_reader = new AFAveXMLReader();

		byte[] buffer = null;
		boolean error = true;

		try {
			buffer = comicInfoProjKey();
			error = false;
		} catch (FileNotFoundException e) {
			Log.e("ComicInfoProjKey", "FileNotFound");
			buffer = null;
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("ComicInfoProjKey", "IOException");
			buffer = null;
			e.printStackTrace();
		} catch (Exception e) {
			Log.e("ComicInfoProjKey", "Exception");
			buffer = null;
			e.printStackTrace();
		}

		// An exception while reading, a null or empty buffer, or a failed parse all lead to the
		// same corrupted-file exit. The parse is tried only when the read succeeded.
		if ((error || buffer == null || buffer.length == 0)
				|| !_reader.readXMLByteArray(buffer)) {
			// Toasts need the UI thread, and this method runs on the worker thread.
			runOnUiThread(new Runnable() {

				public void run() {
					Toast.makeText(MainPlayerGL.this, "file_corupted",
							Toast.LENGTH_LONG).show();
				}
			});
			setResult(PLAYER_ERROR_FILE_CORRUPTED);
			_mySpinner.dismiss();
			backToLibrary(comicID);
		}

	}

	@Override
	protected void onDestroy() {
		// DRM state is cleared, then the whole process is killed after super.onDestroy. Statics
		// such as CURRENT_RESOLUTION, _mySpinner and the controller's static flags therefore start
		// fresh on the next launch.
		AFAveDRMReader.clearStaticFields();

		super.onDestroy();

		android.os.Process.killProcess(android.os.Process.myPid());

	}

	CheckBox _swapCheck;
	CheckBox _trackballCheck;

	AlertDialog _settingsDial;
	AlertDialog _gotoDial;

	/**
	 * Sets up the window, measures the screen and finds avePath. It does not load anything;
	 * onResume starts loading once avePath is known. It finishes with an error when storage is
	 * removed or no path can be found.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AFramework.init((Application) getApplicationContext(), BuildConfig.class);
		// Clears DRM fields left by an earlier session in the same process before any keys are
		// loaded.
		AFAveDRMReader.clearStaticFields();
		if (!AFMultiOSWrapper.deviceHasPersistantMenuKey(this)) {
			// Window features must be requested before any content view is set, and displayPlayer
			// only sets the content later.
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			ActionBar bar = getActionBar();
			if (bar != null) {
				bar.setBackgroundDrawable(ResourceUtils.getDrawable(
						MainPlayerGL.this, getClass(),
						"com/ralvavan/playeranime/ressources/barre_inv.png",
						1));
			}
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		AFPlayerResources.getInstance(this);

		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int displayHeight = displayMetrics.heightPixels;
		int displayWidth = displayMetrics.widthPixels;
		// The screen size in pixels goes into AFAveDevice, which the view and animation setup in
		// displayPlayer reads back.
		AFAveDevice.setScreenWidth(displayWidth);
		AFAveDevice.setScreenHeight(displayHeight);

		// Physical size in inches. For example, 1920x1200 pixels at 160 dpi gives a width of 12
		// inches, which counts as large. 1280x800 at 213 dpi gives about 6.0 by 3.75 inches, which
		// is not wider than 6 and leaves CURRENT_RESOLUTION unchanged.
		final float heightInches = displayHeight * 1f / displayMetrics.ydpi;
		final float widthInches = displayWidth * 1f / displayMetrics.xdpi;

		// large screens: wide enough, or tall enough with an elongated ratio
		if (widthInches > 6
				|| (heightInches > 6 && (((displayHeight * 1f / displayWidth) >= 1.7) || ((displayWidth * 1f / displayHeight) >= 1.7)))) {
			CURRENT_RESOLUTION = SCREEN_LARGE_NORMALDPI;
		}

		// Example: a width of 1200 gives left 0..400, center 400..800 and right 800..1200.
		// Rect.contains excludes the right edge, so x = 400 falls in the center zone.
		_leftZoneClick = new Rect(0, 0, displayWidth / 3, displayHeight);
		_rightZoneClick = new Rect(displayWidth * 2 / 3, 0, displayWidth,
				displayHeight);
		_centerZoneClick = new Rect(displayWidth / 3, 0,
				displayWidth * 2 / 3, displayHeight);

		_mySpinner = new ProgressDialog(this);

		_myHandler = new Handler();
		// Environment reports the state removed when external storage is absent; the comic folder
		// can't be read then.
		if ("removed".equals(Environment.getExternalStorageState())) {
			finishWithError("carte SD inaccessible.");
			return;
		}

		// retrieving path parameters
		Intent _intent = getIntent();

		if (_intent != null && _intent.getExtras() != null) {
			avePath = _intent.getExtras().getString(PLAYER_AVE_PATH);

			if (avePath == null) {
				// With no direct path, the DRM wrapper works out the comic folder from the release
				// folder, app, user and key extras.
				String _orangeReleaseFolder = _intent.getExtras().getString(
						PARAM_ORANGE_RELEASE_FOLDER);
				String app = _intent.getExtras().getString(PARAM_ORANGE_APP);
				String key = _intent.getExtras().getString(PARAM_ORANGE_KEY);
				String usr = _intent.getExtras().getString(PARAM_ORANGE_USR);
				mlFoundationReader = new AFAveMLFoundationDRMWrapper();
				avePath = mlFoundationReader.loadZavePathFromRelease(this, app,
						usr, key, _orangeReleaseFolder);
				if (avePath == null) {
					finishWithError("Aucun produit de type AVE.");
				} else if (avePath.contains("file://")) {
					avePath = avePath.substring(7); // remove "file://"
				}

			}

			userLogin = _intent.getExtras().getString(PLAYER_USER_ID);
			storeComic = (AFAvePlayerComic) _intent.getExtras()
					.getSerializable(PLAYER_STORE_COMIC);
			if (storeComic != null)
				comicID = storeComic.getComicId();

			languageName = _intent.getExtras().getString(PLAYER_LANGUAGE_NAME);
			// Exploration stays enabled unless the caller passes false explicitly.
			explorationModeEnabled = _intent.getExtras().getBoolean(
					PLAYER_ENABLE_EXPLORATION, true);

		}

		// Covers both an intent without extras and a path that couldn't be resolved.
		if (avePath == null) {
			finishWithError("dossier de l'AVE introuvable.");
		}
	}

	/**
	 * Builds the goto view once. It holds a scene or page label and a 0..100 bar; showGotoDialog
	 * attaches it to each new dialog.
	 */
	private void initGotoDialog() {

		gotoLayout = new LinearLayout(this);
		gotoLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		gotoLayout.setGravity(Gravity.CENTER);
		gotoLayout.setOrientation(LinearLayout.VERTICAL);
		gotoLayout.setPadding(10, 10, 10, 10);

		_text = new TextView(this);
		_text.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1));
		_text.setTextColor(Color.WHITE);
		_text.setText("Scene ");
		_text.setGravity(Gravity.CENTER);

		TableRow progressLayout = new TableRow(this);
		progressLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		progressLayout.setOrientation(TableRow.HORIZONTAL);
		progressLayout.setPadding(10, 0, 10, 0);

		View blankSpace = new View(this);
		blankSpace.setLayoutParams(new TableRow.LayoutParams(30, 30));

		_gotoBar = new SeekBar(this);
		_gotoBar.setLayoutParams(new TableRow.LayoutParams(280,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Percent of the way through the comic, counted in scenes or in pages depending on
		// pageMode; see updateSceneCount.
		_gotoBar.setMax(100);

		_gotoBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags move the position. setProgress from updateSceneCount(true)
				// arrives with fromUser false and leaves _valueHasChanged alone. A drag moves the
				// controller's page and scene fields at once; OK only signals the jump.
				if (fromUser) {
					updateSceneCount(false);
					_valueHasChanged = true;
				}

			}
		});

		View blankSpace1 = new View(this);
		blankSpace1.setLayoutParams(new TableRow.LayoutParams(30, 30));
		progressLayout.addView(blankSpace);
		progressLayout.addView(_gotoBar);
		progressLayout.addView(blankSpace1);

		gotoLayout.addView(_text);
		gotoLayout.addView(progressLayout);
	}

	/**
	 * Builds the player UI once the comic is parsed: the GL surface and renderer, the gesture
	 * detector, the zoom button, the info panel and the popup. It stacks them in one FrameLayout
	 * and sets that as the content view. playerController and _reader must already exist, which
	 * loadAndDisplay ensures.
	 */
	@SuppressLint("NewApi")
	public void displayPlayer() {

		initGotoDialog();
		initSettingsLayout();

		// With no comic parsed nothing else is built, although the goto and settings layouts
		// already exist.
		if (_reader.getComic().size() == 0)
			return;

		AFAveComic comic = _reader.getComic().get(0);

		// Scene and page counts come from the cinematic for this device's ID; updateSceneCount
		// relies on them.
		_cinematic = comic.cinematicForDevice(AFAveDevice.deviceID);

		_sceneCount = _cinematic.getSceneCount();
		_pageCount = comic.pageCount();

		playerController.zaveIsDRMised = _reader.hasDRM;
		// True only when AFMultitouchWrapper wasn't created, which happens on SDK levels below 5.
		playerController.zoomButtonNeeded = multiTouchWrapper == null;

		_GLSurfaceView = new GLSurfaceView(this);
		_GLSurfaceView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		_myRenderer = new AFAvePlayerRenderer(this, comic, playerController,
				AFAveDevice.deviceID, userLogin);
		// When the renderer reports the end of the comic, the selection overlay is offered.
		_myRenderer.setOnComicEndRunnable(new Runnable() {
			public void run() {
				displayComicSelection();
			}
		});

		_GLSurfaceView.setRenderer(_myRenderer);
		_GLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		_GLSurfaceView.setFocusable(true);
		_GLSurfaceView.requestFocus();

		_gestureScanner = new GestureDetector(this);

		_gestureScanner
				.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {

						// In page mode a tap is handed to the controller as goToEvent, and in
						// manual mode it is ignored here. Otherwise the tap's zone decides what
						// happens: center toggles the bar, left goes to the previous zone, right
						// to the next.
						if (playerController.pageMode
								|| playerController.modeManuel) {
							if (playerController.pageMode) {
								playerController.goToEvent = e;
							}

						} else {
							int x = (int) e.getX();
							int y = (int) e.getY();

							if (_centerZoneClick.contains(x, y)) {
								if (playerController.isControlBarHidden())
									playerController.displayMenu();
								else
									playerController.hideMenu();

							} else if (_leftZoneClick.contains(x, y)) {
								playerController.previousZone(false);
							} else if (_rightZoneClick.contains(x, y)) {
								playerController.nextZone(false);
							}
						}

						_GLSurfaceView.requestRender();
						return false;
					}

					@Override
					public boolean onDoubleTap(MotionEvent _event) {
						// A center double tap toggles exploration. In manual mode it asks the
						// controller to return to automatic reading; otherwise it flags
						// doubleTapEvent and wakes a renderer that is waiting. It returns false
						// after handling and true for any other double tap.
						if (explorationModeEnabled)
							if (_centerZoneClick.contains((int) _event.getX(),
									(int) _event.getY())) {
								if (playerController.modeManuel) {
									playerController.backToReadAuto = true;
									playerController.modeManuelOFF();

								} else {
									playerController.doubleTapEvent = true;

									_myRenderer.stopWaiting();

								}
								_GLSurfaceView.requestRender();
								return false;
							}
						return true;
					}

					@Override
					public boolean onDoubleTapEvent(MotionEvent e) {
						return false;
					}
				});
		LinearLayout bottomContainer = new LinearLayout(this);

		LinearLayout hContainer = new LinearLayout(this);
		hContainer.setOrientation(LinearLayout.VERTICAL);
		hContainer.setLayoutParams(new LinearLayout.LayoutParams(60,
				LinearLayout.LayoutParams.MATCH_PARENT, 1));
		hContainer.setGravity(Gravity.CENTER);
		hContainer.setVisibility(View.VISIBLE);

		_zoomButton = new ImageView(this);
		_zoomButton.setLayoutParams(new LinearLayout.LayoutParams(60, 60));
		_zoomButton.setImageDrawable(ResourceUtils.getDrawable(MainPlayerGL.this,
				getClass(), "com/ralvavan/playeranime/ressources/loupeplus.png",
				0));
		_zoomButton.setVisibility(View.GONE);
		// A press-and-drag zoom for devices without multitouch. It does nothing when the wrapper
		// exists.
		_zoomButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (multiTouchWrapper != null)
					return false;

				// The Y recorded here is the reference for onScroll, which turns later vertical
				// movement into scaleFactor.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					lastYposition = event.getY();

					_zoomButton.setImageDrawable(ResourceUtils.getDrawable(
							MainPlayerGL.this, getClass(),
							"com/ralvavan/playeranime/ressources/loupeplus2.png",
							0));
					playerController.downEventOccurs = true;
					playerController.zoomEventInProgress = true;

				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					_zoomButton.setImageDrawable(ResourceUtils.getDrawable(
							MainPlayerGL.this, getClass(),
							"com/ralvavan/playeranime/ressources/loupeplus.png",
							0));

					playerController.zoomEventInProgress = false;
					playerController.upEventOccurs = true;
				} else
					return true;

				_GLSurfaceView.requestRender();
				return false;
			}
		});

		hContainer.addView(_zoomButton);

		bottomContainer.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		bottomContainer.setOrientation(LinearLayout.VERTICAL);
		bottomContainer.setGravity(Gravity.BOTTOM | Gravity.RIGHT);

		// INFO PANEL

		_moveFromBottom = new TranslateAnimation(0, 0, AFAveDevice.screenHeight,
				0);
		_moveFromBottom.setDuration(500);
		_moveToBottom = new TranslateAnimation(0, 0, 0, AFAveDevice.screenHeight);
		_moveToBottom.setDuration(500);
		_moveToBottom.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				_infoLayout.setVisibility(View.GONE);
			}
		});

		// Created now but added to _main only when showArticle first needs it.
		_articleViewer = new AFAveArticleViewer(this, null,
				playerController.zaveIsDRMised, userLogin);
		_articleViewer.setLayoutParams(new FrameLayout.LayoutParams(
				AFAveDevice.screenWidth, AFAveDevice.screenHeight));
		_articleViewer.setBackgroundColor(Color.WHITE);

		_infoLayout = new LinearLayout(this);
		_infoLayout.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		_infoLayout.setVisibility(View.GONE);
		_infoLayout.setBackgroundColor(Color.BLACK);
		_infoLayout.setOrientation(LinearLayout.VERTICAL);
		_infoLayout.setGravity(Gravity.CENTER);
		// Tapping anywhere on the panel, like the OK button or Back, slides it away and restarts
		// the control bar's hide timer.
		_infoLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_infoLayout.startAnimation(_moveToBottom);
				playerController.resetMenuTimer();
			}
		});
		TableRow infoTopPanel = new TableRow(this);
		infoTopPanel.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics)));
		infoTopPanel.setBackgroundDrawable(ResourceUtils.getDrawable(
				MainPlayerGL.this, getClass(),
				"com/ralvavan/playeranime/ressources/viewer_zone_blanche_top.png", 0));

		Button buttonOK = new Button(this);
		buttonOK.setLayoutParams(new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		buttonOK.setText(AFLocalizedStrings.getInstance().getString("OK"));
		buttonOK.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		buttonOK.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				_infoLayout.startAnimation(_moveToBottom);
				playerController.resetMenuTimer();
			}
		});

		TextView infoTitle = new TextView(this);
		infoTitle.setLayoutParams(new TableRow.LayoutParams(AFAveDevice.screenWidth
				- 50, LayoutParams.MATCH_PARENT));
		infoTitle.setText(AFLocalizedStrings.getInstance().getString(
				"menu_Instructions"));
		infoTitle.setGravity(Gravity.CENTER);
		infoTitle.setTextColor(Color.WHITE);
		infoTitle.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		infoTopPanel.addView(buttonOK);
		infoTopPanel.addView(infoTitle);

		TextView infoText1 = new TextView(this);
		infoText1.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		infoText1.setPadding(10, 10, 10, 10);
		infoText1.setTextColor(Color.WHITE);
		infoText1.setText(AFLocalizedStrings.getInstance().getString(
				"info_touchez_les_zones_pour"));

		TableRow infoTutoPanel = new TableRow(this);
		infoTutoPanel.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		infoTutoPanel.setGravity(Gravity.CENTER);
		infoTutoPanel.setPadding(10, 0, 10, 0);
		// PICTURE

		ImageView tutorial = new ImageView(this);
		tutorial.setLayoutParams(new TableRow.LayoutParams(150, 100));
		tutorial.setPadding(10, 10, 10, 10);

		tutorial.setImageDrawable(ResourceUtils.getDrawable(MainPlayerGL.this,
				getClass(),
				"com/ralvavan/playeranime/ressources/instructions_landscape.png", 0));
		infoTutoPanel.addView(tutorial);

		TextView infoText2 = new TextView(this);
		infoText2.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		infoText2.setPadding(10, 0, 10, 0);
		infoText2.setTextColor(Color.WHITE);
		infoText2.setText(AFLocalizedStrings.getInstance().getString(
				"info_1_2_3_zone"));

		TableRow logoLine = new TableRow(this);
		logoLine.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		logoLine.setGravity(Gravity.RIGHT);
		logoLine.setPadding(0, 15, 2, 2);

		TextView bottomDesc = new TextView(this);
		bottomDesc.setLayoutParams(new TableRow.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		bottomDesc.setTextColor(Color.WHITE);
		bottomDesc.setPadding(0, 50, 0, 0);
		bottomDesc.setText(AFLocalizedStrings.getInstance().getString(
				"info_poweredBy"));

		ImageView logo = new ImageView(this);
		logo.setLayoutParams(new TableRow.LayoutParams(70, 70));
		logo.setImageDrawable(ResourceUtils.getDrawable(MainPlayerGL.this,
				getClass(), "com/ralvavan/playeranime/ressources/icon.png", 0));

		logoLine.addView(bottomDesc);
		logoLine.addView(logo);

		_infoLayout.addView(infoTopPanel);
		_infoLayout.addView(infoText1);
		_infoLayout.addView(infoTutoPanel);
		_infoLayout.addView(infoText2);
		_infoLayout.addView(logoLine);

		// restart from the beginning when the saved position is the last scene
		AFAveCinematic cinematic = _reader
				.getComic().get(0).cinematicForDevice(AFAveDevice.deviceID);
		AFAvePage scene = cinematic
				.pageAtIndex(playerController.currentPageNumber);
		// Restarts from the beginning when the saved position is already at the last scene of the
		// last page. For example, with 10 pages, page 9 and a page of 4 scenes, scene 3 is reset
		// to page 0, scene 0. A missing page object counts as finished.
		if (playerController.currentPageNumber >= _reader
				.getComic().get(0).cinematicForDevice(AFAveDevice.deviceID)
				.pageCount() - 1
				&& (scene == null || playerController.currentSceneNumber >= scene
						.sceneCount() - 1)) {
			playerController.currentPageNumber = 0;
			playerController.currentSceneNumber = 0;
		}

		// FrameLayout draws later children on top, so from bottom to top the stack is: GL surface,
		// zoom button and control bar, popup, then the info panel.
		_main = new FrameLayout(this);
		_main.setLayoutParams(new LinearLayout.LayoutParams(
				AFAveDevice.screenWidth, AFAveDevice.screenHeight));
		_main.addView(_GLSurfaceView);
		bottomContainer.addView(hContainer);
		bottomContainer.addView(playerController);
		_main.addView(bottomContainer);

		_myPopup = new PopupDialog(this);

		_myPopup.setPadding(0, Pixels.convertDipsToPixels(50), 0, 0);
		_main.addView(_myPopup);
		_main.addView(_infoLayout);

		setContentView(_main);
		// Dims the system bars while reading.
		_main.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		// layout creation has been done
		if (_mySpinner != null && _mySpinner.isShowing()) {
			try {
				_mySpinner.dismiss();
			} catch (IllegalArgumentException e) {
				Log.w("AveComics.displayPlayer", e.toString());
			}
		}
		// Set last, after the surface and renderer are in place.
		_myRenderer._hasToWaitPictures = true;

	}

	PopupDialog _myPopup = null;

	private float lastYposition = 0;

	/**
	 * Back closes the topmost layer first, in this order: the spinner, the info panel, manual
	 * exploration, the selection overlay, then the article viewer's own history. Only when none of
	 * these takes the key does the player return to the library with PLAYER_RETURNED_RAS.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (_mySpinner != null && _mySpinner.isShowing()) {
				_mySpinner.cancel();
				return true;
			}

			if (_infoLayout != null
					&& _infoLayout.getVisibility() == View.VISIBLE) {
				_infoLayout.startAnimation(_moveToBottom);
				playerController.resetMenuTimer();

				return true;
			} else if (playerController.modeManuel) {
				playerController.backToReadAuto = true;
				// Leaving manual mode also releases the wake lock, mirroring what showArticle
				// does.
				wakeUnlockScreen();
				playerController.modeManuelOFF();

				_GLSurfaceView.requestRender();

				return true;
			} else if (selectionView != null && selectionView.isShown()) {
				hideSelection();

				return true;
			} else if (_articleViewer.isShown() && _articleViewer.back()) {
				return true;
			}

			setResult(PLAYER_RETURNED_RAS);
			_myRenderer.stopWaiting();
			backToLibrary(comicID);

			return true;
		} else {
			// Other keys go to the controller only when trackball or keypad control is enabled.
			if (AFAvePlayerControlLayout.useTrackBall)
				return playerController.onKeyDown(keyCode, event);
			else
				return false;
		}
	}

	/**
	 * The item IDs come from onPrepareOptionsMenu: 0 is instructions, 1 toggles pages and scenes,
	 * 2 is settings and 3 is go to. Both dialogs pause the player before opening.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			{
				if (_infoLayout.getVisibility() == View.GONE) {
					playerController.pausePlayer();
					_infoLayout.setVisibility(View.VISIBLE);
					_infoLayout.startAnimation(_moveFromBottom);
				}
				else {
					_infoLayout.startAnimation(_moveToBottom);
				}
				playerController.resetMenuTimer();
				break;
			}
		case 1:
			{
				if (_infoLayout.getVisibility() == View.VISIBLE)
					_infoLayout.startAnimation(_moveToBottom);
				if (_articleViewer.isShown())
					hideArticle();
				playerController.resetMenuTimer();
				playerController.switchPageScene();
				break;
			}
		case 2:
			{
				playerController.pausePlayer();
				showSettingDialog();
				break;
			}
			case 3:
			{
				playerController.pausePlayer();
				showGotoDialog();
				break;
			}
		}
		// Returns false whatever item was chosen.
		return false;
	}

	protected void displayComicSelection() {
		// The overlay is added only when it isn't attached yet and displaySelection returns true.
		if (selectionView != null && selectionView.getParent() == null) {
			selectionView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			selectionView.setGravity(Gravity.CENTER);
			// Alpha 0x99 is 153 of 255, a black overlay about 60 percent opaque.
			selectionView.setBackgroundColor(0x99000000);

			if (selectionView.displaySelection())
				_main.addView(selectionView);

		}

	}

	public void hideSelection() {
		_main.removeView(selectionView);

	}

	/**
	 * Always replaces the shared spinner with a new, non-cancellable one, even if another is
	 * showing.
	 */
	public void showSpinner() {
		_mySpinner = new ProgressDialog(this);
		_mySpinner.setCancelable(false);
		_mySpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_mySpinner.setMessage(AFLocalizedStrings.getInstance().getString(
				"loading"));
		_mySpinner.setIndeterminate(true);
		_mySpinner.show();
	}

	/**
	 * Does nothing while a spinner is already showing. The cancel listener is attached only when
	 * the spinner is cancellable.
	 */
	void showSpinner(String message, boolean isCancelable,
			DialogInterface.OnCancelListener listener) {
		if (_mySpinner != null && _mySpinner.isShowing())
			return;
		_mySpinner = new ProgressDialog(this);
		_mySpinner.setCancelable(isCancelable);
		if (isCancelable) {
			_mySpinner.setOnCancelListener(listener);
		}
		_mySpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_mySpinner.setMessage(message);
		_mySpinner.setIndeterminate(true);
		_mySpinner.show();
	}

	/**
	 * Called from every onResume. It creates the selection view, the multitouch wrapper (SDK 5 and
	 * later) and a new controller, takes the screen wake lock, then loads on a worker thread
	 * behind a non-cancellable spinner. The UI part restores settings and calls displayPlayer.
	 */
	public void loadAndDisplay() {

		selectionView = new AFAveInPlayerSelection(this);

		// Build.VERSION.SDK is the API level as a string, so it has to be parsed.
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
			multiTouchWrapper = new AFMultitouchWrapper();
			multiTouchWrapper.setOnScaleCustomListener(this); // scale events are
																// triggered in
																// animations
		}

		playerController = new AFAvePlayerControlLayout(this);
		playerController.setOnMenuDisplayChangeListener(this);

		// A 46 dp bar; for example, at density 2.0 it is 92 pixels tall.
		playerController.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int) TypedValue
						.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 46,
								displayMetrics)));
		playerController.setBackgroundDrawable(ResourceUtils.getDrawable(
				MainPlayerGL.this, getClass(),
				"com/ralvavan/playeranime/ressources/barre.png", 0));
		playerController.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

		playerController.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				playerController.resetMenuTimer();
			}
		});

		PowerManager pm = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		// A bright-screen wake lock; the screenlocked flag keeps acquire and release in pairs.
		screenWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
				"RecurringService");

		wakeLockScreen();

		Thread loadThread = new Thread() {
			public void run() {
				/* loading a ave */
				isLoading = true;
				if (selectionView != null) {
					selectionView.setSelection(storeComic, languageName);
				}
				// A reader left over from an earlier resume is reused, so the file isn't parsed
				// again.
				if (_reader == null) {
					load();
				}
				runOnUiThread(new Runnable() {

					public void run() {
						if (_reader != null && _reader.getComic() != null) {
							if (_reader.getComic().isEmpty()) {

								// A parsed file with no comics makes the folder's contents
								// unusable, so the whole folder is deleted before finishing.
								if (avePath != null) {
									File f = new File(avePath);
									if (f.exists())
										deleteFolder(f, false);
								}

								finishWithError("Can't load comic data. Please contact AveComics support support@player.example");
								return;
							}
							_ComicName = _reader.getComic().get(0)
									.getAFAveComicBookTitle();
						}

						playerSettingsSaver = PlayerSettings.getInstance(MainPlayerGL.this);
						playerSettingsSaver.load(_ComicName);
						_readingSpeedFactor = playerSettingsSaver.getReadingSpeed();

						// Page and scene IDs are stored as strings and parsed back into ints here.
						playerController.currentPageNumber = Integer.parseInt(playerSettingsSaver.getPageID());
						playerController.currentSceneNumber = Integer
								.parseInt(playerSettingsSaver.getSceneID());

						// The saved speed is clamped to 1..5 before the readingSpeed formula is
						// applied; for example, a stored 7 becomes 5 and gives 0.6.
						_readingSpeedFactor = playerSettingsSaver.getReadingSpeed();
						if (_readingSpeedFactor > 5)
							_readingSpeedFactor = 5;
						else if (_readingSpeedFactor < 1)
							_readingSpeedFactor = 1;

						if (_readingSpeedFactor >= 3)
							AFAvePlayerControlLayout.readingSpeed = 1f
									- ((_readingSpeedFactor - 3) * .2f);
						else
							AFAvePlayerControlLayout.readingSpeed = 1f
									- ((_readingSpeedFactor - 3) * .5f);

						AFAvePlayerControlLayout.swapToAnimate = playerSettingsSaver
								.isSwapToAnimation();
						AFAvePlayerControlLayout.useTrackBall = playerSettingsSaver
								.isKeypadActivated();

						// Runs after the saved position is restored, so the last-scene restart
						// check in displayPlayer sees the real position.
						displayPlayer();
						playerController.resetMenuTimer();
						isLoading = false;

					}
				});
			}
		};

		showSpinner(AFLocalizedStrings.getInstance().getString("loading_comic_data"),
				false, null);
		loadThread.start();

	}

	/**
	 * Asks the DRM reader to fill keys for avePath and records on the reader whether the comic is
	 * protected. Any exception counts as no DRM.
	 */
	public void loadKeysIfAny() {
		boolean hasDRM = false;
		try {

			hasDRM = com.ralvavan.avecomics.drm.ralvavan.AFAveDRMReader
					.fillKeysField(avePath, mlFoundationReader);
		} catch (Exception e) {
			e.printStackTrace();
			hasDRM = false;
		}
		if (_reader != null)
			_reader.hasDRM = hasDRM;

	}

	/**
	 * Resumes the GL surface and brings back the handler that onPause cleared. A new load then
	 * runs if avePath is set; a null path means the player was closed, so it finishes instead.
	 */
	@Override
	protected synchronized void onResume() {
		super.onResume();

		if (_GLSurfaceView != null)
			_GLSurfaceView.onResume();

		if (_myHandler == null) {
			_myHandler = new Handler();
		}

		if (avePath != null) {
			loadAndDisplay();
		} else {
			finish();
		}
	}

	private GestureDetector _gestureScanner;

	/**
	 * Handles swipes in automatic reading; the gesture detector handles taps and scrolls. When the
	 * multitouch wrapper reports it handled the event, nothing below runs and the detector doesn't
	 * see it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {

		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {// Sdk Level 5 = 2.0 :
														// Android 2.0
			if (multiTouchWrapper != null && multiTouchWrapper.onTouchEvent(e)) {
				return true;
			}
		}

		// Reset on every event; onScroll then adds the zoom drag on top, so during a button zoom
		// the value is 1 plus the current drag.
		playerController.scaleFactor = 1;
		switch (e.getAction()) {
		case MotionEvent.ACTION_UP:
			{

				// In manual, page or non-swipe mode, the controller handles the release itself
				// through upEventOccurs.
				if (playerController.modeManuel
						|| playerController.pageMode
						|| !(AFAvePlayerControlLayout.swapToAnimate)) {

					if (playerController.zoomEventInProgress)
						_zoomButton.setImageDrawable(ResourceUtils.getDrawable(
								MainPlayerGL.this, getClass(),
								"com/ralvavan/playeranime/ressources/loupeplus.png",
								0));

					playerController.upEventOccurs = true;
					break;
				}

				// horizontal distance covered since the touch down
				float rawValue = (playerController.touchDownEvent != null) ? playerController.touchDownEvent
						.getX() - e.getX() : 1;

				// rawValue is down X minus up X, so it is positive when the finger moved left;
				// without a down event it is 1. A leftward swipe whose peak scroll step was over
				// 15 pixels advances a zone, or wakes a waiting renderer instead. A rightward
				// swipe needs a peak step below -30. Example: down at x=600, up at x=400, peak 22
				// moves to the next zone.
				if (playerController.maxXSpeed > 15 && rawValue > 0)
					if (playerController.rendererIsWaiting) {
						_myRenderer.stopWaiting();
					} else
						playerController.nextZone(false);
				else if (playerController.maxXSpeed < -30 && rawValue < 0)
					playerController.previousZone(false);
				break;
			}
		}

		if (_GLSurfaceView != null)
			_GLSurfaceView.requestRender();

		if (_gestureScanner != null)
			return _gestureScanner.onTouchEvent(e);
		return false;
	}

	/**
	 * A new gesture starts: the swipe speed peak is reset and the zoom reference Y is moved to
	 * this touch.
	 */
	public boolean onDown(MotionEvent event) {
		 lastYposition = event.getY();
		 playerController.maxXSpeed = 0;
		 playerController.downEventOccurs = true;
		return true;
	}

	/**
	 * Passes the raw fling data to the controller, which uses it at the next render.
	 */
	public boolean onFling(MotionEvent touchDownEvent, MotionEvent touchFlingEvent, float touchXspeed,
			float touchYspeed) {

		playerController.touchDownEvent = touchDownEvent;
		playerController.touchFlingEvent = touchFlingEvent;
		playerController.touchXspeed = touchXspeed;
		playerController.touchYspeed = touchYspeed;

		_GLSurfaceView.requestRender();

		return true;
	}

	public void onLongPress(MotionEvent event) {
	}

	/**
	 * Outside a button zoom, passes the scroll data to the controller and tracks the largest step.
	 * During a button zoom, turns vertical distance from the press point into scale.
	 */
	public boolean onScroll(MotionEvent touchDownEvent, MotionEvent touchCurrentEvent, float touchXspeed,
			float touchYspeed) {

		if (!playerController.zoomEventInProgress) {
			playerController.touchDownEvent = touchDownEvent;
			playerController.touchCurrentEvent = touchCurrentEvent;
			playerController.touchXspeed = touchXspeed;
			playerController.touchYspeed = touchYspeed;
			// Keeps the step with the largest magnitude but its own sign, because onTouchEvent
			// reads the sign to tell the swipe direction. GestureDetector's distanceX is positive
			// when the finger moves left.
			if (Math.abs(touchXspeed) > Math
					.abs(playerController.maxXSpeed))
				playerController.maxXSpeed = playerController.touchXspeed;
		} else if (playerController.zoomEventInProgress) {

			// Example: 25 pixels below the press point gives 0.5, and since onTouchEvent first
			// reset the scale to 1, the result is 1.5. Moving above the press point gives a value
			// below 1.
			float zoomFactor = (touchCurrentEvent.getY() - lastYposition) / 50f;

			playerController.scaleFactor += zoomFactor;

		}
		if (_GLSurfaceView != null)
			_GLSurfaceView.requestRender();

		return true;
	}

	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	public void onShowPress(MotionEvent event) {
	}

	/**
	 * Starts a pinch-zoom: when not in manual mode it triggers the same path as a center double
	 * tap. It then places synthetic down and current events at the focus point and resets the
	 * scale to 1. It does nothing when exploration is disabled.
	 */
	public void onScaleBegin(float scale, float focusX, float focusY,
										Point firstPointerPosition, Point secondPointerPosition) {

		if(!explorationModeEnabled)
			return;
		
		if (!playerController.modeManuel) {
			playerController.doubleTapEvent = true;
			_myRenderer.stopWaiting();
			_GLSurfaceView.requestRender();
		}

		// Marks the current frame to be skipped while the zoom state is set up.
		playerController.ignoreFrame = true;

		// Hand-built events carrying only the focus coordinates, so the controller can treat the
		// pinch like a touch at that point.
		playerController.touchDownEvent = MotionEvent.obtain(1, 1, 0, focusX, focusY,
				0, 0, 0, 0, 0, 0, 0);
		playerController.touchCurrentEvent = MotionEvent.obtain(1, 1, 0, focusX, focusY,
				0, 0, 0, 0, 0, 0, 0);
		playerController.downEventOccurs = true;
		playerController.zoomEventInProgress = true;
		playerController.scaleFactor = 1;

		_GLSurfaceView.requestRender();

	}

	/**
	 * Ends the zoom the same way a zoom-button release does, then clears the synthetic events and
	 * returns the scale to 1.
	 */
	public void onScaleEnd(float scale, float focusX, float focusY) {
		if(!explorationModeEnabled)
			return;
		
		playerController.zoomEventInProgress = false;
		playerController.upEventOccurs = true;

		playerController.touchDownEvent = null;
		playerController.touchCurrentEvent = null;

		_GLSurfaceView.requestRender();

		playerController.scaleFactor = 1;

	}

	/**
	 * Adds each step's change to the scale. For example, steps of 1.1 and then 1.05 give 1 + 0.1 +
	 * 0.05 = 1.15. The previous focus event becomes the down event, so the controller sees the
	 * focus point's movement between steps.
	 */
	public void onScaleEvent(float scale, float focusX, float focusY) {

		if(!explorationModeEnabled)
			return;
		
		playerController.scaleFactor += scale - 1;

		_GLSurfaceView.requestRender();

		if(lastEvent != null)
			playerController.touchDownEvent = lastEvent;

		playerController.touchCurrentEvent = MotionEvent.obtain(1, 1, 0, focusX, focusY,
				0, 0, 0, 0, 0, 0, 0);
		lastEvent = playerController.touchCurrentEvent;

	}

	/**
	 * The flag makes this a no-op when the lock isn't held, so an extra call can't release it
	 * twice.
	 */
	public void wakeUnlockScreen() {
		if (screenlocked) {
			screenWakeLock.release();
			screenlocked = false;
		}
	}

	/**
	 * The flag keeps repeated calls to one acquire until wakeUnlockScreen runs.
	 */
	public void wakeLockScreen() {
			if (!screenlocked) {
				screenWakeLock.acquire();
				screenlocked = true;
			}
		
	}

	/**
	 * The status bar appears and disappears together with the control bar.
	 */
	public void onMenuVisibilityChange(boolean isVisible) {
		AFAveMultiOSWrapper.setSystemUiStatusBarVisible(playerController, isVisible);
	}

	/**
	 * Links the goto bar to the position. With getFromCinematic true it sets the bar and label
	 * from the current position; with false it moves the controller's page and scene to where the
	 * bar points. Scene mode counts scenes across the whole comic; page mode counts pages.
	 */
	public void updateSceneCount(boolean getFromCinematic) {

		int sceneCount = 0;
		int pageProgression;

		sceneCount = _cinematic.getSceneCountAt(
				playerController.currentPageNumber,
				playerController.currentSceneNumber);
		if (!playerController.pageMode) {
			// Global scene index as a percentage: scene 40 of 200 gives 20.
			pageProgression = (int) (sceneCount * 1f / _cinematic
					.getSceneCount() * 1f * 100);

			if (getFromCinematic == false) {
				// Example: 200 scenes at progress 50 gives 200 * 0.49 = 98, shown as Scene 99.
				// Progress 0 gives -2, which is clamped to 0.
				playerController.currentSceneNumber = (int) (_cinematic
						.getSceneCount() * ((_gotoBar.getProgress() * 1f - 1f) / 100));
				if (playerController.currentSceneNumber < 0)
					playerController.currentSceneNumber = 0;
				playerController.currentPageNumber = _cinematic
						.referencePageForSceneAtIndex(playerController.currentSceneNumber);

				_text.setText("Scene " + (playerController.currentSceneNumber + 1));

				// Turns the global index into an index within its page, which is what
				// currentSceneNumber holds.
				playerController.currentSceneNumber -= _cinematic
						.indexOfFirstSceneInPageAtIndex(playerController.currentPageNumber);

			} else {
				// Rebuilds the label from the rounded percentage, so it can differ slightly from
				// the exact scene; 20 percent of 200 shows Scene 41.
				sceneCount = (int) (_cinematic.getSceneCount() * (pageProgression * 1f / 100));
				_text.setText("Scene " + (sceneCount + 1));
			}

		} else {

			// Example: page index 4 of 10 pages gives (5 / 10) * 100 = 50.
			pageProgression = (int) (((playerController.currentPageNumber + 1) * 1f) / (_cinematic
					.pageCount() * 1f) * 100);

			if (getFromCinematic == false) {
				// Example: progress 50 with 10 pages gives 9 * 0.5 = 4.5, truncated to page index
				// 4, starting at its first scene.
				playerController.currentPageNumber = (int) ((_cinematic
						.pageCount() - 1) * (_gotoBar.getProgress() * 1f / 100));
				playerController.currentSceneNumber = 0;

			}
			_text.setText("Page  " + (playerController.currentPageNumber + 1));

		}
		if (getFromCinematic && _gotoBar != null)
			_gotoBar.setProgress(pageProgression);

		// Keeps the page index below pageCount.
		if (playerController.currentPageNumber >= _cinematic.pageCount()) {
			playerController.currentPageNumber = _cinematic.pageCount() - 1;
		}

	}

	/**
	 * Builds a fresh dialog around the shared goto layout each time. The layout is first detached
	 * from any earlier dialog, since a view can have only one parent. The bar is then synced to
	 * the current position. OK asks the controller to jump only if the user dragged.
	 */
	protected void showGotoDialog() {
		final AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setCancelable(true);
		b.setIcon(ResourceUtils.getDrawable(MainPlayerGL.this, getClass(),
				"com/ralvavan/playeranime/ressources/nextzone.png", 0));

		b.setTitle(AFLocalizedStrings.getInstance().getString("menu_go_to"));
		if (gotoLayout.getParent() != null)
			((ViewGroup) gotoLayout.getParent()).removeView(gotoLayout);
		b.setView(gotoLayout);

		_gotoDial = b.create();
		// Runs after create and before show, so the bar already shows the current position when
		// the dialog appears.
		updateSceneCount(true);
		_gotoDial.setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface dialog) {

				if (gotoLayout.getParent() != null)
					((ViewGroup) gotoLayout.getParent()).removeView(gotoLayout);

			}
		});
		b.setNeutralButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				_gotoDial.dismiss();
				if (gotoLayout.getParent() != null)
					((ViewGroup) gotoLayout.getParent()).removeView(gotoLayout);

				// goToBarEvent tells the controller to act on the page and scene fields that the
				// drag already moved. An open article is closed so the jump becomes visible.
				if (_valueHasChanged) {
					playerController.goToBarEvent = true;
					playerController.resetMenuTimer();
					_GLSurfaceView.requestRender();
					if (_articleViewer != null && _articleViewer.isShown())
						hideArticle();
				}
				_valueHasChanged = false;
			}
		});

		b.show();
	}

	/**
	 * Opens the settings layout in a fresh dialog, detaching it from any previous one first. The
	 * controls start from the saved speed and the current static flags. OK saves speed, swap and
	 * keypad choices to PlayerSettings.
	 */
	protected void showSettingDialog() {
		final AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setCancelable(true);
		b.setIcon(ResourceUtils.getDrawable(MainPlayerGL.this, getClass(),
				"com/ralvavan/playeranime/ressources/preferences.png", 0));
		b.setCancelable(true);
		b.setTitle(AFLocalizedStrings.getInstance().getString("menu_settings"));

		turtle.setImageDrawable(ResourceUtils.getDrawable(MainPlayerGL.this,
				getClass(), "com/ralvavan/playeranime/ressources/slower1.png", 0));
		rabit.setImageDrawable(ResourceUtils.getDrawable(MainPlayerGL.this,
				getClass(), "com/ralvavan/playeranime/ressources/vitesse1.png", 0));

		// The bar starts from the saved speed, not from any unsaved change to _readingSpeedFactor.
		_speedBar.setProgress(5 - playerSettingsSaver.getReadingSpeed());

		_trackballCheck
				.setChecked(AFAvePlayerControlLayout.useTrackBall);
		_swapCheck.setChecked(AFAvePlayerControlLayout.swapToAnimate);
		if (settingsLayout.getParent() != null)
			((ViewGroup) settingsLayout.getParent()).removeView(settingsLayout);
		b.setView(settingsLayout);

		_settingsDial = b.create();

		_settingsDial.setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface dialog) {
				if (settingsLayout.getParent() != null)
					((ViewGroup) settingsLayout.getParent())
							.removeView(settingsLayout);
			}
		});
		b.setNeutralButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				_settingsDial.dismiss();
				if (settingsLayout.getParent() != null)
					((ViewGroup) settingsLayout.getParent())
							.removeView(settingsLayout);

				// Persists what the controls have already applied to the static flags and
				// readingSpeed.
				playerSettingsSaver.setReadingSpeed(_readingSpeedFactor);
				playerSettingsSaver.setSwapToAnimation(_swapCheck.isChecked());
				playerSettingsSaver.setKeypadActivated(_trackballCheck
						.isChecked());
				playerSettingsSaver.save();
			}
		});

		b.show();
	}

	/**
	 * Shows an article over the player unless that same article is already showing. It stops
	 * reading, hides the play button and releases the screen lock. The viewer is added to _main
	 * the first time it is needed.
	 */
	public void showArticle(AFAveArticle article) {
		if (article != null && _articleViewer != null
				&& !_articleViewer.isShown(article)) {
			_articleViewer.setArticle(article);
			if (_myRenderer != null)
				playerController._shouldbeReading = false;
			playerController.hidePlayButton();
			wakeUnlockScreen();
			// The article's long color is cast to an int, keeping its low 32 bits as the ARGB
			// value.
			_articleViewer.setBackgroundColor((int) article
					.getLongBackgroundColor());
			// Set to GONE first so that isShown is false below and showHide runs its opening path.
			_articleViewer.setVisibility(View.GONE);
			if (_articleViewer.getParent() == null) {
				_main.addView(_articleViewer);
				_main.bringChildToFront(playerController);
			}

			if (!_articleViewer.isShown())
				_articleViewer.showHide();
		}
	}

	/**
	 * Asks the viewer to close only if it is showing, but always restores the play button.
	 */
	public void hideArticle() {
		if (_articleViewer.isShown())
			_articleViewer.attemptToClose();
		playerController.showPlayButton();
	}

	/**
	 * Saves the position and releases the renderer and its textures, resetting the controller's
	 * paging and DRM flags, much as backToLibrary does but without finishing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("isPlaying", true);

		super.onSaveInstanceState(outState);

		if (_main != null) {
			_main.setVisibility(FrameLayout.GONE);
		}

		// As in backToLibrary, a finished comic is saved at its start.
		if (_myRenderer != null && _myRenderer._endReached
				&& playerController != null) {
			playerController.currentPageNumber = 0;
			playerController.currentSceneNumber = 0;
		}

		if (playerSettingsSaver != null && playerController != null) {

			playerSettingsSaver.setPositionInComic(_ComicName,
					playerController.currentPageNumber + "",
					playerController.currentSceneNumber + "");

			playerSettingsSaver.save();
		}

		// Texture clearing errors are ignored so that the renderer reference is still dropped.
		if (_myRenderer != null) {
			try {
				_myRenderer._mytextManager.clearAllTextures();
			} catch (Exception e) {

			}

			playerController._shouldbeReading = false;
			_myRenderer = null;

		}

		playerController.pause = true;
		playerController.pageMode = false;
		playerController.zaveIsDRMised = false;

	}

	/**
	 * Saves the position and drops static work and DRM state. The wake lock is released to match
	 * the acquire in loadAndDisplay. The handler is cleared, and onResume makes a new one. The
	 * renderer's loader thread ends; onResume builds a new renderer, with its own loader.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Local copies are checked for null before saving the position.
		PlayerSettings psettings = playerSettingsSaver;
		AFAvePlayerControlLayout controller = playerController;
		if (psettings != null && controller != null) {

			psettings.setPositionInComic(_ComicName,
					controller.currentPageNumber + "",
					controller.currentSceneNumber + "");

			playerSettingsSaver.save();
		}
		AFAveWorkQueue.clearInstance();
		AFAveDRMReader.clearStaticFields();
		if (_GLSurfaceView != null)
			_GLSurfaceView.onPause();
		if (_myRenderer != null)
			_myRenderer._mytextManager.stopLoading();
		wakeUnlockScreen();
		_myHandler = null;

	}

	/**
	 * Rebuilds the menu on every opening, so the pages or scenes item follows the current
	 * pageMode. The four items are ordered 1 to 4, so getItem positions 0..3 match the order of
	 * the add calls.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();
		final AFLocalizedStrings localizedStrings = AFLocalizedStrings
				.getInstance();

		menu.add(Menu.FIRST, 0, 1,
				localizedStrings.getString("menu_Instructions"));
		menu.getItem(0).setIcon(
				ResourceUtils.getDrawable(
						this,
						getClass(),
						AFPlayerResources.getInstance(this)
								.getPathIconInstructions(), 1));
		// ID 3 sits at position 1, so item IDs and menu positions differ; onOptionsItemSelected
		// switches on the IDs.
		menu.add(Menu.FIRST, 3, 2, localizedStrings.getString("menu_go_to"));
		menu.getItem(1).setIcon(
				ResourceUtils.getDrawable(this, getClass(), AFPlayerResources
						.getInstance(this).getPathIconGoTo(), 1));
		if (playerController.pageMode) {
			menu.add(Menu.FIRST, 1, 3, localizedStrings.getString("menu_scenes"));
			menu.getItem(2).setIcon(
					ResourceUtils.getDrawable(this, getClass(), AFPlayerResources
							.getInstance(this).getPathIconScene(), 1));
		} else {
			menu.add(Menu.FIRST, 1, 3, localizedStrings.getString("menu_pages"));
			menu.getItem(2)
					.setIcon(
							ResourceUtils.getDrawable(this, getClass(), AFPlayerResources
									.getInstance(this).getPathIconPages(), 1));
		}
		menu.add(Menu.FIRST, 2, 4, localizedStrings.getString("menu_settings"));
		menu.getItem(3).setIcon(
				ResourceUtils.getDrawable(this, getClass(), AFPlayerResources
						.getInstance(this).getPathIconSettings(), 1));

		return true;
	}

}
