/*
 * Shows a list in an untitled popup dialog of fixed size with the screen dimmed behind it. It also
 * wires a multi-choice action mode whose title counts the checked rows. The adapter must be given
 * through setAdapter before the view is created, because onCreateView hands the stored adapter to
 * the list only once. Choosing delete in the action menu resets the count and ends the mode.
 */
package com.ralvavan.dp.reader.annotationsold;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.framework.utils.view.Pixels;

public class ListDialogFragment extends DialogFragment {

    protected ListView _listView;
    /**
     * Held from setAdapter until onCreateView passes it to the new list.
     */
    protected ListAdapter _adpatper;

    public ListView getListView() {
        return _listView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here in onCreate, before onCreateDialog builds the dialog that
        // uses it.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.PopupTheme);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        getResources().getDisplayMetrics();

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Window features must be requested before the dialog gets any content, so these come
        // before onCreateView's view is attached.
        dialog.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        dialog.requestWindowFeature(Window.FEATURE_CONTEXT_MENU);

        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WindowManager.LayoutParams wlmp = dialog.getWindow().getAttributes();

        // The dip values 400 high and 300 wide go through Pixels.convertDipsToPixels before
        // becoming the window size.
        wlmp.height = Pixels.convertDipsToPixels(400);
        wlmp.width = Pixels.convertDipsToPixels(300);

        wlmp.alpha = 1.0f;
        // The dim amount takes effect because FLAG_DIM_BEHIND is set above, and an alpha of 1
        // keeps the dialog itself opaque.
        wlmp.dimAmount = 0.5f;

        dialog.getWindow().setAttributes(wlmp);
        dialog.setTitle("Notes");

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.afdpreader_gen_list_view, container, false);

        _listView = (ListView) view.findViewById(R.id.gen_recycler_view);
        _listView.setAdapter(_adpatper);
        // Android calls this listener only when the list's choice mode is
        // CHOICE_MODE_MULTIPLE_MODAL.
        _listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            // Running count of checked rows, shown in the action mode title; it lives as long as
            // the listener and so spans separate action modes.
            private int nr = 0;

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if(item.getItemId() == R.id.item_delete) {
                    nr = 0;
                    mode.finish();
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                // Resetting here keeps a count left over from an earlier mode out of the new one.
                nr = 0;
                mode.getMenuInflater().inflate(R.menu.multi_selection_contextual_menu, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                // For example, checking two rows and unchecking one leaves the count at 1 and the
                // title at "1 selected".
                nr = checked ? nr + 1 : nr - 1;
                mode.setTitle(nr + " selected");
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                // Returning false tells the framework the menu was not changed.
                return false;
            }

        });

        return view;
    }

    /**
     * This must be called before the view is created; after that, the list keeps the adapter it
     * was given.
     */
    public void setAdapter(ListAdapter adapter) {

        _adpatper = adapter;
    }
}
