/*
 * Lays out and drives one page element as a FrameLayout child whose position and size come from a
 * description. A page-relative frame is multiplied by a reference page size and by the parent
 * container's scales. The result is rounded and written into layout margins, and a
 * scroll-dependent parallax offset is added to those margins. The lifecycle runs preload, load and
 * start, as loadManually shows, then pause, unload and destroy, with abstract hooks for
 * subclasses. Visibility is tied to alpha and to a persisted hidden flag. An optional
 * AnimationMultiple maps progress to path translation, scale and fade, and tap actions and
 * fullscreen requests are forwarded to listeners.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainerEventWellListener;
import com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementVisitor;
import com.ralvavan.dp.reader.model.AnimationDescription;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.PageTransition;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionQuizEvent;
import com.ralvavan.dp.reader.model.actions.AveActionSetTapActions;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.EventBusUtils;
import com.ralvavan.easing.Easing;
import com.ralvavan.events.DispatchEvent1;
import com.ralvavan.events.DispatchEvent4;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.framework.utils.graphics.CanvasUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply the content and the lifecycle hooks, while this class owns geometry,
 * visibility, description animation and action forwarding. The class also listens to its own view
 * Animations so that an awaiting animation can run when they end.
 */
@SuppressLint("NewApi")
public abstract class LayoutElement<T extends LayoutElementDescription> extends FrameLayout implements Animation.AnimationListener {


    //    Objects
    private static String LOG_TAG = "LayoutElement";
    /**
     * Carries the posted fade runnables, the deferred injected-state restore and the delayed
     * animation start; destroy and stopAnimationFromDescription remove those same runnable
     * instances from it.
     */
    protected Handler _handler = SafeHandler.getInstance().createHandler();
    /**
     * Unrounded bounds in parent pixels. setBounds and setFactorScale change them, and every frame
     * of the description animation overwrites them. getBounds returns this live instance.
     */
    protected Constants.Rect _bounds;
    /**
     * True only between load and the next unload, destroy or preload.
     */
    private boolean _isInCurrentPage;

    protected LayoutContainerEventWellListener _eventWellListener;
    protected LayoutContainer _parentLayoutContainer;
    /**
     * Container scale, refreshed in initBounds and setFactorScale and reset to 1 when a
     * description is set; multiplied with _layoutScale for relative frames and animation frames.
     */
    protected double _parentScale;
    // Gesture management
    protected AveActionListener _aveActionListener;
    /**
     * Only stored and read here; nothing in this class consults it when handling gestures.
     */
    private boolean _blockGesture;
    /**
     * Replaced wholesale by setTapActions, which assigns the list taken from the action itself.
     */
    private List<AveActionDescription> _onTapActions = new ArrayList<AveActionDescription>();
    /**
     * Remaining tap executions. onTapActionExecuted decrements it with no lower bound, so it can
     * go below zero.
     */
    private int _tapActionsToExecute = 0;

    /**
     * Checked in onParentScrollPositionChanged; when false, the previous parallax offset stays
     * unchanged but margins are still refreshed.
     */
    protected boolean _isParallaxActive = true;
    protected T _layoutElementDescription;
    /**
     * Both rects are stored by reference from onParentVisibleRectChange for subclasses to read.
     */
    protected Constants.Rect _currentVisibleRect;
    protected Constants.Rect _currentParentRect;
    /**
     * Last animator configured by setVisibilityWithAnimation, cancelled in unload so its cancel
     * listener forces the final alpha.
     */
    protected ViewPropertyAnimator _alphaAnim = null;

    //    fields
    private Animation _animVisibilityOut;
    /**
     * 500 ms fill-after alpha animations whose end callback reaches onAnimationEnd and then
     * performAwaitingAnimation.
     */
    private Animation _animVisibilityIn;
    //    reused var
    private int[] _sizeInScreenPhoneRecycle;
    private Constants.Rect _rectInScreenPhoneTemp;
    private PointF _parallaxPosition;

    /**
     * Reset to true by init. setLayoutElementDescription turns it off for animated descriptions.
     */
    private boolean _isPreloadingFadeEnabled;
    private boolean _isRunningAlphaAnimation;

    /**
     * Description-driven animation over progress 0 to 1; null when the description has no
     * animation description.
     */
    protected AnimationMultiple _anim;

    /**
     * When true, toggleFullscreenWithAnimation finishes the hosting Activity instead of requesting
     * fullscreen.
     */
    private boolean _inFullscreen = false;

    /**
     * Posted with the description's delay. Removing it before reposting keeps at most one start
     * pending.
     */
    Runnable _startAnimRunnable = new Runnable() {
        public void run() {
            _anim.startAnimation();
        }
    };

    /**
     * Integer-snapped copy of _bounds, rebuilt by roundBounds and used for the layout params.
     */
    protected Constants.Rect _roundedBounds = new Constants.Rect();


    /**
     * Leaves the description null; one must be set before preload, load, unload or bounds
     * initialisation, which all dereference it.
     */
    public LayoutElement(Context context) {
        super(context);
        init();
    }


    /**
     * The description is applied before init(), so init's defaults, including the enabled
     * preloading fade, replace the flag that setLayoutElementDescription cleared.
     */
    public LayoutElement(Context context, T layoutElementDescription) {
        super(context);
        setLayoutElementDescription(layoutElementDescription);
        _inFullscreen = true;
        init();
    }

    /**
     * Multiplies the relative frame fractions by a reference size and by baseScale. Example:
     * origin x 0.25 and width 0.5 on a 1024-wide page at scale 0.75 give x 192 and width 384. The
     * rect stays empty when desc is null, when mode 5 has no parent yet, or when frame or page
     * size is missing.
     */
    private Constants.Rect computeBoundsFromRelativeFrame(LayoutElementDescription desc, double baseScale) {
        final Constants.Rect bounds = new Constants.Rect();
        if (desc != null) {
            final Constants.Rect frame = desc.getRelativeFrame();
            double widthRef = 0f;
            double heightRef = 0f;

            // page content mode 5 takes its reference size from the parent container
            boolean isScreenPageMode;
            // The mode check reads this element's own description, not the desc argument.
            if (getLayoutElementDescription() != null && getLayoutElementDescription().getParentPage() != null) {
                isScreenPageMode = getLayoutElementDescription().getParentPage().getPageContentMode() == 5;
            } else {
                isScreenPageMode = false;
            }

            if (isScreenPageMode) {
                if (_parentLayoutContainer != null) {
                    Constants.Rect parentPageFrame = _parentLayoutContainer.getBounds();
                    widthRef = parentPageFrame.size.width;
                    heightRef = parentPageFrame.size.height;
                } else {
                    // The empty result makes initBounds try the absolute fallback, and makes the
                    // animation listener retry its setup later.
                    return bounds;
                }
            } else {
                Constants.Size originalPageSize = desc.getOriginalPageSize();
                if (frame == null || originalPageSize == null) {
                    return bounds;
                }
                widthRef = originalPageSize.width;
                heightRef = originalPageSize.height;
            }

            // In mode 5 a null frame leaves the rect empty even though the reference size is
            // known.
            if (frame != null) {
                bounds.origin.x = frame.origin.x * widthRef * baseScale;
                bounds.origin.y = frame.origin.y * heightRef * baseScale;
                bounds.size.width = frame.size.width * widthRef * baseScale;
                bounds.size.height = frame.size.height * heightRef * baseScale;
            }
        }
        return bounds;
    }

