/*
 * Hosts the notes screen in a floating, dimmed window on larger screens and full screen on phones.
 * startNoteActivity hands six objects to the new activity through ActivityExtraReference rather
 * than the intent. onCreate reads them, or after recreation the array kept by
 * onRetainCustomNonConfigurationInstance, and then opens either the annotation list or, in
 * CREATE_NOTE mode, the details fragment. Picking a note from the list or choosing the create item
 * puts AnnotationDetailsFragment on the back stack. Back returns to the list only in LISTING_NOTES
 * mode and otherwise closes the window, and the cancel item marks the editor so its edits are not
 * saved when it is destroyed.
 */
package com.ralvavan.dp.reader.annotations;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.glasspane.ToolbarBar;
import com.ralvavan.dp.reader.glasspane.annotationview.AnnotationsFragment;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.sdk.ThemeUtils;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.DeviceUtils;

public class NotesActivity extends AppCompatActivity implements AnnotationsFragment.OnFragmentInteractionListener
{
    /**
     * Modes for startNoteActivity: CREATE_NOTE opens straight into the editor and closes on back,
     * while LISTING_NOTES starts from the list and back returns to it from the editor.
     */
    public static final int CREATE_NOTE = 0;
    public static final int LISTING_NOTES = 1;

    protected AnnotationsManager _manager;
    protected int _mode;
    protected Page _currentPage;
    protected UserInterfaceService.Theme _readerTheme;

    private String _metadata;
    /**
     * Last editor opened by showDetailsView; it stays null after recreation until
     * onOptionsItemSelected looks it up in the container.
     */
    protected AnnotationDetailsFragment _detailsFragment;

