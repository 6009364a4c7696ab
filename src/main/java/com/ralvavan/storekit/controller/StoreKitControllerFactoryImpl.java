/*
 * Supplies the default controller for each storekit component. Every getter builds a new instance
 * on each call, so nothing is cached and a caller that needs one shared controller must keep the
 * instance it received. The stored context goes to every controller whose constructor takes one.
 * The tracking, pager and generic controllers are built without it.
 */
package com.ralvavan.storekit.controller;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.ralvavan.storekit.controller.implement.DefaultStoreElementListController;
import com.ralvavan.storekit.controller.implement.SKHighlightButtonControllerImpl;
import com.ralvavan.storekit.controller.implement.StoreElementPagerControllerImpl;
import com.ralvavan.storekit.controller.implement.StoreElementStoreModelListControllerImpl;
import com.ralvavan.storekit.controller.implement.StoreKitCategoryDetailControllerImpl;
import com.ralvavan.storekit.controller.implement.StoreKitCategoryNavigationControllerImpl;
import com.ralvavan.storekit.controller.implement.StoreKitGenericControllerImpl;
import com.ralvavan.storekit.controller.implement.StoreKitIssueGenericDetailControllerImpl;
import com.ralvavan.storekit.controller.implement.StoreKitTitleGenericDetailControllerImpl;
import com.ralvavan.storekit.controller.implement.StoreModelControllerImpl;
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
import com.ralvavan.storekit.tracking.SKTrackingImpl;

import java.util.List;

/**
 * StoreKitControllerFactoryImpl is a StoreKitControllerFactoryInterface implementation composed by the default component to build the default storekit implementation
 */
public class StoreKitControllerFactoryImpl implements StoreKitControllerFactoryInterface {
    
    /**
     * The Context of the Activity
     */
    protected Context _context;

    /**
     * Public Constructor
     * 
     * @param contex: the Context of the Activity
     */
    public StoreKitControllerFactoryImpl(Context contex) {
        // The context is stored as given, not swapped for the application context, so controllers
        // built here receive the Activity's context; the field is protected, so subclasses
        // overriding a getter can pass it on.
        this._context = contex;
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public SKHighlightButtonsControllerInterface getHighlightButtonsController() {
        // Each call returns a separate highlight-button controller, so state set on one is not
        // seen through another.
        return new SKHighlightButtonControllerImpl(_context);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public ISKTracking getSKTrackingController() {
        // Tracking needs no context here; callers that expect one tracker across screens must hold
        // on to the returned instance.
        return new SKTrackingImpl();
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public StoreElementPagerControllerInterface getStoreElementFeaturedItemController() {
        // The featured-item getter hands back the pager controller implementation.
        return new StoreElementPagerControllerImpl();
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public StoreElementStoreModelListControllerInterface getStoreElementStoreModelListController() {
        return new StoreElementStoreModelListControllerImpl(_context);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public StoreKitCategoryNavigationControllerInterface getStoreKitCategoriesNavigationController() {
        return new StoreKitCategoryNavigationControllerImpl(_context);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public StoreKitCategoryDetailControllerInterface getStoreKitCategoryGenericDetailController() {
        // The category "generic detail" getter returns the category detail implementation, built
        // with the stored context.
        return new StoreKitCategoryDetailControllerImpl(_context);
    }

    @Override
    public StoreKitGenericControllerInterface getStoreKitGenericController() {
        return new StoreKitGenericControllerImpl();
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public StoreKitIssueGenericDetailControllerInterface getStoreKitIssueGenericDetailController() {
        return new StoreKitIssueGenericDetailControllerImpl(_context);
    }

    /**
     * The list interface is fixed to StoreElementInterface as its first type argument, Object as
     * its second, and a Pair of Object and a raw List as its third.
     */
    @NonNull
    @Override
    public StoreKitListControllerInterface<StoreElementInterface, Object, Pair<Object, List>> getStoreKitSEListController() {
        // Returned under that three-argument list interface, so callers see only those type
        // arguments.
        return new DefaultStoreElementListController(_context);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public StoreKitTitleGenericDetailControllerInterface getStoreKitTitleGenericDetailController() {
        return new StoreKitTitleGenericDetailControllerImpl(_context);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public StoreModelControllerInterface getStoreModelController() {
        // Like the other context-taking getters, the store model controller is built with the
        // context passed to this factory's constructor.
        return new StoreModelControllerImpl(_context);
    }
}
