package com.ralvavan.dp.connection.model.query.search;

public class SearchPageQuery extends SearchQuery {

    private String _issueId;
    private String _zaveId;
    private String _readerId;
    /**
     * Stays 0 when setNumCharsLine is never called. No range check is made.
     */
    private int _numCharsLine;

    protected SearchPageQuery() {
    }

    /**
     * super(builder) reads limit, offset and the parent filters from the parent builders' scratch
     * objects. The four fields below come from this builder's own.
     */
    protected SearchPageQuery(Builder builder) {
        super(builder);
        this._issueId = builder._request._issueId;
        this._zaveId = builder._request._zaveId;
        this._readerId = builder._request._readerId;
        this._numCharsLine = builder._request._numCharsLine;
    }

    public String getIssueId() {
        return _issueId;
    }

    public int getNumCharsLine() {
        return _numCharsLine;
    }

    public String getReaderId() {
        return _readerId;
    }

    public String getZaveId() {
        return _zaveId;
    }

    public static class Builder extends SearchQuery.Builder<Builder, SearchPageQuery> {

        /**
         * Each builder level holds its own scratch object, and the constructors read each one in
         * turn.
         */
        private SearchPageQuery _request;

        public Builder() {
            _request = new SearchPageQuery();
        }

        @Override
        protected SearchPageQuery create(Builder builder) {
            return new SearchPageQuery(builder);
        }

        /**
         * Sets the Identifier of the Issue
         *
         * @param issueId issue id
         * @return builder for issue id requests
         */
        public Builder setIssueId(String issueId) {
            _request._issueId = issueId;
            return this;
        }

        /**
         * Sets the Number of characters per line
         *
         * @param numCharsLine number of characters per line
         * @return builder for numCharsLine requests
         */
        public Builder setNumCharsLine(int numCharsLine) {
            _request._numCharsLine = numCharsLine;
            return this;
        }

        /**
         * Sets the Reader Id
         *
         * @param readerId reader Id
         * @return builder for reader id requests
         */
        public Builder setReaderId(String readerId) {
            _request._readerId = readerId;
            return this;
        }

        /**
         * Sets the Zave Page Id
         *
         * @param zaveId zave page id
         * @return builder for zave id request
         */
        public Builder setZaveId(String zaveId) {
            _request._zaveId = zaveId;
            return this;
        }

    }


}
