/*
 * Bindable view holder whose bind stays the inherited no-op, showing its view unchanged.
 */
package app.ui.holder;

import android.view.View;

public class PlaceholderViewHolder extends BindableViewHolder {
    public PlaceholderViewHolder(View itemView) {
        super(itemView);
    }
}
