/*
 * Manages a pair of selection-handle views, backward and forward, around a PDF text selection.
 * showCarets anchors the first handle at the bottom-left of the annotation's first enclosing
 * rectangle and the second at the bottom-right of the last one, adds them to the reference
 * ViewGroup and scales them by the display's horizontal scale. The first showCarets call that
 * places both handles calls manage, which records the excerpt's absolute index range, gives the
 * handles fixed ids and registers this manager as their touch listener; later calls only refresh
 * the range. While activated, pressing a handle sets the direction and expanding flag and notifies
 * the CursorListener, and lifting ends the expansion.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.selection;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.layoutelements.pdf.annotation.PDFTextAnnotation;

import java.security.InvalidParameterException;

/**
 * Basic implementation of cursor manager
 */
public class SimpleCursorManager implements View.OnTouchListener, CursorManager {

    /**
     * The ids are assigned in bindCursors and onTouch maps them back to a direction, so the two
     * values must stay distinct.
     */
    private static final int BACWARD_CURSOR_ID = 1;
    private static final int FORWARD_CURSOR_ID = 2;

    public enum CursorPosition {
        BOTTOM_LEFT, BOTTOM_RIGHT
    }

    private CursorListener _cursorListener;

    /**
     * Index 0 is the backward handle and index 1 the forward one; showCarets and bindCursors
     * address both slots directly.
     */
    private SelectionCursor[] _cursors;

    /**
     * Stays FORWARD until the backward handle is pressed.
     */
    private PDFTextSelector.SelectionDirection _currentDirection = PDFTextSelector.SelectionDirection.FORWARD;
    /**
     * Holds the excerpt's absolute start and end index, replaced on every changeIndex call.
     */
    private int[] indexes;
    /**
     * When false, onTouch ignores every event, including ACTION_UP, so stopSelection is not
     * reached through touch.
     */
    private boolean activated;

    /**
     * True from an accepted ACTION_DOWN on a handle until stopSelection; while true, further
     * presses on either handle are ignored.
     */
    private boolean _expanding;

    /**
     * Tells showCarets whether manage has already bound the cursors; manage clears it and
     * showCarets sets it right after.
     */
    private boolean _managed;

    /**
     * Chooses between an animated and an immediate hide in hideCarets.
     */
    private boolean _fadeOut;

    /**
     * Sizes the handle to a square of size times ratio, e.g. size 60 and ratio 0.5 give 30 by 30,
     * anchored to the bottom corner, and returns the containing layout rather than the handle.
     */
    private static View position(FrameLayout layout, ImageView handle, int size, float ratio, CursorPosition position) {
        int gravity = Gravity.BOTTOM | Gravity.LEFT;
        if (position == CursorPosition.BOTTOM_RIGHT) {
            gravity = Gravity.BOTTOM | Gravity.RIGHT;
        }
        handle.setLayoutParams(new FrameLayout.LayoutParams((int) (size * ratio), (int) (size * ratio), gravity));
        layout.addView(handle);
        return layout;
    }

    /**
     * Clamps size into [min, max]; with min 20 and max 80, size 10 gives 20, 50 gives 50 and 100
     * gives 80.
     */
    private static int getWanted(int min, int max, int size) {
        int wanted = min;
        if (size > min) {
            if (size >= max) {
                wanted = max;
            } else {
                wanted = size;
            }
        }
        return wanted;
    }

    /**
     * Retrieve a basic cursor view
     * 
     * @param context
     * @param min
     * @param max
     * @param size
     * @param resId
     * @param ratio
     * @param position
     * @return the cursor view
     */
    public static View getBasicCursorView(Context context, int min, int max, int size, int resId, float ratio,
            CursorPosition position) {
        // The outer square uses the clamped size and the inner handle is a ratio of it.
        int s = getWanted(min, max, size);
        FrameLayout.LayoutParams pms = new FrameLayout.LayoutParams(s, s);
        FrameLayout layout = new FrameLayout(context);
        layout.setLayoutParams(pms);
        layout.setBackgroundColor(Color.RED);
        ImageView handle = new ImageView(context);
        handle.setImageDrawable(context.getResources().getDrawable(resId));
        return position(layout, handle, s, ratio, position);
    }

