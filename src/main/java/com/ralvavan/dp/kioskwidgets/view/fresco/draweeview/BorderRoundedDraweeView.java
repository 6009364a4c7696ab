/*
 * Draws one-pixel border lines over a Fresco drawee image, either along the view's own edges or
 * around the image's actual drawn bounds inside the padding. Which sides are drawn comes from a
 * bit mask of the BORDER_ constants held in _onBorders; all four sides and the relative mode are
 * on by default. onDraw lets the superclass paint the image first, then strokes the borders on top
 * with a paint whose color init reads from a resource.
 */
package com.ralvavan.dp.kioskwidgets.view.fresco.draweeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.ralvavan.kiosk.R;
import com.facebook.drawee.generic.GenericDraweeHierarchy;

/**
 * Extends a SimpleDraweeView and allow to specify if there is a border or not on its Bounds
 */

public class BorderRoundedDraweeView extends CacheSimpleDraweeView {

    /**
     * The side flags are distinct bits (left 1, right 2, top 4, bottom 8), so they can be OR-ed
     * together; the order they are declared in does not matter.
     */
    public static final int BORDER_BOTTOM = 1 << 3;
    public static final int BORDER_RIGHT = 1 << 1;

    public static final int BORDER_LEFT = 1;
    public static final int BORDER_TOP = 1 << 2;

    /**
     * All four bits together, value 15.
     */
    public static final int BORDER_DEFAULT = BORDER_LEFT | BORDER_RIGHT | BORDER_TOP | BORDER_BOTTOM;

    private static final boolean DEBUG = false;

    protected Paint _borderLinePaint;

    /**
     * Scratch rectangles reused on every draw so onDraw does not allocate.
     */
    protected RectF _imageBounds;
    protected Rect _borderBounds;

    protected int _onBorders;
    protected boolean _relativeBorders;
    protected Path _debugPath;

    public BorderRoundedDraweeView(Context context) {
        super(context);
        _imageBounds = new RectF();
        _onBorders = BORDER_DEFAULT;
        _relativeBorders = true;
        _borderBounds = new Rect();
        init();
    }

