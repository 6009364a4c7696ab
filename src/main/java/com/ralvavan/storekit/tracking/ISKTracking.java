/*
 * Tracking contract: factory methods hand out event objects, callers fill them in through chained
 * setters, and onTrackEvent receives the finished event. The events form one hierarchy rooted at
 * StoreEvent. StoreModelEvent adds a StoreModel, and SMStoreElementEvent adds a store element and
 * a reference. KioskElementEvent adds kiosk objects such as Title, Issue and Product, and the
 * search, container and video events specialise further. Because every event extends StoreEvent,
 * onTrackEvent accepts any of them.
 */
package com.ralvavan.storekit.tracking;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;

import java.util.List;

/**
 * Tracking of the StoreKit events: builds the events and receives them
 */
public interface ISKTracking {

    KioskElementEvent createKioskElementEvent();

    SEContainerEvent createSEContainerEvent();

    SMStoreElementEvent createSMStoreElementEvent();

    SMSearchEvent createSearchEvent();

    StoreEvent createStoreEvent();

    StoreModelEvent createStoreModelEvent();

    VideoEvent createStoreVideoEvent();

    /**
     * Takes the base StoreEvent type, so a receiver can use getType or the event's runtime
     * interface to tell events apart.
     */
    void onTrackEvent(@NonNull StoreEvent event);

    /**
     * Each setter returns the event, so calls can be chained, as in
     * createStoreEvent().setType(t).setTimestamp(ts), before the event is passed to onTrackEvent.
     */
    interface StoreEvent {
        @NonNull
        String getCurrentViewName();

        @Nullable
        String getMetadata();

        long getTimestamp();

        int getType();

        @Nullable
        Exception getException();

        /**
         * The base setters return StoreEvent rather than the subtype, so in a chain the subtype
         * setters must come first; for example, createSearchEvent().setTerms(s).setType(t)
         * compiles, but calling setType first loses access to setTerms without a cast.
         */
        @NonNull
        StoreEvent setCurrentViewName(String viewName);

        @NonNull
        StoreEvent setMetadata(String metadata);

        @NonNull
        StoreEvent setTimestamp(long timestamp);

        @NonNull
        StoreEvent setType(int type);

        @NonNull
        StoreEvent setException(Exception exception);
    }

    /**
     * setStoreModelRef returns StoreModelEvent, so on an element event it drops the chain down to
     * that type and hides setElementRef.
     */
    interface StoreModelEvent extends StoreEvent {
        StoreModelEvent setStoreModelRef(StoreModel storeModel);

        @Nullable
        StoreModel getStoreModelRef();
    }

    interface SMStoreElementEvent extends StoreModelEvent {
        @Nullable
        StoreElementInterface getElementRef();

        @Nullable
        String getReference();

        @NonNull
        SMStoreElementEvent setElementRef(StoreElementInterface ref);

        @NonNull
        SMStoreElementEvent setReference(String reference);
    }

    /**
     * Kiosk-level event carrying a source, product, title or title list, SKU and issue, plus a
     * push flag; its getters carry no nullability marks.
     */
    interface KioskElementEvent extends SMStoreElementEvent {
        Source getSourceRef();

        Product getProductRef();

        Title getTitleRef();

        List<Title> getTitlesRef();

        Sku getSkuRef();

        Issue getIssueRef();

        boolean isPush();

        @NonNull
        KioskElementEvent setSourceRef(Source source);

        @NonNull
        KioskElementEvent setProductRef(Product product);

        @NonNull
        KioskElementEvent setTitleRef(Title title);

        @NonNull
        KioskElementEvent setTitlesRef(List<Title> titles);

        @NonNull
        KioskElementEvent setSkuRef(Sku sku);

        @NonNull
        KioskElementEvent setIssueRef(Issue issue);

        @NonNull
        KioskElementEvent setIsPush(boolean isPush);
    }

    /**
     * Being a KioskElementEvent, a search event can carry kiosk references alongside its terms and
     * result count; getTerms may return null.
     */
    interface SMSearchEvent extends KioskElementEvent {
        int getResultCount();

        @Nullable
        String getTerms();

        SMSearchEvent setResultCount(int resultCount);

        SMSearchEvent setTerms(String terms);
    }

    /**
     * Adds an item name on top of the kiosk references.
     */
    interface SEContainerEvent extends KioskElementEvent {
        String getItemName();

        @NonNull
        SEContainerEvent setItemName(String itemName);
    }

    /**
     * Built on the element event rather than the kiosk one, so it carries no kiosk references; its
     * setters return VideoEvent for chaining.
     */
    interface VideoEvent extends SMStoreElementEvent {
        String getVideoId();

        String getVideoName();

        String getVideoUrl();

        VideoEvent setVideoId(String id);

        VideoEvent setVideoName(String name);

        VideoEvent setVideoUrl(String url);
    }
}
