package com.ralvavan.dp.kiosksearch.view.adapter.delegate.manager;

import android.support.annotation.NonNull;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.ralvavan.dp.kiosksearch.view.adapter.delegate.AdapterDelegate;

import java.util.List;

/**
 * The layout used by an item is determined by its viewType. In order to simplify the creation of viewHolder and binding adapters, this class gathers all the delegates
 * dedicated to each viewType and helps create and bind view holders depending on the item at a position in the list.
 *
 * @param <T> the item data class containing status of the UI elements it contains.
 */
public class AdapterDelegateManager<T>
{
	private SparseArrayCompat<AdapterDelegate<T>> _delegates;

	public AdapterDelegateManager()
	{
		_delegates = new SparseArrayCompat<>();
	}

	/**
	 * Add a delegate used to create and bind the viewHolder for its viewType.
	 *
	 * @param delegate the delegate providing the viewHolder.
	 * @return the instance on this {@link AdapterDelegateManager}
	 */
	public AdapterDelegateManager<T> addDelegate(@NonNull AdapterDelegate<T> delegate)
	{
		// A delegate with the same view type as an earlier one replaces it.
		_delegates.put(delegate.getViewType(), delegate);
		return this;
	}

	/**
	 * Used by {@link RecyclerView.Adapter#getItemViewType} to determine the viewHolder to use.
	 *
	 * @param items the list of items handled by the RecyclerView.Adapter
	 * @param i     the position of the item.
	 * @return the viewType to use to create the viewHolder.
	 */
	public int getItemViewType(@NonNull List<T> items, int i)
	{
		// SparseArrayCompat iterates in ascending view type, not insertion order. When several
		// delegates handle the same item, the lowest view type wins.
		for (int position = 0; position < _delegates.size(); position++)
		{
			if (_delegates.valueAt(position).handles(items, i))
			{
				return _delegates.keyAt(position);
			}
		}
		// Every position must be handled by some delegate, otherwise laying out the list fails
		// here.
		throw new NullPointerException("No AdapterDelegate matches position=" + i + " in items");
	}

	/**
	 * Used by {@link RecyclerView.Adapter#onBindViewHolder} to bind the viewHolder to an item.
	 *
	 * @param items      the list of items handled by the RecyclerView.Adapter
	 * @param viewHolder the ViewHolder to bind
	 * @param i          the position of the item in the list
	 */
	public void onBindViewHolder(List<T> items, RecyclerView.ViewHolder viewHolder, int i)
	{
		// The holder's view type must have a registered delegate. For an unknown type, get returns
		// null and this throws NullPointerException.
		_delegates.get(viewHolder.getItemViewType()).onBindViewHolder(items, viewHolder, i);
	}

	/**
	 * Used by {@link RecyclerView.Adapter#onCreateViewHolder} to create a viewHolder with correct layout.
	 *
	 * @param parent   the parent ViewGroup
	 * @param viewType the viewType of the {@link RecyclerView.ViewHolder} to create.
	 * @return a new instance on {@link RecyclerView.ViewHolder}
	 */
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// viewType must be one registered with addDelegate. Otherwise get returns null and this
		// throws.
		return _delegates.get(viewType).onCreateViewHolder(parent);
	}
}