    /**
     * Allocates the reused objects before any geometry method can run, then builds the visibility
     * animations; the debug stroke paint gets a random colour.
     */
    private void init() {
        _sizeInScreenPhoneRecycle = new int[2];
        _rectInScreenPhoneTemp = new Constants.Rect();
        _bounds = new Constants.Rect();
        _parallaxPosition = new PointF();

        _paintDebug = new Paint(Paint.ANTI_ALIAS_FLAG);
        _paintDebug.setStyle(Paint.Style.STROKE);
        _paintDebug.setStrokeWidth(2);
        _paintDebug.setColor(AQColorUtils.getRandomColor());
        _blockGesture = false;
        _isPreloadingFadeEnabled = true;

        _isRunningAlphaAnimation = false;

        buildAnimations();
        if (ReaderEngineConstants.DEBUG_ENRICHMENTS_INFO) {
            debugInit();
        }
    }

    /**
     * Bounds are computed only while still empty, so reattaching to another container keeps the
     * old bounds until initBounds or setFactorScale runs.
     */
    public void setLayoutContainerParent(LayoutContainer layoutContainer) {
        _parentLayoutContainer = layoutContainer;

        if (_bounds.isEmpty()) {
            initBounds();
        }
    }

    public LayoutContainer getLayoutContainerParent() {
        return _parentLayoutContainer;
    }

    public double getParentScale() {
        return _parentScale;
    }

    /**
     * Origin comes from the window location and size from _bounds, then the result goes through
     * the parent's screen-bounds intersect.
     */
    public Constants.Rect getRectInScreenPhone() {
        getLocationOnScreen(_sizeInScreenPhoneRecycle);
        _rectInScreenPhoneTemp.origin.x = _sizeInScreenPhoneRecycle[0];
        _rectInScreenPhoneTemp.origin.y = _sizeInScreenPhoneRecycle[1];
        _rectInScreenPhoneTemp.size.width = _bounds.size.width;
        _rectInScreenPhoneTemp.size.height = _bounds.size.height;

        if (_parentLayoutContainer != null) {
            _parentLayoutContainer.getParentBoundsInScreenUpdate().intersect(_rectInScreenPhoneTemp);
        }

        return _rectInScreenPhoneTemp;
    }

    /**
     * Uses 512 as the per-side cap.
     */
    public Bitmap getSelfBitmap(Bitmap recycleBitmap) {
        return getSelfBitmap(recycleBitmap, 512);
    }

