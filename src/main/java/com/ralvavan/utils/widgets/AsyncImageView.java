package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralvavan.utils.greendroid.ImageLoader;
import com.ralvavan.utils.greendroid.ImageProcessor;

import java.util.concurrent.Future;

/**
 * Image view showing the image of a url, loaded in the background through the image caches; a
 * default image shows until it is there.
 */
public class AsyncImageView extends ImageView implements ImageLoader.ImageLoaderCallback {

    /**
     * Told of the loading of the image.
     */
    public interface OnImageViewLoadListener {
        void onImageAlreadyLoaded(AsyncImageView imageView);

        void onLoadingStarted(AsyncImageView imageView);

        void onLoadingEnded(AsyncImageView imageView, Bitmap bitmap);

        void onLoadingFailed(AsyncImageView imageView, Throwable throwable);
    }

    private String _url;
    private String _suffix;
    private boolean _addToCacheService = true;
    private ImageProcessor _imageProcessor;
    private Drawable _defaultDrawable;
    private OnImageViewLoadListener _listener;
    private Future<?> _request;
    private Bitmap _bitmap;

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return the key the image of url, with the suffix and processed by processor, is cached
     * under
     */
    public static String getBitmapIdentifier(String url, String suffix, ImageProcessor processor) {
        return url + (suffix == null ? "" : suffix) + (processor == null ? "" : "#" + processor);
    }

    public void setUrl(String url) {
        setUrl(url, null);
    }

    public void setUrl(String url, String suffix) {
        setUrl(url, suffix, true);
    }

    /**
     * Shows the image of the url: at once when it is in the memory cache, else the default image
     * until it is loaded.
     *
     * @param addToCacheService whether the loaded image is also saved in the disk cache
     */
    public void setUrl(String url, String suffix, boolean addToCacheService) {
        _url = url;
        _suffix = suffix;
        _addToCacheService = addToCacheService;
        cancel();
        Bitmap cached = url == null ? null : ImageLoader.getCachedBitmap(getBitmapIdentifier(url, suffix, _imageProcessor));
        if (cached != null) {
            _bitmap = cached;
            setImageBitmap(cached);
            if (_listener != null) {
                _listener.onImageAlreadyLoaded(this);
            }
        } else {
            _bitmap = null;
            setImageDrawable(_defaultDrawable);
            reload();
        }
    }

    /**
     * Loads the image of the url again, unless it is shown already.
     */
    public void reload() {
        if (_url == null || _bitmap != null || _request != null) {
            return;
        }
        _request = new ImageLoader().loadImage(_url, getBitmapIdentifier(_url, _suffix, _imageProcessor), _imageProcessor, _addToCacheService, this);
    }

    private void cancel() {
        if (_request != null) {
            _request.cancel(false);
            _request = null;
        }
    }

    public void setDefaultImageDrawable(Drawable drawable) {
        _defaultDrawable = drawable;
        if (_bitmap == null) {
            setImageDrawable(drawable);
        }
    }

    public void setDefaultImageResource(int resId) {
        setDefaultImageDrawable(getResources().getDrawable(resId));
    }

    public void setDefaultImageBitmap(Bitmap bitmap) {
        setDefaultImageDrawable(bitmap == null ? null : new android.graphics.drawable.BitmapDrawable(getResources(), bitmap));
    }

    public void setImageProcessor(ImageProcessor processor) {
        _imageProcessor = processor;
    }

    public void setOnImageViewLoadListener(OnImageViewLoadListener listener) {
        _listener = listener;
    }

    public boolean isEnableFitBottom() {
        return false;
    }

    public void setEnableFitBottom(boolean enableFitBottom) {
    }

    @Override
    public void onImageLoadingStarted(ImageLoader loader) {
        if (_listener != null) {
            _listener.onLoadingStarted(this);
        }
    }

    @Override
    public void onImageLoadingEnded(ImageLoader loader, Bitmap bitmap) {
        _request = null;
        _bitmap = bitmap;
        setImageBitmap(bitmap);
        if (_listener != null) {
            _listener.onLoadingEnded(this, bitmap);
        }
    }

    @Override
    public void onImageLoadingFailed(ImageLoader loader, Throwable exception) {
        _request = null;
        if (_listener != null) {
            _listener.onLoadingFailed(this, exception);
        }
    }
}
