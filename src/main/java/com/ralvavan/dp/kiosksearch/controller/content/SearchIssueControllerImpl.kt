/*
 * Runs paginated issue searches through the search service and keeps every received page in a
 * shared PaginatedSparseArray. Key 0 holds a counter item, each page of hits goes under key offset
 * / limit + 1, and on an HTTP 400 a limit-reached item is added at the next index.
 * _issueStartOffset and _issueItems persist across calls, so resetIssueStartOffset must run before
 * a new query; getAllIssues does this itself. Each listener callback receives the whole
 * accumulated list, not only the newest page.
 */
package com.ralvavan.dp.kiosksearch.controller.content

import android.content.Context
import android.text.TextUtils

import com.ralvavan.dp.connection.ApplicationData
import com.ralvavan.dp.connection.ConnectionHelper
import com.ralvavan.dp.connection.callback.Callback
import com.ralvavan.dp.connection.error.ConnectionError
import com.ralvavan.dp.connection.model.SourceInfo
import com.ralvavan.dp.connection.model.query.search.SearchIssueQuery
import com.ralvavan.dp.connection.model.search.SearchIssuesResponse
import com.ralvavan.dp.connection.model.search.SearchIssuesResponse.Hit.Content
import com.ralvavan.dp.kioskkit.service.search.SearchServiceInterface
import com.ralvavan.dp.kiosksearch.view.adapter.DisplayableItem
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.items.SearchCounterItem
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.items.SearchIssueItem
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.items.SearchLimitReachItem
import com.ralvavan.dp.kioskwidgets.model.utils.ZaveMatcher.search.SearchZaveInfo
import com.ralvavan.dp.kioskwidgets.model.utils.ZaveMatcher.ZaveMatcher
import com.ralvavan.storekit.StoreKitApplication

/**
 * Controller which handles search requests for issue
 *
 */
class SearchIssueControllerImpl(val _context: Context) : SearchIssueControllerInterface {
    /**
     * Offset of the next page to request: it grows by limit only when a response with hits
     * arrives, and resetIssueStartOffset sets it back to 0.
     */
    private var _issueStartOffset: Int = 0
    private val _searchService: SearchServiceInterface

    //Use a Sparse array of DisplayableItem list to preserve ordering and positions between update
    private val _issueItems: PaginatedSparseArray

    /**
     * True only when the connection helper reports the full indexation mode; any other mode gives
     * false.
     */
    override val isFullIndexationEnabled: Boolean
        get() = ApplicationData.IndexationMode.full == ConnectionHelper.getInstance(_context).indexationMode

    /**
     * The search service comes from the StoreKitApplication singleton, so that application must be
     * created before this controller.
     */
    init {
        _searchService = StoreKitApplication.getInstance().kioskKitServiceFactory.searchService
        _issueItems = PaginatedSparseArray()
    }

    /**
     * From a list of content to display, return the best zave to display
     *
     * @param contentList : the list of content to display
     * @return the best content to display
     */
    private fun getBestContent(context: Context, contentList: List<Content>): Content? {
        // Insertion order is kept, contents with an empty readerId are skipped, and if two built
        // infos compare equal the later content replaces the earlier.
        val contentsZaveInfos = LinkedHashMap<SearchZaveInfo, Content>()
        for (content in contentList) {
            if (!TextUtils.isEmpty(content.readerId)) {
                val searchZaveInfo = SearchZaveInfo.Builder()
                        .setDensity(SourceInfo.SourceScreenDensity.parse(content.screenDensity))
                        .setDiagonal(if (content.diagonal != null) java.lang.Float.parseFloat(content.diagonal) else 0.0f)
                        .setKind(SourceInfo.SourceKind.parse(content.kind))
                        .setResolution(content.resolution)
                        .setSize(SourceInfo.SourceScreenSize.parse(content.screenSize))
                        .setSourceType(SourceInfo.SourceType.parse(content.type))
                        .setIsDefaultReader(content.isDefault)
                        .setZaveId(content.zaveId)
                        .build()
                contentsZaveInfos[searchZaveInfo] = content
            }
        }
        // The matcher's choice is mapped back to its Content; a result that is not one of the keys
        // yields null.
        val bestZaveInfo = ZaveMatcher<SearchZaveInfo>().getBestZaveInfo(context, contentsZaveInfos.keys, SourceInfo.SourceType.CONTENT, SourceInfo.SourceFormatType.UNKNOW)

        //return the best result
        return contentsZaveInfos[bestZaveInfo]
    }

    /**
     * Check whether the search error is a limit error
     *
     * @param error error
     * @return true if error is a limit error, false if not
     */
    private fun handleLimitError(error: ConnectionError): Boolean {
        // Recognises a limit error only by status code 400 on the Volley network response; a
        // missing Volley error or response gives false.
        return error.volleyError != null && error.volleyError!!.networkResponse != null && error.volleyError!!.networkResponse.statusCode == STATUS_CODE_400_LIMIT_ERROR
    }

