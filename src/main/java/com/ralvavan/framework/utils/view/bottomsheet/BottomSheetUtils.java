package com.ralvavan.framework.utils.view.bottomsheet;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;

public class BottomSheetUtils
{
    /**
     * Create the bottom sheet dialog fragment
     *
     * @param bottomSheetLayoutResId BottomsSheet layout res id
     * @param arguments              Arguments given to the fragment, may be null
     * @return Return bottomsheet dialog fragment
     */
    public static GenericBottomSheet createBottomSheet (@LayoutRes int bottomSheetLayoutResId, Bundle arguments)
    {
        GenericBottomSheet createdBottomSheetFragment = new GenericBottomSheet();

        // Init layout resource id
        createdBottomSheetFragment.setLayoutRes(bottomSheetLayoutResId);

        // Set the arguments
        if (arguments != null)
        {
            // With null, the fragment keeps the arguments it already had, which is none for a new
            // instance.
            createdBottomSheetFragment.setArguments(arguments);
        }

        return createdBottomSheetFragment;
    }

    /**
     * Show the BottomSheetDialog only if it's not already displayed
     *
     * @param activity                 Activity used to display BottomSheetDialog
     * @param bottomSheetFragmentTag   Tag of the BottomSheetDialog you want to check or display
     * @param bottomSheetDialogFragment Generic BottomSheet to display by using the TAG
     */
    public static void displayBottomSheet (final AppCompatActivity activity,
                                           final String bottomSheetFragmentTag,
                                           final GenericBottomSheet bottomSheetDialogFragment)
    {
        // A fragment already added under this tag counts as displayed, so nothing is shown and the
        // passed fragment is left unused.
        if(activity.getSupportFragmentManager().findFragmentByTag(bottomSheetFragmentTag) == null)
        {
            bottomSheetDialogFragment.show(activity.getSupportFragmentManager(), bottomSheetFragmentTag);
            // show() only queues the transaction. Running it now makes the fragment findable by
            // tag at once, so a second call right after this one is also skipped.
            activity.getSupportFragmentManager().executePendingTransactions();
        }
    }
}
