package com.pelnenex.gongchengshibaodian.net;

import android.content.Context;

/**
 * Bean accessor called by the generated-style `_` classes: hands out the one app-wide CCClient.
 */
public final class SingletonCCClient_ {

    public static SingletonCCClient getInstance_(Context context) {
        return SingletonCCClient.getInstance(context);
    }
}
