/*
 * Shows the notes of the current page in a swipeable list and keeps that list in step with an
 * annotations manager. The host sets the manager, page and theme through setters; the fragment
 * then reads the page's notes in onCreate and again in onCreateView, wrapping each as a list item.
 * A modification listener, registered in onCreate and removed in onDestroy, adds, removes or
 * updates items as annotations change, and it skips bookmarks. A swipe in either direction deletes
 * the annotation through the manager. _removalInProgress is shared by the swipe handlers and the
 * listener, so the Deleted event that follows a swipe is told apart, and a tap hands the
 * annotation to the host activity.
 */
package com.ralvavan.dp.reader.glasspane.annotationview;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.glasspane.annotationview.quickannotation.QuickAnnotationItemView;
import com.ralvavan.dp.reader.glasspane.annotationview.quickannotation.QuickAnnotationListView;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.dp.reader.widget.recyclerview.GenericItem;
import com.ralvavan.dp.reader.widget.undo.SwipeUndoControllerInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AnnotationsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AnnotationsFragment extends Fragment implements SwipeUndoControllerInterface {

    /**
     * Host activity, set in onAttach and cleared in onDetach; taps on items are passed to it.
     */
    private OnFragmentInteractionListener _listener;

    /**
     * Source of the notes and of change events; onCreate calls it, so it must be set before then.
     */
    private AnnotationsManager _annotationsManager;

    private Page _currentPage;

    /**
     * Notes for the current page, read again from the manager in onCreate and in each
     * onCreateView.
     */
    private List<IAnnotation> _annotations;

    /**
     * Null between onDestroyView and the next onCreateView, so listener callbacks check it before
     * touching the list.
     */
    protected QuickAnnotationListView _quickAnnotationListView;

    /**
     * Annotation whose deletion has been seen once. The first sighting sets it and a matching
     * second sighting clears it, so the Deleted event that follows a swipe does not call
     * removeItem on the list.
     */
    private IAnnotation _removalInProgress;

    /**
     * Theme for list colors and the create icon tint; onCreateView and onPrepareOptionsMenu read
     * it, so it must be set first.
     */
    private UserInterfaceService.Theme _readerTheme;

    // -----------------------------------------------------------------------------------------------------------------
    // Fragment LifeCycle
    // -----------------------------------------------------------------------------------------------------------------
    public AnnotationsFragment() {
        // The manager, page and theme are not passed as arguments, so the host must call the
        // setters before this fragment is created. The instance is retained, so they stay set
        // when the activity is recreated.
        super();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment {@link AnnotationsFragment}.
     */
    public static AnnotationsFragment newInstance() {
        AnnotationsFragment fragment = new AnnotationsFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Casting here makes a host without the interface fail at attach time rather than on
            // the first tap.
            _listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Because the instance is retained, onCreate and onDestroy run once across activity
        // recreation and the listener registration lasts through it, while the view is rebuilt
        // each time.
        setRetainInstance(true);

        _annotations = computeNotes();
        _annotationsManager.addModificationListener(_modificationListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read again because a retained instance keeps _annotations from onCreate; without this a
        // rebuilt view would show the notes as they were then.
        _annotations = computeNotes();
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_annotation, container, false);

        _quickAnnotationListView = (QuickAnnotationListView) view.findViewById(R.id.list_notes_annotations);
        _quickAnnotationListView.setReaderTheme(_readerTheme);
        _quickAnnotationListView.setSwipeUndoController(AnnotationsFragment.this);
        _quickAnnotationListView.setEmptyView(view.findViewById(R.id.empty_view));

        if (_annotations != null && _annotations.size() > 0) {
            List<GenericItem> allAnnotationsPerPage = new ArrayList<>();
            for (IAnnotation annotation : _annotations) {
                // Each item wraps the annotation with its id, built the same way as the items the
                // listener adds, removes and updates.
                allAnnotationsPerPage.add(new GenericItem(annotation.getId(), annotation, 100));
            }
            _quickAnnotationListView.addAllItems(allAnnotationsPerPage);
        } else {
            // With no notes, the list is asked to check itself against the empty view registered
            // above.
            _quickAnnotationListView.checkAndSetEmptyList();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view lets listener events that arrive while the retained fragment has no
        // view skip the list.
        _quickAnnotationListView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate, so the manager stops calling a destroyed
        // fragment.
        _annotationsManager.removeModificationListener(_modificationListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        _listener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_annotations, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem createItem = menu.findItem(R.id.action_create);
        // Tints the create icon with the theme's primary text color; SRC_ATOP keeps the icon's own
        // alpha as its shape.
        createItem.getIcon().setColorFilter(_readerTheme.getTextPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
    }

    private List<IAnnotation> computeNotes() {
        // Asks the manager for the notes at the page's locations; fails if the manager or the page
        // is unset.
        return _annotationsManager.getNotes(_currentPage.getLocations());
    }

    AnnotationsManager.AnnotationsModificationListener _modificationListener = new AnnotationsManager.AnnotationsModificationListener() {
        @Override
        public void onLoaded() {
        }

        @Override
        public void onAnnotationUpdated(final IAnnotation annotation, AnnotationsManager.ModificationType modificationType) {

            // Bookmarks are never listed here, so their changes are ignored.
            if (annotation.getType() != AnnotationTypeEnum.BOOKMARK) {
                final GenericItem viewItem = new GenericItem(annotation.getId(), annotation, 100);

                if (modificationType == AnnotationsManager.ModificationType.New) {
                    // A New event for the annotation being deleted ends that deletion, so a later
                    // Deleted event for it is treated as fresh.
                    if (annotation.equals(_removalInProgress)) {
                        _removalInProgress = null;
                    }
                    // Added only when the new annotation belongs to the current page, which is
                    // checked by reading the page's notes again.
                    if (_quickAnnotationListView != null && computeNotes().contains(annotation)) {
                        _quickAnnotationListView.addItem(viewItem);
                    }
                } else if (modificationType == AnnotationsManager.ModificationType.Deleted) {
                    // A Deleted event not started by a swipe marks the annotation and removes its
                    // item. One that matches a swipe's marker only clears the marker and does not
                    // call removeItem.
                    if (_removalInProgress == null || !annotation.equals(_removalInProgress)) {
                        _removalInProgress = annotation;
                        if (_quickAnnotationListView != null) {
                            _quickAnnotationListView.removeItem(viewItem);
                        }
                    } else {
                        _removalInProgress = null;
                    }
                } else {
                    // Any other modification type refreshes the item in place.
                    if (_quickAnnotationListView != null) {
                        _quickAnnotationListView.updateItem(viewItem);
                    }
                }
            }
        }
    };

    @Override
    public void onDismissedBySwipeLeft(RecyclerView recyclerView, View swipedView) {
        final IAnnotation annotation = ((QuickAnnotationItemView) swipedView).getData();
        // The first swipe of an annotation marks it and deletes it through the manager; a repeat
        // while it is still marked only clears the marker and deletes nothing.
        if (_removalInProgress == null || !annotation.equals(_removalInProgress)) {
            _removalInProgress = annotation;
            _annotationsManager.delete(annotation);
        } else {
            _removalInProgress = null;
        }
    }

    @Override
    public void onDismissedBySwipeRight(RecyclerView recyclerView, View swipedView) {
        final IAnnotation annotation = ((QuickAnnotationItemView) swipedView).getData();

        // Same rule as a left swipe, so both directions delete.
        if (_removalInProgress == null || !annotation.equals(_removalInProgress)) {
            _removalInProgress = annotation;
            _annotationsManager.delete(annotation);
        } else {
            _removalInProgress = null;
        }
    }

    @Override
    public void deleteView(View swipedView) {
    }

    @Override
    public void undoView(View swipedView) {
    }

    @Override
    public boolean canSwipeLeft(int position) {
        return true;
    }

    @Override
    public boolean canSwipeRight(int position) {
        return true;
    }

    @Override
    public void onContentClick(View view) {
        final IAnnotation annotation = ((QuickAnnotationItemView) view).getData();
        // Passes the tapped annotation to the host; this needs the fragment to be attached, since
        // _listener is null after onDetach.
        _listener.onFragmentInteraction(annotation);
    }

    public AnnotationsManager getAnnotationsManager() {
        return _annotationsManager;
    }

    public void setAnnotationsManager(AnnotationsManager annotationsManager) {
        this._annotationsManager = annotationsManager;
    }

    public Page getCurrentPage() {
        return _currentPage;
    }

    public void setCurrentPage(Page currentPage) {
        this._currentPage = currentPage;
    }

    public void setEmptyText(CharSequence emptyText) {
        // Works only while the view exists, since the list is null outside onCreateView to
        // onDestroyView.
        _quickAnnotationListView.updateTextInEmptyView(emptyText.toString());
    }

    public void setReaderTheme(UserInterfaceService.Theme readerTheme) {
        this._readerTheme = readerTheme;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(IAnnotation annotation);
    }

}
