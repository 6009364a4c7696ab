/*
 * Builds a camera screen: a full-size CameraView preview with a button panel at the right edge,
 * whose switch, gallery and capture buttons turn to follow the device tilt while the layout itself
 * stays fixed. Each constructor runs initComponent, which creates the views, then their layout
 * params, then the listeners, and only then adds the views. An OrientationEventListener adds
 * _initialRotate to each sensor angle, maps the sum to a quarter-turn band and animates all three
 * buttons from _lastOrientationRotation to the new angle. The surface texture callbacks turn that
 * listener on and off and resize the preview, and button clicks switch camera, open the gallery or
 * take a picture.
 */
package com.ralvavan.dp.reader.layoutelements.cameracapture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.widgets.CameraView;

@SuppressLint("NewApi")
public class CameraViewer extends FrameLayout implements View.OnClickListener, TextureView.SurfaceTextureListener {

	/**
	 * Duration in milliseconds for every button rotation started by the orientation listener.
	 */
	public static final int DEFAULT_ROTATE_ANIMATION_DURATION = 300;

	protected CameraView _cameraView;
	
	protected RelativeLayout _buttonsPanel;
	protected Button _switchButton;
	protected Button _captureButton;
	protected Button _galleryButton;

	protected FrameLayout.LayoutParams _cameraLayoutParams;
	protected FrameLayout.LayoutParams _buttonsPanelLayoutParams;
	protected RelativeLayout.LayoutParams _switchButtonLayoutParams;
	protected RelativeLayout.LayoutParams _captureButtonLayoutParams;
	protected RelativeLayout.LayoutParams _galleryButtonLayoutParams;

	protected OrientationEventListener _orientationEventListener;

	protected CameraView.OnCameraViewListener _onCameraViewListener;
	protected String _captureFilePath;

	/**
	 * Settled button angle from applyOrientationTransformationFinalValue: 0 at first, then 0, 90,
	 * -90, 180 or -180. Each new animation starts from this value.
	 */
	protected int _lastOrientationRotation;
	/**
	 * Makes the next positive sensor event animate the buttons even when the band has not changed.
	 */
	protected boolean _forceOrientationRefresh;
	/**
	 * Last positive sensor angle received, replayed by the layout listeners.
	 */
	private int _lastSensorOrientation;

	/**
	 * Either 0 or 90, added to every sensor angle before it is mapped to a band.
	 */
	protected int _initialRotate;

	public CameraViewer(Context context) {
		super(context);
		initComponent();
	}

