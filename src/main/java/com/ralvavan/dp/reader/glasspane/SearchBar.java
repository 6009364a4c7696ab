/*
 * Provides in-reader text search: a SearchView hosted in the glasspane, backed by a SearchBarImpl
 * that queries the document's index and drives the ReaderView. A search(text) call resets the
 * gathered results, cancels pending work and runs the query on a background executor against a
 * LocalIndexDB or a ZaveIndex, also reporting to the SDK search service; finished results feed a
 * list adapter on the SearchView. Picking a result through processSearch moves the reader to its
 * location, highlights the text two seconds later and toggles the glasspane. SearchBarImpl
 * launches nothing until setSearchView has supplied a view.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.Executors;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.search.LocalIndexDB;
import com.ralvavan.dp.reader.engine.search.SearchItemView;
import com.ralvavan.dp.reader.engine.search.SearchResult;
import com.ralvavan.dp.reader.engine.search.ZaveIndex;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.Location;
import com.ralvavan.dp.reader.sdk.NavigatorService;
import com.ralvavan.dp.reader.sdk.ReaderManagerService;
import com.ralvavan.dp.reader.sdk.SearchService;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.os.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SearchBar extends Glasspane.GlasspaneBar implements SearchView.SearchViewListener{

	/**
	 * Set when the panel opens while the glasspane is GONE and the menu bar is not always visible;
	 * cleared whenever the panel closes.
	 */
	boolean _searchFromPage = false;
	/**
	 * Kept so onApplyTheme and cleanUp can reach the implementation buildImpl created.
	 */
	private SearchBarImpl _searchBarImpl;

	public interface SearchBarImplementation {
		public abstract void search(String searchedText);
		public abstract void processSearch(SearchResult sResult);
		public abstract void setSearchView(SearchView searchView);
	}

	public SearchBar(Glasspane glasspane) {
		super(glasspane, 4, 0);
	}

	private SearchView _searchView;

	@Override
	@NonNull
	public View getView() {
		return _searchView;
	}

	@NonNull
	@Override
	public View initView(@NonNull Context context, String layoutVariant, @NonNull AVEDocument document, List<Reader> readers, @NonNull final ReaderView readerView) {
		// Built once and only for searchable documents; otherwise _searchView stays null and null
		// is returned.
		if (_searchView == null && document.canSearch()) {
			_searchView = new SearchView(context, buildImpl(context, layoutVariant, document, readerView), this);

			_searchView.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 42,
					GlasspaneLayout.LayoutParams.Position.CONTENT));
			
			// Minimum content height is the full display height in pixels; minimum width comes
			// from the glasspane's sliding-panel minimum.
			final int defaultHeight = context.getResources().getDisplayMetrics().heightPixels;
			_searchView.setContentViewMinimumWidth(getGlasspane().getMinSlidingPanelSize());
			_searchView.setContentViewMinimumHeight(defaultHeight);
			
			_searchView.addStateChangedListener(new SlidingView.Listener() {
				@Override
				public void onSlidingViewStateChanged(boolean isOpened) {
					// Each open or close of the sliding panel is passed on as an extra-space
					// request carrying the new state.
					getGlasspane().dispatchExtraSpaceRequest(isOpened);
				}
			});

		}
		return _searchView;
	}

	private SearchBarImplementation buildImpl(@NonNull Context context, String layoutVariant, @NonNull AVEDocument document, final ReaderView readerView) {
		// The theme constructor uses the UI background color as the vibrant color and the accent
		// color as accent.
		_searchBarImpl = new SearchBarImpl(context, document, getGlasspane().getReaderTheme()) {

			@Override
			public void onGoToLocation(final ReaderLocation loc) {
				readerView.goToLocation(loc, true);
			}

			@Override
			public void onHighlight(final SearchResult sResult) {
				// If the result lies on the article and page already shown, highlighting runs at
				// once on the current layout container; otherwise it waits for the next page load.
				if (readerView.getCurrentArticleIndex() == sResult.getArticleIndex()
						&& readerView.getCurrentPageIndex() == sResult.getPageIndex()) {
					
					for(LayoutElement layoutElement : readerView.getCurrentLayoutContainer().getLayoutElements()){
						// Only PDF background and web view elements are highlighted; any other
						// layout element is skipped.
						if (layoutElement instanceof LEBackgroundPDF) {
							LEBackgroundPDF lebgPDF = ((LEBackgroundPDF) layoutElement);
							lebgPDF.highlightText(sResult.getSearchedText());
						}
						else if (layoutElement instanceof LEWebView) {
							LEWebView leWebView = ((LEWebView) layoutElement);
							leWebView.highlightText(sResult.getSearchedText());
						}
					}
				} else {

					readerView.addOnPageLoadListener(new ReaderView.OnPageLoadListener() {

						@Override
						public void currentPageLoaded(LayoutContainer layoutContainer, int articleIndex) {
							
							// Removing itself first makes the listener fire for one page load
							// only, the first after registration.
							readerView.removeOnCurrentPageLoadListener(this);
							
							for(LayoutElement layoutElement : layoutContainer.getLayoutElements()){
								if (layoutElement instanceof LEBackgroundPDF) {
									LEBackgroundPDF lebgPDF = ((LEBackgroundPDF) layoutElement);
									lebgPDF.highlightText(sResult.getSearchedText());
								} 
								else if (layoutElement instanceof LEWebView) {
									LEWebView leWebView = ((LEWebView) layoutElement);
									leWebView.highlightText(sResult.getSearchedText());
								} 
							}
						}
					});

				}

			}
			
			@Override
			public void processSearch(SearchResult sResult) {
				super.processSearch(sResult);
				// The base class navigates and schedules the highlight; the glasspane is then
				// toggled right away while the highlight still lands 2 seconds later.
				_associatedGlasspane.toggleVisibilityWithAnimation();
			}
		};
		
		return _searchBarImpl;
	}

	@Override
	public void isViewVisible(boolean isVisible) {
		if (isVisible) {
			// Opening the view asks the glasspane to hide feature 2 with animation; closing it
			// requests nothing.
			_associatedGlasspane.requestFeatureVisibility(2, !isVisible, true, null);
		}
		if (isVisible) {
			// Example: menu bar not always visible and glasspane GONE when the panel opens gives
			// _searchFromPage true.
			if(!getGlasspane().getMenuBarDescription().isAlwaysVisible() && (getGlasspane().getVisibility() == View.GONE)) {
				_searchFromPage = true;
			}
		} else {
			if(!getGlasspane().getMenuBarDescription().isAlwaysVisible() && _searchFromPage) {
				_searchFromPage = false;
			}
		}
	}

	@Override
	public void onFadeIn(boolean animate) {

	}

	@Override
	public void onFadeOut(boolean animate) {
		if (_searchView != null) _searchView.setState(false);

	}

	@Override
	public void setFeatureState(boolean isVisible, boolean animated, Object data) {
		super.setFeatureState(isVisible, animated, data);
		if (isVisible) {
			_searchView.show();
		} else {
			// Hiding through the feature state clears _searchFromPage just as isViewVisible(false)
			// does.
			_searchFromPage = false;
			_searchView.hide();
		}
	}

	@Override
	public void onApplyTheme(@NonNull UserInterfaceService.Theme theme) {
		_searchView.getContentView().setBackgroundColor(theme.getUIBackgroundColor());
		_searchView.setColors(theme.getUIBackgroundColor(), theme.getAccentColor(), theme.getTextPrimaryColor());
		// Result rows take the new colors when the adapter next binds them, since getView reads
		// the fields on each call.
		_searchBarImpl.setColors(theme.getTextPrimaryColor(), theme.getAccentColor());
	}

	@Override
	public void cleanUp() {
		// Databases are closed before the implementation is dropped, then the list's adapter is
		// detached.
		_searchBarImpl.release();
		_searchBarImpl = null;
		_searchView._listView.setAdapter(null);

	}

	@Override
	public boolean getBarState() {
		return _searchView.isShown();
	}

	/**
	 * Base implementation of a SearchBarImplementation backed by the document's search index.
	 */
	public abstract static class SearchBarImpl implements SearchBarImplementation{

		protected AVEDocument _doc;
		protected Context _context;
		protected SearchView _searchView;
		/**
		 * The query in flight; each launchTask cancels it before building a new one.
		 */
		protected Task<String, List<SearchResult>> _task;
		protected String _searchedText;
		protected AFGenAdapter<SearchResult> _adapter;
		protected ZaveIndex _db;
		protected LocalIndexDB _localDB;
		@ColorInt protected int _vibrantCol;
		@ColorInt protected int _accentCol;

		public SearchBarImpl(Context ctx, AVEDocument doc){
			this(ctx, doc, -1, -1);
		}

		public SearchBarImpl(Context ctx, AVEDocument doc, @ColorInt int vibrantCol, @ColorInt int accentCol){
			_doc = doc;
			_context = ctx;
			_vibrantCol = vibrantCol;
			_accentCol = accentCol;
			initializeDB();
		}

		public SearchBarImpl(Context ctx, AVEDocument doc, @NonNull UserInterfaceService.Theme theme){
			this(ctx, doc, theme.getUIBackgroundColor(), theme.getAccentColor());
		}

		private void initializeDB() {
			// Prefers the document's local index database, else opens a ZaveIndex for a searchable
			// document; the null checks keep calls from search() from reopening a database already
			// opened.
			if (_localDB == null && _doc.hasZaveSearchIndexDB()) {
				_localDB = new LocalIndexDB(_context, _doc);
				_localDB.openDatabase();
			} else if (_localDB == null && _db == null && _doc.canSearch()) {
				_db = new ZaveIndex(_context, _doc);
				_db.open();
			}

		}

		private Timer _timer;
		private TimerTask _searchTask;
		/**
		 * Results gathered since the last search(); null until the first batch arrives, which
		 * marks that the adapter still has to be attached to the list.
		 */
		private List<SearchResult> _searchResults;

		private void launchTask() {
			// Cancel the previous task
			if (_task != null) {
				_task.cancel();
			}

			_task = new Task<String, List<SearchResult>>(_searchedText) {

				@Override
				public List<SearchResult> doInBackground() {

					// Start search process
					List<SearchResult> result = new ArrayList<>();
					// With neither database open the result stays empty; ZaveIndex also receives
					// the gathered results, null right after search().
					if (_localDB != null) {
						result = _localDB.search(_searchedText);
					} else if (_db != null) {
						result = _db.search(_searchedText, _searchResults);
					}
					
					// Notify the SDK search engine with one placeholder result per match, at the current location
					AVEReaderContext context = (AVEReaderContext) _context;
					SearchService searchService = (SearchService) context.getReaderService(2);
					ReaderManagerService readerManagerService = (ReaderManagerService) context.getReaderService(1);
					NavigatorService navigatorService = (NavigatorService) context.getReaderService(0);
					
					SearchService.SearchEngine searchEngine = searchService.getSearchEngineForReader(readerManagerService.getCurrentReader().getID());
					
					// With no engine registered for the current reader, the SDK is not notified
					// but results are still returned.
					if(searchEngine != null){
						java.util.List<SearchService.SearchResult> sdkSearchResults = new ArrayList<>(result.size());

						for (int iii = 0; iii < result.size(); iii++) {
							sdkSearchResults.add(new FakeSearchResult(navigatorService.getCurrentLocation()));
						}

						searchService.dispatchSearchDone(searchEngine, _searchedText, sdkSearchResults);
					}


					return result;
				}

				@Override
				public void postExecute(List<SearchResult> sResults) {
					// A null list leaves the adapter and gathered results untouched.
					if (sResults == null) {
						return;
					}

					_adapter = new AFGenAdapter<SearchResult>(_context, sResults, SearchItemView.class) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							View view = super.getView(position, convertView, parent);
							((SearchItemView) view).setColors(_vibrantCol, _accentCol);

							return view;
						}
					};

					// Example: after search("cat") clears _searchResults, a first batch of 3
					// results attaches the new adapter, creates the list and adds those 3.
					if (_searchResults == null) {
						_searchView._listView.setAdapter(_adapter);

						_searchResults = new ArrayList<>();
					}

					_searchResults.addAll(sResults);
					_adapter.notifyDataSetChanged();

				}
			};

			// With empty text, onHighlight gets a blank SearchResult on the calling thread before
			// the task starts.
			if (TextUtils.isEmpty(_searchedText)) {
				onHighlight(new SearchResult());
			}

			_task.executeOnExecutor(Executors.getMultipleExecutor());

		}
		
		/**
		 * Event fired when a search result has been clicked.<br>
		 * This event is fired before highlighting the searching.
		 * @param location Location.
		 */
		public abstract void onGoToLocation(ReaderLocation location);

		/**
		 * Event fired when the searching text needs to be highlighted.<br>
		 * Be aware that this event is called on UI thread! Be sure to not use it for something too long !
		 * @param result  result.
		 */
		public abstract void onHighlight(SearchResult result);

		@Override
		public void search(String searchedText) {
			initializeDB();

			_searchedText = searchedText;
			// Clearing the gathered results makes the next finished batch install a fresh adapter
			// on the list.
			_searchResults = null;

			// Without a SearchView the text is only stored and nothing runs.
			if (_searchView != null){
				if (_task != null) _task.cancel();
				if (_searchTask != null) _searchTask.cancel();
				if (_timer != null) _timer.cancel();
				
				launchTask();
			}
		}

		@Override
		public void processSearch(final SearchResult result) {
			// A null result is ignored; the background step computes nothing and the work happens
			// in postExecute.
			if (result != null) {
				new Task<Object, List<RectF>>(null) {

					@Override
					public List<RectF> doInBackground() {
						return null;

					}

					@Override
					public void postExecute(List<RectF> rects) {
						onGoToLocation(result.getLocation());

						// Wait the render of the newly set layoutcontainer before highlighting.
						_searchView.postDelayed(new Runnable() {

							@Override
							public void run() {
								onHighlight(result);
							}
						}, 2000);
					}
				}.execute();
			}
		}

		class SearchTask extends TimerTask {

			@Override
			public void run() {
				if (_searchView.getStopSearchTimer()) {
					_timer.cancel();
				}

				_searchView.post(new Runnable() {

					@Override
					public void run() {
						launchTask();

					}
				});

			}

		}

		public void setColors(int vibrantCol, int accentCol) {
			// Rows bound after this call use the new colors; rows already bound keep theirs until
			// rebound.
			_vibrantCol = vibrantCol;
			_accentCol = accentCol;

		}

		@Override
		public void setSearchView(SearchView searchView) {
			_searchView = searchView;
		}

		public void release() {
			// Closes whichever database initializeDB opened; both fields keep their references.
			if (_localDB != null) {
				_localDB.closeDatabase();
			}
			if (_db != null) {
				_db.close();
			}
		}

		/**
		 * Holds just a location: the snippet is empty and title and thumbnail are null.
		 */
		class FakeSearchResult implements SearchService.SearchResult {
			
			Location _loc;

			FakeSearchResult(Location loc) {
				_loc = loc;
			}

			@NonNull
			@Override
			public Location getLocation() {
				return _loc;
			}

			@NonNull
			@Override
			public String getSnippet() {
				return "";
			}

			@Nullable
			@Override
			public String getTitle() {
				return null;
			}

			@Nullable
			@Override
			public File getThumbnail() {
				return null;
			}

		}
	}

}
