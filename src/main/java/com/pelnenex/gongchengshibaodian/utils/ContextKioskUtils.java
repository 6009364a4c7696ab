package com.pelnenex.gongchengshibaodian.utils;

import android.content.Context;

public final class ContextKioskUtils extends KioskUtils {

    private static ContextKioskUtils instance;

    private Context context;

    /**
     * Same lazy singleton pattern: the first caller's context is the one kept.
     */
    public static ContextKioskUtils getInstance(Context context) {
        if (instance == null) {
            e6.c_2 parent = e6.c_2.c(null);
            instance = new ContextKioskUtils(context.getApplicationContext());
            instance.initHelper();
            e6.c_2.c(parent);
        }

        return instance;
    }

    private ContextKioskUtils(Context context) {
        this.context = context;
    }

    /**
     * Uses the ResourceHelper singleton as the helper, so recent issues are recorded through it.
     */
    private void initHelper() {
        _helper = ResourceHelper.getInstance(context);
    }
}
