package com.ralvavan.dp.connection.model.query;

import com.ralvavan.dp.connection.ConnectionGlobals;

import java.util.Map;

public class QueryIssueFilter extends Query {

    // Optional Issue Conditionnal availability
    private ConnectionGlobals.IssueAvailability _issueAvailability = ConnectionGlobals.IssueAvailability.All;

    // Filter on issue fields
    private Map<String, Object> _issueFieldsMap;

    protected QueryIssueFilter() {
    }

    /**
     * Query's constructor runs first, so a bad limit throws before these fields are copied.
     */
    protected QueryIssueFilter(Builder builder) {
        super(builder);
        QueryIssueFilter protectedBuilder = builder._request;
        // The map is kept by reference, not copied. Changes to the caller's map after build show
        // up in the query.
        this._issueFieldsMap = protectedBuilder._issueFieldsMap;
        this._issueAvailability = protectedBuilder._issueAvailability;
    }

    /**
     * Gets the IssueAvailability
     *
     * @return _issueAvailability issue available
     */
    public ConnectionGlobals.IssueAvailability getIssueAvailability() {
        return _issueAvailability;
    }

    /**
     * Gets the hashMap for the Issue fields
     *
     * @return _issueFieldsMap filter on issue fields
     */
    public Map<String, Object> getIssueFieldsMap() {
        return _issueFieldsMap;
    }

    /**
     * Holds its own scratch object, separate from Query.Builder's. Limit and offset live there and
     * these filters live here.
     */
    public static abstract class Builder<T extends Builder<T, Q>, Q extends Query> extends Query.Builder<T, Q> {

        // Private object to build when build() is called
        QueryIssueFilter _request;

        protected Builder() {
            _request = new QueryIssueFilter();
        }

        /**
         * Sets the filter for the Issue Availability
         *
         * @param issueAvailability filter on issue availability
         * @return T
         */
        public T setIssueAvailability(ConnectionGlobals.IssueAvailability issueAvailability) {
            _request._issueAvailability = issueAvailability;
            return (T) this;
        }

        /**
         * Sets the hashMap for the Issue Fields for the filter
         *
         * @param issueFieldsMap hash map of issue
         * @return T
         */
        public T setIssueFieldsMap(Map<String, Object> issueFieldsMap) {
            _request._issueFieldsMap = issueFieldsMap;
            return (T) this;
        }
    }

}
