/*
 * Plays a list of image files as a frame-by-frame animation through an AnimatedImageDrawable, and
 * lets the user scrub or fling through the frames with one-finger gestures. Each path has a
 * ReusableBitmapDrawable frame. Only a small window of frames around the selected one keeps a
 * decoded bitmap; frames that leave the window hand their bitmap to BitmapCache or
 * ReusedBitmapCache so later decodes can reuse it. Setup is a two-step handshake: whichever of
 * initializeComponent and setBitmapResolution runs second loads the first bitmaps. Touch distance
 * is turned into frame indexes through getStep; a fling runs an AnimationMultiple tween whose
 * values come back as frame changes, and a ScrollBarDrawable tracks the position.
 */
package com.ralvavan.utils.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ralvavan.easing.Easing;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.cache.ReusedBitmapCache;
import com.ralvavan.utils.drawable.AnimatedImageDrawable;
import com.ralvavan.utils.drawable.ReusableBitmapDrawable;
import com.ralvavan.utils.drawable.ScrollBarDrawable;
import com.ralvavan.utils.io.StaticBufferedInputStream;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Acts as the listener for three sources: fling tween updates from AnimationMultiple, frame
 * selection from the animated drawable, and touch gestures from the GestureDetector.
 */
public class AnimatedImageView extends ImageView implements AnimationMultiple.AnimationMultipleListener,
        AnimatedImageDrawable.AnimatedDrawableListener, GestureDetector.OnGestureListener {

    /**
     * Called from onDrawableSelected each time the selected frame is the last path in the list.
     */
    public interface AnimationLoopListener {
        public void onAnimationLoopFinished();
    }

    /**
     * The GestureDetector is built inside a task posted to this handler, so it does not exist
     * until that task has run.
     */
    private final static Handler sHandler = SafeHandler.getInstance().createHandler();

    /**
     * With DIRECTION_NONE, onDown, onScroll and onFling all return false, so no gesture moves the
     * frames.
     */
    public static final int DIRECTION_NONE = -7;
    public static final int DIRECTION_VERTICAL = 1;
    public static final int DIRECTION_HORIZONTAL = 0;

    /**
     * Shared by every instance and passed as inTempStorage to each decode in this class.
     */
    public static byte[] sTempStorage = new byte[16384];

    /**
     * Index i here matches drawable i in _drawables and frame i in _animatedDrawable.
     */
    private List<String> _filePaths;
    private AnimatedImageDrawable _animatedDrawable;
    private List<ReusableBitmapDrawable> _drawables;
    private AnimationMultiple _animationMultiple;
    /**
     * Timeline frame rate in seconds(i.e. 0.10s, or 10 frames per second)
     */
    private float _animationFrameRate;
    /**
     * Stays ARGB_8888 until initializeComponent replaces it with the result of
     * configBestBitmapFormat.
     */
    private Bitmap.Config _bestBitmapConfig;

    private boolean _isLoop;

    private AnimationLoopListener _animationLoopListener;

    private GestureDetector _gestureDetector;

    /**
     * Resolution to load for bitmap(define the size of scaling)
     */
    private Point _bitmapResolution = new Point(200, 200);
    /**
     * Anchor on the active axis: set on touch down, moved in onScroll each time at least one step
     * has been crossed, and zeroed on touch up.
     */
    private float _downCoord;
    private int _direction = DIRECTION_NONE;
    private ScrollBarDrawable _scrollBar;
    /**
     * Caps a fling at this many passes over the whole list, measured in step pixels.
     */
    private float _maxFlingLoop = 5f;

    /**
     * min size for one step of scroll size in dips(2*step insert 1 extra
     * image)
     */
    private float _scrollStepSize;
    /**
     * While false, onTouchEvent returns false without handling the event.
     */
    private boolean _shouldManageEvent = false;
    private boolean _atFirstImage = true;
    private boolean _atLastImage = false;
    private Drawable.Callback _scrollbarCallback;

    public AnimatedImageView(Context context) {
        super(context);
        _filePaths = new ArrayList<>();
        buildComponent();
    }

    public AnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _filePaths = new ArrayList<>();
        buildComponent();
    }

    public AnimatedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _filePaths = new ArrayList<>();
        buildComponent();
    }

    /**
     * Keeps the given list itself, so later changes the caller makes to it show up in this view.
     */
    public AnimatedImageView(Context context, List<String> list) {
        super(context);
        _filePaths = list;
        buildComponent();
    }

    /**
     * Compute bitmap scaling and adjust resolution
     *
     * @param wBmp width of bitmap
     * @param hBmp height of bitmap
     */
    private void adjustBitmapRsolution(final int wBmp, final int hBmp) {

        // The raw size is stored first and is only scaled down when the view already has a width;
        // before layout it stays at full image size.
        _bitmapResolution.x = wBmp;
        _bitmapResolution.y = hBmp;

        if (getWidth() != 0) {
            adjustImgSize();
        }
    }

    /**
     * Compute bitmap scaling and adjust resolution
     */
    private void adjustImgSize() {
        // Shrinks only: if the image fits inside the view on both axes, scale stays 1. For
        // example, a 1080x720 view and a 2000x1000 image give view ratio 1.5 and image ratio 2, so
        // the else branch runs; 0.667 >= 0.5 gives scale 1080/2000 = 0.54 and a result of
        // 1080x540. A 720x1080 view and a 1000x2000 image take the first branch with scale
        // 1080/2000 = 0.54, giving 540x1080.
        float scale = 1;

        if (_bitmapResolution.x > getWidth() || _bitmapResolution.y > getHeight()) {
            final float viewRatio = getWidth() * 1.0f / getHeight() * 1.0f;
            final float imageRatio = _bitmapResolution.x * 1.0f / _bitmapResolution.y * 1.0f;

            // Compute space ratio
            if (viewRatio > imageRatio) {
                // if ratio of viewport is superior to ratio of image, ratio is
                // compute through the height
                scale = getHeight() * 1.0f / _bitmapResolution.y;
            } else {
                // Image is full view and ratio is compute through the width
                final float viewRatio2 = getHeight() * 1.0f / getWidth() * 1.0f;
                final float imageRatio2 = _bitmapResolution.y * 1.0f / _bitmapResolution.x * 1.0f;

                if (viewRatio2 >= imageRatio2) {
                    scale = getWidth() * 1.0f / _bitmapResolution.x;
                }
            }
        }
        // scale in the good ratio
        _bitmapResolution.x = (int) (_bitmapResolution.x * scale);
        _bitmapResolution.y = (int) (_bitmapResolution.y * scale);
    }

    /**
     * In loop mode the index wraps, so with 10 paths -1 becomes 9 and 12 becomes 2; only
     * _atFirstImage is cleared. Otherwise the index is clamped to 0..size-1 and both edge flags
     * are updated. A null list returns 0 and leaves the flags alone.
     */
    private int applyLimit(int index) {
        if (_filePaths == null) {
            return 0;
        }
        if (isLoop()) {
            index = positiveModulo(index, _filePaths.size());
            _atFirstImage = false;
        } else {
            if (index <= 0) {
                index = 0;
                _atFirstImage = true;
                _atLastImage = false;
            } else if (index >= _filePaths.size() - 1) {
                index = _filePaths.size() - 1;
                _atLastImage = true;
                _atFirstImage = false;
            } else {
                _atFirstImage = false;
                _atLastImage = false;
            }
        }
        return index;
    }

    /**
     * compute scaling of bitmap
     */
    private void computeImgSize() {
        // Uses the middle image as the reference size, so 10 paths measure index 5. With an empty
        // list, getBitmapSize returns null and nothing changes.
        computeImgSize(Math.max(_filePaths.size() / 2, 0));
    }

    /**
     * compute scaling of bitmap
     *
     * @param index index of the image to use
     */
    private void computeImgSize(int index) {
        Point pt = getBitmapSize(index);
        if (pt != null) {
            adjustBitmapRsolution(pt.x, pt.y);
        }
    }

    /**
     * Compute the best bitmap format (bits per pixel) for the window format
     */
    private Bitmap.Config configBestBitmapFormat() {
        // Assumes the context is an Activity. For window format -1 or any value of 4 and up, a
        // lower-depth config is chosen: ARGB_4444 if any path ends in "png", otherwise RGB_565.
        // Every other format keeps ARGB_8888.
        int windowFormat = ((Activity) getContext()).getWindow().getAttributes().format;
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        if (windowFormat == -1 || windowFormat >= 4) {
            if (needTransparency()) {
                config = Bitmap.Config.ARGB_4444;
            } else {
                config = Bitmap.Config.RGB_565;
            }
        }
        return config;
    }

    private int getIndexForDistance(final float distance) {
        // Rounds to the nearest step for positive distances: with a 20 px step, 50 px gives 2.5 +
        // 0.5 = 3. The int cast truncates toward zero, so -50 px gives -2.5 + 0.5 = -2. The result
        // then goes through applyLimit.
        return applyLimit((int) ((distance / getStep()) + 0.5));
    }

    /**
     * Init size for scrollbar
     */
    private void initScrollBars() {
        // after size changed
        if (getWidth() != 0) {
            // Runs only once the view has a width. The thumb takes one path's share of the axis,
            // so a 1000 px wide view with 8 paths gives a 125 px thumb.
            _scrollBar.setMaxRight(getWidth());
            _scrollBar.setMaxBottom(getHeight());
            int count;
            if (_filePaths != null) {
                count = _filePaths.size();
            } else {
                count = 0;
            }
            float size = (_scrollBar.isVertical() ? getHeight() : getWidth()) * 1f / count;
            _scrollBar.setSize((int) (size + 0.5f));
        }
    }

    /**
     * Only frames 0 and 1 are decoded here, using the cache key "Animated" + path;
     * onDrawableSelected loads the rest as frames are selected. After that, playback is restarted
     * from frame 0 if start() was called before the handshake finished; otherwise the drawable is
     * parked, stopped, on frame 0.
     */
    private void initializeBitmaps() {
        // Load the 2 first bitmap and define gravity
        for (int i = 0; i < 2 && i < _filePaths.size(); i++) {
            _drawables.get(i).changeBitmap(
                    decodeBitmap("Animated" + _filePaths.get(i), _filePaths.get(i), getBitmapResolution(),
                            _drawables.get(i)));
            _drawables.get(i).setGravity(Gravity.CENTER);
            setSelected(true);
        }

        // Connect the animated drawable with animated listener callback
        _animatedDrawable.setAnimatedDrawableListener(this);
        setImageDrawable(_animatedDrawable);

        if (_isStartBeforeOnsizeChange) {
            reset();
            start();
        } else {
            // put on the first image
            _animatedDrawable.stop();
            _animatedDrawable.selectDrawable(0);
        }
    }

    /**
     * Stops at the first path that ends in "png". The suffix match is case-sensitive, so "PNG"
     * does not count.
     */
    private boolean needTransparency() {
        boolean needTransp = false;
        for (int i = 0; !needTransp && i < _filePaths.size(); i++) {
            if (_filePaths.get(i).endsWith("png")) {
                needTransp = true;
            }
        }
        return needTransp;
    }

    /**
     * Reset the coordinate recorded on touch down
     *
     * @return <code>true</code> if event is intercepted otherwise
     * <code>false</code>
     */
    private boolean onUp() {
        // Returns true so an ACTION_UP always counts as handled in onTouchEvent.
        _downCoord = 0;
        return true;
    }

    /**
     * Decodes in two passes over two separate streams. The first pass reads only the bounds. The
     * second decodes with the sample size that BitmapUtils.getScale derives from those bounds and
     * lastBitmapRez. When resetBitmap is true, a ReusedBitmapCache entry matching the path and the
     * full-size bounds becomes the decode target. On success, the size and scale are stored on the
     * drawable, and decodeBitmap reads them later to find a reuse candidate and sample size.
     */
    @SuppressLint("NewApi")
    private Bitmap openBitmap(boolean resetBitmap, String key, String bitmapName, Point lastBitmapRez,
                              ReusableBitmapDrawable bitmapDrawable) throws FileNotFoundException {

        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = false;
        op.inTempStorage = sTempStorage;
        op.inPreferredConfig = _bestBitmapConfig;

        BitmapFactory.Options justBoundOp = new BitmapFactory.Options();
        justBoundOp.inJustDecodeBounds = true;
        justBoundOp.inTempStorage = sTempStorage;
        justBoundOp.inPreferredConfig = _bestBitmapConfig;

        StaticBufferedInputStream stream = null;

        stream = new StaticBufferedInputStream(new FileInputStream(bitmapName));

        // Fills only outWidth and outHeight; no pixels are allocated.
        BitmapFactory.decodeStream(stream, null, justBoundOp);

        // decodeBitmap calls this with false on its retry after an IllegalArgumentException, which
        // BitmapFactory throws when the inBitmap target cannot be reused for the decode.
        if (resetBitmap) {
            Bitmap reusedBitmap = null;

            // Is mutable free bitmap available ?

            reusedBitmap = ReusedBitmapCache.getInstance().remove(bitmapName, justBoundOp.outWidth,
                    justBoundOp.outHeight);

            if (reusedBitmap != null) {
                op.inMutable = true;
                op.inBitmap = reusedBitmap;
            }
        }

        int scale = BitmapUtils.getScale(justBoundOp, lastBitmapRez);
        op.inSampleSize = scale;
        IOUtils.closeQuietly(stream);

        // A fresh stream is needed because the bounds pass has already consumed the first one.
        stream = new StaticBufferedInputStream(new FileInputStream(bitmapName));
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(stream, null, op);
        } finally {
            IOUtils.closeQuietly(stream);
        }

        if (bitmap != null) {
            bitmapDrawable.setLastBitmapHeight(bitmap.getHeight());
            bitmapDrawable.setLastBitmapWidth(bitmap.getWidth());
            bitmapDrawable.setLastBitmapScale(scale);
        }

        return bitmap;
    }

    /**
     * Java's % keeps the sign of the dividend, so -1 % 10 is -1, and adding the divisor makes it
     * 9. A divisor of zero throws ArithmeticException.
     */
    private static int positiveModulo(int number, int divisor) {
        int mod = number % divisor;
        if (mod < 0)
            mod += divisor;
        return mod;
    }

    /**
     * Reset the animated drawable on the first frame
     */
    private void reset() {
        // stop() halts both the timeline and any fling before the jump to frame 0.
        stop();
        setFrameIndex(0);
    }

    /**
     * Set when a fling interrupts a playing timeline; onAnimationMultipleEnded then restarts the
     * timeline and clears the flag.
     */
    private boolean _isStopedForGesture = false;

    /**
     * Tweens in pixel units rather than frames, from the current frame's pixel position over 3000
     * ms with cubic ease-out; onAnimationMultipleChanged maps each value back to a frame. For
     * example, a 20 px step at frame 4 starts at 80, and a distance of -300 ends at -220, which is
     * frame -11 before clamping or wrapping.
     */
    private void startAnimationFling(final int distance) {
        if (_animationMultiple != null && _animationMultiple.isAnimationRunning()) {
            _animationMultiple.stopAnimation();
        }

        if (isRunning()) {
            stop();
            _isStopedForGesture = true;
        }
        final int currentFrame = (int) (getStep() * _animatedDrawable.getCurrentFrame());
        _animationMultiple.setAnimationEasing(Easing.CUBIC_OUT);
        _animationMultiple.startAnimation(currentFrame, currentFrame + distance, 3000);
    }

    /**
     * Adds the drawable to _drawables but not as a frame of _animatedDrawable. initializeComponent
     * replaces _drawables with a fresh list, so drawables added here before it runs are dropped.
     */
    public void addFilePaths(String filePath) {
        _filePaths.add(filePath);
        _drawables.add(new ReusableBitmapDrawable(getContext().getResources(), (Bitmap) null));
    }

    /**
     * Called by every constructor. It sets horizontal direction and ARGB_8888 as defaults and
     * creates the tween, the animated drawable and the scrollbar.
     */
    public void buildComponent() {
        _direction = DIRECTION_HORIZONTAL;

        _animationMultiple = new AnimationMultiple();
        _animationMultiple.addAnimationMultipleListener(this);
        _animatedDrawable = new AnimatedImageDrawable();
        _drawables = new ArrayList<>();
        _bestBitmapConfig = Bitmap.Config.ARGB_8888;

        sHandler.post(new Runnable() {

            @Override
            public void run() {
                _gestureDetector = new GestureDetector(getContext(), AnimatedImageView.this);
            }
        });

        // Manage the call when the animStyle change
        _scrollbarCallback = new Drawable.Callback() {

            @Override
            public void invalidateDrawable(Drawable who) {
                // Mirrors onDraw: the view redraws for scrollbar changes only when the scrollbar
                // is actually drawn, that is, when its draw style is nonzero.
                if (_scrollBar.getDrawStyle() != 0) {
                    invalidate();
                }
            }

            // Scheduled scrollbar callbacks are ignored; the scrollbar reaches the view only
            // through invalidateDrawable.
            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
            }
        };

        _scrollBar = new ScrollBarDrawable(getContext(), false);
        _scrollBar.setCallback(_scrollbarCallback);
    }

    /**
     * Replaces the animated drawable with a new one and splits the total duration evenly over the
     * frames. With integer division, 3000 ms over 12 frames gives 250 ms each, and 1000 ms over 3
     * gives 333 ms. With no drawables, no frames are added. Frame position and running state of
     * the old drawable are not carried over.
     */
    public void changeDuration(long duration) {

        _animatedDrawable = new AnimatedImageDrawable();
        _animatedDrawable.setOneShot(!isLoop());

        for (Drawable item : _drawables) {
            _animatedDrawable.addFrame(item, (int) (duration / _drawables.size()));
        }

        // Connect the animated drawable with animated listener callback
        _animatedDrawable.setAnimatedDrawableListener(this);
        setImageDrawable(_animatedDrawable);
    }

    /**
     * Checks BitmapCache by key first and takes the entry out. An immutable, unrecycled hit is
     * returned as is. A miss, a recycled bitmap or a mutable one leads to a decode: into a
     * ReusedBitmapCache bitmap matching the drawable's last size and scale if one exists,
     * otherwise through openBitmap with reuse, and then without reuse if that throws
     * IllegalArgumentException. Failures are only printed, so the result can be null.
     */
    @SuppressLint("NewApi")
    public Bitmap decodeBitmap(String key, String bitmapName, Point lastBitmapRez,
                               ReusableBitmapDrawable bitmapDrawable) {
        Bitmap bitmap = BitmapCache.getInstance(getContext()).remove(key);
        boolean resetBitmap = bitmap == null || bitmap.isRecycled() || bitmap.isMutable();

        if (resetBitmap) {
            bitmap = ReusedBitmapCache.getInstance().remove(bitmapName, bitmapDrawable.getLastBmpWidth(),
                    bitmapDrawable.getLastBmpHeight());

            if (bitmap != null) {
                StaticBufferedInputStream stream = null;

                try {
                    stream = new StaticBufferedInputStream(new FileInputStream(bitmapName));

                    BitmapFactory.Options op = new BitmapFactory.Options();
                    op.inJustDecodeBounds = false;
                    op.inPreferredConfig = _bestBitmapConfig;
                    op.inMutable = true;
                    op.inBitmap = bitmap;
                    op.inTempStorage = sTempStorage;
                    op.inSampleSize = bitmapDrawable.getLastBmpScale();

                    bitmap = BitmapFactory.decodeStream(stream, null, op);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(stream);
                }
            } else {
                try {
                    try {
                        bitmap = openBitmap(true, key, bitmapName, lastBitmapRez, bitmapDrawable);
                    } catch (IllegalArgumentException e) {
                        try {
                            bitmap = openBitmap(false, key, bitmapName, lastBitmapRez, bitmapDrawable);

                        } catch (IllegalArgumentException e2) {
                            e2.printStackTrace();

                        }
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

        }
        return bitmap;
    }

    /**
     * Drops each drawable's bitmap without handing it to either cache. It indexes _drawables by
     * the size of _filePaths.
     */
    public void freeMemory() {
        for (int i = 0; i < _filePaths.size(); i++) {
            _drawables.get(i).removeBitmap();
        }
    }

    public float getAnimationFrameRate() {
        return _animationFrameRate;
    }

    /**
     * Returns the live Point, so changing its fields affects later decodes.
     */
    public Point getBitmapResolution() {
        return _bitmapResolution;
    }

    /**
     * get bitmap size of a specific image into list
     *
     * @param which the index, in _filePaths, of the image to decode
     * @return null if the index is out of the list
     */
    public Point getBitmapSize(int which) {
        // Reads the bounds only, so the file's pixels are never decoded here.
        if (_filePaths.size() > 0 && which < _filePaths.size()) {
            BitmapFactory.Options justBoundOp = new BitmapFactory.Options();
            justBoundOp.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(_filePaths.get(which), justBoundOp);
            return new Point(justBoundOp.outWidth, justBoundOp.outHeight);
        }
        return null;
    }

    public int getCurrentFrame() {
        return _animatedDrawable.getCurrentFrame();
    }

    public List<String> getFilePaths() {
        return _filePaths;
    }

    public int getFrameCount() {
        return _animatedDrawable.getNumberOfFrames();
    }

    public float getMaxFlingLoop() {
        return _maxFlingLoop;
    }

    /**
     * @return value of scrollStepSize in dips
     */
    public float getScrollStepSize() {
        return _scrollStepSize;
    }

    /**
     * The dip value is truncated to an int before conversion, so 2.7 dips becomes 2 dips.
     */
    public float getStep() {
        return Pixels.convertDipsToPixels((int) getScrollStepSize());
    }

    /**
     * Process of initialization
     */
    public void initializeComponent() {
        // compute image size in real rezolution
        computeImgSize();
        // Compute the best format for bitmap decoding
        _bestBitmapConfig = configBestBitmapFormat();

        // Builds one centered, empty frame per path and appends it to the current animated
        // drawable; each frame lasts frame rate × 1000 ms, so 0.1 s gives 100 ms.
        _drawables = new ArrayList<>();
        for (int i = 0; i < _filePaths.size(); i++) {
            ReusableBitmapDrawable drawable = new ReusableBitmapDrawable(getContext().getResources(), (Bitmap) null);
            drawable.setGravity(Gravity.CENTER);
            _drawables.add(drawable);

            _animatedDrawable.addFrame(drawable, (int) (getAnimationFrameRate() * 1000));
        }
        // The first half of the handshake with setBitmapResolution; bitmaps load only once both
        // sides have run.
        _initDrawablesCalled = true;

        if (_onSizeChangedCalled) {
            initializeBitmaps();
        }
    }

    public boolean isAtFirstImage() {
        return _atFirstImage;
    }

    public boolean isAtLastImage() {
        return _atLastImage;
    }

    public boolean isLoop() {
        return _isLoop;
    }

    /**
     * @return <code>true</code> if the timeline or a fling animation is running
     */
    public boolean isRunning() {
        return _animatedDrawable.isRunning() || _animationMultiple.isAnimationRunning();
    }

    public boolean isShouldManageEvent() {
        return _shouldManageEvent;
    }

    @Override
    public void onAnimationFinished() {
        // Restores the one-shot setting from the loop flag, undoing the one-shot that startOneLoop
        // forced.
        _animatedDrawable.setOneShot(!_isLoop);
    }

    @Override
    public void onAnimationMultipleChanged(Object source, float[] value) {
        // value[0] is the tweened pixel position from startAnimationFling.
        final int index = getIndexForDistance(value[0]);
        if (index != _animatedDrawable.getCurrentFrame()) {
            setFrameIndex(index);
        }
    }

    @Override
    public void onAnimationMultipleEnded(Object source) {
        // The timeline resumes only if the fling was the thing that stopped it.
        if (_isStopedForGesture) {
            start();
            _isStopedForGesture = false;
        }
    }

    @Override
    public void onAnimationMultipleStarted(Object source) {

    }

    @Override
    public void onAnimationMultipleStopped(Object source) {
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Any playback stops on touch down so the finger takes over. The return value is OR'd into
        // onTouchEvent's result and is true whenever a direction is set.
        if (isRunning()) {
            stop();
        }
        boolean i = false;
        if (_direction != DIRECTION_NONE) {
            i = true;
            _downCoord = (_direction == DIRECTION_HORIZONTAL) ? e.getX() : e.getY();
        }
        return i;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The scrollbar is drawn over the image only when its draw style is nonzero.
        if (_scrollBar.getDrawStyle() != 0) {
            _scrollBar.draw(canvas);
        }
    }

    @Override
    public void onDrawableSelected(int position) {
        try {
            for (int i = 0; i < _filePaths.size(); i++) {
                ReusableBitmapDrawable bitmapDrawable = _drawables.get(i);

                // Manage the memory for bitmap (keep prev and next drawables)
                if ((i >= position - 1 && i <= position + 3)
                        || (isLoop() && position == 0 && i == _filePaths.size() - 1)) {
                    if (bitmapDrawable.getBitmap() == null) {
                        bitmapDrawable.changeBitmap(decodeBitmap("Animated" + _filePaths.get(i),
                                _filePaths.get(i), getBitmapResolution(), bitmapDrawable));
                        setSelected(true);
                    }
                } else if (bitmapDrawable.getBitmap() != null) {
                    // An evicted bitmap goes into BitmapCache, under "Animated" + path + index,
                    // while that cache is not near its limit; otherwise it goes to
                    // ReusedBitmapCache to serve as a decode target. Either way, the drawable then
                    // lets go of it.
                    if (!BitmapCache.getInstance(getContext()).isNearLimit()) {
                        BitmapCache.getInstance(getContext()).isNearLimit(
                                (int) (BitmapCache.getInstance(getContext()).getLimit() * 0.7));
                        BitmapCache.getInstance(getContext()).put("Animated" + _filePaths.get(i) + i,
                                bitmapDrawable.getBitmap());
                    } else {
                        ReusedBitmapCache.getInstance().add(_filePaths.get(i), bitmapDrawable.getBitmap());
                    }

                    bitmapDrawable.removeBitmap();
                }
            }

            if (position == _filePaths.size() - 1 && _animationLoopListener != null) {
                _animationLoopListener.onAnimationLoopFinished();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (_direction == DIRECTION_NONE) {
            return false;
        }

        // Treats the velocity magnitude on the active axis as a pixel distance, capped at step ×
        // path count × _maxFlingLoop. With a 20 px step, 10 paths and 5 loops, the cap is 1000 px.
        // A negative velocity, a swipe left or up, advances: -1500 px/s becomes +1000 px, which is
        // 50 frames.
        final float maxDistance = getStep() * _filePaths.size() * _maxFlingLoop;
        float distance = Math.min(Math.abs((_direction == DIRECTION_HORIZONTAL) ? velocityX : velocityY), maxDistance);
        int i = (_direction == DIRECTION_HORIZONTAL) ? (int) distance * (velocityX < 0 ? 1 : -1)
                : (int) distance * (velocityY < 0 ? 1 : -1);

        startAnimationFling(i);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        //If an animation is currently running, stop it
        if (_animationMultiple != null && _animationMultiple.isAnimationRunning()) {
            _animationMultiple.stopAnimation();
        }

        if (_direction == DIRECTION_NONE) {
            return false;
        }

        // The frame changes only after the finger has moved more than one step from the anchor.
        // Whole steps are then added and the anchor jumps to the finger. With a 20 px step, 45 px
        // adds 2 frames and the leftover 5 px is dropped.
        float distance = _direction == DIRECTION_HORIZONTAL ? _downCoord - e2.getX() : _downCoord - e2.getY();

        final float step = getStep();

        int j = _animatedDrawable.getCurrentFrame();

        if (distance > step || distance < -step) {
            j = (int) (j + (int) distance / step);
            _downCoord = (_direction == DIRECTION_HORIZONTAL) ? e2.getX() : e2.getY();
        }

        // In loop mode j may run past either end; setFrameIndex wraps or clamps it.
        setFrameIndex(j);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the scrollbar is resized; bitmaps and the bitmap resolution are not recomputed.
        initScrollBars();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!_shouldManageEvent) {
            return false;
        }

        boolean intercept = false;
        // If there is more than one pointer, we don't intercept the event
        if (event.getPointerCount() == 1) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                intercept = onUp();
            }

            // Detect all the standard event
            intercept |= _gestureDetector.onTouchEvent(event);
        }

        if (super.onTouchEvent(event) || intercept) {
            return true;
        } else {
            return false;
        }
    }

    public void selectFrame(int frameIndex) {
        // Goes straight to the drawable, skipping applyLimit, the edge flags and the scrollbar
        // update.
        _animatedDrawable.selectDrawable(frameIndex);
    }

    public void setAnimationFrameRate(float frameRate) {
        _animationFrameRate = frameRate;
    }

    /**
     * Handshake flags. _initDrawablesCalled is set by initializeComponent and _onSizeChangedCalled
     * by the first setBitmapResolution call; whichever comes second calls initializeBitmaps.
     */
    private boolean _initDrawablesCalled = false;
    private boolean _onSizeChangedCalled = false;
    private boolean _isResolutionInited = false;

    public void setBitmapResolution(Point bitmapResolution) {
        // Stores the caller's Point. On the first call only, computeImgSize then overwrites its
        // fields with the middle image's size, scaled down if the view is laid out; later calls
        // just replace the Point.
        _bitmapResolution = bitmapResolution;

        if (!_isResolutionInited) {
            _isResolutionInited = true;
            computeImgSize();
            _onSizeChangedCalled = true;
            if (_initDrawablesCalled) {
                initializeBitmaps();
            }
        }
    }

    /**
     * @param direction Direction possible
     * @param style     DrawStyle: Style in which the scrollbar appears
     *                  {@link ScrollBarDrawable}
     */
    public void setDirection(final int direction, final int style) {
        // DIRECTION_NONE turns off gesture scrubbing. Any direction other than DIRECTION_VERTICAL
        // gives a horizontal scrollbar.
        _direction = direction;
        _scrollBar.setVertical(direction == DIRECTION_VERTICAL);
        _scrollBar.setStyle(style);
    }

    public void setFadeDuration(final int time) {
        _animatedDrawable.setFadeDuration(time);
    }

    public void setFilePaths(List<String> paths) {
        _filePaths = paths;
    }

    /**
     * Set index of frame
     */
    public void setFrameIndex(final int index) {
        // The early return compares the current frame with the requested index, not the limited
        // one, so a wrapped or clamped index still reaches selectDrawable. The scrollbar value is
        // the index's fraction of the list: index 3 of 12 gives 0.25.
        int indexer = applyLimit(index);
        if (_animatedDrawable.getCurrentFrame() == index) {
            return;
        }
        _animatedDrawable.selectDrawable(indexer);
        _scrollBar.setCurrentValue((indexer) * (1f / _filePaths.size()));
    }

    public void setLoop(boolean loop) {
        // Turning looping on clears _atFirstImage and turning it off sets it; the drawable stops
        // after one pass exactly when not looping.
        _atFirstImage = !loop;
        _animatedDrawable.setOneShot(!loop);
        _isLoop = loop;
    }

    public void setLoopListener(AnimationLoopListener loopListener) {
        _animationLoopListener = loopListener;
    }

    public void setMaxFlingLoop(float maxFlingLoop) {
        _maxFlingLoop = maxFlingLoop;
    }

    /**
     * @param scrollStepSize step size of scroll in dips
     */
    public void setScrollStepSize(final float scrollStepSize) {
        _scrollStepSize = scrollStepSize;
    }

    public void setShouldManageEvent(boolean shouldManageEvent) {
        _shouldManageEvent = shouldManageEvent;
    }

    private boolean _isStartBeforeOnsizeChange = false;

    /**
     * Start playing with the timeline
     */
    public void start() {
        // Before the handshake finishes, the request is remembered so initializeBitmaps restarts
        // playback from frame 0; the drawable is still started right away.
        if (!_onSizeChangedCalled) {
            _isStartBeforeOnsizeChange = true;
        }
        // Any fling is stopped so the tween and the timeline don't both change frames.
        _animationMultiple.stopAnimation();
        _animatedDrawable.start();

    }

    public void startOneLoop() {
        // Forces a single pass even in loop mode; onAnimationFinished puts back the loop setting.
        // A call while the timeline is playing does nothing.
        if (!_animatedDrawable.isRunning()) {
            _animatedDrawable.setOneShot(true);
            start();
        }
    }

    /**
     * Stop playing process of timeline
     */
    public void stop() {
        _animationMultiple.stopAnimation();
        _animatedDrawable.stop();
    }

    public void togglePlayPause() {
        // isRunning also counts a fling, so toggling during a fling stops it rather than starting
        // playback.
        if (isRunning()) {
            stop();
        } else {
            start();
        }
    }
}
