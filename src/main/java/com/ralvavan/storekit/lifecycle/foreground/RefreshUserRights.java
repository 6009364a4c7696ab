/*
 * Keeps cached kiosk data in line with the user's rights as the app moves between foreground and
 * background. Going to the background schedules a full cache clear five seconds later. Returning
 * to the foreground asks the connection helper to refresh the rights, then drops that pending
 * clear. A short trip to the background therefore clears nothing unless the refresh reports new
 * rights. A clear walks every manager the application's factory provides, invalidates its caches,
 * and skips any manager that is null.
 */
package com.ralvavan.storekit.lifecycle.foreground;

import android.os.Handler;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.listener.UpdateUserRightsListener;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.manager.KioskKitManagerFactoryInterface;
import com.ralvavan.dp.kioskwidgets.manager.category.interfaces.CategoryManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.subscription.interfaces.SubscriptionManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.storekit.StoreKitApplication;

import app.lifecycle.ForegroundTracker;

public class RefreshUserRights implements ForegroundTracker.ForegroundListener {

    /**
     * Five seconds, in milliseconds, between going to the background and the cache clear.
     */
    public static final int CLEAN_DELAY_MILLIS = 5 * 1000;

    private final StoreKitApplication _context;

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this object, so the
     * delayed clear runs on that thread.
     */
    private Handler _handler = new Handler();

    /**
     * One shared runnable instance, so removeCallbacks can find and cancel exactly the task that
     * postDelayed queued.
     */
    private Runnable _cleanCacheRunnable = new Runnable() {
        @Override
        public void run() {
            cleanAllCaches();
        }
    };

    public RefreshUserRights(StoreKitApplication context) {
        this._context = context;
    }


    private void cancelCleanAllCachesDelayed() {
        _handler.removeCallbacks(_cleanCacheRunnable);
    }

    private void cleanAllCachesDelayed() {
        _handler.postDelayed(_cleanCacheRunnable, CLEAN_DELAY_MILLIS);
    }

    private void cleanCategoryManagerCaches(KioskKitManagerFactoryInterface kioskKitManagerFactory) {
        CategoryManagerInterface categoryManager = kioskKitManagerFactory.getCategoryManager();
        if (categoryManager != null) {
            categoryManager.invalidateQueriesCache();
            categoryManager.invalidateRequestCache();
        }
    }

    private void cleanIssueManagerCaches(KioskKitManagerFactoryInterface kioskKitManagerFactory) {
        IssueManagerInterface issueManager = kioskKitManagerFactory.getIssueManager();
        if (issueManager != null) {
            issueManager.invalidateRequestCache();
            issueManager.invalidateQueriesCache();
        }
    }

    private void cleanSubscriptionManagerCaches(KioskKitManagerFactoryInterface kioskKitManagerFactory) {
        SubscriptionManagerInterface subscriptionManager = kioskKitManagerFactory.getSubscriptionManager();
        if (subscriptionManager != null) {
            subscriptionManager.invalidateCaches();
        }
    }

    private void cleanTitleManagerCaches(KioskKitManagerFactoryInterface kioskKitManagerFactory) {
        TitleManagerInterface titleManager = kioskKitManagerFactory.getTitleManager();
        if (titleManager != null) {
            titleManager.invalidateQueriesCache();
            titleManager.invalidateRequestCache();
        }
    }

    /**
     * Requires both that the instance obtained without initialization exists and that it reports
     * itself initialized; if either check fails, the foreground refresh does nothing.
     */
    private boolean isKioskKitControllerInitialized() {
        KioskKitController kioskKitController = KioskKitController.getInstanceWithoutInitialization();
        return kioskKitController != null && kioskKitController.isKioskKitControllerInitialized();
    }

    private void refresh() {
        updateUserRights();
    }

    private void updateUserRights() {
        if (isKioskKitControllerInitialized()) {
            // The listener clears the caches only when the refresh reports new rights; when rights
            // are unchanged, the cached data is kept.
            ConnectionHelper.getInstance(_context).updateUserRights(new UpdateUserRightsListener() {
                @Override
                public void onUserRightsUpdated(boolean hasNewUserRights) {
                    if (hasNewUserRights) {
                        cleanAllCaches();
                    }
                }
            });
        }
    }

    /**
     * Public, so it can also be called directly; it does nothing when the application has no
     * manager factory yet.
     */
    public void cleanAllCaches() {
        KioskKitManagerFactoryInterface kioskKitManagerFactory = _context.getKioskKitManagerFactory();
        if (kioskKitManagerFactory != null) {
            cleanIssueManagerCaches(kioskKitManagerFactory);
            cleanCategoryManagerCaches(kioskKitManagerFactory);
            cleanTitleManagerCaches(kioskKitManagerFactory);
            cleanSubscriptionManagerCaches(kioskKitManagerFactory);
        }
    }

    @Override
    public void onBecameBackground() {
        cleanAllCachesDelayed();
    }

    @Override
    public void onBecameForeground() {
        // The refresh is requested first and the pending background clear is cancelled second,
        // whatever the refresh later reports.
        refresh();
        cancelCleanAllCachesDelayed();
    }
}