    /**
     * A reusable bitmap keeps its own size and is erased to transparent; otherwise each side is
     * capped at maxRes. The canvas scale fits the view into the bitmap without keeping aspect: a
     * 1024x300 view with cap 512 gives 512x300 and scales 0.5 by 1.0. A zero-sized view makes
     * Bitmap.createBitmap throw.
     */
    public Bitmap getSelfBitmap(Bitmap recycleBitmap, int maxRes) {
        Bitmap bitmap;
        if (recycleBitmap != null && !recycleBitmap.isRecycled()) {
            bitmap = recycleBitmap;
            recycleBitmap.eraseColor(Color.TRANSPARENT);
        } else {
            bitmap = Bitmap.createBitmap(Math.min(maxRes, getWidth()), Math.min(maxRes, getHeight()), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.scale((float) bitmap.getWidth() / getWidth(), (float) bitmap.getHeight() / getHeight());
        // Drawing is enabled only for this call and set back to true afterwards whatever the
        // earlier flag was.
        setWillNotDraw(false);
        draw(canvas);
        setWillNotDraw(true);
        return bitmap;
    }

    /**
     * Reads scale and screen-fit scale from the parent and computes the relative frame at their
     * product. If both this and the absolute fallback are empty, _bounds keeps its previous value
     * but is still rounded and onInitBounds still fires. Autoplay animations are then rewound to
     * their start.
     */
    public void initBounds() {
        if (_parentLayoutContainer != null) {
            _parentScale = _parentLayoutContainer.getScale();
            _layoutScale = _parentLayoutContainer.getScreenFitScale();
        }

        Constants.Rect newFrame = computeBoundsFromRelativeFrame(_layoutElementDescription, _parentScale * _layoutScale);

        if (newFrame.isEmpty()) {
            // Fallback for elements without a usable page-relative frame. Their absolute bounds
            // are in dp and are scaled by densityDpi / 160, so 480 dpi gives 3 and 240 dpi gives 1.5.
            if (!_layoutElementDescription.getNonPageRelativeBounds().isEmpty()) {
                Constants.Rect absolrectFrame = new Constants.Rect();
                absolrectFrame.set(_layoutElementDescription.getNonPageRelativeBounds());

                int densityDPI = getResources().getConfiguration().densityDpi;
                double deviceDensity = densityDPI / 160d;
                newFrame = absolrectFrame.scale(deviceDensity);
                setBounds(newFrame);
            }
        } else {
            setBounds(newFrame);
        }
        roundBounds();
        onInitBounds();
        if (_anim != null && getLayoutElementDescription() != null && getLayoutElementDescription().getAnimationDescription() != null && getLayoutElementDescription().getAnimationDescription().isAutoPlay())
            _anim.seekTo(0);

    }


    /**
     * Hook invoked after bounds are set and rounded.
     */
    protected void onInitBounds() {
    }

    /**
     * Builds a bare description from a relative frame and zero-sized params; bounds are not
     * computed here.
     */
    public void initWithoutDescription(Constants.Rect relativeFrame, Constants.Size exportPageSize) {
        _layoutElementDescription = (T) new LayoutElementDescription();
        _layoutElementDescription.setRelativeFrame(relativeFrame, exportPageSize);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0, 0);
        params.setMargins(0, 0, 0, 0);
        setLayoutParams(params);
    }

    /**
     * Places the element through top-left margins. The parallax offset is rounded by adding 0.5
     * and truncating toward zero, so 2.6 gives 3 but -2.7 gives -2. The layout params must already
     * be FrameLayout params.
     */
    public void updateBounds() {
        roundBounds();

        // the parallax offset is applied through the margins
        int x = (int) _roundedBounds.origin.x + (int) (_parallaxPosition.x + .5f);
        int y = (int) _roundedBounds.origin.y + (int) (_parallaxPosition.y + .5f);

        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.width = (int) _roundedBounds.size.width;
        params.height = (int) _roundedBounds.size.height;
        params.setMargins(x, y, 0, 0);

        requestLayout();
    }

    /**
     * Rounds the two edges rather than the size, so touching elements share an edge. Example: x
     * 10.4 and width 20.4 give left 10, right round(30.8) = 31, width 21.
     */
    protected void roundBounds() {
        _roundedBounds.origin.x = Math.round((float) _bounds.origin.x);
        _roundedBounds.origin.y = Math.round((float) _bounds.origin.y);
        _roundedBounds.size.width = (Math.round((float) (_bounds.origin.x + _bounds.size.width)) - _roundedBounds.origin.x);
        _roundedBounds.size.height = (Math.round((float) (_bounds.origin.y + _bounds.size.height)) - _roundedBounds.origin.y);
    }

    public abstract LayoutElementEventWellListener<?> getEventWellListener();

    /**
     * Multiplies the current bounds, so repeated calls compound. Example: scale 2 on 100x50 at
     * (10,10) gives 200x100 at (20,20). _parentScale is refreshed from the parent, or 1 without
     * one.
     */
    public void setFactorScale(double scale) {
        if (_parentLayoutContainer != null) {
            _parentScale = _parentLayoutContainer.getScale();
        } else {
            _parentScale = 1;
        }
        _bounds.origin.x *= scale;
        _bounds.origin.y *= scale;
        _bounds.size.width *= scale;
        _bounds.size.height *= scale;

        updateBounds();
    }

    /**
     * Returns the live rect; changing it bypasses updateBounds.
     */
    public Constants.Rect getBounds() {
        return _bounds;
    }

    /**
     * Copies the values so the caller's rect is not kept, then lays out again.
     */
    public void setBounds(Constants.Rect bounds) {
        _bounds.origin.x = bounds.origin.x;
        _bounds.origin.y = bounds.origin.y;
        _bounds.size.width = bounds.size.width;
        _bounds.size.height = bounds.size.height;

        updateBounds();
    }

    /**
     * convenience method to activate automatic fade of layout element.
     * Automatic fade make content to disappear during preloading phase.
     */
    public void activePreloadingFade() {
        _isPreloadingFadeEnabled = true;
    }

    /**
     * convenience method to disactivate automatic fade of layout element.
     * Automatic fade make content to disappear during preloading phase.
     */
    public void disablePreloadingFade() {
        _isPreloadingFadeEnabled = false;
    }

    /**
     * Raises alpha to 1 over 300 ms. The null listener clears any listener that
     * setVisibilityWithAnimation left on the view's shared ViewPropertyAnimator.
     */
    @SuppressLint("NewApi")
    Runnable _preloadingFadeOut = new Runnable() {

        @Override
        public void run() {
            animate().alpha(1).setDuration(300).setListener(null);
        }
    };

    /**
     * convenience method to get the fade state
     */
    private boolean isPreloadingFadeEnabled() {
        // The fade applies only when it is enabled and the element is currently meant to be
        // visible.
        return _isPreloadingFadeEnabled && getDPVisibility();
    }

    /**
     * Hides the element instantly before the fade-up posted after it.
     */
    Runnable _preloadingFadeInit = new Runnable() {

        @Override
        public void run() {
            setAlpha(0);
        }
    };

    /**
     * Starts from the description's hidden flag, lets a persisted per-element entry and then a
     * group entry override it, each receiving the current value as fallback, and returns the
     * inverse. A null description counts as visible.
     */
    public boolean getDPVisibility() {
        boolean value = _layoutElementDescription != null && _layoutElementDescription.isHidden();
        LEPersistance lePersitance = LEPersistance.getInstance();
        if (_layoutElementDescription != null && lePersitance != null) {
            value = lePersitance.getLEEntry(_layoutElementDescription.getID(), "hidden", value);
            value = lePersitance.getGroupIDEntry(_layoutElementDescription.getGroupsIDs(), "hidden", value);
        }
        return !value;
    }

    /**
     * Both fade runnables are posted, so they run in order after preload returns: alpha is first
     * set to 0 and then animated back to 1, even if onRestoreLEState already set alpha on the main
     * thread.
     */
    public void preload() {
        if (isPreloadingFadeEnabled()) {
            _handler.post(_preloadingFadeInit);
        }
        _isInCurrentPage = false;
        setLoadContentState(Status.LoadState.Loading);

        onRestoreLEState();
        onPreload();

        if (isPreloadingFadeEnabled()) {
            _handler.post(_preloadingFadeOut);
        }
    }

    /**
     * After onStart and an optional autoplay start, each generic action typed "reset" sends a quiz
     * event carrying this element's ID and the action's content ID. The loop dereferences the
     * description without a null check.
     */
    public void start() {
        onStart();

        if (_layoutElementDescription != null) {
            AnimationDescription animationDesc = _layoutElementDescription.getAnimationDescription();
            if (animationDesc != null && animationDesc.isAutoPlay()) {
                startAnimationFromDescription();
            }
        }

        // if there is a reset request, then broadcast the quiz event
        for (AveActionDescription desc : getLayoutElementDescription().getAllAveActions()) {
            if (desc instanceof AveGenAction) {
                if (desc.getTypeId() != null) {
                    if (desc.getTypeId().equals("reset")) {
                        String contentId = desc.getContentID();
                        String quizEventLEID = getLayoutElementDescription().getID();
                        AveActionQuizEvent quizEvent = new AveActionQuizEvent(quizEventLEID);
                        quizEvent.setContentId(contentId);
                        performOnAveAction(quizEvent);
                    }
                }
            }
        }
    }

    /**
     * Default says content is ready without waiting.
     */
    public boolean needTimeToLoad() {
        return false;
    }

    /**
     * Runs the full lifecycle in its required order.
     */
    public void loadManually() {
        preload();
        load();
        start();
    }

    /**
     * Hooks called from the description animation listener when it starts and ends.
     */
    protected void onLEAnimationStart() {

    }

    protected void onLEAnimationEnd() {

    }

    public abstract void onPreload();

    public abstract void onStart();

    public abstract void onPause();

    public abstract void onDestroy();

    /**
     * Load state None also zeroes the recorded memory size. Only the pending fade-up is removed
     * here.
     */
    public void destroy() {
        _isInCurrentPage = false;
        setLoadContentState(Status.LoadState.None);
        // cancel a pending fade in
        _handler.removeCallbacks(_preloadingFadeOut);
        onDestroy();
    }

    public void setIsParallaxActive(boolean active) {
        _isParallaxActive = active;
    }

    public boolean getIsParallaxActive() {
        return _isParallaxActive;
    }

    /**
     * The base rect is the relative frame at scale 1. Each frame translates it by a path point and
     * scales it by layout times parent scale into _bounds. View scale uses the offsets as pivot,
     * and alpha follows the fade type.
     */
    public AnimationMultiple.AnimationMultipleListener buildAnimationFromDescription(final LayoutElementDescription desc) {
        return new AnimationMultiple.AnimationMultipleListener() {

            private Matrix transformMatrix = new Matrix();
            private RectF originalRectF = new RectF();
            private RectF destRectF = new RectF();
            private PathMeasure measure;
            private AnimationDescription animDesc;
            private float[] pos = new float[2];
            // 0 leaves alpha alone, 1 fades in and 2 fades out.
            private int fadeAnimType = 0;
            private boolean isInitialized = false;
            {
                // Initialisation runs at construction and again on each start. Once a base rect
                // has been found, the flag makes later calls do nothing.
                init();
            }

            // getAlphaAnimType is read without a null check, so desc must carry an animation
            // description. The flag is set only for a non-empty frame, so a mode-5 element without
            // a parent retries on each start.
            private void init() {
                if (!isInitialized) {
                    animDesc = desc.getAnimationDescription();
                    fadeAnimType = animDesc.getAlphaAnimType();

                    Constants.Rect scaledFrame = computeBoundsFromRelativeFrame(desc, 1f);
                    convertToRectF(originalRectF, scaledFrame);

                    if (animDesc.getPath() != null) {
                        measure = new PathMeasure(animDesc.getPath(), false);
                    }
                    isInitialized = !scaledFrame.isEmpty();
                }
            }

            // Helpers to move between the description rect and RectF edges.
            public void convertToRect(Constants.Rect r, RectF rf) {
                r.origin.x = rf.left;
                r.origin.y = rf.top;
                r.size.width = rf.width();
                r.size.height = rf.height();
            }

            public void convertToRectF(RectF rf, Constants.Rect r) {
                rf.set((float) r.origin.x, (float) r.origin.y, (float) (r.origin.x + r.size.width), (float) (r.origin.y + r.size.height));
            }

            // value[0] is progress between 0 and 1, matching the range the AnimationMultiple is
            // built with. Example: path length 200 at progress 0.5 reads the point 100 along the
            // path, and a target scaleX of 2 gives 1.5.
            @Override
            public void onAnimationMultipleChanged(Object animation, float[] value) {

                float interpolatedTime = value[0];
                if (animDesc == null) {
                    return;
                }

                try {
                    transformMatrix.reset();
                    // set path translation
                    if (measure != null) {
                        // Without a path, pos stays at its earlier values, which start at zero.
                        float translLen = measure.getLength() * interpolatedTime;
                        measure.getPosTan(translLen, pos, null);
                    }
                    // Translation comes before scaling, so path offsets are in page-reference
                    // units. Example: left 100, path x 50 and combined scale 0.5 give a
                    // destination left of 75.
                    transformMatrix.postTranslate(pos[0], pos[1]);
                    // set scale transformation
                    float scaleX = 1f + interpolatedTime * (animDesc.getScaleX() - 1f);
                    float scaleY = 1f + interpolatedTime * (animDesc.getScaleY() - 1f);

                    // set offset and pivot

                    float newWidth = originalRectF.width();
                    float offsetX = animDesc.getOffsetX();
                    float newX = pos[0] + originalRectF.left;

                    float newHeight = originalRectF.height();
                    float offsetY = animDesc.getOffsetY();
                    float newY = pos[1] + originalRectF.top;

                    // Offsets are fractions of the view size, so 0.5 scales around the centre.
                    setPivotX(getWidth() * animDesc.getOffsetX());
                    setPivotY(getHeight() * animDesc.getOffsetY());

                    setScaleX(scaleX);
                    setScaleY(scaleY);

                    // Overwrites _bounds each frame, replacing anything set through setBounds
                    // while the animation runs.
                    transformMatrix.postScale((float) (_layoutScale * _parentScale), (float) (_layoutScale * _parentScale));
                    transformMatrix.mapRect(destRectF, originalRectF);

                    convertToRect(_bounds, destRectF);
                    updateBounds();

                    float opacity = 1;

                    // Example at progress 0.25: fade-in gives opacity 0.25 and fade-out gives
                    // 0.75.
                    if (fadeAnimType == 1) {
                        opacity = (0 + (interpolatedTime * (1 - 0)));
                    } else if (fadeAnimType == 2) {
                        opacity = (1 + (interpolatedTime * (0 - 1)));
                    }

                    if (fadeAnimType != 0) {
                        setAlpha(opacity);
                        // This goes through the overridden setVisibility, which also sets alpha to
                        // 1; the next frame applies the faded value again.
                        if (opacity > 0 && getVisibility() != View.VISIBLE) {
                            setVisibility(View.VISIBLE);
                        }
                    }

                } catch (Exception e) {
                    // Exceptions from a frame are printed and swallowed instead of reaching the
                    // animation driver.
                    e.printStackTrace();
                }

            }

            @Override
            public void onAnimationMultipleStarted(Object animation) {
                // Retries setup so a frame that was empty at construction can be picked up once
                // the parent is known.
                init();
                onLEAnimationStart();
            }

            @Override
            public void onAnimationMultipleEnded(Object animation) {
                onLEAnimationEnd();
            }

            @Override
            public void onAnimationMultipleStopped(Object animation) {

            }

        };
    }

    /**
     * Both animations report to this element, whose onAnimationEnd runs any awaiting animation.
     */
    protected void buildAnimations() {
        _animVisibilityOut = new AlphaAnimation(1, 0);
        _animVisibilityOut.setDuration(500);
        _animVisibilityOut.setFillAfter(true);
        _animVisibilityOut.setAnimationListener(this);

        _animVisibilityIn = new AlphaAnimation(0, 1);
        _animVisibilityIn.setDuration(500);
        _animVisibilityIn.setFillAfter(true);
        _animVisibilityIn.setAnimationListener(this);
    }

    public void onParentVisibleRectChange(Constants.Rect new_visibleRect, Constants.Rect new_parentRect) {
        _currentVisibleRect = new_visibleRect;
        _currentParentRect = new_parentRect;
    }

    /**
     * Hook for subclasses; nothing is done by default.
     */
    public void softRefresh() {

    }

    /**
     * dx and dy are the scroll movement, sx and sy the scroll position, px and py the parent size.
     * isBackground and the page lookup dereference the parent container, so one must be attached.
     */
    public void onParentScrollPositionChanged(int dx, int dy, int sx, int sy, int px, int py, boolean fromUser, LayoutContainer.Direction direction) {

        if (isBackground() || getVisibility() == View.GONE || py == 0 || px == 0 || (dx == 0 && dy == 0)) {
            // no parallax on background elements
            // no parallax if height/width of parent is 0
            // no parallax if there is no movement

            _parallaxPosition.x = 0;
            _parallaxPosition.y = 0;
            updateBounds();
            return;
        }

        // The parallax of the page transition comes from the parent's page.
        PageTransition.ParallaxItem parallaxTypeOfThePage = _parentLayoutContainer.getPage().getNextPageParallax();

        if (_isParallaxActive && parallaxTypeOfThePage != null) {
            parallaxCalculus(parallaxTypeOfThePage, dx, dy, sx, sy, px, py, fromUser, direction);
        }

        // Margins are refreshed even when parallax is inactive, so any rounding changes still
        // reach the layout.
        updateBounds();
    }

    /**
     * Offsets are recomputed from the current movement, not accumulated. SIMPLE example: parent
     * width 1000, centre x 250, left-to-right, amplitude 0.2 and dx 100 give ratio -0.05 and an x
     * offset of -5. DOUBLE example: centre 750, sx 0, width 1000 give 750/500 = 1.5, times 0.2 =
     * 0.3, and with dx -100 an offset of 30, because only the ratio carries a sign.
     */
    protected void parallaxCalculus(PageTransition.ParallaxItem parallaxTypeOfThePage, int dx, int dy, int sx, int sy, int px, int py, boolean fromUser, LayoutContainer.Direction direction) {
        float amplitude = parallaxTypeOfThePage.getAmplitude();
        PageTransition.ParallaxType parallaxType = parallaxTypeOfThePage.getType();

        double leCenterX = _bounds.origin.x + (_bounds.size.width / 2d);
        double leCenterY = _bounds.origin.y + (_bounds.size.height / 2d);

        if (parallaxType == PageTransition.ParallaxType.NONE) {
            if (_parallaxPosition.x != 0) {
                _parallaxPosition.x = 0;
            }

            if (_parallaxPosition.y != 0) {
                _parallaxPosition.y = 0;
            }
        } else if (parallaxType == PageTransition.ParallaxType.SIMPLE) {
            double ratioX = 0d;
            double ratioY = 0d;
            // Only one axis gets a ratio for SIMPLE; the other stays 0, so its offset is 0.
            if (direction == LayoutContainer.Direction.LEFT_TO_RIGHT)
                ratioX = leCenterX / (double) px;
            else if (direction == LayoutContainer.Direction.RIGHT_TO_LEFT)
                ratioX = (px - leCenterX) / (double) px;
            else if (direction == LayoutContainer.Direction.TOP_TO_BOTTOM)
                ratioY = leCenterY / (double) py;
            else if (direction == LayoutContainer.Direction.BOTTOM_TO_TOP) ratioY = (py - leCenterY) / (double) py;

            ratioX *= -amplitude;
            ratioY *= -amplitude;

            _parallaxPosition.set((float) (dx * ratioX), (float) (dy * ratioY));
        } else if (parallaxType == PageTransition.ParallaxType.DOUBLE) {
            double ratioX = (leCenterX - sx) / (px / 2f);
            double ratioY = (leCenterY - sy) / (py / 2f);

            ratioX *= amplitude;
            ratioY *= amplitude;
            _parallaxPosition.set((float) (Math.abs(dx) * ratioX), (float) (Math.abs(dy) * ratioY));
        } else if (parallaxType == PageTransition.ParallaxType.MULTIPLE) {
            // when the scroll happens along one axis only, the other axis offset is derived from it

            float divPx = px;
            float divPy = py;

            double ratioX = (leCenterX - sx) / (divPx / 2.0f);
            double ratioY = (leCenterY - sy) / (divPy / 2.0f);

            ratioX *= amplitude;
            ratioY *= amplitude;

            // Example: dx 100, dy 0, width 1000, height 2000 give offsetX 0.1 and offsetY 200, so
            // the y offset is 200 times ratioY.
            if (dy == 0 && dx != 0) {
                //only x on dx
                float offsetX = dx / divPx;
                float offsetY = offsetX * divPy;

                _parallaxPosition.set((float) (Math.abs(dx) * ratioX), (float) (Math.abs((int) offsetY) * ratioY));
            } else if (dy != 0 && dx == 0) {
                //only y on dy
                float offsetY = dy / divPy;
                float offsetX = offsetY * divPx;

                _parallaxPosition.set((float) (Math.abs((int) offsetX) * ratioX), (float) (Math.abs(dy) * ratioY));
            } else {
                _parallaxPosition.set((float) (Math.abs(dx) * ratioX), (float) (Math.abs(dy) * ratioY));
            }
        }
    }

    public boolean isInCurrentPage() {
        return _isInCurrentPage;
    }

    /**
     * Feeds toString with visibility, size and the description.
     */
    public void addDebugExtras(Map<String, Object> extras) {
        extras.put("visible", (getVisibility() == View.VISIBLE));
        extras.put("size", String.valueOf(getWidth()) + " * " + getHeight());
        extras.put("model", _layoutElementDescription);
    }

    public boolean isBlockGesture() {
        return _blockGesture;
    }

    public void setBlockGesture(boolean blockGesture) {
        this._blockGesture = blockGesture;
    }

    /**
     * True whenever a description with an animation description is present, whether or not it is
     * running.
     */
    public boolean isAnimatedFromDescription() {
        return (_layoutElementDescription != null && _layoutElementDescription.getAnimationDescription() != null);
    }

    /**
     * Marks the element current and restores persisted visibility before the subclass loads
     * content. The injected state is posted so it is applied after onLoad returns, and the
     * description is dereferenced without a null check.
     */
    public void load() {
        _isInCurrentPage = true;
        onRestoreLEState();
        onLoad();

        /* if we have a pending injected state, we restore it on the next
		 * handler loop
		 */
        if (_layoutElementDescription.getInjectedState() != null) {
            _handler.post(new Runnable() {
                public void run() {
                    restoreInstanceState(_layoutElementDescription.getInjectedState());

                    // set the state to null, don't try to reinject it later
                    _layoutElementDescription.injectState(null);
                }
            });
        }
    }

    public abstract void onLoad();

    public abstract void onUnload();

    /**
     * Visibility is saved before cancelling the alpha animation, whose cancel listener would
     * otherwise force the final visibility first. The description animation is then stopped and
     * rewound before the subclass unloads.
     */
    public void unload() {
        _isInCurrentPage = false;
        onSaveLEState();
        if (_alphaAnim != null)
            _alphaAnim.cancel();
        stopAnimationFromDescription();
        clearAnimation();
        onUnload();
    }

    /**
     * Save this layout element state.
     *
     * @return whether the layout element is persistent
     */
    protected boolean onSaveLEState() {
        // Only persistent elements are saved; INVISIBLE and GONE are both stored as hidden. Unlike
        // getDPVisibility, the persistence instance is not null-checked here.
        if (_layoutElementDescription.isPersistent()) {
            boolean isHidden = getVisibility() != View.VISIBLE;
            LEPersistance.getInstance().addLEEntry(_layoutElementDescription.getID(), "hidden", isHidden);
            return true;
        }
        return false;
    }

    /**
     * Restore this layout element state.
     */
    protected void onRestoreLEState() {
        // Runs at once on the main thread and is posted otherwise, since visibility and alpha must
        // change on the UI thread.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                setVisibilityWithAlpha(getDPVisibility() ? View.VISIBLE : View.INVISIBLE);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            _handler.post(task);
        }
        // Autoplay animations are rewound so the element shows its first frame until start.
        AnimationDescription animationDesc = _layoutElementDescription.getAnimationDescription();
        if (_anim != null && animationDesc != null && animationDesc.isAutoPlay())
            _anim.seekTo(0);

    }

