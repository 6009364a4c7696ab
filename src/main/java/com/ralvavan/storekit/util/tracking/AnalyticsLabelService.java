/*
 * Turns store items into readable analytics labels and always delivers them through an
 * ILabelRetriever callback instead of returning them. Each public entry point checks an item's
 * type or link type, then either hands back a label it already has or routes the item's reference
 * to a protected retrieve method. That method asks the category, issue or title manager, or the
 * store model coordinator, and forwards a name from the response. The four collaborators are taken
 * once from the application singleton at construction. When a lookup yields no usable response, or
 * a type matches no branch, the listener is never called, so callers cannot wait on it.
 */
package com.ralvavan.storekit.util.tracking;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.manager.category.interfaces.CategoryManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.entity.enums.StoreElementType;
import com.ralvavan.storekit.entity.interfaces.StoreElementCardInterface;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.ralvavan.storekit.listener.StoreModelCoordinatorListener;
import com.ralvavan.storekit.service.interfaces.StoreModelCoordinatorInterface;

import java.util.List;

public class AnalyticsLabelService {
    /**
     * Protected, so a subclass can replace them after the constructor runs; every retrieve method
     * reads them at call time.
     */
    protected CategoryManagerInterface _categoryManager;
    protected IssueManagerInterface _issueManager;
    protected TitleManagerInterface _titleManager;
    protected StoreModelCoordinatorInterface _storeModelCoordinator;

    /**
     * Requires StoreKitApplication.getInstance() to be ready, since all four collaborators are
     * read from it here and never looked up again.
     */
    public AnalyticsLabelService() {
        _categoryManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getCategoryManager();
        _issueManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager();
        _titleManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getTitleManager();
        _storeModelCoordinator = StoreKitApplication.getInstance().getStoreModelCoordinator();
    }

    /**
     * Chooses the lookup by the featured item's link type and uses the link source as the id; e.g.
     * a category link with source "42" ends with the category manager's name for "42". Any other
     * link type reports the raw source itself as the label, synchronously.
     */
    public void getFeatureItemLabel(CellViewItem cellViewItem, final ILabelRetriever listener) {
        if (cellViewItem.getData().getMediaLinkType() == FeaturedItemInfo.FeaturedItemLinkType.category) {
            retrieveCategoryName(cellViewItem.getData().getMediaLinkSrc(), listener);
        } else if (cellViewItem.getData().getMediaLinkType() == FeaturedItemInfo.FeaturedItemLinkType.issue) {
            retrieveIssueName(cellViewItem.getData().getMediaLinkSrc(), listener);
        } else if (cellViewItem.getData().getMediaLinkType() == FeaturedItemInfo.FeaturedItemLinkType.title) {
            retrieveTitleName(cellViewItem.getData().getMediaLinkSrc(), listener);
        } else {
            listener.onLabelRetrieved(cellViewItem.getData().getMediaLinkSrc());
        }
    }

    /**
     * A non-empty card label wins. Otherwise a category card is resolved by its reference, and
     * every other card falls back to the issue's title name, so issue must be non-null whenever
     * the card has no label and is not a category.
     */
    public void getSpotlightLabel(StoreElementCardInterface spotlightItem, IssueKiosk issue, @NonNull final ILabelRetriever listener) {
        if (!TextUtils.isEmpty(spotlightItem.getLabel())){
            //if you put specific name in spotlight card
            listener.onLabelRetrieved(spotlightItem.getLabel());
        } else if (StoreElementType.CATEGORY.equals(spotlightItem.getType())) {
            //if not label and type category
            retrieveCategoryName(spotlightItem.getReference(), listener);
        } else {
            listener.onLabelRetrieved(issue.getTitleName());
        }
    }

    /**
     * Maps each store element type to its lookup; a subscription is labelled by the string form of
     * its references list. A type outside these five branches produces no callback at all.
     */
    public void getStoreElementLabel(StoreElementInterface storeElement, @NonNull final ILabelRetriever listener) {
        if (storeElement.getType() == StoreElementType.STORE_MODEL) {
            retrieveStoreModelName(storeElement.getReference(), listener);
        } else if (storeElement.getType() == StoreElementType.ISSUE) {
            retrieveIssueName(storeElement.getReference(), listener);
        } else if (storeElement.getType() == StoreElementType.TITLE) {
            retrieveTitleName(storeElement.getReference(), listener);
        } else if (storeElement.getType() == StoreElementType.CATEGORY) {
            retrieveCategoryName(storeElement.getReference(), listener);
        } else if (storeElement.getType() == StoreElementType.SUBSCRIPTION) {
            listener.onLabelRetrieved(storeElement.getReferences().toString());
        }
    }

