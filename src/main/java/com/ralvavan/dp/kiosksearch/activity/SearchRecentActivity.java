/*
 * Abstract search screen that lays a ListView of recent queries over the subclass's content and
 * puts a SearchView in the action bar, both wired to a SearchRecentPresenter. Typing asks the
 * presenter for a new list, which comes back through showRecentList. Submitting a query or tapping
 * a recent item saves it through the presenter, then calls the subclass's executeQuery. Subclasses
 * supply a layout containing a view with id search_touchzone, and a network broadcast receiver
 * that stays registered only while the screen is resumed.
 */
package com.ralvavan.dp.kiosksearch.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralvavan.dp.kioskkit.service.search.SearchRecentItem;
import com.ralvavan.dp.kiosksearch.controller.recent.SearchRecentActivityView;
import com.ralvavan.dp.kiosksearch.controller.recent.SearchRecentPresenter;
import com.ralvavan.dp.kiosksearch.controller.recent.SearchRecentPresenterImpl;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.broadcast.SKNetworkBroadcastReceiver;

import java.util.List;

/**
 * Base of the search screen: a search field in the action bar with the recent queries below it.
 * A submitted query is stored among the recent queries and handed to executeQuery.
 */
public abstract class SearchRecentActivity extends AppCompatActivity implements SearchRecentActivityView
{
    /**
     * Created in onCreate by the subclass, registered in onResume and unregistered in onPause, so
     * it only listens while the screen is in the foreground.
     */
    protected SKNetworkBroadcastReceiver _broadcastReceiver;

    /**
     * Built with this activity as its view, so its results come back through showRecentList.
     */
    private SearchRecentPresenter _presenter;
    private ListView _recentList;
    private ArrayAdapter<String> _recentAdapter;

    /**
     * Package-private and abstract, so only subclasses in this package can implement it.
     */
    abstract void executeQuery(String query);

    /**
     * Called first in onCreate; the layout it sets must hold search_touchzone, or findViewById
     * returns null and onCreate throws.
     */
    abstract void setContentView();

    /**
     * Called in onCreate after the layout is set; a null return would make onResume throw.
     */
    protected abstract SKNetworkBroadcastReceiver createBroadcastReceiver();

    public void animateCloseActivity()
    {
        // Only calls finish here; being public and non-final, it can be overridden by subclasses.
        finish();
    }

    protected void animateCloseRecentList()
    {
        // Hides the list; showRecentList shows it again once a non-empty list arrives.
        _recentList.setVisibility(View.GONE);
    }

    protected void onSearchOverlayClicked()
    {
        // A tap on the search_touchzone view hides the recent list.
        animateCloseRecentList();
    }

    private void submitQuery(String query)
    {
        // Saving comes before executeQuery, so the query is recorded even if the subclass's search
        // throws or leaves the screen.
        _presenter.saveRecentQuery(query);
        executeQuery(query);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before addContentView and findViewById below, which both depend
        // on the content view.
        setContentView();
        _broadcastReceiver = createBroadcastReceiver();
        _presenter = new SearchRecentPresenterImpl(this);

        // Holds plain strings: showRecentList copies each item's query text into it.
        _recentAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        _recentList = new ListView(this);
        _recentList.setAdapter(_recentAdapter);
        // The list lies over the screen's own views, so it takes the screen's background.
        TypedValue background = new TypedValue();
        // Passing true follows theme references down to the final color value stored in data.
        getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        _recentList.setBackgroundColor(background.data);
        _recentList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The items are query strings, so a tap submits the same text as typing it and
                // pressing search.
                submitQuery(_recentAdapter.getItem(position));
            }
        });
        // addContentView lays the list over the layout set earlier, full width and only as tall as
        // its items.
        addContentView(_recentList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        findViewById(R.id.search_touchzone).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSearchOverlayClicked();
            }
        });
        // Asks for the recent list with no text at start; the result arrives through
        // showRecentList.
        _presenter.createRecentList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Built in code rather than from a menu resource; setIconified(false) shows it expanded at
        // once.
        SearchView searchView = new SearchView(this);
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                submitQuery(query);
                // Returning true tells SearchView the submit was handled, so it takes no default
                // action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Each text change asks the presenter for the recent queries for the current text,
                // e.g. typing "ne" requests the list for "ne".
                _presenter.createRecentList(newText);
                return true;
            }
        });
        // SHOW_AS_ACTION_ALWAYS keeps the search field in the bar rather than the overflow menu.
        menu.add(android.R.string.search_go).setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        _broadcastReceiver.register();
    }

    @Override
    protected void onPause()
    {
        // Unregistered before super.onPause, mirroring onResume, which registers after
        // super.onResume.
        _broadcastReceiver.unregister();
        super.onPause();
    }

    @Override
    public void showRecentList(List<SearchRecentItem> recentItems)
    {
        // Cleared first so that each call replaces the shown items instead of appending to them.
        _recentAdapter.clear();
        for (SearchRecentItem item : recentItems)
        {
            _recentAdapter.add(item.getQuery());
        }
        // Zero items hide the list, while any non-empty list, e.g. three items, makes it visible.
        _recentList.setVisibility(recentItems.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
