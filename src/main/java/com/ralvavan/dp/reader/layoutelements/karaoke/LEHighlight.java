/*
 * Draws highlight zones over a page as translucent rounded rectangles filled with a gradient, and
 * fades them in and out. onPreload builds one list of HighlightView per highlight entry, one view
 * per zone, indexed like the description's highlights. onLoad attaches the views invisible at the
 * container's screen-fit scale, and onUnload removes them. setItemAtVisible fades out the group
 * shown before, fades in the chosen group and asks the animations manager to bring each zone on
 * screen. getHightlightAtRelativePosition maps a touch point to a highlight index, and
 * getTrackForHighlight maps that index to its track.
 */
package com.ralvavan.dp.reader.layoutelements.karaoke;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEHighlightDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEKaraokeDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * LayoutElement that shows highlight zones.
 */
public class LEHighlight extends LayoutElement<LEHighlightDescription> {

    /**
     * Outer index matches the index in getHighlights(); each inner list holds the views for that
     * entry's zones.
     */
    private List<List<HighlightView>> _views;
    /**
     * Group currently faded in, compared by reference in setItemAtVisible; null when nothing is
     * shown.
     */
    private List<HighlightView> _displayed;

    /**
     * Constructor that will init the list of the Highlight view.
     *
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     */
    public LEHighlight(Context context) {
        super(context);

        _views = new ArrayList<List<HighlightView>>();
    }

    /**
     * Add all the HighlightView to the LEHighlight container.
     * This method try to add only the Highlight if the container is not containing all the Highlight
     */
    public void addAllView() {

        // Compares the child count with the number of highlight groups, not the number of zone
        // views. Inside, only views without a parent are added, so repeated calls never add a view
        // twice.
        if (getChildCount() != _views.size()) {
            double scaleFactor = getLayoutContainerParent().getScreenFitScale();

            for (List<HighlightView> viewList : _views) {
                for (HighlightView v : viewList) {
                    if (v.getParent() == null) {
                        v.clearAnimation();
                        // Views start INVISIBLE so that makeViewVisible, which fades in only from
                        // INVISIBLE or GONE, starts their fade-in later.
                        v.setVisibility(View.INVISIBLE);
                        v.setScreenFitScale(scaleFactor);
                        v.changeScale(this.getParentScale());
                        addView(v);
                    }
                }
            }

            requestLayout();
            invalidate();
        }
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return null;
    }

    /**
     * Checks every zone with edges inclusive and keeps the last matching group in iteration order;
     * returns -1 when no zone contains the point. The point must be in this container's
     * coordinates, as child left and top are.
     */
    public int getHightlightAtRelativePosition(Point position) {
        int highlightIndex = -1;

        for (List<HighlightView> viewList : _views) {
            for (HighlightView v : viewList) {
                int left = v.getLeft();
                int right = left + v.getWidth();
                int top = v.getTop();
                int bottom = top + v.getHeight();

                if (position.x >= left && position.x <= right &&
                    position.y >= top && position.y <= bottom) {
                    highlightIndex = _views.indexOf(viewList);
                }
            }
        }

        return highlightIndex;
    }

    public int getTrackForHighlight(int highlightIndex) {

        // Returns -1 for a negative or out-of-range index and for a null entry, so any return
        // value of getHightlightAtRelativePosition can be passed in directly.
        if (highlightIndex >= 0 &&
                _layoutElementDescription.getHighlights().size() > highlightIndex &&
                _layoutElementDescription.getHighlights().get(highlightIndex) != null) {

            return _layoutElementDescription.getHighlights().get(highlightIndex).getTrack();
        }

        return -1;
    }

