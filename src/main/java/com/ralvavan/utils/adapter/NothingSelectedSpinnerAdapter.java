package com.ralvavan.utils.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * Wraps a SpinnerAdapter and adds one extra entry at position 0, shown while nothing is selected.
 * Wrapped position p appears at p + EXTRA.
 */
public class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter
{
	protected static final int EXTRA = 1;

	protected SpinnerAdapter adapter;

	protected int nothingSelectedLayout;
	protected int nothingSelectedDropdownLayout;

	protected LayoutInflater layoutInflater;
	protected Context context;

	/**
	 * Use this constructor when you have a SpinnerAdapter. nothingSelectedLayout is inflated and used as Spinner layout and nothingSelectedDropdownLayout is inflated and used as
	 * the layout for the drop down view.
	 * 
	 * @param spinnerAdapter The wrappee Adapter.
	 * @param nothingSelectedLayout The Layout to use for Spinner label.
	 * @param nothingSelectedDropdownLayout The Layout to use for the drop down view.
	 * @param context the context this adapter is created from -> can be used to inflate the layouts.
	 */
	public NothingSelectedSpinnerAdapter(SpinnerAdapter spinnerAdapter, int nothingSelectedLayout, int nothingSelectedDropdownLayout, Context context)
	{
		this.adapter = spinnerAdapter;
		this.context = context;
		this.nothingSelectedLayout = nothingSelectedLayout;
		this.nothingSelectedDropdownLayout = nothingSelectedDropdownLayout;
		layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Use this constructor when you don't need a specific drop down layout for the nothing-selected entry. An empty View will be displayed in the drop down instead.
	 * 
	 * @param spinnerAdapter The wrappee Adapter.
	 * @param nothingSelectedLayout The Layout to use for Spinner label.
	 * @param context the context this adapter is created from -> can be used to inflate the layouts.
	 */
	public NothingSelectedSpinnerAdapter(SpinnerAdapter spinnerAdapter, int nothingSelectedLayout, Context context)
	{
		// -1 as the drop-down layout means none, so the drop down shows an empty View for the
		// extra entry.
		this(spinnerAdapter, nothingSelectedLayout, -1, context);
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// The placeholder at position 0 cannot be picked from the drop down.
		return position != 0;
	}

	@Override
	public int getCount()
	{
		return adapter.getCount() + EXTRA;
	}

	@Override
	public Object getItem(int position)
	{
		// Example: position 3 returns wrapped item 2, and position 0 returns null.
		return position == 0 ? null : adapter.getItem(position - EXTRA);
	}

	@Override
	public long getItemId(int position)
	{
		// The placeholder's id is 0 - EXTRA, which is -1.
		return position >= EXTRA ? adapter.getItemId(position - EXTRA) : position - EXTRA;
	}

	@Override
	public boolean hasStableIds()
	{
		return adapter.hasStableIds();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is never passed on, since with one view type a recycled view may be the
		// placeholder layout. Every call therefore builds a fresh view.
		return position == 0 ? getNothingSelectedView(parent) : adapter.getView(position - EXTRA, null, parent);
	}

	@Override
	public int getItemViewType(int position)
	{
		// A single view type is reported; views are never recycled, so this is consistent.
		return 0;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		if (position == 0)
		{
			// Without a drop-down layout, an empty View fills the placeholder row.
			return  (nothingSelectedDropdownLayout == -1) ? new View(context):  getNothingSelectedDropdownView(parent);
		}
		else
		{
			return adapter.getDropDownView(position - EXTRA, null, parent);
		}
	}

	@Override
	public boolean isEmpty()
	{
		// Emptiness follows the wrapped adapter, so the placeholder alone does not make the
		// spinner non-empty.
		return adapter.isEmpty();
	}

	/**
	 * Override this method if you want to display a different Layout.
	 * 
	 * @param parent the ViewParent
	 * @return The View displayed when nothing is selected
	 */
	protected View getNothingSelectedView(ViewGroup parent)
	{
		return layoutInflater.inflate(nothingSelectedLayout, parent, false);
	}

	/**
	 * Override this method if you want to display a different Layout.
	 * 
	 * @param parent the ViewParent
	 * @return The View displayed in the drop down when nothing is selected
	 */
	protected View getNothingSelectedDropdownView(ViewGroup parent)
	{
		return layoutInflater.inflate(nothingSelectedDropdownLayout, parent, false);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		// Observers are registered on the wrapped adapter, so its data changes reach the spinner
		// directly.
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		adapter.unregisterDataSetObserver(observer);
	}
}
