package com.ralvavan.storekit.view.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers the first visible position and its pixel offset per unique id across detach and
 * reattach.
 */
public class RecyclerViewHorizontal extends RecyclerView {

    /**
     * The map storing keys and the last scroll position
     */
    static private Map<String, Pair<Integer, Integer>> _scrollPositionMap = new HashMap<>();

    /**
     * The key associate to the current recyclerview
     */
    private String _uniqueId;

    /**
     * configuration in order to enable the save of the scroll
     */
    private boolean _enableScrollSave = true;

    public RecyclerViewHorizontal(Context context) {
        super(context);

        initializeRecycler();
    }

    public RecyclerViewHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);

        initializeRecycler();
    }

    public RecyclerViewHorizontal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initializeRecycler();
    }

    /**
     * @return the first visible index and its offset
     */
    private Pair<Integer, Integer> getIndexAndOffset() {
        // The layout manager must be a LinearLayoutManager or the cast throws. With none set, the
        // result is (0, 0).
        final LinearLayoutManager layout = (LinearLayoutManager) getLayoutManager();

        int indexToPlace = 0;
        int offsetToPlace = 0;

        if (layout != null) {
            indexToPlace = layout.findFirstVisibleItemPosition();
            View v = layout.getChildAt(0);
            if (layout.canScrollHorizontally()) {
                // Offset of the first child from the padded edge. For example, left=-40 and
                // paddingLeft=16 give -56, which restores a partly scrolled first item.
                offsetToPlace = (v == null) ? 0 : (v.getLeft() - layout.getPaddingLeft());
            } else {
                offsetToPlace = (v == null) ? 0 : (v.getTop() - layout.getPaddingTop());
            }
        }

        return Pair.create(indexToPlace, offsetToPlace);
    }

    private void initializeRecycler() {
        // Keeps a multi-touch gesture going to a single child.
        setMotionEventSplittingEnabled(false);
        setNestedScrollingEnabled(false);
    }

    public boolean isEnableScrollSave() {
        return _enableScrollSave;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores after attach, once a layout manager can be queried.
        scrollOnRedraw();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The map is static, so the position outlives this view and is shared by every view using
        // the same id.
        if (_enableScrollSave && _uniqueId != null) {
            _scrollPositionMap.put(_uniqueId, getIndexAndOffset());
        }

        super.onDetachedFromWindow();
    }

    /**
     * retrieve the old scroll position and scroll it
     */
    public void scrollOnRedraw() {
        final LinearLayoutManager layoutManager;
        // Does nothing when saving is disabled, no id is set, or nothing was saved for the id.
        if (_enableScrollSave && _uniqueId != null && _scrollPositionMap.containsKey(_uniqueId)) {
            layoutManager = (LinearLayoutManager) getLayoutManager();

            Pair<Integer, Integer> lastState = _scrollPositionMap.get(_uniqueId);

            if (lastState != null) {
                layoutManager.scrollToPositionWithOffset(lastState.first, lastState.second);
            }
        }
    }

    /**
     * enable/disable the save and restore of the last scroll position
     *
     * @param enableScrollSave the state of the save
     */
    public void setEnableScrollSave(boolean enableScrollSave) {
        _enableScrollSave = enableScrollSave;
    }

    /**
     * @param uniqueId the associated key to save
     */
    public void setUniqueId(String uniqueId) {
        this._uniqueId = uniqueId;
    }
}
