package com.ralvavan.dp.reader.gallery.detail;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.gallery.GalleryActivity;
import com.ralvavan.dp.reader.gallery.GalleryControler;
import com.ralvavan.dp.reader.gallery.GalleryNavigationBar;
import com.ralvavan.dp.reader.gallery.GalleryNavigationBarListener;
import com.ralvavan.dp.reader.gallery.fullscreen.LEImageListFullScreenActivity;
import com.ralvavan.dp.reader.model.gallery.AVEGallery;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.exception.AQReportableActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** The gallery Activity Detail */
public class GalleryDetailActivity extends AQReportableActivity implements GalleryNavigationBarListener {

	/** A String value representing a key for getting a Serializable instance of an AVEGallery "ExtraGalleryDescription". */
	public static final String EXTRA_GALLERY = "ExtraGalleryDescription";

	/** A String value representing a key for getting the gallery position "ExtraGalleryPosition". */
	public static final String EXTRA_GALLERY_POSITION = "ExtraGalleryPosition";

	/** A String value representing a key for getting the name of the image to display "ExtraDiaporamaIndex". */
	public static final String EXTRA_CURRENT_IMAGE = "ExtraDiaporamaIndex";

	/** The current gallery to display */
	private AVEGallery _gallery;

	/** Current Position's image */
	private int _position;

	/** Position action */
	private int _actionPosition;

	/** Name's image to open */
	private String _imageDisplay;

	/**
	 * The root holds the navigation bar and the detail layout.
	 */
	private LinearLayout _rootLayout;
	/**
	 * Holds the description web view and the pager layout; their order and orientation depend on
	 * the screen orientation.
	 */
	private LinearLayout _detailLayout;
	/**
	 * Holds the pager with the caption below it.
	 */
	private LinearLayout _pagerLayout;

	/** The current image */
	private LEImageListPagerView _pager;

	private GalleryNavigationBar _navigationBar;

	private TextView _currentImageCaption;

	/** The description webView */
	private GalleryWebView _webView;

	/** Display's height */
	private float _heightDisplay;
	/** Display's width */
	private float _widthDisplay;

	
	/** Build Landscape's view */
	private void buildLandscapeUI() {
		// The sizes are read again on every build because they change on rotation.
		initDisplaySizes();
		// The same pager, caption and web view are added again on every rebuild. They must leave
		// their old parent first, or addView throws.
		_detailLayout.removeAllViewsInLayout();
		_pagerLayout.removeAllViewsInLayout();

		_detailLayout.setOrientation(LinearLayout.HORIZONTAL);
		_detailLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// pagerLayout-------------------
		_pagerLayout.setOrientation(LinearLayout.VERTICAL);
		_pagerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		// The top padding is 1/20 of the height, 54 pixels on a 1080 high display.
		_pagerLayout.setPadding(0, (int) (this._heightDisplay / 20), 0, 0);
		_pagerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// On a 1920x1080 display the pager is 1280x720, and the web view beside it is 640 wide.
		_pager.setLayoutParams(new ViewGroup.LayoutParams((int) (this._widthDisplay * 2.0F / 3.0F), (int) (this._heightDisplay * 2.0F / 3.0F)));
		_pager.initBackground();
		// webUI----------------------
		_webView.setLayoutParams(new ViewGroup.LayoutParams((int) (this._widthDisplay / 3), ViewGroup.LayoutParams.MATCH_PARENT));
		_webView.setPadding(0, 0, 0, (int) (this._heightDisplay / 20));
		_webView.initLayoutParams();
		// ADD--------
		_pagerLayout.addView(_pager);
		_pagerLayout.addView(_currentImageCaption);

		// In landscape the description sits left of the pager; in portrait it goes below the
		// pager.
		_detailLayout.addView(_webView);

		_detailLayout.addView(_pagerLayout);
	}
	
	/** Build portrait's view */
	private void buildPortraitUI() {
	
		initDisplaySizes();
		_detailLayout.removeAllViewsInLayout();
		_pagerLayout.removeAllViewsInLayout();
		// pagerLayout-------------------
		_pagerLayout.setOrientation(LinearLayout.VERTICAL);
		_pagerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		_pagerLayout.setPadding(0, (int) (this._heightDisplay / 20), 0, 0);
		_pagerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// detailLayout-------------------
		_detailLayout.setOrientation(LinearLayout.VERTICAL);
		_detailLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		_detailLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		// pager ----------
		_pager.setLayoutParams(new ViewGroup.LayoutParams((int)(this._widthDisplay), (int) (this._heightDisplay *2.0F / 5.0F)));
		_pager.initBackground();
		// WebUI-----------
		_webView.setLayoutParams(new ViewGroup.LayoutParams((int)(this._widthDisplay * 2.0F/3.0F),ViewGroup.LayoutParams.MATCH_PARENT));
		_webView.initLayoutParams();
		// ADD-----------
		_pagerLayout.addView(_pager);
		_pagerLayout.addView(_currentImageCaption);

		_detailLayout.addView(_pagerLayout);
		
		_detailLayout.addView(_webView);
	}

