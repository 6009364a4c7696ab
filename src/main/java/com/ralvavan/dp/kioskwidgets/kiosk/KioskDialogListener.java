package com.ralvavan.dp.kioskwidgets.kiosk;

import com.ralvavan.utils.DialogUtils;

/**
 * Shows the dialogs the kiosk controllers ask for.
 */
public interface KioskDialogListener {

    void showInfoDialog(int iconResId, String title, String message, DialogUtils.SimpleQuestionListener questionListener);
}
