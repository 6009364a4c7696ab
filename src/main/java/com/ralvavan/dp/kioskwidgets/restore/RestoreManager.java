package com.ralvavan.dp.kioskwidgets.restore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Html;
import android.text.Spanned;
import android.widget.ProgressBar;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskwidgets.utils.KioskProgressDialog;
import com.ralvavan.kiosk.R;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.SafeHandler;

import java.util.List;

/**
 * Process-wide singleton. It keeps the application context for strings and resources. Dialogs use
 * _activity, which is replaced by each start call.
 */
public class RestoreManager implements KioskKitRestoreTransactionsListener {

    private static final String LOG_TAG = "RestoreController";

    public interface RestoreListener {
        void onRestoreFinished();
    }

    public static RestoreManager sInstance;

    /**
     * The Kiosk Kit Controller.
     */
    private KioskKitController _kioskKitController;

    /**
     * Context;
     */
    private Context _context;

    private Context _activity;

    private String _marketName;

    private KioskProgressDialog _progressionDialog;

    private RestoreListener _restoreListener;

    private AlertDialog _informationDialog;

    /**
     * Default constructor.
     *
     * @param context The context.
     */
    private RestoreManager(final Context context) {
        // The application context is kept so the singleton never holds an activity. Anything that
        // shows a dialog uses _activity instead.
        _context = context.getApplicationContext();
        _kioskKitController = KioskKitController.getInstance(_context);

        // The Google Play name is the default, and the check below may replace it.
        _marketName = _context.getString(R.string.afdpkw_market_googleplay);
        if (ConnectionGlobals.MARKET_TYPE_ID == "4") {
            _marketName = _context.getString(R.string.afdpkw_market_amazon);
        }
    }
    
    private Spanned getErrorMessageFormatted(final String errorMessage) {
        String colorHexaFormat = "#%06X";
        int whiteColor = _context.getResources().getColor(R.color.afdpkw_message_error);
        // The mask drops the alpha byte, so 0xFFFF0000 becomes "#FF0000".
        String formatedColorWithoutAlphaBits = String.format(colorHexaFormat, (0xFFFFFF & whiteColor));
        String format = "<font color='" + formatedColorWithoutAlphaBits + "'>" + errorMessage + "<font>";
        return Html.fromHtml(format);
    }

    /**
     * Return a unique {@link RestoreManager} associated with the specified
     * context.
     *
     * @param context The specified {@link Context}.
     * @return The unique {@link RestoreManager}
     */
    public static RestoreManager getInstance(final Context context) {
        // The first caller's context builds the instance, and contexts passed later are ignored.
        if (sInstance == null) {
            sInstance = new RestoreManager(context);
        }

        return sInstance;
    }

