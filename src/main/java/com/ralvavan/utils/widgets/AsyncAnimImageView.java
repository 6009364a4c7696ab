package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.ralvavan.utils.greendroid.ImageProcessor;

/**
 * Switches between a placeholder image (child 0) and the asynchronously loaded image (child 1),
 * with a fade between them by default.
 */
public class AsyncAnimImageView extends ViewSwitcher implements AsyncImageView.OnImageViewLoadListener {

	protected AsyncImageView _asyncImageView;
	protected ImageView _defaultImageView;

	protected ImageProcessor _imageProcessor;
	
	/* Animations */
	protected Animation _inAnimation;
	protected Animation _outAnimation;
	
	protected AsyncImageView.OnImageViewLoadListener _listener;

	public AsyncAnimImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AsyncAnimImageView(Context context) {
		super(context);
		init();
	}

	private void init() {
		_inAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
		_outAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
		// The animations must be loaded first, because setAnimations reads these fields.
		setAnimations();
		buildUI();
	}

	protected void buildUI() {
		_defaultImageView = new ImageView(getContext());
		_defaultImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		_defaultImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		_asyncImageView = new AsyncImageView(getContext());
		_asyncImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		_asyncImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		_asyncImageView.setOnImageViewLoadListener(this);

		// Add order defines the child indexes used by the show* methods: 0 is the default view, 1
		// is the async view.
		addView(_defaultImageView);
		addView(_asyncImageView);
	}

	/**
	 * @return the asyncImageView
	 */
	public AsyncImageView getAsyncImageView() {
		return _asyncImageView;
	}

	/**
	 * @return the defaultImageView
	 */
	public ImageView getDefaultImageView() {
		return _defaultImageView;
	}

	@Override
	public void onImageAlreadyLoaded(AsyncImageView imageView) {
		// Switches without a fade when the image is already available.
		showAsyncImageViewWithoutAnimation();

		if (_listener != null) {
			_listener.onImageAlreadyLoaded(imageView);
		}
	}

	/**
	 * Called when the image loading process ended, successfully or not
	 */
	@Override
	public void onLoadingEnded(AsyncImageView imageView, Bitmap bitmap) {
		// A null bitmap leaves the default image showing, but the listener is still notified.
		if (bitmap != null) {
			showAsyncImageView();
		}

		if (_listener != null) {
			_listener.onLoadingEnded(imageView, bitmap);
		}
	}

	@Override
	public void onLoadingFailed(AsyncImageView asyncImageView, Throwable throwable) {
		// The displayed child is not changed on failure, so the default image stays visible.
		if (_listener != null) {
			_listener.onLoadingFailed(asyncImageView, throwable);
		}
	}

	/**
	 * Called right before the loading process starts to download or save the cache.
	 */
	@Override
	public void onLoadingStarted(AsyncImageView imageView) {

		if (_listener != null) {
			_listener.onLoadingStarted(imageView);
		}
	}

	/**
	 * Remove the in and out animations
	 */
	public void removeAnimations() {
		setInAnimation(null);
		setOutAnimation(null);
	}

	/**
	 * Set in and out animations for the view
	 */
	public void setAnimations() {
		setInAnimation(_inAnimation);
		setOutAnimation(_outAnimation);
	}

	/**
	 * Set the default image
	 *
	 * @param drawable
	 *            The desired drawable
	 */
	public void setDefaultImageDrawable(Drawable drawable) {
		_defaultImageView.setImageDrawable(drawable);
		_asyncImageView.setDefaultImageDrawable(drawable);
	}

	/**
	 * Set the default image
	 *
	 * @param resid
	 *            The desired resource ID
	 */
	public void setDefaultImageResource(int resid) {
		_defaultImageView.setImageResource(resid);
		_asyncImageView.setDefaultImageResource(resid);
	}

	public void setDefaultImageResource(int resid, ImageProcessor processor) {

		// If decoding fails, the null bitmap is set on both views and processor is not called.
		// Otherwise processor must be non-null.
		Bitmap bmp = BitmapFactory.decodeResource(getContext().getResources(), resid);

		if (bmp != null) {
			bmp = processor.processImage(bmp);
		}

		_defaultImageView.setImageBitmap(bmp);
		_asyncImageView.setDefaultImageBitmap(bmp);
		// The processor is also kept for images loaded later by the async view.
		_asyncImageView.setImageProcessor(processor);
	}

	/**
	 * Set the listener notified of the AsyncImageView's loading events, after this view has handled them.
	 * @param listener - the listener to notify
	 */
	public void setOnImageViewLoadListener(AsyncImageView.OnImageViewLoadListener listener) {
		_listener = listener;
	}

	/**
	 * Set the url and start the download.
	 * 
	 * @param url
	 *            url of the image to load
	 */
	public void setUrl(String url) {
		_asyncImageView.setUrl(url);
	}

	/**
	 * Set the url and start the download.
	 * 
	 * @param url
	 *            url of the image to load
	 * @param suffix
	 *            suffix used when interacting with the cache
	 */
	public void setUrl(String url, String suffix) {
		_asyncImageView.setUrl(url, suffix);
	}

	/**
	 * Set the url and start the download.
	 * 
	 * @param url
	 *            url of the image to load
	 * @param suffix
	 *            suffix used when interacting with the cache
	 * @param addToCacheService
	 *            indicate that the downloaded bitmap should be saved in the cache
	 */
	public void setUrl(String url, String suffix, boolean addToCacheService) {
		_asyncImageView.setUrl(url, suffix, addToCacheService);
	}

	/**
	 * Display the AsyncImageView with an animation
	 */
	public void showAsyncImageView() {
		// Index 1 is the async view, as added in buildUI.
		setDisplayedChild(1);
	}

	/**
	 * Display the AsyncImageView without an animation
	 */
	public void showAsyncImageViewWithoutAnimation() {
		// Order matters. Stop running fades, switch with no animation, then restore the animations
		// so later switches still fade.
		stopAnimations();

		removeAnimations();
		setDisplayedChild(1);
		// Without this, every later switch would stay unanimated.
		setAnimations();
	}

	/**
	 * Display the DefaultImageView with an animation
	 */
	public void showDefaultImageView() {
		setDisplayedChild(0);
	}

	/**
	 * Display the DefaultImageView without an animation
	 */
	public void showDefaultImageWithoutAnimation() {
		stopAnimations();

		removeAnimations();
		setDisplayedChild(0);
		setAnimations();
	}

	/**
	 * Stops the defaultImageView and asyncImageView animations
	 */
	public void stopAnimations() {
		_defaultImageView.clearAnimation();
		_asyncImageView.clearAnimation();
	}
}
