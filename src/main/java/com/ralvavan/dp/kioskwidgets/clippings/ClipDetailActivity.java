package com.ralvavan.dp.kioskwidgets.clippings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.kiosk.R;
import com.ralvavan.utils.exception.AQReportableActivity;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.share.clipping.ClippingMenuBarLayout;
import com.ralvavan.utils.share.clipping.ClippingMenuBarLayout.DefaultButtonType;
import com.ralvavan.utils.share.clipping.ClippingMenuBarLayout.OnShareButtonListener;

import java.io.File;

/**
 * Activity in charge to display a recadreable and zoomable clip with MenuBar
 */
public class ClipDetailActivity extends AQReportableActivity implements OnShareButtonListener {

    /** Activity logger TAG */
    public static final String LOG_TAG = "ClipDetailActivity";

    /** Intent Extra in charge to get the path in intent */
    public static final String EXTRA_CLIPPATH = "ExClipPath";

    /** Intent Extra in charge to get the ClippingClip model */
    public static final String EXTRA_CLIPPING_CLIP = "ExClippingClip";

    /** ResultCode that identify we want to go to the reader when we quit this activity */
    public static final int RESULTCODE_GOTOREADER = 2;

    /** Bundle property to access the ClippingClip when going to the reader */
    public static final String EXTRA_RESULT_GOTOREADER = "GoToReader";

    /* Current ClippingFile Path */
    protected String _clipPath;

    /** Model associated with the clip we are displaying */
    protected ClippingClip _currentClip;

    /** The PanZoomableImageView */
    protected PanZoomableImageView _imageView;

    /**
     * Creates the user interface programmatically Create the UI layout with the PanZoomableImageView, the ClippingMenuBarView and the
     * Customizable button
     */
    private void buildUI() {
        // Build ImageView
        _imageView = new PanZoomableImageView(this);
        // Weight 1 lets the image take all the height the menu bar leaves free.
        _imageView.setLayoutParams(new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1));

        // Starts loading the clip; the view fits it on screen in onValidBitmap once the bitmap
        // arrives.
        _imageView.reuse(_clipPath);

