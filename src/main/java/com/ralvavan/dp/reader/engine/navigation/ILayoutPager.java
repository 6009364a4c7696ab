/*
 * Contract for one pager item; since it extends OnPagerScrollListener, every item also gets the
 * pager's onPagerScroll calls with scroll, current and offset positions plus the margin.
 */
package com.ralvavan.dp.reader.engine.navigation;

import com.ralvavan.dp.reader.model.Constants;

/**
 * One item of a {@link Pager}: it goes through the states below as the pager preloads, loads,
 * starts and unloads it.
 */
public interface ILayoutPager extends OnPagerScrollListener {

    enum ComponentStateType {
        WaitingModel, ModelAdded, Preloaded, Loaded, Started, Unloaded, Destroyed
    }

    /**
     * Set through setLayoutPagerLoadListener to learn when this item's layout has loaded; the item
     * arrives typed as a plain Object.
     */
    interface LayoutPagerLoadListener {
        void onLayoutLoaded(Object layoutPager);
    }

    void buildUI();
    void destroy();
    ComponentStateType getComponentStateType();
    LayoutContainer getLayoutContainer();
    Pager getPager();
    int getPagerIndex();
    void initBounds(Constants.Rect bounds);
    void load();
    boolean next(boolean animated);
    void onPageTransitionStart();
    void onPause();
    void onResume();
    /**
     * preload and unload both take a SnapDirectionType, NONE or one of the four sides.
     */
    void preload(SnapDirectionType direction);
    boolean previous(boolean animated);
    void refresh();
    void setFactorScale(double scaleFactor);
    void setLayoutPagerLoadListener(LayoutPagerLoadListener listener);
    void setPagerIndex(int pagerIndex);
    void start();
    void unload(SnapDirectionType direction);
}
