package com.ralvavan.dp.reader.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.search.LocalIndexDB;
import com.ralvavan.dp.reader.engine.search.ZaveIndex;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.widget.ReaderSearchResultReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of the {@link SearchService} to be used with the reader SDK.
 * Switch between index engines (new ZaveIndex or old local index with LocalIndexDB) and wrap search results in one unique base class.
 */
public class SearchServiceImpl implements SearchService {

    protected ReaderActivity _container;
    protected ReaderView _engine;
    protected AVEDocument _doc;
    protected Map<String, SearchEngineImpl> _engines;
    protected List<SearchListener> _globalSearchListeners;

    /**
     * The document is read once here, from the reader view if there is one and otherwise from the
     * activity. Every engine and result built later uses this same document, because _doc is never
     * reassigned.
     */
    SearchServiceImpl(ReaderActivity reader) {
        _engines = new HashMap<>();
        _globalSearchListeners = new ArrayList<>();
        _container = reader;
        _engine = _container.getReaderView();
        _doc = _engine != null ? _engine.getAveDocument() : _container.getAveDocument();
    }

    @Override
    public void addGlobalSearchListener(@NonNull SearchService.SearchListener searchListener) {
        _globalSearchListeners.add(searchListener);
    }

    @Override
    public void dispatchSearchDone(@NonNull SearchEngine engine, @NonNull String query, @Nullable List<SearchResult> list) {
        // Listeners run in registration order on the caller's thread, which is the UI thread when
        // called from notifySearchListener. Adding or removing a listener from inside onSearchDone
        // changes the ArrayList during iteration and throws ConcurrentModificationException.
        for (SearchListener listener : _globalSearchListeners) {
            listener.onSearchDone(engine, query, list);
        }
    }

    @Nullable
    @Override
    public SearchEngine getSearchEngineForReader(@NonNull String readerId) {
        // Engines are cached per reader id. Repeated calls return the same instance until
        // onReaderContextFinish clears the map.
        if (_engines.get(readerId) != null) {
            return _engines.get(readerId);
        }

        // Find the associated reader given its ID and create a new engine only when its type is not 2.
        for (Reader reader : _container.getReaders()) {
            // A reader whose mapped type is 2 never gets an engine. Such readers and unknown ids
            // return null and are not cached, so each later call scans all readers again.
            if (reader.getId().equals(readerId) && ReaderUtils.getReaderType(reader.getType()) != 2) {
                SearchEngineImpl engine = new SearchEngineImpl();
                _engines.put(readerId, engine);
                return engine;
            }
        }
        return null;
    }

    @Override
    public void onReaderContextFinish() {
        // Each engine detaches its progress dispatcher from the shared receiver and closes its
        // index before the map is dropped. Otherwise the receiver keeps forwarding progress to
        // listeners of discarded engines.
        for (SearchEngineImpl engine : _engines.values()) engine.cleanUp();
        _engines.clear();
    }

    @Override
    public void removeGlobalSearchListener(@NonNull SearchService.SearchListener searchListener) {
        _globalSearchListeners.remove(searchListener);
    }

    /**
     * Base search result object wrapped for one structure fits all.
     *
     */
    class SearchResultImpl implements SearchResult {
        com.ralvavan.dp.reader.engine.search.SearchResult _target;
        Location _loc;

        SearchResultImpl(com.ralvavan.dp.reader.engine.search.SearchResult searchResult) {
            _target = searchResult;
            // The location is converted once here. getTitle instead resolves the page from the raw
            // location held by _target.
            _loc = LocationUtils.fromReaderLocation(searchResult.getLocation());
        }

        @NonNull
        @Override
        public Location getLocation() {
            return _loc;
        }

        @NonNull
        @Override
        public String getSnippet() {
            return _target.getSnippet();
        }

        @Nullable
        @Override
        public File getThumbnail() {
            // There is no thumbnail when the preview path is null or empty.
            if (TextUtils.isEmpty(_target.getPreviewPath())) {
                return null;
            }
            return new File(_target.getPreviewPath());
        }

        @Nullable
        @Override
        public String getTitle() {
            // The title is looked up on every call, and it is null when no page matches the
            // location.
            Page pageTitle = _doc.getPageForLocation(_container, _target.getLocation());
            if (pageTitle != null) {
                return pageTitle.getName();
            } else {
                return null;
            }
        }
    }

    /**
     * Internal class used as a base reader search engine to switch between search engine type without
     * re-implementing all the features (indexation states, progress listening etc...)
     */
    class SearchEngineImpl implements SearchEngine {

        protected ReaderSearchResultReceiver _receiver;
        protected List<IndexationListener> _indexListeners;
        protected IndexationListener _progressDispatcher;
        protected ZaveIndex _index;
        protected LocalIndexDB _local;

