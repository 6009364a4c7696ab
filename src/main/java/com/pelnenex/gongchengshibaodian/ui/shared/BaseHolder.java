package com.pelnenex.gongchengshibaodian.ui.shared;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Row holder whose content is filled by position; rows with nothing to fill keep the empty bind.
 */
public class BaseHolder extends RecyclerView.ViewHolder {

    public BaseHolder(View itemView) {
        super(itemView);
    }

    public void bind(int position) {
    }
}
