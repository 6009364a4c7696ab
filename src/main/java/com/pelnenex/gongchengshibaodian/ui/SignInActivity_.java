/*
 * Wires SignInActivity at creation by filling its annotated resource, preference and bean fields,
 * then looking up its views and attaching click handlers once a layout is set. onCreate first
 * installs its own notifier, injects the fields and registers this activity with that notifier. It
 * then runs the parent onCreate, restores the previous notifier and sets the layout. Every
 * setContentView variant fires the notifier, which calls onViewChanged to bind views and
 * listeners, so the parent's onPostCreate finds its views bound.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.net.SingletonEBClient;
import com.pelnenex.gongchengshibaodian.utils.ResourceHelper;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class SignInActivity_ extends SignInActivity
        implements HasViews, OnViewChangedListener
{
    /**
     * Holds this activity as a listener; it is the current notifier only during injection in
     * onCreate, but keeps firing from setContentView afterwards.
     */
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beanMap = new HashMap<>();

    private void injectResources(Bundle savedInstanceState)
    {
        Resources resources = getResources();
        // Preferences, strings and colour are ready before super.onCreate, so parent code running
        // afterwards can read them.
        _prefs = new AppPrefs(this);
        // Registers with whichever notifier is current, which onCreate has just made the injector.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        _str_get_sms = resources.getString(R.string.get_sms);
        _str_err_please_input_mobile = resources.getString(R.string.err_please_input_mobile);
        _str_err_please_input_sms_code = resources.getString(R.string.err_please_input_sms_code);
        _str_err_please_input_password = resources.getString(R.string.err_please_input_password);
        _str_err_password_too_short = resources.getString(R.string.err_password_too_short);
        _str_terms_and_conditions_part_1 = resources.getString(R.string.terms_and_conditions_part_1);
        _str_terms_and_conditions_part_2 = resources.getString(R.string.terms_and_conditions_part_2);
        _str_close = resources.getString(R.string.close);
        _str_err_must_agree_terms = resources.getString(R.string.err_must_agree_terms);
        _agree = resources.getString(R.string.agree);
        _not_use_now = resources.getString(R.string.not_use_now);
        _primaryColor = ContextCompat.getColor(this, R.color.primary);
        // The helper and client are obtained through their getInstance methods, with this activity
        // as context.
        _helper = ResourceHelper.getInstance(this);
        _client = SingletonEBClient.getInstance(this);
    }

    @Override
    public void onViewChanged(HasViews finder)
    {
        // Views are looked up again on every layout change; an id missing from the layout yields
        // null.
        this._navBar = finder.internalFindViewById(R.id._navBar);
        this._tabPwd = finder.internalFindViewById(R.id._tabPwd);
        this._tabSms = finder.internalFindViewById(R.id._tabSms);
        this._tabIndicator = finder.internalFindViewById(R.id._tabIndicator);
        this._btnNationCode = finder.internalFindViewById(R.id._btnNationCode);
        this._mobileEdit = finder.internalFindViewById(R.id._mobileEdit);
        this._pwdEdit = finder.internalFindViewById(R.id._pwdEdit);
        this._smsEdit = finder.internalFindViewById(R.id._smsEdit);
        this._btnGetSms = finder.internalFindViewById(R.id._btnGetSms);
        this._smsBar = finder.internalFindViewById(R.id._smsBar);
        this._pwdBar = finder.internalFindViewById(R.id._pwdBar);
        this._btnErrMsg = finder.internalFindViewById(R.id._btnErrMsg);
        this._userProtocolCheckbox = finder.internalFindViewById(R.id._userProtocolCheckbox);
        this._userProtocolLabel = finder.internalFindViewById(R.id._userProtocolLabel);
        // These four buttons have no fields in the parent; they are looked up only to attach click
        // handlers.
        View signInBtn = finder.internalFindViewById(R.id._signInBtn);
        View signUpBtn = finder.internalFindViewById(R.id._signUpBtn);
        View forgetPwdBtn = finder.internalFindViewById(R.id._forgetPwdBtn);
        View userProtocolBtn = finder.internalFindViewById(R.id._userProtocolBtn);
        // Each handler is attached only when its view exists and forwards to the matching parent
        // method. _tabPwd and _tabSms share onTabClicked, which tells them apart by the view
        // passed in.
        if (_tabPwd != null)
        {
            _tabPwd.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SignInActivity_.this.onTabClicked(view);
                }
            });
        }
        if (_tabSms != null)
        {
            _tabSms.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SignInActivity_.this.onTabClicked(view);
                }
            });
        }
        if (signInBtn != null)
        {
            signInBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SignInActivity_.this.onSignInClicked();
                }
            });
        }
        if (signUpBtn != null)
        {
            signUpBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SignInActivity_.this.onSignUpClicked();
                }
            });
        }
        if (forgetPwdBtn != null)
        {
            forgetPwdBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SignInActivity_.this.onForgetPwdClicked();
                }
            });
        }
        if (userProtocolBtn != null)
        {
            userProtocolBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SignInActivity_.this.onUserProtocolClicked();
                }
            });
        }
        if (_btnGetSms != null)
        {
            _btnGetSms.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SignInActivity_.this.onGetSmsClicked();
                }
            });
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        // Lookups go to this activity's own view hierarchy.
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // replaceNotifier returns the notifier that was current, so it can be put back after the
        // parent's onCreate.
        OnViewChangedNotifier previousViewBinder = OnViewChangedNotifier.replaceNotifier(injector);
        injectResources(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewBinder);
        // The layout is set last, after the previous notifier is restored; the injector still
        // fires through the overridden setContentView, which binds the views.
        setContentView(R.layout.activity_sign_in);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // Binds views and click handlers again each time a layout is set; the other two variants
        // do the same.
        injector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        injector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        injector.notifyViewChanged(this);
    }
}
