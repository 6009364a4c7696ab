package com.ralvavan.dp.kiosksearch.controller.content

import com.ralvavan.dp.connection.error.ConnectionError
import com.ralvavan.dp.kiosksearch.view.adapter.DisplayableItem

/**
 * @hide
 * Controller Interface for fragment search page lists
 */
interface SearchPageControllerInterface {

    /**
     * getAllPages
     * Loads all search page results (chained calls, one at a time)
     */
    fun getAllPages(query: String, issueId: String, bestZaveId: String,
                    bestReaderId: String, baseLimit: Int, endOffset: Int, listener: SearchPageListener)

    /**
     * nextSearchPages
     * Loads previous or next search page results based on startOffset
     */
    fun nextSearchPages(query: String, issueId: String, bestZaveId: String,
                        bestReaderId: String, limit: Int, listener: SearchPageListener)

    /**
     * resetPageStartOffset
     * Resets list start offset and clears current data
     */
    fun resetPageStartOffset()

    /**
     * SearchPageListener
     * A listener implemented to manage search page success or error call
     */
    interface SearchPageListener {

        /**
         * onSearchPagesRetrieved
         * result callback for [nextSearchPages] and [getAllPages]
         * @param pages the built list
         * @param moreToLoad if there is more data to fetch (used for paginated calls)
         * @param lastOffset the current offset for the newly data set
         * @param error the connection error, checked with [ConnectionError.isSuccess]
         */
        fun onSearchPagesRetrieved(pages: List<@JvmSuppressWildcards DisplayableItem>, moreToLoad: Boolean,
                                   lastOffset: Int, error: ConnectionError)
    }
}
