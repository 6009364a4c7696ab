/*
 * Builds store tracking events and defines the event classes it hands out. The classes form one
 * chain of subclasses: SKStoreEvent holds the common fields, SKStoreModelEvent adds a store model,
 * SKSMStoreElementEvent adds a store element and reference, and SKKioskElementEvent adds kiosk
 * content refs. SKSearchEvent and SKSEContainerEvent extend that chain, and SKVideoEvent branches
 * off from the store element level. Each setter returns the same event, so callers can chain the
 * calls that fill an event. onTrackEvent has an empty body here, so passing an event to this class
 * has no effect.
 */
package com.ralvavan.storekit.tracking;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;

import java.util.List;

/**
 * Each create method returns a new, empty event. Nothing is cached or shared between calls.
 */
public class SKTrackingImpl implements ISKTracking {

    @Override
    public KioskElementEvent createKioskElementEvent() {
        // The instance returned here also carries the store element, store model and base event
        // fields it inherits.
        return new SKKioskElementEvent();
    }

    @Override
    public SEContainerEvent createSEContainerEvent() {
        return new SKSEContainerEvent();
    }

    @Override
    public SMStoreElementEvent createSMStoreElementEvent() {
        return new SKSMStoreElementEvent();
    }

    @Override
    public SMSearchEvent createSearchEvent() {
        // A search event is a kiosk element event, so besides terms and a count it can hold
        // product, title and issue refs.
        return new SKSearchEvent();
    }

    @Override
    public StoreEvent createStoreEvent() {
        return new SKStoreEvent();
    }

    @Override
    public StoreModelEvent createStoreModelEvent() {
        return new SKStoreModelEvent();
    }

    @Override
    public VideoEvent createStoreVideoEvent() {
        return new SKVideoEvent();
    }

    /**
     * The event is neither stored nor forwarded, so it is simply dropped.
     */
    @Override
    public void onTrackEvent(@NonNull StoreEvent event) {

    }

    public static class SKSearchEvent extends SKKioskElementEvent implements SMSearchEvent {

        /**
         * Stays 0 until setResultCount is called, so an event without a count reads the same as a
         * search with no results.
         */
        protected int _resultCount;
        protected String _requestTerms;

        @Override
        public int getResultCount() {
            return _resultCount;
        }

        @Override
        @Nullable
        public String getTerms() {
            return _requestTerms;
        }

        @NonNull
        @Override
        public SMSearchEvent setResultCount(int resultCount) {
            _resultCount = resultCount;
            return this;
        }

        @NonNull
        @Override
        public SMSearchEvent setTerms(String terms) {
            _requestTerms = terms;
            return this;
        }

    }

    public static class SKKioskElementEvent extends SKSMStoreElementEvent implements KioskElementEvent {

        /**
         * Each ref is null until its setter is called. The getters return these references as they
         * were stored.
         */
        protected Source _source;
        protected Product _product;
        protected Title _title;
        protected List<Title> _titles;
        protected Sku _sku;
        protected Issue _issue;
        protected boolean _isPush;

        @Nullable
        @Override
        public Source getSourceRef() {
            return _source;
        }

        @Nullable
        @Override
        public Product getProductRef() {
            return _product;
        }

        @Nullable
        @Override
        public Title getTitleRef() {
            return _title;
        }

        @Nullable
        @Override
        public List<Title> getTitlesRef() {
            return _titles;
        }

        /**
         * Falls back to the sku of the issue when no sku was set
         */
        @Nullable
        @Override
        public Sku getSkuRef() {
            // An explicit sku takes priority over the issue's sku. For example, with only
            // setIssueRef(issue) called, this returns issue.getSku(). After setSkuRef(s) it
            // returns s even if the issue has another sku. With neither set it returns null.
            if (_sku == null && _issue != null) {
                return _issue.getSku();
            }
            return _sku;
        }

        @Nullable
        @Override
        public Issue getIssueRef() {
            return _issue;
        }

        @Override
        public boolean isPush() {
            return _isPush;
        }

        @Override
        @NonNull
        public KioskElementEvent setSourceRef(Source source) {
            _source = source;
            return this;
        }

        @Override
        @NonNull
        public KioskElementEvent setProductRef(Product product) {
            _product = product;
            return this;
        }

        @Override
        @NonNull
        public KioskElementEvent setTitleRef(Title title) {
            _title = title;
            return this;
        }

        @Override
        @NonNull
        public KioskElementEvent setTitlesRef(List<Title> titles) {
            _titles = titles;
            return this;
        }

        @Override
        @NonNull
        public KioskElementEvent setSkuRef(Sku sku) {
            _sku = sku;
            return this;
        }

        @Override
        @NonNull
        public KioskElementEvent setIssueRef(Issue issue) {
            _issue = issue;
            return this;
        }

        @Override
        @NonNull
        public KioskElementEvent setIsPush(boolean isPush) {
            _isPush = isPush;
            return this;
        }

    }

    public static class SKSMStoreElementEvent extends SKStoreModelEvent implements SMStoreElementEvent {

