/*
 * Loads store content for a StoreElementInterface by dispatching on its type. loadDataContainer
 * fetches the single owning object, a Category or a Title, and reports it through
 * onContainerLoaded. loadData fetches that owner plus a list of its children and reports a Pair of
 * owner and list through onItemLoaded. Collaborators come from the StoreKitApplication singleton
 * in the constructor, so that singleton must be ready first. Every remote call uses the element's
 * getReference() as the lookup key and passes the same flag value 259, and every result arrives
 * through a callback that skips delivery when the listener is null.
 */
package com.ralvavan.storekit.controller.implement;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.manager.category.interfaces.CategoryManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.presentation.category.CategoryPresentationInterface;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.StoreKitListControllerInterface;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.ralvavan.storekit.service.interfaces.StoreModelCoordinatorInterface;

import java.util.List;

/**
 * The type arguments set the element type, an untyped container result, and an item result that
 * pairs the owner object with a raw List of its children (titles, issues or subcategories).
 */
public class DefaultStoreElementListController implements StoreKitListControllerInterface<StoreElementInterface, Object, Pair<Object, List>> {

    protected Context _context;

    protected CategoryManagerInterface _categoryManager;
    protected CategoryPresentationInterface _categoryPresentation;
    protected IssueManagerInterface _issueManager;

    protected TitleManagerInterface _titleManager;

    protected StoreModelCoordinatorInterface _storeModelService;

    public DefaultStoreElementListController(Context context) {
        _context = context;

        // Each collaborator is looked up once here, and every later load call reuses these
        // references.
        _categoryManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getCategoryManager();
        _titleManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getTitleManager();
        _issueManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager();
        _storeModelService = StoreKitApplication.getInstance().getStoreModelCoordinator();
        _categoryPresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getCategoryPresentation();
    }

    /**
     * Treats the element's reference as a category id and passes the fetched Category, possibly
     * null, to onContainerLoaded with the connection error, whether or not the fetch succeeded.
     */
    protected void loadCategory(final StoreElementInterface storeElementInterface, final StoreKitSEListContainerControllerListener<StoreElementInterface, Object> storeKitSEListControllerListener) {
        _categoryManager.retrieveCategory(storeElementInterface.getReference(), 259, new Callback<Category>() {
            @Override
            public void callback(@Nullable Category category, int flags, @NonNull ConnectionError connectionError) {
                if (storeKitSEListControllerListener != null)
                    storeKitSEListControllerListener.onContainerLoaded(storeElementInterface, category, connectionError);
            }
        });
    }

    /**
     * Asks the category presentation for a category and its items, with issueLimit bounding the
     * issue count. One request can produce several onItemLoaded calls, one for each listener
     * method whose filter passes, each for the same element but with a different list. Receivers
     * must therefore handle repeated deliveries for one element.
     */
    protected void loadCategoryData(final StoreElementInterface storeElementInterface, final int issueLimit,
                                    final StoreKitSEListControllerListener<StoreElementInterface, Pair<Object, List>> storeKitSEListControllerListener) {
        _categoryPresentation.retrieveCategoryAndItems(storeElementInterface.getReference(),
                259, issueLimit, -1, new CategoryPresentationInterface.CategoryAndItemsListener() {
                    @Override
                    public void titlesGot(Category category, List<Title> titles, int callbackStatus, ConnectionError error) {
                        // A list is forwarded when it is non-empty or when bit 0x10000 of
                        // callbackStatus is clear. For example, empty titles with callbackStatus
                        // 0x10001 produce no callback, while empty titles with 0x00001 are still
                        // delivered.
                        if ((titles != null && titles.size() > 0) || (callbackStatus & 0x10000) == 0) {
                            if (storeKitSEListControllerListener != null) {
                                Pair<Object, List> result = new Pair<Object, List>(category, titles);
                                storeKitSEListControllerListener.onItemLoaded(storeElementInterface, result, error);
                            }
                        }
                    }


                    @Override
                    public void issuesGot(Category category, List<IssueKiosk> issues, int callbackStatus, ConnectionError error) {
                        // Applies the same filter as titlesGot, here to the issue list.
                        if ((issues != null && issues.size() > 0) || (callbackStatus & 0x10000) == 0) {
                            if (storeKitSEListControllerListener != null) {
                                Pair<Object, List> result = new Pair<Object, List>(category, issues);
                                storeKitSEListControllerListener.onItemLoaded(storeElementInterface, result, error);
                            }
                        }
                    }

                    @Override
                    public void subCategoriesGot(Category parentCategory, List<Category> categories, int callbackStatus, ConnectionError error) {
                        if ((categories != null && categories.size() > 0) || (callbackStatus & 0x10000) == 0) {
                            if (storeKitSEListControllerListener != null) {
                                // The first element of the pair is the parent category, so
                                // receivers get the same owner-and-list shape as for titles and
                                // issues.
                                Pair<Object, List> result = new Pair<Object, List>(parentCategory, categories);
                                storeKitSEListControllerListener.onItemLoaded(storeElementInterface, result, error);
                            }
                        }
                    }

                    @Override
                    public void categoryGot(Category category, int categoryType, ConnectionError error) {
                        // This method reports a category lookup only on failure, as a pair with a
                        // null list; on success it sends nothing.
                        if (!ConnectionError.isSuccess(error)) {
                            if (storeKitSEListControllerListener != null) {
                                Pair<Object, List> result = new Pair<Object, List>(category, null);
                                storeKitSEListControllerListener.onItemLoaded(storeElementInterface, result, error);
                            }
                        }
                    }
                });
    }


