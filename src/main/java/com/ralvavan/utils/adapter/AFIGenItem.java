package com.ralvavan.utils.adapter;

import com.ralvavan.utils.observer.AFIObserver;

/**
 * View of an {@link AFGenAdapter} row, bound to its model on each getView.
 */
public interface AFIGenItem<T> extends AFIObserver<T> {

}
