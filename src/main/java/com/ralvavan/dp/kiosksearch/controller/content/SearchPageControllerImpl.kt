/*
 * Loads full-text search hits for one issue page by page and accumulates them into a single list
 * for the adapter. Before the first request after a reset, nextSearchPages fetches the issue once
 * and caches it with its cover ratio for the header item. Each response is stored in a sparse
 * array keyed by page, and the listener always receives the whole accumulated list together with
 * the next offset. getAllPages chains nextSearchPages calls, and resetPageStartOffset clears all
 * shared state, so callers reset before starting a new query.
 */
package com.ralvavan.dp.kiosksearch.controller.content

import android.content.Context

import com.ralvavan.dp.connection.callback.Callback
import com.ralvavan.dp.connection.error.ConnectionError
import com.ralvavan.dp.connection.model.query.search.SearchPageQuery
import com.ralvavan.dp.connection.model.search.SearchPagesResponse
import com.ralvavan.dp.kioskkit.model.Title
import com.ralvavan.dp.kioskkit.service.search.SearchServiceInterface
import com.ralvavan.dp.kiosksearch.controller.content.SearchPageControllerInterface.SearchPageListener
import com.ralvavan.dp.kiosksearch.view.adapter.DisplayableItem
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.items.SearchCounterItem
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.items.SearchHeaderItem
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.items.SearchLimitReachItem
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.items.SearchPageItem
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk
import com.ralvavan.dp.kioskwidgets.presentation.issue.IssuePresentationInterface
import com.ralvavan.kiosk.R
import com.ralvavan.storekit.StoreKitApplication
import com.ralvavan.storekit.util.StoreKitViewUtil

/**
 * @hide
 * Controller Interface for fragment search page lists
 */
class SearchPageControllerImpl(_context: Context) : SearchPageControllerInterface {

    private val _searchService: SearchServiceInterface = StoreKitApplication.getInstance().kioskKitServiceFactory.searchService
    val _context: Context = _context
    private val _issuePresentation: IssuePresentationInterface = StoreKitApplication.getInstance().kioskKitPresentationFactory.issuePresentation
    /**
     * Filled lazily by nextSearchPages and cleared by resetPageStartOffset; while it is non-null,
     * no issue lookup is made.
     */
    private var _currentIssueKiosk: IssueKiosk? = null
    private var _currentRatio: Float = 0f

    /**
     * The offset of the next page to request, advanced by the limit only after a page with hits
     * arrives.
     */
    private var _pageStartOffset = 0
    /**
     * Key 0 holds the header and key 1 the result counter; each page of hits goes under its page
     * index plus 2, and a limit-reached item is appended at the current size.
     */
    private val _pageItems: PaginatedSparseArray

    init {
        _pageItems = PaginatedSparseArray()
    }

    /**
     * A limit error is recognised only by an HTTP 400 status on the underlying Volley response;
     * any other failure takes the normal path.
     */
    private fun handleLimitError(error: ConnectionError): Boolean {
        return error.volleyError != null
                && error.volleyError.networkResponse != null
                && error.volleyError.networkResponse.statusCode == 400
    }

    /**
     * getAllPages
     * Loads all search page results (chained calls, one at a time)
     */
    override fun getAllPages(query: String, issueId: String, bestZaveId: String,
                             bestReaderId: String, baseLimit: Int, endOffset: Int,
                             listener: SearchPageListener) {
        resetPageStartOffset()
        // The Runnable re-invokes itself from the callback, so pages are requested strictly one
        // after another. Intermediate lists are not delivered; only the final one is. Example with
        // baseLimit 20 and endOffset 60: requests are made at offsets 0, 20 and 40, and after the
        // third one 40 + 20 is not below 60, so the listener is called.
        object : Runnable {
            internal var offset = 0

            override fun run() {
                nextSearchPages(query, issueId, bestZaveId, bestReaderId, baseLimit,
                        object : SearchPageListener {
                            override fun onSearchPagesRetrieved(pages: List<DisplayableItem>, moreToLoad: Boolean,
                                                                lastOffset: Int, error: ConnectionError) {
                                // A failed page stops the chain at once and reports that page's
                                // error together with whatever has accumulated so far.
                                if (ConnectionError.isSuccess(error) && offset + baseLimit < endOffset) {
                                    offset += baseLimit
                                    run()
                                } else {
                                    listener.onSearchPagesRetrieved(pages, moreToLoad, lastOffset, error)
                                }
                            }
                        }
                )
            }
        }.run()

    }

