/*
 * Hosts the recharge screen: after creation it colours the status bar, takes title-bar clicks and
 * places a fresh RechargeFragment in the frame layout. Back presses are first offered to
 * registered listeners, which are held through weak references so the list does not keep a
 * fragment alive. If no listener consumes the press, the activity finishes with a slide-down exit
 * animation, which the title bar's right button also triggers.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;

import cn.bingoogolapple.titlebar.BGATitleBar;

import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.ui.shared.BackClickListener;
import com.pelnenex.gongchengshibaodian.ui.shared.BackClickRegistry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;

@EActivity(R.layout.activity_recharge)
public class RechargeActivity
    extends BaseActivity
    implements BGATitleBar.Delegate, BackClickRegistry
{

    @ColorRes(R.color.colorPrimary)
    int _primaryColor;
    @ViewById(R.id.toolbar)
    BGATitleBar _navBar;

    /**
     * Entries whose target has been collected stay in the list; the back-key walk skips them and
     * removal finds them by identity only.
     */
    private ArrayList<WeakReference<BackClickListener>> _backClickListeners = new ArrayList<>();


    @Override
    public void addBackClickListener(BackClickListener listener) {
        _backClickListeners.add(new WeakReference<>(listener));
    }


    @Override
    public void onBackPressed() {
        // Finishing only happens when no listener claims the press, so an open dialog-like view in
        // a fragment closes first.
        if(!fragmentsBackKeyIntercept()) {
            dismiss();
        }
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


    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // A status bar colour is only drawn while the window draws the system bar backgrounds, so
        // the flag is added before the colour.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(_primaryColor);

        _navBar.setDelegate(this);

        FragmentManager fm = getSupportFragmentManager();
        // Runs on every creation, and replace swaps out whatever fragment the frame already holds.
        RechargeFragment fragment = new RechargeFragment_.RechargeFragmentBuilder().build();
        fm.beginTransaction().replace(R.id.frameLayout, fragment).commit();
    }


    @Override
    public void removeBackClickListener(BackClickListener listener) {
        // Removes every entry whose referent is this exact listener; removing through the iterator
        // avoids a ConcurrentModificationException during the walk.
        Iterator<WeakReference<BackClickListener>> it = _backClickListeners.iterator();
        while(it.hasNext()) {
            WeakReference<BackClickListener> l = it.next();
            if(l.get() == listener) {
                it.remove();
            }
        }
    }


    private void dismiss() {
        finish();
        // An enter animation of 0 means no animation for the screen being revealed.
        overridePendingTransition(0, R.anim.slide_out_down);
    }


    /**
     * Listeners are asked in registration order and the first that returns true stops the walk.
     * Cleared references are skipped, and an empty list or no consumer yields false.
     */
    private boolean fragmentsBackKeyIntercept() {
        boolean ret = false;
        for(WeakReference<BackClickListener> r : _backClickListeners) {
            BackClickListener l = r.get();
            if(l == null) {
                continue;
            }
            ret = l.onBackClick();
            if(ret) {
                break;
            }
        }
        return ret;
    }

}
