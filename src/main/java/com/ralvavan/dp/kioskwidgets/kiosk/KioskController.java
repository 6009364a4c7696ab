package com.ralvavan.dp.kioskwidgets.kiosk;

import android.content.Context;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.utils.DialogUtils;

/**
 * Base for kiosk controllers. It holds the context and the KioskKitController obtained once at
 * construction.
 */
public abstract class KioskController implements ActivityLifecycleListener {

    protected Context _context;
    protected KioskKitController _kkController;
    protected KioskDialogListener _kioskDialogListener;

    protected KioskController(Context context) {
        this._context = context;
        // Fetched once here. getKioskKitController always returns this same reference.
        this._kkController = KioskKitController.getInstance(context);
    }

    /**
     * Returns the {@link KioskKitController} used to retrieve data from kioskkit.
     *
     * @return the {@link KioskKitController} used to retrieve data from kioskkit.
     */
    public KioskKitController getKioskKitController() {
        return _kkController;
    }

    protected boolean hasContext() {
        return _context != null;
    }

    /**
     * When no listener is set, the dialog request is dropped without any feedback to the caller.
     */
    public void performShowInfoDialog(int iconResId, String title, String message, DialogUtils.SimpleQuestionListener questionListener) {
        if (_kioskDialogListener != null) {
            _kioskDialogListener.showInfoDialog(iconResId, title, message, questionListener);
        }
    }

    /**
     * Define the {@link KioskDialogListener} to listen to dialogs launched by KioskWidgets.
     *
     * @param kioskDialogListener the {@link KioskDialogListener} to listen to dialogs launched by KioskWidgets.
     */
    public void setKioskDialogListener(KioskDialogListener kioskDialogListener) {
        _kioskDialogListener = kioskDialogListener;
    }

    /**
     * Remove the {@link KioskDialogListener} to listen to dialogs launched by KioskWidgets.
     *
     * @param kioskDialogListener the {@link KioskDialogListener} to remove.
     */
    public void removeKioskDialogListener(KioskDialogListener kioskDialogListener) {
        if (_kioskDialogListener == kioskDialogListener) {
            _kioskDialogListener = null;
        }
    }
}
