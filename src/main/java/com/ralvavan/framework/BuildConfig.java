package com.ralvavan.framework;

import com.pelnenex.gongchengshibaodian.BuildConfig2;

/**
 * Build details handed to AFramework.init by the player screens: those of the application
 * (BuildConfig2).
 */
public final class BuildConfig {
    public static final boolean DEBUG = BuildConfig2.DEBUG;
    public static final String APPLICATION_ID = BuildConfig2.APPLICATION_ID;
    public static final String BUILD_TYPE = BuildConfig2.BUILD_TYPE;
    public static final int VERSION_CODE = BuildConfig2.VERSION_CODE;
    public static final String VERSION_NAME = BuildConfig2.VERSION_NAME;
}
