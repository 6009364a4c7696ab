/*
 * Subclass of ResetPasswordActivity that supplies every field the parent reads. Preferences,
 * strings, the primary color, the helper and the client are set in initFields before the parent's
 * onCreate. Views are looked up once a layout is set. onCreate ends by setting
 * activity_reset_password, and each setContentView overload notifies the listener, so
 * onViewChanged binds the view fields and attaches the reset and get-SMS click handlers. Because
 * of this order, the parent's onPostCreate finds its views already in place.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.bingoogolapple.titlebar.BGATitleBar;

import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.net.SingletonEBClient;
import com.pelnenex.gongchengshibaodian.utils.ResourceHelper;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class ResetPasswordActivity_ extends ResetPasswordActivity
    implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> instanceCache = new HashMap<Class<?>, Object>();

    /**
     * Runs before super.onCreate, so _prefs, the strings, the color, the helper and the client are
     * ready for anything the parent does during onCreate.
     */
    private void initFields(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        _prefs = new AppPrefs(this);
        // Registers with the notifier onCreate has just made current, which is this activity's
        // own.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        _str_get_sms = resources_.getString(R.string.get_sms);
        _str_err_please_input_mobile = resources_.getString(R.string.err_please_input_mobile);
        _str_err_please_input_sms_code = resources_.getString(R.string.err_please_input_sms_code);
        _str_err_please_input_password = resources_.getString(R.string.err_please_input_password);
        _str_err_please_input_confirm_password = resources_.getString(R.string.err_please_input_confirm_password);
        _str_err_two_password_not_same = resources_.getString(R.string.err_two_password_not_same);
        _str_err_password_too_short = resources_.getString(R.string.err_password_too_short);
        _primaryColor = ContextCompat.getColor(this, R.color.colorPrimary);
        _helper = ResourceHelper.getInstance(this);
        _client = SingletonEBClient.getInstance(this);
    }

    @Override
    public void onViewChanged(HasViews presenter) {
        _navBar = presenter.internalFindViewById(R.id.navBar);
        _btnNationCode = presenter.internalFindViewById(R.id.btn_nation_code);
        _mobileEdit = presenter.internalFindViewById(R.id.mobileEdit);
        _smsEdit = presenter.internalFindViewById(R.id.smsEdit);
        _btnGetSms = presenter.internalFindViewById(R.id.btn_get_sms);
        _pwdEdit = presenter.internalFindViewById(R.id.pwdEdit);
        _pwdConfirmEdit = presenter.internalFindViewById(R.id.pwdConfirmEdit);
        _btnErrMsg = presenter.internalFindViewById(R.id.btn_err_msg);
        // The reset button needs only a click handler, so it is held in a local instead of a
        // field.
        View view_resetClicked = presenter.internalFindViewById(R.id.btn_reset);
        // These null checks let a layout without the id still work; it just gets no handler.
        if (view_resetClicked!= null) {
            view_resetClicked.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ResetPasswordActivity_.this.onResetClicked();
                }
            });
        }
        if (_btnGetSms!= null) {
            _btnGetSms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ResetPasswordActivity_.this.onGetSmsClicked();
                }
            });
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Looks up in the activity's content view and returns null for an id not in the layout.
        return super.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier is current only while fields are set up and the parent's
        // onCreate runs; the previous one is restored afterwards.
        OnViewChangedNotifier previousInjectionHelper = OnViewChangedNotifier.replaceNotifier(injectionHelper);
        initFields(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjectionHelper);
        // This comes after the notifier is restored. It still binds the views because the
        // overrides below call notifyViewChanged on this activity's own notifier directly.
        setContentView(R.layout.activity_reset_password);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies after the content is set, so views are re-bound whichever way the
        // layout is replaced.
        injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        injectionHelper.notifyViewChanged(this);
    }

}
