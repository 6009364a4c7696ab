/*
 * Extends RechargeActivity to fill its colour field and bind its title bar. onCreate makes
 * componentHelper the current notifier while registering the activity and reading the primary
 * colour, and restores the previous notifier after super.onCreate. It then sets the recharge
 * layout, and every setContentView overload notifies the listeners so onViewChanged resolves the
 * title bar from the new content.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import cn.bingoogolapple.titlebar.BGATitleBar;

import com.pelnenex.gongchengshibaodian.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class RechargeActivity_
    extends RechargeActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier componentHelper = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> objectsByClass = new HashMap<Class<?> , Object>();

    private void initInjectedFields(Bundle savedInstanceBundle) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Read before super.onCreate so the value is in place before any base-class code runs;
        // onPostCreate later paints the status bar with it.
        _primaryColor = ContextCompat.getColor(this, R.color.colorPrimary);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        _navBar = ((BGATitleBar) finder.internalFindViewById(R.id.navbar));
    }

    @Override
    public<T extends View >T internalFindViewById(int id) {
        // Lookups go straight to the activity window, so they return null until content has been
        // set.
        return ((T) findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousActivitiesViewBinder = OnViewChangedNotifier.replaceNotifier(componentHelper);
        initInjectedFields(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousActivitiesViewBinder);
        // The layout is set after the notifier is restored; this still binds because the overrides
        // below call componentHelper directly, and that is the notifier this activity registered
        // with.
        setContentView(R.layout.activity_recharge);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        componentHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        componentHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        componentHelper.notifyViewChanged(this);
    }

}
