/*
 * Declares the SDK search service. A SearchEngine per reader offers search and word queries that
 * return lists directly, asynchronous versions that report to listeners, and indexation progress.
 * Global search listeners are registered on the service itself.
 */
package com.ralvavan.dp.reader.sdk;

import java.io.File;
import java.util.List;

public interface SearchService extends Service {
    void addGlobalSearchListener(SearchListener searchListener);
    /**
     * Takes the same engine, query and results as SearchListener.onSearchDone receives.
     */
    void dispatchSearchDone(SearchEngine engine, String query, List<SearchResult> list);
    SearchEngine getSearchEngineForReader(String readerId);
    void removeGlobalSearchListener(SearchListener searchListener);

    interface SearchEngine {
        void addIndexationListener(IndexationListener indexationListener);
        /**
         * The async forms return nothing; results arrive through the listener passed in.
         */
        void asyncSearch(String query, SearchListener searchListener);
        void asyncWordsQuery(String query, WordsListener wordsListener);
        /**
         * Pairs with IndexationListener.onIndexationProgress; isCompletelyIndexed reports whether
         * indexing has finished.
         */
        void dispatchIndexationProgress(float progress);
        boolean isCompletelyIndexed();
        void removeIndexationListener(IndexationListener indexationListener);
        List<SearchResult> search(String query);
        List<String> wordsQuery(String query);
    }

    interface SearchResult {
        Location getLocation();
        String getSnippet();
        File getThumbnail();
        String getTitle();
    }

    interface SearchListener {
        void onSearchDone(SearchEngine searchEngine, String key, List<SearchResult> results);
    }

    interface WordsListener {
        void onWordsFound(List<String> words);
    }

    interface IndexationListener {
        void onIndexationProgress(float progress);
    }
}
