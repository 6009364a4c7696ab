/*
 * Runs the sign-up screen: it checks the form fields in a fixed order, asks _client to send an SMS
 * code, registers the account, stores the returned profile in a User record, then logs in with the
 * same mobile and password. One Timer counts down a 60-second SMS cooldown on the get-SMS button.
 * The time of the last successful SMS request is kept in _prefs, so reopening the screen resumes
 * the remaining seconds. Validation and server errors all go to the single error button, and the
 * screen closes through dismiss(), which reports RESULT_OK only when _client says a user is logged
 * in.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import dto.RegisterResponse;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_sign_up)
public class SignUpActivity extends BaseActivity implements BGATitleBar.Delegate {

    @StringRes(R.string.get_sms)
    String _get_sms;
    @StringRes(R.string.err_please_input_mobile)
    String _err_please_input_mobile;
    @StringRes(R.string.err_please_input_sms_code)
    String _err_please_input_sms_code;
    @StringRes(R.string.err_please_input_password)
    String _err_please_input_password;
    @StringRes(R.string.err_please_input_confirm_password)
    String _err_please_input_confirm_password;
    @StringRes(R.string.err_two_password_not_same)
    String _err_two_password_not_same;
    @StringRes(R.string.err_password_too_short)
    String _err_password_too_short;
    @StringRes(R.string.err_password_format_invalid)
    String _err_password_format_invalid;
    @StringRes(R.string.terms_and_conditions_part_1)
    String _terms_and_conditions_part_1;
    @StringRes(R.string.terms_and_conditions_part_2)
    String _terms_and_conditions_part_2;
    @StringRes(R.string.close)
    String _close;
    @StringRes(R.string.err_must_agree_terms)
    String _err_must_agree_terms;
    @StringRes(R.string.agree)
    String _agree;
    @StringRes(R.string.not_use_now)
    String _not_use_now;

    @ViewById(R.id.title_bar)
    BGATitleBar _navBar;

    @ColorRes(R.color.colorPrimary)
    int _primaryColor;

    @Bean
    EBClient _client;

    @ViewById(R.id.btn_nation_code)
    Button _btnNationCode;

    @ViewById(R.id.edit_mobile)
    EditText _mobileEdit;

    @ViewById(R.id.edit_sms)
    EditText _smsEdit;

    @ViewById(R.id.btn_get_sms)
    Button _btnGetSms;

    @ViewById(R.id.edit_pwd_invite_code)
    EditText _pwdInviteCodeEdit;

    @ViewById(R.id.edit_pwd)
    EditText _pwdEdit;

    @ViewById(R.id.edit_pwd_confirm)
    EditText _pwdConfirmEdit;

    @ViewById(R.id.btn_err_msg)
    Button _btnErrMsg;

    @ViewById(R.id.checkbox_user_protocol)
    CheckBox _userProtocolCheckbox;

    @ViewById(R.id.text_user_protocol)
    TextView _userProtocolLabel;

    @Pref
    AppPrefs _prefs;

    @Bean
    Helper _helper;

    /**
     * Non-null exactly while a cooldown runs; startSmsCooldown and stopSmsCooldown treat it as the
     * running flag, so a second start while counting is ignored.
     */
    private Timer _timer;
    /**
     * Seconds left in the cooldown, lowered by one per tick on the UI thread; zero or less means
     * there is nothing to start.
     */
    private int _smsCooldownTime;
    private TimerTask _task;

    // A TimerTask can only be scheduled once, so every cooldown gets a fresh one.
    private TimerTask createCooldownTask() {
        // Each tick hops to the UI thread because Timer runs its tasks on a background thread, and
        // the button may only be changed from the UI thread.
        return new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The count drops before it is shown. A cooldown started at 60 shows 60s
                        // at once, then 59s after one second, and the tick that reaches 0 stops
                        // the timer and restores the normal label.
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

    private void clearErrorMessage() {
        // INVISIBLE, not GONE, keeps the button's space in the layout, so showing an error does
        // not shift the form.
        _btnErrMsg.setVisibility(View.INVISIBLE);
    }

    private void dismiss() {
        // Whether the screen is closed by back, by the right title action or after login, the
        // caller gets RESULT_OK only if _client reports a logged-in user, and RESULT_CANCELED
        // otherwise.
        setResult(_client.isLoggedIn() ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 2130772024);
    }

    /**
     * Second stage after registration: it logs in with the mobile, nation code and password still
     * in the form. On success it saves the mobile and nation code on the User for the returned id
     * and closes the screen; on failure the error is shown and the screen stays open.
     */
    private void loginWithPassword() {
        CallbackObserver<LoginResponse> callback = new CallbackObserver<LoginResponse>() {
            @Override
            public void onResult(LoginResponse response) {
                // Any errCode above zero counts as failure; zero or a negative code is taken as
                // success.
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
        // The login request is sent only when _client runs the block it is given here.
        _client.afterLoginCC(() -> {
            _client.loginByPwd(_mobileEdit.getText().toString(), _btnNationCode.getText().toString(),
                    _pwdEdit.getText().toString(), callback);
        });
    }

    /**
     * Shows a local HTML page in a WebView inside a dialog with one close button. Links clicked in
     * the page load in the same WebView, because the override loads them itself and returns true.
     */
    private void showAssetHtml(String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        WebView wv = new WebView(this);
        wv.loadUrl(url);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        builder.setView(wv);
        builder.setNegativeButton(_close, (DialogInterface di, int i) -> di.dismiss());
        builder.show();
    }

    private void showErrorMessage(String text) {
        _btnErrMsg.setVisibility(View.VISIBLE);
        _btnErrMsg.setText(text);
    }

    private void showPrivacy() {
        showAssetHtml("file:///android_asset/privacy.html");
    }

    private void showUserAgreement() {
        showAssetHtml("file:///android_asset/termsAndConditions.html");
    }

    /**
     * Does nothing when a timer already runs or no seconds are left, so onPostCreate can call it
     * even when the cooldown has expired. The first tick fires after 1000 ms and then every 1000
     * ms. The button is disabled and shows the count at once.
     */
    private void startSmsCooldown() {
        if (_timer == null && _smsCooldownTime > 0) {
            _timer = new Timer();
            _task = createCooldownTask();
            _timer.schedule(_task, (long)1e3, (long)1e3);
            _btnGetSms.setEnabled(false);
            _btnGetSms.setText(String.format("%ds", _smsCooldownTime));
        }
    }

    /**
     * Does nothing when no timer is running, so onDestroy and the last tick can both call it.
     * Cancelling stops further ticks, and the button is enabled again with its normal label.
     */
    private void stopSmsCooldown() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
            _btnGetSms.setEnabled(true);
            _btnGetSms.setText(_get_sms);
        }
    }

    /**
     * True only if the password holds at least one letter, in any script, and at least one digit;
     * other characters are allowed and ignored. For example "abcdefgh" fails, while "abcd1234" and
     * "ab_12!cd" pass.
     */
    private boolean verifyPasswordFormat(String password) {
        boolean hasAlphabet = false;
        boolean hasDigit = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (Character.isAlphabetic(c)) {
                hasAlphabet = true;
            } else if (Character.isDigit(c)) {
                hasDigit = true;
            }
        }
        return hasAlphabet && hasDigit;
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public void onClickLeftCtv() {

    }

    @Override
    public void onClickRightCtv() {
        // The right title action closes the screen; the left, title and secondary actions do
        // nothing.
        dismiss();
    }

    @Override
    public void onClickRightSecondaryCtv() {

    }

    @Override
    public void onClickTitleCtv() {

    }

    /**
     * Only the mobile field is checked before a code is requested with the purpose "sign_in". On
     * success the request time is saved and a 60-second cooldown starts. The progress indicator is
     * hidden on both outcomes.
     */
    @Click(R.id.btn_get_sms)
    void onGetSmsClicked() {
        clearErrorMessage();
        if (TextUtils.isEmpty(_mobileEdit.getText().toString())) {
            showErrorMessage(_err_please_input_mobile);
            return;
        }

        _helper.showProgress(this);
        _client.getSms(_mobileEdit.getText().toString(), _btnNationCode.getText().toString(),
                "sign_in", new CallbackObserver<BaseResponse>() {
            @Override
            public void onResult(BaseResponse result) {
                if (result.errCode > 0) {
                    showErrorMessage(result.errMsg);
                } else {
                    // Saved as epoch milliseconds, the value onPostCreate subtracts from the
                    // current time.
                    _prefs.getLastSmsRequestTime().put(new Date().getTime());
                    _smsCooldownTime = 60;
                    startSmsCooldown();
                }
                _helper.hideProgress();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so that no tick later touches the button of a destroyed activity.
        stopSmsCooldown();
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(_primaryColor);
        _navBar.setDelegate(this);
        clearErrorMessage();

        // Remaining seconds of the 60 s SMS cooldown since the last request
        long currentTime = new Date().getTime();
        long lastRequestTime = _prefs.getLastSmsRequestTime().get();
        // Elapsed time is divided in float and the result rounded up. A request 12.3 s ago gives
        // 60 - 12.3 = 47.7, so 48 seconds; one 75 s ago gives max(0, -15) = 0, and
        // startSmsCooldown then does nothing.
        _smsCooldownTime = (int) Math.ceil(Math.max(0.0, 60.0 - (currentTime - lastRequestTime) / 1000.0f));
        startSmsCooldown();

        // Only part 2 gets the primary color: the span runs from the length of part 1 to the end
        // of the joined text, end exclusive. With parts of 10 and 6 characters, characters 10 to
        // 15 are colored.
        SpannableString text = new SpannableString(_terms_and_conditions_part_1 + _terms_and_conditions_part_2);
        text.setSpan(
                new ForegroundColorSpan(_primaryColor),
                _terms_and_conditions_part_1.length(),
                _terms_and_conditions_part_1.length() + _terms_and_conditions_part_2.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        _userProtocolLabel.setText(text);
    }

    @Click(R.id.btn_sign_up)
    void onSignUpClicked() {
        clearErrorMessage();
        if (TextUtils.isEmpty(_mobileEdit.getText().toString())) {
            showErrorMessage(_err_please_input_mobile);
            return;
        }

        if (TextUtils.isEmpty(_smsEdit.getText().toString())) {
            showErrorMessage(_err_please_input_sms_code);
            return;
        }

        String password = _pwdEdit.getText().toString();
        if (TextUtils.isEmpty(password)) {
            showErrorMessage(_err_please_input_password);
            return;
        }
        if (password.length() < 8) {
            showErrorMessage(_err_password_too_short);
            return;
        }
        if (!verifyPasswordFormat(password)) {
            showErrorMessage(_err_password_format_invalid);
            return;
        }

        String confirmPassword = _pwdConfirmEdit.getText().toString();
        if (TextUtils.isEmpty(confirmPassword)) {
            showErrorMessage(_err_please_input_confirm_password);
            return;
        }
        // The confirmation's length is checked on its own, so a short confirmation reports "too
        // short" rather than "not the same".
        if (confirmPassword.length() < 8) {
            showErrorMessage(_err_password_too_short);
            return;
        }

        if (!confirmPassword.equals(password)) {
            showErrorMessage(_err_two_password_not_same);
            return;
        }

        if (!_userProtocolCheckbox.isChecked()) {
            showErrorMessage(_err_must_agree_terms);
            return;
        }

        CallbackObserver<RegisterResponse> callback = new CallbackObserver<RegisterResponse>() {
            @Override
            public void onResult(RegisterResponse response) {
                _helper.hideProgress();
                if (response.errCode > 0) {
                    showErrorMessage(response.errMsg);
                    _helper.hideProgress();
                } else {
                    // On success the returned id becomes the stored user id in _prefs, and the
                    // server's profile fields fill the User record. loginWithPassword then runs,
                    // and only it closes the screen.
                    _prefs.getEditor().userIdPref().put(response.userId).apply();
                    User user = User.getOrCreate(response.userId);
                    user.setName(response.username);
                    user.setMobile(_mobileEdit.getText().toString());
                    user.setNationCode(_btnNationCode.getText().toString());
                    user.setCoin(response.coin);
                    user.setRole(response.role);
                    user.setOrgCode(response.orgCode);
                    user.setCollege(response.college);
                    user.setOrganization(response.organization);
                    user.setProfession(response.profession);
                    user.save();
                    loginWithPassword();
                }
            }
        };

        _helper.showProgress(this);
        _client.registerWithSms(_smsEdit.getText().toString(), _mobileEdit.getText().toString(), _btnNationCode.getText().toString(),
                _pwdEdit.getText().toString(), _pwdInviteCodeEdit.getText().toString(), callback);
    }

    @Click(R.id.layout_user_protocol)
    void onUserProtocolClicked() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_sign_up, null);
        view.findViewById(R.id.text_user_agreement).setOnClickListener((view1) -> showUserAgreement());
        view.findViewById(R.id.text_privacy).setOnClickListener((view1) -> showPrivacy());
        _helper.showConfirmDialog(this, view, _agree, _not_use_now,
                () -> runOnUiThread(() -> _userProtocolCheckbox.setChecked(true)),
                () -> runOnUiThread(() -> _userProtocolCheckbox.setChecked(false)));
    }
}
