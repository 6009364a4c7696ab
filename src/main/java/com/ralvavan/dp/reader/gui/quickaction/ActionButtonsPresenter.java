/*
 * Keeps the quick-action buttons in step with the reader: the note count and bookmark state for
 * the current page, and whether the buttons are enabled at all. Button clicks and selection
 * requests become note screens or bookmark toggles. The constructor registers four listener
 * objects: one for annotation changes, one for view clicks, and two dispatch listeners for
 * selection note requests and quick-action switching. clearListeners removes exactly those four
 * instances. computeNotes is the shared step that reads notes for the current page and caches
 * their count in _numberOfNotes, which onShowNotes later reads.
 */
package com.ralvavan.dp.reader.gui.quickaction;

import android.widget.Toast;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.annotations.AnnotationsUtils;
import com.ralvavan.dp.reader.annotations.NotesActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.layoutelements.pdf.customisation.SelectionCustomiser;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.events.reader.PageChangedEvent;
import com.ralvavan.dp.reader.persistance.ReaderPersistance;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.util.BookmarkUtil;
import com.ralvavan.events.DispatchListenersManager;
import com.squareup.otto.Subscribe;

import java.util.List;

public class ActionButtonsPresenter {

    private AnnotationsManager _manager;
    private AVEReaderContext _context;
    private ReaderView _readerView;
    private IActionButtonsView _view;
    private AVEDocument _aveDocument;

    /**
     * Holds the size of the last non-null notes list from computeNotes; when that list is null the
     * previous count is kept.
     */
    private int _numberOfNotes;

    /**
     *
     * Construct a new ActionButtonsPresenter. Listen to UI events and dispatch
     * it to the associate presenter.
     *
     * @param context the current {@link AVEReaderContext}
     * @param manager the current {@link AnnotationsManager}
     * @param readerView the current {@link ReaderView}
     * @param view the {@link IActionButtonsView} associate view.
     *
     */
    public ActionButtonsPresenter(AVEReaderContext context,
            AnnotationsManager manager, ReaderView readerView,
            IActionButtonsView view) {

        _context = context;
        _view = view;
        _readerView = readerView;
        _manager = manager;
        // The view is shown before any note or bookmark state is pushed to it; the listeners below
        // fill that state in later.
        _view.show();

        _aveDocument = _readerView.getAveDocument();

        // If the persisted quick-action setting is off, the view starts hidden; a later
        // OnQuickActionActivatedResquest with true can enable it again.
        if (!ReaderPersistance.getInstance().isQuickActionButtonActivated()) {
            _view.disable();
        }

        // The listener fields are set by instance initializers, which run before this constructor
        // body, so they are not null here.
        _manager.addModificationListener(_annotationsModificationListener);
        _view.addInteractionListener(_interactionListener);

        DispatchListenersManager.getInstance().addListener(
                SelectionCustomiser.OnCreateNoteRequest.class,
                _onCreateNoteRequest);

        DispatchListenersManager.getInstance().addListener(OnQuickActionActivatedResquest.class, _onQuickActionActivatedResquest);
    }

    /**
     * Returns null when there is no reader view or no current page; otherwise returns the
     * manager's notes for the current page's locations, updating _numberOfNotes only when that
     * list is non-null.
     */
    private List<IAnnotation> computeNotes() {
        List<IAnnotation> notes = null;

        if (_readerView == null || _readerView.getCurrentPage() == null) {
            return notes;
        } else {
            notes = _manager.getNotes(_readerView.getCurrentPage()
                    .getLocations());
        }

        if (notes != null) {
            _numberOfNotes = notes.size();
        }

        return notes;
    }

    /**
     * Clear all listeners added to AnnotationsManager, ActionButtonView and DispatchListenersMannager
     */
    public void clearListeners(){

        _manager.removeModificationListener(_annotationsModificationListener);
        _view.removeInteractionListener(_interactionListener);

        DispatchListenersManager.getInstance().removeListener(
                SelectionCustomiser.OnCreateNoteRequest.class,
                _onCreateNoteRequest);

        DispatchListenersManager.getInstance().removeListener(OnQuickActionActivatedResquest.class, _onQuickActionActivatedResquest);
    }