    @Override
    public void loadData(StoreElementInterface storeElement, StoreKitSEListControllerListener<StoreElementInterface, Pair<Object, List>> storeKitSEListControllerListener) {
        // When no limit is given, -1 is passed down as issueLimit.
        loadData(storeElement, -1, storeKitSEListControllerListener);
    }

    @Override
    public void loadData(StoreElementInterface storeElement, int data, StoreKitSEListControllerListener<StoreElementInterface, Pair<Object, List>>  storeKitSEListControllerListener) {
        // An element type outside these three cases reaches no branch, and no listener call is
        // made.
        switch (storeElement.getType()) {
            case CATEGORY:
                loadCategoryData(storeElement, data, storeKitSEListControllerListener);
                break;
            case TITLE:
                loadTitleData(storeElement, data, storeKitSEListControllerListener);
                break;
            case STORE_MODEL:
                loadStoreModelData(storeElement, storeKitSEListControllerListener);
                break;
        }
    }

    public void loadStoreModelData(StoreElementInterface storeElement, StoreKitSEListControllerListener<StoreElementInterface, Pair<Object, List>> storeKitSEListControllerListener) {

    }

    @Override
    public void loadDataContainer(StoreElementInterface mData,
                                  StoreKitSEListContainerControllerListener<StoreElementInterface, Object> listener) {
        // Uses the same dispatch as loadData, but each branch delivers only the owning object
        // through onContainerLoaded.
        switch (mData.getType()) {

            case CATEGORY:
                loadCategory(mData, listener);
                break;
            case TITLE:
                loadTitle(mData, listener);
                break;
            case STORE_MODEL:
                loadStoreModel(mData, listener);
                break;
        }
    }

    protected void loadStoreModel(StoreElementInterface mData,
                                  StoreKitSEListContainerControllerListener<StoreElementInterface, Object> listener) {

    }

    protected void loadTitle(final StoreElementInterface storeElementInterface,
                             final StoreKitSEListContainerControllerListener<StoreElementInterface, Object> storeKitSEListControllerListener) {
        // For titles the reference is used as a bundle ID, and the fetched Title, possibly null,
        // is passed on with the connection error.
        _titleManager.retrieveTitleByBundleID(storeElementInterface.getReference(), 259, new Callback<Title>() {
            @Override
            public void callback(@Nullable Title title, int flags, @NonNull ConnectionError connectionError) {
                if (storeKitSEListControllerListener != null)
                    storeKitSEListControllerListener.onContainerLoaded(storeElementInterface, title, connectionError);
            }
        });
    }

    /**
     * Makes two chained requests: the title is looked up by bundle ID first, and its getId()
     * result is then used to fetch the issues. The issue request therefore cannot start until the
     * first callback returns.
     */
    protected void loadTitleData(final StoreElementInterface storeElementInterface, final int issueLimit, final StoreKitSEListControllerListener<StoreElementInterface, Pair<Object, List>> storeKitSEListControllerListener) {
        _titleManager.retrieveTitleByBundleID(storeElementInterface.getReference(), 259, new Callback<Title>() {
            @Override
            public void callback(@Nullable Title title, int flags, @NonNull ConnectionError connectionError) {

                if (title != null) {
                    _issueManager.retrieveIssueKioskListForTitle(title.getId(), 259, issueLimit, -1, new Callback<List<IssueKiosk>>() {
                        @Override
                        public void callback(@Nullable List<IssueKiosk> issues, int callbackStatus,
                                             @NonNull ConnectionError connectionError) {

                            // Uses the same non-empty-or-bit-clear filter as the category
                            // callbacks, and the pair carries the Title fetched above together
                            // with its issues.
                            if ((issues != null && issues.size() > 0) || (callbackStatus & 0x10000) == 0) {
                                if (storeKitSEListControllerListener != null) {
                                    Pair<Object, List> result = new Pair<Object, List>(title, issues);
                                    storeKitSEListControllerListener.onItemLoaded(storeElementInterface, result, connectionError);
                                }
                            }
                        }
                    });
                } else if (storeKitSEListControllerListener != null) {
                    //Send directly a error
                    Pair<Object, List> result = new Pair<Object, List>(null, null);
                    // A missing title skips the issue request, and the listener gets a pair of two
                    // nulls with the error from the title lookup.
                    storeKitSEListControllerListener.onItemLoaded(storeElementInterface, result, connectionError);
                }
            }
        });
    }
}