    /**
     * Hands this element to every listener registered for the fullscreen request interface.
     */
    protected void dispatchFullscreenRequest() {
        DispatchListenersManager.getInstance().perform(new DispatchEvent1<FullscreenLEActivity.FullscreenLEActivityRequestListener, LayoutElement<?>>(FullscreenLEActivity.FullscreenLEActivityRequestListener.class) {
            @Override
            public void dispatch(FullscreenLEActivity.FullscreenLEActivityRequestListener listener, LayoutElement<?> le) {
                listener.onFullscreenActivityRequest(le);
            }
        }, LayoutElement.this);
    }

    /**
     * Same as above, with the intent, request code and ID passed along as boxed values.
     */
    protected void dispatchFullscreenRequest(final Intent intent, final int requestCode, final int newId) {
        DispatchListenersManager.getInstance().perform(new DispatchEvent4<FullscreenLEActivity.FullscreenLEActivityRequestListener, LayoutElement<?>, Intent, Integer, Integer>(FullscreenLEActivity.FullscreenLEActivityRequestListener.class) {
            @Override
            public void dispatch(FullscreenLEActivity.FullscreenLEActivityRequestListener listener, LayoutElement<?> le, Intent int1, Integer int2, Integer int3) {
                listener.onFullscreenActivityRequest(le, int1, int2, int3);
            }
        }, LayoutElement.this, intent, requestCode, newId);
    }

