/*
 * Subclass that carries out the injection and view binding declared by SignUpActivity's
 * annotations. In onCreate it first fills the preferences, the string and color resources, the
 * helper and the client. After the layout is set, it looks up each view by id and attaches the
 * click listeners for sign-up, get-SMS and the terms row. Binding is triggered through viewBinder,
 * which every setContentView overload notifies, so the view fields are non-null only once the
 * layout is set. SignUpActivity's onPostCreate runs after that point.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.bingoogolapple.titlebar.BGATitleBar;

import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.net.SingletonEBClient;
import com.pelnenex.gongchengshibaodian.utils.ResourceHelper;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SignUpActivity_ extends SignUpActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> componentMap = new HashMap<Class<?>, Object>();

    /**
     * The listener is registered on whichever notifier is current. onCreate swaps viewBinder in
     * just before this call, so its later notifyViewChanged reaches onViewChanged.
     */
    private void injectResources(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        _prefs = new AppPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        _get_sms = resources_.getString(R.string.get_sms);
        _err_please_input_mobile = resources_.getString(R.string.err_please_input_mobile);
        _err_please_input_sms_code = resources_.getString(R.string.err_please_input_sms_code);
        _err_please_input_password = resources_.getString(R.string.err_please_input_password);
        _err_please_input_confirm_password = resources_.getString(R.string.err_please_input_confirm_password);
        _err_two_password_not_same = resources_.getString(R.string.err_two_password_not_same);
        _err_password_too_short = resources_.getString(R.string.err_password_too_short);
        _err_password_format_invalid = resources_.getString(R.string.err_password_format_invalid);
        _terms_and_conditions_part_1 = resources_.getString(R.string.terms_and_conditions_part_1);
        _terms_and_conditions_part_2 = resources_.getString(R.string.terms_and_conditions_part_2);
        _close = resources_.getString(R.string.close);
        _err_must_agree_terms = resources_.getString(R.string.err_must_agree_terms);
        _agree = resources_.getString(R.string.agree);
        _not_use_now = resources_.getString(R.string.not_use_now);
        _primaryColor = ContextCompat.getColor(this, R.color.colorPrimary);
        // The helper and the client come from getInstance factories, not from new objects made
        // here.
        _helper = ResourceHelper.getInstance(this);
        _client = SingletonEBClient.getInstance(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        _navBar = ((BGATitleBar) finder.internalFindViewById(R.id.title_bar));
        _btnNationCode = ((Button) finder.internalFindViewById(R.id.btn_nation_code));
        _mobileEdit = ((EditText) finder.internalFindViewById(R.id.edit_mobile));
        _smsEdit = ((EditText) finder.internalFindViewById(R.id.edit_sms));
        _btnGetSms = ((Button) finder.internalFindViewById(R.id.btn_get_sms));
        _pwdEdit = ((EditText) finder.internalFindViewById(R.id.edit_pwd));
        _pwdConfirmEdit = ((EditText) finder.internalFindViewById(R.id.edit_pwd_confirm));
        _pwdInviteCodeEdit = ((EditText) finder.internalFindViewById(R.id.edit_pwd_invite_code));
        _btnErrMsg = ((Button) finder.internalFindViewById(R.id.btn_err_msg));
        _userProtocolCheckbox = ((CheckBox) finder.internalFindViewById(R.id.checkbox_user_protocol));
        _userProtocolLabel = ((TextView) finder.internalFindViewById(R.id.text_user_protocol));
        View view_user_protocol = finder.internalFindViewById(R.id.layout_user_protocol);
        View view_btn_sign_up = finder.internalFindViewById(R.id.btn_sign_up);
        if (view_user_protocol!= null) {
            view_user_protocol.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SignUpActivity_.this.onUserProtocolClicked();
                }
            }
            );
        }
        if (view_btn_sign_up!= null) {
            view_btn_sign_up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SignUpActivity_.this.onSignUpClicked();
                }
            }
            );
        }
        Button button_btn_get_sms = _btnGetSms;
        if (button_btn_get_sms!= null) {
            button_btn_get_sms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SignUpActivity_.this.onGetSmsClicked();
                }
            }
            );
        }
    }

    /**
     * Unchecked cast: the type the caller expects must match the view at that id, or a
     * ClassCastException occurs at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T)findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousViewBinder = OnViewChangedNotifier.replaceNotifier(viewBinder);
        injectResources(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewBinder);
        setContentView(R.layout.activity_sign_up);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewBinder.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewBinder.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(view, layoutParams);
        viewBinder.notifyViewChanged(this);
    }

}
