/*
 * Holds the searched text of a search query; the generic builder's self-typed setter returns the
 * subclass builder so calls chain, and the text is copied into the query when the builder creates
 * it.
 */
package com.ralvavan.dp.connection.model.query.search;

import com.ralvavan.dp.connection.model.query.Query;

/**
 * Query of the search service: the searched text with its limit and offset.
 */
public class SearchQuery extends Query {

    private String _searchRequest;

    /**
     * Leaves the searched text null.
     */
    protected SearchQuery() {
    }

    protected SearchQuery(Builder builder) {
        super(builder);
        _searchRequest = builder._searchRequest;
    }

    public String getSearchRequest() {
        return _searchRequest;
    }

    public static abstract class Builder<T extends Builder<T, Q>, Q extends SearchQuery> extends Query.Builder<T, Q> {

        private String _searchRequest;

        public T setSearchRequest(String searchRequest) {
            _searchRequest = searchRequest;
            return (T) this;
        }
    }
}