        SearchEngineImpl() {
            _indexListeners = new ArrayList<>();
            // This forwards progress from the shared receiver to this engine's own listeners,
            // using the same loop as dispatchIndexationProgress.
            _progressDispatcher = new IndexationListener() {
                @Override
                public void onIndexationProgress(float progress) {
                    for (IndexationListener indexationListener : _indexListeners) {
                        indexationListener.onIndexationProgress(progress);
                    }
                }
            };
            // The receiver may be null. In that case listeners only see progress passed through
            // dispatchIndexationProgress.
            _receiver = _container.getReaderSearchResultReceiver();
            if (_receiver != null) {
                _receiver.addIndexationListener(_progressDispatcher);
            }
            // Check if the index is not already existing (old implementation). If old, then use the kitchen sink.
            if (_doc.hasZaveSearchIndexDB()) {
               // We got an old index
                _local = new LocalIndexDB(_container, _doc);
                _local.openDatabase();
            } else {
                // We don't have a index database
                if (_doc.canSearch()) {
                    // Index is already existing on disk (the zip file has been centralized already)
                    _index = new ZaveIndex(_container, _doc);
                    _index.open();
                } else {
                    // Index not being centralized on disk.
                    _doc.setEnableSearch(true);
                    _index = new ZaveIndex(_container, _doc);
                    _doc.willBeCentralizedInDB(_index.haveToCentralizedDoc());
                    _index.open();
                }
            }
        }

        @Override
        public void addIndexationListener(@NonNull SearchService.IndexationListener indexationListener) {
            _indexListeners.add(indexationListener);
        }

        @Override
        public void asyncSearch(@NonNull final String query, @NonNull final SearchListener searchListener) {
            // Each call starts a new thread with no ordering between queries, so an earlier
            // query's results can arrive after a later one. If indexing is not finished, the
            // listener is called with null results.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<SearchResult> results;
                    try {
                        results = search(query);
                    } catch (IllegalStateException e) {
                        results = null;
                    }
                    notifySearchListener(searchListener, query, results);
                }
            }).start();
        }

        @Override
        public void asyncWordsQuery(@NonNull final String query, final @NonNull WordsListener wordsListener) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<String> words;
                    try {
                        words = wordsQuery(query);
                    } catch (IllegalStateException e) {
                        words = null;
                    }
                    notifyWordsListener(wordsListener, words);
                }
            }).start();
        }

        void cleanUp() {
            // After cleanup the engine no longer emits progress to anyone, and the index it
            // opened is closed.
            _indexListeners.clear();
            if (_receiver != null) {
                _receiver.removeIndexationListener(_progressDispatcher);
            }
            if (_local != null) {
                _local.closeDatabase();
            }
            if (_index != null) {
                _index.close();
            }
        }

        @Override
        public void dispatchIndexationProgress(float progress) {
            for (IndexationListener listener : _indexListeners) {
                listener.onIndexationProgress(progress);
            }
        }

        @Override
        public boolean isCompletelyIndexed() {
            // An old local index always counts as fully indexed.
            if (_local != null) return true;
            // When _local is null the constructor has always set _index.
            return _index.isAlreadyIndexed();
        }

        void notifySearchListener(@NonNull final SearchListener listener, @NonNull final String query, @Nullable final List<SearchResult> results) {
            _container.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Global listeners are notified before the per-call listener, and both run on
                    // the UI thread.
                    dispatchSearchDone(SearchEngineImpl.this, query, results);
                    listener.onSearchDone(SearchEngineImpl.this, query, results);
                }
            });
        }

        void notifyWordsListener(@NonNull final WordsListener listener, @Nullable final List<String> results) {
            _container.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onWordsFound(results);
                }
            });
        }

        @Override
        public void removeIndexationListener(@NonNull SearchService.IndexationListener indexationListener) {
            _indexListeners.remove(indexationListener);
        }

        @Nullable
        @Override
        public List<SearchResult> search(@NonNull String query) {
            // We got an old index
            List<com.ralvavan.dp.reader.engine.search.SearchResult> result;
            if (_local != null) {
                result = _local.search(query);
            } else if (_index != null && isCompletelyIndexed()) {
                result = _index.search(query, null);
            } else {
                throw new IllegalStateException("Zave not completely indexed");
            }
            // Through the class, this resets the shared searched text after either index has
            // answered.
            ZaveIndex.setSearchedText("");
            // No hits are reported as null, never as an empty list, so callers must check for
            // null.
            if (result == null || result.isEmpty()) {
                return null;
            }
            List<SearchResult> converted = new ArrayList<>();
            for (com.ralvavan.dp.reader.engine.search.SearchResult searchResult : result) {
                converted.add(new SearchResultImpl(searchResult));
            }
            return converted;
        }

        @Nullable
        @Override
        public List<String> wordsQuery(@NonNull String query) {
            List<String> result;
            if (_local != null) {
                result = _local.queryIndexedWordsStartingWith(query);
            } else if (_index != null && isCompletelyIndexed()) {
                result = _index.queryIndexedWordsStartingWith(query);
            } else {
                throw new IllegalStateException("Zave not completely indexed");
            }
            // As with search, no matches gives null rather than an empty list.
            if (result == null || result.isEmpty()) {
                return null;
            }
            return result;
        }
    }
}