	public CameraViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponent();
	}

	public CameraViewer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initComponent();
	}

    /**
     * Each button gets its own listener instance, and each one latches on its own, so a refresh is
     * forced once per button on its first layout, up to three replays in total.
     */
    private void initViewTreeObservers() {
        _switchButton.getViewTreeObserver().addOnGlobalLayoutListener(createGlobalListnerForButtons());
        _galleryButton.getViewTreeObserver().addOnGlobalLayoutListener(createGlobalListnerForButtons());
        _captureButton.getViewTreeObserver().addOnGlobalLayoutListener(createGlobalListnerForButtons());
    }

	/**
	 * Panel children go in before the panel itself. The panel is added after the camera, so the
	 * FrameLayout draws it over the preview.
	 */
	public void addInternalViews() {
		_buttonsPanel.addView(_switchButton, _switchButtonLayoutParams);
		_buttonsPanel.addView(_galleryButton, _galleryButtonLayoutParams);
		_buttonsPanel.addView(_captureButton, _captureButtonLayoutParams);
		addView(_cameraView, _cameraLayoutParams);
		addView(_buttonsPanel, _buttonsPanelLayoutParams);
	}

	/**
	 * Maps a sensor angle plus _initialRotate (up to 449) to an animation target. Bands: below 45
	 * or 316–360 give 0, 45–134 give -90/270, 135–224 give ±180, and 225–314 give 90/-270. Values
	 * over 360 wrap around, and exactly 315 keeps the last angle. For example, a stored 180 with an input of 100
	 * animates to 270, a 90° turn instead of 270°.
	 */
	public int applyOrientationTransformation(int orientation) {
		orientation %= 360;
		if ((orientation < 45 && orientation >= 0) || (orientation > 315 && orientation < 361)) {
			return 0;

		} else if (orientation >= 45 && orientation < 135) {
			if (_lastOrientationRotation > 0) {
				return 360 - 90;
			} else {
				return -90;
			}

		} else if (orientation >= 135 && orientation < 225) {
			if (_lastOrientationRotation > 0) {
				return 180;
			} else {
				return -180;
			}

		} else if (orientation >= 225 && orientation < 315) {
			if (_lastOrientationRotation < 0) {
				return -270;
			} else {
				return 90;
			}

		} else if (orientation < 0) {
			return 0;
		}

		return _lastOrientationRotation;
	}

	/**
	 * Gives the angle the buttons settle at, with one sign per band: 45–134 is always -90 and
	 * 225–314 is always 90, and only the 180 band keeps the sign of the last value. For example, a
	 * stored 180 with an input of 100 gives -90 here while the animation target is 270. Both are
	 * the same pose, and storing -90 means the next input of 100 matches and starts no new
	 * animation.
	 */
	public int applyOrientationTransformationFinalValue(int orientation) {
		orientation %= 360;
		if ((orientation < 45 && orientation >= 0) || (orientation > 315 && orientation < 361)) {
			return 0;

		} else if (orientation >= 45 && orientation < 135) {
			return -90;

		} else if (orientation >= 135 && orientation < 225) {
			if (_lastOrientationRotation > 0) {
				return 180;
			} else {
				return -180;
			}

		} else if (orientation >= 225 && orientation < 315) {
			return 90;

		} else if (orientation < 0) {
			return 0;
		}

		return _lastOrientationRotation;
	}

	/**
	 * Latches after its first call. If no sensor angle has been stored yet, the orientation listener
	 * ignores the replay and the force flag stays set until the next sensor event.
	 */
	public ViewTreeObserver.OnGlobalLayoutListener createGlobalListnerForButtons() {
		return new ViewTreeObserver.OnGlobalLayoutListener() {
			boolean _isShown = false;

			@Override
			public void onGlobalLayout() {
				// Runs once per listener, after the button has a real width and height, so the
				// rotation pivot is no longer 0,0.
				if (!_isShown) {
					_isShown = true;
					_forceOrientationRefresh = true;
					// The global layout listeners dereference _orientationEventListener. This is
					// fine because createInternalListeners creates it in initComponent before any
					// layout can happen.
					_orientationEventListener.onOrientationChanged(_lastSensorOrientation);
				}
			}
		};
	}

	/**
	 * Must run before createInternalLayoutParams, which reads the gallery button id.
	 */
	public void createInternalComponents() {
		_cameraView = new CameraView(getContext());
		_buttonsPanel = new RelativeLayout(getContext());
		
		_switchButton = new Button(getContext());
		_captureButton = new Button(getContext());
        _galleryButton = new Button(getContext());
        
        _switchButton.setOnTouchListener(ButtonUtils.getFilterTouchListener(new PorterDuffColorFilter(0xFF999999, PorterDuff.Mode.SRC_ATOP)));
        _captureButton.setOnTouchListener(ButtonUtils.getFilterTouchListener(new PorterDuffColorFilter(0xFF999999, PorterDuff.Mode.SRC_ATOP)));
        _galleryButton.setOnTouchListener(ButtonUtils.getFilterTouchListener(new PorterDuffColorFilter(0xFF999999, PorterDuff.Mode.SRC_ATOP)));

        initViewTreeObservers();

        int paddingSize = Pixels.convertDipsToPixels(5);

        // The id is needed because the tablet layout places the switch button BELOW this view by
        // id.
        _galleryButton.setId(R.id.afdpreaderengine_cameracapture_gallerycamera_button);

        _buttonsPanel.setBackgroundColor(getResources().getColor(R.color.afdpreaderengine_cameracapture_button_panel_color));
	    _buttonsPanel.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);

		AQViewUtils.setBackgroundDrawable(_switchButton, getResources().getDrawable(R.drawable.afau_cameracapture_switch_button));
		AQViewUtils.setBackgroundDrawable(_captureButton, getResources().getDrawable(R.drawable.afau_cameracapture_capture_button));
		AQViewUtils.setBackgroundDrawable(_galleryButton, getResources().getDrawable(R.drawable.afau_cameracapture_gallery_button));

		
		// Grey out the switch button when there is no other camera to switch to
		if (Camera.getNumberOfCameras() <= 1) {
			// With one camera or none, the switch button background stays grey and its touch
			// listener gets the same grey filter for both arguments. Its click still reaches
			// switchBetweenCamera.
			_switchButton.getBackground().setColorFilter(0xFF999999, PorterDuff.Mode.SRC_ATOP);
			
			_switchButton.setOnTouchListener(ButtonUtils.getFilterTouchListener(new PorterDuffColorFilter(0xFF999999, PorterDuff.Mode.SRC_ATOP), new PorterDuffColorFilter(0xFF999999, PorterDuff.Mode.SRC_ATOP)));
		}

	}

	public void createInternalLayoutParams() {
		_cameraLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Panel is as wide as its buttons, fills the height and is pinned to the top-right corner.
		_buttonsPanelLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		_buttonsPanelLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
		
		_switchButtonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        _galleryButtonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		_captureButtonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // On tablets the switch button sits right below the gallery button, otherwise at the bottom.
        if (isTablet(getContext())) {
            _galleryButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            _galleryButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            _switchButtonLayoutParams.addRule(RelativeLayout.BELOW, _galleryButton.getId());
        }
        else {
            _galleryButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            _galleryButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            _switchButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
		// Applied in both branches, so the switch button is always centred horizontally. The
		// capture button sits in the middle of the panel.
		_switchButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		_captureButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	}

	public void createInternalListeners() {
		_cameraView.setSurfaceTextureListener(this);
		_switchButton.setOnClickListener(this);
		_galleryButton.setOnClickListener(this);
		_captureButton.setOnClickListener(this);

		createOrientationListener();
	}

	/**
	 * Listen to orientation to embrace the view.
	 */
	public void createOrientationListener() {
		// Finds the start angle: _initialRotate is 0 when the display is wider than tall at
		// rotation 0 or 180, or taller than wide at rotation 90 or 270. Every other case,
		// including a square display, gets 90. For example, a display reporting 1080 by 1920 at
		// rotation 0 gives 90.
		int displayOrientation = DeviceUtils.getDisplaySize(getContext()).x;
		int displaySecondOrientation = DeviceUtils.getDisplaySize(getContext()).y;
		int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

		// Install the right start angle according to the board.
		// Tablet are considering as initial position the landscape.
		// Phone are considering as initial position the portrait.
		if ((displayOrientation > displaySecondOrientation && rotation % 2 == 0) || (displayOrientation < displaySecondOrientation && rotation % 2 != 0)) {
			_initialRotate = 0;
		} else {
			_initialRotate = 90;
		}
		
        if (((Activity)getContext()).getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            || ((Activity)getContext()).getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
			_orientationEventListener = new OrientationEventListener(getContext()) {
				@Override
				public void onOrientationChanged(int newOrientationRotation) {
					// Sensor angles of 0 or below are skipped, and so is the unknown value (-1)
					// that OrientationEventListener sends when the device lies flat.
					if (newOrientationRotation > 0) {
						_lastSensorOrientation = newOrientationRotation;
						int test = _lastOrientationRotation;
						// Compares the settled values rather than the animation targets, so small
						// moves inside one band do not restart the animation.
						int test2 = applyOrientationTransformationFinalValue(_initialRotate + newOrientationRotation);

						if (test != test2 || _forceOrientationRefresh) {
							_forceOrientationRefresh = false;
							rotateView(_switchButton, _lastOrientationRotation,
									applyOrientationTransformation(_initialRotate + newOrientationRotation), DEFAULT_ROTATE_ANIMATION_DURATION);
							rotateView(_galleryButton, _lastOrientationRotation,
									applyOrientationTransformation(_initialRotate + newOrientationRotation), DEFAULT_ROTATE_ANIMATION_DURATION);
							rotateView(_captureButton, _lastOrientationRotation,
									applyOrientationTransformation(_initialRotate + newOrientationRotation), DEFAULT_ROTATE_ANIMATION_DURATION);

							// Stores the settled value, not the target just animated to, so 270
							// and -90 are not seen as different angles on the next event.
							_lastOrientationRotation = applyOrientationTransformationFinalValue(newOrientationRotation + _initialRotate);

							requestLayout();
							invalidate();
						}
					}
				}
			};

			_orientationEventListener.enable();
		}
	}

	/**
	 * Order matters: listeners need the views, the layout rules need the gallery id, and addView
	 * needs the params.
	 */
	public void initComponent() {
		createInternalComponents();
		createInternalLayoutParams();
		createInternalListeners();
		addInternalViews();
	}

    /**
     * Returns true if the current device is tablet or not
     *
     * @param context the current context
     * @return true is tablet
     */
    public boolean isTablet(Context context) {
        // Counts large and xlarge screenLayout sizes as tablets. Normal and small sizes return
        // false.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    @Override
	public void onClick(View v) {
		if (_switchButton == v) {
			_cameraView.switchBetweenCamera();

		} else if (_galleryButton == v) {
			// The picked image comes back through the host activity's onActivityResult under
			// IMAGE_SELECT. getContext must be an Activity, or this cast throws.
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			((Activity) getContext()).startActivityForResult(intent, CameraCaptureActivity.IMAGE_SELECT);

		} else if (_captureButton == v) {
			// Uses the path from setCapturePath, which is null until that is called, and the
			// listener set through setOnCameraViewListener.
			_cameraView.takePicture(_captureFilePath, _onCameraViewListener, true);

		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// When the surface is available, enable its orientation listener.
		_orientationEventListener.enable();

		// Asks the CameraView for a preview size that suits the surface and the current camera,
		// then centres the view. The params object is the one passed to addView, so requestLayout
		// applies the change.
		Point size = new Point(width, height);
		size = _cameraView.getPerfectSizeLayout(size, _cameraView.getCameraType(), true);

		_cameraLayoutParams.width = size.x;
		_cameraLayoutParams.height = size.y;
		_cameraLayoutParams.gravity = Gravity.CENTER;

		requestLayout();
		invalidate();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		_orientationEventListener.disable();
		// Returning false tells TextureView not to release the SurfaceTexture itself. The
		// orientation listener stays off until the surface is available again.
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	public void rotateView(View v, int fromRotation, int toRotation, int animDuration) {
		// Views that are detached or not visible are not animated. The caller still updates
		// _lastOrientationRotation, so the next animation starts from the new stored angle.
		if (v.getParent() == null || !v.isShown()) {
			return;
		}

		// Create the anim
		final int xOffset = v.getWidth() / 2;
		final int yOffset = v.getHeight() / 2;

		RotateAnimation rotateAnimation = new RotateAnimation(fromRotation, toRotation, xOffset, yOffset);
		rotateAnimation.setDuration(animDuration);
		// A RotateAnimation does not change view properties. Fill-after keeps the drawn pose, and
		// that pose matches the from-angle of the next animation.
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Lays out and redraws again once the turn ends, so the panel updates around the
				// rotated pose.
				requestLayout();
				invalidate();
			}
		});

		v.startAnimation(rotateAnimation);

	}

	/**
	 * Read only when the capture button is tapped, so it can be set at any time before that.
	 */
	public void setCapturePath(String captureFilePath) {
		_captureFilePath = captureFilePath;
	}

	/**
	 * Passed straight to takePicture, where it receives the result of each capture.
	 */
	public void setOnCameraViewListener(CameraView.OnCameraViewListener onCameraViewListener) {
		_onCameraViewListener = onCameraViewListener;
	}

}
