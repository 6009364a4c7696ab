/*
 * Binds a list of models to list rows that are built by reflection from a view class, which needs
 * a public constructor taking a Context. getView reuses a recycled view only if it is one of the
 * supported item kinds, and otherwise builds a new one. It tells AFItem and AFItemOptimized rows
 * whether they are first, middle, last or alone, then passes the model at that position to the
 * view's updateModel. Item ids are simply the positions.
 */
package com.ralvavan.utils.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralvavan.utils.observer.AFIObserver;

import java.util.List;

public class AFGenAdapter<T> extends BaseAdapter
{

	protected Context _context;

	protected List<T> _dataItems;

	/**
	 * The view class instantiated for each new row; it must yield a supported item type, or
	 * getView throws.
	 */
	protected Class<?> _classItem;

	public AFGenAdapter(Context context, List<T> dataItems, Class<?> classItem)
	{
		super();
		this._context = context;
		this._dataItems = dataItems;
		this._classItem = classItem;
	}

	private boolean isHandled(View view)
	{
		return (view instanceof AFItem || view instanceof AFItemOptimized || view instanceof AFIGenItem);
	}

	@Override
	public int getCount()
	{
		return _dataItems.size();
	}

	@Override
	public Object getItem(int location)
	{
		return _dataItems.get(location);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View convertView0 = convertView;

		// A recycled view of an unsupported type is dropped, so a fresh row is built for it
		// instead of failing the type checks below.
		if (convertView0 != null && !isHandled(convertView0))
		{
			convertView0 = null;
		}

		if (convertView0 == null)
		{
			// If reflection fails this comes back null, which leads to the IllegalStateException
			// further down.
			convertView0 = initializeView(convertView0);
		}
		AFIObserver item;

		if (convertView0 instanceof AFItem)
		{
			AFItem afItem = (AFItem<?>) convertView0;
			item = afItem;
			AFItem.ItemPosition itemPosition;
			// Alone is tested first because with a single item position 0 is both first and last.
			// With three items, positions 0, 1 and 2 become First, Middle and Last.
			if (position == 0 && position == getCount() - 1)
			{
				itemPosition = AFItem.ItemPosition.Alone;
			}
			else if (position == 0)
			{
				itemPosition = AFItem.ItemPosition.First;
			}
			else if (position == getCount() - 1)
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
			if (position == 0 && position == getCount() - 1)
			{
				itemPosition = com.ralvavan.utils.adapter.AFItemOptimized.ItemPosition.Alone;
			}
			else if (position == 0)
			{
				itemPosition = com.ralvavan.utils.adapter.AFItemOptimized.ItemPosition.First;
			}
			else if (position == getCount() - 1)
			{
				itemPosition = com.ralvavan.utils.adapter.AFItemOptimized.ItemPosition.Last;
			}
			else
			{
				itemPosition = com.ralvavan.utils.adapter.AFItemOptimized.ItemPosition.Middle;
			}
			
			afItem.setItemPosition(itemPosition, position);

			// An out-of-range position returns the row after its place is set but before
			// updateModel, which would otherwise read past the end of the list.
			if (position <= -1 || position >= _dataItems.size())
			{
				return convertView0;
			}
		}
		else if (convertView0 instanceof AFIGenItem)
		{
			item = (AFIGenItem<?>) convertView0;
		}
		else
		{
			// A null view here means _classItem could not be built; any other view is an
			// unsupported type.
			if (convertView0 == null)
			{
				throw new IllegalStateException(_classItem + " could not be created in AFGenAdapter.");
			}
			throw new ClassFormatError(convertView0.getClass().getName() + " is not supported in AFGenAdapter.");
		}
		
		item.updateModel(_dataItems.get(position));
		
		return convertView0;
	}
	
	/**
	 * Create the view that will be returned in getView
	 * 
	 * @param convertView the convert view
	 * @return View a new item view, or convertView if the creation failed
	 */
	protected View initializeView(View convertView)
    {
        try
        {
            // Any reflective failure is caught and logged, and the passed view is returned, which
            // from getView is null. Failures include a missing public Context constructor, an
            // abstract class, a constructor that throws, or a result that is not a View.
            return (View) _classItem.getConstructor(Context.class).newInstance(_context);
        }
        catch (Exception e)
        {
            Log.e("AFGenAdapter", "Error when creating item : " + e);
            e.printStackTrace();
            return convertView;
        }
    }

}
