/*
 * Shows the frames of an LEAnimatedImageDescription, passed as a serializable Intent extra under
 * EXTRA_DESC, in a full-screen view that steps through the frames as the user drags vertically.
 * Each step loads the frame at the current sample size. A posted task then reloads the shown frame
 * at sample size 1 once 500 ms pass without another step. The sample size adapts to load speed: a
 * step that comes while dKey is still set, or while _lock cannot be taken, doubles it up to 16.
 * Otherwise it halves on every second such step, down to 1. onDrawableVisible clears dKey, unlocks
 * _lock and restarts the _currentFrameTime clock, which links it to onScroll.
 */
package com.ralvavan.dp.reader.engine.debug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.draw.LEDraw;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedImageDescription;
import com.github.garlatro.dwiinaar.bitmapmanager.AsyncImageView;
import com.github.garlatro.dwiinaar.bitmapmanager.BitmapCache;

import java.io.File;

public class AnimatedImageViewTest extends Activity
{
    public static String EXTRA_DESC = "LEAnimatedImageDescription";
    public static String LOG_TAG = "AnimatedImageViewTest";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent data = getIntent();

        // getSerializableExtra returns null when the extra is absent, and the view's constructor
        // reads the description at once to load frame 0.
        setContentView(new AnimatedImageView(this, (LEAnimatedImageDescription) data.getSerializableExtra(EXTRA_DESC)));
    }

    class AnimatedImageView extends AsyncImageView
    {
        GestureDetector _detector;
        LEAnimatedImageDescription _desc;

        LEDraw.SimpleLock _lock = new LEDraw.SimpleLock(false);

        int _currentFrame = 0;
        long _currentFrameTime = 0;
        /**
         * Subsample factor put into each cache key; increaseQuality and reduceQuality keep it a
         * power of two from 1 to 16.
         */
        int _currentSampleSize = 1;

        public AnimatedImageView(Context context, LEAnimatedImageDescription description)
        {
            super(context);

            _detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
            {
                @Override
                public boolean onDown(MotionEvent e)
                {
                    // Claiming the down event makes the detector go on to report onScroll for the
                    // rest of the drag.
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
                {
                    // The frame rate is multiplied by 1000 and compared with milliseconds, so 0.04
                    // sets a 40 ms minimum gap after the last frame became visible.
                    if (e2.getEventTime() - _currentFrameTime > _desc.getAnimationFrameRate() * 1000) {
                        // Short-circuit evaluation means tryLock is attempted only when dKey is
                        // null.
                        if (dKey == null && _lock.tryLock()) {
                            increaseQuality();
                        } else {
                            reduceQuality();
                        }
                        Log.d("DEBUG", "Current sample size " + _currentSampleSize);

                        // distanceY is the previous y minus the current y, so dragging upward
                        // steps forward. mod wraps the index, so stepping back from frame 0 lands
                        // on the last frame.
                        setFrame(_currentFrame = mod(_currentFrame + (distanceY > 0 ? 1 : -1), _desc
                                .getFileSources().size()));
                    }
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }

            });
            // _desc must be set before setFrame(0), which reads the source list through getKey.
            _desc = description;
            setFrame(0);
            _currentFrameTime = SystemClock.uptimeMillis();
        }

        Runnable _goHiRes = new Runnable()
        {
            @Override
            public void run()
            {
                Log.d("DEBUG", "Running HiRes");
                load(getKey(_currentFrame, 1));
                removeCallbacks(_goHiRes);
            }
        };

        private BitmapCache.BitmapKey getKey(int frame, int sample)
        {
            FileSource source = _desc.getFileSources().get(frame);
            File file = new File(source.getAbsoluteFilePath());
            // The suffix test is case-sensitive, so ".JPG" falls to ARGB_8888. JPEGs carry no
            // alpha, so RGB_565 halves their bytes per pixel.
            boolean isPhoto = file.getName().endsWith(".jpeg") || file.getName().endsWith(".jpg");

            return BitmapCache.createKey(BitmapCache.sourceOf(file), isPhoto ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888,
                    sample, 0, 0, null);
        }

        int _increaseIgnoreCount = 0;
        
        private void increaseQuality()
        {
            // Halving happens only every second call: from 8, the first call just counts and the
            // second yields 4 and resets the counter.
            if (++_increaseIgnoreCount > 1) {
                _currentSampleSize = Math.max(1, _currentSampleSize >> 1);
                _increaseIgnoreCount = 0;
            }
        }

        private void reduceQuality()
        {
            _currentSampleSize = Math.min(16, _currentSampleSize << 1);
        }

        public int mod(int x, int n)
        {
            // Adding n before the second % turns Java's negative remainder positive: mod(-1, 5) =
            // (-1 + 5) % 5 = 4.
            return (x % n + n) % n;
        }

        @Override
        public void onDrawableVisible(BitmapCache.BitmapKey key, Drawable d, View reason)
        {
            super.onDrawableVisible(key, d, reason);
            _currentFrameTime = SystemClock.uptimeMillis();
            this.dDefault = d;
            this.dKey = null;
            _lock.unlock();
        };

        @Override
        public boolean onTouchEvent(MotionEvent ev)
        {
            return _detector.onTouchEvent(ev) || super.onTouchEvent(ev);
        }

        public void setFrame(int frame)
        {
            load(getKey(frame, _currentSampleSize));
            // Cancelling before reposting restarts the 500 ms wait, so the full-resolution reload
            // runs only after frames stop changing. setFrame does not update _currentFrame;
            // onScroll assigns it inline.
            removeCallbacks(_goHiRes);
            postDelayed(_goHiRes, 500);
        }
    }
}
