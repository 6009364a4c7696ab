package com.ralvavan.dp.reader.layoutelements.cameracapture;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ViewSwitcher;

import com.ralvavan.utils.widgets.CameraView;

import java.io.File;

/**
 * Hosts a ViewSwitcher whose index 0 is the first child added: the camera viewer, or the clipping
 * view when the screenshot extra is set.
 */
public class CameraCaptureActivity extends Activity implements CameraView.OnCameraViewListener,
        ClippingImageView.OnClippingImageViewListener {
    /**
     * Intent extra keys read in onCreate. Callers must pass these exact strings.
     */
    public final static String EXTRA_SCREENSHOT_PATH = "ScreenshotImagePath";
    public final static String EXTRA_HIMAGE_PATH = "horizontalLayoutElementImagePath";
    public final static String EXTRA_VIMAGE_PATH = "VerticalLayoutElementImagePath";
    public final static String EXTRA_LAYOUTELEMENT_HORIZONTAL_RATIO = "LayoutElementHRatio";
    public final static String EXTRA_LAYOUTELEMENT_VERTICAL_RATIO = "LayoutElementVRatio";
    public final static String EXTRA_SCREENSHOT_ACTION = "callScreenShot";

    /**
     * Request code for the gallery pick started by CameraViewer. onActivityResult only acts on
     * results carrying it.
     */
    public final static int IMAGE_SELECT = 801;

    private ViewSwitcher _contentView;
    private CameraViewer _cameraView;
    private ClippingImageView _captureView;

    private AlphaAnimation _animVisibilityIn;
    private AlphaAnimation _animVisibilityOut;
    private String _captureHFilePath;
    private String _captureVFilePath;
    private boolean _callScreenShot;

    /*
     * (non-Javadoc)
     * 
     * @see com.ralvavan.utils.widgets.CameraView.OnCameraViewListener#onPictureTaken(java.lang.String)
     */
    @Override
    public void onPictureTaken(String picturePath) {
        if (picturePath == null) {
            return;
        }

        // Load a picture from a URI
        Uri pictureUri = Uri.fromFile(new File(picturePath));
        _captureView.setImageUri(pictureUri);

        showClippingImageView();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralvavan.utils.widgets.CameraView.OnCameraViewListener#onPictureTaken(java.lang.String,
     * android.graphics.Bitmap)
     */
    @Override
    public void onPictureTaken(String picturePath, Bitmap picture) {
        if (picture == null) {
            return;
        }

        // Load a picture from a Bitmap
        _captureView.setImageBitmap(picturePath, picture);

        showClippingImageView();
    }

    @Override
    public void onVideoRecorded(String videoPath) {

    }

    /**
     * Moves to child 1 only while child 0 is displayed, then releases the landscape lock.
     */
    private void showClippingImageView() {
        // Switch between pictures
        if (isCameraViewShown()) {
            _contentView.setDisplayedChild(1);
        }

        // Let the sensor drive the orientation while the ClippingImageView is shown
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * 500 ms fades, accelerating out and decelerating in. They become the switcher's transitions
     * in onCreate.
     */
    protected void buildAnimations() {
        _animVisibilityOut = new AlphaAnimation(1.0f, 0.0f);
        _animVisibilityOut.setDuration(500);
        _animVisibilityOut.setInterpolator(new AccelerateInterpolator());

        _animVisibilityIn = new AlphaAnimation(0.0f, 1.0f);
        _animVisibilityIn.setDuration(500);
        _animVisibilityIn.setInterpolator(new DecelerateInterpolator());
    }

    /**
     * Back-press and cancel handling both branch on this index check.
     */
    public boolean isCameraViewShown() {
        return _contentView.getDisplayedChild() == 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Get an image from the gallery
        if (resultCode == RESULT_OK && requestCode == IMAGE_SELECT) {
            // An OK result can still arrive without an Intent, and then there is no Uri to load.
            if (data == null) {
                return;
            }
            Uri filePath = data.getData();
            _captureView.setImageUri(filePath);

            showClippingImageView();
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the clipping view returns to the camera instead of closing the activity.
        if (!isCameraViewShown()) {
            onClippingCanceled();
        } else {
            super.onBackPressed();
        }
    }


    /*
     * (non-Javadoc)
     * @see com.ralvavan.dp.reader.layoutelements.cameracapture.ClippingImageView.OnClippingImageViewListener#
     * onClippingCanceled()
     */
    @Override
    public void onClippingCanceled() {
        // Does nothing while child 0 is displayed.
        if (!isCameraViewShown()) {
            // Set the parameter to null to avoid getting back the old capture
            _captureView.setImageBitmap("", null);

            // Switch between pictures
            _contentView.setDisplayedChild(0);

            // Relock the orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ralvavan.dp.reader.layoutelements.cameracapture.ClippingImageView.OnClippingImageViewListener#
     * onClippingSaved(java.lang.String)
     */
    @Override
    public void onClippingSaved(String filePath) {
        // Close the capture screen
        finish();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get the image file path from intent
        _captureHFilePath = getIntent().getStringExtra(EXTRA_HIMAGE_PATH);
        _captureVFilePath = getIntent().getStringExtra(EXTRA_VIMAGE_PATH);
        _callScreenShot = getIntent().getBooleanExtra(EXTRA_SCREENSHOT_ACTION, false);
        String screenshotPath = getIntent().getStringExtra(EXTRA_SCREENSHOT_PATH);

        // Both ratios default to 0 when the extras are absent and reach ClippingImageView
        // unchanged.
        float vRatio = getIntent().getFloatExtra(EXTRA_LAYOUTELEMENT_VERTICAL_RATIO, 0.0f);
        float hRatio = getIntent().getFloatExtra(EXTRA_LAYOUTELEMENT_HORIZONTAL_RATIO, 0.0f);

        // Lock the orientation to landscape
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        buildAnimations();

        // Create a ViewSwitcher that will hold the CameraViewer and the CaptureView.
        // The purpose of a ViewSwitcher is to display one view and then switch to another through a transition (see
        // "buildAnimations").
        // It can hold two and ONLY two views thus a nested ViewSwitcher is not possible.
        _contentView = new ViewSwitcher(this);
        _contentView.setBackgroundColor(Color.BLACK);

        // The CameraViewer holds a CameraView and builds all needed controls for the
        // preview/capture
        _cameraView = new CameraViewer(this);
        _cameraView.setOnCameraViewListener(this);

        // The ClippingImageView displays the taken or selected picture for clipping.
        _captureView = new ClippingImageView(this, vRatio, hRatio);
        // Either path is null when its extra is missing.
        _captureView.setHFilePath(_captureHFilePath);
        _captureView.setVFilePath(_captureVFilePath);
        _captureView.setOnClippingImageViewListener(this);

        // In screenshot mode the camera viewer is never added, so the switcher holds only the
        // clipping view.
        if (!_callScreenShot) {
            // Display the camera on opening by default
            _contentView.addView(_cameraView);
        } else {
            if (_callScreenShot && !TextUtils.isEmpty(screenshotPath)) {
                // Let the sensor drive the orientation while the ClippingImageView is shown
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                Uri filePath = Uri.fromFile(new File(screenshotPath));
                _captureView.setImageUri(filePath);
            }
        }
        // Added last, so it is index 1 after the camera viewer, or index 0 in screenshot mode.
        _contentView.addView(_captureView);
        _contentView.setDisplayedChild(0);

        // buildAnimations must have run earlier in onCreate; these fields are null before that.
        _contentView.setInAnimation(_animVisibilityIn);
        _contentView.setOutAnimation(_animVisibilityOut);

        // Set the switcher as the content view to hold the CameraViewer and the ClippingImageView
        setContentView(_contentView);
    }
}
