package com.ralvavan.dp.kioskwidgets.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

/**
 * A horizontal progress dialog whose bar can be hidden while its message stays.
 */
public class KioskProgressDialog extends ProgressDialog {

    public KioskProgressDialog(Context context) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
    }

    /**
     * @param visibility {@link View#VISIBLE}, {@link View#INVISIBLE} or {@link View#GONE}; the
     *                   bar exists once the dialog is shown.
     */
    public void setVisibilityToProgressBar(int visibility) {
        View progressBar = findViewById(android.R.id.progress);
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }
}
