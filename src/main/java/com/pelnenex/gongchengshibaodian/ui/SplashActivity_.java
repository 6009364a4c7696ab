/*
 * Subclass that runs SplashActivity's after-inject method and sets its layout. onCreate makes
 * viewBinder the current notifier, calls init before super.onCreate, restores the previous
 * notifier and then sets the splash layout. Each setContentView overload notifies viewBinder
 * afterwards, though nothing here listens for view changes.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenex.gongchengshibaodian.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SplashActivity_ extends SplashActivity
    implements HasViews
{

    private final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> componentMap = new HashMap<Class<?>, Object>();

    /**
     * Called before super.onCreate, so init, and any activity start it triggers, runs before the
     * base class's creation code.
     */
    private void runAfterInject(Bundle savedInstanceState) {
        init();
    }

    /**
     * Unchecked cast: the caller's expected view type must match the view at that id.
     */
    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T)findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousViewBinder = OnViewChangedNotifier.replaceNotifier(viewBinder);
        runAfterInject(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewBinder);
        setContentView(R.layout.activity_splash);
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
