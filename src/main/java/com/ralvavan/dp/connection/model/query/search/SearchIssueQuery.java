package com.ralvavan.dp.connection.model.query.search;

/**
 * Query of the issues matching a text in the search service.
 */
public class SearchIssueQuery extends SearchQuery {

    protected SearchIssueQuery(Builder builder) {
        super(builder);
    }

    public static class Builder extends SearchQuery.Builder<Builder, SearchIssueQuery> {

        @Override
        protected SearchIssueQuery create(Builder builder) {
            return new SearchIssueQuery(builder);
        }
    }
}
