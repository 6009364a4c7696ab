/*
 * Shows generic items in a recycler view whose rows can be swiped away left or right, then undone
 * or deleted. When the adapter is empty, it shows a caller-supplied empty view instead.
 * setSwipeUndoController wraps the caller's controller in an inner controller and installs a swipe
 * touch listener built on that wrapper. The wrapper forwards each event to the caller. It also
 * removes rows after a dismiss and resolves the listener's pending dismiss on undo or delete.
 */
package com.ralvavan.dp.reader.widget.undo;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ralvavan.dp.reader.widget.recyclerview.GenericItem;
import com.ralvavan.dp.reader.widget.recyclerview.GenericListView;
import com.ralvavan.dp.reader.widget.recyclerview.GenericRecyclerAdapter;

public abstract class UndoItemsListView<T extends GenericItem> extends GenericListView<T>{

    /**
     * Inner wrapper built by initSwipeTouch; the touch listener is constructed with this object,
     * not with _swipeUndoController.
     */
    protected SwipeUndoControllerInterface _swipeAnnotationController;
    /**
     * Listener currently attached to the recycler view, kept so a later initSwipeTouch can detach
     * it and so undo and delete can reach its pending dismiss.
     */
    protected SwipeableRecyclerViewTouchListener _swipeTouchListener;

    /**Shown instead of the recycler view when the list is empty**/
    protected View _emptyView;

    /**
     * Controller receiving the swipe, undo and delete events.
     */
    protected SwipeUndoControllerInterface _swipeUndoController;

    public UndoItemsListView(Context context) {
        super(context);
    }

    public UndoItemsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UndoItemsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public UndoItemsListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Rebuilds the wrapper and listener around the current _swipeUndoController, which must be
     * non-null by the time swipe events arrive, since every wrapper method dereferences it.
     */
    private void initSwipeTouch(){

        _swipeAnnotationController = new SwipeUndoControllerInterface() {
            @Override
            public boolean canSwipeLeft(int position) {
                return UndoItemsListView.this._swipeUndoController.canSwipeLeft(position);
            }

            @Override
            public boolean canSwipeRight(int position) {
                return UndoItemsListView.this._swipeUndoController.canSwipeRight(position);
            }

            @Override
            public void onDismissedBySwipeLeft(RecyclerView recyclerView, View view) {
                // The caller's controller is notified before removeItem is called with the same
                // view.
                UndoItemsListView.this._swipeUndoController.onDismissedBySwipeLeft(recyclerView, view);
                removeItem(view);
            }

            @Override
            public void onDismissedBySwipeRight(RecyclerView recyclerView, View view) {
                UndoItemsListView.this._swipeUndoController.onDismissedBySwipeRight(recyclerView, view);
                removeItem(view);
            }

            @Override
            public void onContentClick(View view) {
                UndoItemsListView.this._swipeUndoController.onContentClick(view);
            }

            @Override
            public void undoView(View view) {
                // The touch listener's pending dismiss is undone before the caller's controller
                // hears about it; deleteView below keeps the same order.
                UndoItemsListView.this._swipeTouchListener.undoPendingDismiss(view);
                UndoItemsListView.this._swipeUndoController.undoView(view);
            }

            @Override
            public void deleteView(View view) {
                UndoItemsListView.this._swipeTouchListener.validatePendingDismiss(view);
                UndoItemsListView.this._swipeUndoController.deleteView(view);
            }
        };

        // Detach the previous listener first, otherwise each call to setSwipeUndoController would
        // add another listener and a single swipe would be handled several times.
        if (_swipeTouchListener != null) {
            _recyclerView.removeOnItemTouchListener(_swipeTouchListener);
        }
        _swipeTouchListener = new SwipeableRecyclerViewTouchListener(_recyclerView, _swipeAnnotationController);
        _recyclerView.addOnItemTouchListener(_swipeTouchListener);
    }

    /**
     * Stores the controller and rebuilds the swipe listener; _recyclerView must already exist,
     * because initSwipeTouch attaches to it.
     */
    public void setSwipeUndoController(SwipeUndoControllerInterface swipeUndoController){
        _swipeUndoController = swipeUndoController;
        initSwipeTouch();
    }

    /**
     * Returns the custom GenericRecyclerAdapter adapter associate with this recycler view.
     *
     * @return GenericRecyclerAdapter
     */
    public GenericRecyclerAdapter getAdapter(){
        return _genericAdapter;
    }

    protected abstract TextView getTextFromEmptyView();

    /**
     * Does nothing until setEmptyView has supplied a view; after that exactly one of the two is
     * visible, e.g. zero items hides the recycler view and shows only the empty view.
     */
    @Override
    public void checkAndSetEmptyList() {
        if(_emptyView != null) {
            if ((_genericAdapter.getItemCount() <= 0)) {
                _recyclerView.setVisibility(GONE);
                _emptyView.setVisibility(VISIBLE);
            } else if (_genericAdapter.getItemCount() > 0) {
                _recyclerView.setVisibility(VISIBLE);
                _emptyView.setVisibility(GONE);
            }
        }
    }

    /**
     * Sets the text of the TextView the subclass returns; nothing happens without an empty view,
     * and a null string keeps the current text.
     */
    public void updateTextInEmptyView(String str){
        if(_emptyView != null){
            TextView textFromEmptyView = getTextFromEmptyView();
            if(str != null){
                textFromEmptyView.setText(str);
            }
        }
    }

    /**
     * Only stores the view; visibility changes on the next checkAndSetEmptyList call.
     */
    public void setEmptyView(View view){
        _emptyView = view;
    }
}
