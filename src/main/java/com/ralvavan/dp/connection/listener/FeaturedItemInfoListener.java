/*
 * Delivers featured item info for a key and locale; the list may be null, while key, locale and
 * error are marked non-null.
 */
package com.ralvavan.dp.connection.listener;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;

import java.util.List;

public interface FeaturedItemInfoListener {

    void onFeaturedItemsRetrieved(@NonNull String key, @NonNull String locale, @Nullable List<FeaturedItemInfo> featuredItemsInfo, @NonNull ConnectionError error);
}
