/*
 * Lists annotations in a swipe-to-undo recycler view. buildUI adds a divider between rows, and the
 * adapter factory creates a QuickAnnotationItemView for view type 100. A SortedList callback
 * passes every insertion, removal, move and change on to _genericAdapter. Each row receives the
 * reader theme and the swipe controller when its view holder is created, so setReaderTheme must be
 * called before rows are created to reach them.
 */
package com.ralvavan.dp.reader.glasspane.annotationview.quickannotation;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.util.SortedList;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.glasspane.annotationview.SimpleDividerItemDecoration;
import com.ralvavan.dp.reader.model.annotations.Annotation;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.dp.reader.widget.recyclerview.GenericItem;
import com.ralvavan.dp.reader.widget.recyclerview.GenericRecyclerAdapter;
import com.ralvavan.dp.reader.widget.undo.UndoItemsListView;

public class QuickAnnotationListView extends UndoItemsListView<GenericItem> {

    /**
     * Read only when view holders are created; changing it later does not restyle rows that
     * already exist.
     */
    private UserInterfaceService.Theme _readerTheme;

    public QuickAnnotationListView(Context context) {
        super(context);
    }

    public QuickAnnotationListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickAnnotationListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public QuickAnnotationListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    protected void buildUI() {
        super.buildUI();

        _recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext(), getResources().getDrawable(R.drawable.quick_annotation_line_divider)));
    }

    /**
     * Returns the first child of the empty-state view when that view is a ViewGroup and the child
     * is a TextView; in every other case, including no empty view at all, it returns null, so
     * callers must check.
     */
    protected TextView getTextFromEmptyView() {
        View emptyView = _emptyView;
        if (emptyView != null && emptyView instanceof ViewGroup) {
            View view = ((ViewGroup) emptyView).getChildAt(0);
            if (view instanceof TextView) {
                return (TextView) view;
            }
        }
        return null;
    }

    @Override
    protected GenericRecyclerAdapter.GenericAdapterFactory initRecyclerViewAdapterFactory() {
        return new GenericRecyclerAdapter.GenericAdapterFactory(){

            @Override
            public GenericRecyclerAdapter.GenericViewHolder onCreateGenericViewHolder(ViewGroup parent, int viewType) {

                // Only view type 100 is handled; any other type makes the factory return null.
                switch (viewType){
                    // data item view type
                    case 100:
                        // _readerTheme must be set before this runs, because the row constructor
                        // passes it to setReaderTheme, which reads its background colour.
                        GenericRecyclerAdapter.GenericViewHolder viewHolder = new GenericRecyclerAdapter.GenericViewHolder<>(new QuickAnnotationItemView(getContext(), _swipeAnnotationController, _readerTheme));
                        return viewHolder;
                }
                return null;
            }
        };
    }

    @Override
    protected SortedList<GenericItem> initRecyclerViewSortedList() {
        return new SortedList<>(GenericItem.class, new SortedList.Callback<GenericItem>() {

            @Override
            public int compare(GenericItem o1, GenericItem o2) {
                // Every pair compares equal, so this callback gives no item precedence over
                // another.
                return 0;
            }

            @Override
            public void onChanged(int position, int count) {
                _genericAdapter.notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(GenericItem oldItem, GenericItem newItem) {
                // Always false, so an item matched by areItemsTheSame is treated as changed and
                // its row is rebound through onChanged.
                return false;
            }

            @Override
            public boolean areItemsTheSame(GenericItem item1, GenericItem item2) {
                // Both items must carry Annotation data, or these casts throw ClassCastException;
                // whether two items are the same is decided by Annotation.equals.
                Annotation annotation1 = (Annotation) item1.getData();
                Annotation annotation2 = (Annotation) item2.getData();
                return annotation1.equals(annotation2);
            }

            @Override
            public void onInserted(int position, int count) {
                _genericAdapter.notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                _genericAdapter.notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                _genericAdapter.notifyItemMoved(fromPosition, toPosition);
            }
        });
    }

    public void setReaderTheme(UserInterfaceService.Theme theme) {
        _readerTheme = theme;
    }
}
