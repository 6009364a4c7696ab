/*
 * A FrameLayout that stacks a placeholder ImageView under a second ImageView for a bitmap from
 * BitmapCache, and registers itself as the cache's callback for one key at a time. loadImage shows
 * the placeholder, registers for the key, records the start time and asks the cache to decode.
 * Cache callbacks can arrive on any thread, so every view change runs directly on the main looper
 * or is posted to it. When the bitmap for the current key arrives it replaces the placeholder,
 * with a 250 ms cross-fade if loading took over 5 ms. Window attach and detach, including
 * temporary detach, cancel or restart loading, and onDraw asks for the decode again while no
 * bitmap is shown.
 */
package com.github.garlatro.dwiinaar.bitmapmanager;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.framework.R;

import java.io.File;
import java.net.URL;

public class AnimatedAsyncImageView extends FrameLayout implements BitmapCache.BitmapCallback {
    /**
     * One decode request is reused for every load, so its mCancel flag is cleared before each
     * decode, and cancelLoad sets it through requestCancelDecode.
     */
    protected final BitmapCache.DecodeRequest decodeRequest = new BitmapCache.DecodeRequest();
    /**
     * Key whose bitmap is shown or awaited. Callbacks for any other key are ignored. It is null
     * before the first load, after a decoding error, and briefly inside reloadImage.
     */
    protected BitmapCache.BitmapKey currentKey;
    protected ImageView defaultImageView;
    protected ImageView loadedImageView;
    /**
     * Uptime in milliseconds at the last loadImage; onBitmapLoaded compares against it to choose
     * between a fade and an instant swap.
     */
    protected long loadStartTime;

