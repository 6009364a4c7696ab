/*
 * Provides the glasspane panel that lists a document's notes and bookmarks and lets the user jump
 * to, edit or delete them. The bar builds its sliding view and an implementation object once, in
 * initView, and binds the implementation to that view. The implementation then subscribes to the
 * annotations manager: it loads both lists off the main thread when the manager reports it has
 * loaded, and patches them on each new, updated or deleted annotation. Fade-in and fade-out resume
 * or pause the lists, and opening the sliding view asks the glasspane for extra space. A
 * pending-removal item pairs swipe deletions with the deletion events they cause.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.annotations.BookmarkItemView;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.glasspane.annotationview.annotation.AnnotationItemView;
import com.ralvavan.dp.reader.gui.quickaction.ActionButtonsPresenter;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItemFactory;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.persistance.ReaderPersistance;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.AnnotationService;
import com.ralvavan.dp.reader.sdk.AnnotationUtils;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.dp.reader.widget.recyclerview.GenericItem;
import com.ralvavan.dp.reader.widget.undo.SwipeUndoControllerInterface;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AnnotationBar extends Glasspane.GlasspaneBar
{
    private AnnotationView _annotationView;
    private AnnotationBarImpl _impl;

    public AnnotationBar(Glasspane glasspane)
    {
        super(glasspane, 6, 0);
    }


    /**
     * Builds the implementation as an anonymous subclass whose only added behaviour is navigation:
     * onGoToLocation moves the reader view to the given location. The context must be a
     * ReaderActivity, because its theme is read here.
     */
    private AnnotationBarImpl buildImpl(final Context context, final String readerId, @NonNull final AVEDocument doc,final ReaderView readerView)
    {
        AnnotationBarImplementation impl = new AnnotationBarImpl(context,doc,((ReaderActivity)context).getReaderTheme()) {
            @Override
            public void onGoToLocation(ReaderLocation location)
            {
                readerView.goToLocation(location, true);
            }
        };
        return (AnnotationBarImpl)impl;
    }

    /**
     * Like onApplyTheme and setFeatureState, this dereferences the view without a null check, so
     * initView must have run first.
     */
    @Override
    public boolean getBarState()
    {
        return _annotationView.isShown();
    }

    @NonNull
    @Override
    public View getView()
    {
        return _annotationView;
    }

    @NonNull
    @Override
    public View initView(@NonNull Context context, String readerId, @NonNull AVEDocument doc, List<Reader> sdCards, @NonNull ReaderView readerView)
    {
        // The view and implementation are created only on the first call and later calls return
        // the same view, so the listeners registered in bindView are added once per bar.
        if (_annotationView == null)
        {
            _impl = buildImpl(context, readerId, doc, readerView);
            _annotationView = new AnnotationView(context, _impl);
            _annotationView.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, GlasspaneLayout.LayoutParams.Position.CONTENT));
            // Binding must follow view creation, because the implementation's bind steps reach
            // into the view's list widgets.
            _impl.bindView(_annotationView);
            _annotationView.setContentViewMinimumWidth(getGlasspane().getMinSlidingPanelSize());
            // Each time the sliding view opens or closes, its state is forwarded to the glasspane
            // as an extra-space request.
            _annotationView.addStateChangedListener(new SlidingView.Listener() {
                @Override
                public void onSlidingViewStateChanged(boolean opened)
                {
                    AnnotationBar.this.getGlasspane().dispatchExtraSpaceRequest(opened);
                }
            });
        }
        return _annotationView;
    }

    @Override
    public void onApplyTheme(@NonNull UserInterfaceService.Theme theme)
    {
        _annotationView.getContentView().setBackgroundColor(theme.getUIBackgroundColor());
        _annotationView.setColors(theme.getUIBackgroundColor(), theme.getAccentColor(), theme.getIconColor());
    }

    @Override
    public void onFadeIn(boolean animated)
    {
        // The view is null until initView runs; fading before that is a no-op.
        if (_annotationView != null)
        {
            _impl.resume();
        }
    }

    @Override
    public void onFadeOut(boolean animated)
    {
        if (_annotationView != null)
        {
            // The bar is collapsed on fade-out; onFadeIn only resumes the lists and does not
            // reopen it.
            _annotationView.setState(false);
            _impl.pause();
        }
    }

    @Override
    public void setFeatureState(boolean open, boolean animated, Object extra)
    {
        super.setFeatureState(open, animated, extra);

        _annotationView.setState(open, animated);
    }

	/**
	 * Operations offered to the annotation view: searching, synchronizing, opening an annotation
	 * and toggling the quick-action buttons.
	 */
	public interface AnnotationBarImplementation
	{
        void search(String search);
        void synchronize();
        void process(IAnnotation annotation);

        boolean isQuickActionButtonsActivated();
        void displayQuickActionButtons(boolean isQuickActionButtonsActivated);
    }

    /**
     * Holds the bookmark list and its adapter, fills the annotation list, and acts as the swipe
     * controller for it; subclasses supply navigation through onGoToLocation.
     */
    public abstract static class AnnotationBarImpl implements AnnotationBar.AnnotationBarImplementation, SwipeUndoControllerInterface {

        protected Context _context;
        protected AVEDocument _doc;
        protected UserInterfaceService.Theme _theme;

        protected AnnotationView _annotationView;
        protected List<AnnotationItem> _bookmarksItem = new ArrayList<AnnotationItem>();
        protected AFGenAdapter<AnnotationItem> _bookmarksAdapter;
        /**
         * Item whose deletion is already under way. It is set by whichever comes first, a swipe or
         * a deletion event, and cleared by the matching second one.
         */
        protected AnnotationItem _removalInProgress;

        /**
         * Orders bookmarks by section, then spread, then page, each compared by plain int
         * difference. Two items compare equal when either location is not a page position, or when
         * an annotation or the second location is null. In right-to-left documents only the page
         * step is negated: pages 5 and 7 in the same section and spread give -2, which becomes 2,
         * so page 7 sorts first.
         */
        final Comparator<AnnotationItem> _annotationItemComparator = new Comparator<AnnotationItem>() {
            @Override
            public int compare(AnnotationItem o1, AnnotationItem o2) {
                int res = 0;

                if (o1.getAnnotation() != null && o2.getAnnotation() != null && o2.getAnnotation().getLocation() != null) {
                    if (!(o1.getAnnotation().getLocation() instanceof PagePositionLocation)) {
                        return 0;
                    }

                    if (!(o2.getAnnotation().getLocation() instanceof PagePositionLocation)) {
                        return 0;
                    }

                    PagePositionLocation loc1 = (PagePositionLocation) o1.getAnnotation().getLocation();
                    PagePositionLocation loc2 = (PagePositionLocation) o2.getAnnotation().getLocation();

                    res = loc1.getNumSection() - loc2.getNumSection();
                    if (res == 0) {
                        res = loc1.getNumSpread() - loc2.getNumSpread();
                        if (res == 0) {
                            res = loc1.getNumPage() - loc2.getNumPage();
                            if (_doc.isRightToLeftMode())
                                res *= -1;
                        }
                    }
                }
                return res;
            }

        };

        public AnnotationBarImpl(Context context, AVEDocument doc, UserInterfaceService.Theme theme)
        {
            _context = context;
            _doc = doc;
            _theme = theme;
        }

        private void bindAnnotationView()
        {
            _annotationView._annotationListView.setSwipeUndoController(this);
        }

        private void bindBookmarkView () {

            _bookmarksAdapter = new AFGenAdapter<AnnotationItem>(_context, _bookmarksItem, BookmarkItemView.class) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    BookmarkItemView itemView = (BookmarkItemView) super.getView(position, convertView, parent);

                    itemView.setColors(_theme.getTextPrimaryColor(), _theme.getAccentColor());
                    return itemView;
                }
            };
            _annotationView._bookmarksListView.setAdapter(_bookmarksAdapter);
        }

        private void loadAnnotations() {
             // Annotation items are built on a background thread, dropping any annotation the
             // factory cannot turn into an item, and the list view is filled on the main thread.
             new AsyncTask<Object, Object, List<AnnotationItem>>() {

                @Override
                protected List<AnnotationItem> doInBackground(Object... params) {
                     List<IAnnotation> iAnnotations = _doc.getAnnotationsManager().getBookmarksAndNotes();
                     List<AnnotationItem> annotations = new ArrayList<AnnotationItem>();
                     for (IAnnotation annotation : iAnnotations) {
                         AnnotationItem annotationItem = AnnotationItemFactory.create(_context, _doc, annotation);
                         if (annotationItem != null)
                             annotations.add(annotationItem);
                     }

                    return annotations;
                }

                @Override
                protected void onPostExecute(List<AnnotationItem> annotationItems) {
                    super.onPostExecute(annotationItems);
                    if (annotationItems != null) {
                        List<GenericItem<AnnotationItem>> annotsToAdd = new ArrayList<GenericItem<AnnotationItem>>();
                        for (AnnotationItem annot : annotationItems) {
                            // Each row is keyed by its annotation's id, the same key the
                            // modification listener uses when it rebuilds items for add, update
                            // and remove.
                            annotsToAdd.add(new GenericItem<AnnotationItem>(annot.getAnnotation().getId(), annot, 100, _theme));
                        }
                        _annotationView._annotationListView.addAllItems(annotsToAdd);
                    }
                    else _annotationView._annotationListView.checkAndSetEmptyList();
                }
            }.execute();
        }

        /**
         * The same background build, for bookmarks only. The shared list is replaced only when the
         * result is non-empty, so an empty load keeps whatever the list already held.
         */
        private void loadBookmarks() {
            new AsyncTask<Object, Object, List<AnnotationItem>>() {

                @Override
                protected List<AnnotationItem> doInBackground(Object... params) {
                    List<IAnnotation> iAnnotations = _doc.getAnnotationsManager().getBookmarks();
                    List<AnnotationItem> annotations = new ArrayList<AnnotationItem>();
                    for (IAnnotation annotation : iAnnotations) {
                        AnnotationItem annotationItem = AnnotationItemFactory.create(_context, _doc, annotation);
                        if (annotationItem != null)
                            annotations.add(annotationItem);
                    }

                    return annotations;
                }

                @Override
                protected void onPostExecute(List<AnnotationItem> annotationItems) {
                    super.onPostExecute(annotationItems);
                    if (annotationItems != null && annotationItems.size() > 0) {
                        _bookmarksItem.clear();
                        _bookmarksItem.addAll(annotationItems);
                        _bookmarksAdapter.notifyDataSetChanged();
                    }
                }
            }.execute();
        }

        public void bindView(AnnotationView view)
        {
            // The view must be stored before the bind steps, which dereference it.
            _annotationView = view;
            bindAnnotationView();
            bindBookmarkView();

            // Delete requests from bookmark rows go straight to the annotations manager; the
            // resulting Deleted event then updates the bookmark list below.
            DispatchListenersManager.getInstance().addListener(BookmarkItemView.OnAnnotationOperationRequest.class, new BookmarkItemView.OnAnnotationOperationRequest() {
                @Override
                public void onDeleteAnnotation(IAnnotation annotation) {
                    _doc.getAnnotationsManager().delete(annotation);
                }
            });

            // All list contents flow through this listener: onLoaded triggers the initial loads,
            // and each change rebuilds an item for the affected annotation, skipping any the
            // factory returns null for.
            _doc.getAnnotationsManager().addModificationListener(new AnnotationsManager.AnnotationsModificationListener() {
                @Override
                public void onAnnotationUpdated(IAnnotation iAnnotation, AnnotationsManager.ModificationType modificationType) {
                    AnnotationItem annotationItem = AnnotationItemFactory.create(_context, _doc, iAnnotation);
                    if (annotationItem != null) {
                        GenericItem<AnnotationItem> item = new GenericItem<AnnotationItem>(annotationItem.getAnnotation().getId(), annotationItem, 100, _theme);
                        // Non-bookmark annotations go to the recycler list; bookmarks go to the
                        // adapter-backed list.
                        if (iAnnotation.getType() != AnnotationTypeEnum.BOOKMARK) {
                            if (modificationType == AnnotationsManager.ModificationType.Deleted) {
                                // If this deletion was started by a swipe, the swipe has already
                                // dismissed the row, so only the pending mark is cleared.
                                // Otherwise the item becomes pending and its row is removed.
                                if(_removalInProgress != null && annotationItem.equals(_removalInProgress)) {
                                    _removalInProgress = null;
                                }
                                else {
                                    _removalInProgress = annotationItem;
                                    _annotationView._annotationListView.removeItem(item);
                                }
                            }
                            else if (modificationType == AnnotationsManager.ModificationType.New) {
                                _annotationView._annotationListView.addItem(item);
                            }
                            else if (modificationType == AnnotationsManager.ModificationType.Updated) {
                                _annotationView._annotationListView.updateItem(item);
                            }

                        } else {
                            // Bookmarks are removed or added by equals, then the whole list is
                            // re-sorted with the comparator above and the adapter refreshed; an
                            // Updated event only triggers the re-sort.
                            if (modificationType == AnnotationsManager.ModificationType.Deleted) {
                                _bookmarksItem.remove(annotationItem);
                            }
                            else if (modificationType == AnnotationsManager.ModificationType.New) {
                                _bookmarksItem.add(annotationItem);
                            }
                            Collections.sort(_bookmarksItem, _annotationItemComparator);
                            _bookmarksAdapter.notifyDataSetChanged();
                        }

                    }
                }

                @Override
                public void onLoaded() {
                    loadAnnotations();
                    loadBookmarks();
                }
            });

        }

        abstract public void onGoToLocation(ReaderLocation location);

        /**
         * Pauses the annotation list and detaches the bookmark adapter; resume reattaches it.
         */
        void pause()
        {
            _annotationView._annotationListView.pause();
            _annotationView._bookmarksListView.setAdapter(null);
        }

        @Override
        public void process(IAnnotation annotation) {
            // Opening an annotation first tells the UI service about the jump, then navigates,
            // then opens anything but a bookmark for editing. The context must be both an
            // AVEReaderContext and a ReaderActivity.
            if (annotation != null) {
                UserInterfaceService uiService = (UserInterfaceService) ((AVEReaderContext) _context).getReaderService(9);
                if (uiService != null) {
                    AnnotationService.Annotation readerAnnotation = AnnotationUtils.fromReaderAnnotation((AVEReaderContext) _context, annotation);
                    uiService.dispatchAnnotationJump(readerAnnotation, readerAnnotation.getLocation());
                }

                onGoToLocation(annotation.getLocation());

                if (!annotation.getType().equals(AnnotationTypeEnum.BOOKMARK)) {
                    ((ReaderActivity) _context).getBookmarkController().editAnnotation(annotation);
                }
            }
        }

        void resume()
        {
            _annotationView._annotationListView.resume();
            // The adapter is null until bindView has run, so reattachment is skipped before then.
            if (_bookmarksAdapter != null)
                _annotationView._bookmarksListView.setAdapter(_bookmarksAdapter);
        }

        @Override
        public void search(String search)
        {
            _annotationView._annotationListView.onAnnotationSearch(search);
        }

        @Override
        public void synchronize()
        {
            _doc.getAnnotationsManager().synchronize();
        }

        @Override
        public void deleteView(View view) {

        }

        @Override
        public void undoView(View view) {

        }

        /**
         * Every row can be swiped in either direction.
         */
        @Override
        public boolean canSwipeLeft(int position) {
            return true;
        }

        @Override
        public boolean canSwipeRight(int position) {
            return true;
        }

        @Override
        public void onDismissedBySwipeLeft(RecyclerView recyclerView, final View view) {
            // A row whose item is already pending only clears the mark. Otherwise the item is
            // marked pending and deleted through the manager, and the manager's Deleted event then
            // finds it pending and leaves the list alone.
            if (view instanceof AnnotationItemView) {
                AnnotationItem item = ((AnnotationItemView) view).getData();
                if (_removalInProgress != null && item.equals(_removalInProgress)) {
                    _removalInProgress = null;
                }
                else {
                    _removalInProgress = item;
                    _doc.getAnnotationsManager().delete(item.getAnnotation());
                }
            }
        }

        @Override
        public void onDismissedBySwipeRight(RecyclerView recyclerView, View view) {
            // Handled the same way as a left swipe.
            if (view instanceof AnnotationItemView) {
                AnnotationItem item = ((AnnotationItemView) view).getData();
                if (_removalInProgress != null && item.equals(_removalInProgress)) {
                    _removalInProgress = null;
                }
                else {
                    _removalInProgress = item;
                    _doc.getAnnotationsManager().delete(item.getAnnotation());
                }
            }
        }

        @Override
        public void onContentClick(View view) {
            // Routes the click to process through the implementation the view holds.
            AnnotationItem annotationItem = ((AnnotationItemView)view).getData();
            _annotationView.getAnnotationBarImplementation().process(annotationItem.getAnnotation());
        }

        @Override
        public boolean isQuickActionButtonsActivated() {
            return ReaderPersistance.getInstance().isQuickActionButtonActivated();
        }

        @Override
        public void displayQuickActionButtons(final boolean displayQuickActionButtons) {
            // The new setting is stored inside the dispatch callback, next to each listener's
            // notification, rather than before dispatching.
            DispatchListenersManager.getInstance().perform(new DispatchEvent<ActionButtonsPresenter.OnQuickActionActivatedResquest>(ActionButtonsPresenter.OnQuickActionActivatedResquest.class) {
                @Override
                public void dispatch(ActionButtonsPresenter.OnQuickActionActivatedResquest listener) {
                    ReaderPersistance.getInstance().setQuickActionButton(displayQuickActionButtons);
                    listener.onQuickActionActivated(displayQuickActionButtons);
                }
            });
        }

    }
}
