package com.ralvavan.framework.utils.view.bottomsheet;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Dialog fragment whose content comes from a layout res set before creation. It opens expanded on
 * every resume and dismisses itself once the sheet reaches the collapsed state.
 */
public class GenericBottomSheet extends BottomSheetDialogFragment
{
    //==============================================================================================
    //region Variable

    /**
     * Bottom sheet behavior
     */
    private BottomSheetBehavior _behavior;

    /**
     * Bottop sheet callback
     */
    private BottomSheetBehavior.BottomSheetCallback _callback;

    /**
     * Layout res
     */
    @LayoutRes
    private int _layoutRes;

    /**
     * Inflated root view of the bottom sheet.
     */
    private View _rootView;

    /**
     * Interface to update the bottomSheet content
     */
    private BottomSheetUpdater _updater;

    /**
     * Height of the bottom sheet visible when it is collapsed.
     */
    private int _peekHeight;

    /**
     * Whether the bottom sheet can be hidden by swiping it down
     */
    private boolean _isHideable;

    /**
     * Keys of the layout res, the peek height and the hideable flag in the saved instance state
     */
    private static final String STATE_LAYOUT_RES = "GenericBottomSheet.layoutRes";
    private static final String STATE_PEEK_HEIGHT = "GenericBottomSheet.peekHeight";
    private static final String STATE_HIDEABLE = "GenericBottomSheet.hideable";

    //endregion Variable

    //==============================================================================================
    //region Constructor

    public GenericBottomSheet()
    {
        _isHideable = true;
        _peekHeight = 0;
    }

    //endregion Constructor

    //==============================================================================================
    //region Private methods

    private void initBehavior(final View contentView, final Dialog dialog)
    {
        // The behavior sits on the sheet container wrapping the inflated view, not on the view
        // itself. BottomSheetBehavior.from throws if that parent carries no such behavior.
        View parent = (View) contentView.getParent();
        _behavior = BottomSheetBehavior.from(parent);
        _behavior.setPeekHeight(_peekHeight);
        _behavior.setHideable(_isHideable);
        dialog.show();

        // onCreate always assigns a callback, so this is skipped only if initBehavior runs before
        // onCreate.
        if (_callback != null)
        {
            _behavior.setBottomSheetCallback(_callback);
        }
    }

    /**
     * Runs from onCreate. A peek height or hideable flag set before creation is kept.
     */
    private void initializeUI()
    {
        // Create callback to dismiss the dialog when the BottomSheet collapses
        _callback = new BottomSheetBehavior.BottomSheetCallback()
        {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState)
            {
                // With a peek height of 0 a collapsed sheet shows nothing, so collapsing ends the
                // dialog.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                {
                    dismiss();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset)
            {
            }
        };
    }
    //endregion Private methods

    //==============================================================================================
    //region Getter/Setter methods

    public View getRootView()
    {
        return _rootView;
    }

    /**
     * @param bool if bool is set to false then the bottom sheet cannot be hidden by swiping
     */
    public void isHideable(boolean bool)
    {
        _isHideable = bool;
    }

    /**
     * Set layout res id used by the bottoms sheets
     *
     * @param resId Layout res id
     */
    public void setLayoutRes(int resId)
    {
        this._layoutRes = resId;
    }

    /**
     * @param updater BottomSheet updater added
     */
    public void setBottomSheetUpdater(BottomSheetUpdater updater)
    {
        _updater = updater;
    }

    /**
     * @param peekHeight Height of the bottom sheet visible when collapsed
     */
    public void setPeekHeight(int peekHeight)
    {
        this._peekHeight = peekHeight;
    }

    //endregion Getter/Setter methods

    //==============================================================================================
    //region Life methods

    /**
     * To do setLayoutRes before
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            _layoutRes = savedInstanceState.getInt(STATE_LAYOUT_RES, _layoutRes);
            _peekHeight = savedInstanceState.getInt(STATE_PEEK_HEIGHT, _peekHeight);
            _isHideable = savedInstanceState.getBoolean(STATE_HIDEABLE, _isHideable);
        }
        initializeUI();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_LAYOUT_RES, _layoutRes);
        outState.putInt(STATE_PEEK_HEIGHT, _peekHeight);
        outState.putBoolean(STATE_HIDEABLE, _isHideable);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // _layoutRes must be set before this runs. A value of 0 names no layout and inflation
        // fails.
        _rootView = inflater.inflate(_layoutRes, container, false);
        if (_updater != null)
        {
            // The updater gets the view before it is returned, so its content is bound before the
            // dialog shows it.
            _updater.initView(_rootView);
        }

        return _rootView;
    }

    /**
     * Set the callback and the state
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void onResume()
    {
        super.onResume();
        initBehavior(_rootView, getDialog());
        // onResume runs on every return to the foreground, so the sheet is re-expanded each time,
        // even if the user had dragged it.
        _behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    //endregion Life methods

    //==============================================================================================
    //region Interface

    public interface BottomSheetUpdater
    {
        /**
         * init the rootView
         *
         * @param rootView The rootView updated
         */
        void initView(View rootView);
    }
    //endregion Interface
}
