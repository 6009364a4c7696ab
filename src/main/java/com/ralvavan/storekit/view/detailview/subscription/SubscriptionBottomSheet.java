/*
 * Shows the same subscription list inside a bottom-sheet dialog fragment, configured from fragment
 * arguments that use the same three keys as the activity. The sheet size is computed in onCreate
 * from the display size and a tablet flag. onCreateView then fixes the list's height to that
 * value, so onCreate must run first. In onResume the BottomSheetBehavior is bound to the content
 * view's parent, which exists only once the dialog holds the view. There it gets peek height 0,
 * hideable, the computed window width, and is expanded. Because the peek height is 0, a collapse
 * leaves nothing visible, so the callback dismisses the dialog on collapse.
 */
package com.ralvavan.storekit.view.detailview.subscription;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ralvavan.kiosk.R;

import java.util.ArrayList;

public class SubscriptionBottomSheet extends BottomSheetDialogFragment {

    // maximum width of the bottomsheet in landscape on tablets
    private static final int DEFAULT_WIDTH = 1800;
    // fraction of the screen height used by the bottomsheet on tablets
    private static final double PERCENT_HEIGHT = 0.7;

    /**
     * Fetched and configured anew on every onResume; it is null until the first resume.
     */
    private BottomSheetBehavior _behavior;
    private BottomSheetBehavior.BottomSheetCallback _callback;
    private View _rootView;

    // height of the collapsed Layout in the bottomsheet
    private int _peekHeight;

    // is cancelable by dragging down or touch outside
    private boolean _isHideable;

    // width of the expanded layout, in pixels
    private int _width;
    // height of the expanded layout, in pixels
    private int _height;

    /**
     * Sizes come from the display in pixels. On a tablet in landscape at 2560x1600 the width is
     * capped to 1800 and the height is 1600 * 0.7 = 1120. In portrait at 1600x2560 the width is
     * 1600 and the height is 1792. A smartphone takes the full display size.
     */
    private void calculateBottomSheetSize(){
        int orientation = getResources().getConfiguration().orientation;
        // The tablet decision comes from a boolean resource, not from the measured size.
        boolean isTablet = getResources().getBoolean(R.bool.app_is_tablet);
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        if (!isTablet){
            // smartphone
            this._width = size.x;
            this._height = size.y;
        }else{
            // tablet
            if (orientation == Configuration.ORIENTATION_PORTRAIT){
                // portrait - width is smaller than height
                this._width = size.x;
            }else{
                // landscape - width is larger than height
                if (size.x < DEFAULT_WIDTH){
                    this._width = size.x;
                }else{
                    //set width to a default value to not apply too much space
                    this._width = DEFAULT_WIDTH;
                }
            }

            // The cast truncates, for example 1001 * 0.7 = 700.7 becomes 700.
            this._height = (int) (size.y * PERCENT_HEIGHT);
        }

    }

    /**
     * The contentView's parent is the container view that BottomSheetBehavior.from looks up, so
     * this works only after the view has been placed in the dialog. The window keeps its existing
     * attributes except for a full-height, fixed-width layout.
     */
    private void initBehavior(View contentView, Dialog bottomSheet){
        // init the behavior
        _behavior = BottomSheetBehavior.from((View) contentView.getParent());

        // set height in collapsed mode
        _behavior.setPeekHeight(_peekHeight);

        _behavior.setHideable(_isHideable);

        if (_width > 0){
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(bottomSheet.getWindow().getAttributes());
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.width = _width;

            bottomSheet.getWindow().setAttributes(params);
            bottomSheet.show();
        }

        // The callback is created in onCreate, so it is set here whenever onCreate has run.
        if (_callback != null)
            _behavior.setBottomSheetCallback(_callback);
    }

    /**
     * A peek height of 0 together with hideable means the sheet is either expanded or effectively
     * gone.
     */
    private void initializeUI(){

        _peekHeight = 0;
        _isHideable = true;

        calculateBottomSheetSize();

        _callback = new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

                // Collapsing to a 0-pixel peek hides the content, so the dialog is dismissed
                // instead of being left open and empty.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                    dismiss();
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        _rootView = inflater.inflate(R.layout.subscription_new_view, container, false);

        SubscriptionNewListView listView = (SubscriptionNewListView) _rootView.findViewById(R.id.list_view);
        // Pins the list to the height computed in onCreate; on tablets this is 70% of the display
        // height, so longer content scrolls inside the list.
        listView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _height));

        // Same precedence as the activity: a non-empty title ID is used, otherwise the SKU list,
        // and fromView only when non-empty.
        if (getArguments() != null){
            final String titleID = getArguments().getString("subscription_title_ID_key");
            final String fromView = getArguments().getString("subscription_from_view_key");
            final ArrayList<String> skuList = getArguments().getStringArrayList("subscription_sku_list_key");

            if (!TextUtils.isEmpty(titleID)) {
                listView.updateModel(titleID);
            } else {
                listView.updateModel(skuList);
            }

            if (!TextUtils.isEmpty(fromView)) {
                listView.setFromView(fromView);
            }
        }
        return _rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so returning to the fragment re-applies the sizing and forces
        // the sheet back to expanded.
        initBehavior(_rootView, getDialog());
        _behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
}
