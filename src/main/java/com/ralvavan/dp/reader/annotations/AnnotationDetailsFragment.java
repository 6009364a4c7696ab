/*
 * Edits or creates one note. The host passes in the manager, page, metadata, theme and optionally
 * an existing annotation through the setters, and onCreateView fills and themes two text fields
 * from them. The note is written back in onDestroy through save, unless onCancelRequested was
 * called first. Because the fragment is retained, the setter values survive activity recreation,
 * and onDestroy runs only when the fragment is really discarded, such as when it is popped from
 * the back stack or its activity finishes. The cancel menu item is drawn as a themed button that
 * forwards its clicks to the host activity's menu handling.
 */
package com.ralvavan.dp.reader.annotations;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.view.Pixels;

public class AnnotationDetailsFragment extends Fragment
{
    private AnnotationsManager _annotationsManager;
    private IAnnotation _annotation;
    private String _metadata;

    private View _detailView;
    private EditText _noteTitleView;
    private EditText _noteTextView;
    /**
     * Set by onCancelRequested; once true, onDestroy skips save and the typed text is discarded.
     */
    private boolean _cancel = false;
    private Page _currentPage;
    private UserInterfaceService.Theme _readerTheme;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment AnnotationDetailsFragment.
     */
    public static AnnotationDetailsFragment newInstance()
    {
        AnnotationDetailsFragment fragment = new AnnotationDetailsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AnnotationDetailsFragment()
    {
    }

    /**
     * Writes the fields back only when the title or the text is non-empty; with both empty nothing
     * is created and an existing annotation is left unchanged. A new note is created at the first
     * location of the current page, so _currentPage must be set and hold at least one location.
     * The returned annotation is kept in _annotation, so a later save updates it instead of
     * creating a second note.
     */
    private void save()
    {
        // Without a manager there is nowhere to create or store the note, so the edits are
        // dropped.
        if (_annotationsManager == null)
        {
            return;
        }
        String title = _noteTitleView.getText().toString();
        String text = _noteTextView.getText().toString();
        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(text))
        {
            if (title == null)
            {
                title = "";
            }
            if (_annotation == null)
            {
                _annotation = _annotationsManager.createNote(_currentPage.getLocations()[0], title, text, _metadata);
            }
            else
            {
                // For an existing note the modification date is refreshed from the manager before
                // the new text and title are applied; both branches then share the save call
                // below.
                _annotation.setModificationDate(_annotationsManager.getDateWithLocalOffset());
                _annotation.setNote(text);
                _annotation.setTitle(title);
            }

            _annotationsManager.save(_annotation);
        }
    }

    public AnnotationsManager getAnnotationsManager()
    {
        return _annotationsManager;
    }

    public IAnnotation getAnnotation()
    {
        return _annotation;
    }

    public Page getCurrentPage()
    {
        return _currentPage;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The host must be an AppCompatActivity with a support action bar set, since its up arrow
        // is enabled here.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    /**
     * The host calls this before finishing, so the later onDestroy sees the flag and does not
     * save.
     */
    public void onCancelRequested()
    {
        _cancel = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // necessary to get the menu bar from the fragment
        setHasOptionsMenu(true);
        // Retained, so the collaborators set through the setters stay set when the activity is
        // recreated.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_annotation_details, menu);

        // the cancel item is shown as a themed text button
        final int dp8 = Pixels.convertDipsToPixels(8);
        // The item's own view is replaced by a transparent, bold, all-caps button in the theme's
        // primary text colour with 8 dp padding, so _readerTheme must be set before the menu is
        // created.
        final MenuItem item = menu.findItem(R.id.action_cancel);
        // The double-brace block is an instance initializer of an anonymous Button subclass, so
        // setText, getTypeface and the other calls act on the new button itself.
        final Button returnButton = new Button(getActivity()) {{
            setText(item.getTitle());
            setTextColor(_readerTheme.getTextPrimaryColor());
            setAllCaps(true);
            setTypeface(getTypeface(), Typeface.BOLD);
            setPadding(dp8, dp8, dp8, dp8);
            setBackgroundColor(Color.TRANSPARENT);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A custom action view does not trigger its menu item on its own, so the click
                    // is handed to the activity's menu handling with the same item, as if the item
                    // had been tapped.
                    getActivity().onMenuItemSelected(Menu.NONE, item);
                }
            });
        }};
        item.setActionView(returnButton);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        _detailView = inflater.inflate(R.layout.afdpreader_fragment_annotation_details, container, false);

        _noteTitleView = ((EditText) _detailView.findViewById(R.id.note_title));
        _noteTextView = ((EditText) _detailView.findViewById(R.id.note_text));
        _noteTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // filling data for edition
        if (_annotation != null && _detailView != null)
        {
            _noteTitleView.setText(_annotation.getTitle());
            if (_annotation.getNote() != null)
            {
                _noteTextView.setText(_annotation.getNote());
            }
        }

        // Wrapping and mutating gives this field its own copy of the background, so tinting it
        // with the theme's UI background colour does not change other views that share the
        // drawable.
        Drawable titleEdittextBackgroundDrawable = DrawableCompat.wrap(_noteTitleView.getBackground());
        DrawableCompat.setTint(titleEdittextBackgroundDrawable.mutate(), _readerTheme.getUIBackgroundColor());
        _noteTitleView.setBackgroundDrawable(titleEdittextBackgroundDrawable);

        return _detailView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Saving happens on destroy rather than on a button, so leaving the editor by back or up
        // stores the edits unless cancel was requested.
        if (_cancel == false)
        {
            save();
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * These setters must be called before the fragment is added. onCreateView and
     * onCreateOptionsMenu read the annotation and theme, and save reads the manager, page and
     * metadata.
     */
    public void setAnnotation(final IAnnotation annotation)
    {
        _annotation = annotation;
    }

    public void setAnnotationsManager(final AnnotationsManager annotationsManager)
    {
        _annotationsManager = annotationsManager;
    }

    public void setCurrentPage(final Page currentPage)
    {
        _currentPage = currentPage;
    }

    public void setMetadata(final String metadata)
    {
        _metadata = metadata;
    }

    public void setReaderTheme(final UserInterfaceService.Theme readerTheme)
    {
        _readerTheme = readerTheme;
    }
}
