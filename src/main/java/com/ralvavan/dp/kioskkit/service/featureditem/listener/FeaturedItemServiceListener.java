/*
 * Receives the featured items for a key; the list is marked non-null and the error nullable, so an
 * error arrives alongside a list that may be empty.
 */
package com.ralvavan.dp.kioskkit.service.featureditem.listener;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import java.util.List;

public interface FeaturedItemServiceListener {
    void onRequestFeaturedItemsWithKeyGot(@NonNull List<FeaturedItem> featuredItems, @Nullable ConnectionError connectionError);
}
