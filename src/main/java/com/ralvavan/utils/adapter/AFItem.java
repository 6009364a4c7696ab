/*
 * Base row view that keeps four optional background drawables, one for each place a row can hold
 * in a list: first, middle, last or alone. It shows the drawable that matches its current place.
 * Adapters call setItemPosition on every bind; the background is swapped only when the place
 * changes, and the row index is stored every time. setMultipleBackground can run before or after
 * positioning, since it applies the current choice at once.
 */
package com.ralvavan.utils.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

public abstract class AFItem<T> extends LinearLayout implements AFIGenItem<T>
{
    // -- Image Background for AFItem
    private Drawable _firstItemBackground = null;
    private Drawable _middleItemBackground = null;
    private Drawable _lastItemBackground = null;
    private Drawable _aloneItemBackground = null;

    // -- ItemPosition
    private ItemPosition _itemPosition = ItemPosition.Middle;

    /**
     * The row's index in the adapter, as last passed to setItemPosition.
     */
    private int _itemReelPosition;

    public enum ItemPosition
    {
        /**
         * Top item
         */
        First,
        /**
         * Middle item
         */
        Middle,
        /**
         * Bottom item
         */
        Last,
        /**
         * Alone item
         */
        Alone
    }

    public AFItem(Context context)
    {
        super(context);

    }

    /**
     * Middle is the fallback branch, so any place other than First, Last or Alone uses the middle
     * drawable.
     */
    private Drawable getBackgroundDrawable()
    {
        if (_itemPosition == ItemPosition.First)
        {
            return _firstItemBackground;
        }
        else if (_itemPosition == ItemPosition.Last)
        {
            return _lastItemBackground;
        }
        else if (_itemPosition == ItemPosition.Alone)
        {
            return _aloneItemBackground;
        }
        else
        {
            return _middleItemBackground;
        }
    }

    /**
     * The place starts as Middle, so a row first bound as Middle never enters this block and keeps
     * its background until setMultipleBackground runs. A null drawable for the new place also
     * leaves the previous background showing.
     */
    public void setItemPosition(ItemPosition itemPosition,  int itemReelPosition)
    {
        if (this._itemPosition != itemPosition)
        {
            this._itemPosition = itemPosition;
            Drawable backgroundDrawable = getBackgroundDrawable();
            if (backgroundDrawable != null)
            {
                setBackgroundDrawable(backgroundDrawable);
            }
        }

        this._itemReelPosition = itemReelPosition;
    }

    public ItemPosition getItemTypePosition()
    {
        return _itemPosition;
    }

    public int getItemReelPosition()
    {
        return _itemReelPosition;
    }
    
    public void setMultipleBackground(Drawable firstItem, Drawable middleItem, Drawable lastItem, Drawable aloneItem)
    {
        this._firstItemBackground = firstItem;
        this._middleItemBackground = middleItem;
        this._lastItemBackground = lastItem;
        this._aloneItemBackground = aloneItem;

        // Applied at once so a row that is already positioned picks up the new set without waiting
        // for its place to change.
        Drawable backgroundDrawable = getBackgroundDrawable();
        if (backgroundDrawable != null)
        {
            setBackgroundDrawable(backgroundDrawable);
        }
    }
}
