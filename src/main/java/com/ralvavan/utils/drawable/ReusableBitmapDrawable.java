package com.ralvavan.utils.drawable;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;

/**
 * Bitmap drawable whose bitmap can be swapped in place with changeBitmap or removeBitmap. Paint,
 * gravity and tile settings live in AFBitmapState, which is shared with drawables made from
 * getConstantState until mutate copies it.
 */
public class ReusableBitmapDrawable extends Drawable {
    private static final int DEFAULT_PAINT_FLAGS = Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG;

    /**
     * These three values are only stored and returned; drawing never reads them.
     */
    private int _lastBmpHeight;
    private int _lastBmpScale;
    private int _lastBmpWidth;

    private AFBitmapState _bitmapState;

    private Bitmap mBitmap;
    private int mTargetDensity;

    private boolean mMutated;

    private int mBitmapWidth;
    private int mBitmapHeight;

    /**
     * Destination rect for drawing. It is recomputed lazily in draw whenever mApplyGravity is set.
     */
    private final Rect mDstRect = new Rect();private boolean mApplyGravity;

    /**
     * Create an empty drawable, not dealing with density.
     * @deprecated Use {@link #ReusableBitmapDrawable(android.content.res.Resources, android.graphics.Bitmap)}
     * to specify a target density.
     */
    @Deprecated
    public ReusableBitmapDrawable() {
        this._bitmapState = new AFBitmapState((Bitmap) null);
    }

    /**
     * Create an empty drawable. The resources are not used.
     */
    @Deprecated
    public ReusableBitmapDrawable(Resources res) {
        this._bitmapState = new AFBitmapState((Bitmap) null);
        // mTargetDensity has not been assigned in this constructor, so the state receives 0 here.
        this._bitmapState.mTargetDensity = this.mTargetDensity;
    }

    /**
     * Create drawable from a bitmap, not dealing with density.
     * @deprecated Use {@link #ReusableBitmapDrawable(android.content.res.Resources, android.graphics.Bitmap)}
     * to specify a target density.
     */
    @Deprecated
    public ReusableBitmapDrawable(Bitmap bitmap) {
        this(new AFBitmapState(bitmap), null);
    }

    /**
     * Create drawable from a bitmap, setting initial target density based on
     * the display metrics of the resources.
     */
    public ReusableBitmapDrawable(Resources res, Bitmap bitmap) {
        this(new AFBitmapState(bitmap), res);
        // The density taken from res is copied into the state, so drawables later made from it
        // without Resources keep the same density.
        this._bitmapState.mTargetDensity = this.mTargetDensity;
    }

    /**
     * Create a drawable by opening a given file path and decoding the bitmap.
     * @deprecated Use {@link #ReusableBitmapDrawable(android.content.res.Resources, String)}
     * to specify a target density.
     */
    @Deprecated
    public ReusableBitmapDrawable(String filepath) {
        this(new AFBitmapState(BitmapFactory.decodeFile(filepath)), null);
        if (this.mBitmap == null) {
            android.util.Log.w("BitmapDrawable", "BitmapDrawable cannot decode " + filepath);
        }
    }

    /**
     * Create a drawable by opening a given file path and decoding the bitmap.
     */
    public ReusableBitmapDrawable(Resources res, String filepath) {
        // The density is taken from res when it is given, else from the new state's
        // DENSITY_DEFAULT.
        this(new AFBitmapState(BitmapFactory.decodeFile(filepath)), res);
        this._bitmapState.mTargetDensity = this.mTargetDensity;
        if (this.mBitmap == null) {
            android.util.Log.w("BitmapDrawable", "BitmapDrawable cannot decode " + filepath);
        }
    }

    /**
     * Create a drawable by decoding a bitmap from the given input stream.
     * @deprecated Use {@link #ReusableBitmapDrawable(android.content.res.Resources, java.io.InputStream)}
     * to specify a target density.
     */
    @Deprecated
    public ReusableBitmapDrawable(java.io.InputStream is) {
        this(new AFBitmapState(BitmapFactory.decodeStream(is)), null);
        if (this.mBitmap == null) {
            android.util.Log.w("BitmapDrawable", "BitmapDrawable cannot decode " + is);
        }
    }

    /**
     * Create a drawable by decoding a bitmap from the given input stream.
     */
    public ReusableBitmapDrawable(Resources res, java.io.InputStream is) {
        this(new AFBitmapState(BitmapFactory.decodeStream(is)), res);
        this._bitmapState.mTargetDensity = this.mTargetDensity;
        if (this.mBitmap == null) {
            Log.w("BitmapDrawable", "BitmapDrawable cannot decode " + is);
        }
    }

