/*
 * Shows a list of rows in which each row is a list of models drawn as one grid line by an
 * AFGridItem subclass built by reflection. getView builds a view only when none is recycled and
 * marks it first, middle, last or alone among the rows. It then gives the view the shared grid
 * click listener and passes it the row's model list. Any other view type raises ClassFormatError.
 */
package com.ralvavan.utils.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class AFGenGridAdapter<T> extends BaseAdapter
{
	private Context _context;

	/**
	 * The outer list holds the rows and each inner list holds the models of one row; getCount
	 * counts rows, not cells.
	 */
	private List<List<T>> _dataItems;

	private Class<?> _classItem;

	private AFGridItem.OnGridItemClickListener _onGridItemClickListener;

	public AFGenGridAdapter(Context context, List<List<T>> dataItems, Class<?> classItem, AFGridItem.OnGridItemClickListener onGridItemClickListener)
	{
		super();
		this._context = context;
		this._dataItems = dataItems;
		this._classItem = classItem;
		this._onGridItemClickListener = onGridItemClickListener;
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

		try
		{
			// A recycled view is reused as it is, with no type check first. A failed construction
			// is logged and rethrown.
			if (convertView0 == null)
			{
				convertView0 = (View) _classItem.getConstructor(Context.class).newInstance(_context);
			}
		}
		catch (Exception e)
		{
			Log.e("AFGenAdapter", "Error when creating item : " + e.getMessage());
			throw new RuntimeException("Error when creating item : " + _classItem.getName(), e);
		}

		if (convertView0 instanceof AFGridItem)
		{
			AFGridItem afItem = (AFGridItem<?>) convertView0;
			
			AFGridItem.ItemPosition itemPosition;
			// Places are counted over rows: with two rows the first is First and the second Last,
			// and a single row is Alone.
			if (position == 0 && position == getCount() - 1)
			{
				itemPosition = AFGridItem.ItemPosition.Alone;
			}
			else if (position == 0)
			{
				itemPosition = AFGridItem.ItemPosition.First;
			}
			else if (position == getCount() - 1)
			{
				itemPosition = AFGridItem.ItemPosition.Last;
			}
			else
			{
				itemPosition = AFGridItem.ItemPosition.Middle;
			}
			
			afItem.setItemPosition(itemPosition, position);
			afItem.setOnGridItemClickListener(_onGridItemClickListener);
			// The raw List cast lets a row of T reach an item whose element type is unknown at
			// compile time.
			afItem.updateModel((List) _dataItems.get(position));
		}
		else
		{
			throw new ClassFormatError(convertView0.getClass().getName() + " is not supported in AFGenGridAdapter.");
		}

		return convertView0;
	}

}
