/*
 * Passes the indexing status codes and bundles from the search service to the search UI. Each
 * result goes to the old bar manager's search bar and to the glasspane search view, whichever of
 * them was given.
 */
package com.ralvavan.dp.reader.services.search.receiver;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.ralvavan.dp.reader.ReaderBarManager;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.glasspane.SearchBar;
import com.ralvavan.dp.reader.glasspane.SearchView;

/**
 * Result receiver send by search service
 */
@SuppressLint("ParcelCreator")
public class SearchResultReceiver extends ResultReceiver {

	private ReaderBarManager _oldBarManager;
	private Glasspane _newBarManager;
	
	public SearchResultReceiver(Handler handler, ReaderBarManager a_barManager, Glasspane a_barManager_new) {
		super(handler);
		_oldBarManager = a_barManager;
		_newBarManager = a_barManager_new;
	}
	
	/**
	 * Either manager may be null. Each non-null manager gets the same code and bundle, so the two
	 * UIs stay in step.
	 */
	private void sendResultToSearchView(int resultCode, Bundle resultData) {
		if (_oldBarManager != null)
			_oldBarManager.getSearchBarOld().alertIndexationInProgress(resultCode, resultData);
		
		if (_newBarManager != null) {
			// The bar found under feature ID 4 is cast to SearchBar, and its view to SearchView,
			// before the result is passed on.
			Glasspane.GlasspaneBar barByFeatureID = _newBarManager.getBarByFeatureID(4);
			if (barByFeatureID != null) {
				((SearchView) ((SearchBar) barByFeatureID).getView()).alertIndexationInProgress(resultCode, resultData);
			}
		}
	}
	@Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
		// ResultReceiver runs this on the Handler given to the constructor, so the UI calls happen
		// on that handler's thread.
		sendResultToSearchView(resultCode, resultData);
    }
}