        protected StoreElementInterface _storeElement;
        protected String _referenceName;

        @Override
        @Nullable
        public StoreElementInterface getElementRef() {
            return _storeElement;
        }

        @Override
        @Nullable
        public String getReference() {
            // The result comes from the first source that gives a value: an explicit name, then
            // the element's own reference, then an empty string. TextUtils.isEmpty treats null and
            // "" the same way. So setReference("") with an element set still returns the element's
            // reference.
            if (!TextUtils.isEmpty(_referenceName)) {
                return _referenceName;
            } else if (_storeElement != null) {
                return getElementRef().getReference();
            }
            // When neither source is available the result is an empty string, not null.
            return "";
        }

        @Override
        @NonNull
        public SKSMStoreElementEvent setElementRef(StoreElementInterface ref) {
            _storeElement = ref;
            return this;
        }

        /**
         * Set the reference of a new {@link StoreElementInterface} to track
         *
         * @param reference the reference to set
         * @return the current event to let multiple calls possible
         */
        @Override
        @NonNull
        public SMStoreElementEvent setReference(String reference) {
            // This only overrides what getReference returns. The element ref is left unchanged.
            _referenceName = reference;
            return this;
        }

    }

    public static class SKStoreModelEvent extends SKStoreEvent implements StoreModelEvent {

        /**
         * Holds whatever was passed to setStoreModelRef, and is null until then.
         */
        protected StoreModel _storeModel;

        @NonNull
        @Override
        public StoreModelEvent setStoreModelRef(StoreModel mRef) {
            _storeModel = mRef;
            return this;
        }

        @Override
        @Nullable
        public StoreModel getStoreModelRef() {
            return _storeModel;
        }

    }

    public static class SKStoreEvent implements StoreEvent {

        public enum SKTrackingFromViewType {
            deeplink,
            detailview,
            se_spotlightReference,
            se_subscription,
            push,
            unknown
        }

        protected String _metadata;
        protected String _viewName;
        /**
         * Defaults to 0 when setType is never called.
         */
        protected int _type;
        protected long _timestamp;
        protected Exception _exception;

        /**
         * The timestamp records when the event object was created, not when it is tracked.
         * setTimestamp replaces it.
         */
        public SKStoreEvent() {
            _timestamp = System.currentTimeMillis();
        }

        @Override
        @NonNull
        public String getCurrentViewName() {
            return _viewName;
        }

        @Override
        @Nullable
        public String getMetadata() {
            return _metadata;
        }

        @Override
        public long getTimestamp() {
            return _timestamp;
        }

        @Override
        public int getType() {
            return _type;
        }

        @Override
        @Nullable
        public Exception getException() {
            return _exception;
        }

        @Override
        @NonNull
        public StoreEvent setCurrentViewName(String viewName) {
            _viewName = viewName;
            return this;
        }

        @Override
        @NonNull
        public StoreEvent setMetadata(String metadata) {
            _metadata = metadata;
            return this;
        }

        /**
         * Override the default timestamp of event
         *
         * @param timestamp event timestamp
         * @return the current event to let multiple calls possible
         */
        @Override
        @NonNull
        public StoreEvent setTimestamp(long timestamp) {
            _timestamp = timestamp;
            return this;
        }

        @Override
        @NonNull
        public StoreEvent setType(int type) {
            _type = type;
            return this;
        }

        @Override
        @NonNull
        public SKStoreEvent setException(Exception exception) {
            _exception = exception;
            return this;
        }

    }

    /**
     * Adds an item name to a kiosk element event. All product, title, sku and issue handling is
     * inherited, including the sku fallback.
     */
    public static class SKSEContainerEvent extends SKKioskElementEvent implements SEContainerEvent {

        protected String _itemName;

        @Nullable
        @Override
        public String getItemName() {
            return _itemName;
        }

        @Override
        @NonNull
        public SKSEContainerEvent setItemName(String itemName) {
            _itemName = itemName;
            return this;
        }

    }

    /**
     * Extends the store element level directly, so a video event has a reference and element but
     * no kiosk product or issue refs.
     */
    public static class SKVideoEvent extends SKSMStoreElementEvent implements VideoEvent {

        protected String _videoId;
        protected String _videoName;
        protected String _videoUrl;

        @Nullable
        @Override
        public String getVideoId() {
            return _videoId;
        }

        @Nullable
        @Override
        public String getVideoName() {
            return _videoName;
        }

        @Nullable
        @Override
        public String getVideoUrl() {
            return _videoUrl;
        }

        /**
         * The three video setters return SKVideoEvent rather than the interface type, so chained
         * calls can keep using the video-specific setters.
         */
        @NonNull
        @Override
        public SKVideoEvent setVideoId(String id) {
            _videoId = id;
            return this;
        }

        @NonNull
        @Override
        public SKVideoEvent setVideoName(String name) {
            _videoName = name;
            return this;
        }

        @NonNull
        @Override
        public SKVideoEvent setVideoUrl(String url) {
            _videoUrl = url;
            return this;
        }

    }

}