    public AnimatedAsyncImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedAsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupImageViews();
        // Attributes are read after setupImageViews because setDefaultDrawable writes into
        // defaultImageView, which must already exist.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DwiinaarAsyncImageView, defStyle, 0);
        setDefaultDrawable(ta.getDrawable(R.styleable.DwiinaarAsyncImageView_loadingDrawable));
        ta.recycle();
    }

    private void setupImageViews() {
        defaultImageView = new ImageView(getContext());
        addView(defaultImageView);
        loadedImageView = new ImageView(getContext());
        addView(loadedImageView);
        // A ViewGroup skips onDraw by default; this flag is needed so onDraw runs and can
        // re-request the decode.
        setWillNotDraw(false);
    }

    private void showDefaultImageOnUiThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showDefaultImage();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    showDefaultImage();
                }
            });
        }
    }

    private void showDefaultImage() {
        // Clearing the drawable matters: onDraw, onAttachedToWindow and the getImage* accessors
        // all treat a null drawable here as "nothing loaded".
        loadedImageView.setVisibility(GONE);
        loadedImageView.setImageDrawable(null);
        defaultImageView.setAlpha(1f);
        defaultImageView.setVisibility(VISIBLE);
    }

    public void reloadImage() {
        // currentKey is cleared before calling loadImage, because loadImage does nothing for a key
        // equal to currentKey.
        final BitmapCache.BitmapKey cur = currentKey;
        if (cur != null) {
            BitmapCache.removeCallback(cur, this);
            currentKey = null;
            loadImage(cur);
        }
    }

    public void loadImage(@NonNull final BitmapCache.BitmapKey key) {
        // Loading the same key again is a no-op, so repeated calls do not restart the decode or
        // flash the placeholder.
        if (!key.equals(currentKey)) {
            if (currentKey != null) {
                BitmapCache.removeCallback(currentKey, this);
            }
            showDefaultImageOnUiThread();
            currentKey = key;
            BitmapCache.addCallback(currentKey, this);
            loadStartTime = SystemClock.uptimeMillis();
            // Clears any cancel flag left by an earlier cancelLoad, so the shared request can
            // decode again.
            decodeRequest.mCancel = false;
            BitmapCache.decode(currentKey, decodeRequest);
        }
    }

    public void setImageURL(@NonNull URL url) {
        loadImage(BitmapCache.keyForUrl(url));
    }

    public void setImageFile(@NonNull File file) {
        loadImage(BitmapCache.keyForFile(file));
    }

    public void setImageResource(int id) {
        loadImage(BitmapCache.keyForResource(getContext(), id));
    }

    public void setDefaultDrawable(final Drawable defaultDrawable) {
        defaultImageView.setImageDrawable(defaultDrawable);
    }

    public void setDefaultDrawableRessource(@DrawableRes final int resId) {
        setDefaultDrawable(getContext().getResources().getDrawable(resId));
    }

    @Override
    public void onBitmapDecodingError(@NonNull BitmapCache.BitmapKey key, @NonNull Throwable error) {
        showDefaultImageOnUiThread();
        // With currentKey null, neither reloadImage nor onDraw retries; a new loadImage call is
        // needed.
        currentKey = null;
    }

    @Override
    public void onBitmapEvicted(@NonNull BitmapCache.BitmapKey key, boolean self, @NonNull Bitmap oldBitmap, @Nullable Bitmap newBitmap) {
        // When self is true the placeholder returns; otherwise a non-null replacement bitmap goes
        // through the normal loaded path.
        if (self) {
            showDefaultImageOnUiThread();
        } else if (newBitmap != null) {
            onBitmapLoaded(key, newBitmap);
        }
    }

    @Override
    public void onBitmapLoaded(@NonNull final BitmapCache.BitmapKey key, @NonNull final Bitmap bitmap) {
        // Drops late results: if key A was requested and then key B, a bitmap for A that arrives
        // afterwards is ignored.
        if (!key.equals(currentKey)) {
            return;
        }

        final Runnable r;

        // Example: a cache hit that reports 2 ms after loadImage swaps instantly; a network load
        // reporting after 300 ms fades in over 250 ms.
        if ((SystemClock.uptimeMillis() - loadStartTime) > 5) {
            r = new Runnable() {
                @Override
                public void run() {
                    // This runs on the main thread, so it resets both views at once and stops any
                    // earlier swap state before the new drawable is set.
                    showDefaultImageOnUiThread();
                    loadedImageView.setImageDrawable(createDrawable(bitmap));
                    // The hook receives currentKey as it is at run time, after the post, not the
                    // key the callback reported.
                    onBitmapShown(currentKey, loadedImageView.getDrawable(), loadedImageView);
                    // The loaded view starts transparent above a fully opaque placeholder, so both
                    // fades begin from a consistent state.
                    loadedImageView.setAlpha(0f);
                    defaultImageView.setAlpha(1f);
                    loadedImageView.setVisibility(VISIBLE);
                    loadedImageView.animate().alpha(1).setDuration(250).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loadedImageView.clearAnimation();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    defaultImageView.animate().alpha(0).setDuration(250).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The placeholder is hidden only when its fade-out ends, leaving the
                            // loaded view alone on screen.
                            defaultImageView.setVisibility(GONE);
                            defaultImageView.clearAnimation();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
            };
        } else {
            r = new Runnable() {
                @Override
                public void run() {
                    showDefaultImageOnUiThread();
                    loadedImageView.setImageDrawable(createDrawable(bitmap));
                    onBitmapShown(currentKey, loadedImageView.getDrawable(), loadedImageView);
                    loadedImageView.setVisibility(VISIBLE);
                    defaultImageView.setVisibility(GONE);
                }
            };
        }

        // On the main thread the swap runs at once; from a cache thread it is posted to this view.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            post(r);
        }
    }

    public void onBitmapShown(BitmapCache.BitmapKey key, Drawable drawable, View view) {
        // Subclass should override this to add animations etc...
    }

    /**
     * Subclasses can override this to wrap the bitmap in a different Drawable.
     */
    protected Drawable createDrawable(final Bitmap bitmap) {
        return new BitmapDrawable(getResources(), bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each draw without a loaded drawable asks the cache to decode the current key again.
        if (loadedImageView.getDrawable() == null) {
            final BitmapCache.BitmapKey cur = currentKey;
            if (cur != null) {
                decodeRequest.mCancel = false;
                BitmapCache.decode(cur, decodeRequest);
            }
        }
    }

    public void cancelLoad() {
        if (currentKey != null) {
            BitmapCache.removeCallback(currentKey, this);
        }
        // The decode of a key is shared by every view showing it, so it is cancelled only when no
        // other view waits for it.
        if (!BitmapCache.hasCallbacks(currentKey)) {
            BitmapCache.cancel(currentKey);
            decodeRequest.requestCancelDecode();
        }
        showDefaultImageOnUiThread();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-attaching reloads only when no bitmap is shown, so an image still on screen is kept.
        if (loadedImageView.getDrawable() == null) {
            reloadImage();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window unregisters the callback and may cancel the shared decode.
        cancelLoad();
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        cancelLoad();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        // Re-registers and decodes again for the key that was active before the temporary detach.
        reloadImage();
    }

    /**
     * Return the alpha of the image view currently shown.
     *
     * @return float between 0 and 1, 0 being fully transparent, 1 being fully opaque
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public float getImageAlpha() {
        // The loaded view is chosen whenever it holds a drawable, even mid-fade, so the alpha
        // reported can lie between 0 and 1.
        return (loadedImageView.getDrawable() != null ? loadedImageView : defaultImageView).getAlpha();
    }

    /**
     * Return the current drawable displayed by the view.
     *
     * @return the current drawable
     */
    @Nullable
    public Drawable getImageDrawable() {
        return (loadedImageView.getDrawable() != null ? loadedImageView : defaultImageView).getDrawable();
    }

    /**
     * Return the matrix applied to the rendered image.
     *
     * @return current image matrix
     */
    @Nullable
    public Matrix getImageMatrix() {
        return (loadedImageView.getDrawable() != null ? loadedImageView : defaultImageView).getImageMatrix();
    }
}
