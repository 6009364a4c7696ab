/*
 * Supplies the featured-item pager with cell views and pads the item list for endless scrolling.
 * With more than one item the list becomes [last, items..., first], so items A, B, C give the five
 * pages C, A, B, C, A. Each view is built by media type and tagged from its item id and position.
 * destroyItem leaves the view in the container, so instantiateItem reuses it by tag instead of
 * rebuilding it. Duplicated edge pages skip loading video and web content, and clearing tells each
 * tagged view it is being removed before the container is emptied.
 */
package com.ralvavan.dp.kioskwidgets.view.featureditem.pager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.view.cellview.GenericCellView;
import com.ralvavan.dp.kioskwidgets.view.cellview.listener.CellViewStateListener;
import com.ralvavan.dp.kioskwidgets.view.featureditem.cellview.FeaturedItemImageCellView;
import com.ralvavan.dp.kioskwidgets.view.featureditem.cellview.FeaturedItemVideoCellView;
import com.ralvavan.dp.kioskwidgets.view.featureditem.cellview.FeaturedItemWebCellView;
import com.ralvavan.dp.kioskwidgets.view.featureditem.listener.FeaturedItemCellViewStateListener;

import java.util.ArrayList;
import java.util.List;

public class FeaturedItemPagerAdapter extends PagerAdapter
{
	protected Context					_context;
	/**
	 * Padded list after loadData; getCount reports its size including the two edge copies.
	 */
	private List<CellViewItem>			_dataItems;
	/**
	 * Container captured on the first instantiateItem call and released by clearDataInternal.
	 */
	private ViewGroup					_collection;
	private Drawable					_defaultImageDrawable;

	private CellViewStateListener		_cellViewStateListener;

	public FeaturedItemPagerAdapter(Context context)
	{
		this(context, null);
	}

	public FeaturedItemPagerAdapter(Context context, Drawable defaultImageDrawable)
	{
		this(context, defaultImageDrawable, null);
	}

	public FeaturedItemPagerAdapter(Context context, Drawable defaultImageDrawable, CellViewStateListener cellViewStateListener)
	{
		// init must run first, because it creates the list that loadData appends to.
		init(context);

		_defaultImageDrawable = defaultImageDrawable;
		_cellViewStateListener = cellViewStateListener;
	}

	public void clearData()
	{
		clearDataInternal();
		notifyDataSetChanged();
	}

	private void clearDataInternal()
	{
		if (_collection != null)
		{
			if (_dataItems != null)
			{
				// Views are looked up by tag, so only pages present in the container are notified,
				// pre-removal before post-removal.
				for (int i = 0; i < getCount(); i++)
				{
					View itemView = _collection.findViewWithTag(getTag(i));

					if (itemView != null)
					{
						((FeaturedItemCellViewStateListener) itemView).cellViewPreRemovedFromContainer();
						((FeaturedItemCellViewStateListener) itemView).cellViewPostRemovedFromContainer();
					}
				}
			}

			_collection.removeAllViews();
			// Nulling the container lets the next instantiateItem capture it again.
			_collection = null;
		}

		if (_dataItems != null)
			_dataItems.clear();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// The view is not removed from the container here; it stays for reuse by tag and is only
		// told it has left the screen.
		if (object != null)
			((FeaturedItemCellViewStateListener) object).cellViewOutOfScreen();
	}

	@Override
	public int getCount()
	{
		return _dataItems != null ? _dataItems.size() : 0;
	}

	public CellViewItem getItem(int index)
	{
		return index < getCount() ? _dataItems.get(index) : null;
	}

	@Override
	public int getItemPosition(Object object)
	{
		// POSITION_NONE makes the pager drop and re-instantiate every page on
		// notifyDataSetChanged, so reloaded data does not show old views.
		return PagerAdapter.POSITION_NONE;
	}

	public Object getTag(int index)
	{
		// The index must be below getCount, since getItem returns null otherwise. The index takes
		// part in the tag so an edge copy can be told apart from the real page sharing its item.
		return getItem(index).getId() + index;
	}

