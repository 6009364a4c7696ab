/*
 * Receives featured items for a key and language. Every argument, including the list and the
 * error, is annotated non-null.
 */
package com.ralvavan.dp.kioskkit.listener;

import android.support.annotation.NonNull;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import java.util.List;

public interface KioskKitFeaturedItemListener {
    void onFeaturedItemsRetrieved(@NonNull String featuredItemKey, @NonNull String language, @NonNull List<FeaturedItem> featuredItems, @NonNull ConnectionError error);
}
