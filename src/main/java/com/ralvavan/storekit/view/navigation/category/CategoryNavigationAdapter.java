/*
 * Backs a RecyclerView of categories. Each row is inflated from item_category_navigation_layout,
 * wrapped in a holder that forwards clicks to one shared listener, and bound by handing its
 * category to CategoryNavigationItemView.updateModel. setdata replaces the list and uses DiffUtil
 * to send the RecyclerView only the insertions, removals and moves between the old and new lists.
 */
package com.ralvavan.storekit.view.navigation.category;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.kiosk.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryNavigationAdapter extends RecyclerView.Adapter<CategoryNavigationAdapter.CategoryNavigationViewHolder> {

    /**
     * A single listener that is handed to every holder this adapter creates.
     */
    private CategoryNavigationViewHolder.OnSeeSubCategoriesClickListener _onClickListener;
    private List<Category> _dataset;

    public CategoryNavigationAdapter(Context context, CategoryNavigationViewHolder.OnSeeSubCategoriesClickListener onClickListener) {
        _onClickListener = onClickListener;
        // Starts empty, so getItemCount returns 0 until the first setdata.
        _dataset = new ArrayList<>();

    }

    public List<Category> getDataset() {
        return _dataset;
    }

    @Override
    public int getItemCount() {
        return _dataset.size();
    }

    /**
     * The cast requires the root view of item_category_navigation_layout to be a
     * CategoryNavigationItemView.
     */
    @Override
    public void onBindViewHolder(CategoryNavigationViewHolder holder, int position) {
        ((CategoryNavigationItemView) holder.itemView).updateModel(_dataset.get(position));
    }

    @Override
    public CategoryNavigationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CategoryNavigationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_navigation_layout, parent, false),
                                                _onClickListener);
    }


    /**
     * The diff is computed while _dataset still holds the old list. The field is swapped only
     * after calculateDiff returns, and then the updates are dispatched so the RecyclerView reads
     * the new list.
     */
    public void setdata(final List<Category> newData) {

        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return _dataset.size();
            }

            @Override
            public int getNewListSize() {
                return newData.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                boolean sameId = true;

                // compare categories
                Category newCategory = newData.get(newItemPosition);
                Category oldCategory = _dataset.get(oldItemPosition);
                // Rows match by Category.equals, which is reference identity unless Category
                // overrides it.
                sameId = newCategory.equals(oldCategory);

                return sameId;
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition,
                                              int newItemPosition) {
                // Contents are always reported unchanged, so DiffUtil emits no change event for
                // matched items and this update does not rebind them.
                boolean sameContent = true;
                return sameContent;
            }
        });

        // Keeps the caller's list reference itself, which getDataset then returns.
        _dataset = newData;
        result.dispatchUpdatesTo(this);
    }

    public static class CategoryNavigationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public interface OnSeeSubCategoriesClickListener {
            void onCategoryClick(View view);
        }

        public OnSeeSubCategoriesClickListener listener;

        public CategoryNavigationViewHolder(View itemView, @Nullable CategoryNavigationViewHolder.OnSeeSubCategoriesClickListener itemViewListener) {
            super(itemView);

            listener = itemViewListener;

            // The holder itself handles clicks on the whole row view.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A null listener, which the constructor allows, makes row clicks do nothing.
            // Otherwise the clicked row view is passed on.
            if (listener != null)
                listener.onCategoryClick(v);
        }
    }
}
