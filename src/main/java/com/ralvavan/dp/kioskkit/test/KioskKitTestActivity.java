/*
 * Manual test screen for the kiosk controller. onCreate registers this activity as a controller
 * listener, connects, and lays out three side-by-side lists backed by generic adapters. When the
 * controller reports that the issue list changed, launchTests copies the titles into the title
 * list and then runs a series of controller queries. The other listener callbacks only log which
 * event arrived.
 */
package com.ralvavan.dp.kioskkit.test;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class KioskKitTestActivity extends Activity implements KioskKitControllerListener
{
	private KioskKitController controller;
	
	private List<Title> _titles;
	
	private List<Issue> _issues;
	private AFGenAdapter<Issue> _issuesAdapter;
	
	private List<Product> _products;
	private AFGenAdapter<Product> _productsAdapter;
	
	private AFGenAdapter<Title> _titlesAdapter;
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		controller = KioskKitController.getInstance(this);
		
		// The listener is added before connect() so that callbacks raised by the connection can
		// already reach this activity.
		controller.addKioskKitControllerListener(this);
		controller.connect();
		
		// launchTests uses _titles and _titlesAdapter, which only exist after buildUI, so
		// onIssueListUpdated must not arrive before this call returns.
		buildUI();
	}
	
	/**
	 * Needs at least one title whose issue list and product list are both non-empty; otherwise a
	 * get(0) throws IndexOutOfBoundsException. The query results are discarded, apart from the
	 * chained product lookup.
	 */
	private void launchTests()
	{
		_titles.clear();
		_titles.addAll(controller.getTitles());
		_titlesAdapter.notifyDataSetChanged();
		
		List<Issue> issues = _titles.get(0).getIssues();
		
		controller.getProductsFromTitle(_titles.get(0).getId());
		
		controller.getIssue(issues.get(0).getId());
		
		controller.getIssues(-1, -1L);
		
		controller.getFirstDate();
		
		// The same name criterion is sent twice, changing only the availability filter, so both
		// ReadyForSale and SoldOut matches are requested.
		HashMap<String, Object> criterias = new HashMap<String, Object>();
		criterias.put("name", "guigui tome 1");
		controller.getIssues(2L, -1L, criterias, ConnectionGlobals.IssueAvailability.ReadyForSale);
		controller.getIssues(2L, -1L, criterias, ConnectionGlobals.IssueAvailability.SoldOut);
		
		// Bounds are milliseconds since the epoch, where new Date(0) is the epoch and new Date()
		// is now. The calls cover the epoch to a fixed instant, a fixed instant to now, and a span
		// between two fixed instants.
		controller.getIssuesBetweenDates(new Date(0), new Date(1330985084000L));
		controller.getIssuesBetweenDates(new Date(1331078624000L), new Date());
		controller.getIssuesBetweenDates(new Date(1330988400000L), new Date(1331078624000L));
		
		controller.getLastIssue();
		
		controller.numberOfPurchasedIssues();
		
		// Takes the first product of the first title, looks it up again by its id, then queries
		// products that share its type of issue.
		Product product = controller.getProductWithId(controller.getProductsFromTitle(_titles.get(0).getId()).get(0).getId());
		controller.getProductWithTypeOfIssue(product.getTypeOfIssue());
		
		Log.i("test", " stop");
	}
	
	/**
	 * Each adapter gets its backing list and the row view class it renders with; launchTests later
	 * refills _titles and calls notifyDataSetChanged to refresh the title column.
	 */
	protected void buildUI()
	{
		_issues = new ArrayList<Issue>();
		_issuesAdapter = new AFGenAdapter<Issue>(this, _issues, IssueItem.class);
		
		_products = new ArrayList<Product>();
		_productsAdapter = new AFGenAdapter<Product>(this, _products, ProductItem.class);
		
		_titles = new ArrayList<Title>();
		_titlesAdapter = new AFGenAdapter<Title>(this, _titles, TitleItem.class);
		
		ListView listIssue = new ListView(this);
		LinearLayout.LayoutParams paramsLv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Weight 1 on all three lists splits the horizontal row's spare width equally; they share
		// this one LayoutParams object, so editing paramsLv changes all of them.
		paramsLv.weight = 1;
		listIssue.setLayoutParams(paramsLv);
		
		listIssue.setFastScrollEnabled(true);
		listIssue.setCacheColorHint(0);
		listIssue.setSelector(android.R.color.transparent);
		listIssue.setLongClickable(true);
		listIssue.setAdapter(_issuesAdapter);
		
		ListView listProduct = new ListView(this);
		listProduct.setLayoutParams(paramsLv);
		
		listProduct.setFastScrollEnabled(true);
		listProduct.setCacheColorHint(0);
		listProduct.setSelector(android.R.color.transparent);
		listProduct.setLongClickable(true);
		listProduct.setAdapter(_productsAdapter);
		
		ListView listTitle = new ListView(this);
		listTitle.setLayoutParams(paramsLv);
		
		listTitle.setFastScrollEnabled(true);
		listTitle.setCacheColorHint(0);
		listTitle.setSelector(android.R.color.transparent);
		listTitle.setLongClickable(true);
		listTitle.setAdapter(_titlesAdapter);
		
		LinearLayout rootLayout = new LinearLayout(this);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		rootLayout.setOrientation(LinearLayout.HORIZONTAL);
		rootLayout.addView(listIssue);
		rootLayout.addView(listProduct);
		rootLayout.addView(listTitle);
		
		setContentView(rootLayout);
	}
	
	@Override
	public void onLoginCompleted(final KioskKitController controller)
	{
		Log.i("test", " onLoginSuccess");
	}
	
	@Override
	public void onLoginFailed(final KioskKitController controller, final ConnectionError error)
	{
		Log.w("test", " onLoginFailed");
	}
	
	@Override
	public void onIssueListUpdated(final KioskKitController controller)
	{
		Log.i("test", " onIssuesUpdated");
		launchTests();
	}
	
	@Override
	public void onError(final KioskKitController controller, final ConnectionError item)
	{
		Log.e("test", " onError");
	}
	
	@Override
	public void onIssueContentUpdated(final KioskKitController controler, final Issue issue)
	{
		Log.i("test", " onIssueProcessed");
	}
	
	@Override
	public void canRemoveDataForIssue(final List<Issue> issuesToRemove)
	{
	}
}