    private ReusableBitmapDrawable(AFBitmapState state, Resources res) {
        this._bitmapState = state;
        // Without Resources the density is inherited from the state, as happens for newDrawable().
        this.mTargetDensity = (res != null ?
                res.getDisplayMetrics().densityDpi : state.mTargetDensity);
        // setBitmap also computes the intrinsic size, which depends on the density set just above.
        setBitmap(state != null ? state.mBitmap : null);
    }

    private void computeBitmapSize() {
        // Scales by target density over bitmap density: a 100 px wide bitmap at 160 dpi drawn at
        // 320 dpi gives 200.
        this.mBitmapWidth = this.mBitmap.getScaledWidth(this.mTargetDensity);
        this.mBitmapHeight = this.mBitmap.getScaledHeight(this.mTargetDensity);
    }

    /**
     * <p>Set the density scale at which this drawable will be rendered.</p>
     *
     * @param density The density scale for this bitmap or 0 to use
     *                {@link DisplayMetrics#DENSITY_DEFAULT}.
     *
     * @see #getPaint()
     * @see #getBitmap()
     * @see #setTargetDensity(android.util.DisplayMetrics)
     */
    public void setTargetDensity(int density) {
        if (this.mTargetDensity != density) {
            // A density of 0 maps to DENSITY_DEFAULT. The check above compares the raw argument,
            // so passing 0 still recomputes once if the stored value differs from 0.
            this.mTargetDensity = density == 0 ? DisplayMetrics.DENSITY_DEFAULT : density;
            if (this.mBitmap != null) {
                computeBitmapSize();
            }
            invalidateSelf();
        }
    }

    /**
     * <p>Set the density scale at which this drawable will be rendered.</p>
     *
     * @param canvas The Canvas from which the density scale must be obtained.
     *
     * @see #setTargetDensity(int)
     * @see android.graphics.Bitmap#getDensity()
     * @see android.graphics.Canvas#getDensity()
     */
    public void setTargetDensity(Canvas canvas) {
        setTargetDensity(canvas.getDensity());
    }

    /**
     * <p>Set the density scale at which this drawable will be rendered.</p>
     *
     * @param metrics The DisplayMetrics indicating the density scale for this drawable.
     *
     * @see #setTargetDensity(int)
     */
    public void setTargetDensity(DisplayMetrics metrics) {
        setTargetDensity(metrics.densityDpi);
    }

    /**
     * Return the gravity specifying how the bitmap is positioned within the
     * drawable's bounds.
     *
     * @see #setGravity(int)
     */
    public int getGravity() {
        return this._bitmapState.mGravity;
    }

    /**
     * <p>
     * Specify the gravity used to position the bitmap within the drawable's bounds.
     * </p>
     * Defaults to FILL, such that the bitmap fills the container view.
     *
     * @param gravity the gravity applied to the bitmap used as the source for
     *                this drawable's content.
     *
     * @see #getGravity()
     */
    public void setGravity(int gravity) {
        AFBitmapState state = this._bitmapState;
        if (state.mGravity != gravity) {
            state.mGravity = gravity;
            // Gravity changes only mark the destination rect stale; draw recomputes it.
            this.mApplyGravity = true;
            invalidateSelf();
        }
    }

    public int getLastBmpHeight() {
        return this._lastBmpHeight;
    }

    public int getLastBmpScale() {
        return this._lastBmpScale;
    }

    public int getLastBmpWidth() {
        return this._lastBmpWidth;
    }

    public void setLastBitmapHeight(int height) {
        this._lastBmpHeight = height;
    }

    public void setLastBitmapScale(int scale) {
        this._lastBmpScale = scale;
    }

    public void setLastBitmapWidth(int width) {
        this._lastBmpWidth = width;
    }

    public final Paint getPaint() {
        return this._bitmapState.mPaint;
    }

    public Bitmap getBitmap() {
        return this.mBitmap;
    }

    /**
     * Change the bitmap used to draw this BitmapDrawable and invalidate it
     *
     * @param bitmap The new bitmap to be tied to the BitmapDrawable
     */
    public void changeBitmap(Bitmap bitmap) {
        // The state is updated first, which also flags the shader for rebuild, because setBitmap
        // reads the bitmap back from the state. Gravity is reapplied since the new bitmap may have
        // a different size.
        this._bitmapState.setBitmap(bitmap);
        this.mApplyGravity = true;
        setBitmap(this._bitmapState != null ? this._bitmapState.mBitmap : null);
    }

    /**
     * Remove the reference to the bitmap.
     */
    public void removeBitmap() {
        this._bitmapState.setBitmap(null);
        setBitmap(null);
    }

    private void setBitmap(Bitmap bitmap) {
        // Passing the current bitmap again does not recompute the size or invalidate.
        if (bitmap != this.mBitmap) {
            this.mBitmap = bitmap;
            if (bitmap != null) {
                computeBitmapSize();
            } else {
                // A size of -1 reports no intrinsic width or height.
                this.mBitmapWidth = this.mBitmapHeight = -1;
            }
            invalidateSelf();
        }
    }