    /**
     * Construction does not validate or bind the cursors; that happens in manage.
     */
    public SimpleCursorManager(SelectionCursor[] cursors, CursorListener cursorListener) {
        _cursorListener = cursorListener;
        _cursors = cursors;
        _fadeOut = false;
        activated = true;
    }

    /**
     * Throws when the array is null or does not hold exactly two cursors.
     */
    private void assertValid() {
        if (_cursors == null || _cursors.length != 2) {
            throw new InvalidParameterException("Manager need two cursors");
        }
    }

    /**
     * The ids let onTouch tell which handle was pressed, and the same listener instance serves
     * both.
     */
    private void bindCursors() {
        _cursors[0].setId(BACWARD_CURSOR_ID);
        _cursors[1].setId(FORWARD_CURSOR_ID);

        _cursors[0].setOnTouchListener(this);
        _cursors[1].setOnTouchListener(this);
    }

    private void fadeIn(final View cursor) {
        Animation anim = AnimationUtils.loadAnimation(cursor.getContext(), android.R.anim.fade_in);
        anim.setDuration(300);
        cursor.startAnimation(anim);
    }

    /**
     * Visibility is set to GONE only when the 300 ms animation ends, so the handle stays drawn
     * while it fades.
     */
    private void fadeOut(final View cursor) {
        Animation anim = AnimationUtils.loadAnimation(cursor.getContext(), android.R.anim.fade_out);
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                cursor.setVisibility(View.GONE);
            }
        });
        cursor.startAnimation(anim);
    }

    /**
     * Returns null when the annotation is null or has no enclosing rectangles.
     */
    private RectF getFirstRect(PDFTextAnnotation textAnnotation) {
        RectF[] rects = getRectFs(textAnnotation);
        if (rects != null && rects.length > 0) {
            return rects[0];
        }
        return null;
    }

    private RectF getLastRect(PDFTextAnnotation textAnnotation) {
        RectF[] rects = getRectFs(textAnnotation);
        if (rects != null && rects.length > 0) {
            return rects[rects.length - 1];
        }
        return null;
    }

    private RectF[] getRectFs(PDFTextAnnotation textAnnotation) {
        if (textAnnotation == null) {
            return null;
        }
        return textAnnotation.getEnclosingRects();
    }

    /**
     * Detaches a global-layout listener; SelectionCursor uses it so its layout callback runs once
     * per registration.
     */
    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * activate a cursor manager: a cursor manager, as a listener between a set of cursor and a text selection, can be
     * used to manage selection between multiple layouts.
     */
    public void activate() {
        this.activated = true;
    }

    /**
     * Updates the index range where cursors can be tied from the excerpt's absolute start and end indexes
     * 
     * @param excerpt
     */
    public void changeIndex(TextExcerpt excerpt) {
        indexes = new int[] { excerpt.getAbsoluteStartIndex(), excerpt.getAbsoluteEndIndex() };
    }

    /**
     * desactivate a cursor manager: a cursor manager, as a listener between a set of cursor and a text selection, can be
     * used to manage selection between multiple layouts.
     */
    @Override
    public void desactivate() {
        this.activated = false;
    }

    @Override
    public PDFTextSelector.SelectionDirection getDirection() {
        return _currentDirection;
    }

    /**
     * Returns the same field as getDirection.
     */
    public PDFTextSelector.SelectionDirection getExpandingDirection() {
        return _currentDirection;
    }

    @Override
    public void hideCarets(PDFTextAnnotation textAnnotation, ViewGroup reference, PDFTextHelper invalidator) {
        // The annotation, reference and helper arguments are not used; only _fadeOut decides how
        // each handle disappears.
        for (int i = 0; i < _cursors.length; i++) {
            if (_fadeOut) {
                fadeOut((View) _cursors[i]);
            } else {
                ((View) _cursors[i]).setVisibility(View.GONE);
            }
        }

    }

    public boolean isExpanding() {
        return _expanding;
    }

    /**
     * Bind the cursors with their respective index. This abstraction allows having different views hosting the
     * text-selection engine
     * 
     * @param excerpt
     */
    public void manage(TextExcerpt excerpt) {
        // Clearing the flags here means a re-managed pair starts idle; showCarets sets _managed
        // back to true after this returns.
        _expanding = false;
        _managed = false;

        assertValid();

        changeIndex(excerpt);
        bindCursors();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!activated) {
            return false;
        }
        // Any lift ends the current expansion regardless of which handle is involved, and the
        // event is not consumed.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            stopSelection();
            return false;
        }
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            // dont care
            return false;
        }
        PDFTextSelector.SelectionDirection direction;
        // A press is accepted only when no expansion is in progress, so pressing the other handle
        // mid-drag does nothing.
        if (v.getId() == BACWARD_CURSOR_ID && !_expanding) {
            direction = PDFTextSelector.SelectionDirection.BACKWARD;
        } else if (v.getId() == FORWARD_CURSOR_ID && !_expanding) {
            direction = PDFTextSelector.SelectionDirection.FORWARD;
        } else {
            return false;
        }
        // Direction and flag are set before the listener call so the listener can read them
        // through getDirection.
        _currentDirection = direction;

        _expanding = true;

        _cursorListener.onCursorSelected(this);
        return false;
    }

    @Override
    public void setCursorListener(CursorListener listener) {
        this._cursorListener = listener;
    }

    public void setFadeOut(boolean fadeOut) {
        _fadeOut = fadeOut;
    }

    @Override
    public View[] showCarets(PDFTextAnnotation textAnnotation, ViewGroup reference, PDFTextHelper invalidator,
            DisplayContext displayContext) {

        // Without a first rectangle nothing is placed and the caller gets null.
        RectF rect = getFirstRect(textAnnotation);
        if (rect == null) {
            return null;
        }
        // The backward handle's anchor is the first rectangle's bottom-left corner, truncated to
        // whole pixels.
        _cursors[0].setReference(new Point((int) rect.left, (int) rect.bottom));
        _cursors[0].setScale(displayContext.getScaleX());
        _cursors[0].setMargin();
        // Adding only when parentless avoids adding a view that already has a parent, which
        // Android rejects with an exception.
        if (_cursors[0].getParent() == null) {
            reference.addView(_cursors[0]);
        }

        // If no last rectangle is found, the first handle keeps its placement but visibility and
        // binding are skipped.
        rect = getLastRect(textAnnotation);
        if (rect == null) {
            return _cursors;
        }

        // The forward handle's anchor is the last rectangle's bottom-right corner.
        _cursors[1].setReference(new Point((int) rect.right, (int) rect.bottom));
        _cursors[1].setScale(displayContext.getScaleX());
        if (_cursors[1].getParent() == null) {
            reference.addView(_cursors[1]);
        }
        // Binding ids and touch listeners happens once; later calls only update the index range.
        if (!_managed) {
            manage(textAnnotation.getExcerpt());
            _managed = true;
        } else {
            changeIndex(textAnnotation.getExcerpt());
        }

        // Applies the forward handle's margin from its freshly set reference point.
        _cursors[1].setMargin();

        _cursors[0].setVisibility(View.VISIBLE);
        _cursors[1].setVisibility(View.VISIBLE);

        // push cursors top of the view stack
        _cursors[0].bringToFront();
        // Bringing each handle to the front keeps it drawn above the page content added to the
        // same parent.
        _cursors[1].bringToFront();

        return _cursors;
    }

    /**
     * Ends the current expansion and notifies the listener that the cursor lost focus
     */
    public void stopSelection() {
        // Clears the expansion so the next press on a handle is accepted again.
        _expanding = false;
        _cursorListener.onCursorLostFocus(this);
    }

    /**
     * Holds a reference point with separate width and height ratios.
     */
    public static class CursorInfo {
        Point _reference;
        float _ratioWidth, _ratioHeigh;

        public CursorInfo(Point reference, float ratioW, float ratioH) {
            _reference = reference;
            _ratioWidth = ratioW;
            _ratioHeigh = ratioH;
        }

        public float getRatioHeigh() {
            return _ratioHeigh;
        }

        public float getRatioWidth() {
            return _ratioWidth;
        }

        public Point getReference() {
            return _reference;
        }

        public void setRatioHeigh(float _ratioHeigh) {
            this._ratioHeigh = _ratioHeigh;
        }

        public void setRatioWidth(float _ratioWidth) {
            this._ratioWidth = _ratioWidth;
        }

        public void setReference(Point reference) {
            this._reference = reference;
        }
    }

    /**
     * Square FrameLayout, clamped between min and max, that holds a handle image and positions
     * itself by margins so a chosen point of it lands on a reference point.
     */
    public static class SelectionCursor extends FrameLayout {
        private Point _reference;
        /**
         * Starting at 0 makes the first setScale with a nonzero scale always recompute the size.
         */
        private float _scale = 0;
        private int _max, _min;
        private int _size;
        /**
         * Base size multiplied by the scale in setScale before clamping.
         */
        private int _naturalSize;
        /**
         * Fractions of the width and height subtracted from the reference point in setMargin.
         */
        private float _surfaceXMarginRatio;
        private float _surfaceYMarginRatio;
        private View _handle;
        private float _handleRatio;
        private int _cursorGravity;

        public SelectionCursor(Context context, int min, int max, int size, int naturalSize) {
            super(context);
            _max = max;
            _min = min;
            _naturalSize = naturalSize;
            _size = size;
            // Replaces the raw size with its clamped value.
            _size = getWanted(min, max, size);
            setLayoutParams(new FrameLayout.LayoutParams(_size, _size));

        }

        private int getWanted(int min, int max, int size) {
            int wanted = min;
            if (size > min) {
                if (size >= max) {
                    wanted = max;
                } else {
                    wanted = size;
                }
            }
            return wanted;
        }

        /**
         * With reference (100, 200), width 40, and ratios 0.5 and 0, the margins become left 80
         * and top 200; before the first layout the width is 0 and the margin equals the reference.
         */
        private void setMargin() {
            FrameLayout.LayoutParams pms = (FrameLayout.LayoutParams) getLayoutParams();
            pms.setMargins(_reference.x - (int) (getWidth() * _surfaceXMarginRatio),
                    _reference.y - (int) (getHeight() * _surfaceYMarginRatio), 0, 0);
            setLayoutParams(pms);
        }

        /**
         * Before the first layout the surface width is 0, so the handle starts at 0 by 0 until
         * resizeSurface's layout callback resizes it.
         */
        public SelectionCursor cursor(int resourceId, float ratio, int gravity) {
            _cursorGravity = gravity;
            ImageView handle = new ImageView(getContext());
            handle.setImageDrawable(handle.getResources().getDrawable(resourceId));
            _handle = handle;
            _handleRatio = ratio;
            resizeHandle();
            addView(_handle);
            return this;
        }

        /**
         * Stores the ratios that setMargin later applies; returns this for chaining.
         */
        public SelectionCursor positionSurface(float marginX, float marginY) {
            this._surfaceXMarginRatio = marginX;
            this._surfaceYMarginRatio = marginY;
            return this;
        }

        public void resizeHandle() {
            FrameLayout.LayoutParams pms = new FrameLayout.LayoutParams((int) (getWidth() * _handleRatio),
                    (int) (getHeight() * _handleRatio), _cursorGravity);
            _handle.setLayoutParams(pms);
        }

        /**
         * The new layout params carry no margins, so after the next layout the callback
         * unregisters itself, resizes the handle from the new width and height and reapplies the
         * margins.
         */
        public void resizeSurface() {
            setLayoutParams(new FrameLayout.LayoutParams(_size, _size));
            final View self = this;
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    removeOnGlobalLayoutListener(self, this);
                    resizeHandle();
                    setMargin();
                }
            });
        }

        public void setReference(Point reference) {
            this._reference = reference;
        }

        public void setScale(float scale) {
            // Skipping an unchanged scale avoids a new layout pass and callback.
            if (_scale == scale) {
                return;
            }

            // clamp the size between min and max, adjusting the scale accordingly
            if (_naturalSize * scale < _min) {
                _size = _min;
                scale = (float) _min / _naturalSize;
            } else if (_naturalSize * scale > _max) {
                _size = _max;
                scale = (float) _max / _naturalSize;
            } else {
                _size = (int) (_naturalSize * scale);
            }
            // The stored scale is the clamped one, so a later call with the original unclamped
            // value does not match and recomputes again.
            _scale = scale;
            resizeSurface();
        }

    }
}
