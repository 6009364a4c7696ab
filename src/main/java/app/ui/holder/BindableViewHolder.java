/*
 * RecyclerView view holder whose bind(int) hook does nothing until a subclass overrides it.
 */
package app.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BindableViewHolder extends RecyclerView.ViewHolder {
    public BindableViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(int index) {}
}
