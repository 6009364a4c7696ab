package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popup window placed next to an anchor view. Subclasses measure their content and give its
 * place in onMeasureAndLayout: either a top only (setWidgetSpecs(y)), the left then being
 * computeXOffset from the screen's horizontal centre, or a full position (setWidgetSpecs(x, y)).
 */
public abstract class AnchoredPopup extends PopupWindow {

    private final Context _context;
    protected View anchoredView;

    private int _x;
    private int _y;
    private boolean _fromCenter;

    public AnchoredPopup(Context context) {
        super(context);
        _context = context;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    public Context getContext() {
        return _context;
    }

    /**
     * @return the left of the popup, as an offset from the screen's horizontal centre, used with
     * setWidgetSpecs(y)
     */
    protected abstract int computeXOffset(Rect anchorRect, View contentView, View anchorView);

    /**
     * Measures the content for the anchor at anchorRect (on screen) and calls setWidgetSpecs.
     */
    protected abstract void onMeasureAndLayout(Rect anchorRect, View contentView);

    protected void setWidgetSpecs(int y) {
        _y = y;
        _fromCenter = true;
    }

    protected void setWidgetSpecs(int x, int y) {
        _x = x;
        _y = y;
        _fromCenter = false;
    }

    private Rect layout(View anchor) {
        anchoredView = anchor;
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
        onMeasureAndLayout(anchorRect, getContentView());
        if (_fromCenter) {
            _x = computeXOffset(anchorRect, getContentView(), anchor);
        }
        return anchorRect;
    }

    /**
     * Shows the popup next to the anchor.
     */
    public void show(View anchor) {
        layout(anchor);
        showAtLocation(anchor, (_fromCenter ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT) | Gravity.TOP, _x, _y);
    }

    /**
     * Places the popup again next to the anchor; -1 keeps the current width or height.
     */
    @Override
    public void update(View anchor, int width, int height) {
        if (!isShowing()) {
            return;
        }
        layout(anchor);
        update(_x, _y, width, height);
    }
}