    /**
     * nextSearchPages
     * Loads previous or next search page results based on startOffset
     */
    override fun nextSearchPages(query: String, issueId: String, bestZaveId: String,
                                 bestReaderId: String, limit: Int, listener: SearchPageListener) {
        // Captured at call time so the callback files hits under the offset that was actually
        // requested, even if _pageStartOffset moves meanwhile.
        val startOffset = _pageStartOffset
        val pageQuery = SearchPageQuery.Builder()
                .setSearchRequest(query)
                .setLimit(limit)
                .setOffset(startOffset)
                .setIssueId(issueId)
                .setZaveId(bestZaveId)
                .setReaderId(bestReaderId)
                .setNumCharsLine(_context.resources.getInteger(R.integer.search_page_lines_num_chars))
                .build() as SearchPageQuery
        val task = object : Runnable {
            override fun run() {
                _searchService.searchPages(259,
                        pageQuery,
                        object : Callback<SearchPagesResponse> {
                            override fun callback(response: SearchPagesResponse?, code: Int, error: ConnectionError) {
                                val pageItems: MutableList<DisplayableItem>
                                var pageOffset = startOffset
                                var moreToLoad = false
                                // The limit item is added only if the last stored entry is not
                                // already one, so repeated 400 responses never stack duplicates;
                                // the offset is not advanced.
                                if (handleLimitError(error)) {
                                    val limitReachItem = listOf<DisplayableItem>(SearchLimitReachItem())
                                    if (_pageItems.isEmpty() || !_pageItems.lastValueEquals(limitReachItem)) {
                                        _pageItems.put(_pageItems.size(), limitReachItem)
                                    }
                                    pageItems = _pageItems.values().toMutableList()
                                    pageOffset = startOffset
                                } else {
                                    if (response != null) {
                                        // The header and counter are only added when nothing is
                                        // stored yet, which means the first successful response
                                        // after a reset.
                                        if (_pageItems.isEmpty()) {
                                            val searchHeaderItem = SearchHeaderItem()
                                            searchHeaderItem.issueKiosk = _currentIssueKiosk
                                            searchHeaderItem.ratio = _currentRatio
                                            _pageItems.put(0, listOf<DisplayableItem>(searchHeaderItem))
                                            _pageItems.put(1, listOf<DisplayableItem>(SearchCounterItem(response.total, query, R.plurals.search_pages_results)))
                                        }
                                        if (response.hits != null) {
                                            // This prevents re-fetching an earlier page from
                                            // pushing the offset forward. Example: with the stored
                                            // offset at 40, startOffset 40 and limit 20, it
                                            // becomes 60.
                                            if (_pageStartOffset <= startOffset) {
                                                _pageStartOffset += limit
                                            }
                                            // Example: with limit 20, offset 0 maps to key 2 and
                                            // offset 40 to key 4, so fetching the same page again
                                            // overwrites its entry instead of duplicating it.
                                            _pageItems.put(startOffset / limit + 2, response.hits.map { SearchPageItem(it) })
                                        }
                                    }
                                    // A full page suggests more hits may exist; a short or missing
                                    // page ends pagination.
                                    if (response != null && response.hits != null && response.hits.size >= limit) {
                                        moreToLoad = true
                                    }
                                    pageItems = _pageItems.values().toMutableList()
                                    pageOffset = _pageStartOffset
                                }
                                listener.onSearchPagesRetrieved(pageItems, moreToLoad, pageOffset, error)
                            }
                        })
            }
        }
        // The issue is fetched only when none is cached, and the search runs inside its callback
        // so the header can carry the issue and ratio.
        if (_currentIssueKiosk != null) {
            task.run()
        } else {
            _issuePresentation.retrieveIssueAndTitleOnce(issueId, object : IssuePresentationInterface.IssueAndTitleListener {
                override fun onIssueAndTitleGot(issueKiosk: IssueKiosk?, title: Title?, e: ConnectionError?) {
                    if (issueKiosk != null) {
                        _currentIssueKiosk = issueKiosk
                        _currentRatio = StoreKitViewUtil.getRatioDimensions(issueKiosk.metaDatas)
                        task.run()
                    } else {
                        // With no issue, no search is made, and the listener gets an empty list,
                        // offset 0 and the lookup's error.
                        val items = ArrayList<DisplayableItem>()
                        listener.onSearchPagesRetrieved(items, false, 0, e!!)
                    }
                }
            })
        }
    }

    /**
     * resetPageStartOffset
     * Resets list start offset and clears current data
     */
    override fun resetPageStartOffset() {
        // After this call, the next nextSearchPages fetches the issue again and rebuilds the
        // header and counter from scratch.
        _pageStartOffset = 0
        _pageItems.clear()
        _currentIssueKiosk = null
        _currentRatio = 0f
    }
}
