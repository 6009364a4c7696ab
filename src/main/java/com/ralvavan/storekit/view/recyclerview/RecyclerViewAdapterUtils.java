package com.ralvavan.storekit.view.recyclerview;

import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewAdapterUtils {

    /**
     * Appends newItems and reports one inserted range starting at the old size. For example, old
     * size 5 plus 3 new gives inserted(5, 3). Null or empty newItems changes nothing. oldItems
     * must be mutable.
     */
    public static <T> void updateItemsWithMerge(RecyclerView.AdapterDataObserver dataObserver,
            List<T> oldItems, List<T> newItems) {

        if (newItems != null && newItems.size() > 0) {
            int positionStart = oldItems.size();
            oldItems.addAll(newItems);
            dataObserver.onItemRangeInserted(positionStart, newItems.size());
        }
    }

    /**
     * Makes oldItems[startIndex, endIndex) match newItems. It mutates oldItems and reports every
     * single-item step to the observer as it is applied. Items are matched with equals.
     */
    public static <T> void updateItems(RecyclerView.AdapterDataObserver dataObserver, List<T> oldItems,
            List<T> newItems, int startIndex, int endIndex) {

        // Copied because the subList view would be invalidated by the edits to oldItems below.
        List<T> oldChildItems = new ArrayList<T>(oldItems.subList(startIndex, endIndex));
        List<T> deletedItems = new ArrayList<>(oldChildItems);
        List<T> addedItems = new ArrayList<>(newItems);

        deletedItems.removeAll(newItems);
        addedItems.removeAll(oldChildItems);

        // Pairs the i-th deleted item with the i-th added one. For example, 2 deleted and 3 added
        // give 2 in-place replacements and then 1 insertion.
        int count = Math.max(addedItems.size(), deletedItems.size());
        int index;
        int indexInstall;
        for (int i = 0; i < count; ++i) {

            index = -1;

            // position of the deleted item in the old range, or -1 if none is left
            if (deletedItems.size() > i) {
                index = oldChildItems.indexOf(deletedItems.get(i));
            }

            // an item was deleted and another added: replace it in place
            if (index >= 0 && addedItems.size() > i) {
                int pos = index + startIndex;
                oldItems.set(pos, addedItems.get(i));
                dataObserver.onItemRangeChanged(pos, 1);
            }
            // no deleted item left: insert the added item at its new position
            else if (index < 0 && addedItems.size() > i) {
                T addedItem = addedItems.get(i);
                // Clamped so a position past the end appends instead of throwing, and the
                // observer is told the position actually used.
                indexInstall = Math.min(newItems.indexOf(addedItem) + startIndex, oldItems.size());
                oldItems.add(indexInstall, addedItem);
                dataObserver.onItemRangeInserted(indexInstall, 1);
            }
            // no added item left: remove the deleted item
            else if (index >= 0 && addedItems.size() <= i) {
                indexInstall = index + startIndex;
                oldItems.remove(indexInstall);
                // Keeps oldChildItems aligned with the shrunk range, so later indexOf calls give
                // current offsets.
                oldChildItems.remove(index);
                dataObserver.onItemRangeRemoved(indexInstall, 1);
            }
        }

        // Move items whose position differs from the new list
        int oldPos;
        int newPos;
        List<Point> updateItem = new ArrayList<Point>(oldChildItems.size());
        // Walks newItems from index 0 and oldItems from startIndex. A differing item is taken out of
        // oldPos and reinserted at startIndex + i. oldPos is -1 when the item was not in the range.
        for (int i = 0; i < newItems.size() && startIndex + i < oldItems.size(); ++i) {
            T item = newItems.get(i);

            if (!item.equals(oldItems.get(startIndex + i))) {
                oldPos = oldItems.subList(startIndex,
                        Math.min(startIndex + newItems.size(), oldItems.size())).indexOf(item);
                if (oldPos >= 0) {
                    oldPos += startIndex;
                    oldItems.remove(oldPos);
                }
                oldItems.add(Math.min(startIndex + i, oldItems.size()), item);

                newPos = startIndex + i;
                updateItem.add(new Point(oldPos, newPos));
            }
        }

        // Notify the moves
        for (Point point : updateItem) {
            // Moves are reported only after all list edits, in the order they were applied.
            dataObserver.onItemRangeMoved(point.x, point.y, 1);
        }
    }

    /**
     * Forwards observer callbacks to the adapter, using single-item notifications when the count
     * is 1.
     */
    public static class DefaultAdapterObserver extends RecyclerView.AdapterDataObserver {

        private RecyclerView.Adapter _adapter;

        public DefaultAdapterObserver(@NonNull RecyclerView.Adapter adapter) {
            _adapter = adapter;
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            if (itemCount == 1) {
                _adapter.notifyItemChanged(positionStart);
            } else {
                _adapter.notifyItemRangeChanged(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            if (itemCount == 1) {
                _adapter.notifyItemInserted(positionStart);
            } else {
                _adapter.notifyItemRangeInserted(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // itemCount is ignored, so this always reports a single-item move.
            _adapter.notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (itemCount == 1) {
                _adapter.notifyItemRemoved(positionStart);
            } else {
                _adapter.notifyItemRangeRemoved(positionStart, itemCount);
            }
        }
    }
}