    /**
     * The keyboard is hidden only when a view has focus, because the window token comes from that
     * focused view.
     */
    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
        {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Creates a fresh editor each time and hands it all state before the transaction; a null
     * annotation means a new note. The replace is added to the back stack, so popping it destroys
     * the editor and triggers its save.
     */
    private void showDetailsView(IAnnotation annotation)
    {
        _detailsFragment = AnnotationDetailsFragment.newInstance();
        _detailsFragment.setReaderTheme(_readerTheme);
        _detailsFragment.setCurrentPage(_currentPage);
        _detailsFragment.setMetadata(_metadata);
        _detailsFragment.setAnnotationsManager(_manager);
        _detailsFragment.setAnnotation(annotation);
        getSupportActionBar().setTitle(getResources().getString(R.string.afdpreader_edit_note));
        getFragmentManager().beginTransaction().setCustomAnimations(R.animator.fragment_slide_left_enter,
                R.animator.fragment_slide_left_exit, R.animator.fragment_slide_right_enter, R.animator.fragment_slide_right_exit)
                .addToBackStack(null).replace(R.id.annotations_fragment_container, _detailsFragment).commit();
    }

    public static void startNoteActivity(Context fromContext, AnnotationsManager manager, Page currentPage, int mode,
            IAnnotation annotation, String metadata)
    {
        // Only a ReaderActivity supplies a theme; otherwise null is passed along and onCreate
        // falls back to the default theme.
        UserInterfaceService.Theme readerTheme = null;
        if (fromContext instanceof ReaderActivity) {
            readerTheme = ((ReaderActivity)fromContext).getReaderTheme();
        }
        // The order manager, page, mode, annotation, metadata, theme must match the indices read
        // in onCreate and written in onRetainCustomNonConfigurationInstance.
        ActivityExtraReference.getInstance().putExtras(NotesActivity.class, manager, currentPage, mode, annotation, metadata, readerTheme);
        Intent intent = new Intent(fromContext, NotesActivity.class);
        fromContext.startActivity(intent);
    }

    @Override
    public void onBackPressed()
    {
        // hide keyboard
        hideKeyboard();

        // returning from details to home view
        if (getFragmentManager().getBackStackEntryCount() > 0 && _mode == LISTING_NOTES)
        {
            // Popping synchronously removes the editor, whose onDestroy saves the note, before the
            // title switches back to the list title.
            getFragmentManager().popBackStackImmediate();
            getSupportActionBar().setTitle(getResources().getString(R.string.afdpreader_list_of_notes));
        }
        else
        {
            // In CREATE_NOTE mode, or with nothing to pop, back closes the window; the editor is
            // destroyed with it and saves at that point.
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // set window as a floating one
        WindowManager.LayoutParams params = this.getWindow().getAttributes();

        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        int margins = Pixels.convertDipsToPixels(20);
        width -= margins;
        height -= margins;

        int floatingWidth = Pixels.convertDipsToPixels(480);
        int floatingHeight = Pixels.convertDipsToPixels(550);

        // Each dimension takes the floating size unless the device is a phone or the screen minus
        // the 20 dp margin is no larger. At density 1, a 1024×600 screen leaves 1004×580, giving a
        // 480×550 window; a 1024×560 screen leaves a height of 540, so the height becomes
        // MATCH_PARENT.
        params.height = floatingHeight >= height || (DeviceUtils.isPhone(this)) ? WindowManager.LayoutParams.MATCH_PARENT :
                floatingHeight;
        params.width = floatingWidth >= width || (DeviceUtils.isPhone(this)) ? WindowManager.LayoutParams.MATCH_PARENT :
                floatingWidth;

        params.alpha = 1.0f;
        params.dimAmount = 0.5f;

        // After a recreation the extras, read once, come back from the previous instance.
        Object[] extras = savedInstanceState == null ? ActivityExtraReference.getInstance().getExtras(NotesActivity.class)
                : (Object[]) getLastCustomNonConfigurationInstance();
        IAnnotation annotation = null;
        // Extras are used only when exactly six objects arrive. Otherwise the manager, page and
        // annotation stay null, _mode stays 0, which is CREATE_NOTE, and the theme falls back to
        // the default below.
        if (extras != null && extras.length == 6)
        {
            _manager = (AnnotationsManager) extras[0];
            _currentPage = (Page) extras[1];
            _mode = (Integer) extras[2];
            annotation = (IAnnotation) extras[3];
            _metadata = (String) extras[4];
            _readerTheme = (UserInterfaceService.Theme) extras[5];
        }
        // Started from elsewhere than a reader, the window and its fragments take the reader's
        // default theme.
        if (_readerTheme == null)
        {
            _readerTheme = new ThemeUtils.Builder().build();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.afdpreader_activity_notes);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        ActionBar act = getSupportActionBar();
        getSupportActionBar().setIcon(null);
        act.setDisplayHomeAsUpEnabled(true);

        // The icon is cleared and then set to a transparent drawable, so nothing is drawn beside
        // the up arrow.
        Drawable icon = new ColorDrawable(getResources().getColor(android.R.color.transparent));
        getSupportActionBar().setIcon(icon);


        getSupportActionBar().setTitle(getResources().getString(R.string.afdpreader_list_of_notes));

        // Fragments are added only on a fresh start; after recreation the fragment manager
        // restores the one shown, and the retained editor keeps its own annotation.
        if (savedInstanceState == null)
        {
            AnnotationsFragment firstFragment = AnnotationsFragment.newInstance();
            firstFragment.setReaderTheme(_readerTheme);
            firstFragment.setAnnotationsManager(_manager);
            firstFragment.setCurrentPage(_currentPage);

            if (_mode == LISTING_NOTES)
            {
                // start on listing view
                getFragmentManager().beginTransaction().replace(R.id.annotations_fragment_container, firstFragment).commit();
            }
            else
            {
                // start on details view
                showDetailsView(annotation);
            }
        }

        Log.v("Note Activity", " alpha = " + Color.alpha(_readerTheme.getUIBackgroundColor()));

        // The toolbar's up arrow, title, subtitle and background take their colours from the
        // reader theme.
        ToolbarBar.setUpHomeButtonColor(this, _readerTheme.getTextPrimaryColor());
        toolbar.setTitleTextColor(_readerTheme.getTextPrimaryColor());
        toolbar.setSubtitleTextColor(_readerTheme.getTextSecondaryColor());
        toolbar.setBackgroundColor(_readerTheme.getUIBackgroundColor());
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Index 3 is null because the annotation is needed only to open the first editor on a
        // fresh start, which recreation does not repeat.
        return new Object[]{_manager, _currentPage, _mode, null, _metadata, _readerTheme};
    }

    @Override
    public void onFragmentInteraction(IAnnotation annotation)
    {
        showDetailsView(annotation);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            this.onBackPressed();
        }
        else if (item.getItemId() == R.id.action_create)
        {
            // A null annotation makes the editor create a new note when it saves.
            showDetailsView(null);
        }
        else if (item.getItemId() == R.id.action_cancel)
        {
            // Marks the fragment so its onDestroy skips saving, then closes the window.
            // _detailsFragment is set by showDetailsView, or looked up after recreation.
            if (_detailsFragment == null && getFragmentManager().findFragmentById(R.id.annotations_fragment_container) instanceof AnnotationDetailsFragment)
            {
                _detailsFragment = (AnnotationDetailsFragment) getFragmentManager().findFragmentById(R.id.annotations_fragment_container);
            }
            if (_detailsFragment != null)
            {
                _detailsFragment.onCancelRequested();
            }
            this.finish();
        }
        else
        {
            // Unhandled items get the default handling and its result; every handled item returns
            // true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