    /**
     * Chains pages through nextSearchIssues. With baseLimit 20 and endOffset 60, pages at offsets
     * 0, 20 and 40 are requested; after the third, 40 + 20 < 60 fails and the listener is called
     * once with offset 40.
     */
    override fun getAllIssues(query: String, baseLimit: Int, endOffset: Int, listener: SearchIssueControllerInterface.SearchIssueListener) {
        resetIssueStartOffset()
        val task = object : Runnable {
            //define an offset appender on the query
            var offset: Int = 0

            override fun run() {
                //define listener to chain load on search
                nextSearchIssues(query, baseLimit, object : SearchIssueControllerInterface.SearchIssueListener {
                    override fun onSearchItemsRetrieved(issues: List<DisplayableItem>, moreToLoad: Boolean, lastOffset: Int, error: ConnectionError) {

                        //load more until the end of search or error
                        if (ConnectionError.isSuccess(error) && offset + baseLimit < endOffset) {
                            // Continuation depends only on success and endOffset, not on
                            // moreToLoad, and each pass reads _issueStartOffset, which the
                            // previous response advanced.
                            offset += baseLimit
                            run()
                        } else {
                            // Only this final result reaches the caller, and it gets the local
                            // offset of the last request rather than the lastOffset from the
                            // callback.
                            listener.onSearchItemsRetrieved(issues, moreToLoad, offset, error)
                        }
                    }
                })
            }
        }
        task.run()
    }

    override fun nextSearchIssues(query: String, limit: Int, listener: SearchIssueControllerInterface.SearchIssueListener) {
        // Captured before the asynchronous call so the callback computes its page key from the
        // offset this request used.
        val offset = _issueStartOffset

        //create query
        val searchQuery = SearchIssueQuery.Builder()
                .setSearchRequest(query)
                .setLimit(limit)
                .setOffset(offset)
                .build()

        //query search with issue search query
        _searchService.searchIssues(259, searchQuery, object : Callback<SearchIssuesResponse> {

            /**
             * {@inheritDoc}
             */
            override fun callback(searchIssues: SearchIssuesResponse?, s: Int, connectionError: ConnectionError) {
                val isLimitError = handleLimitError(connectionError)
                var moreToLoad = false
                val searchItems: MutableList<DisplayableItem>
                val newOffset: Int

                //check for limit reached
                if (isLimitError) {
                    // A one-item page that marks the limit; it is appended after the existing
                    // pages.
                    val limitReachedItems = listOf<DisplayableItem>(SearchLimitReachItem())

                    //add limit item
                    if (_issueItems.isEmpty() || !_issueItems.lastValueEquals(limitReachedItems)) {
                        // size() is used as the next key; the put is skipped when the last stored
                        // page already equals this one, so repeated limit errors add only one
                        // marker.
                        _issueItems.put(_issueItems.size(), limitReachedItems)
                    }

                    //retrieve items list
                    searchItems = _issueItems.values().toMutableList()
                    // The offset is not advanced on a limit error, so a later call asks for the
                    // same page again.
                    newOffset = offset
                } else {
                    if (searchIssues != null) {
                        // The counter with the reported total is stored only for the first
                        // response after a reset.
                        if (_issueItems.isEmpty()) {
                            _issueItems.put(0, listOf<DisplayableItem>(SearchCounterItem(searchIssues.total, query)))
                        }

                        //no limit reached
                        if (searchIssues.hits != null) {

                            //augment offset if it's a new search
                            if (_issueStartOffset <= offset) {
                                // Advances only if no later response has already moved the start
                                // offset past this request; with limit 20 and offset 0 it becomes
                                // 20.
                                _issueStartOffset += limit
                            }
                            // Page keys start at 1 because key 0 holds the counter; offset 40 with
                            // limit 20 gives key 3, and an equal key replaces the earlier page.
                            val key = offset / limit + 1
                            val issueItems = searchIssues.hits
                                    .map { SearchIssueItem.from(it, getBestContent(_context, it.contentList), query) }
                            _issueItems.put(key, issueItems)
                        }
                    }

                    //check if more is to load
                    moreToLoad = searchIssues != null &&
                            searchIssues.hits != null &&
                            searchIssues.hits.size >= limit

                    //get stacked items from the sparse array
                    searchItems = _issueItems.values().toMutableList()
                    // This is the offset the next nextSearchIssues call will request.
                    newOffset = _issueStartOffset
                }
                // The original connectionError is passed on, so listeners check
                // ConnectionError.isSuccess themselves.
                listener.onSearchItemsRetrieved(searchItems, moreToLoad, newOffset, connectionError)
            }
        })
    }

    /**
     * Clears both the offset and the stored pages; otherwise the old counter and pages would be
     * mixed into the next query's results.
     */
    override fun resetIssueStartOffset() {
        _issueStartOffset = 0
        _issueItems.clear()
    }

    companion object {
        /**
         * Any HTTP 400 from the search call is treated as the limit being reached.
         */
        private const val STATUS_CODE_400_LIMIT_ERROR = 400
    }
}
