/*
 * Reserves space above each item that starts a header group. On each draw-over pass it works out
 * which header views to show and how far down, then hands them to an OnHeaderViewDisplayer instead
 * of drawing them. Header ids come from a StickyHeaderAdapterInterface, and items with the same id
 * share one holder that is created, bound and measured once and then cached by id. Each pass
 * records the headers it shows and tells the displayer to drop the rest. The adapter must be set
 * before offsets or drawing are asked for, since the no-argument constructor leaves it null.
 */
package com.ralvavan.storekit.view.itemdecoration.sticky;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration
{
    private
    StickyHeaderAdapterInterface _stickyAdapter;
    /**
     * Holders by header id; an entry stays until recycleStickyWithPosition evicts it.
     */
    private
    Map<String, RecyclerView.ViewHolder> _headerCache;
    private
    OnHeaderViewDisplayer _onHeaderViewDisplayer;
    /**
     * Holders shown in the latest onLayoutHeaders pass; cleared at the start of each pass.
     */
    private List<RecyclerView.ViewHolder> _holderCache = new ArrayList<RecyclerView.ViewHolder>();
    private
    int _previousHeaderPos;

    public StickyHeaderDecoration ()
    {
        _headerCache = new HashMap<String, RecyclerView.ViewHolder>();
    }

    public StickyHeaderDecoration (StickyHeaderAdapterInterface stickyAdapter)
    {
        _stickyAdapter = stickyAdapter;
        _headerCache = new HashMap<String, RecyclerView.ViewHolder>();
    }

    /**
     * Returns the cached holder for the item's header id, or creates, binds and measures a new
     * one, or null when the item has no header id. Measuring here matters because getItemOffsets
     * reads the measured height.
     */
    public
    RecyclerView.ViewHolder getHeader (RecyclerView parent, int position)
    {
        // Search on cache first
        String headerId = _stickyAdapter.getHeaderId(position);

        if (headerId == null)
            return null;
        if (_headerCache.containsKey(headerId))
            return _headerCache.get(headerId);

        // Create a new Holder...
        final RecyclerView.ViewHolder holder = _stickyAdapter.onCreateHeaderViewHolder(parent, position);

        // Init the Holder...
        View header = holder.itemView;
        _stickyAdapter.onBindHeaderViewHolder(holder, position);

        // Measure the Holder's view...
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        // Without layout params the header is measured with these unspecified specs in both
        // directions, so it takes the size its content asks for.
        int childWidth = View.MeasureSpec.UNSPECIFIED;
        int childHeight = View.MeasureSpec.UNSPECIFIED;

        if (header.getLayoutParams() != null)
        {
            // Subtracts the parent's padding: in a 1080-wide parent with 16 padding on each side,
            // a MATCH_PARENT header gets exactly 1048.
            childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width);
            childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height);
        }

        header.measure(childWidth, childHeight);

        // Cache the Holder and return it
        _headerCache.put(headerId, holder);
        return holder;
    }

    public
    int getHeaderTop (RecyclerView parent, View child, View header, int adapterPos, int layoutPos)
    {
        int topMarginHeader = 0;
        int topMarginChild = 0;

        int top = 0;

        // Verify that the child has margin layout params
        if (child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
        {
            //get the top margin of the child for adjust the gap
            topMarginChild = ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).topMargin;
        }

        // The default spot is just above the child and its top margin: child top 300, header
        // height 60 and margin 8 give 232.
        top = ((child.getTop() - header.getMeasuredHeight()) - topMarginChild);

        // Only the first visible child's header sticks: it stays at 0 unless the next group is
        // close enough to push it up.
        if (layoutPos == 0)
        {
            final int count = parent.getChildCount();
            final String childStickyHeaderId = _stickyAdapter.getHeaderId(adapterPos);

            // Assumes the children's adapter positions rise by one per layout index, so child i -
            // 1 is the last item of the current group when item adapterPos + i starts a new one.
            for (int i = 1; i < count; i++)
            {
                final String nextChildStickyHeaderId = _stickyAdapter.getHeaderId(adapterPos + i);
                if (childStickyHeaderId != null && nextChildStickyHeaderId != null && !(childStickyHeaderId.equalsIgnoreCase(nextChildStickyHeaderId)))
                {
                    final View topChild = parent.getChildAt(i - 1);

                    //Verify that the top child has margin layout params
                    if (topChild.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
                    {
                        //get the bottom margin of the top child for adjust the gap
                        topMarginHeader = ((ViewGroup.MarginLayoutParams) topChild.getLayoutParams()).bottomMargin;
                    }
                    else
                    {
                        topMarginHeader = topMarginChild;
                    }

                    // Header height 60, that child's bottom 40 and bottom margin 0 give -20, so
                    // the header slides 20 above the top as the next group arrives.
                    final int topChildBottom = topChild.getBottom() - (header.getMeasuredHeight() - topMarginHeader);
                    if (topChildBottom < 0)
                        return topChildBottom;
                    break;
                }
            }

            // Otherwise a negative default spot is clamped at 0, so the header sticks at the top
            // edge.
            top = Math.max(0, top);
        }
        return top;
    }

    @Override
    public
    void getItemOffsets (Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        int adapterPos = parent.getChildAdapterPosition(view);

        // Only items that start a group get top space. Reading the height creates and measures the
        // header if it is not cached yet; an item without a header id has no header.
        RecyclerView.ViewHolder header = hasHeader(parent, adapterPos) ? getHeader(parent, adapterPos) : null;
        outRect.set(0,
                    (header != null ? header.itemView.getMeasuredHeight() : 0),
                    0,
                    0);
    }

    public
    OnHeaderViewDisplayer getOnHeaderViewDisplayer ()
    {
        return _onHeaderViewDisplayer;
    }

    public
    StickyHeaderAdapterInterface getStickyAdapter ()
    {
        return _stickyAdapter;
    }

    public
    boolean hasHeader (RecyclerView parent, int position)
    {
        int previousPosition = 0;

        if (parent.getLayoutManager() instanceof GridLayoutManager)
        {
            // On a grid the item compared is spanCount / spanSize positions back, using integer
            // division: with 3 spans, a span-1 item at 7 is compared with 4, and a full-width
            // span-3 item at 7 is compared with 6.
            previousPosition = position - (((GridLayoutManager) parent.getLayoutManager()).getSpanCount() / (((GridLayoutManager) parent.getLayoutManager()).getSpanSizeLookup().getSpanSize(position)));
        }
        else
            previousPosition = position - 1;


        // When no item lies that far back, the answer depends on item 0's header id, not on this
        // item's own.
        if (previousPosition < 0)
            return (_stickyAdapter.getHeaderId(0) != null);

        previousPosition = Math.max(0, previousPosition);

        // A null id, or an id equal ignoring case to the compared item's, means no new group
        // starts here.
        if ((_stickyAdapter.getHeaderId(position) == null) || (_stickyAdapter.getHeaderId(position).equalsIgnoreCase(_stickyAdapter.getHeaderId(previousPosition))))
        {
            return false;
        }
        return true;
    }

    public
    void invalidateHeaders ()
    {
        // Only the displayed views are removed; cached holders stay, so the next pass can display
        // them again.
        if (_onHeaderViewDisplayer != null)
        {
            _onHeaderViewDisplayer.onRemoveAllHeaders();
        }
    }

    @Override
    public
    void onDrawOver (Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        super.onDrawOver(c, parent, state);
        // Headers are repositioned on every draw-over pass; nothing is drawn on the canvas here.
        onLayoutHeaders(parent, state);
    }

    public
    void onLayoutHeaders (RecyclerView parent, RecyclerView.State state)
    {
        int childCount = parent.getChildCount();
        _holderCache.clear();
        for (int layoutPos = 0; layoutPos < childCount; layoutPos++)
        {
            View child = parent.getChildAt(layoutPos);
            int adapterPos = parent.getChildAdapterPosition(child);

            if (adapterPos != RecyclerView.NO_POSITION)
            {
                // Every visible child fetches its header, creating and caching it when new.
                RecyclerView.ViewHolder holder = getHeader(parent, adapterPos);
                boolean hasHeader = holder == null ? false :
                        hasHeader(parent, adapterPos) && !_holderCache.contains(holder);
                // The first visible child always shows its group's header; later children show one
                // only if they start a group whose holder is not already shown this pass.
                if (holder != null && (layoutPos == 0 || hasHeader))
                {
                    _holderCache.add(holder);
                    View header = holder.itemView;

                    final int top = getHeaderTop(parent, child, header, adapterPos, layoutPos);

                    if (_onHeaderViewDisplayer != null)
                        _onHeaderViewDisplayer.onDisplayHeaderAtPosition(header, 0, top);
                }
            }
        }

        if (_onHeaderViewDisplayer != null)
        {
            List<View> viewsToDisplay = new ArrayList<View>();
            for (RecyclerView.ViewHolder holder : _holderCache)
            {
                View header = holder.itemView;
                if (header != null)
                    viewsToDisplay.add(header);
            }
            // Lets the displayer drop any header view not shown in this pass.
            _onHeaderViewDisplayer.onRefreshHeaderViews(viewsToDisplay);
        }
    }

    public
    void recycleStickyWithPosition (RecyclerView parent, int position)
    {
        String key = null;
        // Needs a LinearLayoutManager or a subclass such as GridLayoutManager; any other kind
        // fails this cast.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        if (layoutManager != null)
        {
            // A position above the first visible item evicts its own header id, and one below the
            // last visible item evicts the previous item's id; a visible position evicts nothing.
            if (position < layoutManager.findFirstVisibleItemPosition())
            {
                key = "" + _stickyAdapter.getHeaderId(position);
            }
            else
            {
                if (position > layoutManager.findLastVisibleItemPosition())
                {
                    key = "" + _stickyAdapter.getHeaderId(position - 1);
                }
            }
        }

        if (key != null && _headerCache.containsKey(key))
        {
            RecyclerView.ViewHolder holderToDelete = _headerCache.get(key);
            // A header shown in the latest pass is never evicted.
            if (!_holderCache.contains(holderToDelete))
            {
                View view = holderToDelete.itemView;

                if (_onHeaderViewDisplayer != null)
                {
                    // The header's own child views are removed before the header leaves the
                    // displayer.
                    if (view instanceof ViewGroup)
                        ((ViewGroup) view).removeAllViews();

                    _onHeaderViewDisplayer.onRemoveHeaderView(view);
                    // The cache entry is removed only when a displayer is set, so a later
                    // getHeader for that id creates and binds a new holder.
                    _headerCache.remove(key);
                }
            }
        }
    }

    public
    void setOnHeaderViewDisplayer (OnHeaderViewDisplayer onHeaderViewDisplayer)
    {
        _onHeaderViewDisplayer = onHeaderViewDisplayer;
    }

    public
    void setStickyAdapter (StickyHeaderAdapterInterface stickyAdapter)
    {
        _stickyAdapter = stickyAdapter;
    }

    /**
     * Callbacks through which the decoration places, refreshes and removes header views;
     * StickyHeaderContainer implements them.
     */
    public interface OnHeaderViewDisplayer
    {
        void onDisplayHeaderAtPosition (View headerView, int xMargin, int yMargin);

        void onRefreshHeaderViews (List<View> viewsToDisplay);

        void onRemoveAllHeaders ();

        void onRemoveHeaderView (View view);
    }
}
