/*
 * Helpers that push a list of cell items into a list builder, putting the optional highlight
 * header first, and decide what to show when a load returns no items.
 */
package com.ralvavan.storekit.view.detailview;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.storekit.data.StoreKitItem;
import com.ralvavan.storekit.view.generic.NoContentDTO;
import com.ralvavan.storekit.view.generic.StoreKitListBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

class DetailViewUtils {

    /**
     * This changes the caller's list by inserting the header at index 0, then clears any
     * no-content state.
     */
    static void updateList(StoreKitListBuilder<StoreKitItem> listBuilder, List<StoreKitItem> filteredData, StoreKitItem highlightItem) {
        if (highlightItem != null) {
            filteredData.add(0, highlightItem);
        }
        listBuilder.updateItems(filteredData);
        listBuilder.resetNoContent();
    }

    /**
     * Example: if the data is empty, the error is not a success and the current dataset still has
     * items besides the header, the method returns and the old list stays. If the load succeeded
     * and there is a header, the list becomes the header plus a no-content item.
     */
    static void updateList(StoreKitListBuilder<StoreKitItem> listBuilder, List<StoreKitItem> filteredData, StoreKitItem highlightItem, ConnectionError error) {
        if (filteredData.isEmpty()) {
            // This is the current dataset without the highlight item; it is empty when only the
            // header, or nothing, is shown.
            Collection subtractedList = CollectionUtils.subtract(listBuilder.getDataset(), Collections.singletonList(highlightItem));

            if (ConnectionError.isSuccess(error) || subtractedList.isEmpty()) {
                // Without a header, the list is emptied and the full no-content view shows the
                // error.
                if (highlightItem == null) {
                    listBuilder.updateItems(filteredData);
                    listBuilder.updateNoContentView(error);
                    return;
                } else {
                    // 4: no-content item type
                    filteredData.add(new StoreKitItem(null, new NoContentDTO(error), 4));
                }
            } else {
                return;
            }
        }
        updateList(listBuilder, filteredData, highlightItem);
    }
}
