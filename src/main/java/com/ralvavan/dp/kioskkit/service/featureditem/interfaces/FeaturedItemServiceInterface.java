/*
 * Featured item requests keyed by a string, with results arriving through a
 * FeaturedItemServiceListener. The get and request methods each have a stop counterpart taking an
 * item id and the same listener, and one method tells whether a key was already requested.
 */
package com.ralvavan.dp.kioskkit.service.featureditem.interfaces;

import android.support.annotation.NonNull;
import com.ralvavan.dp.kioskkit.service.featureditem.listener.FeaturedItemServiceListener;

public interface FeaturedItemServiceInterface {
    void getFeaturedItemsWithKey(@NonNull String key, FeaturedItemServiceListener listener);

    boolean hasFeaturedItemsAlreadyBeenRequested(@NonNull String key);

    void requestFeaturedItemsWithKey(String key, FeaturedItemServiceListener listener);

    void stopGetFeaturedItemsWithId(@NonNull String featuredItemId, FeaturedItemServiceListener listener);

    void stopRequestFeaturedItemWithId(@NonNull String featuredItemId, FeaturedItemServiceListener listener);
}