    /**
     * <p>Enables or disables anti-aliasing for this drawable.</p>
     *
     * @param aa True if the bitmap should be anti-aliased, false otherwise.
     *
     * @see #hasAntiAlias()
     * @see #getPaint()
     */
    public void setAntiAlias(boolean aa) {
        this._bitmapState.mPaint.setAntiAlias(aa);
        invalidateSelf();
    }

    /**
     * Indicates whether or not this bitmap uses anti-aliasing.
     *
     * @return True if anti-aliasing is used, false otherwise.
     *
     * @see #setAntiAlias(boolean)
     */
    public boolean hasAntiAlias() {
        return this._bitmapState.mPaint.isAntiAlias();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = this.mBitmap;
        if (bitmap != null) {
            final AFBitmapState state = this._bitmapState;
            // The shader is rebuilt only after tile modes or the bitmap change. With both modes
            // null the plain drawBitmap path is used; a single null axis falls back to CLAMP.
            if (state.mRebuildShader) {
                Shader.TileMode tmx = state.mTileModeX;
                Shader.TileMode tmy = state.mTileModeY;

                if (tmx == null && tmy == null) {
                    state.mPaint.setShader(null);
                } else {
                    tmx = (tmx == null) ? Shader.TileMode.CLAMP : tmx;
                    tmy = (tmy == null) ? Shader.TileMode.CLAMP : tmy;
                    state.mPaint.setShader(new BitmapShader(bitmap, tmx, tmy));
                }
                state.mRebuildShader = false;
                // After a rebuild the destination rect is reset to the full bounds.
                copyBounds(this.mDstRect);
            }

            Shader shader = state.mPaint.getShader();
            if (shader == null) {
                // Gravity positioning applies only without a shader; a tiled shader always covers
                // the whole bounds.
                if (this.mApplyGravity) {
                    applyGravity(state.mGravity, mBitmapWidth, mBitmapHeight,
                            getBounds(), this.mDstRect);
                    this.mApplyGravity = false;
                }
                canvas.drawBitmap(bitmap, null, this.mDstRect, state.mPaint);
            } else {
                if (this.mApplyGravity) {
                    copyBounds(this.mDstRect);
                    this.mApplyGravity = false;
                }
                canvas.drawRect(this.mDstRect, state.mPaint);
            }
        }
    }

