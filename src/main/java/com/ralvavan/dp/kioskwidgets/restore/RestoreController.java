/*
 * Turns a restore request from any registered listener into an unprompted in-app transaction
 * restore, then reports its end. onRestoreActionHappened locks touch input and hands the work to
 * the RestoreManager singleton. Its completion callback unlocks touch, requests the user library
 * again and notifies every listener.
 */
package com.ralvavan.dp.kioskwidgets.restore;

import android.app.Activity;
import android.content.Context;

import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;

import java.util.concurrent.CopyOnWriteArrayList;

public class RestoreController extends KioskController implements RestoreActionListener {

    /**
     * Copy-on-write list, so listeners can be added or removed while
     * performOnAllTransactionsFinished is iterating.
     */
    protected CopyOnWriteArrayList<RestoreControllerListener> _restoreControllerListener;

    public RestoreController(Context context) {
        super(context);
        _restoreControllerListener = new CopyOnWriteArrayList<>();
    }

    private void performOnAllTransactionsFinished() {
        for (RestoreControllerListener listener : _restoreControllerListener) {
            listener.onAllTransactionsFinished();
        }
    }

    private void restoreInAppTransactions() {
        TouchLocker.getInstance().lock();
        // _context must be an Activity here, or the cast throws ClassCastException; the manager
        // shows its dialogs on it.
        RestoreManager.getInstance(_context).startRestoreWithoutQuestion((Activity) _context,
                new RestoreManager.RestoreListener() {

                    @Override
                    public void onRestoreFinished() {
                        // Runs when the manager calls performRestoreFinished: after OK on the
                        // result dialog, or at once when a restore was already running. Touch is
                        // released first so the screen responds again.
                        TouchLocker.getInstance().unlock();
                        _kkController.requestUserLibrary();
                        performOnAllTransactionsFinished();
                    }
                });
    }

    public void addRestoreControllerListener(RestoreControllerListener restoreControllerListener) {
        // The wiring goes both ways: the listener reports restore actions to this controller, and
        // this controller reports completion back. The contains check keeps a listener from being
        // notified twice.
        restoreControllerListener.addRestoreActionListener(this);
        if (!_restoreControllerListener.contains(restoreControllerListener)) {
            _restoreControllerListener.add(restoreControllerListener);
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onRestoreActionHappened() {
        restoreInAppTransactions();
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    public void removeRestoreControllerListener(
            RestoreControllerListener restoreControllerListener) {
        restoreControllerListener.removeRestoreActionListener(this);
        if (_restoreControllerListener.contains(restoreControllerListener)) {
            _restoreControllerListener.remove(restoreControllerListener);
        }
    }
}
