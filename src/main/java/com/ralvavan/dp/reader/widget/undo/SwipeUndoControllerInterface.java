package com.ralvavan.dp.reader.widget.undo;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Decides which items of a swipeable list may be swiped away, and hears of swipes, undos,
 * deletions and content clicks.
 */
public interface SwipeUndoControllerInterface {
    boolean canSwipeLeft(int position);

    boolean canSwipeRight(int position);

    void onDismissedBySwipeLeft(RecyclerView recyclerView, View view);

    void onDismissedBySwipeRight(RecyclerView recyclerView, View view);

    void onContentClick(View view);

    void undoView(View view);

    void deleteView(View view);
}
