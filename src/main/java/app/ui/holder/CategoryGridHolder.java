/*
 * Fills a GridLayout with one button per subcategory of a category, laid out three to a row. bind
 * first grows or shrinks the grid's children to a whole number of rows of three, inflating new
 * buttons with fixed sizes and the shared click listener. It then tags each used button with its
 * subcategory and hides the leftover padding cells. Finally it sets the grid's own height from the
 * number of rows.
 */
package app.ui.holder;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;

import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.ui.model.EBCategory;

import java.util.List;

import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;

public class CategoryGridHolder extends ChildViewHolder {
    private GridLayout gridView;

    private View.OnClickListener clickListener;

    public CategoryGridHolder(View itemView, View.OnClickListener clickListener) {
        super(itemView);
        this.clickListener = clickListener;
        gridView = (GridLayout)itemView;
    }

    public void bind(EBCategory category) {
        Context context = itemView.getContext();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
        // Width of each of the three columns: screen width minus 20dp, split three ways, minus
        // 10dp; e.g. widthPixels 1080 at density 3 gives (1080 - 60) / 3 - 30 = 310px.
        int w = (dm.widthPixels - padding) / 3 - margin;

        int size = gridView.getChildCount();
        List<EBCategory> categories = category.getSubCategories();
        int count = categories.size();
        // cells needed to fill whole rows of three
        int position = (count + 2) / 3 * 3;
        // Example: 7 subcategories give position 9; with 12 existing children, three trailing ones
        // are removed, and with 6 children, three are added.
        if (size > position) {
            while (size-- > position) {
                // Removing at the same index each time drops the trailing children, since each
                // removal shifts the next child into that index.
                gridView.removeViewAt(position);
            }
        } else if (size < position) {
            LayoutInflater inflater = LayoutInflater.from(context);
            while (size++ < position) {
                Button view = (Button) inflater.inflate(R.layout.item_category_text, null);
                view.setOnClickListener(clickListener);
                // The button is inflated with no parent, so it only gets GridLayout layout params
                // once addView has run; the cast on the next line relies on this order.
                gridView.addView(view);
                GridLayout.LayoutParams params = (GridLayout.LayoutParams)view.getLayoutParams();
                params.width = w;
                params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, dm);
                params.bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
                params.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
                params.rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
                params.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
                params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, GridLayout.START, 1);
                params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, GridLayout.START, 0);
                view.setLayoutParams(params);
            }
        }

        for (int i = 0; i < position; i++) {
            Button view = (Button) gridView.getChildAt(i);
            // Cells past the last subcategory only pad the final row; INVISIBLE keeps their space,
            // and the null tag marks them as empty.
            if (i >= count) {
                view.setTag(null);
                view.setVisibility(View.INVISIBLE);

            } else {
                view.setTag(categories.get(i));
                view.setVisibility(View.VISIBLE);
                view.setText(categories.get(i).getName());
            }
        }

        int rowHeight = 40, rowGap = 10;
        int row;
        // Counts rows as count divided by three, rounded up; e.g. 7 subcategories give 3 rows, and
        // 0 gives 0 rows.
        for (row = 0; count > 0; row++) {
            count -= 3;
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // Example: 3 rows give 3*40 + 2*10 + 30 = 170dp; 0 rows give -10 + 30 = 20dp.
        params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                row * rowHeight + (row - 1) * rowGap + 30, dm);
        gridView.setLayoutParams(params);
    }
}
