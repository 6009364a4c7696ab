package com.pelnenex.gongchengshibaodian.net;

import android.content.Context;

/**
 * Bean accessor called by the generated-style `_` classes: hands out the one app-wide EBClient.
 */
public final class SingletonEBClient_ {

    public static SingletonEBClient getInstance_(Context context) {
        return SingletonEBClient.getInstance(context);
    }
}
