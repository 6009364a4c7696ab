/*
 * Does the same job as the drawable-based row, but holds backgrounds as resource ids and applies
 * them with setBackgroundResource, with -1 marking an id that is not set. setItemPosition changes
 * the background only when the row's place in the list changes and always records the row index.
 * setMultipleBackground applies the resource for the current place straight away.
 */
package com.ralvavan.utils.adapter;

import android.content.Context;
import android.widget.LinearLayout;

public abstract class AFItemOptimized<T> extends LinearLayout implements AFIGenItem<T>
{
    // -- Background resources for AFItemOptimized
    private int _resTopBackgroundItem = -1;
    private int _resMiddleBackgroundItem = -1;
    private int _resBottomBackgroundItem = -1;
    private int _resAloneBackgroundItem = -1;

    // -- ItemPosition
    private ItemPosition _itemPosition = ItemPosition.Middle;

    /**
     * The row's index in the adapter, as last passed to setItemPosition.
     */
    private int _itemReelPosition;

    public enum ItemPosition
    {
        /** Top item */
        First,
        /** Middle item */
        Middle,
        /** Bottom item */
        Last,
        /** Alone item */
        Alone
    }

    public AFItemOptimized(Context context)
    {
        super(context);
    }

    /**
     * Here Alone is the fallback branch, while Middle is the fallback in the drawable variant. The
     * method is protected so subclasses can read the chosen id.
     */
    protected int getResBackground()
    {
        if (_itemPosition == ItemPosition.First)
        {
            return _resTopBackgroundItem;
        }
        else if (_itemPosition == ItemPosition.Last)
        {
            return _resBottomBackgroundItem;
        }
        else if (_itemPosition == ItemPosition.Middle)
        {
            return _resMiddleBackgroundItem;
        }
        else
        {
            return _resAloneBackgroundItem;
        }
    }

    public void setItemPosition(ItemPosition itemPosition, int itemReelPosition)
    {
        if (this._itemPosition != itemPosition)
        {
            this._itemPosition = itemPosition;
            int resBackground = getResBackground();
            // -1 means no resource was given for this place, so the current background stays. For
            // example, with only a middle id set, a row moving to First keeps the middle
            // background.
            if (resBackground != -1)
            {
                setBackgroundResource(resBackground);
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

    public void setMultipleBackground(int topItem, int middleItem, int bottomItem, int aloneItem)
    {
        this._resTopBackgroundItem = topItem;
        this._resMiddleBackgroundItem = middleItem;
        this._resBottomBackgroundItem = bottomItem;
        this._resAloneBackgroundItem = aloneItem;

        int resBackground = getResBackground();
        if (resBackground != -1)
        {
            setBackgroundResource(resBackground);
        }
    }

}
