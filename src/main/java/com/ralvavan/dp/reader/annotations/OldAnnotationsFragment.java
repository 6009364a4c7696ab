/*
 * Shows the notes of the current page in a list, passes taps to the hosting activity, and lets the
 * user delete notes by swiping a row or by multi-selecting rows. The note list is fetched once in
 * onCreate from the annotations manager and the page's locations. That same list backs the
 * adapter, so setAnnotationsManager and setCurrentPage must be called before onCreate runs. A
 * modification listener is registered in onCreate and removed in onDestroy; it keeps the list in
 * step with additions and deletions reported by the manager. setEmptyText only works once
 * onCreateView has built the list view.
 */
package com.ralvavan.dp.reader.annotations;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.utils.widgets.SwipeDismissListViewTouchListener;

import java.util.List;

/**
 * This class must be instanciated by :
 * [constructor]
 * {@link #setAnnotationsManager}
 * {@link #setCurrentPage}
 * {@link #setEmptyText} (optionnal)
 */

@Deprecated
public class OldAnnotationsFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * The hosting activity, set in onAttach and cleared in onDetach; taps are ignored while it is
     * null.
     */
    private OnFragmentInteractionListener _listener;
    private ArrayAdapter<IAnnotation> _adapter;
    private AbsListView _listView;
    /**
     * Shared by the adapter, the click handler, the swipe callback, the action mode and the
     * modification listener; positions in the view index directly into it.
     */
    private List<IAnnotation> _annotations;

    private Page _currentPage;
    private AnnotationsManager _annotationsManager;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(IAnnotation annotation);
    }

    /**
     * Throws a NullPointerException unless both the manager and the page have been set.
     */
    private List<IAnnotation> computeNotes() {
        return _annotationsManager.getNotes(_currentPage.getLocations());
    }

    /**
     * Returns a bare fragment; the manager and page setters still have to be called before it is
     * created.
     */
    public static OldAnnotationsFragment newInstance() {
        OldAnnotationsFragment fragment = new OldAnnotationsFragment();
        return fragment;
    }

    public AnnotationsManager getAnnotationsManager() {
        return _annotationsManager;
    }

    public Page getCurrentPage() {
        return _currentPage;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement the interface fails the cast, and the exception is
        // rethrown with a message naming the activity.
        try {
            _listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The list is fetched only here, so a later setCurrentPage call does not change what is
        // shown.
        _annotations = computeNotes();
        _adapter = new AnnotationsAdapter(getActivity(), R.layout.afdpreader_old_layout_notes_item, _annotations);
        // Registered here and removed in onDestroy, so the listener lives as long as the fragment
        // rather than its view.
        _annotationsManager.addModificationListener(_modificationListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_annotations, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.old_fragment_annotation, container, false);

        // The layout must hold an AbsListView with the android list id, otherwise the cast or
        // setAdapter fails.
        _listView = (AbsListView) root.findViewById(android.R.id.list);
        _listView.setAdapter(_adapter);
        _listView.setOnItemClickListener(this);

        //swipe to delete only works on a ListView
        if (_listView instanceof ListView) {
            SwipeDismissListViewTouchListener touchListener =
                    new SwipeDismissListViewTouchListener(
                            (ListView) _listView,
                            new SwipeDismissListViewTouchListener.DismissCallbacks() {
                                @Override
                                public boolean canDismiss(int position) {
                                    // Every row may be swiped away.
                                    return true;
                                }

                                @Override
                                public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                    // Only the first dismissed position is read, and the item is
                                    // not removed from _annotations here; the Deleted case of
                                    // _modificationListener removes it if the manager reports the
                                    // deletion.
                                    IAnnotation item = _annotations.get(reverseSortedPositions[0]);
                                    _annotationsManager.delete(item);
                                }
                            });
            _listView.setOnTouchListener(touchListener);
        }

        _listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            // Number of checked rows, reset when the action mode starts and shown as its title.
            private int checkedCount;

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_delete:
                        SparseBooleanArray checkedItemPositions = _listView.getCheckedItemPositions();
                        IAnnotation id;
                        // Positions are walked from last to first because SparseBooleanArray keys
                        // are sorted ascending, so removing one entry never shifts an index still
                        // to be handled; with rows 1 and 3 checked, 3 is removed first and 1 still
                        // names the same note.
                        for (int i = checkedItemPositions.size() - 1; i >= 0; --i) {
                            // Unchecked rows can remain in the array with a false value, so each
                            // entry is tested.
                            if (checkedItemPositions.valueAt(i)) {
                                id = _annotations.remove(checkedItemPositions.keyAt(i));
                                _annotationsManager.delete(id);
                            }
                        }
                        // size counts every entry, including unchecked ones, so the adapter may be
                        // notified even when nothing was removed.
                        if (checkedItemPositions.size() > 0) {
                            _adapter.notifyDataSetChanged();
                        }
                        mode.finish();
                        // Closes the hosting activity once the last note is gone.
                        if (_annotations.size() == 0) {
                            getActivity().finish();
                        }
                        return true;

                    default:
                        return false;
                }
            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                checkedCount = 0;
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.context_menu_annotations_multiselection, menu);
                return true;
            }

            public void onDestroyActionMode(ActionMode mode) {

            }

            public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                                  boolean checked) {
                // Checking two rows and then unchecking one gives 2 - 1 = 1, so the title reads
                // "1".
                this.checkedCount = checked ? checkedCount + 1 : checkedCount - 1;
                mode.setTitle(Integer.toString(checkedCount));
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework the menu was left unchanged.
                return false;
            }

        });

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the manager from calling back into this fragment after it is destroyed.
        _annotationsManager.removeModificationListener(_modificationListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        _listener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != _listener) {
            // The position indexes straight into _annotations, so the list must match the
            // adapter's contents.
            _listener.onFragmentInteraction(_annotations.get(position));
        }
    }

    AnnotationsManager.AnnotationsModificationListener _modificationListener = new AnnotationsManager.AnnotationsModificationListener() {
        @Override
        public void onLoaded() {

        }

        @Override
        public void onAnnotationUpdated(IAnnotation newOrUpdatedAnnotation, AnnotationsManager.ModificationType modificationType) {
            // Bookmark changes are ignored; only other annotation types are mirrored in the list.
            if (newOrUpdatedAnnotation.getType() != AnnotationTypeEnum.BOOKMARK) {
                if(modificationType == AnnotationsManager.ModificationType.New) {
                    _annotations.add(newOrUpdatedAnnotation);
                }
                else if(modificationType == AnnotationsManager.ModificationType.Deleted) {
                    // Removal uses the annotation's equals; if the note was already taken out by
                    // the multi-select delete, the list is left as it is.
                    _annotations.remove(newOrUpdatedAnnotation);
                }
                else {
                    // Any other modification type leaves list membership unchanged, so the adapter
                    // is only invalidated and the method returns before notifyDataSetChanged.
                    _adapter.notifyDataSetInvalidated();
                    return;
                }
                _adapter.notifyDataSetChanged();
            }
        }
    };

    public void setAnnotationsManager(AnnotationsManager annotationsManager) {
        _annotationsManager = annotationsManager;
    }

    public void setCurrentPage(Page currentPage) {
        _currentPage = currentPage;
    }

    public void setEmptyText(CharSequence emptyText) {
        // _listView is set in onCreateView, so this must run after it; when there is no empty
        // view, getEmptyView returns null, the instanceof test fails and nothing is set.
        View emptyView = _listView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }
}
