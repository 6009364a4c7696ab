/*
 * Hands out the StoreKit controllers by role: tracking, featured item pager, store model lists,
 * category navigation and detail, generic actions, issue and title details, element lists and the
 * store model. Each getter returns an interface, so callers never depend on the implementing
 * classes.
 */
package com.ralvavan.storekit.controller;

import android.util.Pair;

import com.ralvavan.storekit.controller.interfaces.StoreElementPagerControllerInterface;
import com.ralvavan.storekit.controller.interfaces.StoreElementStoreModelListControllerInterface;
import com.ralvavan.storekit.controller.interfaces.StoreKitCategoryDetailControllerInterface;
import com.ralvavan.storekit.controller.interfaces.StoreKitCategoryNavigationControllerInterface;
import com.ralvavan.storekit.controller.interfaces.StoreKitGenericControllerInterface;
import com.ralvavan.storekit.controller.interfaces.StoreKitIssueGenericDetailControllerInterface;
import com.ralvavan.storekit.controller.interfaces.StoreKitListControllerInterface;
import com.ralvavan.storekit.controller.interfaces.StoreKitTitleGenericDetailControllerInterface;
import com.ralvavan.storekit.controller.interfaces.StoreModelControllerInterface;
import com.ralvavan.storekit.controller.interfaces.detailview.SKHighlightButtonsControllerInterface;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.ralvavan.storekit.tracking.ISKTracking;

import java.util.List;

/**
 * Factory of the StoreKit controllers
 */
public interface StoreKitControllerFactoryInterface {

    SKHighlightButtonsControllerInterface getHighlightButtonsController();

    ISKTracking getSKTrackingController();

    /**
     * The featured items come from the pager controller type.
     */
    StoreElementPagerControllerInterface getStoreElementFeaturedItemController();

    StoreElementStoreModelListControllerInterface getStoreElementStoreModelListController();

    StoreKitCategoryNavigationControllerInterface getStoreKitCategoriesNavigationController();

    StoreKitCategoryDetailControllerInterface getStoreKitCategoryGenericDetailController();

    StoreKitGenericControllerInterface getStoreKitGenericController();

    StoreKitIssueGenericDetailControllerInterface getStoreKitIssueGenericDetailController();

    /**
     * Typed for store elements, with Object containers and a pair of an Object and a raw List as
     * the loaded data.
     */
    StoreKitListControllerInterface<StoreElementInterface, Object, Pair<Object, List>> getStoreKitSEListController();

    StoreKitTitleGenericDetailControllerInterface getStoreKitTitleGenericDetailController();

    /**
     * Loads whole store models and their locale lists, unlike the list controller above, which
     * loads one list inside a model.
     */
    StoreModelControllerInterface getStoreModelController();
}
