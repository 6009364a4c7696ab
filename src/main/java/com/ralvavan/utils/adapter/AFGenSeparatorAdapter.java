/*
 * Extends the list adapter with separator positions. Rows at those indices report as disabled, and
 * the rows next to a separator are framed as if the list started or ended there. Unlike the
 * parent, getView reuses any recycled view as it is and rethrows a failed construction instead of
 * returning null. Separator indices are never shifted when items are inserted or removed, so
 * callers must keep them in step with the list.
 */
package com.ralvavan.utils.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.utils.observer.AFIObserver;

import java.util.ArrayList;
import java.util.List;

public class AFGenSeparatorAdapter<T> extends AFGenAdapter<T>
{
	/**
	 * Indices of separator rows. contains scans the whole list, and duplicates are kept, so one
	 * removeSeparator call removes only one copy.
	 */
	private ArrayList<Integer> _separatorPositions = new ArrayList<Integer>();

	public AFGenSeparatorAdapter(Context context, List<T> dataItems, Class<?> classItem)
	{
		super(context, dataItems, classItem);
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		// Returning false makes the list ask isEnabled for each row, which keeps separators from
		// being selected.
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return (!_separatorPositions.contains(position));
	}

	public void addSeparator(int position)
	{
		_separatorPositions.add(position);
	}

	/**
	 * Takes an Integer so that List.remove(Object) removes that value; an int argument would
	 * remove the element at that index.
	 */
	public void removeSeparator(Integer position)
	{
		_separatorPositions.remove(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View convertView0 = convertView;

		try
		{
			if (convertView0 == null)
			{
				convertView0 = (View) _classItem.getConstructor(Context.class).newInstance(_context);
			}
		}
		catch (Exception e)
		{
			Log.e("AFGenAdapter", "Error when creating item : " + e.getMessage());
			throw new RuntimeException("Error when creating item of " + _classItem, e);
		}

		AFIObserver item;

		if (convertView0 instanceof AFItem)
		{
			AFItem afItem = (AFItem<?>) convertView0;
			item = afItem;

			AFItem.ItemPosition itemPosition;

			// With six items and a separator at 2, position 1 is Last, 3 is First, 4 Middle and 5
			// Last. A row between separators at 2 and 4 is Alone, and the separator row itself is
			// classified by the same rules.
			if ((position == 0 || _separatorPositions.contains(position - 1)) && (position == getCount() - 1 || _separatorPositions.contains(position + 1)))
			{
				itemPosition = AFItem.ItemPosition.Alone;
			}
			else if (position == 0 || _separatorPositions.contains(position - 1))
			{
				itemPosition = AFItem.ItemPosition.First;
			}
			else if (position == getCount() - 1 || _separatorPositions.contains(position + 1))
			{
				itemPosition = AFItem.ItemPosition.Last;
			}
			else
			{
				itemPosition = AFItem.ItemPosition.Middle;
			}

			afItem.setItemPosition(itemPosition, position);
		}
		else if (convertView0 instanceof AFItemOptimized)
		{
			AFItemOptimized afItem = (AFItemOptimized<?>) convertView0;
			item = afItem;

			com.ralvavan.utils.adapter.AFItemOptimized.ItemPosition itemPosition;

			if ((position == 0 || _separatorPositions.contains(position - 1)) && (position == getCount() - 1 || _separatorPositions.contains(position + 1)))
			{
				itemPosition = com.ralvavan.utils.adapter.AFItemOptimized.ItemPosition.Alone;
			}
			else if (position == 0 || _separatorPositions.contains(position - 1))
			{
				itemPosition = com.ralvavan.utils.adapter.AFItemOptimized.ItemPosition.First;
			}
			else if (position == getCount() - 1 || _separatorPositions.contains(position + 1))
			{
				itemPosition = com.ralvavan.utils.adapter.AFItemOptimized.ItemPosition.Last;
			}
			else
			{
				itemPosition = com.ralvavan.utils.adapter.AFItemOptimized.ItemPosition.Middle;
			}

			afItem.setItemPosition(itemPosition, position);
		}
		else if (convertView0 instanceof AFIGenItem)
		{
			item = (AFIGenItem<?>) convertView0;
		}
		else
		{
			throw new ClassFormatError(convertView0.getClass().getName() + " is not supported in AFGenSeparatorAdapter.");
		}

		// There is no range check before get, so an out-of-range position throws
		// IndexOutOfBoundsException.
		item.updateModel(_dataItems.get(position));

		return convertView0;
	}
}
