/*
 * Declares the app's preference keys and their defaults for AndroidAnnotations, which generates
 * the accessor class; the UNIQUE scope names the file after this interface. AppPrefs mirrors seven
 * of these keys with the same defaults and leaves out precision and issueVersion.
 */
package com.pelnenex.gongchengshibaodian.utils;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.DefaultLong;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface Prefs {
    @DefaultBoolean(false)
    boolean appInited();

    @DefaultString("[]")
    String recentIssues();

    @DefaultString("[]")
    String storeModelCategoryList();

    @DefaultLong(0)
    long lastCheckUpdatedIssueTime();

    @DefaultLong(0)
    long lastSmsRequestTime();

    @DefaultString("")
    String userId();

    @DefaultString("")
    String token();

    @DefaultInt(0)
    int precision();

    @DefaultInt(0)
    int issueVersion();
}
