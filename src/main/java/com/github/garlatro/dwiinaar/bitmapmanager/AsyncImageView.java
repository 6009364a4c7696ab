package com.github.garlatro.dwiinaar.bitmapmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/**
 * Image view showing the bitmap of a BitmapCache key; the default drawable shows until it is
 * decoded.
 */
public class AsyncImageView extends ImageView implements BitmapCache.BitmapCallback {

    private final BitmapCache.DecodeRequest _request = new BitmapCache.DecodeRequest();
    /**
     * The key being decoded, null once its drawable shows.
     */
    protected BitmapCache.BitmapKey dKey;
    /**
     * The drawable shown while nothing is decoded.
     */
    protected Drawable dDefault;
    private BitmapCache.BitmapKey _key;

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, int defaultResId) {
        super(context);
        dDefault = context.getResources().getDrawable(defaultResId);
        setImageDrawable(dDefault);
    }

    public void setImageFile(File file) {
        load(BitmapCache.keyForFile(file));
    }

    /**
     * Shows the default drawable, then the bitmap of the key once decoded.
     */
    public void load(BitmapCache.BitmapKey key) {
        if (_key != null) {
            BitmapCache.removeCallback(_key, this);
        }
        _key = key;
        dKey = key;
        if (dDefault != null) {
            setImageDrawable(dDefault);
        }
        BitmapCache.addCallback(key, this);
        _request.mCancel = false;
        BitmapCache.decode(key, _request);
    }

    /**
     * @return the drawable showing the bitmap
     */
    protected Drawable transformDrawable(Bitmap bitmap) {
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Called on the main thread once the drawable of the key shows.
     */
    public void onDrawableVisible(BitmapCache.BitmapKey key, Drawable drawable, View reason) {
    }

    @Override
    public void onBitmapLoaded(final BitmapCache.BitmapKey key, final Bitmap bitmap) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                if (!key.equals(_key)) {
                    return;
                }
                Drawable drawable = transformDrawable(bitmap);
                setImageDrawable(drawable);
                dKey = null;
                onDrawableVisible(key, drawable, AsyncImageView.this);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            post(show);
        }
    }

    @Override
    public void onBitmapEvicted(BitmapCache.BitmapKey key, boolean self, Bitmap oldBitmap, Bitmap newBitmap) {
        if (self && key.equals(_key)) {
            post(new Runnable() {
                @Override
                public void run() {
                    setImageDrawable(dDefault);
                    dKey = key;
                }
            });
        }
    }

    @Override
    public void onBitmapDecodingError(BitmapCache.BitmapKey key, Throwable error) {
        if (key.equals(_key)) {
            dKey = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (_key != null) {
            BitmapCache.removeCallback(_key, this);
        }
        // The decode of a key is shared by every view showing it, so it is cancelled only when no
        // other view waits for it.
        if (!BitmapCache.hasCallbacks(_key)) {
            _request.requestCancelDecode();
            BitmapCache.cancel(_key);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (_key != null && dKey != null) {
            load(_key);
        }
    }
}
