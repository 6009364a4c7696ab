/*
 * Group row of an expandable category list, showing a category's name, cover, issue count,
 * subcategory count and either a selection indicator or a loading spinner. Expand and collapse are
 * not handled here but forwarded, with the shared list model and the bound category, to the
 * GroupDelegate. Selected and loading state come from comparing the bound category by reference
 * against the list model's selectedCategory and parentCategory. Between registerBus and
 * unregisterBus it listens on the default EventBus and refreshes the two counts on the main thread
 * whenever categories are updated.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.ui.model.CategoryData;
import com.pelnenex.gongchengshibaodian.ui.model.EBCategory;
import com.pelnenex.gongchengshibaodian.ui.shared.GroupDelegate;
import com.pelnenex.gongchengshibaodian.utils.ImageLoader2;
import com.wang.avi.AVLoadingIndicatorView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events.CategoriesUpdatedEvent;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

public class CategoryViewHolder extends GroupViewHolder {
    private CategoryData listModel;
    private GroupDelegate expandListener;
    private KioskKitController kioskController;

    private ImageView coverView;
    private TextView nameView;
    private ImageView indicatorView;
    private AVLoadingIndicatorView loadingView;
    private TextView issueCountView;
    private TextView updateCountView;

    private EBCategory category;

    public CategoryViewHolder(View itemView, CategoryData listModel, GroupDelegate expandListener) {
        super(itemView);
        this.listModel = listModel;
        this.expandListener = expandListener;
        // Looked up once per holder and used in bind to build cover image URLs.
        kioskController = KioskKitController.getInstance(itemView.getContext());
        coverView = itemView.findViewById(R.id.cover);
        nameView = itemView.findViewById(R.id.name);
        indicatorView = itemView.findViewById(R.id.indicator);
        loadingView = itemView.findViewById(R.id.loading_view);
        issueCountView = itemView.findViewById(R.id.mag_count);
        updateCountView = itemView.findViewById(R.id.update_count);
        // Makes the cover image draw only inside the view's outline.
        coverView.setClipToOutline(true);
    }

    public static CategoryViewHolder create(Context context, ViewGroup parent, CategoryData listModel,
                                            GroupDelegate expandListener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.item_category, parent, false);
        return new CategoryViewHolder(itemView, listModel, expandListener);
    }

    @Override
    public void collapse() {
        // Passes the category from the last bind; before any bind this is null.
        expandListener.tryCollapse(listModel, category);
    }

    @Override
    public void expand() {
        expandListener.tryExpand(listModel, category);
    }

    /**
     * Ends the state set by showLoading, bringing back the indicator with the selected or empty
     * icon and hiding the spinner.
     */
    public void setSelectedState(boolean selected) {
        indicatorView.setVisibility(View.VISIBLE);
        indicatorView.setImageResource(selected ? R.drawable.ic_element_selected : R.drawable.ic_element_empty);
        loadingView.setVisibility(View.GONE);
    }

    public void bind(EBCategory category) {
        this.category = category;
        category.setLoader(this);
        Category model = category.getCategory();
        Context context = itemView.getContext();
        nameView.setText(model.getName());

        // Each count is shown as the number followed by a unit string, e.g. 12 followed by the
        // category unit.
        issueCountView.setText(String.format("%d%s",
                category.countIssues(true), context.getString(R.string.category_unit)));
        updateCountView.setText(String.format("%d%s",
                category.getSubCategoryCount(), context.getString(R.string.update_unit)));

        // The list model's parentCategory shows the spinner instead of the indicator; every other
        // category shows the indicator and hides the spinner.
        indicatorView.setVisibility(
                (listModel.parentCategory == this.category) ? View.GONE : View.VISIBLE);
        indicatorView.setImageResource(
                (listModel.selectedCategory == this.category)
                        ? R.drawable.ic_element_selected : R.drawable.ic_element_empty);
        loadingView.setVisibility(
                (listModel.parentCategory == this.category) ? View.VISIBLE : View.GONE);
        // With no image ids the bundled placeholder is shown; otherwise only the first id is used,
        // requested at twice the cover's layout size, e.g. 100x150 params ask for 200x300.
        if (model.getImagesIds().isEmpty()) {
            ImageLoader2.loadImageResource(itemView.getContext(), R.drawable.ic_category_holder, coverView);
        } else {
            ViewGroup.LayoutParams lp =  coverView.getLayoutParams();
            Point p = new Point(lp.width * 2, lp.height * 2);
            String url = kioskController.getImageUrl(model.getImagesIds().get(0), p);
            ImageLoader2.loadImageWithPlaceholder(itemView.getContext(), url, coverView, R.drawable.ic_category_holder);
        }
    }

    /**
     * Each call needs a matching unregisterBus, or the default bus keeps holding this holder.
     */
    public void registerBus() {
        EventBus.getDefault().register(this);
    }

    public void showLoading() {
        indicatorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    public void unregisterBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread because it writes to views; it does nothing before the first bind
     * and refreshes only the two counts, not the name or cover.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCategoryInfoFetched(CategoriesUpdatedEvent event) {
        if (category != null) {
            Context context = itemView.getContext();
            issueCountView.setText(String.format("%d%s",
                    category.countIssues(true), context.getString(R.string.category_unit)));
            updateCountView.setText(String.format("%d%s",
                    category.getSubCategoryCount(), context.getString(R.string.update_unit)));
        }
    }
}
