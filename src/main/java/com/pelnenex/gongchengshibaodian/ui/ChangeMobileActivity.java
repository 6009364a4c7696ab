/*
 * Lets the user replace their account phone number by requesting an SMS code and then submitting
 * the new number with that code. onPostCreate restores a 60-second request cooldown from the
 * stored time of the last SMS request and prefills the current number, so the cooldown survives
 * closing and reopening the screen. A java.util.Timer ticks once a second on its own thread and
 * posts each tick to the UI thread. A non-null _timer marks a running cooldown, and onDestroy
 * cancels it. A successful change updates the locally saved User and finishes with RESULT_OK; the
 * title-bar and back exits finish with RESULT_CANCELED.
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

import com.pelnenex.gongchengshibaodian.R;
import com.pelnenex.gongchengshibaodian.model.User;
import com.pelnenex.gongchengshibaodian.net.CallbackObserver;
import com.pelnenex.gongchengshibaodian.net.EBClient;
import com.pelnenex.gongchengshibaodian.utils.Helper;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import dto.BaseResponse;
import dto.ChangeMobileResponse;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_change_mobile)
public class ChangeMobileActivity extends BaseActivity implements BGATitleBar.Delegate {

    @StringRes(R.string.get_sms)
    String _str_get_sms;
    @StringRes(R.string.err_input_mobile)
    String _str_err_please_input_mobile;
    @StringRes(R.string.err_input_sms)
    String _str_err_please_input_sms_code;
    @StringRes(R.string.err_input_new_mobile)
    String _str_err_please_input_new_mobile;
    @StringRes(R.string.err_new_mobile_is_same_as_old)
    String _str_err_new_mobile_is_same_as_old;
    @ColorRes(R.color.colorPrimary) int _primaryColor;

    @ViewById(R.id.title_bar)
    BGATitleBar _navBar;
    @ViewById(R.id.btn_nation_code)
    Button _btnNationCode;
    @ViewById(R.id.edit_mobile)
    EditText _mobileEdit;
    @ViewById(R.id.btn_new_nation_code)
    Button _btnNewNationCode;
    @ViewById(R.id.edit_new_mobile)
    EditText _newMobileEdit;
    @ViewById(R.id.edit_sms)
    EditText _smsEdit;
    @ViewById(R.id.btn_get_sms)
    Button _btnGetSms;
    @ViewById(R.id.btn_err_msg)
    Button _btnErrMsg;

    @Pref AppPrefs _prefs;
    @Bean EBClient _client;
    @Bean Helper _helper;

    /**
     * Non-null only while a cooldown runs; startSmsCooldown checks it so that at most one timer
     * exists at a time.
     */
    private Timer _timer;
    /**
     * Remaining cooldown seconds shown on the SMS button; after onPostCreate it is changed only on
     * the UI thread.
     */
    private int _smsCooldownTime;

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The window must draw system bar backgrounds for setStatusBarColor to take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(_primaryColor);
        _navBar.setDelegate(this);

        clearErrorMessage();
        // Seconds left of the 60 s cooldown since the last SMS request
        _smsCooldownTime = (int)Math.ceil(Math.max(0.0, 60.0 - (new Date().getTime() - _prefs.getLastSmsRequestTime().get().longValue()) / 1000.0f));
        // When the computed time is 0, no timer starts and the button stays enabled with its
        // normal label.
        startSmsCooldown();

        _mobileEdit.setText(User.mobile());
        _btnNationCode.setText(User.nationCode());
    }

    @Click(R.id.btn_get_sms)
    void onGetSmsClicked() {
        clearErrorMessage();
        // Only emptiness is checked here; the number format is not checked on this screen.
        if (TextUtils.isEmpty(_mobileEdit.getText().toString())) {
            showErrorMessage(_str_err_please_input_mobile);
            return;
        }

        // The progress indicator stays up until the callback hides it, on both the error branch
        // and the success branch.
        _helper.showProgress(this);
        _client.getSms(_mobileEdit.getText().toString(), _btnNationCode.getText().toString(), "sign_in", new CallbackObserver<BaseResponse>() {
            @Override
            public void onResult(BaseResponse result) {

                // Any positive errCode counts as failure; zero or negative counts as success.
                if (result.errCode > 0) {
                    // Show error
                    showErrorMessage(result.errMsg);
                }
                else {
                    // Storing the time first lets a later onPostCreate resume the remaining
                    // seconds; for example, reopening 20 s later gives 40.
                    _prefs.getLastSmsRequestTime().put(new Date().getTime());
                    _smsCooldownTime = 60;
                    // If a timer were already running, this call returns early and the running
                    // timer keeps counting down from the reset value of 60.
                    startSmsCooldown();
                }
                _helper.hideProgress();
            }
        });

    }

    @Click(R.id.btn_finish)
    void onFinishClicked() {
        clearErrorMessage();
        // Checks run in order and only the first failing one is shown. For example, identical old
        // and new numbers with an empty SMS field report the same-number error, not the missing
        // code.
        if (TextUtils.isEmpty(_mobileEdit.getText().toString()))
            showErrorMessage(_str_err_please_input_mobile);
        else if (TextUtils.isEmpty(_newMobileEdit.getText().toString()))
            showErrorMessage(_str_err_please_input_new_mobile);
        else if (_mobileEdit.getText().toString().equals(_newMobileEdit.getText().toString()))
            showErrorMessage(_str_err_new_mobile_is_same_as_old);
        else if (TextUtils.isEmpty(_smsEdit.getText().toString()))
            showErrorMessage(_str_err_please_input_sms_code);
        else {
            _helper.showProgress(this);
            // The request carries only the new nation code, the new number and the SMS code.
            _client.changeMobile(_btnNewNationCode.getText().toString(), _newMobileEdit.getText().toString(), _smsEdit.getText().toString(), new CallbackObserver<ChangeMobileResponse>() {
                @Override
                public void onResult(ChangeMobileResponse result) {
                    // Hidden before branching so the indicator goes away whatever the result.
                    _helper.hideProgress();
                    if (result.errCode > 0) {
                        Log.e("EngineerBible", "error when change mobile: " + result.errMsg);
                        showErrorMessage(result.errMsg);
                    }
                    else {
                        User me = User.me();
                        // The local copy is updated only when a signed-in User exists. The values
                        // are read again from the fields when the response arrives.
                        if (me != null) {
                            me.setMobile(_newMobileEdit.getText().toString());
                            me.setNationCode(_btnNewNationCode.getText().toString());
                            me.save();
                        }
                        dismiss(true);
                    }
                }
            });
        }
    }

    private void dismiss(boolean isSucceeded) {
        setResult(isSucceeded ? RESULT_OK : RESULT_CANCELED);
        finish();
        // Must follow finish() so the slide-out exit animation replaces the default one.
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }

    @Override
    public void onClickLeftCtv() {

    }

    /**
     * The right title-bar button cancels; the left and title buttons do nothing.
     */
    @Override
    public void onClickRightCtv() {
        dismiss(false);
    }

    @Override
    public void onClickRightSecondaryCtv() {

    }

    @Override
    public void onClickTitleCtv() {

    }

    @Override
    public void onBackPressed() {
        // Back leaves through the same path as cancel, so the caller gets RESULT_CANCELED and the
        // slide-out animation.
        dismiss(false);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer first stops it from scheduling further ticks once the activity is
        // torn down.
        stopSmsCooldown();
        super.onDestroy();
    }

    private void startSmsCooldown() {
        if (_timer != null)
            return;

        // A cooldown at or below zero needs no timer.
        if (_smsCooldownTime <= 0)
            return;

        _timer = new Timer();
        // A TimerTask can only be scheduled once, so every cooldown needs a fresh one
        _task = createCooldownTask();
        // The first tick comes after one second and then every second, so the label set below is
        // correct for that first second.
        _timer.schedule(_task, 1000, 1000);
        _btnGetSms.setEnabled(false);
        _btnGetSms.setText(String.format("%ds", _smsCooldownTime));
    }

    /**
     * Does nothing when no timer runs, so a second call, or the call from onDestroy after a
     * finished cooldown, has no effect.
     */
    private void stopSmsCooldown() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
            _btnGetSms.setEnabled(true);
            _btnGetSms.setText(_str_get_sms);
        }
    }

    private void showErrorMessage(String message) {
        _btnErrMsg.setVisibility(View.VISIBLE);
        _btnErrMsg.setText(message);
    }

    private void clearErrorMessage() {
        // INVISIBLE rather than GONE keeps the error row's space, so the form does not shift when
        // a message appears.
        _btnErrMsg.setVisibility(View.INVISIBLE);
    }

    private TimerTask _task;

    private TimerTask createCooldownTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Views must not be touched from the Timer thread, so each tick is posted to the
                // UI thread; this also keeps every tick's write to _smsCooldownTime on that
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _smsCooldownTime--;
                        _btnGetSms.setText(String.format("%ds", _smsCooldownTime));

                        // Starting from 3, the ticks show 2s, 1s and then 0s. The 0 tick stops the
                        // timer at once and restores the get-SMS label.
                        if (_smsCooldownTime <= 0)
                            stopSmsCooldown();
                    }
                });
            }
        };
    }
}
