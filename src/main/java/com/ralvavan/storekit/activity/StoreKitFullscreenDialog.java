/*
 * Full-screen image viewer with an optional caption that fades in. It takes the text, the cached
 * and requested image URLs and an optional transition name from the launching intent on first
 * creation, and from saved state after recreation. onSaveInstanceState writes them back under the
 * same keys. After the views are set up, onCreate loads the image, calls the setupTransitions hook
 * and animates the caption. A tap anywhere on the root view closes the screen through the
 * transition-aware finish.
 */
package com.ralvavan.storekit.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.ralvavan.dp.kioskwidgets.cache.WebViewManager;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CacheSimpleDraweeView;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.drawable.ScaleTypeDrawable;

public class StoreKitFullscreenDialog extends AppCompatActivity {

	/**
	 * Each key is used both as an intent extra name and as a saved-state key.
	 */
	public static final String IMAGE_TEXT = "IMAGE_TEXT";
	public static final String IMAGE_CACHED_URL = "IMAGE_CACHED_URL";
	public static final String IMAGE_REQUESTED_URL = "IMAGE_REQUESTED_URL";
	public static final String TRANSITION_NAME = "TRANSITION_NAME";

	protected ViewGroup _viewGroup;

	protected CacheSimpleDraweeView _draweeView;
	protected TextView _textView;

	protected String _imageText;
	protected String _imageCachedURL;
	protected String _imageRequestedURL;
	protected String _transitionName;

	protected void animateImageText() {
		// A null or empty caption hides the text view as INVISIBLE, so it still takes up its
		// layout space.
		if (!TextUtils.isEmpty(_imageText)) {
			_textView.setVisibility(View.VISIBLE);
			_textView.setText(_imageText);

			Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.storekit_fullscreen_textview);
			_textView.startAnimation(myFadeInAnimation);
		} else {
			_textView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so these calls come before
		// super.onCreate and setContentView.
		this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		this.supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		super.onCreate(savedInstanceState);

		// Clears translucent status, lets the window draw the system bar background, and paints
		// the status bar with black_translucent.
		setStatusBarColor();

		setContentView(R.layout.activity_fullscreen_image);

		// A null bundle means this is a fresh launch, so the values come from the intent;
		// otherwise they come from the state saved in onSaveInstanceState.
		if (savedInstanceState == null) {
			_imageText = getIntent().getStringExtra(StoreKitFullscreenDialog.IMAGE_TEXT);
			_imageCachedURL = getIntent().getStringExtra(StoreKitFullscreenDialog.IMAGE_CACHED_URL);
			_imageRequestedURL = getIntent().getStringExtra(StoreKitFullscreenDialog.IMAGE_REQUESTED_URL);

			// If the extra is absent, _transitionName stays null, and onSaveInstanceState then
			// skips that key.
			if (getIntent().hasExtra(StoreKitFullscreenDialog.TRANSITION_NAME)) {
				_transitionName = getIntent().getStringExtra(StoreKitFullscreenDialog.TRANSITION_NAME);
			}
		} else {
			_imageText = savedInstanceState.getString(StoreKitFullscreenDialog.IMAGE_TEXT);
			_imageCachedURL = savedInstanceState.getString(StoreKitFullscreenDialog.IMAGE_CACHED_URL);
			_imageRequestedURL = savedInstanceState.getString(StoreKitFullscreenDialog.IMAGE_REQUESTED_URL);

			if (savedInstanceState.containsKey(StoreKitFullscreenDialog.TRANSITION_NAME)) {
				_transitionName = savedInstanceState.getString(StoreKitFullscreenDialog.TRANSITION_NAME);
			}
		}

		_textView = (TextView)findViewById(R.id.storekit_fullscreen_textview);

		_draweeView = (CacheSimpleDraweeView)findViewById(R.id.storekit_fullscreen_drawee);
		// While the image loads, the application's placeholder is shown, scaled with FIT_CENTER.
		_draweeView.getHierarchy().setPlaceholderImage(
			new ScaleTypeDrawable(StoreKitApplication.getInstance().getItemPlaceHolderView(),
				ScalingUtils.ScaleType.FIT_CENTER));
		_viewGroup = (ViewGroup)findViewById(R.id.storekit_fullscreen_framelayout);
		View rootFrameLayout = findViewById(R.id.storekit_fullscreen_root);
		// If the layout has no root view with this id, tapping does not close the screen.
		if (rootFrameLayout != null) {
			rootFrameLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Plays the exit transition where it is supported before finishing.
					StoreKitFullscreenDialog.this.supportFinishAfterTransition();
				}
			});
		}
		// The image is requested before the transition hook and the caption animation run.
		updateImage();

		setupTransitions();

		animateImageText();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the WebViewManager entries and the transition-manager entry for this activity,
		// the same cleanup StoreKitGenericActivity does, because this class does not extend it.
		WebViewManager.getInstance().clear(this);
		StoreKitViewUtil.removeActivityFromTransitionManager(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		outState.putString(StoreKitFullscreenDialog.IMAGE_TEXT, _imageText);
		outState.putString(StoreKitFullscreenDialog.IMAGE_CACHED_URL, _imageCachedURL);
		outState.putString(StoreKitFullscreenDialog.IMAGE_REQUESTED_URL, _imageRequestedURL);

		if (_transitionName != null) {
			outState.putString(StoreKitFullscreenDialog.TRANSITION_NAME, _transitionName);
		}
		// The keys are written before delegating to super.
		super.onSaveInstanceState(outState);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void setStatusBarColor() {
		Window window = this.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(getResources().getColor(R.color.black_translucent));
	}

	protected void setupTransitions() {
	}

	protected void updateImage() {
		// Both the cached and the requested URL go to the drawee view, which decides how to use
		// them.
		_draweeView.setImageUrl(_imageCachedURL, _imageRequestedURL);
	}
}
