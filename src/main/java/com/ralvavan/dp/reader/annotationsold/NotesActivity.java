/*
 * Activity form of the notes list. It styles its own window as a dimmed popup of fixed size with
 * an action bar. It takes an AnnotationsManager stored for it in ActivityExtraReference and lists
 * that manager's bookmarks and notes through an AFGenAdapter given AnnotationItemView as its row
 * class. The options menu is filled from the same multi-selection menu, and the list's action mode
 * counts checked rows in its title.
 */
package com.ralvavan.dp.reader.annotationsold;

import android.app.Activity;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.annotations.AnnotationItemView;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.adapter.AFGenAdapter;

public class NotesActivity extends Activity {

    private ListView _listView;
    private AnnotationsManager _annotationsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These feature requests must come before setContentView, so they come first in onCreate.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        requestWindowFeature(Window.FEATURE_CONTEXT_MENU);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The lookup is keyed by this class, so the launching code must store the manager under
        // NotesActivity.class before starting the activity.
        _annotationsManager = (AnnotationsManager) ActivityExtraReference.getInstance().getExtra(NotesActivity.class);

        WindowManager.LayoutParams wlmp = getWindow().getAttributes();

        // The 300 by 300 dip size is converted to pixels through Pixels.convertDipsToPixels.
        wlmp.height = Pixels.convertDipsToPixels(300);
        wlmp.width = Pixels.convertDipsToPixels(300);

        wlmp.alpha = 1;
        wlmp.dimAmount = 0.5f;

        getActionBar().show();

        getWindow().setAttributes(wlmp);
        setTitle("Notes");


        // The layout is inflated with no parent, and setContentView then supplies the window as
        // its container.
        View v = getLayoutInflater().inflate(R.layout.afdpreader_gen_list_view, null);
        setContentView(v);

        _listView = (ListView) v.findViewById(R.id.gen_recycler_view);

        // The row class goes to the adapter together with the manager's combined list of bookmarks
        // and notes.
        AFGenAdapter genAdapter = new AFGenAdapter<>(this, _annotationsManager.getBookmarksAndNotes(), AnnotationItemView.class);

        _listView.setAdapter(genAdapter);

        _listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            // Counts the rows checked in the current action mode and is reset whenever a new mode
            // starts.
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

                nr = 0;
                mode.getMenuInflater().inflate(R.menu.multi_selection_contextual_menu, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                // Each check adds one and each uncheck subtracts one, so the title always shows
                // the current count, for example "3 selected".
                nr = checked ? nr + 1 : nr - 1;
                mode.setTitle(nr + " selected");
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                return false;
            }

        });

    }

    /**
     * The action bar's options menu uses the same menu resource as the list's contextual mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.multi_selection_contextual_menu, menu);
        return true;
    }

}
