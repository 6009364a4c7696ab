/*
 * Maps an integer render code to a concrete store element view, with one overridable creator
 * method per render kind. createStoreElementView tests the code against each StoreElementRender
 * code in turn and hands off to the matching creator. A code that matches none keeps an anonymous
 * placeholder view whose getType echoes the requested code and whose model and animation hooks do
 * nothing. Subclasses can override single creators to use other views without changing the
 * dispatch.
 */
package com.ralvavan.storekit.factory;

import android.content.Context;

import com.ralvavan.storekit.entity.enums.StoreElementRender;
import com.ralvavan.storekit.entity.interfaces.StoreElementNativeInterface;
import com.ralvavan.storekit.factory.interfaces.StoreKitStoreElementFactoryInterface;
import com.ralvavan.storekit.view.AbsStoreElementView;
import com.ralvavan.storekit.view.bannerview.generic.media.MediaBannerView;
import com.ralvavan.storekit.view.cardview.StoreElementCardView;
import com.ralvavan.storekit.view.containerview.StoreElementSubscriptionView;
import com.ralvavan.storekit.view.featureditem.StoreElementFeaturedItemView;
import com.ralvavan.storekit.view.gridview.StoreElementGridView;
import com.ralvavan.storekit.view.listview.StoreElementListView;

/**
 * StoreKitStoreElementFactoryImpl.
 *
 * Creates the correct view for an {@link AbsStoreElementView}
 */
public class StoreKitStoreElementFactoryImpl implements StoreKitStoreElementFactoryInterface<AbsStoreElementView> {

    @Override
    public AbsStoreElementView createStoreElementView(Context context, final int viewType) {

        // Built before the dispatch so that an unmatched code still yields a view; it is replaced
        // whenever a branch below matches.
        AbsStoreElementView view = new AbsStoreElementView(context) {
            @Override
            public void updateModel(Object objectModel) {

            }

            @Override
            public void animateItemInRecyclerView(int position, int itemActionFlag, int repetitionType) {

            }

            @Override
            public int getType() {
                // Read from the final parameter, so the placeholder reports the code it was asked
                // for, for example 99, rather than a render type.
                return viewType;
            }

            @Override
            public boolean isElementHorizontallyScrollable() {
                // The placeholder never scrolls horizontally.
                return false;
            }
        };

        // Matches on the enum's stored codes rather than ordinals, so a Banner is chosen by code 1
        // and a Grid by code 4.
        if (viewType == StoreElementRender.Banner.getTypeCode()) {
            view = createStoreElementBannerView(context);
        }
        else if (viewType == StoreElementRender.Grid.getTypeCode()) {
            view = createStoreElementGridView(context);
        }
        else if (viewType == StoreElementRender.List.getTypeCode()) {
            view = createStoreElementListView(context);
        }
        else if (viewType == StoreElementRender.Native.getTypeCode()) {
            view = createStoreElementNativeView(context);
        }
        else if (viewType == StoreElementRender.Pager.getTypeCode()) {
            // A Pager code produces the featured item view, not a class of its own.
            view = createStoreElementPagerView(context);
        }
        else if (viewType == StoreElementRender.Card.getTypeCode()) {
            view = createStoreElementCardView(context);
        }
        else if (viewType == StoreElementRender.Container.getTypeCode()) {
            // A Container code produces the subscription view.
            view = createStoreSubscriptionView(context);
        }
        return view;
    }

	@Override
    public AbsStoreElementView createStoreElementBannerView(Context context) {
        // The banner type argument is inferred from the declared return type.
        return new MediaBannerView<>(context);
    }

	@Override
    public AbsStoreElementView createStoreElementCardView(Context context) {
        return new StoreElementCardView(context);
    }

	@Override
    public AbsStoreElementView createStoreElementGridView(Context context) {
        return new StoreElementGridView(context);
    }

	@Override
    public AbsStoreElementView createStoreElementListView(Context context) {
        return new StoreElementListView(context);
    }

	@Override
    public AbsStoreElementView<StoreElementNativeInterface> createStoreElementNativeView(Context context) {
        return null;
    }

	@Override
    public AbsStoreElementView createStoreElementPagerView(Context context) {
        return new StoreElementFeaturedItemView(context);
    }

    @Override
    public AbsStoreElementView createStoreSubscriptionView(Context context) {
        return new StoreElementSubscriptionView(context);
    }
}
