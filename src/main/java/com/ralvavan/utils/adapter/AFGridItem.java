package com.ralvavan.utils.adapter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Row view for AFGenGridAdapter; subclasses lay out one column per model in the row list.
 */
public abstract class AFGridItem<T> extends LinearLayout
{
	private ItemPosition _itemPosition = ItemPosition.Middle;

	private OnGridItemClickListener _onGridItemClickListener;

	/**
	 * -1 means no resource is set for that position type, and such a type leaves the current
	 * background unchanged.
	 */
	private int _resTopBackgroundItem = -1;

	private int _resMiddleBackgroundItem = -1;

	private int _resBottomBackgroundItem = -1;

	private int _resAloneBackgroundItem = -1;

	private int _itemReelPosition;

	private int _nbrColumns;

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

	public AFGridItem(Context context)
	{
		super(context);
	}

	/**
	 * Alone, and any value other than First, Last or Middle, uses the alone resource.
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

	/**
	 * Set the position of this Item in the reel, and update the background switching on the position.
	 * 
	 * @param itemPosition
	 *            the type of position of this item
	 * @param itemReelPosition
	 *            the index of this item in the reel
	 */
	public void setItemPosition(ItemPosition itemPosition, int itemReelPosition)
	{
		// The background is reapplied only when the type changes. Items start as Middle, so a
		// first call with Middle applies nothing; setMultipleBackground covers that case.
		if (_itemPosition != itemPosition)
		{
			this._itemPosition = itemPosition;
			int resBackground = getResBackground();
			if (resBackground != -1)
			{
				setBackgroundResource(resBackground);
			}
		}

		_itemReelPosition = itemReelPosition;
	}

	/**
	 * Get the type of position of this Item in the reel.
	 */
	public ItemPosition getItemTypePosition()
	{
		return _itemPosition;
	}

	/**
	 * Get the index of this Item in the reel.
	 */
	public int getItemReelPosition()
	{
		return _itemReelPosition;
	}

	/**
	 * Get the number of columns of this Item.
	 */
	public int getNbrColumns()
	{
		return _nbrColumns;
	}

	/**
	 * Set multiple background otpion.
	 */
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

	public abstract void prepareColumns(int count);

	public abstract void updateColumnModel(T model, int index, int count);

	public void updateModel(List<T> models)
	{
		// The column count is stored before prepareColumns runs, so subclasses can read
		// getNbrColumns there. An empty list gives 0 columns and no updateColumnModel calls.
		prepareColumns(this._nbrColumns = models.size());
		for (int i = 0; i < _nbrColumns; i++)
		{
			T model = models.get(i);
			updateColumnModel(model, i, _nbrColumns);
		}
	}

	public void setOnGridItemClickListener(OnGridItemClickListener onItemClickListener)
	{
		this._onGridItemClickListener = onItemClickListener;
	}

	/**
	 * Launch the onItemClick callback if the onItemClickListener isn't null.
	 * 
	 * @param index the index of the item clicked in the grid
	 */
	public void performOnItemClick(int index, int count)
	{
		// Reports this row view with the column index and the column count. Does nothing when no
		// listener is set.
		if (_onGridItemClickListener != null)
		{
			_onGridItemClickListener.onGridItemClick(this, index, count);
		}
	}

	public OnGridItemClickListener getOnItemClickListener()
	{
		return _onGridItemClickListener;
	}

	public interface OnGridItemClickListener
	{
		public void onGridItemClick(View view, int index, int count);

	}
}
