package com.ralvavan.services;

import android.os.Binder;

/**
 * Binder handing a local service to the components bound to it.
 */
public class LocalBinder<S> extends Binder {

    private final S _service;

    public LocalBinder(S service) {
        _service = service;
    }

    public S getService() {
        return _service;
    }
}
