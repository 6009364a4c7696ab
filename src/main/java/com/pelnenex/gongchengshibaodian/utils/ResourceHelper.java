/*
 * Process-wide Helper whose string and service fields are filled once from the application's
 * resources. getInstance creates it on the first call using the application context. It loads the
 * localized strings, the input method manager and the context into inherited fields, then returns
 * that same object on later calls. ContextKioskUtils installs it as the helper of KioskUtils.
 */
package com.pelnenex.gongchengshibaodian.utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.inputmethod.InputMethodManager;

import com.ralvavan.kiosk.R;

public final class ResourceHelper extends Helper {

    private static ResourceHelper instance;

    private Context context;

    public static ResourceHelper getInstance(Context context) {
        if (instance == null) {
            // The active view notifier is nulled during construction and restored afterwards, as
            // in ContextKioskUtils.
            org.androidannotations.api.view.OnViewChangedNotifier parent = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(null);
            instance = new ResourceHelper(context.getApplicationContext());
            instance.initResources();
            org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(parent);
        }

        return instance;
    }

    private ResourceHelper(Context context) {
        this.context = context;
    }

    /**
     * Strings are read only once, so a later locale change does not reach these fields until the
     * process restarts.
     */
    private void initResources() {
        Resources resources = context.getResources();

        _str_ebc = resources.getString(R.string.str_ebc);
        _str_hint = resources.getString(R.string.str_hint);
        _str_msg_feature_tbd = resources.getString(R.string.str_msg_feature_tbd);
        _str_close = resources.getString(R.string.close);

        _failed_to_verify_sign = resources.getString(R.string.failed_to_verify_sign);
        _cannot_run_at_rooted_device = resources.getString(R.string.cannot_run_at_rooted_device);

        _ok = resources.getString(R.string.ok);
        _cancel = resources.getString(R.string.cancel);

        _title_hint = resources.getString(R.string.title_hint);

        // The service comes from the application context, so it is not tied to any activity.
        _imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        _context = context;
    }
}
