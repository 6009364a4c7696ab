package com.ralvavan.dp.kioskkit.service.search;

/**
 * Item that represent a recent search
 */

public final class SearchRecentItem {

    private String _query;
    private long _timestamp;

    /**
     * @param query Search query
     * @param timestamp Timestamp
     */
    public SearchRecentItem(String query, long timestamp) {
        _timestamp = timestamp;
        _query = query;
    }

    /**
     * @return Search query
     */
    public String getQuery() {
        return _query;
    }

    /**
     * @return Timestamp
     * @see java.util.Date#getTime()
     */
    public long getTimestamp() {
        return _timestamp;
    }

    /**
     * Redefine the hashcode so the {@link SearchRecentItem} is based on the search {@link String}
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hash and equality use only the query text, so items with the same text but different
        // timestamps are equal. A null query hashes to 0.
        return _query != null ? _query.hashCode() : 0;
    }

    /**
     * Redefine the equals so the {@link SearchRecentItem} is based on the search {@link String}
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The class is final, so this class check behaves like instanceof.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SearchRecentItem searchRecentItem = (SearchRecentItem) obj;
        return _query != null ? _query.equals(searchRecentItem._query) : searchRecentItem._query == null;
    }
}
