/*
 * Flattens the data's categories into rows for a RecyclerView: a header row per category, followed
 * by a grid row when that category is the selected one and has sub-categories. The constructor
 * installs the adapter as the data's config, so updateCategory and containsCategory are how the
 * data sees which grid is on screen. Header taps go to the header holder's expand or collapse, and
 * taps on a grid cell go to the group delegate. The rows are rebuilt from the data on every count,
 * so they track its current selection.
 */
package adapter;

import android.content.Context;
import android.widget.GridLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenex.gongchengshibaodian.ui.model.CategoryData;
import com.pelnenex.gongchengshibaodian.ui.model.EBCategory;
import com.pelnenex.gongchengshibaodian.ui.shared.GroupDelegate;

import java.util.ArrayList;
import java.util.List;

import app.ui.holder.CategoryGridHolder;
import app.ui.holder.CategoryViewHolder;
import config.CategoryConfig;

/**
 * Lists the categories of a CategoryData, one header row each; the selected category is followed
 * by a grid row of its sub-categories. It serves as the data's config, so the group delegate's
 * expand and collapse decisions are shown here.
 */
public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CategoryConfig {

    /**
     * View types: header rows hold an EBCategory and grid rows a one-element EBCategory array,
     * which getItemViewType tells apart with instanceof.
     */
    private static final int TYPE_GROUP = 0;
    private static final int TYPE_GRID = 1;

    private final Context context;
    private final CategoryData model;
    private final GroupDelegate delegate;
    /** Row models: an EBCategory for a header row, an EBCategory[1] for its grid row. */
    private final List<Object> rows = new ArrayList<>();

    public CategoryAdapter(Context context, CategoryData model, GroupDelegate delegate) {
        this.context = context;
        this.model = model;
        this.delegate = delegate;
        model.config = this;
        buildRows();
    }

    private void buildRows() {
        rows.clear();
        for (EBCategory category : model.categories) {
            rows.add(category);
            // Identity compare, so only the exact selected instance gets a grid, and a selected
            // category with zero sub-categories gets none; e.g. categories A and B, with B
            // selected and 4 sub-categories, give rows [A, B, [B]].
            if (category == model.selectedCategory && category.getSubCategoryCount() > 0) {
                rows.add(new EBCategory[]{category});
            }
        }
    }

    @Override
    public void updateCategory(EBCategory category) {
        // Rebuilds the whole list whichever category changed, then redraws every row.
        buildRows();
        notifyDataSetChanged();
    }

    @Override
    public boolean containsCategory(EBCategory category) {
        for (Object row : rows) {
            if (row instanceof EBCategory[] && ((EBCategory[]) row)[0] == category) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof EBCategory ? TYPE_GROUP : TYPE_GRID;
    }

    @Override
    public int getItemCount() {
        // The rows follow the data's current categories even when only a notify was sent.
        buildRows();
        return rows.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_GROUP) {
            return CategoryViewHolder.create(context, parent, model, delegate);
        }
        // Grid rows are built in code, three columns wide, matching the parent's width and
        // wrapping their height.
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(3);
        grid.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CategoryGridHolder(grid, v -> {
            // Only views tagged with an EBCategory report a tap; any other child of the grid is
            // ignored.
            if (v.getTag() instanceof EBCategory) {
                delegate.onSubClicked(model, (EBCategory) v.getTag());
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        if (holder instanceof CategoryViewHolder) {
            final CategoryViewHolder groupHolder = (CategoryViewHolder) holder;
            final EBCategory category = (EBCategory) row;
            groupHolder.bind(category);
            // The listener is set again on each bind so it captures the category now at this
            // position; a tap on the selected header collapses it, and a tap on any other header
            // expands it.
            groupHolder.itemView.setOnClickListener((View v) -> {
                if (model.selectedCategory == category) {
                    groupHolder.collapse();
                } else {
                    groupHolder.expand();
                }
            });
        } else {
            ((CategoryGridHolder) holder).bind(((EBCategory[]) row)[0]);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Paired with onViewDetachedFromWindow, so each header holder registers on the bus when
        // attached and unregisters when it leaves the window; grid holders take no part.
        if (holder instanceof CategoryViewHolder) {
            ((CategoryViewHolder) holder).registerBus();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof CategoryViewHolder) {
            ((CategoryViewHolder) holder).unregisterBus();
        }
    }
}
