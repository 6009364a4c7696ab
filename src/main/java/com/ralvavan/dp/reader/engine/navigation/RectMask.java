/*
 * Masks a layout container everywhere except one focus rectangle, using four rectangles (top,
 * bottom, left, right) painted with one mask paint. parentBoundsUpdated sets their outer edges
 * from the container bounds, and adjustMaskForRect sets their inner edges from a focus already
 * converted to container coordinates. The focus is given in original page coordinates;
 * adjustToLayoutContainer and adjustToScale convert it. As an animation listener, the mask moves
 * from the previous focus to the current one in step with the animated values, whose first two
 * entries give the travelled distance and whose third is the scale. setCurrentFocus has to be
 * called before the animation starts, so the last and current foci differ.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.engine.ReaderEngineSettings;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.utils.AnimationMultiple;

public class RectMask implements AnimationMultiple.AnimationMultipleListener {

    private static final String LOG_TAG = "RectMask";

    /**
     * Added to both start values when start and end give a zero distance, so the later division by
     * _distDelta never divides by zero.
     */
    private static final float OFFSET_FOR_FULL_PAGE_PANEL = 0.0001f;

    protected final static Paint.Style DEFAULT_STYLE = Paint.Style.FILL;

    protected final static int DEBUG_COLOR = Color.argb(128, 255, 0, 0);

    /**
     * The mask Rects
     */
    private Rect _rectDelta, _tmpFocus, _lastFocus, _currentFocus, _topMask, _bottomMask, _leftMask, _rightMask;
    /**
     * The mask {@link Paint}
     */
    private Paint _maskPaint;
    /**
     * The debug {@link Paint} initialized with {@link #DEBUG_COLOR} and using {@link #DEFAULT_STYLE};
     */
    private Paint _debugPaint;

    /**
     * Start values of the running animation; entries 0 and 1 feed the distance and entry 2 is the
     * start scale.
     */
    private float[] _fromValues;
    /**
     * Distance from start to end values, the denominator of the interpolation fraction; 0 when no
     * animation is set up.
     */
    private float _distDelta = 0;
    /**
     * True only between a start that passed every check and the end callback; it picks
     * interpolation over snapping.
     */
    private boolean _animate = false;

    private LayoutContainer _parentContainer;

    // CONSTRUCTORS
    public RectMask(@NonNull LayoutContainer container) {
        this(container, ContextCompat.getColor(container.getContext(), R.color.white_mask_comics_transparent), DEFAULT_STYLE);
    }

    /**
     * Initialize _maskPaint with {@param maskColor} and {@link #DEFAULT_STYLE}
     *
     * @see #_maskPaint
     * @param maskColor
     */
    public RectMask(@NonNull LayoutContainer container, int maskColor) {
        this(container, maskColor, DEFAULT_STYLE);
    }

    /**
     * Initialize _maskPaint with {@param maskColor} and {@param maskStyle}
     *
     * @param maskColor
     * @param maskStyle
     */
    public RectMask(@NonNull LayoutContainer container, int maskColor, Paint.Style maskStyle) {
        initialize();
        // A global MASK_COLOR of -1 means use the given colour; any other value overrides it.
        if (ReaderEngineSettings.MASK_COLOR == -1) {
            this.setMaskColor(maskColor);
        } else {
            this.setMaskColor(ReaderEngineSettings.MASK_COLOR);
        }
        this.setMaskStyle(maskStyle);

        _parentContainer = container;
        // Needs initialize() to have created the rectangles and _parentContainer to be set, since
        // it reads the container bounds.
        parentBoundsUpdated();
    }

    /**
     * Initialize _maskPaint with {@param maskStyle}
     *
     * @param maskStyle
     */
    public RectMask(@NonNull LayoutContainer container, Paint.Style maskStyle) {
        this(container, ContextCompat.getColor(container.getContext(), R.color.white_mask_comics_transparent), maskStyle);
    }

    /**
     * Initialize the _maskPaint with {@param maskPaint},
     * if no {@param maskPaint} is passed warn the user it is null and this._maskPaint keeps the
     * default {@link Paint} created by initialize().
     *
     * @param maskPaint
     */
    public RectMask(@NonNull LayoutContainer container, Paint maskPaint) {
        // With a null paint, the default paint from initialize() is kept.
        if (maskPaint == null) {
            Log.w(LOG_TAG, "RectMask(LayoutContainer, Paint)::{@param maskPaint} is null, " +
                    "this._maskPaint will be initialized with a default Paint.");
        }
        // initialize() creates a plain default paint first, then a non-null argument replaces it;
        // this constructor applies neither MASK_COLOR nor a style.
        initialize();
        if (maskPaint != null) {
            this._maskPaint = maskPaint;
        }
        _parentContainer = container;
        parentBoundsUpdated();
    }

    // METHODS
    private void adjustMaskForRect(Rect focus) {
        // Sets only the inner edges: the top mask ends at the focus top, the left and right masks
        // span the focus's vertical range, and the bottom mask starts at the focus bottom. Outer
        // edges stay as parentBoundsUpdated left them. A null focus changes nothing and skips the
        // redraw.
        if (focus != null) {
            _topMask.bottom = focus.top;
            this._leftMask.right = focus.left;
            this._leftMask.top = _topMask.bottom;
            this._leftMask.bottom = focus.bottom;
            _bottomMask.top = focus.bottom;
            // set horizontal for Left & Right
            this._rightMask.left = focus.right;
            _rightMask.top = focus.top;
            _rightMask.bottom = _bottomMask.top;
            if (_parentContainer != null) {
                _parentContainer.invalidate();
            }
        }
    }

    /**
     * Computes the focus rect inside the layoutContainer, from the original page size to the
     * container bounds, including the page padding.
     *
     * @return
     */
    private Rect adjustToLayoutContainer(Rect rect) {
        // Returns an empty Rect when there is no container or no rect. Each coordinate is scaled
        // by the ratio of container bounds (without padding) to the original page size, then the
        // page padding, times the container scale, is added.
        Rect adjusted = new Rect();
        if (_parentContainer != null && rect != null) {
            LayoutContainer lc = _parentContainer;
            Constants.Rect bounds = lc.getBoundsWithoutPadding();

            Constants.Size originalSize = lc.getOriginalSize();

            int left = (int) (((rect.left / originalSize.width) * bounds.size.width));
            int top = (int) (((rect.top / originalSize.height) * bounds.size.height));

            // Width and height are scaled on their own and added to the new left and top, so right
            // and bottom follow from them.
            int width = (int) (((rect.width() / originalSize.width) * bounds.size.width));
            int height = (int) (((rect.height() / originalSize.height) * bounds.size.height));

            adjusted.left = left + (int)(_parentContainer.getPageHorizontalPadding() * _parentContainer.getScale());
            adjusted.right = adjusted.left + width;
            adjusted.top = top + (int)(_parentContainer.getPageVerticalPadding() * _parentContainer.getScale());
            adjusted.bottom = adjusted.top + height;
        }

        return adjusted;
	}

    /**
     * Same conversion with an explicit scale. With rect (10, 20)-(110, 70), scale 2 and paddings 5
     * and 3: left 20+10=30, right 30+200=230, top 40+6=46, bottom 46+100=146.
     */
    private Rect adjustToScale(Rect rect, double scale) {
        Rect adjusted = new Rect();
        if (_parentContainer != null && rect != null) {
            adjusted.top = (int) (rect.top * scale);
            adjusted.left = (int) (rect.left * scale);

            int width = (int) (rect.width() * scale);
            int height = (int) (rect.height() * scale);

            adjusted.left += (int)(_parentContainer.getPageHorizontalPadding() * scale);
            adjusted.right = adjusted.left + width;

            adjusted.top += (int)(_parentContainer.getPageVerticalPadding() * scale);
            adjusted.bottom = adjusted.top + height;
        }

        return adjusted;
    }

    /**
     * Initialize :
     * <ul>
     * <li>{@link #_maskPaint}</li>
     * <li>{@link #_debugPaint}</li>
     * <li>the mask, delta and focus Rect fields.</li>
     * </ul>
     */
    private void initialize() {
        // _lastFocus and _currentFocus stay null until setCurrentFocus, and _fromValues until an
        // animation starts.
        this._maskPaint = new Paint();
        this._debugPaint = new Paint();
        this._debugPaint.setColor(DEBUG_COLOR);
        this._debugPaint.setStyle(DEFAULT_STYLE);

        this._rectDelta = new Rect();
        this._topMask = new Rect();
        this._bottomMask = new Rect();
        this._leftMask = new Rect();
        this._rightMask = new Rect();
        this._tmpFocus = new Rect();
    }

    /**
     * Clears the per-edge delta and the distance so a new animation does not reuse the previous
     * one's numbers.
     */
    private void resetDelta() {
        if (_rectDelta != null) {
            _rectDelta.left = 0;
            _rectDelta.right = 0;
            _rectDelta.top = 0;
            _rectDelta.bottom = 0;
        } else
            this._rectDelta = new Rect();
        _distDelta = 0;
    }

    /**
     * @param canvas
     */
    public void draw(Canvas canvas) {
        // Nothing is drawn until a focus is set. The debug rectangle shows _tmpFocus during an
        // animation, otherwise the current focus mapped to the container.
        if (this._currentFocus != null) {
            canvas.drawRect(_topMask, _maskPaint);
            canvas.drawRect(_bottomMask, _maskPaint);
            canvas.drawRect(_leftMask, _maskPaint);
            canvas.drawRect(_rightMask, _maskPaint);
            if (ReaderEngineConstants.DEBUG_MASK) {
                Rect f = _animate ? _tmpFocus : adjustToLayoutContainer(_currentFocus);
                canvas.drawRect(f, _debugPaint);
            }
        }
    }

    /**
     * Uses the container's own bounds as the focus, so the masks cover at most the area outside
     * those bounds; _currentFocus is left as it was.
     */
    public void focusContainer() {
        if (_parentContainer != null) {
            Rect f = new Rect((int) _parentContainer.getBounds().left(), (int) _parentContainer.getBounds().top(),
                    (int) _parentContainer.getBounds().right(), (int) _parentContainer.getBounds().bottom());
            adjustMaskForRect(f);
        }
    }

    public void focusOriginalContainer() {
        if (_parentContainer != null) {
            // Unlike the methods that follow the current focus, this rectangle is the original
            // page size at the origin, passed without conversion.
            Rect f = new Rect(0, 0, (int) _parentContainer.getOriginalSize().width, (int) _parentContainer.getOriginalSize().height);
            adjustMaskForRect(f);
        }
    }

    /**
     * Re-applies the current focus, for when the container's size, padding or scale changed
     * without an animation.
     */
    public void forceUpdate() {
        if (this._currentFocus != null) {
            Rect r = adjustToLayoutContainer(_currentFocus);
            this.adjustMaskForRect(r);
        }
    }

    // LINKS WITH CALLBACKS

    /**
     * @see AnimationMultiple.AnimationMultipleListener#onAnimationMultipleChanged(Object,
     * float[])
     */
    @Override
    public void onAnimationMultipleChanged(Object sender, float[] values) {
        // Interpolation needs start values with at least three entries from
        // onAnimationMultipleStarted and a container; otherwise the last branch below just follows
        // the current focus.
        if (_fromValues != null && _fromValues.length >= 3 && _parentContainer != null) {
            if (_animate) {
                if (values != null && values.length >= 3) {
                    float stat = 0;
                    // The fraction is |dx+dy| / _distDelta, where dx and dy are how far entries 0
                    // and 1 have moved. From (0, 0) to (100, 50), _distDelta is 150; at (30, 20)
                    // the fraction is 50/150 = 1/3. With _distDelta 0 the fraction stays 0.
                    if (_distDelta != 0)
                        stat = (float) Math.sqrt(((values[0] - _fromValues[0] + (values[1] - _fromValues[1])) *
                                (values[0] - _fromValues[0] + (values[1] - _fromValues[1])))) / _distDelta;
                    stat = Math.abs(stat);
                    // The previous focus is mapped with the start scale, as in
                    // onAnimationMultipleStarted, so each edge moves from there by its delta times
                    // the fraction.
                    Rect last = this.adjustToScale(_lastFocus, _fromValues[2]);
                    this._tmpFocus = new Rect((int) (last.left + (_rectDelta.left * stat)),
                            (int) (last.top + (_rectDelta.top * stat)),
                            (int) (last.right + (_rectDelta.right * stat)),
                            (int) (last.bottom + (_rectDelta.bottom * stat)));

                    adjustMaskForRect(this._tmpFocus);
                }
            } else {
                // Not interpolating: follow the current focus at the animated scale values[2], or
                // by the container mapping when the values are missing.
                Rect final_focus = this._currentFocus;
                if (final_focus == null)
                    return;
                if (values != null && values.length >= 3) {
                    final_focus = this.adjustToScale(final_focus, values[2]);
                } else {
                    final_focus = this.adjustToLayoutContainer(final_focus);
                }

                adjustMaskForRect(final_focus);
            }
        } else {
            // No usable start values or no container: same snapping as the branch above.
            Rect final_focus = this._currentFocus;
            if (final_focus == null)
                return;
            if (values != null && values.length >= 3) {
                final_focus = this.adjustToScale(final_focus, values[2]);
            } else {
                final_focus = this.adjustToLayoutContainer(final_focus);
            }

            adjustMaskForRect(final_focus);
        }
    }

    /**
     * @see AnimationMultiple.AnimationMultipleListener#onAnimationMultipleEnded(Object)
     */
    @Override
    public void onAnimationMultipleEnded(Object sender) {
        // Snaps to the exact final focus. _lastFocus becomes the same object as _currentFocus, so
        // a later animation without a new setCurrentFocus does not interpolate.
        if (_currentFocus != null && _parentContainer != null) {
            this._animate = false;
            this.adjustMaskForRect(adjustToLayoutContainer(_currentFocus));
            this._tmpFocus = new Rect(_currentFocus);
            this._lastFocus = _currentFocus;
        }
        // Runs even when no focus is set, so a delta never carries into the next animation.
        this.resetDelta();
    }

    /**
     * @see AnimationMultiple.AnimationMultipleListener#onAnimationMultipleStarted(Object)
     */
    @Override
    public void onAnimationMultipleStarted(Object sender) {
        // Interpolation is set up only if both foci exist and are different objects (compared by
        // reference), the sender is an AnimationMultiple, and both value arrays have at least
        // three entries; any failure clears _animate.
        this.resetDelta();
        this._animate = true;

        if (_currentFocus != null && _lastFocus != null && _currentFocus != _lastFocus) {
            if (sender instanceof AnimationMultiple) {
                AnimationMultiple animation = ((AnimationMultiple) sender);
                _fromValues = animation.getFromValues();
                float[] _toValues = animation.getToValues();
                if (_fromValues != null && _toValues != null && _fromValues.length >= 3 && _toValues.length >= 3) {
                    // Delta per edge is the current focus at the target scale minus the last focus
                    // at the start scale.
                    Rect current = adjustToScale(_currentFocus, _toValues[2]);
                    Rect last = adjustToScale(_lastFocus, _fromValues[2]);
                    _rectDelta.top = current.top - last.top;
                    _rectDelta.bottom = current.bottom - last.bottom;
                    _rectDelta.left = current.left - last.left;
                    _rectDelta.right = current.right - last.right;

                    _distDelta = (float) Math.sqrt(
                            (_toValues[0] - _fromValues[0] + (_toValues[1] - _fromValues[1])) *
                                    (_toValues[0] - _fromValues[0] + (_toValues[1] - _fromValues[1]))
                    );
                    // A zero sum of moves, for example a change of scale alone, would divide by
                    // zero. With both start values raised by 0.0001, dx+dy becomes -0.0002, so
                    // _distDelta is 0.0002.
                    if (this._distDelta == 0) {
                        // Shift the origin slightly so the travelled distance is never zero
                        _fromValues[0] = _fromValues[0] + OFFSET_FOR_FULL_PAGE_PANEL;
                        _fromValues[1] = _fromValues[1] + OFFSET_FOR_FULL_PAGE_PANEL;
                        _distDelta = (float) Math.sqrt(
                                (_toValues[0] - _fromValues[0] + (_toValues[1] - _fromValues[1])) *
                                        (_toValues[0] - _fromValues[0] + (_toValues[1] - _fromValues[1]))
                        );
                        Log.i(LOG_TAG, "onAnimationMultipleStarted :: Not animating : Delta = 0.");
                    }
                } else {
                    _animate = false;
                    Log.i(LOG_TAG, "onAnimationMultipleStarted :: Not animating : Invalid animations values.");
                }
            } else {
                _animate = false;
                Log.i(LOG_TAG, "onAnimationMultipleStarted :: Not animating : Invalid sender.");
            }
        } else {
            _animate = false;
            Log.i(LOG_TAG, "onAnimationMultipleStarted :: Not animating : lastFocus(" + _lastFocus + ") _ currentFocus(" + _currentFocus + ")");
        }

        // Without interpolation the mask jumps straight to the current focus.
        if (!_animate && _currentFocus != null) {
            adjustMaskForRect(adjustToLayoutContainer(_currentFocus));
            _tmpFocus = new Rect(_currentFocus);
        }
    }

    /**
     * @see AnimationMultiple.AnimationMultipleListener#onAnimationMultipleStopped(Object)
     */
    @Override
    public void onAnimationMultipleStopped(Object sender) {
        // Freezes the mask where it stands: the interpolated rect while animating, otherwise the
        // current focus mapped to the container. _animate is not changed here.
        Rect f = (_animate && _tmpFocus != null) ? _tmpFocus : adjustToLayoutContainer(_currentFocus);
        adjustMaskForRect(f);
    }

    /**
     * Sets the outer edges of all four masks: left and top from the bounds origin, clamped at 0;
     * right and bottom from the bounds width and height. A null container raises a
     * NullPointerException, which is caught and logged.
     */
    public void parentBoundsUpdated() {
        try {
            if (this._topMask != null &&
                    this._bottomMask != null &&
                    this._leftMask != null &&
                    this._rightMask != null) {
                int l = (int)Math.max(0, _parentContainer.getBounds().left());
                int r = (int)_parentContainer.getBounds().size.width;
                int t = (int)Math.max(0, _parentContainer.getBounds().top());
                int b = (int)_parentContainer.getBounds().size.height;
                _topMask.top = t;
                _topMask.left = l;
                _topMask.right = r;
                _bottomMask.bottom = b;
                _bottomMask.left = l;
                _bottomMask.right = r;
                _leftMask.left = l;
                _rightMask.right = r;
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            Log.e(LOG_TAG, "Null parent in parentBoundsUpdated() !");
        }
    }

    /**
     * Archive the current {@link #_currentFocus} inside {@link #_lastFocus} before update it.
     */
    public void setCurrentFocus(Rect focus) {
        // The previous focus becomes _lastFocus, which onAnimationMultipleStarted uses as the
        // start of the move.
        _lastFocus = this._currentFocus;
        this._currentFocus = focus;
    }

    /**
     * Sets {@link #_maskPaint}.setColor(int) with {@param color}.
     *
     * @param color
     * @see #_maskPaint
     */
    public void setMaskColor(int color) {
        // _maskPaint is null only if initialize() has not run yet; then only an error is logged.
        if (this._maskPaint != null) {
            this._maskPaint.setColor(color);
        } else {
            Log.e(LOG_TAG, "setMaskColor::this._maskPaint is null.");
        }
    }

    /**
     * Sets {@link #_maskPaint}.setStyle(Style) with {@param style}
     *
     * @see #_maskPaint
     * @see Paint#setStyle(Paint.Style)
     * @param style
     */
    public void setMaskStyle(Paint.Style style) {
        if (this._maskPaint != null) {
            this._maskPaint.setStyle(style);
        } else {
            Log.e(LOG_TAG, "setMaskStyle::this._maskPaint is null.");
        }
    }
}
