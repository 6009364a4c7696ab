/*
 * Base FrameLayout for one store element in the vertical recycler view, bound to its model through
 * updateModel. Binding clears the cached analytics label, then sizes and colours the view from the
 * model. Touch handling forwards gestures to a sticky-header dispatcher when the model is sticky.
 * The label is fetched once through AnalyticsLabelService and cached until the next model arrives.
 * Touches, layout, resizing by model and detail navigation all read the model, so updateModel must
 * run before them.
 */
package com.ralvavan.storekit.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.parallax.StoreKitItemParallaxed;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.entity.enums.StoreElementType;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.ralvavan.storekit.util.tracking.AnalyticsLabelService;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;
import com.ralvavan.storekit.view.itemdecoration.sticky.StickyHeaderGestureDispatcher;
import com.ralvavan.storekit.view.recyclerview.RecyclerViewVertical;

public abstract class AbsStoreElementView<Model extends StoreElementInterface>
        extends FrameLayout
        implements StoreKitGenericItemInterface<Model>,
        RecyclerViewVertical.HorizontalScrollableElementInterface,
        StoreKitItemParallaxed {

    /**
     * Set only by updateModel and null until then; the touch, sizing, colour and navigation
     * methods dereference it.
     */
    protected Model _storeElement;
    protected StickyHeaderGestureDispatcher _stickyHeaderGestureDispatcher;
    protected AnalyticsLabelService _analyticsLabelService;
    /**
     * Cache for getLabel; null or empty means the label has not yet been fetched for the current
     * model.
     */
    protected String _analyticsLabel;

    public AbsStoreElementView(Context context) {
        this(context, null);
    }

    public AbsStoreElementView(Context context, AttributeSet attrs) {
        // Passes -1 as defStyleAttr. Both the three- and four-argument constructors call buildUI,
        // so every construction path ends with the label service and gesture dispatcher created.
        this(context, attrs, -1);
    }

    public AbsStoreElementView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        buildUI();
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21, hence the annotation;
     * callers must guard it on older devices.
     */
    @TargetApi(value = 21)
    public AbsStoreElementView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        buildUI();
    }

    /**
     * Does nothing here; an override receives the recycler height, a top margin, the scroll offset
     * and the velocity.
     */
    public void animateItemInRecyclerView(int recylerViewHeight, int topMargin, int scrollY, float velocity) {

    }

    /**
     * Called from the constructor, before any subclass field initialisers have run, so an override
     * must not rely on subclass fields and should call super to keep both helpers.
     */
    protected void buildUI() {
        _analyticsLabelService = new AnalyticsLabelService();
        _stickyHeaderGestureDispatcher = new StickyHeaderGestureDispatcher();
    }

    /**
     * Returns the cached label synchronously when present. Otherwise it asks the service, stores
     * what comes back, then forwards it. The storeElement argument, not the bound model, decides
     * the lookup, and if the service never calls back the cache stays empty and the next call asks
     * again.
     */
    public void getLabel(StoreElementInterface storeElement, @NonNull final AnalyticsLabelService.ILabelRetriever listener) {
        if (TextUtils.isEmpty(_analyticsLabel)) {
            _analyticsLabelService.getStoreElementLabel(storeElement, new AnalyticsLabelService.ILabelRetriever() {
                @Override
                public void onLabelRetrieved(String label) {
                    _analyticsLabel = label;
                    listener.onLabelRetrieved(label);
                }
            });
        } else {
            listener.onLabelRetrieved(_analyticsLabel);
        }
    }

    /**
     * Retrieve the model set by updateModel(Model model) method (kind of getter like)
     *
     * @return the model updated by updateModel(Model model)
     */
    public Model getModel() {
        return _storeElement;
    }

    /**
     * Return the type of this view.
     *
     * @return the type of the element
     */
    public abstract int getType();

    public StickyHeaderGestureDispatcher getStickyHeaderGestureDispatcher() {
        return _stickyHeaderGestureDispatcher;
    }

    /**
     * Any type other than issue, title or store model, including subscription, maps to
     * Category.class; the result is sent as EXTRA_ITEM_CLASS.
     */
    public Class getStoreElementClassType() {

        if (_storeElement.getType() == StoreElementType.ISSUE) {
            return Issue.class;
        } else if (_storeElement.getType() == StoreElementType.TITLE) {
            return Title.class;
        } else if (_storeElement.getType() == StoreElementType.STORE_MODEL) {
            return StoreModel.class;
        } else {
            return Category.class;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Only sticky elements intercept, and then the dispatcher decides; non-sticky ones always
        // let children receive the events.
        if (_storeElement.isSticky()) {
            if (_stickyHeaderGestureDispatcher != null) {
                return _stickyHeaderGestureDispatcher.onInterceptTouchEvent(this, ev);
            }
        }

        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Animation runs only on real layout changes while attached, passing the parent's height
        // with zero margin and zero scroll.
        if ( getParent() != null ) {
            if ( changed ) {
                animateItemInRecyclerView(((View) getParent()).getHeight(), 0, 0);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (_storeElement.isSticky() && _stickyHeaderGestureDispatcher != null) {
            handled = _stickyHeaderGestureDispatcher.onTouch(this, event);
        }

        // If the dispatcher consumed the event the result is true; otherwise FrameLayout's default
        // handling decides.
        return handled ? handled : super.onTouchEvent(event);
    }

    /**
     * Method to resize the StoreElementView.
     *
     * @param height The new height of the StoreElementView in pixel
     */
    public void resizeStoreElement(int height) {

        // Setting the same params object again is what requests a new layout with the changed
        // height; a view without params gets the full parent width.
        if (getLayoutParams() != null) {
            getLayoutParams().height = height;
            setLayoutParams(getLayoutParams());
        } else {
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
    }

    /**
     * Start the detail activity for the
     * item StoreElement (Title, Issue, Category, or StoreModel).
     */
    public void startDetailActivity() {

        // Extras carry the element reference and its class. The context must be an
        // AppCompatActivity, since it is cast to one for the fade transition.
        Intent intent = StoreKitApplication.getInstance().getIntentFactory().getDetailActivityIntent(getContext());
        intent.putExtra("EXTRA_ITEM_ID", _storeElement.getReference());
        intent.putExtra("EXTRA_ITEM_CLASS", getStoreElementClassType());

        ((AppCompatActivity) getContext()).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        getContext().startActivity(intent);
    }

    /**
     * Will update the background color depending on the
     * {@link StoreElementInterface#hasBackgroundColor()}
     * and {@link StoreElementInterface#getBackgroundColor()}.
     */
    public void updateBackgroundColor() {

        // Color.parseColor accepts strings such as "#RRGGBB" and throws IllegalArgumentException
        // for one it cannot read. Without the colour flag or a colour string, the grey_fafafa
        // resource is used.
        setBackgroundColor((_storeElement.hasBackgroundColor()
                && !TextUtils.isEmpty(_storeElement.getBackgroundColor())) ?
                Color.parseColor(_storeElement.getBackgroundColor()) :
                getResources().getColor(R.color.grey_fafafa));
    }

    /**
     * Method to update the view with a StoreElement model.
     * Resets the analytics label, then updates the view size and background color.
     *
     * @param model The model StoreElement
     */
    @Override
    public void updateModel(Model model) {
        // Clearing the label first makes the next getLabel fetch again instead of reporting the
        // previous model's label.
        _analyticsLabel = null;

        _storeElement = model;

        // Size first, then background; both read the model just stored.
        updateStoreElementViewSize();
        updateBackgroundColor();
    }

    /**
     * Method to update the size of this StoreElement view depending on the
     * {@link StoreElementInterface#getHeight()}.
     */
    public void updateStoreElementViewSize() {
        resizeStoreElement(_storeElement.getHeight());
    }
}