	/**
	 * Return a stream's content into a string
	 * 
	 * @param is the stream to read
	 * @return the content, each line followed by a line break
	 * @throws IOException
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			// Every line gets "\n" appended, so a last line without a break gains one and "\r\n"
			// endings become "\n".
			sb.append(line).append("\n");
		}
		return sb.toString();
	}

	/** Initialize display's size */
	private void initDisplaySizes() {
		Point screenSize = DeviceUtils.getDisplaySize(this);
		this._heightDisplay = screenSize.y;
		this._widthDisplay = screenSize.x;
		
	}

	/**
	 * test if an Intent can be done
	 * 
	 * @return true if it's possible to do it
	 */
	private boolean testIntentAction() {
		// When the intent names an image, its position is looked up by name and stored both here
		// and in the controller.
		Intent intent = this.getIntent();
		// if an element is store in command with the key CURRENT_IMAGE
		if (intent.getStringExtra(GalleryDetailActivity.EXTRA_CURRENT_IMAGE) != null) {
			// if we have a new action
			if (!(this._imageDisplay == intent.getStringExtra(GalleryDetailActivity.EXTRA_CURRENT_IMAGE))) {
				// call the action
				this._imageDisplay = intent.getStringExtra(GalleryDetailActivity.EXTRA_CURRENT_IMAGE);
				_actionPosition = GalleryControler.getInstance().getPositionOf(this._imageDisplay);
				this._position = this._actionPosition;
				GalleryControler.getInstance().setItemPosition(
						this._actionPosition);
				return true;
			}
		}
		return false;
	}
	
