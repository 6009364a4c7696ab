/*
 * Holds result pages keyed by page index so pages can arrive or be replaced in any order, while
 * values() still returns them flattened in ascending key order.
 */
package com.ralvavan.dp.kiosksearch.controller.content

import android.util.SparseArray

import com.ralvavan.dp.kiosksearch.view.adapter.DisplayableItem

class PaginatedSparseArray : SparseArray<List<DisplayableItem>>() {
    fun isEmpty(): Boolean {
        return size() == 0
    }

    /**
     * Reads the entry at index size() - 1, so callers check isEmpty() first, as the search
     * controller does.
     */
    fun lastValueEquals(element: List<DisplayableItem>): Boolean {
        return element == valueAt(size() - 1)
    }

    // flatten every stored page into a single list, in key order
    fun values(): List<DisplayableItem> {
        val items = ArrayList<DisplayableItem>()
        for (i in 0 until size()) {
            items.addAll(valueAt(i))
        }
        return items
    }
}
