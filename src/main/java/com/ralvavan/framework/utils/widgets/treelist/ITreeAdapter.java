package com.ralvavan.framework.utils.widgets.treelist;

import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter of one level of a tree list: its items, their views and the adapter of the children
 * of each item.
 */
public interface ITreeAdapter {

    /**
     * @return the adapter of the children of the item at position, or null when it has none
     */
    ITreeAdapter getChildAdapter(int position);

    int getCount();

    Object getItem(int position);

    long getItemId(int position);

    /**
     * @param position    the position in this level
     * @param absPosition the position in the whole list
     */
    View getView(int position, int absPosition, View convertView, ViewGroup parent);
}
