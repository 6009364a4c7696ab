/*
 * Shows a dialog where the user types a voucher code, sends it to KioskKitController and reports
 * whether it was accepted. A code can be passed in through the fragment arguments or
 * setRedeemCode. onCreateDialog copies the argument code into _code before initInflatedView builds
 * the view, so the edit text starts filled. Tapping the validate view or pressing the keyboard's
 * done action calls validateVoucher. That method shows the progress layout and registers this
 * fragment as the voucher listener. Its two callbacks hide the progress layout again, pass the
 * result on to the optional outer listener, and then either dismiss with a snackbar or show the
 * error text and shake the field.
 */
package com.ralvavan.dp.kioskwidgets.redeem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.view.SKSnackbar;

public class RedeemDialogFragment extends DialogFragment implements TextView.OnEditorActionListener, TextWatcher,
        KioskKitVoucherListener {

    /**
     * Key under which getInstance stores the code in the arguments; onCreateDialog reads the code
     * back under this same key.
     */
    public static final String EXTRA_REDEEM_CODE = "EXTRA_VOUNCHER_CODE";

    /**
     * Optional outer listener that gets both voucher results after this dialog has handled them;
     * while it is null, results only show in the dialog.
     */
    protected KioskKitVoucherListener _voucherListener;

    /**
     * Holds a code until the edit text exists; it is filled from the arguments or from
     * setRedeemCode, and initInflatedView copies it into the field.
     */
    private String _code;

    protected EditText _codeEditTextView;

    protected TextView _validationTextView;

    protected FrameLayout _progressLayout;

    protected TextView _errorTextView;

    /**
     * This and the two drawables below stay null unless their setters are called; initInflatedView
     * applies them through setLayoutBackground when the dialog view is built.
     */
    protected Drawable _popupBackground;

    protected Drawable _spinnerBackground;

    protected Drawable _validationButtonBackground;

    /**
     * Arguments are kept by the fragment framework when it re-creates the fragment, so the code
     * outlives that re-creation; a null code is stored too and then skipped by onCreateDialog.
     */
    public static RedeemDialogFragment getInstance(@Nullable String redeemCode) {
        Bundle args = new Bundle();
        args.putString(EXTRA_REDEEM_CODE, redeemCode);

        RedeemDialogFragment redeemDialogFragment = new RedeemDialogFragment();
        redeemDialogFragment.setArguments(args);

        return redeemDialogFragment;
    }

    private View initInflatedView() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // No parent is passed because the view is handed to AlertDialog.Builder.setView, which
        // adds it to the dialog.
        View view = inflater.inflate(R.layout.redeem_layout, null);

        TextView linkedEmailTextView = (TextView) view.findViewById(R.id.redeemEmailTextView);
        // The linked login replaces the layout's text only when it is non-empty; otherwise the
        // layout's default text stays.
        if (!TextUtils.isEmpty(KioskKitController.getInstance(getActivity()).getLinkedLogin())) {
            linkedEmailTextView.setText(KioskKitController.getInstance(getActivity()).getLinkedLogin());
        }

        _codeEditTextView = (EditText) view.findViewById(R.id.redeemCodeEditText);
        _codeEditTextView.setOnEditorActionListener(this);
        // Both listeners are added before the prefill below, so that setText already runs
        // afterTextChanged and enables the validate view for the prefilled code.
        _codeEditTextView.addTextChangedListener(this);

        _validationTextView = (TextView) view.findViewById(R.id.redeemValidateTextView);
        _validationTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateVoucher();
            }
        });

        _progressLayout = (FrameLayout) view.findViewById(R.id.redeemProgressLayout);
        _errorTextView = (TextView) view.findViewById(R.id.redeemErrorTextView);

        setLayoutBackground(view, _validationTextView, _progressLayout);
        if (_code != null) {
            _codeEditTextView.setText(_code);
        }
        return view;
    }

    /**
     * Only plays the shake animation on the code field; the caller sets the message text itself.
     */
    private void showError() {
        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.redeem_edittext_translate);
        _codeEditTextView.startAnimation(shake);
    }

    /**
     * An empty field sends no request and leaves the progress layout hidden. Otherwise the
     * progress layout is shown before the request starts, and it stays visible until one of the
     * two voucher callbacks hides it again.
     */
    private void validateVoucher() {
        if (!TextUtils.isEmpty(_codeEditTextView.getText())) {
            _progressLayout.setVisibility(View.VISIBLE);
            KioskKitController.getInstance(getActivity()).requestUseVoucher(_codeEditTextView.getText().toString(), this);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The validate view is enabled only while the field holds text; for example, deleting the
        // last character disables it.
        _validationTextView.setEnabled(!TextUtils.isEmpty(_codeEditTextView.getText().toString()));
        _validationTextView.requestLayout();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The code from the arguments must be known before the view is built so it can be prefilled
        if (getArguments() != null && getArguments().getString(EXTRA_REDEEM_CODE) != null) {
            _code = getArguments().getString(EXTRA_REDEEM_CODE);
        }

        // The ContextThemeWrapper gives the dialog the redeem theme without changing the
        // activity's theme.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_Light_redeem));
        dialogBuilder.setView(initInflatedView());

        final Dialog dialog = dialogBuilder.create();
        // A touch outside closes the dialog even while a request is running; its later callback
        // then finds the fragment detached, and onUseVoucherCompleted checks for that.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only the done action is handled: it hides the keyboard, validates and returns true to
        // consume the event; any other action returns false, so the field handles it as usual.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
            validateVoucher();
            return true;
        }
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onUseVoucherCompleted(String code) {
        // The progress layout is hidden and the outer listener is told before the isAdded check,
        // so both happen even for a dialog that was already closed.
        _progressLayout.setVisibility(View.GONE);
        if (_voucherListener != null) {
            _voucherListener.onUseVoucherCompleted(code);
        }
        // A dialog the user already closed is detached: there is no activity to show anything on.
        if (!isAdded()) {
            return;
        }
        dismiss();
        SKSnackbar.make(getActivity().findViewById(android.R.id.content), "Voucher Activated: " + code, 0).show();
    }

    @Override
    public void onUseVoucherFailed(String code, ConnectionError error) {
        // The ConnectionError's message is shown under the field; the shake runs only while the
        // fragment is attached, because loading the animation needs the activity.
        _progressLayout.setVisibility(View.GONE);
        _errorTextView.setText(error.getMessage());
        _errorTextView.setVisibility(View.VISIBLE);
        if (isAdded()) {
            showError();
        }

        if (_voucherListener != null) {
            _voucherListener.onUseVoucherFailed(code, error);
        }
    }

    public void setKioskKitVoucherListener(KioskKitVoucherListener voucherListener) {
        // Only one outer listener is held; a second call replaces the first.
        this._voucherListener = voucherListener;
    }


    /**
     * A null drawable leaves that view's background from the layout unchanged.
     */
    public void setLayoutBackground(View rootLayout, View validationButton, View spinner) {

        if (_popupBackground != null) {
            AQViewUtils.setBackgroundDrawable(rootLayout, _popupBackground);
        }
        if (_validationButtonBackground != null) {
            AQViewUtils.setBackgroundDrawable(validationButton, _validationButtonBackground);
        }

        if (_spinnerBackground != null) {
            AQViewUtils.setBackgroundDrawable(spinner, _spinnerBackground);
        }
    }

    public void setPopupBackground(Drawable background) {
        this._popupBackground = background;
    }

    /**
     * Before the view exists, the code is kept in _code; afterwards it goes straight into the
     * field and fires afterTextChanged. A non-null argument code read in onCreateDialog overwrites
     * a _code set earlier.
     */
    public void setRedeemCode(String redeemCode) {
        if (_codeEditTextView != null) {
            _codeEditTextView.setText(redeemCode);
        }else {
            _code = redeemCode;
        }
    }

    public void setSpinnerBackground(Drawable background) {
        this._spinnerBackground = background;
    }

    public void setValidateButtonBackground(Drawable background) {
        this._validationButtonBackground = background;
    }
}