    public BorderRoundedDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        _imageBounds = new RectF();
        _onBorders = BORDER_DEFAULT;
        _relativeBorders = true;
        _borderBounds = new Rect();
        init();
    }

    public BorderRoundedDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _imageBounds = new RectF();
        _onBorders = BORDER_DEFAULT;
        _relativeBorders = true;
        _borderBounds = new Rect();
        init();
    }

    public BorderRoundedDraweeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _imageBounds = new RectF();
        _onBorders = BORDER_DEFAULT;
        _relativeBorders = true;
        _borderBounds = new Rect();
        init();
    }

    /**
     * Each enabled side is one line between two corners of borderBounds. The corners are treated
     * as inclusive pixel coordinates, so callers subtract one from right and bottom first.
     */
    private void drawBordersAsLines(Rect borderBounds, Canvas canvas) {
        if (isLeftBorderOn()) {
            canvas.drawLine(borderBounds.left, borderBounds.top, borderBounds.left, borderBounds.bottom, _borderLinePaint);
        }
        if (isTopBorderOn()) {
            canvas.drawLine(borderBounds.left, borderBounds.top, borderBounds.right, borderBounds.top, _borderLinePaint);
        }
        if (isRightBorderOn()) {
            canvas.drawLine(borderBounds.right, borderBounds.top, borderBounds.right, borderBounds.bottom, _borderLinePaint);
        }
        if (isBottomBorderOn()) {
            canvas.drawLine(borderBounds.left, borderBounds.bottom, borderBounds.right, borderBounds.bottom, _borderLinePaint);
        }
    }

    private void drawBordersAsPath(Rect borderBounds, Canvas canvas) {
        if (isLeftBorderOn()) {
            _debugPath.reset();
            _debugPath.moveTo(borderBounds.left, borderBounds.top);
            _debugPath.lineTo(borderBounds.left, borderBounds.bottom);
            canvas.drawPath(_debugPath, _borderLinePaint);
        }
        if (isTopBorderOn()) {
            _debugPath.reset();
            _debugPath.moveTo(borderBounds.left, borderBounds.top);
            _debugPath.lineTo(borderBounds.right, borderBounds.top);
            canvas.drawPath(_debugPath, _borderLinePaint);
        }
        if (isRightBorderOn()) {
            _debugPath.reset();
            _debugPath.moveTo(borderBounds.right, borderBounds.top);
            _debugPath.lineTo(borderBounds.right, borderBounds.bottom);
            canvas.drawPath(_debugPath, _borderLinePaint);
        }
        if (isBottomBorderOn()) {
            _debugPath.reset();
            _debugPath.moveTo(borderBounds.left, borderBounds.bottom);
            _debugPath.lineTo(borderBounds.right, borderBounds.bottom);
            canvas.drawPath(_debugPath, _borderLinePaint);
        }
    }

    private void drawNonRelativeBorders(Canvas canvas) {
        // The minus one puts the right and bottom lines on the last pixel column and row inside
        // the view, not one past it.
        _borderBounds.set(0, 0, getWidth() - 1, getHeight() - 1);

        drawBordersAsLines(_borderBounds, canvas);
    }

    /**
     * Draws the borders around the actual image bounds instead of the view bounds.
     * <p />
     * Nothing is drawn when the image covers the whole padded area.
     *
     * @param canvas
     */
    private void drawRelativeBorders(Canvas canvas) {
        getHierarchy().getActualImageBounds(_imageBounds);
        // Rounds each image edge up to whole pixels.
        _borderBounds.set((int) Math.ceil(_imageBounds.left), (int) Math.ceil(_imageBounds.top),
                (int) Math.ceil(_imageBounds.right), (int) Math.ceil(_imageBounds.bottom));
        int paddedWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int paddedHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        // An image that fills the padded area in both directions leaves no margin, so no border is
        // drawn at all.
        if (_borderBounds.width() == paddedWidth && _borderBounds.height() == paddedHeight) {
            return;
        }

        // Moves the rectangle into view coordinates by adding the left and top padding; width and
        // height are unchanged by this.
        _borderBounds.offset(getPaddingLeft(), getPaddingTop());
        // An image spanning the full width is letterboxed vertically, so the top and bottom lines
        // move one pixel outward to sit just outside it. Example: padded area 100x100 and image
        // bounds (0,20,100,80) become top 19 and bottom 81. After the trim below, the top line is
        // at y=19 and the bottom line at y=80, while the image covers rows 20 to 79.
        if (_borderBounds.width() == paddedWidth) {
            _borderBounds.top--;
            _borderBounds.bottom++;
        }

        // Same idea for an image spanning the full height: the left and right lines shift one
        // pixel outward.
        if (_borderBounds.height() == paddedHeight) {
            _borderBounds.left--;
            _borderBounds.right++;
        }

        // Turns the exclusive right and bottom edges into the last pixel column and row that
        // drawBordersAsLines expects.
        _borderBounds.right--;
        _borderBounds.bottom--;

        drawBordersAsLines(_borderBounds, canvas);
    }

    private static boolean isBorderOn(int onBorders, int borderDrawing) {
        // True only when every bit of borderDrawing is also set in onBorders.
        return (onBorders & borderDrawing) == borderDrawing;
    }

    public boolean hasRelativeBorders() {
        return _relativeBorders;
    }

    protected void init() {
        // In the layout editor no paint is created; onDraw returns early there as well.
        if (isInEditMode()) return;

        _borderLinePaint = new Paint();
        int borderColor = getContext().getResources().getColor(R.color.rounded_draweeview_color);
        _borderLinePaint.setColor(borderColor);
        _borderLinePaint.setStyle(Paint.Style.STROKE);
    }

    public boolean isBottomBorderOn() {
        return isBorderOn(_onBorders, BORDER_BOTTOM);
    }

    public boolean isLeftBorderOn() {
        return isBorderOn(_onBorders, BORDER_LEFT);
    }

    public boolean isRightBorderOn() {
        return isBorderOn(_onBorders, BORDER_RIGHT);
    }

    public boolean isTopBorderOn() {
        return isBorderOn(_onBorders, BORDER_TOP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first so the border lines land on top of it.
        super.onDraw(canvas);
        if (isInEditMode()) return;

        if (hasRelativeBorders()) {
            drawRelativeBorders(canvas);
        } else {
            drawNonRelativeBorders(canvas);
        }
    }

    /**
     * To draw border color, basis color
     * <p />
     * @param colorValue Default value is {@link R.color#rounded_draweeview_color}.
     */
    public void setBorderColor(int colorValue) {
        _borderLinePaint.setColor(colorValue);
    }

    /**
     * Set which view border has to draw around image.
     * <p />
     * @param onBorders Accept a combined value of individual borders like BORDER_LEFT | BORDER_RIGHT.
     */
    public void setOnBorders(int onBorders) {
        // Stored as given and read on the next onDraw; for example BORDER_LEFT | BORDER_TOP is 5
        // and draws only those two sides.
        _onBorders = onBorders;
    }

    /**
     * When true, the borders are drawn around the image bounds, otherwise around the entire view bounds
     */
    public void setRelativeBorders(boolean relativeBorders) {
        // Read on each onDraw to choose between drawing around the image and drawing along the
        // view edges.
        _relativeBorders = relativeBorders;
    }

}