    @SuppressLint("NewApi")
    private void showProgressionDialog() {
        // The progress dialog exists only when an activity was set. The kiosk kit callbacks below
        // use _progressionDialog directly, so a restore expects an activity.
        if (_activity != null) {
            _progressionDialog = new KioskProgressDialog(_activity);
            _progressionDialog.setTitle(R.string.afdpkw_restore_dialog_title_transactions);
            _progressionDialog.setMessage(_context.getString(R.string.afdpkw_restore_market_communication_inprogress, _marketName));
            _progressionDialog.setCancelable(false);
            _progressionDialog.setIndeterminate(false);
            _progressionDialog.setProgressNumberFormat(null);
            _progressionDialog.setProgress(0);

            // The OK button is the only path from the progress dialog to performRestoreFinished.
            // It starts disabled and is enabled again in onAllTransactionsRestored.
            _progressionDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    performRestoreFinished();
                    dialog.dismiss();
                }
            });
            _progressionDialog.show();
            // getButton returns the button only after show(), so this has to follow show.
            _progressionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            _progressionDialog.setVisibilityToProgressBar(ProgressBar.GONE);
        }
    }

    private void startRestore() {
        // A start request made while a restore is running shows a warning, and that warning
        // finishes the request at once.
        if (isTransactionsRestoring() == false) {
            _kioskKitController.restoreInAppTransactions(this);
            showProgressionDialog();
        } else {
            String alertMessage = _context.getResources().getString(R.string.afdpkw_restore_already_started);
            showWarningDialog(alertMessage);
        }
    }

    /**
     * Return the Market name.
     *
     * @return The Market name.
     */
    public String getMarketName() {
        return _marketName;
    }

    /**
     * Return true if a in-application transaction restoring is in progress.
     *
     * @return {@code true} if a transaction is in progress, {@code false}
     * otherwise.
     */
    public boolean isTransactionsRestoring() {
        return _kioskKitController.isTransactionsRestoring();
    }

    /**
     * Call when all transactions has been restored.
     *
     * @param connectionError Describe if an error happen.
     */
    @Override
    public void onAllTransactionsRestored(final ConnectionError connectionError) {
        // On success progress is set to 100. When there is nothing to restore it is set to 0. Any
        // other error sets it to 100 with a coloured message. The bar is hidden only on the
        // failure paths.
        if (ConnectionError.isSuccess(connectionError)) {
            _progressionDialog.setProgress(100);
            _progressionDialog.setMessage(_context.getString(R.string.afdpkw_restore_succeed));
        } else {
            String errorMessage;

            if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoTransactionsToRestore) {
                errorMessage = _context.getString(R.string.afdpkw_restore_any_purchases_to_restore);
                _progressionDialog.setProgress(0);
                _progressionDialog.setMessage(errorMessage);
            } else {
                errorMessage = _context.getString(R.string.afdpkw_restore_error) + "\n" + connectionError.getMessage();
                _progressionDialog.setProgress(100);
                _progressionDialog.setMessage(getErrorMessageFormatted(errorMessage));
            }

            _progressionDialog.setVisibilityToProgressBar(ProgressBar.GONE);
        }

        _progressionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
    }

    /**
     * Call when all transaction has been retrieved.
     *
     * @param transaction     List of all transactions.
     * @param connectionError Describe if an error happen.
     */
    @Override
    public void onAllTransactionsRetrieved(final List<TransactionData> transaction,
                                           final ConnectionError connectionError) {
        // The bar is hidden when the dialog opens and is shown only once there is at least one
        // transaction to restore.
        if (transaction.size() > 0) {
            _progressionDialog.setVisibilityToProgressBar(ProgressBar.VISIBLE);
        }
    }

    /**
     * Call while a transaction is being restored.
     *
     * @param transactionData Transaction data.
     * @param currentIndex    Index.
     * @param totalCount      The number of transactions to restore.
     */
    @Override
    public void onTransactionRestoring(final TransactionData transactionData,
                                       final int currentIndex, final int totalCount) {
        // currentIndex is zero-based. Index 2 of 5 reads "3/5" and sets progress to 60.
        int actualIndex = currentIndex + 1;

        String message = String.format(
                _context.getString(R.string.afdpkw_restore_purchases_inprogress_plurial),
                actualIndex, totalCount);

        // The singular text is picked for the first item (index 0), whatever totalCount is.
        if (currentIndex == 0) {
            message = String.format(
                    _context.getString(R.string.afdpkw_restore_purchases_inprogress_singular),
                    actualIndex, totalCount);
        }

        _progressionDialog.setMessage(message);
        // Float division avoids integer truncation. For 1 of 3, (int)(100 * 0.333) = 33.
        _progressionDialog.setProgress((int) (100 * ((float) (actualIndex) / (float) totalCount)));
    }

    public void performRestoreFinished() {
        if (_restoreListener != null) {
            _restoreListener.onRestoreFinished();
        }
    }

    /**
     * Display a warning dialog.
     *
     * @param warningMessage The message to display to user.
     */
    public void showWarningDialog(final String warningMessage) {
        String warningTitle = _context.getResources().getString(R.string.afdpkw_dialog_title_warning);

        if (_activity != null) {
            DialogUtils.showSimpleDialog(_activity,
                    android.R.drawable.ic_dialog_alert, warningTitle,
                    warningMessage, null);
            // The listener is told right after the warning is shown, not when it is dismissed, and
            // only when an activity is set.
            performRestoreFinished();
        }
    }

    /**
     * Restore in app transaction with the activity context with a restore
     * listener and without custom message.
     *
     * @param activity        The activity context.
     * @param restoreListener The restore listener.
     */
    public void startRestore(final Context activity, final RestoreListener restoreListener) {
        startRestore(activity, null, restoreListener);
    }

    /**
     * Restore in app transaction with the activity context with a restore
     * listener and a custom message.
     *
     * @param activity        The activity context.
     * @param message         A custom message. Default is null.
     * @param restoreListener The restore listener.
     */
    public void startRestore(final Context activity, String message,
                             final RestoreListener restoreListener) {
        // Each call overwrites the activity and the listener, so a listener from an earlier call
        // is no longer notified.
        _activity = activity;
        _restoreListener = restoreListener;

        String title = _context.getString(R.string.afdpkw_restore_dialog_title_transactions);

        // With no custom message, the confirmation text naming the market is used.
        if (message == null) {
            message = _context.getString(R.string.afdpkw_restore_are_u_sure, _marketName);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(_activity, R.style.ThemeLightAlertDialog));
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(message);
        // Cancel and "No" finish at once. "Yes" starts the restore, and the listener then waits
        // for the OK button or the warning.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                performRestoreFinished();
            }
        });
        builder.setNegativeButton(_context.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                performRestoreFinished();
            }
        });
        builder.setPositiveButton(_context.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                startRestore();
            }
        });

        // The dialog must be shown on the UI thread, so from any thread not named "main" it is
        // posted to a UI handler.
        if (!Thread.currentThread().getName().contentEquals("main")) {
            SafeHandler.getInstance().createUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    _informationDialog = builder.show();
                    _informationDialog.setCanceledOnTouchOutside(true);
                }
            });
        } else {
            _informationDialog = builder.show();
            _informationDialog.setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Restore in app transaction with the activity context with a restore
     * listener.
     *
     * @param activity        The activity context.
     * @param restoreListener The restore listener.
     */
    public void startRestoreWithoutQuestion(final Context activity,
                                            final RestoreListener restoreListener) {
        // Same as startRestore but skips the confirmation dialog.
        _activity = activity;
        _restoreListener = restoreListener;

        startRestore();
    }
}
