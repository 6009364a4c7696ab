package com.ralvavan.framework.utils.square;

import com.squareup.otto.Bus;

/**
 * Use this to get the bus instance.
 */
public final class BusProvider {
    /**
     * Created at class load, so every caller of getInstance gets this one instance.
     */
    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    /**
     * Use this one, it will be unique in the application for now.
     */
    public static Bus getInstance() {
        return BUS;
    }
}
