package com.ralvavan.dp.connection.model.query;

public class Query {

    /**
     * -1 means unset. build rejects a limit below -1, but offset is never checked.
     */
    protected int _limit = -1;
    protected int _offset = -1;

    protected Query() {

    }

    /**
     * This runs after validate() inside build(), so a limit below -1 throws here even when
     * validate() passes.
     */
    protected Query(Builder builder) {
        Query protectedBuilder = builder._request;
        this._limit = protectedBuilder._limit;
        this._offset = protectedBuilder._offset;

        // Limit check. Value can be: >=0 or -1 (no limit).
        if (_limit < -1) {
            throw new RuntimeException("limit must be >= -1");
        }
    }

    /**
     * Gets the limit for the query
     *
     * @return limit for the query
     */
    public int getLimit() {
        return _limit;
    }

    /**
     * Gets the offset for the query
     *
     * @return offset for the query
     */
    public int getOffset() {
        return _offset;
    }

    public static abstract class Builder<T extends Builder<T, Q>, Q extends Query> {

        // Private request object to build when build() is called
        private Query _request;

        protected Builder() {
            _request = new Query();
        }

        /**
         * Subclasses reject bad input by overriding validate(), which always runs before create().
         */
        public final Q build() {
            validate();
            return create((T) this);
        }

        /**
         * create concrete query to build
         *
         * @param builder T builder
         * @return Q query
         */
        protected abstract Q create(T builder);

        /**
         * Sets the limit for the query
         *
         * @param limit limits the elements to a number
         * @return T
         */
        public T setLimit(int limit) {
            _request._limit = limit;
            return (T) this;
        }

        /**
         * Sets the offset for the query
         *
         * @param offset shift the result to X elements
         * @return T
         */
        public T setOffset(int offset) {
            _request._offset = offset;
            return (T) this;
        }

        /**
         * check validate param when using builder
         */
        protected void validate() {
        }
    }

}
