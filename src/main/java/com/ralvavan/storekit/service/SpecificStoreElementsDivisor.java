/*
 * Sorts a tree of store elements into typed lists by render mode, and for banners also by type. It
 * descends into containers, so nested elements land in the same lists as top-level ones.
 * divideStoreElements must run before any getter. It allocates fresh lists, so getters return null
 * before the first call and each later call rebuilds the lists from scratch. It then walks the
 * stored element list recursively. The getters hand back the lists held in the fields themselves.
 */
package com.ralvavan.storekit.service;

import com.ralvavan.storekit.entity.StoreElement;
import com.ralvavan.storekit.entity.StoreElementBanner;
import com.ralvavan.storekit.entity.StoreElementCard;
import com.ralvavan.storekit.entity.StoreElementContainer;
import com.ralvavan.storekit.entity.StoreElementGrid;
import com.ralvavan.storekit.entity.StoreElementList;
import com.ralvavan.storekit.entity.StoreElementMediaBanner;
import com.ralvavan.storekit.entity.StoreElementNative;
import com.ralvavan.storekit.entity.StoreElementPager;
import com.ralvavan.storekit.entity.StoreElementSubscription;
import com.ralvavan.storekit.entity.StoreElementVideo;
import com.ralvavan.storekit.entity.enums.StoreElementRender;
import com.ralvavan.storekit.entity.enums.StoreElementType;

import java.util.ArrayList;
import java.util.List;

public class SpecificStoreElementsDivisor {

    /**
     * Held by reference, not copied; it must not be null when divideStoreElements runs, because
     * the loop iterates it directly.
     */
    private List<StoreElement> _storeElements;

    private List<StoreElementBanner> _storeElementBanners;
    private List<StoreElementList> _storeElementLists;
    private List<StoreElementPager> _storeElementPager;
    private List<StoreElementNative> _storeElementNativeViews;
    private List<StoreElementVideo> _storeElementVideos;
    private List<StoreElementMediaBanner> _storeElementMediaBanner;
    private List<StoreElementGrid> _storeElementGrids;
    private List<StoreElementCard> _storeElementCards;
    private List<StoreElementSubscription> _storeElementSubscriptions;

    public SpecificStoreElementsDivisor(List<StoreElement> storeElements) {
        _storeElements = storeElements;
    }


    /**
     * Each element goes into at most one list, chosen by the first matching branch. Order matters:
     * a Banner of type HTML_WEB becomes a media banner, a Banner of type VIDEO becomes a video,
     * and any other Banner becomes a plain banner. The casts assume the concrete class matches the
     * render and type; an element whose render matches no branch is not added to any list.
     */
    private void addStoreElementsInSpecificList(List<StoreElement> storeElements) {
        for (StoreElement element : storeElements) {

            if (StoreElementRender.Banner.equals(element.getRender()) && StoreElementType.HTML_WEB.equals(element.getType())) {
                _storeElementMediaBanner.add((StoreElementMediaBanner) element);

            } else if (StoreElementRender.Banner.equals(element.getRender()) && StoreElementType.VIDEO.equals(element.getType())) {
                _storeElementVideos.add((StoreElementVideo) element);

            } else if (StoreElementRender.Banner.equals(element.getRender())) {
                _storeElementBanners.add((StoreElementBanner) element);

            } else if (StoreElementRender.Grid.equals(element.getRender())) {
                _storeElementGrids.add((StoreElementGrid) element);

            }else if (StoreElementRender.Card.equals(element.getRender())) {
                _storeElementCards.add((StoreElementCard) element);

            } else if (StoreElementRender.List.equals(element.getRender())) {
                _storeElementLists.add((StoreElementList) element);

            } else if (StoreElementRender.Pager.equals(element.getRender())) {
                _storeElementPager.add((StoreElementPager) element);

            } else if (StoreElementRender.Native.equals(element.getRender())) {
                _storeElementNativeViews.add((StoreElementNative) element);

            } else if (StoreElementRender.Container.equals(element.getRender())) {
                // A subscription container is both listed itself and descended into. Any other
                // container is not listed, only its children; for example, a container holding a
                // grid and a list yields one grid and one list.
                if (StoreElementType.SUBSCRIPTION.equals(element.getType())) {
                    _storeElementSubscriptions.add((StoreElementSubscription) element);
                }
                StoreElementContainer sec = (StoreElementContainer) element;

                // A null child list is skipped and an empty one ends the recursion at once;
                // recursion depth equals the nesting depth of containers.
                if (sec.getElements() != null)
                    addStoreElementsInSpecificList(sec.getElements());
            }
        }
    }

    public SpecificStoreElementsDivisor divideStoreElements() {

        // Reallocating every list makes a second call rebuild the lists instead of appending
        // duplicates.
        this._storeElementBanners = new ArrayList<>();
        this._storeElementLists = new ArrayList<>();
        this._storeElementPager = new ArrayList<>();
        this._storeElementNativeViews = new ArrayList<>();
        this._storeElementVideos = new ArrayList<>();
        this._storeElementMediaBanner = new ArrayList<>();
        this._storeElementGrids = new ArrayList<>();
        this._storeElementCards = new ArrayList<>();
        this._storeElementSubscriptions = new ArrayList<>();

        this.addStoreElementsInSpecificList(_storeElements);

        // Returning this allows chaining, as in new
        // SpecificStoreElementsDivisor(elements).divideStoreElements().getStoreElementGrids().
        return this;
    }

    public List<StoreElementBanner> getStoreElementBanners() {
        return _storeElementBanners;
    }

    public List<StoreElementCard> getStoreElementCards() {
        return _storeElementCards;
    }

    public List<StoreElementGrid> getStoreElementGrids() {
        return _storeElementGrids;
    }

    public List<StoreElementList> getStoreElementLists() {
        return _storeElementLists;
    }

    public List<StoreElementMediaBanner> getStoreElementMediaBanner() {
        return _storeElementMediaBanner;
    }

    public List<StoreElementNative> getStoreElementNativeViews() {
        return _storeElementNativeViews;
    }

    public List<StoreElementPager> getStoreElementPager() {
        return _storeElementPager;
    }

    public List<StoreElementSubscription> getStoreElementSubscriptions() {
        return _storeElementSubscriptions;
    }

    public List<StoreElementVideo> getStoreElementVideos() {
        return _storeElementVideos;
    }
}