	private GenericCellView buildView(CellViewItem item)
	{
		GenericCellView view = null;

		// Video and web items get their own cell types, while none and parallax share the image
		// cell. Any other type only prints a stack trace and yields null, and instantiateItem then
		// adds nothing and returns null.
		if (FeaturedItemInfo.FeaturedItemMediaType.video == item.getMediaType())
		{
			view = new FeaturedItemVideoCellView(_context, _defaultImageDrawable, _cellViewStateListener);
			((FeaturedItemVideoCellView) view).setPausedByUser(false);
		}
		else if (FeaturedItemInfo.FeaturedItemMediaType.web == item.getMediaType())
		{
			view = new FeaturedItemWebCellView(_context, _defaultImageDrawable, _cellViewStateListener);
		}
		else if (FeaturedItemInfo.FeaturedItemMediaType.none == item.getMediaType() || FeaturedItemInfo.FeaturedItemMediaType.parallax == item.getMediaType())
		{
			view = new FeaturedItemImageCellView(_context, _defaultImageDrawable, _cellViewStateListener);
		}
        else
        {
            try
            {
                throw new RuntimeException("Featured Item type unknown " + item.getMediaType());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

		return view;
	}

	private void init(Context context)
	{
		_context = context;
		_dataItems = new ArrayList<CellViewItem>();

	}

	private boolean isDuplicateFirstElementInMultiItems(int position)
	{
		return (position == getCount() - 1);
	}

	private boolean isDuplicateLastElementInMultiItems(int position)
	{
		return (position == 0);
	}

	private boolean isFirstElementInMultiItems(int position)
	{
		return (isDuplicateFirstElementInMultiItems(position) || isNaturalFirstElementInMultiItems(position));
	}

	private boolean isLastElementInMultiItems(int position)
	{
		return (isDuplicateLastElementInMultiItems(position) || isNaturalLastElementInMultiItems(position));
	}

	private boolean isNaturalFirstElementInMultiItems(int position)
	{
		return (position == 1);
	}

	private boolean isNaturalLastElementInMultiItems(int position)
	{
		return (position == getCount() - 2);
	}

	/**
	 * Add the first data item at the last index and add the last data item at
	 * first index</br> -> [Last, Item0, Item1, ..., First]
	 */
	private void loadDataForCircularPurpose()
	{
		// Add the first data at the last position
		_dataItems.add(_dataItems.get(0));

		// Add the last data at the first position
		_dataItems.add(0, _dataItems.get(getCount() - 2));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		if (_collection == null)
			_collection = container;

		CellViewItem item = _dataItems.get(position);
		GenericCellView itemView = null;

		// Looks for a view already in the container whose tag matches this position, since
		// destroyItem leaves views in place.
		for (int i = 0; i < container.getChildCount(); i++)
		{
			GenericCellView view = (GenericCellView) container.getChildAt(i);
			if (view.getTag().equals(getTag(position)))
			{
				itemView = view;
			}
		}

		if (itemView == null)
		{
			itemView = buildView(item);
			if (itemView != null)
				container.addView(itemView);
		}
		if (itemView != null)
		{
			itemView.setTag(getTag(position));
			// A lone item always loads; otherwise canLoadItem decides, which keeps the edge copies
			// of video and web items unloaded.
			if (_dataItems.size() == 1 || canLoadItem(item, position))
			{
				itemView.cellViewUpdated(item);
			}
		}

		return itemView;
	}

	public boolean canLoadItem(CellViewItem item, int position)
	{
		boolean canLoad = (!FeaturedItemInfo.FeaturedItemMediaType.video.equals(item.getMediaType()) && !FeaturedItemInfo.FeaturedItemMediaType.web.equals(item.getMediaType()));
		// With five pages, a video or web item at position 0 or 4 is not loaded, while an image at
		// those positions is.
		return canLoad || (!isDuplicateFirstElementInMultiItems(position) && !isDuplicateLastElementInMultiItems(position));

	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}

	public void loadData(List<CellViewItem> data)
	{
		clearDataInternal();

		// Appended to the emptied list, then padded only when it holds more than one item; a
		// single item stays unpadded at position 0.
		_dataItems.addAll(data);

		if (getCount() > 1)
		{
			loadDataForCircularPurpose();
		}

		notifyDataSetChanged();
	}

	@Override
	public Parcelable saveState()
	{
		return super.saveState();
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		super.setPrimaryItem(container, position, object);

		// When the primary page is the real first (position 1) or the real last (count - 2), the
		// view tagged for the page one step inward is preloaded. With five pages, both position 1
		// and position 3 preload the view at position 2.
		if (getCount() > 1)
		{
			if (isNaturalLastElementInMultiItems(position) || isNaturalFirstElementInMultiItems(position))
			{
				for (int i = 0; i < container.getChildCount(); i++)
				{
					GenericCellView view = (GenericCellView) container.getChildAt(i);
					if (isNaturalLastElementInMultiItems(position) && view.getTag().equals(getTag(position - 1)))
					{
						((FeaturedItemCellViewStateListener) view).preloadCellView();
					}
					if (isNaturalFirstElementInMultiItems(position) && view.getTag().equals(getTag(position + 1)))
					{
						((FeaturedItemCellViewStateListener) view).preloadCellView();
					}
				}
			}
		}
	}
}