        // Create Main layout
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Build MenuBar
        View menuBar = buildMenuBar();
        // Weight 0 with WRAP_CONTENT keeps the menu bar at its natural height.
        menuBar.setLayoutParams(new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0));

        // Assemble everything
        mainLayout.addView(_imageView);
        // Added after the image so the menu bar sits at the bottom of the vertical layout.
        mainLayout.addView(menuBar);
        mainLayout.setBackgroundColor(getResources().getColor(R.color.afdpkw_clipping_detail_background_color));
        setContentView(mainLayout);
    }

    /**
     * Creates the default clipping menuBar without the save button, plus a button to go to the reader
     * 
     * @return ClippingMenuBarLayout
     */
    protected View buildMenuBar() {
        // Generate Default Layout
        ClippingMenuBarLayout menuBar = ClippingMenuBarLayout.createDefaultMenuBar(this, this);
        // Add customized dividers
        menuBar.setDividerDrawable(this.getResources().getDrawable(R.drawable.afau_clipping_button_divider_shape));
        menuBar.setShowDividers(ClippingMenuBarLayout.SHOW_DIVIDER_BEGINNING | ClippingMenuBarLayout.SHOW_DIVIDER_MIDDLE
                | ClippingMenuBarLayout.SHOW_DIVIDER_END);

        // Center Layout
        menuBar.setGravity(Gravity.CENTER);
        // Change padding
        menuBar.setPadding(Pixels.convertDipsToPixels(7), Pixels.convertDipsToPixels(7), Pixels.convertDipsToPixels(7),
                Pixels.convertDipsToPixels(7));

        // Change background color
        menuBar.setBackgroundColor(getResources().getColor(R.color.afdpkw_clipping_detail_menubar_color));

        // Do not want to save a file because we are already opening it...
        menuBar.removeView(DefaultButtonType.TYPE_SAVE_FILE);

        // Add Customized Button To go to the reader
        menuBar.addView(createGoToReaderButton(), EXTRA_RESULT_GOTOREADER);

        return menuBar;
    }

    /**
     * Creates the Button that get us to the Reader
     * 
     * @return View
     */
    public View createGoToReaderButton() {
        ImageView gotoReaderButton = new ImageView(this);
        gotoReaderButton.setBackgroundColor(Color.TRANSPARENT);
        new BitmapWrapper(this, R.drawable.afdpkw_clipping_detail_backtoreader, new BitmapWrapper.SimpleImageViewProviderListener(gotoReaderButton))
                .load();
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.setMargins(Pixels.convertDipsToPixels(15), 0, Pixels.convertDipsToPixels(15), 0);
        gotoReaderButton.setLayoutParams(param);

        gotoReaderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent returnIntent = new Intent();
                // _currentClip is null when the activity was started with EXTRA_CLIPPATH alone, so
                // the extra is null then.
                returnIntent.putExtra(EXTRA_RESULT_GOTOREADER, _currentClip);
                setResult(RESULTCODE_GOTOREADER, returnIntent);
                finish();
            }
        });
        return gotoReaderButton;
    }

    @Override
    public String getShareBody(DefaultButtonType type) {
        return null;
    }

    @Override
    public String getShareSubject(DefaultButtonType type) {
        return null;
    }

    @Override
    public String getShareURL(DefaultButtonType type) {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent startIntent = getIntent();
        // A path from EXTRA_CLIPPATH is used only when no ClippingClip is passed; the clip's own
        // path takes precedence.
        _clipPath = startIntent.getStringExtra(EXTRA_CLIPPATH);

        _currentClip = (ClippingClip) startIntent.getSerializableExtra(EXTRA_CLIPPING_CLIP);
        if (_currentClip != null) {
            _clipPath = _currentClip.getFilePath();
        }

        if (TextUtils.isEmpty(_clipPath)) {
            Log.e(LOG_TAG, "EXTRA_CLIPPATH null, empty or not passed in intent");
            finish();
            return;
        }

        buildUI();
    }

    @Override
    public File onTakePicture(DefaultButtonType type) {
        // Sharing sends the same file that is being displayed.
        return new File(_clipPath);
    }

    /**
     * ImageView in charge of displaying and recadrage the Bitmap Scroll and Zoom on the Bitmap
     */
    protected class PanZoomableImageView extends ImageView implements GestureDetector.OnGestureListener,
            ScaleGestureDetector.OnScaleGestureListener, BitmapWrapper.BitmapWrapperListener {

        /* Gesture Detector in charge of pan recognition */
        protected GestureDetector _gestureDetector;

        /* Scale Detector in charge of pinch zoom recognition */
        protected ScaleGestureDetector _scaleDetector;

        /* Scrolling Manager */
        protected OverScroller _scroller;

        /* the BitmapWrapper */
        protected BitmapWrapper _wrapper;

        /* tmp buffer that hold ImageMatrix values */
        protected float[] _tmpBuff = new float[9];

        /* current min Scale */
        protected float _minScale = 1f;
        /* current max Scale */
        protected float _maxScale = 1f;
        /* factor of maxScale compare to areaScale */
        public static final float MAX_SCALE_RATIO = 2f;

        /* Current Min X can Scroll on */
        protected int _minScrollX = 0;

        /* Current Max X can Scroll on */
        protected int _maxScrollX = 0;

        /* Current Min Y can Scroll on */
        protected int _minScrollY = 0;

        /* Current Max Y can Scroll on */
        protected int _maxScrollY = 0;

        public PanZoomableImageView(Context context) {
            super(context);

            _gestureDetector = new GestureDetector(context, this);
            _scaleDetector = new ScaleGestureDetector(context, this);
            _scroller = new OverScroller(context);

            // MATRIX scale type is needed for the matrix set through setImageMatrix to drive the
            // drawing.
            setScaleType(ImageView.ScaleType.MATRIX);
            setImageMatrix(new Matrix());
            // The wrapper reports back to this view through onValidBitmap and onInvalidBitmap.
            _wrapper = new BitmapWrapper(context, this);

        }

        @Override
        protected int computeHorizontalScrollExtent() {
            return getMeasuredWidth();
        }

        @Override
        protected int computeHorizontalScrollOffset() {
            // Translation is zero or negative once the image is scrolled, so its absolute value
            // gives the scroll offset.
            return (int) Math.abs(_tmpBuff[Matrix.MTRANS_X]);
        }

        @Override
        protected int computeHorizontalScrollRange() {
            // Range is the scaled bitmap width, so this needs a loaded bitmap.
            return (int) (_wrapper.get().getWidth() * _tmpBuff[Matrix.MSCALE_X]);
        }

        /*
         * (non-Javadoc)
         * @see android.view.View#computeScroll()
         */
        @Override
        public void computeScroll() {

            super.computeScroll();

            // While a fling runs, the matrix is rebuilt from the current scale plus the scroller
            // position; setImageMatrix clamps it.
            if (_scroller.computeScrollOffset()) {
                Matrix possibleMatrix = getImageMatrix();
                // setScale clears the translation, so the scroller position becomes the absolute
                // offset.
                possibleMatrix.setScale(_tmpBuff[Matrix.MSCALE_X], _tmpBuff[Matrix.MSCALE_Y]);
                possibleMatrix.postTranslate(_scroller.getCurrX(), _scroller.getCurrY());

                setImageMatrix(possibleMatrix);

                invalidate();
            }

        }

        /**
         * Compute Horizontal and Vertical scrolling according to desired scaling. This has to be done prior Any scaleUp/Down as the bounds
         * may change in the meantime.
         * 
         * @param newScaleX desired scaleX
         * @param newScaleY desired scaleY
         */
        public void computeScrollLimits(float newScaleX, float newScaleY) {
            if (_wrapper.loaded()) {
                float newImageWidth = _wrapper.get().getWidth() * newScaleX;
                float newImageHeight = _wrapper.get().getHeight() * newScaleY;
                int myWidth = getMeasuredWidth();
                int myHeight = getMeasuredHeight();

                // Limits are in translation space. With a view 1000 wide and an image 600 wide,
                // min = max = 200, so the image stays centred. With an image 1500 wide, min = -500
                // and max = 0, so the image edges never come inside the view.
                _minScrollX = (int) (myWidth > newImageWidth ? (myWidth / 2 - newImageWidth / 2) : myWidth - newImageWidth);
                _maxScrollX = (myWidth > newImageWidth ? (int) (myWidth / 2 - newImageWidth / 2) : 0);
                _minScrollY = (int) (myHeight > newImageHeight ? (myHeight / 2 - newImageHeight / 2) : myHeight - newImageHeight);
                _maxScrollY = (myHeight > newImageHeight ? (int) (myHeight / 2 - newImageHeight / 2) : 0);
            }
        }

        @Override
        protected int computeVerticalScrollExtent() {
            return getMeasuredHeight();
        }

        @Override
        protected int computeVerticalScrollOffset() {
            return (int) Math.abs(_tmpBuff[Matrix.MTRANS_Y]);
        }

        @Override
        protected int computeVerticalScrollRange() {
            return (int) (_wrapper.get().getHeight() * _tmpBuff[Matrix.MSCALE_Y]);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops any running fling.
            if (!_scroller.isFinished()) {
                _scroller.forceFinished(true);
            }
            // Returning true keeps the detector tracking this gesture so scroll and fling are
            // reported.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The fling starts at the current translation and is bounded by the same limits
            // setImageMatrix clamps to.
            _scroller.fling((int) _tmpBuff[Matrix.MTRANS_X], (int) _tmpBuff[Matrix.MTRANS_Y], (int) velocityX, (int) velocityY,
                    _minScrollX, _maxScrollX, _minScrollY, _maxScrollY);
            awakenScrollBars();
            invalidate();
            return true;
        }

        @Override
        public void onInvalidBitmap(BitmapWrapper source, Throwable exception) {
            // BitmapUnloadedException is ignored. Any other load failure closes the activity.
            if (!(exception instanceof BitmapWrapper.BitmapUnloadedException)) {
                Log.e(LOG_TAG, "Couldn't load clip:");
                exception.printStackTrace();
                finish();
            }

        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Refit only when the bounds change; the fit depends on the measured size.
            if (changed) {
                scaleToFit();
            }
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // New Scale Choosed. NEed to check if we go overScroll
            float newScaleX = Math.max(_minScale, Math.min(_tmpBuff[Matrix.MSCALE_X] * detector.getScaleFactor(), _maxScale));
            // Both axes are clamped to [_minScale, _maxScale].
            float newScaleY = Math.max(_minScale, Math.min(_tmpBuff[Matrix.MSCALE_Y] * detector.getScaleFactor(), _maxScale));

            // Only apply when the scale actually changes
            if (_tmpBuff[Matrix.MSCALE_X] != newScaleX && _tmpBuff[Matrix.MSCALE_Y] != newScaleY) {
                // Compute possible Scrolling after scaleUP/Down
                computeScrollLimits(newScaleX, newScaleY);

                // Apply scaleUP/Down
                Matrix possibleMatrix = getImageMatrix();
                // The raw factor is applied around the pinch focus; setImageMatrix then trims
                // scale and translation to their ranges.
                possibleMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());

                setImageMatrix(possibleMatrix);
                // Activate ScrollBars
                float width = _wrapper.get().getWidth() * _tmpBuff[Matrix.MSCALE_X];
                float height = _wrapper.get().getHeight() * _tmpBuff[Matrix.MSCALE_Y];

                // Scrollbars are switched on once the content exceeds the view and are not
                // switched off here.
                if (width > getMeasuredWidth() && !isHorizontalScrollBarEnabled()) {
                    this.setHorizontalScrollBarEnabled(true);
                }

                if (height > getMeasuredHeight() && !isVerticalScrollBarEnabled()) {
                    this.setVerticalScrollBarEnabled(true);
                }

                invalidate();

            }

            // Runs on every scale event, even when the scale did not change.
            awakenScrollBars();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // Translate by DistanceX/Y
            Matrix possibleMatrix = getImageMatrix();
            // distanceX/Y are the previous position minus the new one, so they are negated for the
            // image to follow the finger.
            possibleMatrix.postTranslate(-distanceX, -distanceY);

            setImageMatrix(possibleMatrix);

            awakenScrollBars();
            invalidate();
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
        public boolean onTouchEvent(MotionEvent event) {

            // The scale detector sees every event. The pan detector is skipped during a pinch, so
            // a pinch never also pans or flings.
            boolean handled = _scaleDetector.onTouchEvent(event);

            if (!_scaleDetector.isInProgress()) {
                handled = _gestureDetector.onTouchEvent(event);
            }

            return handled || super.onTouchEvent(event);
        }

        @Override
        public void onValidBitmap(BitmapWrapper source, Bitmap bitmap) {
            setImageBitmap(bitmap);
            // Initial fit once the bitmap is available; onLayout handles later size changes.
            scaleToFit();
        }

        /**
         * Get a new Clip to replace previous one
         * 
         * @param path
         */
        public void reuse(String path) {
            _wrapper.reuse(path);
            _wrapper.load();
        }

        /**
         * Set the Zoom and the TranslationMatrix so that all the bitmap is displayed using CenterInside stuff
         */
        public void scaleToFit() {
            // We can start Scaling
            if (_wrapper.loaded()) {
                int myWidth = getMeasuredWidth();
                int myHeight = getMeasuredHeight();
                int bitmapWidth = _wrapper.get().getWidth();
                int bitmapHeight = _wrapper.get().getHeight();

                float widthRatio = (float) myWidth / (float) bitmapWidth;
                float heightRatio = (float) myHeight / (float) bitmapHeight;
                float fitScaleRatio = Math.min(widthRatio, heightRatio);
                float maxRatio = Math.max(widthRatio, heightRatio);

                // Images smaller than the view are never enlarged to fit. View 1000x800 with
                // bitmap 2000x1000 gives ratios 0.5 and 0.8, so min 0.5 and max 1.6. Bitmap
                // 500x400 gives ratios 2 and 2, so min 1 and max 4.
                _minScale = bitmapWidth > myWidth || bitmapHeight > myHeight ? fitScaleRatio : 1f;
                _maxScale = maxRatio * MAX_SCALE_RATIO;

                // Computed before setImageMatrix, which clamps translation to these limits.
                computeScrollLimits(_minScale, _minScale);

                Matrix possibleMatrix = getImageMatrix();
                // Scale to fit and center Inside
                possibleMatrix.setScale(_minScale, _minScale);
                // Centres the scaled bitmap. 2000 wide at 0.5 is 1000, so in a 1000-wide view the
                // x offset is 0.
                possibleMatrix.postTranslate((int) (myWidth / 2 - (bitmapWidth * _minScale) / 2),
                        (int) (myHeight / 2 - (bitmapHeight * _minScale) / 2));

                setImageMatrix(possibleMatrix);
            }
        }

        @Override
        public void setImageMatrix(Matrix matrix) {

            matrix.getValues(_tmpBuff);

            // Translation is clamped into the scroll limits and scale into [_minScale, _maxScale].
            // The matrix is rebuilt from only these four values, so any skew in the argument is
            // dropped.
            int pX = (int) Math.max(_minScrollX, Math.min(_tmpBuff[Matrix.MTRANS_X], _maxScrollX));
            int pY = (int) Math.max(_minScrollY, Math.min(_tmpBuff[Matrix.MTRANS_Y], _maxScrollY));

            float pSX = Math.max(_minScale, Math.min(_tmpBuff[Matrix.MSCALE_X], _maxScale));
            float pSY = Math.max(_minScale, Math.min(_tmpBuff[Matrix.MSCALE_Y], _maxScale));

            Matrix possibleMatrix = getImageMatrix();
            possibleMatrix.setScale(pSX, pSY);
            possibleMatrix.postTranslate(pX, pY);

            super.setImageMatrix(possibleMatrix);

            // Re-reads the argument's values into _tmpBuff, which the scroll and scale code rely
            // on.
            matrix.getValues(_tmpBuff);
        }

    }

    /**
     * Customized menu bar button tinted while pressed
     */
    class MenuBarButton extends ImageView {

        public MenuBarButton(Context context, int resId) {
            super(context);
            setImageResource(resId);
            // Padding values are raw pixels, not dips.
            setPadding(16, 32, 16, 32);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            switch (event.getActionMasked()) {
                case android.view.MotionEvent.ACTION_DOWN:
                    // The tint is shown while the finger is down and cleared on ACTION_UP.
                    setColorFilter(0x99999999);
                    break;
                case android.view.MotionEvent.ACTION_UP:
                    setColorFilter(null);
                    break;
            }
            // Default handling still runs so clicks are delivered.
            return super.onTouchEvent(event);
        }
    }
}
