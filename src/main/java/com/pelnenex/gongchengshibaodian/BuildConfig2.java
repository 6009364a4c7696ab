/*
 * Fixed metadata for a non-debug release build. EBApp passes this class to AFramework and returns
 * it from getBuildConfig.
 */
package com.pelnenex.gongchengshibaodian;

public final class BuildConfig2 {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pelnenex.gongchengshibaodian";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 43;
    public static final String VERSION_NAME = "3.3.0";

    public BuildConfig2() {
    }
}