    public void applyGravity(int gravity, int bmpWidth, int bmpHeight, Rect containerRect,
                             Rect outRect) {
        // Gravity.apply writes the placed rect into outRect; containerRect is left unchanged.
        Gravity.apply(gravity, bmpWidth, bmpHeight, containerRect, outRect);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // A bounds change forces the destination rect to be recomputed at the next draw.
        this.mApplyGravity = true;
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | this._bitmapState.mChangingConfigurations;
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != this._bitmapState.mPaint.getAlpha()) {
            this._bitmapState.mPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this._bitmapState.mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public void setDither(boolean dither) {
        this._bitmapState.mPaint.setDither(dither);
        invalidateSelf();
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        this._bitmapState.mPaint.setFilterBitmap(filter);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return this.mBitmapWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return this.mBitmapHeight;
    }

    @Override
    public int getOpacity() {
        // Any gravity other than FILL can leave parts of the bounds undrawn, so the result is
        // reported as translucent.
        if (this._bitmapState.mGravity != Gravity.FILL) {
            return PixelFormat.TRANSLUCENT;
        }

        Bitmap bm = this.mBitmap;
        // Only a present bitmap without alpha, drawn at full paint alpha 255, is opaque.
        return (bm == null || bm.hasAlpha() || this._bitmapState.mPaint.getAlpha() < 255) ?
                PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
    }

    /**
     * <p>Indicates whether to use the MipMap Bitmap quality if available.</p>
     *
     * @param bTrue True to enable MipMap quality on the bitmap.
     *
     * @see #hasMipMap()
     */
    @SuppressLint("NewApi")
    public void setMipMap(boolean bTrue) {
        Bitmap bitmap = this._bitmapState.mBitmap;
        if (bitmap != null) {
            // The flag is set on the Bitmap itself, so it affects every holder of that bitmap.
            // With no bitmap nothing happens.
            bitmap.setHasMipMap(bTrue);
            invalidateSelf();
        }
    }

    /**
     * Indicates whether or not this bitmap uses mipmap.
     *
     * @return True if mipmap is used, false otherwise.
     *
     * @see #setMipMap(boolean)
     */
    public boolean hasMipMap() {
        Bitmap bitmap = this._bitmapState.mBitmap;
        boolean hasMipMap =
                (bitmap != null)
                        && bitmap.hasMipMap();
        return hasMipMap;

    }

    @Override
    public final ConstantState getConstantState() {
        // Configuration flags are refreshed before the state is handed out. Receivers share this
        // same instance, including its Paint.
        this._bitmapState.mChangingConfigurations = getChangingConfigurations();
        return this._bitmapState;
    }

    @Override
    public Drawable mutate() {
        // The copy is made once. Afterwards paint, gravity and tile changes no longer reach other
        // drawables, though the Bitmap object is still shared.
        if (!this.mMutated && super.mutate() == this) {
            this._bitmapState = new AFBitmapState(this._bitmapState);
            this.mMutated = true;
        }
        return this;
    }

    /**
     * Sets the tile mode for the horizontal axis. The tile mode is enabled if
     * the sizes of the drawable are larger than the original bitmap.
     *
     * @param xmod Paint.TileMode. CLAMP, REPEAT or MIRROR.
     *
     * @see #setTileModeXY(android.graphics.Shader.TileMode, Shader.TileMode)
     * @see #setTileModeY(android.graphics.Shader.TileMode)
     */
    public void setTileModeX(Shader.TileMode xmod) {
        setTileModeXY(xmod, this._bitmapState.mTileModeY);
    }

    /**
     * Sets the tile mode for the vertical axis. The tile mode is enabled if
     * the sizes of the drawable are larger than the original bitmap.
     *
     * @param ymod Paint.TileMode. CLAMP, REPEAT or MIRROR.
     *
     * @see #setTileModeXY(android.graphics.Shader.TileMode, Shader.TileMode)
     * @see #setTileModeX(android.graphics.Shader.TileMode)
     */
    public final void setTileModeY(Shader.TileMode ymod) {
        setTileModeXY(this._bitmapState.mTileModeX, ymod);
    }

    /**
     * Sets the tile mode for both horizontal and vertical axis. The tile
     * mode is enabled if the sizes of the drawable are larger than the
     * original bitmap.
     *
     * @param xmod Paint.TileMode. CLAMP, REPEAT or MIRROR.
     * @param ymod Paint.TileMode. CLAMP, REPEAT or MIRROR.
     *
     * @see #setTileModeX(android.graphics.Shader.TileMode)
     * @see #setTileModeY(android.graphics.Shader.TileMode)
     */
    public void setTileModeXY(Shader.TileMode xmod, Shader.TileMode ymod) {
        AFBitmapState state = this._bitmapState;
        if (state.mTileModeX != xmod || state.mTileModeY != ymod) {
            state.mTileModeX = xmod;
            state.mTileModeY = ymod;
            state.mRebuildShader = true;
            invalidateSelf();
        }
    }

    /**
     * @return the TileMode for the X axis
     */
    public Shader.TileMode getTileModeX() {
        return this._bitmapState.mTileModeX;
    }

    /**
     * @return the TileMode for the Y axis
     */
    public Shader.TileMode getTileModeY() {
        return this._bitmapState.mTileModeY;
    }

    final static class AFBitmapState extends ConstantState {
        Bitmap mBitmap;
        int mChangingConfigurations;
        int mGravity = Gravity.FILL;
        Paint mPaint = new Paint(DEFAULT_PAINT_FLAGS);
        boolean mRebuildShader;
        Shader.TileMode mTileModeX = null;
        Shader.TileMode mTileModeY = null;
        int mTargetDensity = DisplayMetrics.DENSITY_DEFAULT;

        AFBitmapState(Bitmap bitmap) {
            this.mBitmap = bitmap;
        }

        AFBitmapState(AFBitmapState bitmapState) {
            this(bitmapState.mBitmap);
            this.mChangingConfigurations = bitmapState.mChangingConfigurations;
            this.mGravity = bitmapState.mGravity;
            this.mTileModeX = bitmapState.mTileModeX;
            this.mTileModeY = bitmapState.mTileModeY;
            this.mTargetDensity = bitmapState.mTargetDensity;
            // A separate Paint keeps alpha, filter and shader changes from reaching the original
            // state.
            this.mPaint = new Paint(bitmapState.mPaint);
            this.mRebuildShader = bitmapState.mRebuildShader;
        }

        public void setBitmap(Bitmap newBm) {
            this.mBitmap = newBm;
            // Any existing BitmapShader wraps the previous bitmap, so a new one must be built at
            // the next draw.
            this.mRebuildShader = true;
        }

        @Override
        public Drawable newDrawable() {
            // The new drawable uses this state object directly, so settings stay shared until
            // mutate.
            return new ReusableBitmapDrawable(this, null);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new ReusableBitmapDrawable(this, res);
        }

        @Override
        public int getChangingConfigurations() {
            return this.mChangingConfigurations;
        }
    }
}
