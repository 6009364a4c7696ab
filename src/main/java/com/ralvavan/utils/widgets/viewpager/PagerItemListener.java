package com.ralvavan.utils.widgets.viewpager;

/**
 * Page view of a pager, bound to its item.
 */
public interface PagerItemListener<T> {

    void updateModel(T item);
}
