/*
 * A store element view for the Card render, built around a single spotlight view. buildUI inflates
 * the spotlight layout and adds it as a child. updateModel passes each store element on to that
 * child, which loads and shows the issue itself. The view always takes the full width and wraps
 * its content in height, it reports that it cannot scroll horizontally, and it does no recycler
 * animation.
 */
package com.ralvavan.storekit.view.cardview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.entity.enums.StoreElementRender;
import com.ralvavan.storekit.entity.interfaces.StoreElementCardInterface;
import com.ralvavan.storekit.view.AbsStoreElementView;

/**
 * {@link AbsStoreElementView} for {@link StoreElementRender#Card}
 */
public class StoreElementCardView extends AbsStoreElementView<StoreElementCardInterface> {

    /**
     * Created in buildUI; updateModel dereferences it, so buildUI must run before any model
     * arrives.
     */
    protected StoreElementSpotlightView _storeElementSpotlightView;

    public StoreElementCardView(Context context) {
        super(context);
    }

    public StoreElementCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreElementCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StoreElementCardView(Context context, AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void buildUI() {
        super.buildUI();
        // The layout is inflated with attachToRoot set to false and then added explicitly, so the
        // view is added exactly once and the cast applies to the layout's root.
        _storeElementSpotlightView = (StoreElementSpotlightView) LayoutInflater.from(
                getContext()).inflate(R.layout.sk_se_spotlight, this, false);
        addView(_storeElementSpotlightView);
    }

    @Override
    public int getType() {
        // The type code comes from the Card render value, which ties this view to that render.
        return StoreElementRender.Card.getTypeCode();
    }

    @Override
    public void updateModel(StoreElementCardInterface storeElement) {
        super.updateModel(storeElement);
        // Runs after the base update, so the spotlight view gets the same element that the base
        // view has just stored.
        _storeElementSpotlightView.updateStoreElement(storeElement);
    }


    @Override
    public boolean isElementHorizontallyScrollable() {
        return false;
    }

    @Override
    public void animateItemInRecyclerView(int position, int top, int left) {

    }

    @Override
    public void updateStoreElementViewSize() {

        ViewGroup.LayoutParams layoutParams;
        // Existing parameters are reused so that their concrete type and other fields, such as
        // margins, stay; only when there are none is a new FrameLayout parameter object built.
        if(getLayoutParams() != null){
            layoutParams = getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // The parameters are set again even when they were edited in place, because
        // setLayoutParams also requests a new layout.
        setLayoutParams(layoutParams);
    }
}