    /**
     * Handler marked for delivery by an Otto bus. Notes come from the reader view's current page,
     * but the bookmark state comes from the page carried by the event.
     */
    @Subscribe
    public void onNewLocation(PageChangedEvent event) {

        List<IAnnotation> notes = computeNotes();

        // A null list counts as zero, which hides the counter in the view.
        _view.setNumberOfNotes(notes != null ? notes.size() : 0);

        boolean bookmarkedLocations = _manager
                .isBookmarkedLocations(event.getCurrentPage().getLocations());
        _view.isBookmarked(bookmarkedLocations);
        _view.show();
    }


    AnnotationsManager.AnnotationsModificationListener _annotationsModificationListener = new AnnotationsManager.AnnotationsModificationListener() {

        @Override
        public void onAnnotationUpdated(final IAnnotation annotation,
                final AnnotationsManager.ModificationType type) {

            List<IAnnotation> notes = computeNotes();
            // A non-bookmark change with a notes list refreshes the count, and a bookmark change
            // refreshes the toggle. A non-bookmark change when computeNotes returns null leaves
            // the view untouched.
            if (notes != null && annotation.getType() != AnnotationTypeEnum.BOOKMARK) {
                _view.setNumberOfNotes(notes.size());
                _view.show();
            } else if (annotation.getType() == AnnotationTypeEnum.BOOKMARK){
                _view.isBookmarked(_manager.isBookmarkedLocations(_readerView
                        .getCurrentPage().getLocations()));
                _view.show();
            }

            // -1 means no toast: only a NOTE that is New or Deleted shows one, and other
            // modification types or annotation kinds stay silent.
            int toastResId = -1;
            if (annotation.getType() == AnnotationTypeEnum.NOTE) {
                if (type == AnnotationsManager.ModificationType.Deleted) {
                    toastResId = R.string.note_deleted;
                } else if (type == AnnotationsManager.ModificationType.New) {
                    toastResId = R.string.note_added;
                }
            }
            if (toastResId != -1) {
                Toast.makeText(_readerView.getContext(), toastResId,
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onLoaded() {

            List<IAnnotation> notes = computeNotes();
            _view.setNumberOfNotes(notes != null ? notes.size() : 0);

            // The short-circuit skips the bookmark lookup when there is no current page and
            // reports false instead.
            boolean bookmarkedLocations = _readerView.getCurrentPage() != null && _manager
                    .isBookmarkedLocations(_readerView.getCurrentPage()
                            .getLocations());

            _view.isBookmarked(bookmarkedLocations);

            _view.show();
        }
    };

    IActionButtonsView.InteractionListener _interactionListener = new IActionButtonsView.InteractionListener() {

        @Override
        public void onShowNotes() {

            // Index 0 when the last counted page had no notes, 1 otherwise; this depends on
            // computeNotes having run for the current page.
            int index = _numberOfNotes == 0 ? 0 : 1;
            NotesActivity
                    .startNoteActivity(_context, _manager,
                            _readerView.getCurrentPage(), index, null,
                            AnnotationsUtils.createMetadata(_readerView));
        }

        @Override
        public void onCreateNote() {

            NotesActivity.startNoteActivity(_context, _manager,
                    _readerView.getCurrentPage(), 0, null,
                    AnnotationsUtils.createMetadata(_readerView));

        }

        @Override
        public void onToggleBookmark() {

            // Uses the current page without a null check, so a current page must exist when the
            // bookmark button is clicked.
            BookmarkUtil.toogleBookmarks(_manager, _readerView.getCurrentPage()
                    .getLocationList(), _context, _readerView);
        }

        @Override
        public void onConfigurationChanged() {
        }
    };
    SelectionCustomiser.OnCreateNoteRequest _onCreateNoteRequest = new SelectionCustomiser.OnCreateNoteRequest() {

        @Override
        public boolean onCreateNote(final IAnnotation annotation) {

            // Passes the selected annotation, unlike the plain create-note click, which passes
            // null; the method always returns true.
            NotesActivity.startNoteActivity(_context, _manager,
                    _readerView.getCurrentPage(), 0, annotation,
                    AnnotationsUtils.createMetadata(_readerView));
            return true;
        }
    };

    OnQuickActionActivatedResquest _onQuickActionActivatedResquest = new OnQuickActionActivatedResquest() {
        @Override
        public void onQuickActionActivated(boolean isActive) {
            // enable restores VISIBLE and show then fades the buttons in; disable only sets GONE
            // and starts no animation.
            if (isActive) {
                _view.enable();
                _view.show();
            } else {
                _view.disable();
            }
        }
    };

    public interface OnQuickActionActivatedResquest {
        void onQuickActionActivated(boolean isActive);
    }
}
