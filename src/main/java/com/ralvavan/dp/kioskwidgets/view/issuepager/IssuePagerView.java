/*
 * Compound view holding a ViewPager and a dot page indicator that shows a flat list of issues four
 * per page. updateModel splits the list into FourIssuesItem pages, or one empty page for null or
 * empty input. It writes them into _issues, the same list object the adapter reads, and notifies
 * the adapter. The indicator shows only when there is more than one page and follows
 * onPageSelected. Listeners are kept here without duplicates, and the whole list is sent to the
 * adapter again on each add or remove.
 */
package com.ralvavan.dp.kioskwidgets.view.issuepager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.kiosk.R;
import com.ralvavan.utils.widgets.pagedview.PageIndicator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IssuePagerView extends LinearLayout implements ViewPager.OnPageChangeListener {

	/**
	 * Data source used for populating the <code>IssuePagerView</code>
	 */
	protected List<FourIssuesItem> _issues;

	/**
	 * Customization attributes set
	 */
	protected IssuePagerViewAttributesSet _attributes;

	/** Transient data storage between the adapter and the {@link ViewPager} */
	private IssuePagerAdapter _issuesAdapter;

	/** The {@link ViewPager} */
	private ViewPager _pager;

	/** The {@link PageIndicator} */
	private PageIndicator _pagerIndicator;

	private CopyOnWriteArrayList<IssuePagerListener> _rootActionListeners;

	/**
	 * Creates the <code>IssuePagerView</code> instance
	 * 
	 * @param context
	 *            The {@link Context}
	 */
	public IssuePagerView(Context context) {
		// Null attrs and style 0 leave every attribute at the defaults set by
		// IssuePagerViewAttributesSet.
		this(context, null, 0);
	}

	public IssuePagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs, 0);
	}

	/**
	 * Creates the <code>IssuePagerView</code> instance
	 * 
	 * @param context
	 *            The {@link Context}
	 * @param attrs
	 *            The XML attributes' {@link AttributeSet}
	 * @param defStyle
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public IssuePagerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initialize(context, attrs, defStyle);
	}

	/**
	 * Sets the layout, instantiates all base components
	 */
	private void buildUI() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.issue_pager, this);

		_pager = (ViewPager) findViewById(R.id.issue_pager_viewpager);
		_pagerIndicator = (PageIndicator) findViewById(R.id.issue_pager_pageindicator);
		_pager.setOnPageChangeListener(this);
		_pager.setCurrentItem(0);
		_pager.setAdapter(_issuesAdapter);
		// Uses the same dp constant as the spacers between cells, so pages are spaced like the
		// cells inside a page.
		_pager.setPageMargin(Pixels.convertDipsToPixels(IssuePagerCellView.MARGIN_BETWEEN_CELLS_IN_DP));

		_pagerIndicator.setDotDrawable(_attributes.getPagerIndicatorDrawable());
		// Stays hidden until updateCells finds more than one page.
		_pagerIndicator.setVisibility(View.INVISIBLE);
		
		// Starts with a single empty page, so four empty cells show before any data arrives.
		updateCells(createEmptyIssuesItemList());
	}

	private List<FourIssuesItem> createEmptyIssuesItemList() {

		List<FourIssuesItem> emptyItemList = new ArrayList<FourIssuesItem>();

		List<IssueKiosk> emptyList = new ArrayList<IssueKiosk>();
		
		emptyItemList.add(new FourIssuesItem(emptyList));

		return emptyItemList;
	}

	/**
	 * Groups issues in order: 10 issues give pages of 4, 4 and 2. An empty input gives no pages,
	 * which updateModel avoids by using createEmptyIssuesItemList instead.
	 */
	private List<FourIssuesItem> createFourIssuesItemList(List<IssueKiosk> issues) {
		List<FourIssuesItem> pageItems = new ArrayList<FourIssuesItem>();
		Iterator<IssueKiosk> iterator = issues.iterator();

		while (iterator.hasNext()) {
			List<IssueKiosk> currentIssues = new ArrayList<IssueKiosk>();

			// The hasNext check ends the last page early instead of calling next past the end.
			for (int i = 0; i < 4; i++) {
				if (iterator.hasNext()) {
					IssueKiosk item = iterator.next();
					currentIssues.add(item);
				}
			}

			FourIssuesItem currentItem = new FourIssuesItem(currentIssues);

			pageItems.add(currentItem);
		}

		return pageItems;
	}

	/**
	 * Builds pages at pagePos 0, 4, 8 and 12 with four issues each, cycling through the list by
	 * modulo; with 3 issues, page 0 holds indices 0, 1, 2, 0.
	 */
	private List<FourIssuesItem> createMockupList(List<IssueKiosk> issues) {
		List<FourIssuesItem> pageItems = new ArrayList<FourIssuesItem>();

		for (int pagePos = 0; pagePos < 15; pagePos += 4) {
			List<IssueKiosk> currentIssues = new ArrayList<IssueKiosk>();

			for (int i = 0; i < 4; i++) {
				IssueKiosk item = issues.get((pagePos + i) % issues.size());
				currentIssues.add(item);
			}

			FourIssuesItem currentItem = new FourIssuesItem(currentIssues);
			pageItems.add(currentItem);
		}
		return pageItems;
	}

	private void initialize(Context context, AttributeSet attrs, int defStyle) {
		_attributes = new IssuePagerViewAttributesSet(context);

		// The TypedArray is recycled on both branches below.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.issue_pager, defStyle, 0);

		// Without XML attributes the defaults remain: black colors, hidden date, name and title,
		// and the bundled indicator and cover drawables.
		if (attrs != null) {
			try {
				_attributes.setNameColor(a.getColor(R.styleable.issue_pager_issue_name_color, Color.BLACK));
				_attributes.setTitleColor(a.getColor(R.styleable.issue_pager_issue_title_color, Color.BLACK));
				_attributes.setDateColor(a.getColor(R.styleable.issue_pager_issue_date_color, Color.BLACK));
				// Each XML value falls back to black or false when it is absent from the layout.
				_attributes.setIsDateVisible(a.getBoolean(R.styleable.issue_pager_display_issue_date, false));
				_attributes.setIsNameVisible(a.getBoolean(R.styleable.issue_pager_display_issue_name, false));
				_attributes.setIsTitleVisible(a.getBoolean(R.styleable.issue_pager_display_issue_title, false));
				_attributes.setDefaultCoverDrawable(a.getDrawable(R.styleable.issue_pager_default_image_resource));
				_attributes.setPagerIndicatorDrawable(a.getDrawable(R.styleable.issue_pager_pager_indicator_resource));
			} finally {
				a.recycle();
			}
		} else {
			a.recycle();
		}

		_rootActionListeners = new CopyOnWriteArrayList<IssuePagerListener>();
		_issues = new ArrayList<FourIssuesItem>();
		// Must come after _issues exists, because the adapter stores that reference, and before
		// buildUI, which sets the adapter on the pager.
		_issuesAdapter = instantiateIssuesAdapter();

		buildUI();
	}

	private void updateCells(List<FourIssuesItem> cellItems) {
		_issues.clear();
		_issues.addAll(cellItems);

		// Example: 10 issues make 3 pages, so 3 dots are shown, with the current pager item
		// active. A single page, including the empty one, hides the indicator.
		if (_issues.size() > 1) {
			_pagerIndicator.setVisibility(View.VISIBLE);
			_pagerIndicator.setDotCount(_issues.size());
			_pagerIndicator.setActiveDot(_pager.getCurrentItem());
		} else {
			_pagerIndicator.setVisibility(View.INVISIBLE);
		}
		
		// Because the adapter returns POSITION_NONE, this rebuilds every page from the new _issues
		// contents.
		_issuesAdapter.notifyDataSetChanged();
	}

	/**
	 * A listener already present is ignored. Otherwise the full list is pushed to the adapter,
	 * which rebuilds its pages.
	 */
	public void addRootActionListener(IssuePagerListener listener) {
		if (!_rootActionListeners.contains(listener)) {
			_rootActionListeners.add(listener);
			_issuesAdapter.addRootActionListeners(_rootActionListeners);
		}
	}

	protected IssuePagerAdapter instantiateIssuesAdapter() {
		return new IssuePagerAdapter(getContext(), _issues, _attributes);
	}

	/**
	 * Only re-renders the current pages; new issues must go through updateModel so they are
	 * regrouped.
	 */
	public void notifyDataSetChanged() {
		_issuesAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onPageScrollStateChanged(int position) {}

	@Override
	public void onPageScrolled(int position, float offset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		// Keeps the active dot in step with the page the user swiped to.
		_pagerIndicator.setActiveDot(position);
	}

	/**
	 * Does nothing for an unknown listener; otherwise the reduced list is pushed to the adapter,
	 * as in addRootActionListener.
	 */
	public void removeRootActionListener(IssuePagerListener listener) {
		if (_rootActionListeners.contains(listener)) {
			_rootActionListeners.remove(listener);
			_issuesAdapter.addRootActionListeners(_rootActionListeners);
		}
	}

	/**
	 * Updates the whole model
	 * 
	 * @param issues
	 *            List of {@link IssueKiosk} to be registered in the {@link IssuePagerView}
	 */
	public void updateModel(List<IssueKiosk> issues) {
		// Null and an empty list both yield one empty page, so the pager always has at least one
		// page.
		updateCells((issues == null || issues.isEmpty() ? createEmptyIssuesItemList() : createFourIssuesItemList(issues)));
	}

}
