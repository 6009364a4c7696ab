/*
 * Feeds a RecyclerView with store elements and also supplies sticky headers for them. updateItems
 * splits the incoming list: sticky elements go to _stickyItemList, and the rest go to
 * _dataItemList through RecyclerViewAdapterUtils. It also maps every element after a sticky one to
 * that sticky element's id. Row positions index _dataItemList; the header methods take a row
 * position, look up the row's sticky id in the map and resolve it to an element of _stickyItemList
 * by id. Row and header views both come from the application's element factory, keyed by each
 * element's render type code.
 */
package com.ralvavan.storekit.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.ralvavan.storekit.factory.interfaces.StoreKitStoreElementFactoryInterface;
import com.ralvavan.storekit.view.itemdecoration.sticky.StickyHeaderAdapterInterface;
import com.ralvavan.storekit.view.recyclerview.RecyclerViewAdapterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This adapter holds the store element views displayed in the recyclerview,
 * with their sticky headers
 */
public class StoreElementAdapter extends RecyclerView.Adapter<StoreElementAdapter.StoreElementViewHolder> implements
        StickyHeaderAdapterInterface<StoreElementAdapter.StoreElementViewHolder> {

    private static final String TAG = "StoreElementAdapter";

    protected Context _context;
    
    /**
     * Taken from the application singleton in the constructor; it creates the view for each render
     * type code, for rows and headers alike.
     */
    protected StoreKitStoreElementFactoryInterface _storeKitStoreElementFactoryInterface;

    /**
     * This list contains the non-sticky items to be displayed in the
     * recyclerview
     */
    private ArrayList<StoreElementInterface> _dataItemList;

    /**
     * Sticky elements in their incoming order; indexed by header position in getHeaderItemViewType
     * and searched by id to find a row's header.
     */
    private ArrayList<StoreElementInterface> _stickyItemList;

    /**
     * Maps each element to the id of the closest sticky element before it in the last list given
     * to updateItems. Sticky elements map to null, and elements before the first sticky element
     * have no entry. Keys rely on the elements' equals and hashCode.
     */
    private HashMap<StoreElementInterface, String> _storeElementPreviousStickyIdMap;

    public StoreElementAdapter(Context context) {
        _context = context;
        
        // Get StoreKitStoreElementFactoryInterface
        _storeKitStoreElementFactoryInterface = StoreKitApplication.getInstance().getStoreKitStoreElementFactory();

        _dataItemList = new ArrayList<StoreElementInterface>();

        _stickyItemList = new ArrayList<StoreElementInterface>();

        _storeElementPreviousStickyIdMap = new HashMap<StoreElementInterface, String>();
    }

    /**
     * Scans the whole sticky list, comparing ids without regard to case; if several match, the
     * last one wins, and null is returned when none does.
     */
    private StoreElementInterface getStoreElementHeaderFromId(String headerId) {

        StoreElementInterface storeElementHeader = null;

        for (StoreElementInterface sebi : _stickyItemList) {

            if (sebi.getId().equalsIgnoreCase(headerId)) {
                storeElementHeader = sebi;
            }
        }

        return storeElementHeader;
    }

    public static class StoreElementViewHolder extends RecyclerView.ViewHolder {

        public StoreElementViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Casts the item view, so every view the factory returns must be an AbsStoreElementView.
         */
        public AbsStoreElementView getStoreElementView() {
            return (AbsStoreElementView) itemView;
        }

    }

    /**
     * Returns the live list rather than a copy; changes made through it are not reported to the
     * RecyclerView.
     */
    public List<StoreElementInterface> getDataItemList() {
        return _dataItemList;
    }

    /**
     * Returns the row's sticky header id, or null when the row has no preceding sticky element or
     * the position is outside the list, because the index error is swallowed. Example: for input
     * [H1*, A, B, H2*, C] the rows are A, B, C, and position 2 gives H2's id.
     */
    @Override
    public String getHeaderId(int position) {
        
        String storeElementHeaderName = null;

        try {
            StoreElementInterface sebi = _dataItemList.get(position);

            if (_storeElementPreviousStickyIdMap.containsKey(sebi)) {
                storeElementHeaderName = _storeElementPreviousStickyIdMap.get(sebi);
            }

        } catch (Exception e) {

        }

        return storeElementHeaderName;
    }

    /**
     * Takes a position in the sticky list, not a row position, and returns -1 when it is past the
     * end.
     */
    public int getHeaderItemViewType(int headerPosition) {

        if (headerPosition < _stickyItemList.size()) {
            StoreElementInterface sebi = _stickyItemList.get(headerPosition);
            return sebi.getRender().getTypeCode();
        }

        return -1;
    }

    @Override
    public int getItemCount() {
        return _dataItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The render type code doubles as the viewType that onCreateViewHolder hands to the
        // factory.
        return _dataItemList.get(position).getRender().getTypeCode();
    }

    public void loadData(List<StoreElementInterface> items) {
        updateItems(items);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindHeaderViewHolder(StoreElementViewHolder vh, int position) {

        // position is a row position; the header element is found through the row's sticky id, so
        // a row without one leaves the holder's current content as it is.
        StoreElementInterface sebi = _dataItemList.get(position);

        if (sebi != null && _storeElementPreviousStickyIdMap.containsKey(sebi)) {
            String headerId = _storeElementPreviousStickyIdMap.get(sebi);

            StoreElementInterface seHeader = getStoreElementHeaderFromId(headerId);

            // Bind header
            vh.getStoreElementView().updateModel(seHeader);
        }
    }

    @SuppressWarnings("ResourceAsColor")
    @Override
    public void onBindViewHolder(StoreElementViewHolder vh, int position) {

        // Guards against a position beyond the current list by leaving the holder unbound.
        if (position < _dataItemList.size()) {
            StoreElementInterface sebi = _dataItemList.get(position);
            vh.getStoreElementView().updateModel(sebi);
        }
    }

    @Override
    public StoreElementViewHolder onCreateHeaderViewHolder(ViewGroup parent, int position) {

        // Here the second argument is a row position, not a view type. The header's type code is
        // taken from the sticky element above that row, and -1 is passed to the factory when none
        // is found.
        StoreElementInterface sebi = _dataItemList.get(position);
        int typeCode = -1;

        if (sebi != null && _storeElementPreviousStickyIdMap.containsKey(sebi)) {
            String headerId = _storeElementPreviousStickyIdMap.get(sebi);

            StoreElementInterface seHeader = getStoreElementHeaderFromId(headerId);

            if (seHeader != null) {
                typeCode = seHeader.getRender().getTypeCode();
            }
        }

        View storeElementView = _storeKitStoreElementFactoryInterface
                .createStoreElementView(parent.getContext(), typeCode);

        StoreElementViewHolder viewHolder = new StoreElementViewHolder(storeElementView);
        // Gives the header view's gesture dispatcher the RecyclerView as the view to intercept
        // for.
        viewHolder.getStoreElementView().getStickyHeaderGestureDispatcher().setViewToIntercept(parent);

        return viewHolder;
    }

    @Override
    public StoreElementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View storeElementView = _storeKitStoreElementFactoryInterface
                .createStoreElementView(parent.getContext(), viewType);
        return new StoreElementViewHolder(storeElementView);
    }

    @Override
    public void onViewDetachedFromWindow(StoreElementViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * This public method calls to RecyclerViewAdapterUtils to update the values
     * of the categories
     * 
     * @param items the list of object to replace the previous one
     */
    public void updateItems(final List<StoreElementInterface> items) {

        // List the sticky items are based on, it doesn't remove any items
        final List<StoreElementInterface> newStickyItems = new ArrayList<StoreElementInterface>(items);

        // List of unsticky items: sticky items are removed from it before
        // calling RecyclerViewAdapterUtils.updateItems()
        final List<StoreElementInterface> newUnstickyItems = new ArrayList<StoreElementInterface>(items);

        // The last item is never tested here, so a sticky element in the final position stays
        // among the rows. The removeAll below then drops it from the sticky list too, and the
        // linking loop treats it as an ordinary row.
        for (int i = 0; i < items.size() - 1; i++) {
            StoreElementInterface sebi = items.get(i);

            if (sebi.isSticky()) {
                newUnstickyItems.remove(sebi);
            }
        }

        // Update unsticky items
        // Call RecyclerViewAdapterUtils to update values of items and send
        // notification to recyclerview
        RecyclerViewAdapterUtils.updateItems(
                new RecyclerViewAdapterUtils.DefaultAdapterObserver(StoreElementAdapter.this), _dataItemList,
                newUnstickyItems, 0, _dataItemList.size());

        // Update sticky items
        newStickyItems.removeAll(newUnstickyItems); // keep only sticky items

        // newStickyItems now holds only the sticky items, in their original order. The sticky list
        // is replaced whole, without notifying the adapter, since its positions are not adapter positions.
        _stickyItemList.clear();
        _stickyItemList.addAll(newStickyItems);

        // Update sticky links
        _storeElementPreviousStickyIdMap.clear();
        // Holds the id of the latest sticky element seen while walking the list; it is null until
        // the first one.
        String idPreviousSticky = null;

        // Iterate all items and link each one to the previous sticky item
        for (int i = 0; i < items.size(); i++) {
            StoreElementInterface sebi = items.get(i);

            // A sticky element that is not last starts a new section: it maps to null and becomes
            // the header for the elements after it. Example: [A, H1*, B, H2*] gives A no entry,
            // maps H1 to null and B to H1's id, and links the trailing H2 to H1's id as an
            // ordinary row.
            if (sebi.isSticky() && i != items.size() - 1) {
                if (sebi.isSticky() && i < items.size() - 1) {
                    _storeElementPreviousStickyIdMap.put(sebi, null);
                    idPreviousSticky = sebi.getId();
                }
            } else if (idPreviousSticky != null) {
                _storeElementPreviousStickyIdMap.put(sebi, idPreviousSticky);
            }
        }
    }
}