    /**
     * Pauses the description animation before the subclass hook.
     */
    public void pause() {
        pauseAnimationFromDescription();
        onPause();
    }

    /**
     * Does nothing by default; overrides must call super.
     */
    @CallSuper
    public void previousContentIndex() {
        // Override me !
    }

    /**
     * Set the <code>LayoutElementDescription</code> and initialise the {@link AnimationMultiple}, if needed.
     *
     * @param layoutElementDescription The <code>LayoutElementDescription</code> to set.
     */
    public T getLayoutElementDescription() {
        return _layoutElementDescription;
    }

    /**
     * The unchecked cast is not verified at runtime. Scales reset to 1 and params to zero size
     * until bounds are computed. An animated description gets a 0-to-1 AnimationMultiple with its
     * duration, loop and reverse flags, and the preloading fade is turned off because the
     * animation drives alpha.
     */
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription) {
        _layoutElementDescription = (T) layoutElementDescription;
        setLoadContentState(Status.LoadState.None);
        _parentScale = 1f;
        _layoutScale = 1f;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0, 0);
        params.setMargins(0, 0, 0, 0);
        setLayoutParams(params);

        AnimationDescription animationDesc = _layoutElementDescription.getAnimationDescription();
        if (animationDesc != null) {
            disablePreloadingFade();
            _anim = new AnimationMultiple(0.0f, 1f, animationDesc.getDuration());
            _anim.setLoop(animationDesc.isLooped());
            _anim.setReversed(animationDesc.isReversed());
            _anim.addAnimationMultipleListener(buildAnimationFromDescription(_layoutElementDescription));
            Easing easing = Easing.LINEAR;
            // Easing codes 1, 2 and 3 choose quadratic in, out and in-out; any other code keeps
            // linear.
            if (animationDesc.getEasing() == 1)
                easing = Easing.QUADRATIC_IN;
            else if (animationDesc.getEasing() == 2)
                easing = Easing.QUADRATIC_OUT;
            else if (animationDesc.getEasing() == 3)
                easing = Easing.QUADRATIC_IN_OUT;
            // easing is never null at this point, so an easing is always set.
            if (easing != null)
                _anim.setAnimationEasing(easing);

        } else {
            _anim = null;
        }
    }

    /**
     * Activity lifecycle hooks; both do nothing by default.
     */
    public void onActivityPause() {
    }

    public void onActivityResume() {
    }

    /**
     * Dispatches event 1053 with old and new index only when the context is an AVEReaderContext
     * and the index changed. With the base getContentIndex returning -1, any index other than -1
     * counts as a change.
     */
    @CallSuper
    public void changeContentIndex(int index) {
        int previousIndex = getContentIndex();
        if (getContext() instanceof AVEReaderContext && previousIndex != index)
            EventBusUtils.dispatchLEEvent((AVEReaderContext) getContext(), 1053, getLayoutElementDescription(), previousIndex, index);
    }

    @CallSuper
    public void nextContentIndex() {
        // Override me !
    }

    public int getContentIndex() {
        // Subclasses without content indices log a warning and return -1.
        Log.w(LOG_TAG, "getContentIndex is not implemented in this LayoutElement.");
        return -1;
    }

    /**
     * Hook for subclasses; nothing is done by default.
     */
    public void cancelLoading() {
    }

    /**
     * Interface for an animation waiting for the visibility animation to finish
     */
    public interface AwaitingAnimationListener {
        void launchAnimation();

        boolean hasStarted();
    }

    private AwaitingAnimationListener _awaitingAnimationListener;

    /**
     * Set the {@link AwaitingAnimationListener}, the one we are interested in.
     *
     * @param awaitingAnimationListener
     */
    public void setAwaitingAnimationListener(AwaitingAnimationListener awaitingAnimationListener) {
        _awaitingAnimationListener = awaitingAnimationListener;
    }

    /**
     * Get the {@link AwaitingAnimationListener}.
     *
     * @return the {@link AwaitingAnimationListener} of the {@link LayoutElement}
     */
    public AwaitingAnimationListener getAwaitingAnimationListener() {
        return _awaitingAnimationListener;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        performAwaitingAnimation();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Launches the awaiting animation, if any, once and clears it.
     */
    private void performAwaitingAnimation() {
        if (_awaitingAnimationListener == null || !_awaitingAnimationListener.hasStarted()) {
            clearAnimation();
        }
        if (getAwaitingAnimationListener() != null && !_awaitingAnimationListener.hasStarted()) {
            _awaitingAnimationListener.launchAnimation();
            _awaitingAnimationListener = null;
        }
    }

    /**
     * Default duration is 500 ms.
     */
    public void setVisibilityWithAnimation(int visibility) {
        setVisibilityWithAnimation(visibility, 500);
    }

    /**
     * Uses the view's shared ViewPropertyAnimator, which starts on its own and whose listener
     * replaces any earlier one. Showing ends at alpha 1; hiding ends INVISIBLE with alpha 0. Both
     * cancel paths force that final state. The running flag makes setRotationWithAnimation skip
     * while a fade is in progress.
     */
    public void setVisibilityWithAnimation(int visibility, long duration) {
        ViewPropertyAnimator alphaAnim;
        if (visibility == View.VISIBLE) {
            alphaAnim = animate().alpha(1).setDuration(duration);
            alphaAnim.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    _isRunningAlphaAnimation = false;
                    setAlpha(1);
                    performAwaitingAnimation();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    _isRunningAlphaAnimation = false;
                    performAwaitingAnimation();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // Calls the FrameLayout method directly, because the override would set alpha
                    // to 1 and skip the fade-in.
                    LayoutElement.super.setVisibility(View.VISIBLE);
                    _isRunningAlphaAnimation = true;
                }
            });
        } else {
            alphaAnim = animate().alpha(0).setDuration(duration);
            alphaAnim.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    _isRunningAlphaAnimation = false;
                    setAlpha(0);
                    setVisibility(View.INVISIBLE);
                    performAwaitingAnimation();
                }

                @SuppressLint("NewApi")
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    _isRunningAlphaAnimation = false;
                    // The override used here also sets alpha to 0, matching the finished fade.
                    setVisibility(View.INVISIBLE);
                    performAwaitingAnimation();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    _isRunningAlphaAnimation = true;
                }
            });
        }

        _alphaAnim = alphaAnim;
    }

    /**
     * Screen-fit scale from the parent, multiplied with _parentScale for relative frames and
     * animation frames.
     */
    protected double _layoutScale;

    /**
     * Clears view Animations only; a running ViewPropertyAnimator is left to finish.
     */
    public void stopVisibilityAnimation() {
        clearAnimation();
        _isRunningAlphaAnimation = false;
    }

    /**
     * Alpha snaps to 1 for VISIBLE and to 0 for INVISIBLE or GONE.
     */
    public void setVisibilityWithAlpha(int visibility) {
        setAlpha((visibility == View.VISIBLE ? 1 : 0));
        super.setVisibility(visibility);
    }

    /**
     * Routes every caller through the alpha snapping, including framework and subclass calls.
     */
    @Override
    public void setVisibility(int visibility) {
        setVisibilityWithAlpha(visibility);
    }

    public boolean isRunningAlphaAnimation() {
        return _isRunningAlphaAnimation;
    }

    //    ------------------------------------------------------
    //    ACTIONS
    //    ------------------------------------------------------

    public void setOnActionListener(AveActionListener listener) {
        _aveActionListener = listener;
    }

    public AveActionListener getAveActionListener() {
        return _aveActionListener;
    }

    /**
     * Without a listener, the action is dropped.
     */
    public void performOnAveAction(AveActionDescription action) {
        if (_aveActionListener != null) {
            _aveActionListener.onAveActionHappened(this, action);
        }
    }

    public void performOnAveActions(List<AveActionDescription> actions) {
        if (_aveActionListener != null) {
            _aveActionListener.onAveActionsHappened(this, actions);
        }
    }

    /**
     * Other action types are ignored; the list is taken from the action by reference.
     */
    public void setTapActions(AveActionDescription actionDescription) {
        if (actionDescription instanceof AveActionSetTapActions) {
            AveActionSetTapActions tapAction = (AveActionSetTapActions) actionDescription;
            _onTapActions = tapAction.getTapActions();
            _tapActionsToExecute = tapAction.getNumberOfExecutions();
        }
    }

    public List<AveActionDescription> getOnTapActions() {
        return _onTapActions;
    }

    /**
     * A tapAction has been executed: decrements {@link LayoutElement#_tapActionsToExecute}
     */
    public void onTapActionExecuted() {
        _tapActionsToExecute--;
    }

    /**
     * Get how many times the actions associated with a tap event should still be executed
     *
     * @see LayoutElement#_tapActionsToExecute
     * @return the remaining number of executions
     */
    public int getNumberOfTimesOnTapActionsShouldBeExecuted() {
        return _tapActionsToExecute;
    }

    /**
     * Pauses only when running, so calling it twice does nothing.
     */
    public void pauseAnimationFromDescription() {
        if (_anim != null && _anim.isAnimationRunning()) {
            _anim.pauseAnimation();
        }
    }

    /**
     * Reposting after removal restarts the description's delay on each call, so only the last
     * call's start takes effect.
     */
    public void startAnimationFromDescription() {
        if (_anim != null && _anim != null) { // have animation
            AnimationDescription animationDesc = _layoutElementDescription.getAnimationDescription();
            if (animationDesc != null) {
                _handler.removeCallbacks(_startAnimRunnable);
                _handler.postDelayed(_startAnimRunnable, animationDesc.getDelay());
            }
        }
    }

    /**
     * Cancels a pending delayed start; stop and rewind only happen once progress is past 0.
     */
    public void stopAnimationFromDescription() {
        if (_anim != null) { // have animation
            _handler.removeCallbacks(_startAnimRunnable);
            if (_anim.getSeek() > 0) {
                _anim.stopAnimation();
                _anim.seekToStart();
            }
        }
    }

    /**
     * Default for elements without fullscreen support; it only logs.
     */
    public void startFullscreen() {
        Log.w(LOG_TAG, "Warning : request for fullscreen on a wrong LayoutElement !");
        Log.w(LOG_TAG, "launchFullScrenActivity not implemented for : " + this.getClass().getName());
    }

    /**
     * In fullscreen the context must be an Activity, which is finished. Otherwise event 1051 is
     * dispatched if the context is an AVEReaderContext, and the request goes to the listeners.
     */
    protected void toggleFullscreenWithAnimation() {
        if (_inFullscreen) {
            ((Activity) getContext()).finish();
        } else {
            if (getContext() instanceof AVEReaderContext) {
                EventBusUtils.dispatchLEEvent((AVEReaderContext) getContext(), 1051, getLayoutElementDescription());
            }
            dispatchFullscreenRequest();
        }
    }

    /**
     * Same choice as above, forwarding intent, request code and ID with the request.
     */
    protected void toggleFullscreenWithAnimation(final Intent intent, final int requestCode, final int newId) {
        if (_inFullscreen) {
            ((Activity) getContext()).finish();
        } else {
            if (getContext() instanceof AVEReaderContext) {
                EventBusUtils.dispatchLEEvent((AVEReaderContext) getContext(), 1051, getLayoutElementDescription());
            }
            dispatchFullscreenRequest(intent, requestCode, newId);
        }
    }

    public void setInFullscreen(boolean inFullscreen) {
        _inFullscreen = inFullscreen;
    }

    /**
     * Default saves nothing; load passes an injected state to restoreInstanceState.
     */
    public LayoutElementState saveInstanceState() {
        return null;
    }

    public void restoreInstanceState(LayoutElementState parcelabe) {
    }

    /**
     * Dereferences the description and its parent page.
     */
    public PagePositionLocation getLocation() {
        return _layoutElementDescription.getParentPage().getLocation();
    }

    /**
     * Loaded recomputes the memory size, None zeroes it, and other states keep the last value; the
     * state is written afterwards.
     */
    protected synchronized void setLoadContentState(Status.LoadState loadState) {
        if (loadState == Status.LoadState.Loaded) {
            computeMemorySize();
        } else if (loadState == Status.LoadState.None) {
            _layoutElementDescription.getStatus().setMemorySize(0);
        }

        _layoutElementDescription.getStatus().setState(loadState);
    }

    protected synchronized void computeMemorySize() {
        // Memory size is only measured in debug mode.
        if (ReaderEngineConstants.DEBUG_MODE) {
            long size = onComputeMemorySize();
            _layoutElementDescription.getStatus().setMemorySize(size);
        }
    }

    protected long onComputeMemorySize() {
        return 0;
    }

    private Paint _paintDebug;
    protected Paint _debugPaint = new Paint();
    /**
     * Stays -1 until debugInit converts 10 dp to pixels.
     */
    protected int _debugTextSize = -1;

    /**
     * Children draw first and the debug overlay goes on top: a frame rect, then ID, type and
     * dimensions on lines one, two and three text heights down.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (ReaderEngineConstants.DEBUG_ENRICHMENTS_INFO) {

            _debugPaint.setColor(getDebugOverlayColor());
            CanvasUtils.debugRect(canvas, 0, 0, getWidth(), getHeight(), _debugPaint);
            int textOffset = _debugTextSize;
            if (_layoutElementDescription != null) {
                _debugPaint.setColor(getDebugTextColor());
                CanvasUtils.debugText(canvas, "ID: " + _layoutElementDescription.getID(), 0, textOffset, _debugPaint);
                CanvasUtils.debugText(canvas, "Type: " + _layoutElementDescription.getClass().getSimpleName(), 0, textOffset + _debugTextSize, _debugPaint);
            } else {
                _debugPaint.setColor(Color.RED);
                CanvasUtils.debugText(canvas, "No bound desc???", 0, textOffset, _debugPaint);
            }
            CanvasUtils.debugText(canvas, "Dim: " + getWidth() + " * " + getHeight(), 0, textOffset + _debugTextSize * 2, _debugPaint);
        }
    }

    protected int getDebugOverlayColor() {
        return 0x11ff0000;
    }

    protected int getDebugTextColor() {
        return Color.GREEN;
    }

    /**
     * Four text lines below the overlay's top.
     */
    protected int getDebugTextOffset() {
        return _debugTextSize * 4;
    }

    void debugInit() {
        _debugTextSize = Pixels.convertDipsToPixels(10);
        _debugPaint.setTextSize(_debugTextSize);
    }

    /**
     * Builds output such as "[Name@1a2b, visible = true, size = 100 * 50, model = ...]". The
     * extras are in HashMap order, which is unspecified.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        Map<String, Object> extras = new HashMap<String, Object>();
        addDebugExtras(extras);
        builder.append('[');
        builder.append(getClass().getSimpleName());
        builder.append('@');
        builder.append(Integer.toHexString(hashCode()));
        for (Map.Entry<String, Object> entry : extras.entrySet()) {
            builder.append(", ");
            builder.append(entry.getKey());
            builder.append(" = ");
            builder.append(entry.getValue());
        }
        builder.append(']');
        return builder.toString();

    }

    /**
     * Default accept visits nothing.
     */
    public void accept(LayoutElementVisitor visitor) {
    }

    /**
     * True when the element spans the page content's full height or full width from the parent's
     * origin. Example: parent origin y 0 and content height 1000 with an element at y 0 and height
     * 1000 is background. A parent container is required.
     */
    public boolean isBackground() {
        Constants.Rect parentBounds = _parentLayoutContainer.getBounds();
        Constants.Rect boundsWithoutPadding = _parentLayoutContainer.getBoundsWithoutPadding();
        boundsWithoutPadding.origin.x -= _parentLayoutContainer.getPageHorizontalPadding();
        boundsWithoutPadding.origin.y -= _parentLayoutContainer.getPageVerticalPadding();
        Constants.Point leOrigin = getBounds().origin;
        Constants.Point parentOrigin = parentBounds.origin;
        // covers the whole page height or the whole page width
        if (leOrigin.y <= parentOrigin.y && leOrigin.y + getBounds().size.height >= parentOrigin.y + boundsWithoutPadding.size.height) {
            return true;
        }
        return leOrigin.x <= parentOrigin.x && leOrigin.x + getBounds().size.width >= parentOrigin.x + boundsWithoutPadding.size.width;
    }

    /**
     * Skipped while a fade runs. Angles are negated and applied by a zero-length RotateAnimation
     * around the centre. Differing angles on a shown view rotate; equal nonzero angles on a shown
     * view reapply that rotation; every other case returns. Example: 0 to 90 builds
     * RotateAnimation(0, -90).
     */
    public void setRotationWithAnimation(float fromDegrees, float toDegrees) {
        if (!_isRunningAlphaAnimation) {
            Animation animation;
            if (fromDegrees != toDegrees && isShown()) {
                animation = new RotateAnimation(-fromDegrees, -toDegrees, getWidth() / 2, getHeight() / 2);
            } else {
                if (fromDegrees != toDegrees || !isShown() || toDegrees == 0.0F) {
                    return;
                }
                animation = new RotateAnimation(-fromDegrees, -toDegrees, getWidth() / 2, getHeight() / 2);
            }
            animation.setDuration(0L);
            startAnimation(animation);
            animation.setFillAfter(true);
        }
    }
}
