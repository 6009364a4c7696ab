/*
 * Subclass that records itself as the static instance and assigns the preferences, kiosk utility
 * and helper fields before EBApp.onCreate runs, because that method reads _helper.
 */
package com.pelnenex.gongchengshibaodian;

import com.pelnenex.gongchengshibaodian.utils.ContextKioskUtils;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;
import com.pelnenex.gongchengshibaodian.utils.ResourceHelper;

public final class EBApp_ extends EBApp {
    /**
     * Null until onCreate runs.
     */
    private static EBApp instance;

    public EBApp_() {
    }

    public static EBApp getInstance() {
        return instance;
    }

    private void initBeans() {
        _prefs = new AppPrefs(this);
        _kkUtils = ContextKioskUtils.getInstance(this);
        _helper = ResourceHelper.getInstance(this);
    }

    @Override
    public void onCreate() {
        instance = this;
        initBeans();
        super.onCreate();
    }
}
