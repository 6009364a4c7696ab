package com.ralvavan.dp.kioskwidgets.clippings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter displaying a list of {@link ClippingFile} as {@link ClippingFileItem} views.
 */
public class ClippingAdapter extends BaseAdapter
{
    protected List<ClippingFile> _documentsData = new ArrayList<ClippingFile>();

    protected Context _context;

    protected int _width;
    protected int _height;

    protected OnInitClippingItemListener _onInitClippingItemListener;

    /**
     * @param context
     * @param width The width of the elements
     * @param height The height of the elements
     */
    public ClippingAdapter(Context context, int width, int height)
    {
        _context = context;
        _width = width;
        _height = height;
    }

    /**
     * Add a list of {@link ClippingFile} to this {@link ClippingAdapter}.
     * 
     * @param data The data to add.
     */
    public void addData(List<ClippingFile> data)
    {
        _documentsData.addAll(data);
        notifyDataSetChanged();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount()
    {
        return _documentsData.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position)
    {
        return _documentsData.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position)
    {
        // Ids come from hashCode. Stable ids hold only while an item's hashCode does not change.
        return getItem(position).hashCode();
    }

    /**
     * @return the {@link OnInitClippingItemListener} attached to the <code>ClippingAdapter</code>
     */
    public OnInitClippingItemListener getOnInitClippingItemListener()
    {
        return _onInitClippingItemListener;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ClippingFileItem item;
        if(convertView == null)
        {
            item = new ClippingFileItem(_context);
            convertView = item;
            // Size is fixed when the view is created, so setWidth/setHeight affect only views
            // created later.
            convertView.setLayoutParams(new AbsListView.LayoutParams(_width, _height));
            // The listener is called without a null check, so it must be set before the first
            // getView. It runs only for new views, not recycled ones.
            _onInitClippingItemListener.onInitClippingItem(item);
        }
        else
        {
            item = (ClippingFileItem) convertView;
        }
        item.updateModel(_documentsData.get(position));

        return convertView;
    }

    /* (non-Javadoc)
     * @see android.widget.BaseAdapter#hasStableIds()
     */
    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    public void remove(int position, boolean saveToDirectory)
    {
        ClippingFile itemClipping = (ClippingFile) getItem(position);
        // With saveToDirectory true, the item stays in the list.
        if (!saveToDirectory)
        {
            _documentsData.remove(position);
        }
    }

    public List<ClippingFile> removeRange(List<Integer> listString, boolean saveToDirectory)
    {
        List<ClippingFile> listClipping = new ArrayList<ClippingFile>();

        for (Integer id : listString)
        {
            // Items are collected first so the ids all refer to positions in the unchanged list.
            // removeAll matches by equals, so every equal entry is removed.
            listClipping.add((ClippingFile) getItem(id));
        }

        if (!saveToDirectory)
        {
            _documentsData.removeAll(listClipping);
        }

        return listClipping;
    }

    /**
     * @param height The height of the elements of the <code>ClippingAdapter</code>
     */
    public void setHeight(int height)
    {
        _height = height;
    }

    /**
     * Set the {@link OnInitClippingItemListener} attached to the <code>ClippingAdapter</code>.
     * @param onInitClippingItemListener The {@link OnInitClippingItemListener} to attach
     */
    public void setOnInitClippingItemListener(OnInitClippingItemListener onInitClippingItemListener)
    {
        _onInitClippingItemListener = onInitClippingItemListener;
    }

    /**
     * @param width The width of the elements of the <code>ClippingAdapter</code>
     */
    public void setWidth(int width)
    {
        _width = width;
    }

    /**
     * Sorts data using a {@link Comparator}.
     * 
     * @param comparator The {@link Comparator} to apply to data.
     */
    public void sort(Comparator<ClippingFile> comparator)
    {
        Collections.sort(_documentsData, comparator);
        notifyDataSetChanged();
    }

    /**
     * Update the data represented by the {@link ClippingAdapter}.
     * 
     * @param newData The new data.
     */
    public void updateData(List<ClippingFile> newData)
    {
        // The caller's list is kept by reference; later add, remove and sort act on it.
        _documentsData = newData;
        notifyDataSetChanged();
    }

    /**
     * Implemented by classes who want to be able to modify the {@link ClippingFileItem} just after it's creation.
     */
    public interface OnInitClippingItemListener
    {
        /**
         * Called just after the {@link ClippingFileItem} has been created.
         * 
         * @param clippingItem The created {@link ClippingFileItem}.
         */
        public void onInitClippingItem(ClippingFileItem clippingItem);
    }
}
