/*
 * Feeds a ViewPager with one IssuePagerCellView per FourIssuesItem page. Page views that the pager
 * destroys are pushed onto a stack and reused before any new one is built. The page list is held
 * by reference, so changes the caller makes to it appear after notifyDataSetChanged. Listeners
 * passed in are copied and handed to each page as it is instantiated.
 */
package com.ralvavan.dp.kioskwidgets.view.issuepager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

public class IssuePagerAdapter extends PagerAdapter {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = "PagerAdapter";

	protected Context _context;

	protected List<FourIssuesItem> _dataItems;

	protected IssuePagerViewAttributesSet _attributes;

	protected Stack<IssuePagerCellView> mRecycledViewList;

	protected CopyOnWriteArrayList<IssuePagerListener> _rootActionListeners;

	public IssuePagerAdapter(Context context, List<FourIssuesItem> dataItems, IssuePagerViewAttributesSet attributes) {
		_context = context;
		_dataItems = dataItems;
		_attributes = attributes;
		mRecycledViewList = new Stack<>();
	}

	/**
	 * Combined with POSITION_NONE from getItemPosition, the notify makes the pager rebuild its
	 * pages, so pages already shown also receive the new listeners.
	 */
	public void addRootActionListeners(List<IssuePagerListener> listeners) {
		if (_rootActionListeners == null)
			_rootActionListeners = new CopyOnWriteArrayList<IssuePagerListener>();
		_rootActionListeners.clear();
		_rootActionListeners.addAll(listeners);
		notifyDataSetChanged();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ViewPager pager = (ViewPager) container;
		IssuePagerCellView cellLayoutView = (IssuePagerCellView) object;

		// We add it to recycled list for later reuse
		mRecycledViewList.push(cellLayoutView);

		// Finally remove from container
		pager.removeView(cellLayoutView);
	}

	@Override
	public int getCount() {
		return _dataItems.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE marks every page as stale, so each notifyDataSetChanged destroys and
		// re-instantiates all pages. This is how new data and listeners reach page views.
		return PagerAdapter.POSITION_NONE;
	}

	protected IssuePagerCellView inflateOrRecycleView(Context context) {
		// A popped view still shows its previous page's issues; instantiateItem overwrites them
		// through updateModel.
		return mRecycledViewList.isEmpty() ? new IssuePagerCellView(_context, _attributes) : mRecycledViewList.pop();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		FourIssuesItem pageItem = _dataItems.get(position);
		IssuePagerCellView cellLayoutView = inflateOrRecycleView(_context);
		// The tag records the page position the view was created for.
		cellLayoutView.setTag(position);
		((ViewPager) container).addView(cellLayoutView);
		cellLayoutView.updateModel(pageItem);

		if (_rootActionListeners != null)
			cellLayoutView.addRootActionListener(_rootActionListeners);

		return cellLayoutView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