	/** Add element to GalleryDetail */
	public void buildUI()
	{
		initDisplaySizes();
		// The ratio is the long side over the short side, so it is never below 1. At 1920x1080 it
		// is 1.78 and the layout follows the orientation; at 1280x1024 it is 1.25 and the
		// description goes below the pager.
		float ratio = (_widthDisplay > _heightDisplay) ? this._widthDisplay / this._heightDisplay : this._heightDisplay
				/ this._widthDisplay;
		// la ratio doit etre > 1.5 pour placé le texte description a grande taille plutot qu'en dessous
		if (ratio > 1.5) {
			// en paysage
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				buildLandscapeUI();
			} else {
				// en portrait
				buildPortraitUI();
			}
		} else {
			buildPortraitUI();
		}
	}

	/** Create all the components needed for the gallery */
	public void createComponents() {
		// The window background uses the gallery's full-screen background color.
		ColorDrawable actionBarColor = new ColorDrawable(_gallery.getGalleryDescription()
				.getFullScreenBackgroundColor());
		this.getWindow().setBackgroundDrawable(actionBarColor);

		this._rootLayout = new LinearLayout(this);
		this._rootLayout.setOrientation(LinearLayout.VERTICAL);

		this._rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		_detailLayout = new LinearLayout(this);
		_pagerLayout = new LinearLayout(this);

		// Create the element of the gallery

		_rootLayout.setBackgroundColor(_gallery.getGalleryDescription().getFullScreenCaptionColor());

		_pager = new LEImageListPagerView(this, _gallery);


		_currentImageCaption = new TextView(this);
		_currentImageCaption.setGravity(Gravity.CENTER);
		_currentImageCaption.setTextColor(Color.BLACK);
		
		// css stays null when the file cannot be read, and the web view is still created with it.
		String css = null;
		FileInputStream cssStream = null;
		try {
			cssStream = new FileInputStream(_gallery.getGalleryDescription()
					.getFullscreenCaptionCSS());
			css = GalleryDetailActivity.convertStreamToString(cssStream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cssStream != null) {
				try {
					cssStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		_webView = new GalleryWebView(this, css);
		// This uses the position set in onCreate and testIntentAction, which both run before this
		// method.
		_pager.setPosition(this._position);
		_pager.setViewDescription(_webView);
		_pager.setImageCaption(_currentImageCaption);

		_navigationBar = new GalleryNavigationBar(this, this._gallery, 2);

		_navigationBar.setListener(this);

		this._rootLayout.addView(_navigationBar);

		this._rootLayout.addView(_detailLayout);
	}

	@Override
	public void finish() {
		super.finish();
		// Every way of finishing this activity fades it out.
		this.overridePendingTransition(0, android.R.anim.fade_out);
	}

	/** @see android.app.Activity#onBackPressed */
	@Override
	public void onBackPressed() {

		// Back and quit end the gallery. Going to the gallery or full screen calls notQuitGallery
		// instead.
		GalleryControler.getInstance().quitGallery();
		this.overridePendingTransition(0, android.R.anim.fade_out);
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initDisplaySizes();
		float ratio = (_widthDisplay > _heightDisplay) ? this._widthDisplay / this._heightDisplay : this._heightDisplay
				/ this._widthDisplay;
		if (ratio > 1.5) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				buildLandscapeUI();
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
				buildPortraitUI();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();

		// An existing controller supplies the gallery. Otherwise one is built from the gallery
		// serialized in the intent and sorted by its first sort type.
		if (GalleryControler.getInstance() != null) {
			this._gallery = GalleryControler.getInstance().getGallery();
			// -1 means the position extra is absent, and the controller's position is used
			// instead.
			this._position = intent.getIntExtra(GalleryDetailActivity.EXTRA_GALLERY_POSITION, -1) == -1 ? GalleryControler
					.getInstance().getItemPosition()
					: intent.getIntExtra(GalleryDetailActivity.EXTRA_GALLERY_POSITION, -1);

		} else if (intent != null && intent.getExtras() != null
				&& (this._gallery = (AVEGallery) intent
						.getSerializableExtra(GalleryDetailActivity.EXTRA_GALLERY)) != null) {

			this._imageDisplay = intent.getStringExtra(GalleryDetailActivity.EXTRA_CURRENT_IMAGE);

			this._position = this._actionPosition = GalleryControler.getInstance(this, this._gallery)
					.getPositionOf(this._imageDisplay);
			GalleryControler.getInstance(this, this._gallery).sortBy(
					GalleryControler.getInstance(this, this._gallery).getSortType()[0]);
		}
		
		// Must run before createComponents so the position it sets reaches the pager.
		testIntentAction();
		createComponents();

		buildUI();

		this.setContentView(_rootLayout);
	}

	@Override
	public void onDetailButtonPressed() {
	}

	/** @see com.ralvavan.dp.reader.gallery.GalleryNavigationBarListener#onFullscreenButtonPressed() */
	@Override
	public void onFullscreenButtonPressed() {
		Intent intent = new Intent(this, LEImageListFullScreenActivity.class);
		// -1 is the same value this activity treats as "no position given".
		intent.putExtra(GalleryDetailActivity.EXTRA_GALLERY_POSITION, -1);
		startActivityForResult(intent, 1);
		this.overridePendingTransition(android.R.anim.fade_in, 0);

		GalleryControler.getInstance().notQuitGallery();
	}

	/** @see com.ralvavan.dp.reader.gallery.GalleryNavigationBarListener#onGalleryButtonPressed() */
	@Override
	public void onGalleryButtonPressed() {
		if (!GalleryControler.getInstance().isGalleryActivityRun()) {
			// The static flag is set before the gallery activity is started.
			GalleryActivity._sResumeFromActivity = true;
			startActivity(new Intent(this, GalleryActivity.class));
			GalleryControler.getInstance().galleryActivityRun();
			this.overridePendingTransition(android.R.anim.fade_in, 0);

		} else {

			GalleryControler.getInstance().notQuitGallery();
			this.overridePendingTransition(0, android.R.anim.fade_out);
			this.finish();
		}
	}

	/** @see com.ralvavan.dp.reader.gallery.GalleryNavigationBarListener#onQuitButtonPressed() */
	@Override
	public void onQuitButtonPressed() {
		GalleryControler.getInstance().quitGallery();
		this.overridePendingTransition(android.R.anim.fade_in, 0);
		this.finish();
	}

	/** @see android.app.Activity#onResume() */
	@Override
	public void onResume() {
		super.onResume();
	}

	/** @see android.app.Activity#startActivity(android.content.Intent) */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Every launch from here fades in, so the explicit transitions in the button handlers
		// repeat this one.
		this.overridePendingTransition(android.R.anim.fade_in, 0);
	}

}
