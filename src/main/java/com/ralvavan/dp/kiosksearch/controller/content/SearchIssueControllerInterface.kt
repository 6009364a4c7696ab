package com.ralvavan.dp.kiosksearch.controller.content

import com.ralvavan.dp.connection.error.ConnectionError
import com.ralvavan.dp.kiosksearch.view.adapter.DisplayableItem

/**
 * Abstract controller for search for issue
 *
 */
interface SearchIssueControllerInterface {

    /**
     * Check if Full indexation is enable for search
     *
     * @return true if full indexation enabled
     */
    val isFullIndexationEnabled: Boolean

    /**
     * Listener on search issue
     */
    interface SearchIssueListener {
        /**
         * Send a list of DisplayableItem with issue retrieved from search
         *
         * @param issues     issue items
         * @param moreToLoad true if more items can be retrieved for the query
         * @param lastOffset the new offset of the given query
         * @param error      an error or an empty error
         */
        fun onSearchItemsRetrieved(issues: List<@JvmSuppressWildcards DisplayableItem>, moreToLoad: Boolean, lastOffset: Int, error: ConnectionError)
    }

    /**
     * Get all issue without pagination
     * @param query : query to search with
     * @param baseLimit : maximum limit for size of returned search
     * @param endOffset : max offset
     * @param listener : listener on search results
     */
    fun getAllIssues(query: String, baseLimit: Int, endOffset: Int, listener: SearchIssueListener)

    /**
     * Requests magazine for the search engine
     *
     * @param query    : query to search with
     * @param limit    : maximum limit for size of returned search
     * @param listener : listener for search results
     */
    fun nextSearchIssues(query: String, limit: Int, listener: SearchIssueListener)

    /**
     * Reset search offset to 0 (for a new query)
     */
    fun resetIssueStartOffset()
}
