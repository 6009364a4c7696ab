/*
 * Shows a live camera preview on a TextureView through the legacy android.hardware.Camera API and
 * saves captured JPEGs to files. An internal SurfaceTextureListener drives the lifecycle: when the
 * texture becomes available it opens the camera matching _currentCameraType, applies the largest
 * preview and picture sizes and starts the preview; when the texture is destroyed it releases the
 * camera. Display orientation is recomputed on texture size changes and, for activities with a
 * fixed requested orientation, on every sensor orientation event, which also records the angle
 * used to rotate saved pictures. A caller's texture listener is called after the internal
 * handling. The context must be an Activity, since several methods cast it.
 */
package com.ralvavan.utils.widgets;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.Toast;

import com.ralvavan.framework.R;
import com.ralvavan.utils.DeviceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class CameraView extends TextureView {

	/**
	 * Pixel limit on the longer side of a re-encoded picture, used both for decode subsampling and
	 * for the final scale.
	 */
	public static final int MAX_IMAGE_SIZE = 2048;

	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	public enum CameraType {
		CAMERA_TYPE_FRONT(Camera.CameraInfo.CAMERA_FACING_FRONT), CAMERA_TYPE_BACK(Camera.CameraInfo.CAMERA_FACING_BACK);

		int _cameraFacingType;

		CameraType(int facingType) {
			_cameraFacingType = facingType;
		}

		public int getCameraFacingType() {
			return _cameraFacingType;
		}

		/**
		 * Any facing value other than back maps to front.
		 */
		public static CameraType getTypeOfCamera(int cameraFacing) {
			CameraType result = CAMERA_TYPE_FRONT;
			if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				result = CAMERA_TYPE_BACK;
			}
			return result;
		}

	}

	/**
	 * The two-argument onPictureTaken is called only on the re-encode path and before the file is
	 * written; the one-argument form is called after the file is closed.
	 */
	public interface OnCameraViewListener {

		void onPictureTaken(String pResultFile);

		void onPictureTaken(String pResultFile, Bitmap pBitmap);

		void onVideoRecorded(String pResultFile);

	}

	protected static final String TAG = "CameraView";

	protected Camera mCamera;

	protected CameraType _currentCameraType;
	/**
	 * Last raw sensor angle from the orientation listener, read when rotating a saved picture.
	 */
	protected int _lastOrientationRotation;

	/**
	 * Last display rotation constant applied to the camera; -1 forces the next applyCameraRotation
	 * to recompute.
	 */
	protected int _lastOrientation;
	protected boolean _isTextureAvailable;

	protected String _resultFilePath;
	/**
	 * Set by initComponent: 0 when width > height at rotation 0 or 180, or width < height at
	 * rotation 90 or 270, otherwise -90. Only whether it is zero is read.
	 */
	private int _initialRotate;

	protected OrientationEventListener _orientationEventListener;

	/**
	 * Caller's listener, which may be null.
	 */
	protected TextureView.SurfaceTextureListener _surfaceTextureListener;

	/**
	 * Always the listener registered on the superclass, because the setSurfaceTextureListener
	 * override installs it on every call.
	 */
	private TextureView.SurfaceTextureListener _internalSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			if (_surfaceTextureListener != null) {
				_surfaceTextureListener.onSurfaceTextureUpdated(surface);
			}
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			// Only changes the camera when the display rotation differs from _lastOrientation.
			applyCameraRotation();

			if (_surfaceTextureListener != null) {
				_surfaceTextureListener.onSurfaceTextureSizeChanged(surface, width, height);
			}
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			// The camera is released before the texture goes away; returning true lets TextureView
			// release the SurfaceTexture itself.
			stopCamera();
			if (_orientationEventListener != null) {
				_orientationEventListener.disable();
			}
			if (_surfaceTextureListener != null) {
				_surfaceTextureListener.onSurfaceTextureDestroyed(surface);
			}
			_isTextureAvailable = false;
			return true;
		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			// With at most one camera, the requested type is replaced by the facing of camera 0 so
			// that openCameraType can find it.
			if (Camera.getNumberOfCameras() <= 1) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(0, info);
				_currentCameraType = CameraType.getTypeOfCamera(info.facing);
			}

			openCameraType(_currentCameraType);
			if (_orientationEventListener != null) {
				_orientationEventListener.enable();
			}
			if (_surfaceTextureListener != null) {
				_surfaceTextureListener.onSurfaceTextureAvailable(surface, width, height);
			}
			_isTextureAvailable = true;
		}
	};

	public CameraView(Context context) {
		super(context);

		_currentCameraType = CameraType.CAMERA_TYPE_FRONT;
		_lastOrientation = -1;
		_resultFilePath = null;

		initComponent();
	}

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);

		_currentCameraType = CameraType.CAMERA_TYPE_FRONT;
		_lastOrientation = -1;
		_resultFilePath = null;

		initComponent();
	}

	public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		_currentCameraType = CameraType.CAMERA_TYPE_FRONT;
		_lastOrientation = -1;
		_resultFilePath = null;

		initComponent();
	}

	/**
	 * Returns false only when the camera feature is missing and the permission is also not
	 * granted, or when no camera is reported; either of the first two conditions alone passes.
	 */
	private boolean checkCameraHardware(Context context) {
		PackageManager packageManager = context.getPackageManager();
		boolean permission = (PackageManager.PERMISSION_GRANTED == packageManager.checkPermission(Manifest.permission.CAMERA, context.getPackageName()));
		if(!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) && !permission){
			return false;
		}
		else if (Camera.getNumberOfCameras() <= 0) {
			return false;
		}
		else{
			return true;
		}
	}

	/**
	 * Resolves the target path (explicit path, else a timestamped file), writes the JPEG,
	 * optionally restarts the preview, then notifies the listener. Any exception is caught and
	 * printed, so the one-argument callback is skipped on failure.
	 */
	private PictureCallback createPictureCallBack(final String pResultFilePath, final OnCameraViewListener pCallBack, final boolean pAndRefreshCamera) {
		return new PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera camera) {

				try {
					String resultFilePath = null;

					if (!TextUtils.isEmpty(pResultFilePath)) {
						resultFilePath = pResultFilePath;
					} else {
						// A null result from getOutputMediaFile throws here and lands in the catch
						// below.
						resultFilePath = getOutputMediaFile(MEDIA_TYPE_IMAGE).getAbsolutePath();
					}
					if (!TextUtils.isEmpty(resultFilePath)) {
						File pictureFile = new File(resultFilePath);

						// Parent directories are created first so that createNewFile and the
						// stream can succeed on a new path.
						if (!pictureFile.exists()) {
							File parentsDirectory = new File(pictureFile.getParent());
							if(!parentsDirectory.exists()){
								parentsDirectory.mkdirs();
							}
							pictureFile.createNewFile();
						}
						FileOutputStream fos = new FileOutputStream(pictureFile);
						try {

						// When the activity follows the sensor, the camera's bytes are written
						// unchanged; otherwise the image is decoded, rotated by the last sensor
						// angle, scaled and re-encoded.
						if (((Activity) getContext()).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || ((Activity) getContext()).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
							fos.write(data);
						} else {

							Bitmap bitmapToSaveRessource = decodeWithMaxSize(data);
							// Compute rotation and scale.
							Matrix matrix = new Matrix();
							matrix.postRotate(applyOrientationTransformationToSavePicture(_lastOrientationRotation));

							// Example: decodeWithMaxSize turns 5000x3000 into 2500x1500, so scale
							// = min(2048/2500, 2048/1500) = 0.8192, giving 2048x1229. The factor
							// is uniform and the smaller of the two, so the rotated result also
							// fits.
							if (bitmapToSaveRessource.getWidth() > MAX_IMAGE_SIZE || bitmapToSaveRessource.getHeight() > MAX_IMAGE_SIZE) {
								float scale = Math.min((float) MAX_IMAGE_SIZE / bitmapToSaveRessource.getWidth(), (float) MAX_IMAGE_SIZE / bitmapToSaveRessource.getHeight());
								matrix.postScale(scale, scale);
							}

							bitmapToSaveRessource = Bitmap.createBitmap(bitmapToSaveRessource, 0, 0, bitmapToSaveRessource.getWidth(), bitmapToSaveRessource.getHeight(), matrix, false);

							// The bitmap reaches the listener before compress, so the file is
							// still empty at that moment.
							if (pCallBack != null) {
								pCallBack.onPictureTaken(resultFilePath, bitmapToSaveRessource);
							}

							bitmapToSaveRessource.compress(CompressFormat.JPEG, 85, fos);
						}

							fos.flush();
						} finally {
							fos.close();
						}
					}

					// The camera stops its preview after a capture; it resumes only when asked.
					if (pAndRefreshCamera) {
						camera.startPreview();
					}
					if (pCallBack != null) {
						pCallBack.onPictureTaken(resultFilePath);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.d("Log", "onPictureTaken - jpeg");
			}
		};
	}

	/**
	 * Index of the first camera whose facing matches the current type, falling back to 0 when none
	 * matches.
	 */
	private int getCameraIndex() {
		int cameraIndex = 0;
		int cameraCount = Camera.getNumberOfCameras();

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == _currentCameraType.getCameraFacingType()) {
				cameraIndex = i;
				break;
			}
		}
		return cameraIndex;
	}

	/**
	 * Despite its name it opens and returns a Camera, trying each matching camera in order and
	 * skipping any that throws on open; it returns null when none opens. The caller owns the
	 * result and must release it.
	 */
	public static Camera getCameraIndex(CameraType pCameraType) {
		int cameraCount = Camera.getNumberOfCameras();

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == pCameraType.getCameraFacingType()) {
				try {
					return Camera.open(i);
				} catch (Exception e) {

				}
			}
		}
		return null;
	}

	/** Create a file for saving an image or video */

	@SuppressLint("SimpleDateFormat")
	public static File getOutputMediaFile(int type) {
		// Subfolder of the public Pictures directory; null is returned when it cannot be created.
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// The name has one-second resolution, so two captures within the same second share a path
		// and the second overwrites the first.
		File mediaFile = null;
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
		} else if (type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
		} else {
			return null;
		}

		return mediaFile;
	}

	/**
	 * The internal listener is installed with no caller listener. Orientation tracking exists only
	 * for fixed-orientation activities; otherwise rotation is updated only through size changes
	 * and initCamera.
	 */
	private void initComponent() {
		setSurfaceTextureListener(null);

		if (((Activity) getContext()).getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED && ((Activity) getContext()).getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int naturalRotation = display.getRotation();
	
			Point screenSize = DeviceUtils.getDisplaySize(getContext());
	
			if ((screenSize.x > screenSize.y && naturalRotation % 2 == 0) || (screenSize.x < screenSize.y && naturalRotation % 2 != 0)) {
				_initialRotate = 0;
			} else {
				_initialRotate = -90;
			}
	
			_orientationEventListener = new OrientationEventListener(getContext()) {
	
				@Override
				public void onOrientationChanged(int orientation) {
					// Stored for saving even when the display rotation has not changed, in which
					// case applyCameraRotation does nothing.
					_lastOrientationRotation = orientation;
					applyCameraRotation();
				}
	
			};
			_orientationEventListener.enable();
		}
	}

	/**
	 * mCamera may end up null if no camera opens, in which case initCamera returns early. Any
	 * previous camera must already be released, as switchBetweenCamera does through stopCamera.
	 */
	private void openCameraType(CameraType pCameraType) {
		mCamera = getCameraIndex(pCameraType);
		_currentCameraType = pCameraType;
		initCamera();
	}

	/**
	 * Safe to call repeatedly, because mCamera is nulled after release.
	 */
	private void stopCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	public void applyCameraRotation() {
		int displayRotation = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation();

		if (_lastOrientation != displayRotation) {
			_lastOrientation = displayRotation;

			Camera.CameraInfo camInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(getCameraIndex(), camInfo);

			int degrees = 0;

			switch (displayRotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			}

			// Example: back camera with orientation 90 at Surface.ROTATION_90 gives (90 - 90 +
			// 360) % 360 = 0.
			int result = applyOrientationTransformation(degrees);
			if (mCamera != null) {
				mCamera.setDisplayOrientation(result);
			}
		}
	}

	/**
	 * The angle is rounded to the nearest multiple of 90. For a back camera the result is
	 * (orientation - angle + 360) % 360. A front camera is mirrored: orientation 270 at angle 0
	 * gives (360 - 270) % 360 = 90.
	 */
	public int applyOrientationTransformation(int pDegrees) {
		Camera.CameraInfo camInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(getCameraIndex(), camInfo);

		// Example: 44 rounds to 0 and 46 to 90; 350 becomes 360, which the modulo folds back, so a
		// back camera with orientation 90 still gives 90.
		int angle = Math.round((float) pDegrees / 90) * 90;
		int result = (camInfo.orientation - angle + 360) % 360;
		if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (360 - ((camInfo.orientation + angle) % 360)) % 360;
		}
		return result;
	}

	/**
	 * Same rounding as applyOrientationTransformation, but the front-camera mirror applies only
	 * when _initialRotate is 0, and a back camera with a nonzero _initialRotate uses orientation +
	 * angle. Example: back camera, orientation 90, angle 90: 0 when _initialRotate is 0, else 180.
	 * A front camera with a nonzero _initialRotate uses the back formula.
	 */
	public int applyOrientationTransformationToSavePicture(int pDegrees) {
		Camera.CameraInfo camInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(getCameraIndex(), camInfo);

		int angle = Math.round((float) pDegrees / 90) * 90;
		int result = (camInfo.orientation - angle + 360) % 360;

		if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && _initialRotate == 0) {
			result = (360 - ((camInfo.orientation + angle) % 360)) % 360;
		} else if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && _initialRotate != 0){
			result = (camInfo.orientation + angle) % 360;
		}

		return result;
	}

	/**
	 * Two-pass decode: the first pass reads only the bounds, the second subsamples. Example:
	 * 4160x3120 gives round(4160 / 2048) = 2, about 2080x1560. That can still exceed the limit,
	 * which is why the caller scales again.
	 */
	public Bitmap decodeWithMaxSize(byte[] pData) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(pData, 0, pData.length, options);
		final int maxSize = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = MAX_IMAGE_SIZE < maxSize ? Math.round(maxSize / (float) MAX_IMAGE_SIZE) : 1;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(pData, 0, pData.length, options);
	}

	/**
	 * Scales the longer side down to MAX_IMAGE_SIZE and keeps the aspect: 4000x3000 becomes
	 * 2048x1536. Equal sides take the else branch, so 3000x3000 becomes 2048x2048.
	 */
	public Point getBestBitmapSize(int pWidth, int pHeight) {
		Point bestSize = new Point(pWidth, pHeight);
		if (pWidth > MAX_IMAGE_SIZE || pHeight > MAX_IMAGE_SIZE) {
			if (pWidth > pHeight) {
				bestSize.set(MAX_IMAGE_SIZE, (int) ((MAX_IMAGE_SIZE / (float) pWidth) * pHeight));
			} else {
				bestSize.set((int) ((MAX_IMAGE_SIZE / (float) pHeight) * pWidth), MAX_IMAGE_SIZE);
			}
		}
		return bestSize;
	}

	public CameraType getCameraType() {
		return _currentCameraType;
	}

	/**
	 * Largest by width, with ties broken by height, not by area; null for a null or empty list.
	 */
	public Size getGreatestSize(List<Size> pSupportedSizes) {
		Size greatestSize = null;
		if (pSupportedSizes != null && !pSupportedSizes.isEmpty()) {
			greatestSize = pSupportedSizes.get(0);
			for (Size size : pSupportedSizes) {
				if (size.width > greatestSize.width || (size.width == greatestSize.width && size.height > greatestSize.height)) {
					greatestSize = size;
				}
			}
		}
		return greatestSize;
	}

	/**
	 * Mutates and returns pInitialSize so that its aspect matches the largest preview size,
	 * comparing ratios rounded to two decimals. Example: 1080x1920 (0.56) against a 1920x1080
	 * camera (1.78): with pFitCropWidthToRatio false the height becomes 1080 / 1.78 ≈ 607; with
	 * true the width becomes 1920 × 1.78 ≈ 3413. A non-current type is opened temporarily, and if
	 * it cannot be opened the size is returned unchanged.
	 */
	public Point getPerfectSizeLayout(Point pInitialSize, CameraType pCameraType, boolean pFitCropWidthToRatio) {

		if (pInitialSize != null && pInitialSize.y > 0) { // We cannot have a height to 0
			
			Camera camera = mCamera;
			
			if(pCameraType != _currentCameraType) {
				camera = getCameraIndex(pCameraType);
			}
			if (camera == null) {
				return pInitialSize;
			}

			List<Size> sizes;
			try {
				sizes = camera.getParameters().getSupportedPreviewSizes();
			} finally {
				// Only a camera opened here is released, and the finally releases it even if
				// getParameters throws.
				if (camera != mCamera) {
					camera.release();
				}
			}

			if (sizes != null && !sizes.isEmpty()) {

				Size bestCameraSize = getGreatestSize(sizes);

				float cameraSizeRatio = bestCameraSize.width / ((float) bestCameraSize.height);
				float initialSizeRatio = pInitialSize.x / ((float) pInitialSize.y);

				// Compare the ratio only with 2 digits after the 0
				if (Math.round(cameraSizeRatio * 100) / 100f != Math.round(initialSizeRatio * 100) / 100f) {
					if ((pFitCropWidthToRatio && !(Math.round(cameraSizeRatio * 100) / 100f >= Math.round(initialSizeRatio * 100) / 100f)) || (!pFitCropWidthToRatio && Math.round(cameraSizeRatio * 100) / 100f >= Math.round(initialSizeRatio * 100) / 100f)) {
						pInitialSize.y = (int) (pInitialSize.x / cameraSizeRatio);
					} else {
						pInitialSize.x = (int) (pInitialSize.y * cameraSizeRatio);
					}
				}
			}
		}
		return pInitialSize;
	}

	/**
	 * Binds the preview to this view's texture and picks the largest sizes. Resetting
	 * _lastOrientation makes applyCameraRotation apply the rotation to the newly opened camera.
	 * Only IOException is caught.
	 */
	public void initCamera() {
		try {
			if (mCamera == null) {
				return;
			}
			mCamera.setPreviewTexture(getSurfaceTexture());
			Camera.Parameters params = mCamera.getParameters();

			final Size bestPreviewSize = getGreatestSize(params.getSupportedPreviewSizes());
			final Size bestPictureSize = getGreatestSize(params.getSupportedPictureSizes());

			params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
			params.setPictureSize(bestPictureSize.width, bestPictureSize.height);

			mCamera.setParameters(params);
			mCamera.startPreview();
			_lastOrientation = -1;
			applyCameraRotation();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isTextureAvailable() {
		return _isTextureAvailable;
	}

	public void setCurrentCameraType(CameraType pCameraType) {
		_currentCameraType = pCameraType;
	}

	/**
	 * The argument is only stored for forwarding, so passing null stops forwarding without
	 * detaching the camera lifecycle.
	 */
	@Override
	public void setSurfaceTextureListener(SurfaceTextureListener pSurfaceTextureListener) {
		super.setSurfaceTextureListener(_internalSurfaceTextureListener);
		_surfaceTextureListener = pSurfaceTextureListener;
	}

	public void startCameraPreview() {
		if (mCamera != null) {
			mCamera.startPreview();
		}
	}

	/**
	 * Releases the current camera, then opens the opposite facing. A toast is shown instead when
	 * there is a single camera or the hardware check fails.
	 */
	public void switchBetweenCamera() {
		Context context = getContext();
		if (checkCameraHardware(context)) {
			if (Camera.getNumberOfCameras() > 1) {

				stopCamera();

				CameraType nextChoice = null;
				switch (_currentCameraType) {
				case CAMERA_TYPE_FRONT:
					nextChoice = CameraType.CAMERA_TYPE_BACK;
					break;
				case CAMERA_TYPE_BACK:
					nextChoice = CameraType.CAMERA_TYPE_FRONT;
					break;
				default:
					return;
				}

				openCameraType(nextChoice);
			} else {
				Toast.makeText(context, R.string.afau_cameraview_single_camera_error, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(context, R.string.afau_cameraview_no_camera_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Each takePicture overload does nothing when no camera is open.
	 */
	public void takePicture(PictureCallback pJpegCallback) {
		if (mCamera != null) {
			mCamera.takePicture(null, null, pJpegCallback);
		}
	}

	public void takePicture(ShutterCallback pShutterCallback, PictureCallback pRawCallback, PictureCallback pJpegCallback) {
		if (mCamera != null) {
			mCamera.takePicture(pShutterCallback, pRawCallback, pJpegCallback);
		}
	}

	/**
	 * Uses the built-in save callback without restarting the preview.
	 */
	public void takePicture(String pResultFilePath, OnCameraViewListener pCallBack) {
		if (mCamera != null) {
			mCamera.takePicture(null, null, createPictureCallBack(pResultFilePath, pCallBack, false));
		}
	}

	public void takePicture(String pResultFilePath, OnCameraViewListener pCallBack, boolean pAndRefreshCamera) {
		if (mCamera != null) {
			mCamera.takePicture(null, null, createPictureCallBack(pResultFilePath, pCallBack, pAndRefreshCamera));
		}
	}
}
