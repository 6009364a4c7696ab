/*
 * Screen for resetting a password by SMS. The user enters a mobile number, requests a code, then
 * types the code and a new password twice; on success the app signs in with the new password and
 * closes with RESULT_OK. An SMS request starts a 60-second countdown on the request button. A
 * java.util.Timer drives it, and each tick is posted to the UI thread. The time of the last
 * request is stored in preferences, so reopening the screen resumes the remaining seconds.
 * Validation and server errors share one error button, which is hidden before each attempt.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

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

@EActivity(R.layout.activity_reset_password)
public class ResetPasswordActivity extends BaseActivity implements BGATitleBar.Delegate {
    @ViewById(R.id.navBar)
    BGATitleBar _navBar;
    @ViewById(R.id.btn_nation_code)
    Button _btnNationCode;
    @ViewById(R.id.mobileEdit)
    EditText _mobileEdit;
    @ViewById(R.id.smsEdit)
    EditText _smsEdit;
    @ViewById(R.id.btn_get_sms)
    Button _btnGetSms;
    @ViewById(R.id.pwdEdit)
    EditText _pwdEdit;
    @ViewById(R.id.pwdConfirmEdit)
    EditText _pwdConfirmEdit;
    @ViewById(R.id.btn_err_msg)
    Button _btnErrMsg;
    @StringRes(R.string.get_sms)
    String _str_get_sms;
    @StringRes(R.string.err_please_input_mobile)
    String _str_err_please_input_mobile;
    @StringRes(R.string.err_please_input_sms_code)
    String _str_err_please_input_sms_code;
    @StringRes(R.string.err_please_input_password)
    String _str_err_please_input_password;
    @StringRes(R.string.err_please_input_confirm_password)
    String _str_err_please_input_confirm_password;
    @StringRes(R.string.err_two_password_not_same)
    String _str_err_two_password_not_same;
    @StringRes(R.string.err_password_too_short)
    String _str_err_password_too_short;
    @Bean
    EBClient _client;
    @Bean
    Helper _helper;
    @Pref
    AppPrefs _prefs;
    @ColorRes(R.color.colorPrimary)
    int _primaryColor;

    /**
     * Seconds left in the SMS cooldown. It is read and written only on the UI thread, because
     * timer ticks post back through runOnUiThread.
     */
    private int _smsCooldownTime;
    /**
     * Non-null exactly while a countdown runs; start and stop use it as the running flag.
     */
    private Timer _timer;

    // A TimerTask can only be scheduled once, so each cooldown gets a fresh one.
    private TimerTask createCooldownTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // The Timer fires on its own thread, so the decrement and button update are posted
                // to the UI thread. Starting from 60, the first tick one second later shows 59s.
                // The sixtieth tick shows 0s and then stops the countdown.
                ResetPasswordActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _smsCooldownTime--;
                        _btnGetSms.setText(String.format("%ds", _smsCooldownTime));
                        if (_smsCooldownTime <= 0) {
                            stopSmsCooldown();
                        }
                    }
                });
            }
        };
    }

    /**
     * A button serves as the error label. clearErrorMessage makes it INVISIBLE rather than GONE,
     * so the layout keeps its space.
     */
    private void showErrorMessage(String msg) {
        _btnErrMsg.setVisibility(View.VISIBLE);
        _btnErrMsg.setText(msg);
    }

    private void clearErrorMessage() {
        _btnErrMsg.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs after a successful reset and signs in with the number, nation code and new password
     * from the form. The spinner shown by onResetClicked stays up until this callback hides it. An
     * errCode above zero keeps the screen open with the message; any other value closes it as
     * updated.
     */
    private void loginWithPassword() {
        final CallbackObserver<LoginResponse> callback = new CallbackObserver<LoginResponse>() {
            @Override
            public void onResult(LoginResponse response) {
                _helper.hideProgress();
                if (response.errCode > 0) {
                    showErrorMessage(response.errMsg);
                } else {
                    dismiss(true);
                }
            }
        };
        _client.afterLoginCC(() -> {
            _client.loginByPwd(_mobileEdit.getText().toString(), _btnNationCode.getText().toString(), _pwdEdit.getText().toString(), callback);
        });
    }

    private void startSmsCooldown() {
        // Both guards matter. A repeat call never starts a second timer, and a zero cooldown (for
        // example, a last request over 60 s ago) starts nothing and leaves the button enabled.
        if (_timer == null && _smsCooldownTime > 0) {
            _timer = new Timer();
            // The first tick comes after one second, then one every second. The label is set right
            // away so the full count shows before the first tick.
            _timer.schedule(createCooldownTask(), 1000, 1000);
            _btnGetSms.setEnabled(false);
            _btnGetSms.setText(String.format("%ds", _smsCooldownTime));
        }
    }

    private void stopSmsCooldown() {
        // A cancelled Timer cannot schedule again. Nulling it lets a later startSmsCooldown create
        // a new one.
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
            _btnGetSms.setEnabled(true);
            _btnGetSms.setText(_str_get_sms);
        }
    }

    @Click(R.id.btn_get_sms)
    void onGetSmsClicked() {
        clearErrorMessage();
        if (TextUtils.isEmpty(_mobileEdit.getText().toString())) {
            showErrorMessage(_str_err_please_input_mobile);
            return;
        }
        _helper.showProgress(this);
        // Requests a code with the purpose "sign_in" for the entered number and the nation code
        // shown on its button.
        _client.getSms(_mobileEdit.getText().toString(), _btnNationCode.getText().toString(), "sign_in", new CallbackObserver<BaseResponse>() {
            @Override
            public void onResult(BaseResponse response) {
                if (response.errCode > 0) {
                    showErrorMessage(response.errMsg);
                } else {
                    // onPostCreate reads this stored time to resume the countdown when the screen
                    // opens again.
                    _prefs.getLastSmsRequestTime().put(new Date().getTime());
                    _smsCooldownTime = 60;
                    startSmsCooldown();
                }
                // Progress is hidden on both branches, after the result is handled.
                _helper.hideProgress();
            }
        });
    }

    @Click(R.id.btn_reset)
    void onResetClicked() {
        clearErrorMessage();
        // Checks run in a fixed order and stop at the first failure, so only one message shows:
        // mobile, SMS code, password, confirmation, then match. Both passwords need at least 6
        // characters; "abc12" has length 5 and gets the too-short message.
        if (TextUtils.isEmpty(_mobileEdit.getText().toString())) {
            showErrorMessage(_str_err_please_input_mobile);
            return;
        }
        if (TextUtils.isEmpty(_smsEdit.getText().toString())) {
            showErrorMessage(_str_err_please_input_sms_code);
            return;
        }
        String pwd = _pwdEdit.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            showErrorMessage(_str_err_please_input_password);
            return;
        } else if (pwd.length() < 6) {
            showErrorMessage(_str_err_password_too_short);
            return;
        }
        String confirmPwd = _pwdConfirmEdit.getText().toString();
        if (TextUtils.isEmpty(confirmPwd)) {
            showErrorMessage(_str_err_please_input_confirm_password);
            return;
        } else if (confirmPwd.length() < 6) {
            showErrorMessage(_str_err_password_too_short);
            return;

        }
        if (!confirmPwd.equals(pwd)) {
            showErrorMessage(_str_err_two_password_not_same);
            return;
        }
        _helper.showProgress(this);
        // Arguments go nation code first, then mobile, SMS code and the new password.
        _client.resetPwd(_btnNationCode.getText().toString(), _mobileEdit.getText().toString(), _smsEdit.getText().toString(), _pwdEdit.getText().toString(), new CallbackObserver<BaseResponse>() {
            @Override
            public void onResult(BaseResponse response) {
                if (response.errCode > 0) {
                    Log.e("EngineerBible", "error when reset password: " + response.errMsg);
                    showErrorMessage(response.errMsg);
                    // Only the error branch hides progress here. On success the spinner stays
                    // until loginWithPassword's callback.
                    _helper.hideProgress();
                } else {
                    // Before the login is attempted, the locally stored user, if any, takes the
                    // number and nation code used for the reset.
                    User user = User.me();
                    if (user != null) {
                        user.setMobile(_mobileEdit.getText().toString());
                        user.setNationCode(_btnNationCode.getText().toString());
                        user.save();
                    }
                    loginWithPassword();
                }
            }
        });
    }

    private void dismiss(boolean updated) {
        // RESULT_OK is sent only after the reset and the login both succeed. Every other exit
        // reports RESULT_CANCELED.
        setResult(updated ? RESULT_OK : RESULT_CANCELED);
        finish();
        // An enter animation of 0 means none; only the exit animation is set.
        overridePendingTransition(0, 2130772024);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        // By the time this runs, onCreate has already set the layout and bound the view fields, so
        // the title bar and buttons can be used here.
        super.onPostCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(_primaryColor);
        _navBar.setDelegate(this);
        clearErrorMessage();
        // seconds left of the 60 s cooldown since the last SMS request
        _smsCooldownTime = (int) Math.ceil(Math.max(0, 60.0 - (new Date().getTime() - _prefs.getLastSmsRequestTime().get()) / 1000.0f));
        // If the last request was 15.3 s ago, the line above gives ceil(44.7) = 45 and the button
        // shows 45s. After more than 60 s the value is 0 and no countdown starts.
        startSmsCooldown();
        _mobileEdit.setText(User.mobile());
        // Without a login the nation code falls back to "+86". The mobile field is filled from the
        // stored user either way.
        _btnNationCode.setText(_client.isLoggedIn() ? User.nationCode() : "+86");
    }

    @Override
    public void onBackPressed() {
        dismiss(false);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running countdown so its timer thread stops along with the activity.
        stopSmsCooldown();
        super.onDestroy();
    }

    @Override
    public void onClickLeftCtv() {

    }

    @Override
    public void onClickRightSecondaryCtv() {

    }

    @Override
    public void onClickTitleCtv() {

    }

    @Override
    public void onClickRightCtv() {
        // The right title-bar action closes the screen as cancelled, the same as Back.
        dismiss(false);
    }
}
