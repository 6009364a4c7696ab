/*
 * Dialog that asks the user to restore earlier store purchases, then shows the restore's progress
 * and its outcome. onCreate builds the views and buttons, onAttachedToWindow returns the dialog to
 * its asking state, and onShow wires the buttons. Until an outcome is shown, the positive button
 * starts a restore through RestoreControllerInterface; after that it dismisses. The controller's
 * listener callbacks drive initProgression, updateProgression and stopProgression in that order,
 * and the shared TouchLocker is locked at start and unlocked at finish.
 */
package com.ralvavan.storekit.view.restore;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.controller.implement.restore.RestoreControllerImpl;
import com.ralvavan.storekit.controller.implement.restore.RestoreErrorType;
import com.ralvavan.storekit.controller.interfaces.restore.RestoreControllerInterface;
import com.ralvavan.storekit.controller.listener.restore.RestoreListener;

public class RestoreDialog extends AlertDialog implements DialogInterface.OnShowListener {

    private RestoreControllerInterface _controller;

    private String _messageToDisplay;

    private String _marketName;

    /**
     * Successful transactions in the current run; zeroed on each attach.
     */
    private int _nbTransactionSucceed;

    private View _rootView;

    private TextSwitcher _messageSwitcher;

    private ProgressBar _progressBar;

    private TextView _messageError;

    /**
     * False while asking or restoring; stopProgression sets it so the next positive click closes
     * the dialog instead of starting another restore.
     */
    private boolean _enablePositiveDismiss;

    /**
     * True until the first progress callback after a reset; that callback sizes and shows the bar.
     */
    private boolean _hasToInitProgressBar;

    public RestoreDialog(@NonNull Context context) {
        super(context);

        initDefaultProperties();
    }

    /**
     * Runs from the constructor, before onCreate, so it may use the context but none of the views.
     */
    private void initDefaultProperties() {
        _controller = new RestoreControllerImpl();

        // market type "4" is Amazon
        _marketName = ConnectionGlobals.MARKET_TYPE_ID.equals("4")
                ? getContext()
                .getString(R.string.afdpkw_market_amazon) : getContext()
                .getString(R.string.afdpkw_market_googleplay);

        // Default prompt; setMessage or displayGenericMessageAlreadyPurchase replace it before the
        // dialog is shown.
        _messageToDisplay = getContext()
                .getString(R.string.afdpkw_restore_are_u_sure, _marketName);

        _nbTransactionSucceed = 0;
    }

    /**
     * Enters the in-progress state: the no button is hidden and the positive one becomes a
     * disabled OK until stopProgression enables it again.
     */
    private void initProgression(int nbTransaction) {
        String message = getContext()
                .getString(R.string.afdpkw_restore_market_communication_inprogress, _marketName);

        _messageSwitcher.setText(message);

        TouchLocker.getInstance().lock();

        getButton(BUTTON_NEGATIVE).setVisibility(View.GONE);
        getButton(BUTTON_POSITIVE).setText(getContext().getString(R.string.ok));
        getButton(BUTTON_POSITIVE).setEnabled(false);
    }

    private void initProperties() {
        // setCurrentText changes the text without running the switcher's in and out animations,
        // unlike setText.
        _messageSwitcher.setCurrentText(_messageToDisplay);
    }

    /*************************************************************************/
    /*                           RESTORE METHODS                             */
    /*************************************************************************/

    private void onRestore() {
        // A new listener is made for each run, and its callbacks update this dialog's views
        // directly.
        _controller.onRestore(new RestoreListener() {
            @Override
            public void onProgress(boolean isSucceed, int enable, int total) {
                updateProgression(isSucceed, enable, total);
            }

            @Override
            public void onRestoreStarted(int nbTransaction) {
                TouchLocker.getInstance().lock();
                initProgression(nbTransaction);
            }

            @Override
            public void onRestoreFinished(RestoreErrorType error) {
                // The outcome is shown before the lock is released.
                stopProgression(error);
                TouchLocker.getInstance().unlock();
            }
        });
    }