    /**
     * Remove all HighlightView from the container and invalidate it
     */
    public void makeAllViewAtInvisible() {
        // Resetting _displayed lets the next setItemAtVisible show any index, including the group
        // shown before.
        removeAllViews();
        requestLayout();
        invalidate();
        _displayed = null;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onLoad() {
        addAllView();
    }

    @Override
    public void onPause() {

    }

    /**
     * Init all the List<HighlightView> and HighlightDetails
     */
    @Override
    public void onPreload() {

        // Appends to _views without clearing it, so each further call would add a second set of
        // groups and shift the indices.
        for (LEHighlightDescription.HighlightEntry entry : _layoutElementDescription.getHighlights()) {

            List<HighlightView> highlightViews = new ArrayList<HighlightView>();

            for (Constants.Rect bounds : entry.getZones()) {
                HighlightView view = new HighlightView(this.getContext(), bounds);
                view.setHighlightDetails(_layoutElementDescription.getHighlightDetails());
                highlightViews.add(view);
            }

            _views.add(highlightViews);
        }

        // Applies the neutral factor, whose override below rescales every view just built to the
        // parent scale.
        setFactorScale(1.0d);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onUnload() {

        makeAllViewAtInvisible();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFactorScale(double factorScale) {
        // The super call comes first so that getParentScale reflects the new factor before each
        // view recomputes its bounds.
        super.setFactorScale(factorScale);

        for (List<HighlightView> viewList : _views) {
            for (HighlightView v : viewList) {
                v.changeScale(this.getParentScale());
            }
        }
    }

    public void setItemAtVisible(int highlightIndex) {

        // Ignores out-of-range indices and a request for the group already displayed, so repeated
        // calls do not restart the fades.
        if (highlightIndex >= 0 && highlightIndex < _views.size() && _displayed != _views.get(highlightIndex)) {

            if (_displayed != null) {
                for (HighlightView v : _displayed) {
                    v.makeViewInvisible();
                }
            }

            _displayed = _views.get(highlightIndex);

            for (HighlightView v : _views.get(highlightIndex)) {
                // Each zone's scaled bounds are handed to the animations manager so the zone is
                // brought on screen before it fades in.
                getLayoutContainerParent().getAnimationsManager().displayZoneAtScreen(v.getRelativeBounds());
                v.makeViewVisible();

                requestLayout();
                invalidate();
            }
        }
    }

    /**
     * One highlight zone. Its alpha is animated between 0 and _maxAlpha, and its size and position
     * come from the zone bounds times the screen-fit scale and the current scale.
     */
    public class HighlightView extends View implements Animation.AnimationListener {

        private Animation _animVisibilityIn;
        private Animation _animVisibilityOut;
        private LEKaraokeDescription.HighlightDetails _highlightDetails;
        private Interpolator _fadeInterpolator;
        private Interpolator _apparitionInterpolator;
        private int _fadeDuration;
        private int _apparitionDuration;
        private int _margin;
        private int _cornerRadius;
        private int _mainColor;
        private int _secondeColor;
        private Constants.Rect _bounds;
        private Constants.Rect _relativeBounds;
        private FrameLayout.LayoutParams _layoutParams;
        private Shader _lowerShader;
        /**
         * Peak opacity of the fade-in and start of the fade-out; setFillAfter keeps the view at
         * this alpha after it appears.
         */
        private float _maxAlpha = 0.4f;
        private double _screenFitScale;
        private double _currentScale;
        private Paint _paint;
        /**
         * Set while a fade runs and cleared in onAnimationEnd. toggleVisibilityWithAnimation does
         * nothing meanwhile, makeViewVisible does nothing during a fade-in and cancels a fade-out;
         * makeViewInvisible ignores it.
         */
        private boolean _isRunningAlphaAnimation;
        /**
         * Drawing rectangle in the view's own coordinates: left and top stay 0, and right and
         * bottom are set to the scaled size in initBounds.
         */
        private RectF _finalBounds;

        public HighlightView(Context context, Constants.Rect bounds) {
            super(context);

            _apparitionDuration = 500;
            _fadeDuration = 500;
            _bounds = bounds;
            // _bounds keeps the unscaled zone with its margin; _relativeBounds is a separate
            // rectangle that initBounds overwrites with the scaled result on each call.
            _relativeBounds = new Constants.Rect(bounds);
            _finalBounds = new RectF();
            _screenFitScale = 1d;
            _currentScale = 1d;
            _paint = new Paint();
            _paint.setColor(Color.WHITE);
            _fadeInterpolator = new DecelerateInterpolator();
            _apparitionInterpolator = new LinearInterpolator();

            initBounds();
            buildAnimations();
        }

        private void initColor() {

            // Each gradient endpoint is a corner of _finalBounds multiplied by a direction
            // component, so 0 pins a coordinate to 0. For example, direction (0,0,0,1) on a 100x40
            // zone gives a vertical gradient from (0,0) to (0,40).
            Rect direction = _layoutElementDescription.getHighlightDetails().getGradientDirection();
            _lowerShader = new LinearGradient(_finalBounds.left * direction.left,
                    _finalBounds.top * direction.top,
                    _finalBounds.right * direction.right,
                    _finalBounds.bottom * direction.bottom,
                    new int[] {_layoutElementDescription.getHighlightDetails().getMainColor(),
                            _layoutElementDescription.getHighlightDetails().getSecondColor()},
                            null,
                            Shader.TileMode.CLAMP);

            _paint.setShader(_lowerShader);
        }

        /**
         * Build apparition and fadein animations.
         */
        protected void buildAnimations() {
            // setFillAfter keeps the end alpha after each fade; onAnimationEnd turns the faded-out
            // view INVISIBLE.
            _animVisibilityOut = new AlphaAnimation(_maxAlpha, 0);
            _animVisibilityOut.setDuration(_fadeDuration);
            _animVisibilityOut.setInterpolator(_fadeInterpolator);
            _animVisibilityOut.setFillAfter(true);
            _animVisibilityOut.setAnimationListener(this);

            _animVisibilityIn = new AlphaAnimation(0, _maxAlpha);
            _animVisibilityIn.setDuration(_apparitionDuration);
            _animVisibilityIn.setInterpolator(_apparitionInterpolator);
            _animVisibilityIn.setFillAfter(true);
            _animVisibilityIn.setAnimationListener(this);
        }

        /**
         * Receives the parent element's scale; the bounds, layout params and shader are recomputed
         * at once.
         */
        public void changeScale(double value) {
            _currentScale = value;
            initBounds();
        }

        public int getApparitionDuration() {
            return _apparitionDuration;
        }

        public Interpolator getApparitionInterpolator() {
            return _apparitionInterpolator;
        }

        public int getFadeDuration() {
            return _fadeDuration;
        }

        public Interpolator getFadeInterpolator() {
            return _fadeInterpolator;
        }

        public LEKaraokeDescription.HighlightDetails getHighlightDetails() {
            return _highlightDetails;
        }

        public Constants.Rect getRelativeBounds() {
            return _relativeBounds;
        }

        public double getScreenFitScale() {
            return _screenFitScale;
        }

        public int getSecondeColor() {
            return _secondeColor;
        }

        public void initBounds() {

            if (_layoutParams == null) {
                _layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            }

            // get relative bounds
            Constants.Rect relative = _relativeBounds;

            // Both scales multiply the unscaled bounds. For example, a screen fit of 0.5, a scale
            // of 2 and an origin x of 100 give a left margin of 100.
            relative.origin.x = _screenFitScale * _currentScale * _bounds.origin.x;
            relative.origin.y = _screenFitScale * _currentScale * _bounds.origin.y;
            relative.size.width = _screenFitScale * _currentScale * _bounds.size.width;
            relative.size.height = _screenFitScale * _currentScale * _bounds.size.height;

            // Casting to int truncates, so a size of 99.9 becomes 99 pixels.
            _layoutParams.width = (int) relative.size.width;
            _layoutParams.height = (int) relative.size.height;
            // The zone is placed by left and top margins with NO_GRAVITY, which requires a
            // FrameLayout-style parent.
            _layoutParams.setMargins((int) relative.origin.x, (int) relative.origin.y, 0, 0);
            _layoutParams.gravity = Gravity.NO_GRAVITY;

            _finalBounds.bottom = _layoutParams.height;
            _finalBounds.right = _layoutParams.width;
            //Initialize the shader color.
            initColor();
            // Also called from the constructor and from each setter, so the shader and layout
            // params stay in step with the latest scale and margin.
            setLayoutParams(_layoutParams);
        }

        public void makeViewInvisible() {
            // Starts the fade-out only from VISIBLE; the view becomes INVISIBLE when the fade-out
            // ends.
            if (getVisibility() == View.VISIBLE) {
                // The duration is applied again here because setFadeDuration only stores the
                // value.
                _animVisibilityOut.setDuration(_fadeDuration);
                _isRunningAlphaAnimation = true;
                startAnimation(_animVisibilityOut);
            }
        }

        public void makeViewVisible() {
            // A fade-out in progress is cut short and the view is reset to INVISIBLE, so the
            // branch below fades it back in at once.
            if (_isRunningAlphaAnimation && getAnimation() == _animVisibilityOut) {
                clearAnimation();
                _isRunningAlphaAnimation = false;
                setVisibility(View.INVISIBLE);
            }
            if (!_isRunningAlphaAnimation) {
                if (getVisibility() == View.INVISIBLE || getVisibility() == View.GONE) {
                    _animVisibilityIn.setDuration(_apparitionDuration);
                    _isRunningAlphaAnimation = true;
                    setVisibility(View.VISIBLE);
                    startAnimation(_animVisibilityIn);
                }
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // A fade-out cleared by makeViewVisible reports its end after the fade-in has begun,
            // so it hides the view only while it is still the view's animation.
            if (animation == _animVisibilityOut && getAnimation() == _animVisibilityOut) {
                setVisibility(View.INVISIBLE);
            }

            // Cleared after either fade, which lets the next toggle or show start.
            _isRunningAlphaAnimation = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The corner radius scales with the screen fit and the parent scale, as the zone size
            // does.
            canvas.drawRoundRect(_finalBounds, (float) (_cornerRadius * _screenFitScale * _parentScale), (float) (_cornerRadius * _screenFitScale * _parentScale), _paint);
        }

        public void setApparitionDuration(int duration) {
            this._apparitionDuration = duration;
        }

        public void setApparitionInterpolator(Interpolator interpolator) {
            this._apparitionInterpolator = interpolator;
            _animVisibilityIn.setInterpolator(interpolator);
        }

        public void setCornerRadius(int radiusOfCorner) {
            _cornerRadius = radiusOfCorner;
        }

        public void setFadeDuration(int duration) {
            this._fadeDuration = duration;
        }

        public void setFadeInterpolator(Interpolator interpolator) {
            this._fadeInterpolator = interpolator;
            _animVisibilityOut.setInterpolator(interpolator);
        }

        public void setHighlightDetails(LEKaraokeDescription.HighlightDetails highlightDetails) {
            this._highlightDetails = highlightDetails;
            // Durations, margin and corner radius come from the element description's details; the
            // argument is only stored.
            setFadeDuration(_layoutElementDescription.getHighlightDetails().getFadeDuration());
            setMargin(_layoutElementDescription.getHighlightDetails().getMargin());
            setCornerRadius(_layoutElementDescription.getHighlightDetails().getCornerRadius());
            setApparitionDuration(_layoutElementDescription.getHighlightDetails().getApparitionDuration());

            initBounds();
        }

        public void setMainColor(int color) {
            this._mainColor = color;
            _paint.setColor(color);
        }

        public void setMargin(int margin) {
            this._margin = margin;
            // addMargin is applied to the current _bounds, so each call enlarges the zone again,
            // and margins from repeated calls add up.
            _bounds = _bounds.addMargin(margin);

            initBounds();
        }

        public void setScreenFitScale(double screenFitScale) {
            this._screenFitScale = screenFitScale;

            initBounds();
        }

        public void setSecondeColor(int secondeColor) {
            this._secondeColor = secondeColor;
            // initColor rebuilds the shader from the element description's main and second colors.
            initColor();
        }

        /**
         * Fades in from INVISIBLE or GONE and fades out from VISIBLE; does nothing while either
         * fade is running.
         */
        public void toggleVisibilityWithAnimation() {
            if (!_isRunningAlphaAnimation) {

                if (getVisibility() == View.INVISIBLE || getVisibility() == View.GONE) {
                    _animVisibilityIn.setDuration(_apparitionDuration);
                    _isRunningAlphaAnimation = true;
                    setVisibility(View.VISIBLE);
                    startAnimation(_animVisibilityIn);
                }
                else if (getVisibility() == View.VISIBLE) {
                    _animVisibilityOut.setDuration(_fadeDuration);
                    _isRunningAlphaAnimation = true;

                    startAnimation(_animVisibilityOut);
                }
            }
        }
    }
}
