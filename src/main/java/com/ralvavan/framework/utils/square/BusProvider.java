package com.ralvavan.framework.utils.square;

import o4.b_2;

/**
 * Use this to get the bus instance.
 */
public final class BusProvider {
    /**
     * Created at class load, so every caller of getInstance gets this one instance.
     */
    private static final b_2 BUS = new b_2();

    private BusProvider() {
    }

    /**
     * Use this one, it will be unique in the application for now.
     */
    public static b_2 getInstance() {
        return BUS;
    }
}
