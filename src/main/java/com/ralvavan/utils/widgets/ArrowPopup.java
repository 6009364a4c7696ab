/*
 * Shows caller content inside a background box with an arrow image that points at an anchor
 * rectangle, placing the box above, below, left or right of it. The constructors build the view
 * tree once, and setContentView adds caller views into the box rather than replacing the tree. In
 * onMeasureAndLayout the content is measured, a side is chosen by free screen space, and the
 * result is stored in currentArrowPos and popupRect, which computeArrowPosition and the two offset
 * methods then read. Dismissal is deferred: dismiss starts the hide animation, and the window is
 * only closed in onFinishedDisappear.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.framework.R;
import com.ralvavan.framework.utils.view.Pixels;

public class ArrowPopup extends AnchoredPopup implements OnAnimationEndListener {

    /**
     * Direction codes for currentArrowPos; the values only need to be distinct, since they are
     * only compared in the switch.
     */
    private static final int ARROW_DIR_BOTTOM = 0;

    private static final int ARROW_DIR_LEFT = 1;

    private static final int ARROW_DIR_RIGHT = 3;

    private static final int ARROW_DIR_TOP = 2;

    /**
     * Written by onMeasureAndLayout before computeArrowPosition reads it, so it reflects the last
     * layout pass.
     */
    protected int currentArrowPos = ARROW_DIR_BOTTOM;

    private FrameLayout _arrowContainer;

    /**
     * Wraps the arrow image; its left or top padding shifts the arrow along the box edge.
     */
    private LinearLayout _paddingArrow;

    /**
     * Holds pixels once the second constructor converts it; it is only read when _hasMaxSize is
     * true, so the default is unused otherwise.
     */
    protected int maxSize = 200;

    private boolean _hasMaxSize = false;

    private int _arrowOffset = 0;

    private ImageView _arrowView;

    private int arrowDrawableBottom = R.drawable.popup_arrow_bottom;

    private int arrowDrawableLeft = R.drawable.popup_arrow_left;

    private int arrowDrawableRight = R.drawable.popup_arrow_right;

    private int arrowDrawableTop = R.drawable.popup_arrow_top;

    protected FrameLayout _containerLayout;

    private int boxDrawable = R.drawable.popup_edges;

    private OnAnimationEndListener onAnimationEndListener;

    /**
     * Popup bounds in screen pixels from the last layout, including the box padding; the arrow
     * offset methods compare it with the display size.
     */
    private Rect popupRect;

    private RemoveableLinearLayout popupDirLayout;

    public ArrowPopup(Context context) {
        super(context);
        popupRect = new Rect();
        buildUI();
    }

    /**
     * maxWidth is in dips and is converted to pixels, so 200 dips on a density-2 display gives 400
     * pixels.
     */
    public ArrowPopup(Context context, int maxWidth) {
        super(context);
        maxSize = Pixels.convertDipsToPixels(maxWidth);
        _hasMaxSize = true;
        popupRect = new Rect();
        buildUI();
    }

    /**
     * Builds popupDirLayout holding the box and then the arrow container, which holds
     * _paddingArrow and then the arrow image; this initial child order matches a bottom arrow.
     */
    private void buildUI() {
        popupDirLayout = new RemoveableLinearLayout(getContext());
        popupDirLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        popupDirLayout.setOrientation(LinearLayout.VERTICAL);
        popupDirLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // The direction layout reports the end of its show and hide animations to this popup,
        // which drives onFinishedAppear and onFinishedDisappear.
        popupDirLayout.setOnAnimationEnd(this);

        _containerLayout = new FrameLayout(getContext());
        _containerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        _containerLayout.setBackgroundResource(boxDrawable);

        _arrowContainer = new FrameLayout(getContext());
        _arrowContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        _paddingArrow = new LinearLayout(getContext());
        _paddingArrow.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL));

        _arrowView = new ImageView(getContext());
        _arrowView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        _paddingArrow.addView(_arrowView);
        _arrowContainer.addView(_paddingArrow);

        popupDirLayout.addView(_containerLayout);
        popupDirLayout.addView(_arrowContainer);

        // Calls the base setContentView directly because this class overrides setContentView to
        // add into the box instead.
        super.setContentView(popupDirLayout);
    }

    /**
     * Compute the position of the arrow under the views. Notice that this method should be util for any Popup that require pointing a spot on the
     * screen. By "Spot" we mean a rect on the screen
     */
    private void computeArrowPosition(Rect spotRect) {
        // bringChildToFront moves a child to the last position, so in a vertical layout the last
        // child sits below and in a horizontal one it sits to the right. Bottom and right put the
        // arrow last; top and left put the box last, leaving the arrow first.
        switch (currentArrowPos) {
            case ARROW_DIR_BOTTOM: {
                popupDirLayout.setOrientation(LinearLayout.VERTICAL);
                popupDirLayout.bringChildToFront(_arrowContainer);
                _arrowView.setImageResource(arrowDrawableBottom);
                _arrowContainer.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
                computeArrowXOffset(spotRect);
                break;
            }
            case ARROW_DIR_TOP: {
                popupDirLayout.setOrientation(LinearLayout.VERTICAL);
                popupDirLayout.bringChildToFront(_containerLayout);
                _arrowView.setImageResource(arrowDrawableTop);
                computeArrowXOffset(spotRect);
                break;
            }
            case ARROW_DIR_RIGHT: {
                popupDirLayout.setOrientation(LinearLayout.HORIZONTAL);
                popupDirLayout.bringChildToFront(_arrowContainer);
                _arrowView.setImageResource(arrowDrawableRight);
                computeArrowYOffset(spotRect);
                break;
            }
            case ARROW_DIR_LEFT: {
                popupDirLayout.setOrientation(LinearLayout.HORIZONTAL);
                popupDirLayout.bringChildToFront(_containerLayout);
                _arrowView.setImageResource(arrowDrawableLeft);
                computeArrowYOffset(spotRect);
                break;
            }
        }
    }

    /**
     * Compute the X position where the arrow should be positions. The rules are :
     *
     * <ul>
     * <li>if the popup is contained in the window, then the arrow should point the middle of the spot</li>
     * <li>if the popup is not fully contained in the window, even if huts the borders, we should try to make it point to the spot even if it's not
     * centered to the Layout.</li>
     * </ul>
     */
    private void computeArrowXOffset(Rect anchorRect) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = new Point();

        wm.getDefaultDisplay().getSize(screenSize);

        // Here we suppose that the arrow is a square
        int widthCenter = _arrowView.getMeasuredWidth();
        // Half the arrow's measured width, used to move the offset so the arrow's middle rather
        // than its edge lines up.
        float arrowOffset = widthCenter / 2f;

        // Before the arrow has been measured its width is 0, so a fixed 16 pixel half-width is
        // used instead.
        if (arrowOffset == 0) {
            arrowOffset = 16.f;
        }

        int offsetDp = 0;
        // When the popup lies fully inside the display width, the popup is centred on the anchor,
        // so centring the arrow is enough and no padding is needed.
        if (popupRect.left > 0 && popupRect.right < screenSize.x) {
            _paddingArrow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else {
            // Offset of the anchor's left edge from the box content, plus half the arrow; e.g.
            // anchor left 40, popup left -20, padding 10, half arrow 16 gives 40+20-10+16 = 66.
            offsetDp = (anchorRect.left - popupRect.left - _containerLayout.getPaddingLeft() + (int) arrowOffset);

            if (popupRect.left < 0) {
                // A negative left is added back, so the example above ends at 66-20 = 46; on the
                // right side, the overflow past the display width is added instead.
                offsetDp += popupRect.left;
            } else if (popupRect.right >= screenSize.x) {
                offsetDp += popupRect.right - screenSize.x;
            }

            _paddingArrow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT));
        }

        // Also runs in the centred case with 0, clearing padding left from an earlier off-screen
        // layout, since the same views are reused.
        _paddingArrow.setPadding(offsetDp, 0, 0, 0);
    }

    private void computeArrowYOffset(Rect anchorRect) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = new Point();

        wm.getDefaultDisplay().getSize(screenSize);

        // Here we suppose that the arrow is a square
        int heightCenter = _arrowView.getMeasuredHeight();
        float arrowOffset = heightCenter / 2f;

        if (arrowOffset == 0) {
            arrowOffset = 16.f;
        }

        int offsetDp = 0;

        if (popupRect.top > 0 && popupRect.bottom < screenSize.y) {
            _paddingArrow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else {
            // Starts from the popup's vertical middle less half the arrow, rounded; a height of
            // 200 with a 32 pixel arrow gives (int)(100-16+0.5) = 84.
            offsetDp = (int) ((popupRect.height() / 2.f) - arrowOffset + 0.5f);

            if (popupRect.top < 0) {
                // A popup top of -30 lowers the example offset to 84-30 = 54.
                offsetDp += popupRect.top;
            } else if (popupRect.bottom >= screenSize.y) {
                offsetDp += popupRect.bottom - screenSize.y;
            }

            _paddingArrow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }

        _paddingArrow.setPadding(0, offsetDp, 0, 0);
    }

    // Gives 0
    @Override
    protected int computeXOffset(Rect anchorRect, View contentView, View parentView) {
        // Returns 0 for any anchor; the popup position is computed in onMeasureAndLayout and
        // passed to setWidgetSpecs.
        return 0;
    }

    @Override
    public void dismiss() {
        // Only starts the hide animation; the window is closed later in onFinishedDisappear, when
        // that animation ends.
        popupDirLayout.hide();
    }

    /**
     * Gets the bottom arrow drawable's id
     *
     * @return the bottom arrow drawable's id
     */
    public int getArrowDrawableBottom() {
        return arrowDrawableBottom;
    }

    /**
     * Gets the left arrow drawable's id
     *
     * @return the left arrow drawable's id
     */
    public int getArrowDrawableLeft() {
        return arrowDrawableLeft;
    }

    /**
     * Gets the right arrow drawable's id
     *
     * @return the right arrow drawable's id
     */
    public int getArrowDrawableRight() {
        return arrowDrawableRight;
    }

    /**
     * Gets the top arrow drawable's id
     *
     * @return the top arrow drawable's id
     */
    public int getArrowDrawableTop() {
        return arrowDrawableTop;
    }

    /**
     * Gets the PopUp's background drawable's id
     *
     * @return the background drawable's id
     */
    public int getBoxDrawable() {
        return boxDrawable;
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimension by name; getIdentifier returns 0 when it is missing,
        // which leaves the result at 0.
        int resourceId = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getContext().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onFinishedAppear(View view) {
        performFinishedAppear(view);
    }

    @Override
    public void onFinishedDisappear(View view) {
        performFinishedDisappear(view);
        // The listener is told first, then the base dismiss closes the window, so the listener
        // runs while the popup is still attached.
        super.dismiss();
    }

    @Override
    protected void onMeasureAndLayout(Rect anchorRect, View contentView) {
        // Caller content always wraps inside the box, whatever layout params it had.
        contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        if (_hasMaxSize) {
            // The box is measured within maxSize (and the screen) and keeps that width, so the
            // window, which wraps it, stays within maxSize too.
            _containerLayout.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
            // The width limit is the smaller of maxSize and the display width; maxSize 600 on a
            // 480 pixel wide display gives 480.
            int maxWidth = Math.min(maxSize, getContext().getResources().getDisplayMetrics().widthPixels);
            contentView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Pins the box to the width just measured so later layout passes keep the limited
            // width.
            _containerLayout.getLayoutParams().width = _containerLayout.getMeasuredWidth();
        } else {
            contentView.measure(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }

        int heightMax = contentView.getMeasuredHeight();
        int widthMax = contentView.getMeasuredWidth();

        int popupX = 0;
        int popupY = 0;

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = new Point();

        wm.getDefaultDisplay().getSize(screenSize);

        int screenHeight = screenSize.y;
        int screenWidth = screenSize.x;

        // True when there is more room above the anchor than below it; on a 1000 pixel high
        // display, an anchor from 600 to 650 gives 600 > 350, so the popup goes above.
        boolean isTop = anchorRect.top > screenHeight - anchorRect.bottom;

        // If the content is taller than the space on the roomier side, the popup goes beside the
        // anchor instead and is centred on it vertically.
        if ((isTop && contentView.getMeasuredHeight() > anchorRect.top) || (!isTop && contentView.getMeasuredHeight() > screenHeight - anchorRect.bottom)) {
            // True when there is more room left of the anchor; the popup then sits to the left and
            // the arrow points right.
            boolean isRightEdge = anchorRect.left > screenWidth - anchorRect.right;
            // Vertical centring on the anchor; anchor top 600, height 50 and content height 300
            // give (int)(600+25-150+0.5) = 475.
            popupY = (int) (anchorRect.top + (anchorRect.height() / 2.f) - heightMax / 2.f + .5f);

            if (isRightEdge) {
                currentArrowPos = ARROW_DIR_RIGHT;
                popupX = anchorRect.left - widthMax;
            } else {
                currentArrowPos = ARROW_DIR_LEFT;
                popupX = anchorRect.right;
            }
        } else {
            // Horizontal centring on the anchor, rounded half up as in the side case.
            popupX = (int) (anchorRect.left + (anchorRect.width() / 2.f) - widthMax / 2.f + .5f);

            if (isTop) {
                currentArrowPos = ARROW_DIR_BOTTOM;
                // Content bottom meets the anchor top; below the anchor, the content top starts at
                // the anchor bottom.
                popupY = anchorRect.top - heightMax;
            } else {
                currentArrowPos = ARROW_DIR_TOP;
                popupY = anchorRect.bottom;
            }
        }

        // The content was measured without the box padding, so the padding is added here to get
        // the full box size.
        popupRect.set(popupX, popupY, popupX + widthMax + _containerLayout.getPaddingLeft() + _containerLayout.getPaddingRight(), popupY + heightMax
                + _containerLayout.getPaddingTop() + _containerLayout.getPaddingBottom());

        setWidgetSpecs(popupX, popupY);
        // Must follow the assignments above, because the arrow code reads currentArrowPos and
        // popupRect.
        computeArrowPosition(anchorRect);
    }

    /**
     * Forwards to the optional listener; with no listener set the call does nothing.
     */
    public void performFinishedAppear(View view) {
        if (onAnimationEndListener != null) {
            onAnimationEndListener.onFinishedAppear(view);
        }
    }

    public void performFinishedDisappear(View view) {
        if (onAnimationEndListener != null) {
            onAnimationEndListener.onFinishedDisappear(view);
        }
    }

    /**
     * Set the bottom's arrow drawable
     *
     * @param arrowDrawableBottom drawable's id
     */
    public void setArrowDrawableBottom(int arrowDrawableBottom) {
        // The four arrow setters only store the id; the image changes at the next
        // computeArrowPosition.
        this.arrowDrawableBottom = arrowDrawableBottom;
    }

    /**
     * Set the left arrow drawable
     *
     * @param arrowDrawableLeft drawable's id
     */
    public void setArrowDrawableLeft(int arrowDrawableLeft) {
        this.arrowDrawableLeft = arrowDrawableLeft;
    }

    /**
     * Set the right arrow drawable
     *
     * @param arrowDrawableRight drawable's id
     */
    public void setArrowDrawableRight(int arrowDrawableRight) {
        this.arrowDrawableRight = arrowDrawableRight;
    }

    /**
     * Set the top arrow drawable
     *
     * @param arrowDrawableTop drawable's id
     */
    public void setArrowDrawableTop(int arrowDrawableTop) {
        this.arrowDrawableTop = arrowDrawableTop;
    }

    public void setBoxDrawable(int boxDrawable) {
        this.boxDrawable = boxDrawable;
        // Unlike the arrow setters, the box background changes at once.
        _containerLayout.setBackgroundResource(this.boxDrawable);
    }

    public void setColorFilter(int color, PorterDuff.Mode mode) {
        _containerLayout.getBackground().setColorFilter(color, mode);
        // Tints the current box background and the arrow image with the same color and mode.
        _arrowView.setColorFilter(color, mode);
    }

    @Override
    public void setContentView(View layout) {
        // Adds to the box without removing earlier views, so repeated calls stack content in the
        // FrameLayout.
        _containerLayout.addView(layout);
    }

    public void setOnAnimationEndListener(OnAnimationEndListener onAnimationEndListener) {
        this.onAnimationEndListener = onAnimationEndListener;
    }

    @Override
    public void show(View anchor) {
        super.show(anchor);
    }

    @Override
    public void update(View anchor, int width, int height) {
        super.update(anchor, width, height);
    }

    /**
     * Updates the position of the popup. At this point, the old position is used
     */
    public void updatePosition() {
        // Reuses the anchor kept by the base class and passes -1 for both sizes.
        update(anchoredView, -1, -1);
    }

    /**
     * Swaps in the opaque set; the box changes immediately and the arrows at the next layout.
     */
    public void useOpaqueDrawables() {
        setArrowDrawableBottom(R.drawable.afau_popup_arrow_down);
        setArrowDrawableLeft(R.drawable.afau_popup_arrow_left);
        setArrowDrawableRight(R.drawable.afau_popup_arrow_right);
        setArrowDrawableTop(R.drawable.afau_popup_arrow_up);
        setBoxDrawable(R.drawable.af_rounded_rect_10);
    }
}
