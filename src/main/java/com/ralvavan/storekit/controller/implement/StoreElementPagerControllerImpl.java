/*
 * Loads the featured items for a pager's reference key and hands them to a
 * StoreKitFeaturedItemControllerListener. The service is first asked for the items under the key.
 * If it has none and the key has not been requested yet, the same callback is passed to
 * requestFeaturedItemsWithKey, so the request's answer runs through the same checks. The last good
 * list is kept across loads and resent when a later answer is an error.
 */
package com.ralvavan.storekit.controller.implement;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.service.featureditem.interfaces.FeaturedItemServiceInterface;
import com.ralvavan.dp.kioskkit.service.featureditem.listener.FeaturedItemServiceListener;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.StoreElementPagerControllerInterface;
import com.ralvavan.storekit.entity.interfaces.StoreElementPagerInterface;
import com.ralvavan.storekit.listener.StoreKitFeaturedItemControllerListener;

import java.util.List;

public class StoreElementPagerControllerImpl implements StoreElementPagerControllerInterface {

    private FeaturedItemServiceInterface _featuredItemService;
    private boolean _featuredItemsAlreadyNotified;
    /**
     * Last list from a successful answer. It is kept across loads, so an error in a new load
     * reports the previous load's items, or null if there were none.
     */
    private List<FeaturedItem> _featuredItems;

    private StoreElementPagerInterface _storeElementPager;

    public StoreElementPagerControllerImpl() {
        _featuredItemService = StoreKitApplication.getInstance().getKioskKitServiceFactory().getFeaturedItemService();
    }

    @Override
    public void loadFeaturedItems(final StoreElementPagerInterface storeElementPager, final StoreKitFeaturedItemControllerListener storeKitFeaturedItemControllerListener) {
        _storeElementPager = storeElementPager;
        // Reset on each load so an error answer still notifies once; once a list has been
        // delivered, later errors in this load are not reported.
        _featuredItemsAlreadyNotified = false;

        _featuredItemService.getFeaturedItemsWithKey(storeElementPager.getReference(), new FeaturedItemServiceListener() {
            @Override
            public void onRequestFeaturedItemsWithKeyGot(@NonNull List<FeaturedItem> featuredItems, @Nullable ConnectionError connectionError) {
                // With no listener nothing happens at all, not even the follow-up request.
                if (storeKitFeaturedItemControllerListener != null) {
                    if (connectionError != null && !ConnectionError.isSuccess(connectionError)) {
                        if (!_featuredItemsAlreadyNotified) {
                            storeKitFeaturedItemControllerListener.featuredItemsLoaded(_featuredItems, connectionError);
                        }
                        return;
                    }
                    _featuredItems = featuredItems;
                    boolean hasFeaturedItemsAlreadyBeenRequested = _featuredItemService.hasFeaturedItemsAlreadyBeenRequested(storeElementPager.getReference());
                    // Delivers when items exist, or when the key was already requested, so an
                    // empty list then counts as final. Example: the first answer is empty and the
                    // key is not yet requested, so nothing is delivered and a request is made.
                    // When that request answers and the service reports the key as requested, the
                    // list is delivered even if empty, and no new request starts.
                    if (_featuredItems != null && !_featuredItems.isEmpty() || hasFeaturedItemsAlreadyBeenRequested) {
                        _featuredItemsAlreadyNotified = true;
                        storeKitFeaturedItemControllerListener.featuredItemsLoaded(_featuredItems, connectionError);
                    }

                    //To not send twice
                    if (!hasFeaturedItemsAlreadyBeenRequested) {
                        _featuredItemService.requestFeaturedItemsWithKey(storeElementPager.getReference(), this);
                    }
                }
            }
        });
    }
}
