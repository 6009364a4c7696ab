/*
 * Base activity with a collapsing app bar layout. onCreate inflates the base layout, looks up the
 * content container, app bar and coordinator by id, installs the toolbar as the support action bar
 * with an Up button and theme tints, and then expands the app bar. Subclasses add their content to
 * getContainer.
 */
package com.ralvavan.storekit.activity;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;

import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.framework.utils.graphics.drawable.DrawableUtils;
import com.ralvavan.kiosk.R;

public abstract class StoreKitCollapsableActivity extends StoreKitGenericActivity {

	protected CoordinatorLayout _coordinatorLayout;

	protected AppBarLayout _appBarLayout;

	protected FrameLayout _container;

	public void expandToolbar() {
		if (_appBarLayout != null) {
			_appBarLayout.setExpanded(true, true);
		}
	}

	public FrameLayout getContainer() {
		return _container;
	}

	/**
	 * An overriding layout must keep the same view ids, or the fields set in onCreate stay null.
	 * expandToolbar tolerates a null app bar.
	 */
	protected void initContentView() {
		setContentView(R.layout.activity_storekit_base);
	}

	protected void initToolbar() {
		Toolbar toolbar = (Toolbar)findViewById(R.id.storekit_detail_toolbar);
		setSupportActionBar(toolbar);

		// Show the Up button in the action bar.
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// This runs after super.onCreate, because getKioskTheme is only set in
		// StoreKitGenericActivity.onCreate.
		setToolbarTheme(toolbar);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initContentView();

		_container = (FrameLayout)findViewById(R.id.storekit_activity_content_view);
		_appBarLayout = (AppBarLayout)findViewById(R.id.storekit_detail_appBarLayout);
		_coordinatorLayout = (CoordinatorLayout)findViewById(R.id.coordinator_layout);

		initToolbar();
		// Animated expansion, so the activity opens with the toolbar fully shown.
		expandToolbar();
	}

	protected void setToolbarTheme(Toolbar toolbar) {
		if (toolbar != null) {

			toolbar.setTitleTextColor(getKioskTheme().getPrimaryOppositeColor());
			// The subtitle uses the same contrast color as the title with its luminosity scaled by
			// 0.6, so it reads as secondary text.
			toolbar.setSubtitleTextColor(AQColorUtils.scaleLuminosity(getKioskTheme().getPrimaryOppositeColor(), 0.6f));

			toolbar.setNavigationIcon(DrawableUtils.changeTint(toolbar.getNavigationIcon(),
				getKioskTheme().getPrimaryOppositeColor()));
			toolbar.setOverflowIcon(DrawableUtils.changeTint(toolbar.getOverflowIcon(),
				getKioskTheme().getPrimaryOppositeColor()));
		}
	}
}
