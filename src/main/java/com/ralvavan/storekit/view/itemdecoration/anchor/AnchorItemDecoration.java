/*
 * Draws section header views over a RecyclerView as an item decoration. Each visible child that
 * starts a new section gets its section's header drawn just above it, and one header is kept
 * pinned at the offset the adapter interface supplies. Header view holders are created, bound and
 * measured through that interface and cached by section key, so a non-null section's header is
 * built once and reused on later frames. All drawing happens in onDrawOver, after the items, and
 * is skipped while the RecyclerView animates.
 */
package com.ralvavan.storekit.view.itemdecoration.anchor;

import android.graphics.Canvas;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Add a views as header above items.
 */
public class AnchorItemDecoration extends RecyclerView.ItemDecoration {

    private AnchorHeaderAdapterInterface _adapterInterface;
    /**
     * Keyed by section; a null section is stored under null but never read back, so its header is
     * rebuilt on each call.
     */
    private Map<String, RecyclerView.ViewHolder> _headerCache = new HashMap<String, RecyclerView.ViewHolder>();
    private Map<View, Point> _headerCachePosition = new HashMap<View, Point>();

    public AnchorItemDecoration(AnchorHeaderAdapterInterface anchorHeaderAdapterInterface) {
        _adapterInterface = anchorHeaderAdapterInterface;
    }

    private void drawHeaders(Canvas c, View header, int paddingLeft, int paddingTop) {
        header.layout(paddingLeft, paddingTop, header.getMeasuredWidth(), header.getMeasuredHeight());

        // save/restore keeps the translation from shifting anything drawn on the canvas
        // afterwards.
        c.save();
        c.translate(paddingLeft, paddingTop);
        header.draw(c);
        c.restore();
    }

    /**
     * Get the header view.
     */
    private RecyclerView.ViewHolder getAnchor(RecyclerView parent, int position) {
        String sectionType = _adapterInterface.getSection(position);
        // A cache hit skips creation, binding and measuring entirely.
        if (sectionType != null && _headerCache.containsKey(sectionType)) {
            return _headerCache.get(sectionType);
        }


        RecyclerView.ViewHolder viewHolder = _adapterInterface.onCreateAnchorViewHolder(parent, position);
        View anchor = viewHolder.itemView;
        _adapterInterface.onBindAnchorViewHolder(viewHolder, position);

        // Width is exact to the parent, minus its horizontal padding for a match_parent anchor.
        // Height is unspecified unless the anchor's layout params give a fixed size, so
        // wrap_content headers take their natural height. The anchor must have layout params.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), anchor.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), anchor.getLayoutParams().height);

        anchor.measure(childWidth, childHeight);

        _headerCache.put(sectionType, viewHolder);

        return viewHolder;
    }

    /**
     * Draws the header of the section that the given adapter position belongs to at the given
     * offset.
     */
    private void updateStickyAnchorOffset(Canvas c, RecyclerView parent, int paddingLeft, int paddingTop, int index) {
        RecyclerView.ViewHolder viewHolder = getAnchor(parent, index);
        drawHeaders(c, viewHolder.itemView, paddingLeft, paddingTop);
    }

    /**
     * Position 0 or NO_POSITION returns false. Otherwise a section change from a non-null previous
     * section counts, and then the current position's section must be non-null for equals.
     */
    public boolean hasHeaderAbove(int position) {
        return position > 0 && _adapterInterface.getSection(position - 1) != null &&
                !_adapterInterface.getSection(position).equals(_adapterInterface.getSection(position - 1));
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        onLayoutHeaders(c, parent);
    }

    public void onLayoutHeaders(Canvas c, RecyclerView parent) {
        // While items animate, no headers are drawn for that frame.
        if (!parent.isAnimating()) {
            _headerCachePosition.clear();
            int paddingTop = 0;
            int paddingLeft = 0;
            if (_adapterInterface != null) {
                paddingTop = _adapterInterface.getTopAnchorPosition();
                paddingLeft = _adapterInterface.getLeftAnchorPosition();
            }
            //Use two boolean to control the drawing of sticky header.
            //For each loop, we consider this is the first header in the list.
            //But if there is another header in the visible view, this is no longer the firstHeader.
            //Once we find the firstHeader, find the first section, if it the first header don't need to be sticky, if it's not we add a sticky header.
            boolean stickyOtherThanFirst = true;
            // Once the sticky header for the section above a boundary has been drawn, no fallback
            // header is drawn after the loop.
            boolean firstHeader = true;
            int childCount = parent.getChildCount();
            View firstSectionChild = null;
            for (int layoutPos = 0; layoutPos < childCount; layoutPos++) {
                final int childAdapterPosition = parent.getChildAdapterPosition(parent.getChildAt(layoutPos));
                final View child = parent.getChildAt(layoutPos);

                if (hasHeaderAbove(childAdapterPosition)) {
                    if (firstHeader && stickyOtherThanFirst && child.getTop() <= paddingTop) {
                        // A boundary child at or above the top offset means the previous section's
                        // header is drawn at the child's top.
                        updateStickyAnchorOffset(c, parent, paddingLeft, child.getTop(), Math.max(childAdapterPosition - 1, 0));
                        firstHeader = false;
                        stickyOtherThanFirst = false;
                    }
                    RecyclerView.ViewHolder viewHolder = getAnchor(parent, childAdapterPosition);
                    // Each boundary gets its own section header placed just above the child, at
                    // its top minus the header's measured height.
                    drawHeaders(c, viewHolder.itemView, paddingLeft, child.getTop() - viewHolder.itemView.getMeasuredHeight());
                }

                // Remembers the first visible child that belongs to a section, for the fallback
                // below.
                if (firstSectionChild == null && childAdapterPosition >= 0 && _adapterInterface.getSection(childAdapterPosition) != null) {
                    firstSectionChild = parent.getChildAt(layoutPos);
                }
            }
            // With no sticky header drawn, the first visible section's header is drawn at that
            // child's top, but never above the top offset, which pins it once it scrolls past.
            if (stickyOtherThanFirst && parent.getChildCount() > 0 && firstSectionChild != null) {
                RecyclerView.ViewHolder viewHolder = getAnchor(parent, parent.getChildAdapterPosition(firstSectionChild));
                drawHeaders(c, viewHolder.itemView, paddingLeft, Math.max(paddingTop, firstSectionChild.getTop()));
            }
        }
    }
}
