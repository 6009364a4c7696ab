/*
 * Converts one request's subcategory results to Category objects, posts a copy to the UI thread,
 * and then deletes and saves in the database, all from the background. After posting, the
 * background thread waits on dbUpdateLock until the posted runnable has run, for at most
 * MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS. The two flags are read and set
 * under that lock, so whichever side arrives second knows whether to wait or to notify. With no
 * listener nothing is posted and there is no wait. onPostExecute then reports the saved list.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class SubcategoriesTask extends BaseAsyncTask<Void, Void, Void> {
    final CategoryRequestListener itemsForCategoryListener;
    final List<CategoryInfo> subcategories;
    final int flag;
    final ConnectionError error;
    AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
    AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
    /**
     * Replaced in doInBackground; onPostExecute reports the same list that was saved.
     */
    List<Category> categoriesToSave = new ArrayList<Category>();
    // Lets the background task wait for the UI notification before persisting the categories
    final Object dbUpdateLock = new Object();

    SubcategoriesTask(final CategoryRequestListener itemsForCategoryListener, final List<CategoryInfo> subcategories, final int flag, final ConnectionError error) {
        this.itemsForCategoryListener = itemsForCategoryListener;
        this.subcategories = subcategories;
        this.flag = flag;
        this.error = error;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        final CategoryRequest request = itemsForCategoryListener.runnable;
        this.categoriesToSave = request.controller.transformCategoryInfoToCategory(subcategories);
        // The parent is assigned before the list is posted or saved, so the UI and the database
        // both get it.
        request.controller.assignCategoryParentToSubcategories(request.controller.getOrCreateCategory(request.categoryId), this.categoriesToSave);
        if (request.kioskKitCategoriesListener != null) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // A new list is passed, so changes the listener makes to it do not reach
                    // categoriesToSave.
                    request.kioskKitCategoriesListener.onRequestSubcategoriesGot(request.categoryId, new ArrayList<Category>(categoriesToSave), flag, error);
                    synchronized (dbUpdateLock) {
                        hasNotifyUI.set(true);
                        // If the background thread is already waiting, wake it. Otherwise it will
                        // see hasNotifyUI set and skip the wait.
                        if (hasDBUpdateReached.get()) {
                            dbUpdateLock.notify();
                        }
                    }
                }
            };
            SafeHandler.getInstance().createUIHandler().post(runnable);
            try {
                synchronized (this.dbUpdateLock) {
                    hasDBUpdateReached.set(true);
                    if (!hasNotifyUI.get()) {
                        // Timed wait: if the UI thread is slow, saving goes ahead after the
                        // timeout. There is only one waiter, so notify is enough.
                        dbUpdateLock.wait(KioskKitController.MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                    }
                }
            }
            catch (InterruptedException ex) {
                // An interruption only ends the wait early; the delete and save below still run.
                ex.printStackTrace();
            }
        }
        // Deletion comes before saving, using the new list and the parent id to decide which
        // stored categories go.
        request.controller.deleteNonPresentCategoriesOfParent(this.categoriesToSave, request.categoryId);
        request.controller.saveCategories(this.categoriesToSave);
        return null;
    }

    /**
     * Runs after the save and reports categoriesToSave itself, not a copy, with the original flag
     * and error.
     */
    protected void onPostExecute(final Void result) {
        super.onPostExecute(result);
        final CategoryRequest request = itemsForCategoryListener.runnable;
        if (request.kioskKitCategoriesListener != null) {
            request.kioskKitCategoriesListener.onRequestSubcategoriesPersisted(request.categoryId, this.categoriesToSave, flag, error);
        }
    }
}
