/*
 * Serves one tree level from a bound list and indents each row by a horizontal offset. Child
 * levels come from the subclass's abstractGetChildAdapter. Each is created on first request and
 * cached by position with an offset DEPTH_OFFSET_DIPS larger, so each depth is indented one step
 * further.
 */
package com.ralvavan.framework.utils.widgets.treelist;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.framework.utils.view.Pixels;

import java.util.List;

public abstract class BaseTreeAdapter<T> implements ITreeAdapter {

    protected Context _context;

    protected List<T> _boundItems;

    protected int _offsetX;

    public static final int DEPTH_OFFSET_DIPS = 15;

    // Children structure
    protected SparseArray<BaseTreeAdapter<T>> _lazyChildAdapters = new SparseArray<BaseTreeAdapter<T>>();


    public BaseTreeAdapter(Context c, List<T> data) {
        this(c, data, 0);
    }

    public BaseTreeAdapter(Context c, List<T> data, int offsetX) {

        _context = c;
        _boundItems = data;
        _offsetX = offsetX;
    }

    public abstract BaseTreeAdapter<T> abstractGetChildAdapter(int position, int offsetX);

    public abstract View abstractGetView(int position, int absPosition, View convertView, ViewGroup parent);


    @Override
    public ITreeAdapter getChildAdapter(int position) {

        // The check tests whether the key is present, so a null child adapter is cached too and
        // the subclass is not asked again for that position.
        if (_lazyChildAdapters.indexOfKey(position) < 0) { // check if child adapter already exists
            // otherwise create it and store it for later
            _lazyChildAdapters.put(position,
                    this.abstractGetChildAdapter(position, _offsetX + Pixels.convertDipsToPixels(DEPTH_OFFSET_DIPS)));
        }

        return _lazyChildAdapters.get(position);
    }

    @Override
    public int getCount() {
        return _boundItems.size();
    }

    @Override
    public Object getItem(int pos) {
        return _boundItems.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The id is the index within this level only, so rows at different depths can share ids.
        return pos;
    }

    @Override
    public View getView(int position, int absPosition, View convertView, ViewGroup parent) {

        View root = abstractGetView(position, absPosition, convertView, parent);

        // Overwrites the left padding with this level's offset and keeps the other three sides as
        // the view set them.
        root.setPadding(this._offsetX, root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom());

        return root;
    }
}
