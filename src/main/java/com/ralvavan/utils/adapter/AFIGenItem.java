package com.ralvavan.utils.adapter;

/**
 * View of an {@link AFGenAdapter} row, bound to its model on each getView.
 */
public interface AFIGenItem<T> {

    void updateModel(T model);
}