    /**
     * Issue and IssueKiosk both resolve through the issue manager. An empty id, a null class or
     * any other class leaves the listener uncalled.
     */
    public void getViewName(@NonNull String id, @NonNull Class itemClass, @NonNull final ILabelRetriever listener) {
        if (!TextUtils.isEmpty(id) && itemClass != null) {
            if (itemClass.equals(Issue.class) || itemClass.equals(IssueKiosk.class)) {
                retrieveIssueName(id, listener);
            } else if (itemClass.equals(Title.class)) {
                retrieveTitleName(id, listener);
            } else if (itemClass.equals(Category.class)) {
                retrieveCategoryName(id, listener);
            }
        }
    }

    /**
     * The second argument 259 is passed unchanged to every manager lookup in this class.
     */
    protected void retrieveCategoryName(String categoryId, final ILabelRetriever listener) {
        _categoryManager.retrieveCategory(categoryId, 259, new Callback<Category>() {
            // Per-request flag: if the manager invokes this callback more than once, only the
            // first non-null response reaches the listener. The ConnectionError is not read, and a
            // null response simply yields no label.
            boolean isNotified = false;

            @Override
            public void callback(@Nullable Category response, int requestID, @NonNull ConnectionError error) {
                if (response != null && !isNotified) {
                    isNotified = true;
                    listener.onLabelRetrieved(response.getName());
                }
            }
        });
    }

    protected void retrieveIssueName(String issueId, final ILabelRetriever listener) {
        _issueManager.retrieveIssueKiosk(issueId, 259, new Callback<IssueKiosk>() {
            boolean isNotified = false;

            @Override
            public void callback(@Nullable IssueKiosk response, int requestID, @NonNull ConnectionError error) {
                if (response != null && !isNotified) {
                    isNotified = true;
                    // Joins title and issue names with an underscore, e.g. title "Daily" and issue
                    // "March" give "Daily_March".
                    listener.onLabelRetrieved(response.getTitleName() + "_" + response.getName());
                }
            }
        });
    }

    protected void retrieveStoreModelName(String storeModelId, final ILabelRetriever listener) {
        _storeModelCoordinator.getStoreModelWithKey(storeModelId, new StoreModelCoordinatorListener() {
            boolean isNotified = false;

            // Only single-model retrieval matters here; the list and persistence notifications are
            // ignored.
            @Override
            public void onStoreModelListPersisted(List<StoreModel> models, ConnectionError error) {
            }

            @Override
            public void onStoreModelRetrieved(StoreModel model, ConnectionError error) {
                // Unlike the other lookups, a model with an empty display name is also skipped, so
                // the listener only ever hears a non-empty name.
                if (model != null && !TextUtils.isEmpty(model.getDisplayName()) && !isNotified) {
                    isNotified = true;
                    listener.onLabelRetrieved(model.getDisplayName());
                }
            }

            @Override
            public void onStoreModelPersisted(StoreModel model, ConnectionError error) {
            }

            @Override
            public void onStoreModelListRetrieved(List<StoreModel> models, ConnectionError error) {
            }

        });
    }

    protected void retrieveTitleName(String titleId, final ILabelRetriever listener) {
        // The id goes to the manager's bundle-ID lookup, and the title's name becomes the label.
        _titleManager.retrieveTitleByBundleID(titleId, 259, new Callback<Title>() {
            boolean isNotified = false;

            @Override
            public void callback(@Nullable Title response, int requestID, @NonNull ConnectionError error) {
                if (response != null && !isNotified) {
                    isNotified = true;
                    listener.onLabelRetrieved(response.getName());
                }
            }
        });
    }

    /**
     * Single-method callback. Depending on the branch taken, it may run synchronously inside the
     * calling method or later from a manager callback.
     */
    public interface ILabelRetriever {

        void onLabelRetrieved(String label);

    }

}
