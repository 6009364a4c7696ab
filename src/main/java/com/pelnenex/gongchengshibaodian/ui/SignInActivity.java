/*
 * Lets a user sign in with a mobile number and nation code, using either a password or an SMS
 * code; two tabs swap which input bar is visible. Input is checked locally first. The login call
 * is then handed to the client, and on success the user record is saved and the screen closes with
 * a result that reflects whether the client is logged in. The SMS button runs a 60-second cooldown
 * driven by a Timer whose ticks are posted to the UI thread. The last request time is kept in
 * preferences, so reopening the screen resumes the remaining countdown. Sign-up and password-reset
 * screens are started for a result, and success in either also closes this one.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.titlebar.BGATitleBar;

import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.model.User;
import com.pelnenex.gongchengshibaodian.net.EBClient;
import com.pelnenex.gongchengshibaodian.net.CallbackObserver;
import com.pelnenex.gongchengshibaodian.utils.Helper;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import dto.LoginResponse;
import dto.BaseResponse;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_sign_in)
public class SignInActivity extends BaseActivity implements BGATitleBar.Delegate {
    /**
     * Request codes for the child screens; onActivityResult treats both the same way and closes
     * this screen when either returns RESULT_OK.
     */
    private final static int REQ_RESET_PWD = 1001;

    private final static int REQ_SIGN_UP = 1000;

    @StringRes(R.string.close) String _str_close;

    @StringRes(R.string.err_must_agree_terms)
    String _str_err_must_agree_terms;

    @StringRes(R.string.err_password_too_short)
    String _str_err_password_too_short;

    @StringRes(R.string.err_please_input_sms_code)
    String _str_err_please_input_sms_code;

    @StringRes(R.string.err_please_input_password)
    String _str_err_please_input_password;

    @StringRes(R.string.err_please_input_mobile)
    String _str_err_please_input_mobile;

    @StringRes(R.string.get_sms) String _str_get_sms;

    @StringRes(R.string.terms_and_conditions_part_1)
    String _str_terms_and_conditions_part_1;

    @StringRes(R.string.terms_and_conditions_part_2)
    String _str_terms_and_conditions_part_2;

    @StringRes(R.string.agree)
    String _agree;

    @StringRes(R.string.not_use_now)
    String _not_use_now;

    /**
     * Used for the status bar and for the highlighted second part of the terms label.
     */
    @ColorRes(R.color.primary) int _primaryColor;

    @Bean Helper _helper;

    @Bean EBClient _client;

    @ViewById(R.id._navBar) BGATitleBar _navBar;

    @ViewById(R.id._tabPwd) Button _tabPwd;

    @ViewById(R.id._tabSms) Button _tabSms;

    @ViewById(R.id._tabIndicator) View _tabIndicator;

    @ViewById(R.id._btnNationCode) Button _btnNationCode;

    @ViewById(R.id._mobileEdit) EditText _mobileEdit;

    @ViewById(R.id._pwdEdit) EditText _pwdEdit;

    @ViewById(R.id._smsEdit) EditText _smsEdit;

    @ViewById(R.id._btnGetSms) Button _btnGetSms;

    @ViewById(R.id._smsBar) LinearLayout _smsBar;

    @ViewById(R.id._pwdBar) LinearLayout _pwdBar;

    @ViewById(R.id._btnErrMsg) Button _btnErrMsg;

    @ViewById(R.id._userProtocolCheckbox) CheckBox _userProtocolCheckbox;

    @ViewById(R.id._userProtocolLabel) TextView _userProtocolLabel;

    @Pref AppPrefs _prefs;

    /**
     * Seconds left before another SMS code may be requested; each timer tick lowers it by one and
     * stops the cooldown at zero or below.
     */
    private int _smsCooldownTime;

    /**
     * Null whenever no cooldown is running; startSmsCooldown and stopSmsCooldown use this as the
     * running flag.
     */
    private Timer _timer;

    private TimerTask _task;

    // A TimerTask can only be scheduled once, so every cooldown needs a fresh one.
    private TimerTask newCooldownTask() {
        return new TimerTask() {
            // Changes the button, so it must run on the UI thread. From a start of 60, the first
            // tick one second later shows "59s", and the sixtieth tick reaches 0, which cancels
            // the timer and restores the button.
            private void tickCooldown() {
                _smsCooldownTime -= 1;
                _btnGetSms.setText(String.format("%ds", _smsCooldownTime));
                if (_smsCooldownTime <= 0) {
                    stopSmsCooldown();
                }
            }

            @Override
            public void run() {
                // Timer callbacks run on the Timer's own background thread, so the view update is
                // posted to the UI thread instead.
                runOnUiThread(this::tickCooldown);
            }
        };
    }

    private void clearErrorMessage() {
        _btnErrMsg.setVisibility(View.INVISIBLE);
    }

    private void dismiss() {
        // The result code follows the client's login state rather than how the screen was left, so
        // leaving by back press while logged in still reports RESULT_OK.
        setResult(_client.isLoggedIn() ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        finish();
        overridePendingTransition(0, R.anim.dismiss_slide_down);
    }

    private void showAssetHtml(String location) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        WebView webView = new WebView(this);
        webView.loadUrl(location);
        // Links followed inside the page are loaded into the same view, so navigation stays inside
        // the dialog.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        builder.setView(webView);
        builder.setNegativeButton(_str_close, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * The error button doubles as the message area; clearErrorMessage hides it with INVISIBLE, so
     * the layout keeps its space either way.
     */
    private void showErrorMessage(String msg) {
        _btnErrMsg.setVisibility(View.VISIBLE);
        _btnErrMsg.setText(msg);
    }

    private void showPrivacy() {
        showAssetHtml("file:///android_asset/privacy.html");
    }

    private void showUserAgreement() {
        showAssetHtml("file:///android_asset/termsAndConditions.html");
    }

    private void startSmsCooldown() {
        // Does nothing when a cooldown is already running or no seconds remain. A repeated call
        // therefore cannot start a second timer, and an expired cooldown leaves the button
        // enabled.
        if (_timer == null && _smsCooldownTime > 0) {
            _timer = new Timer();
            _task = newCooldownTask();
            // The first tick comes one second after start and then once per second; the button is
            // disabled and shows the full count straight away.
            _timer.schedule(_task, 1000, 1000);
            _btnGetSms.setEnabled(false);
            _btnGetSms.setText(String.format("%ds", _smsCooldownTime));
        }
    }

    private void stopSmsCooldown() {
        // With no running timer this changes nothing, which is why onDestroy can call it
        // unconditionally.
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
            _btnGetSms.setEnabled(true);
            _btnGetSms.setText(_str_get_sms);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_SIGN_UP:
            case REQ_RESET_PWD:
                if (resultCode == RESULT_OK) {
                    dismiss();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer so no further ticks are posted to the views of a finished activity.
        stopSmsCooldown();
        super.onDestroy();
    }

    @Override
    public void onClickLeftCtv() {

    }

    @Override
    public void onClickRightCtv() {
        dismiss();
    }

    @Override
    public void onClickRightSecondaryCtv() {

    }

    @Override
    public void onClickTitleCtv() {

    }

    @Click(R.id._forgetPwdBtn)
    void onForgetPwdClicked() {
        // The outcome comes back through onActivityResult under REQ_RESET_PWD.
        startActivityForResult(new Intent(this, ResetPasswordActivity_.class), REQ_RESET_PWD);
        overridePendingTransition(R.anim.show_slide_up, R.anim.slide_down);
    }

    @Click(R.id._btnGetSms)
    void onGetSmsClicked() {
        clearErrorMessage();

        if (TextUtils.isEmpty(_mobileEdit.getText().toString())) {
            showErrorMessage(_str_err_please_input_mobile);
            return;
        }

        _helper.showProgress(this);
        // The request is tagged "sign_in" and sends the number together with the nation code text
        // shown on its button.
        _client.getSms(_mobileEdit.getText().toString(), _btnNationCode.getText().toString(),
                "sign_in", new CallbackObserver<BaseResponse>() {
                    @Override
                    public void onResult(BaseResponse result) {
                        // A positive errCode means failure and shows the server message. Otherwise
                        // the request time is stored and a full 60-second cooldown starts.
                        // Progress is hidden on both paths.
                        if (result.errCode > 0) {
                            showErrorMessage(result.errMsg);
                        } else {
                            _prefs.getLastSmsRequestTime().put(new Date().getTime());
                            _smsCooldownTime = 60;
                            startSmsCooldown();
                        }
                        _helper.hideProgress();
                    }
                });
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        // Runs after onCreate, by which point the generated subclass has set the layout and bound
        // the views used here.
        super.onPostCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(_primaryColor);

        _navBar.setDelegate(this);
        // Password mode is the starting state; onSignInClicked reads this bar's visibility to pick
        // the login method.
        _smsBar.setVisibility(View.INVISIBLE);
        clearErrorMessage();

        ViewGroup.LayoutParams params = _tabIndicator.getLayoutParams();
        _tabPwd.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The underline indicator takes the password tab's measured width, matching the tab that
        // is shown first.
        params.width = _tabPwd.getMeasuredWidth();
        _tabIndicator.setLayoutParams(params);

        if (!TextUtils.isEmpty(User.nationCode())) {
            _btnNationCode.setText(User.nationCode());
        }

        if (!TextUtils.isEmpty(User.mobile())) {
            _mobileEdit.setText(User.mobile());
        }

        // Remaining cooldown is 60 minus the seconds since the last stored request, clamped at 0
        // and rounded up. A request made 15.4 s ago gives ceil(44.6) = 45, so the countdown
        // resumes at 45. After 60 s or more the result is 0, and startSmsCooldown does nothing.
        _smsCooldownTime = (int) Math.ceil((Math.max(0.0, 60.0 -
                (new Date().getTime() - _prefs.getLastSmsRequestTime().get()) / 1000f)));
        startSmsCooldown();

        SpannableString str = new SpannableString(_str_terms_and_conditions_part_1
                + _str_terms_and_conditions_part_2);
        // Only the second part is coloured: with a first part of 10 characters and a second of 8,
        // the span covers indices 10 to 18.
        str.setSpan(new ForegroundColorSpan(_primaryColor),
                _str_terms_and_conditions_part_1.length(),
                _str_terms_and_conditions_part_1.length() + _str_terms_and_conditions_part_2.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        _userProtocolLabel.setText(str);
    }

    @Click(R.id._signInBtn)
    void onSignInClicked() {
        clearErrorMessage();
        if (TextUtils.isEmpty(_mobileEdit.getText().toString())) {
            showErrorMessage(_str_err_please_input_mobile);
            return;
        }

        // The mode comes from which bar is visible, and onTabClicked is what sets that.
        boolean isSmsAuth = _smsBar.getVisibility() == View.VISIBLE;

        if (isSmsAuth && TextUtils.isEmpty(_smsEdit.getText().toString())) {
            showErrorMessage(_str_err_please_input_sms_code);
            return;
        }

        // Checks stop at the first failure and show one message, in this order: mobile, then SMS
        // code or password, then the terms box. A 5-character password such as "abc12" fails the
        // length check.
        if (!isSmsAuth) {
            if (TextUtils.isEmpty(_pwdEdit.getText().toString())) {
                showErrorMessage(_str_err_please_input_password);
                return;
            }

            if (_pwdEdit.getText().toString().length() < 6) {
                showErrorMessage(_str_err_password_too_short);
                return;
            }
        }

        if (!_userProtocolCheckbox.isChecked()) {
            showErrorMessage(_str_err_must_agree_terms);
            return;
        }

        // On success, the user record for the returned id is created or loaded, updated with the
        // number and nation code as entered, and saved before the screen closes; progress is
        // hidden on both paths.
        CallbackObserver callback = new CallbackObserver<LoginResponse>() {
            @Override
            public void onResult(LoginResponse response) {
                if (response.errCode > 0) {
                    showErrorMessage(response.errMsg);
                    _helper.hideProgress();
                } else {
                    User user = User.getOrCreate(response.userId);
                    user.setMobile(_mobileEdit.getText().toString());
                    user.setNationCode(_btnNationCode.getText().toString());
                    user.save();
                    _helper.hideProgress();
                    dismiss();
                }
            }
        };

        _helper.showProgress(this);
        // The chosen login call is wrapped in a lambda and handed to afterLoginCC; the fields are
        // read when the lambda runs, not when it is built.
        _client.afterLoginCC(isSmsAuth ? () -> _client.loginBySms(_mobileEdit.getText().toString(),
                _btnNationCode.getText().toString(), _smsEdit.getText().toString(), callback) :
                () -> _client.loginByPwd(_mobileEdit.getText().toString(),
                        _btnNationCode.getText().toString(), _pwdEdit.getText().toString(), callback));
    }

    @Click(R.id._signUpBtn)
    void onSignUpClicked() {
        startActivityForResult(new Intent(this, SignUpActivity_.class), REQ_SIGN_UP);
        overridePendingTransition(R.anim.show_slide_up, R.anim.slide_down);
    }

    @Click({R.id._tabPwd, R.id._tabSms})
    void onTabClicked(View button) {
        ObjectAnimator animator;
        if (button == _tabPwd) {
            // Swapping visibility here is what switches the login mode that onSignInClicked uses.
            _smsBar.setVisibility(View.INVISIBLE);
            _pwdBar.setVisibility(View.VISIBLE);
            animator = ObjectAnimator.ofFloat(_tabIndicator, "translationX", 0f);
        } else {
            _smsBar.setVisibility(View.VISIBLE);
            _pwdBar.setVisibility(View.INVISIBLE);
            // The indicator slides over 200 ms to x = 0 for the password tab, or to the SMS tab's
            // x position.
            animator = ObjectAnimator.ofFloat(_tabIndicator, "translationX", _tabSms.getX());
        }
        animator.setDuration(200);
        animator.start();
    }

    @Click(R.id._userProtocolBtn)
    void onUserProtocolClicked() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogContentView = inflater.inflate(R.layout.terms_and_conditions_view, null);
        // The dialog content holds two links that open the bundled terms and privacy pages, each
        // in its own WebView dialog.
        dialogContentView.findViewById(R.id._termsAndConditions).setOnClickListener((v) ->
                showUserAgreement());
        dialogContentView.findViewById(R.id._privacy).setOnClickListener((v) ->
                showPrivacy());

        // Agreeing ticks the terms checkbox and declining clears it; both updates are posted to
        // the UI thread.
        _helper.showConfirmDialog(this, dialogContentView, _agree, _not_use_now,
                () -> runOnUiThread(() -> _userProtocolCheckbox.setChecked(true)),
                () -> runOnUiThread(() -> _userProtocolCheckbox.setChecked(false)));
    }
}
