/*
 * Subclass that fills the annotated fields of ChangeMobileActivity and wires its views. onCreate
 * swaps in this instance's OnViewChangedNotifier while init_ registers the activity as listener
 * and loads the strings, the color, the prefs, the client and the helper, all before the
 * superclass onCreate runs. It then restores the previous notifier and sets the layout. Each
 * setContentView variant notifies the listener, so onViewChanged binds the views and click
 * handlers before onPostCreate uses them.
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

import com.pelnenex.gongchengshibaodian.R;
import com.pelnenex.gongchengshibaodian.net.SingletonEBClient_;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;
import com.pelnenex.gongchengshibaodian.utils.ResourceHelper;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class ChangeMobileActivity_
    extends ChangeMobileActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectedInstances = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier swaps the current shared notifier, so registerOnViewChangedListener in
        // init_ attaches to this instance's notifier rather than another one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers onViewChanged through the override below, so the view fields
        // are bound only from this point on.
        setContentView(R.layout.activity_change_mobile);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Rebinding after every content change keeps the view fields pointing at the current
        // hierarchy.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The strings and the color are read once here and stay fixed for this activity instance.
        Resources resources_ = this.getResources();
        _prefs = new AppPrefs(this);
        _str_get_sms = resources_.getString(R.string.get_sms);
        _str_err_please_input_mobile = resources_.getString(R.string.err_input_mobile);
        _str_err_please_input_sms_code = resources_.getString(R.string.err_input_sms);
        _str_err_please_input_new_mobile = resources_.getString(R.string.err_input_new_mobile);
        _str_err_new_mobile_is_same_as_old = resources_.getString(R.string.err_new_mobile_is_same_as_old);
        _primaryColor = ContextCompat.getColor(this, R.color.colorPrimary);
        _helper = ResourceHelper.getInstance(this);
        _client = SingletonEBClient_.getInstance_(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast. A view of the wrong type fails with ClassCastException at the assignment
        // in onViewChanged().
        return ((T) findViewById(id));
    }

    /**
     * Each field gets the view with the matching id; an id missing from the layout yields null,
     * because findViewById returns null for it.
     */
    @Override
    public void onViewChanged(HasViews finder) {
        _navBar = ((BGATitleBar) finder.internalFindViewById(R.id.title_bar));
        _btnNationCode = ((Button) finder.internalFindViewById(R.id.btn_nation_code));
        _mobileEdit = ((EditText) finder.internalFindViewById(R.id.edit_mobile));
        _btnNewNationCode = ((Button) finder.internalFindViewById(R.id.btn_new_nation_code));
        _newMobileEdit = ((EditText) finder.internalFindViewById(R.id.edit_new_mobile));
        _smsEdit = ((EditText) finder.internalFindViewById(R.id.edit_sms));
        _btnGetSms = ((Button) finder.internalFindViewById(R.id.btn_get_sms));
        _btnErrMsg = ((Button) finder.internalFindViewById(R.id.btn_err_msg));
        // btn_finish needs no field; only its click listener is attached.
        View view_btnFinish = finder.internalFindViewById(R.id.btn_finish);
        // A layout without this view leaves it unwired instead of failing.
        if (view_btnFinish!= null) {
            view_btnFinish.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ChangeMobileActivity_.this.onFinishClicked();
                }

            }
            );
        }
        // The get-SMS button is wired the same way and skipped when absent.
        if (_btnGetSms!= null) {
            _btnGetSms.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ChangeMobileActivity_.this.onGetSmsClicked();
                }

            }
            );
        }
    }

}
