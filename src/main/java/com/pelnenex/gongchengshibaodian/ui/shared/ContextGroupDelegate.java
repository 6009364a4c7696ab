/*
 * Builds a DefaultGroupDelegate directly from a Context. It fills the inherited error string from
 * that context's resources and the application instance itself, instead of relying on annotation
 * injection.
 */
package com.pelnenex.gongchengshibaodian.ui.shared;

import android.content.Context;

import com.pelnenex.gongchengshibaodian.EBApp_;
import com.pelnenex.gongchengshibaodian.R;

public final class ContextGroupDelegate extends DefaultGroupDelegate {

    private ContextGroupDelegate(Context context, Object target) {
        this.context = context;
        this.target = target;
        // init reads resources through context, so it must run after that assignment.
        init ();
    }

    public static ContextGroupDelegate create(Context context, Object target) {
        return new ContextGroupDelegate(context, target);
    }

    private Context context;
    private Object target;

    private void init() {
        _err_failed_to_get_category_items = context.getResources().getString(R.string.err_failed_to_get_category_items);
        _app = EBApp_.getInstance();
    }

}
