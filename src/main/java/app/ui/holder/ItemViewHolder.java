/*
 * Generic RecyclerView view holder; subclasses such as IssueViewHolder supply the item type.
 */
package app.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemViewHolder<T> extends RecyclerView.ViewHolder {
    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