    /**
     * Needs the views from onCreate and the buttons that exist only after super.onCreate, so it is
     * called from onAttachedToWindow, which follows onCreate.
     */
    private void resetProperties() {
        _enablePositiveDismiss = false;

        _nbTransactionSucceed = 0;

        _progressBar.setProgress(0);
        // With progress at 0 and this flag set, the next run sizes the bar from its own total.
        _hasToInitProgressBar = true;

        _progressBar.setVisibility(View.GONE);

        _messageError.setVisibility(View.GONE);

        getButton(BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
        getButton(BUTTON_POSITIVE).setText(getContext().getString(R.string.yes));
    }

    private void stopProgression(RestoreErrorType error) {
        String message = "";
        String messageStatus = "";

        // Failed SKUs take precedence: with 3 failures the failed-purchases text is shown whatever
        // the error type.
        int nbSkuFailed = _controller.getSkuListFailed().size();
        if (nbSkuFailed > 0) {
            message = String.format(getContext().getString(R.string.afdpkw_restore_purchases_failed), nbSkuFailed);
        } else {
            // With none failed, GENERIC_ERROR puts the error text in the error view;
            // NOTHING_TO_RESTORE or any other type replaces the main message with the
            // nothing-to-restore or success text.
            if (error != RestoreErrorType.GENERIC_ERROR) {
                messageStatus = error == RestoreErrorType.NOTHING_TO_RESTORE ?
                        getContext().getString(R.string.afdpkw_restore_any_purchases_to_restore) :
                        getContext().getString(R.string.afdpkw_restore_succeed);
            } else {
                message = getContext().getString(R.string.afdpkw_restore_error);
            }
        }
        // An error goes to its own view and leaves the main message unchanged.
        if (!TextUtils.isEmpty(message)) {
            _messageError.setText(message);
            _messageError.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(messageStatus)) {
            _messageSwitcher.setText(messageStatus);
        }

        // From here on the same positive button closes the dialog.
        _enablePositiveDismiss = true;
        getButton(BUTTON_POSITIVE).setEnabled(true);
        TouchLocker.getInstance().unlock();
    }

    private void updateProgression(boolean isSucceed, int enable, int total) {
        // Counts successes only; the bar's position comes from enable, not from this count.
        _nbTransactionSucceed += (isSucceed ? 1 : 0);

        // The singular text is used only when exactly one has succeeded; zero uses the plural.
        int id = (_nbTransactionSucceed == 1) ?
                R.string.afdpkw_restore_purchases_inprogress_singular :
                R.string.afdpkw_restore_purchases_inprogress_plurial;

        // Example with total 5: the first call sets max 5, shows an indeterminate bar and animates
        // the text; later calls make the bar determinate and swap the text without animation.
        if (_hasToInitProgressBar) {
            _hasToInitProgressBar = false;
            _progressBar.setMax(total);
            _progressBar.setVisibility(View.VISIBLE);

            _progressBar.setIndeterminate(true);
            _messageSwitcher.setText(String.format(getContext().getString(id), _nbTransactionSucceed, total));
        } else {
            _progressBar.setIndeterminate(false);
            _messageSwitcher.setCurrentText(String.format(getContext().getString(id), _nbTransactionSucceed, total));
        }

        _progressBar.setProgress(enable);
    }

    /*************************************************************************/
    /*                                GETTERS                                */
    /*************************************************************************/

    public String getMarketName() {
        return _marketName;
    }

    /*************************************************************************/
    /*                                OVERRIDES                              */
    /*************************************************************************/

    @Override
    public void onAttachedToWindow() {
        // The stored prompt is applied and the run state cleared before the window attaches, so
        // each showing starts from the asking state.
        initProperties();
        resetProperties();
        super.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = getLayoutInflater();
        // No parent is given because the dialog takes the view through setView.
        _rootView = inflater.inflate(R.layout.restore_layout, null);

        _messageSwitcher = (TextSwitcher) _rootView.findViewById(R.id.restore_message);
        _messageError = (TextView) _rootView.findViewById(R.id.restore_message_error);
        _progressBar = (ProgressBar) _rootView.findViewById(R.id.restore_progressbar);
        // Doubles the bar's drawn height without changing its layout size.
        _progressBar.setScaleY(2.0f);

        setView(_rootView);

        _messageSwitcher.setInAnimation(getContext(), R.anim.afdpreader_slide_bottom_to_top);
        _messageSwitcher.setOutAnimation(getContext(), R.anim.afdpreader_slide_top_to_bottom);
        // TextSwitcher calls the factory to create its two TextViews, each with 16sp text.
        _messageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(getContext());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                return textView;
            }
        });

        _hasToInitProgressBar = true;

        // Null listeners only create the buttons; onShow replaces their click handling so a click
        // does not dismiss the dialog by default.
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.yes), (DialogInterface.OnClickListener) null);
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.no), (DialogInterface.OnClickListener) null);

        // Registered before super.onCreate so onShow wires the buttons whenever the dialog
        // appears.
        setOnShowListener(this);
        super.onCreate(savedInstanceState);

        // Buttons exist only after super.onCreate, hence the colouring here; the theme-taking
        // getColor is available from API 23.
        Resources resources = getContext().getResources();
        final int color = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                resources.getColor(R.color.app_solid_primary_text_color, null) :
                resources.getColor(R.color.app_solid_primary_text_color);

        getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
        getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Changes only the stored prompt, which appears at the next attach.
     */
    public void displayGenericMessageAlreadyPurchase() {
        _messageToDisplay = String.format(getContext().getString(R.string.afdpkw_restore_issue_already_bought),
                _marketName);
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        Button buttonPositive = getButton(DialogInterface.BUTTON_POSITIVE);
        Button buttonNegative = getButton(DialogInterface.BUTTON_NEGATIVE);

        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button starts a restore before an outcome is shown and dismisses after.
                if (_enablePositiveDismiss) {
                    dismiss();
                } else {
                    onRestore();
                }
            }
        });
        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Takes effect at the next attach, not on a dialog already showing.
     */
    public void setMessage(String message) {
        _messageToDisplay = message;
    }
}
