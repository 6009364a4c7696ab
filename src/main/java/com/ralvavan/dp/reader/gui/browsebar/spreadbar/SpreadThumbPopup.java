/*
 * Shows a popup with an edged container above a small arrow, meant to sit over a SpreadSeekBar
 * cursor. Content passed to setContentView goes inside the container, while the whole column is
 * handed to the base popup as its view. When placing it, computeXOffset starts from the seek bar's
 * cursor x and moves the arrow sideways if the popup would cross a screen edge. onMeasureAndLayout
 * picks the side of the anchor with more room and reapplies the stored arrow offset once the views
 * are measured.
 */
package com.ralvavan.dp.reader.gui.browsebar.spreadbar;

import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.ralvavan.dp.reader.R;
import com.ralvavan.utils.widgets.AnchoredPopup;

public class SpreadThumbPopup extends AnchoredPopup {

    protected FrameLayout _containerLayout;
    private FrameLayout _arrowContainer;
    private ImageView _arrowView;
    private LinearLayout _paddingArrow;

    protected int _maxSize = 200;
    private int _arrowOffset = 0;

    public SpreadThumbPopup(Context context) {
        super(context);
        buildUI();
    }

    public SpreadThumbPopup(Context context, int maxSize) {
        super(context);
        _maxSize = maxSize;
        buildUI();
    }

    /**
     * The arrow sits in a full-width row under the container, wrapped in a padding layout whose
     * left padding moves it horizontally.
     */
    private void buildUI() {
        LinearLayout mainLayout = new LinearLayout(getContext());
        mainLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Layout dans lequel on mettra les bords notamment
        _containerLayout = new FrameLayout(getContext());
        _containerLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        _containerLayout.setBackgroundResource(R.drawable.afdpreader_spread_bar_popup_edges);
        // Layout accueillant le layout dans lequel sera la petite fleche
        _arrowContainer = new FrameLayout(getContext());
        _arrowContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // LayoutDePadding
        _paddingArrow = new LinearLayout(getContext());
        _paddingArrow.setLayoutParams(new android.widget.FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        // La fleche
        _arrowView = new ImageView(getContext());
        _arrowView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        _arrowView.setImageResource(R.drawable.afdpreader_spread_bar_popup_arrow);
        _paddingArrow.addView(_arrowView);
        _arrowContainer.addView(_paddingArrow);
        // ajout des 2 couches
        mainLayout.addView(_containerLayout);
        mainLayout.addView(_arrowContainer);
        // Bypasses the override below, which would otherwise nest the column inside its own
        // container.
        super.setContentView(mainLayout);
    }

    private void computeArrowPosition() {
        setArrowXOffset(_arrowOffset);
    }

    /**
     * Left padding is the container half-width minus the arrow half-width plus the offset. A 200
     * px container and 20 px arrow give 90 + offset. The values are 0 until measured.
     */
    private void setArrowXOffset(int arrowOffset) {
        _arrowOffset = arrowOffset;
        int arrowPadding = (int) ((_arrowContainer.getMeasuredWidth() / 2.0f) - _arrowView.getMeasuredWidth() / 2.0f + _arrowOffset + 0.5f);
        // A nonzero padding needs left gravity to take effect, while 0 falls back to plain
        // centring.
        if (arrowPadding != 0) {
            _paddingArrow.setLayoutParams(new android.widget.FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT));
        } else {
            _paddingArrow.setLayoutParams(new android.widget.FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        _paddingArrow.setPadding(arrowPadding, 0, 0, 0);
    }

    /**
     * Centres on the cursor x from getCursorOffset when the anchor is a SpreadSeekBar, and on x 0
     * otherwise.
     */
    @Override
    protected int computeXOffset(Rect anchorRect, View popupView, View anchoredView) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenWidth = display.getWidth();

        int centerXOfAnchor = 0;
        if (anchoredView instanceof SpreadSeekBar) {
            SpreadSeekBar sBar = (SpreadSeekBar) anchoredView;
            centerXOfAnchor = (int) (sBar.getCursorOffset() + 0.5f);
        }
        // leftX + width/2 + anchorRect.left is the cursor's x on screen, compared with the popup
        // half-width from each edge.
        int leftXOfPopupToDraw = (int) (centerXOfAnchor - (anchorRect.width() / 2.0f) + 0.5f);
        // Si je sort à gauche, je decale la fleche.
        if ((leftXOfPopupToDraw + (anchorRect.width() / 2.0f) + anchorRect.left) < (popupView.getMeasuredWidth() / 2.0f)) {
            // la je dois deplacer vers la droite. j'aimerai bien depasser de la moitié du bar de peu.
            float dpositionToLeftEdge = leftXOfPopupToDraw + (anchorRect.width() / 2.0f) + anchorRect.left;
            // positif si je depasse
            int margin = (int) ((popupView.getMeasuredWidth() / 2.0f) - dpositionToLeftEdge + 0.5f);
            // A cursor at screen x 60 under a 200 px popup gives a margin of 100 - 60 = 40, so the
            // arrow moves 40 px left.
            setArrowXOffset(margin * -1);
        } else if ((screenWidth - (popupView.getMeasuredWidth() / 2.0f)) < leftXOfPopupToDraw + (anchorRect.width() / 2.0f) + anchorRect.left) {
            float dpositionToLeftEdge = anchorRect.left + leftXOfPopupToDraw + (anchorRect.width() / 2.0f);
            int margin = (int) ((popupView.getMeasuredWidth() / 2.0f) - (screenWidth - dpositionToLeftEdge) + 0.5f);
            setArrowXOffset(margin);
        } else {
            setArrowXOffset(0);
        }

        return leftXOfPopupToDraw;
    }

    /**
     * Measures the content with no limits, then places it above the anchor when more screen lies
     * above it than below, and below otherwise.
     */
    @Override
    protected void onMeasureAndLayout(Rect anchorRect, View contentView) {
        contentView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int heightMeasured = contentView.getMeasuredHeight();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenHeight = display.getHeight();
        boolean top = true;
        if (anchorRect.top > screenHeight - anchorRect.bottom) {
            top = true;
        } else {
            top = false;
        }
        if (top) {
            setWidgetSpecs(anchorRect.top - heightMeasured);
        } else {
            setWidgetSpecs(anchorRect.bottom);
        }
        // Runs after measuring so the arrow padding uses real widths with the last stored offset.
        computeArrowPosition();
    }

    /**
     * Caller content goes inside the edged container rather than replacing the whole popup view.
     */
    @Override
    public void setContentView(View popupLayout) {
        _containerLayout.addView(popupLayout);
    }

    /**
     * Reapplies the stored arrow offset so the arrow is placed before the base popup shows.
     */
    @Override
    public void show(View anchor) {
        setArrowXOffset(_arrowOffset);
        super.show(anchor);
    }

    @Override
    public void update(View anchor, int width, int height) {
        super.update(anchor, width, height);
    }

    /**
     * Does nothing until the base popup holds an anchor view.
     */
    public void updatePosition() {
        if (anchoredView != null) {
            update(anchoredView, -1, -1);
        }
    }
}
