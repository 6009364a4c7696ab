package com.pelnenex.gongchengshibaodian.ui.shared;

import android.view.View;

/**
 * Holder for spacer rows, which show nothing.
 */
public class VoidHolder extends BaseHolder {

    public VoidHolder(View itemView) {
        super(itemView);
    }
}
