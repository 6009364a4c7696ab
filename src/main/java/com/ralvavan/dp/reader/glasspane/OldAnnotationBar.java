/*
 * Shows a document's annotations and notes, and separately its bookmarks, in two lists inside a
 * sliding panel of the glasspane. initView builds the panel and its AnnotationBarImpl once, and
 * bindView gives the impl adapters and listeners. The two lists are filled by background tasks
 * whenever the panel opens or the annotations manager reports it has loaded. Later manager events
 * then add, remove or re-sort single items. Fading out closes the panel and detaches the adapters,
 * and fading in reattaches them. getView, getBarState, onApplyTheme and setFeatureState
 * dereference the view unguarded, so initView must run before any of them.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.annotations.AnnotationItemView;
import com.ralvavan.dp.reader.annotations.BookmarkItemView;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.gui.quickaction.ActionButtonsPresenter;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItemAdapter;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItemFactory;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.persistance.ReaderPersistance;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.widgets.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Deprecated
public class OldAnnotationBar
        extends Glasspane.GlasspaneBar {
    /**
     * Created by initView and null until then; reused by every later call.
     */
    private OldAnnotationView _annotationView;
    private AnnotationBarImpl _impl;

    public OldAnnotationBar(Glasspane glasspane) {
        super(glasspane, 6, 0);
    }

    @Override
    public boolean getBarState() {
        // isShown is true only while the view and all its ancestors are visible and attached, so a
        // panel inside a hidden glasspane reports closed.
        return _annotationView.isShown();
    }

    @NonNull
    @Override
    public View getView() {
        return _annotationView;
    }

    @NonNull
    @Override
    public View initView(@NonNull Context context, String fileName, @NonNull final AVEDocument document, @Nullable List<Reader> recommendedApps, @NonNull final ReaderView readerView) {
        // Later calls return the view built first and ignore their new arguments, so the document
        // and reader view bound here stay fixed for this bar.
        if (_annotationView == null) {
            // The impl is built first because the view's constructor takes it, and bindView runs
            // only after the view exists because it reaches into the view's list fields.
            _impl = buildImpl(context, fileName, document, readerView);
            _annotationView = new OldAnnotationView(context, _impl);
            _annotationView.setLayoutParams(new GlasspaneLayout.LayoutParams(-1, -1, GlasspaneLayout.LayoutParams.Position.CONTENT));
            _impl.bindView(_annotationView);
            // Keeps the sliding content from shrinking below the glasspane's minimum sliding panel
            // size.
            _annotationView.setContentViewMinimumWidth(getGlasspane().getMinSlidingPanelSize());
        }

        return _annotationView;
    }

    private AnnotationBarImpl buildImpl(Context context, String fileName, final AVEDocument document, final ReaderView readerView) {
        // The anonymous subclass supplies onGoToLocation, the one abstract step, by moving the
        // reader view to the chosen annotation.
        return new AnnotationBarImpl(context, document, getGlasspane().getReaderTheme()) {
            @Override
            public void onGoToLocation(ReaderLocation location) {
                readerView.goToLocation(location, true);
            }
        };
    }

    @Override
    public void onApplyTheme(@NonNull UserInterfaceService.Theme theme) {
        // Only the panel is recolored here; the impl's item colors were fixed when it was built
        // and stay as they were.
        _annotationView.getContentView().setBackgroundColor(theme.getUIBackgroundColor());
        _annotationView.setColors(theme.getUIBackgroundColor(), theme.getAccentColor());
    }

    @Override
    public void onFadeIn(boolean animated) {
        // Guards against a fade arriving before initView, when neither the view nor the impl
        // exists yet.
        if (_annotationView != null) {
            _impl.resume();
        }
    }

    @Override
    public void onFadeOut(boolean animated) {
        if (_annotationView != null) {
            // The panel is collapsed before the adapters are detached, so a later fade-in starts
            // from a closed panel.
            _annotationView.setState(false);
            _impl.pause();
        }
    }

    @Override
    public void setFeatureState(boolean opened, boolean hideCurrentFeature, Object params) {
        super.setFeatureState(opened, hideCurrentFeature, params);
        // Sets the panel's state without a null check, so this needs initView to have run.
        _annotationView.setState(opened, hideCurrentFeature);
    }

    /**
     * Owns the two item lists and their adapters and keeps them in step with the document's
     * annotations manager. bindView must be called once, with the view, before pause, search or
     * any loading.
     */
    public abstract static class AnnotationBarImpl implements AnnotationBarImplementation {
        protected Context _context;
        protected AnnotationItemAdapter _adapter;
        protected OldAnnotationView _annotationView;
        /**
         * Backing list of _adapter. Background loads, manager events and swipe deletions all
         * change it on the main thread.
         */
        protected List<AnnotationItem> _annotationsAndNotesItem = new ArrayList<>();

        /**
         * Backing list of _bookmarksAdapter, kept apart from the annotations list.
         */
        protected List<AnnotationItem> _bookmarksItem = new ArrayList<>();
        protected AFGenAdapter<AnnotationItem> _bookmarksAdapter;

        protected AVEDocument _doc;
        /**
         * Both colors go to every item view that either adapter returns.
         */
        protected int _vibrantColor;
        protected int _accentColor;

        public AnnotationBarImpl(Context context, AVEDocument document, @ColorInt int color, @ColorInt int color2) {
            _context = context;
            _doc = document;

            _vibrantColor = color;
            _accentColor = color2;
        }

        /**
         * The theme's UI background color becomes the vibrant color and its accent color the
         * accent color.
         */
        public AnnotationBarImpl(Context context, AVEDocument document, @NonNull UserInterfaceService.Theme theme) {
            this(context, document, theme.getUIBackgroundColor(), theme.getAccentColor());
        }

        /**
         * Starts two independent tasks, one per list, whose completion order is not fixed. Each
         * builds items off the main thread and replaces its list on completion.
         */
        private void loadAnnotationsAndBookmarks() {


            AsyncTask<Object, Object, List<AnnotationItem>> loadAnnotations = new AsyncTask<Object, Object, List<AnnotationItem>>() {

                @Override
                protected List<AnnotationItem> doInBackground(Object... params) {
                    List<IAnnotation> bookmarksAndNotes = _doc.getAnnotationsManager().getBookmarksAndNotes();
                    List<AnnotationItem> itemList = new ArrayList<>();
                    for (IAnnotation annotation : bookmarksAndNotes) {
                        // The factory can return null for an annotation it cannot represent; such
                        // annotations are skipped.
                        AnnotationItem annotationItem = AnnotationItemFactory.create(_context, _doc, annotation);
                        if (annotationItem != null) {
                            itemList.add(annotationItem);
                        }
                    }
                    return itemList;
                }

                @Override
                protected void onPostExecute(List<AnnotationItem> result) {
                    super.onPostExecute(result);
                    // An empty or null result leaves the current items in place rather than
                    // clearing the list.
                    if (result != null && result.size() > 0) {
                        _annotationsAndNotesItem.clear();
                        _annotationsAndNotesItem.addAll(result);
                        // onPostExecute runs on the main thread, so the list can be changed and
                        // the adapter told here.
                        _adapter.notifyDataSetChanged();
                    }
                }
            };

            loadAnnotations.execute();



            AsyncTask<Object, Object, List<AnnotationItem>> loadBookmarks = new AsyncTask<Object, Object, List<AnnotationItem>>() {

                @Override
                protected List<AnnotationItem> doInBackground(Object... params) {
                    // Bookmarks go only to the bookmark list, using the same factory and null
                    // filtering.
                    List<IAnnotation> bookmarks = _doc.getAnnotationsManager().getBookmarks();
                    List<AnnotationItem> itemList = new ArrayList<>();
                    for (IAnnotation bookmark : bookmarks) {
                        AnnotationItem annotationItem = AnnotationItemFactory.create(_context, _doc, bookmark);
                        if (annotationItem != null) {
                            itemList.add(annotationItem);
                        }
                    }
                    return itemList;
                }

                @Override
                protected void onPostExecute(List<AnnotationItem> result) {
                    super.onPostExecute(result);
                    // As for annotations, an empty result keeps the bookmarks already shown.
                    if (result != null && result.size() > 0) {
                        _bookmarksItem.clear();
                        _bookmarksItem.addAll(result);
                        _bookmarksAdapter.notifyDataSetChanged();
                    }
                }
            };

            loadBookmarks.execute();


        }

        public void bindView(OldAnnotationView annotationView) {
            _annotationView = annotationView;


            // Wraps each row from the base adapter to apply this bar's colors, so recycled rows
            // are recolored as well.
            _adapter = new AnnotationItemAdapter(_context, _annotationsAndNotesItem, AnnotationItemView.class) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    final View view = super.getView(position, convertView, parent);
                    ((AnnotationItemView) view).setColors(_vibrantColor, _accentColor);
                    return view;
                }
            };


            _bookmarksAdapter = new AFGenAdapter<AnnotationItem>(_context, _bookmarksItem, BookmarkItemView.class) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    final View view = super.getView(position, convertView, parent);
                    ((BookmarkItemView) view).setColors(_vibrantColor, _accentColor);
                    return view;
                }
            };

            // The view's list fields are set directly; the annotations list shows _adapter and the
            // bookmarks list shows _bookmarksAdapter.
            _annotationView._listView.setAdapter(_adapter);
            _annotationView._bookmarksListView.setAdapter(_bookmarksAdapter);


            // Delete requests from bookmark rows go to the manager only. The list is updated
            // later, when the manager reports the deletion to the modification listener below.
            DispatchListenersManager.getInstance().addListener(BookmarkItemView.OnAnnotationOperationRequest.class, new BookmarkItemView.OnAnnotationOperationRequest() {
                @Override
                public void onDeleteAnnotation(IAnnotation annotation) {
                    _doc.getAnnotationsManager().delete(annotation);
                }
            });

            // Orders items by section, then spread, then page. Page order is reversed in
            // right-to-left mode. Example: section 2, spread 5, page 1 against section 2, spread
            // 5, page 3 gives -2, so the first sorts first; in right-to-left mode it gives 2, so
            // it sorts second. Items with no annotation, or not at a page position, compare equal
            // to everything.
            final Comparator<AnnotationItem> annotationItemComparator = new Comparator<AnnotationItem>() {

                @Override
                public int compare(AnnotationItem lhs, AnnotationItem rhs) {
                    if (lhs.getAnnotation() == null || rhs.getAnnotation() == null
                            || rhs.getAnnotation().getLocation() == null) {
                        return 0;
                    }
                    if (!(lhs.getAnnotation().getLocation() instanceof PagePositionLocation)) {
                        return 0;
                    }
                    if (!(rhs.getAnnotation().getLocation() instanceof PagePositionLocation)) {
                        return 0;
                    }
                    PagePositionLocation lhsPageLocation = (PagePositionLocation) lhs.getAnnotation().getLocation();
                    PagePositionLocation rhsPageLocation = (PagePositionLocation) rhs.getAnnotation().getLocation();

                    int diff = lhsPageLocation.getNumSection() - rhsPageLocation.getNumSection();
                    if (diff == 0) {
                        diff = lhsPageLocation.getNumSpread() - rhsPageLocation.getNumSpread();
                    }
                    if (diff == 0) {
                        diff = lhsPageLocation.getNumPage() - rhsPageLocation.getNumPage();
                        if (_doc.isRightToLeftMode()) {
                            diff *= -1;
                        }
                    }
                    return diff;
                }
            };
            // Keeps both lists current from single manager events, and reloads everything once the
            // manager signals it has loaded.
            _doc.getAnnotationsManager().addModificationListener(new AnnotationsManager.AnnotationsModificationListener() {

                @Override
                public void onAnnotationUpdated(IAnnotation annotation,
                                                AnnotationsManager.ModificationType modificationType) {

                    // A fresh item is built for each event. List.remove matches by equals, so an
                    // existing entry is dropped only if AnnotationItem equality treats it as equal
                    // to this new item.
                    AnnotationItem annotationItem = AnnotationItemFactory.create(_context, _doc, annotation);
                    if (annotationItem == null) {
                        return;
                    }

                    BaseAdapter adaptertoSort;

                    // Non-bookmark annotations handle New, Deleted and Updated. Bookmarks handle
                    // only New and Deleted, so an Updated bookmark is just re-sorted.
                    if (annotation.getType() != AnnotationTypeEnum.BOOKMARK) {
                        if (modificationType == AnnotationsManager.ModificationType.Deleted) {
                            _annotationsAndNotesItem.remove(annotationItem);
                        } else if (modificationType == AnnotationsManager.ModificationType.New) {
                            _annotationsAndNotesItem.add(annotationItem);
                        } else if (modificationType == AnnotationsManager.ModificationType.Updated) {
                            // Replace the item built for the same annotation
                            _annotationsAndNotesItem.remove(annotationItem);
                            _annotationsAndNotesItem.add(annotationItem);
                        }

                        // Collections.sort is stable, so items the comparator calls equal keep
                        // their relative order.
                        Collections.sort(_annotationsAndNotesItem, annotationItemComparator);
                        adaptertoSort = _adapter;
                    } else {
                        if (modificationType == AnnotationsManager.ModificationType.Deleted) {
                            _bookmarksItem.remove(annotationItem);
                        } else if (modificationType == AnnotationsManager.ModificationType.New) {
                            _bookmarksItem.add(annotationItem);
                        }

                        Collections.sort(_bookmarksItem, annotationItemComparator);
                        adaptertoSort = _bookmarksAdapter;
                    }

                    // One notification covers whichever list this event changed.
                    adaptertoSort.notifyDataSetChanged();
                }

                @Override
                public void onLoaded() {
                    loadAnnotationsAndBookmarks();
                }
            });


            // Create a ListView-specific touch listener.
            ListView annotationListView = _annotationView._listView;
            // Swipe-to-dismiss applies only to the annotations list; bookmark rows delete through
            // the dispatch listener above.
            SwipeDismissListViewTouchListener touchListener =
                    new SwipeDismissListViewTouchListener(
                            annotationListView,
                            new SwipeDismissListViewTouchListener.DismissCallbacks() {
                                @Override
                                public boolean canDismiss(int position) {
                                    // Every row may be swiped away.
                                    return true;
                                }

                                @Override
                                public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                    // Only the first dismissed position is used. Deletion goes
                                    // through the manager, whose Deleted event removes the item
                                    // from the list.
                                    final AnnotationItem annotationItem = _annotationsAndNotesItem.get(reverseSortedPositions[0]);
                                    _doc.getAnnotationsManager().delete(annotationItem.getAnnotation());
                                    _adapter.notifyDataSetChanged();
                                }
                            });
            annotationListView.setOnTouchListener(touchListener);

            // Each opening of the panel reloads both lists from the manager.
            _annotationView.addStateChangedListener(new SlidingView.Listener() {

                @Override
                public void onSlidingViewStateChanged(boolean open) {
                    if (open) {
                        loadAnnotationsAndBookmarks();
                    }
                }
            });
        }

        /**
         * Detaching both adapters stops the lists from drawing rows while the bar is faded out;
         * the item lists themselves are kept.
         */
        void pause() {

            _annotationView._listView.setAdapter(null);
            _annotationView._bookmarksListView.setAdapter(null);
        }

        /**
         * Moves the reader to the annotation, then opens the editor for anything that is not a
         * bookmark. That cast needs the context to be a ReaderActivity.
         */
        @Override
        public void process(IAnnotation annotation) {
            if (annotation != null) {
                onGoToLocation(annotation.getLocation());
                if (!annotation.getType().equals(AnnotationTypeEnum.BOOKMARK)) {
                    ((ReaderActivity) _context).getBookmarkController().editAnnotation(annotation);
                }
            }
        }

        public abstract void onGoToLocation(ReaderLocation location);

        /**
         * Skipped before bindView, since the adapters do not exist yet.
         */
        void resume() {
            if (_adapter != null) {
                _annotationView._listView.setAdapter(_adapter);
                _annotationView._bookmarksListView.setAdapter(_bookmarksAdapter);
            }
        }

        @Override
        public void search(String query) {
            // Filtering uses the annotations adapter only; the bookmarks list is not filtered.
            _adapter.getFilter().filter(query);
        }

        @Override
        public void synchronize() {
            _doc.getAnnotationsManager().synchronize();
        }

        @Override
        public void displayQuickActionButtons(boolean b) {
            // Copied into a final local so the anonymous event can read it.
            final boolean activated = b;
            DispatchListenersManager.getInstance().perform(new DispatchEvent<ActionButtonsPresenter.OnQuickActionActivatedResquest>(ActionButtonsPresenter.OnQuickActionActivatedResquest.class) {
                @Override
                public void dispatch(ActionButtonsPresenter.OnQuickActionActivatedResquest listener) {
                    // Inside dispatch, the choice is stored for isQuickActionButtonsActivated and
                    // handed to each listener that receives the event.
                    ReaderPersistance.getInstance().setQuickActionButton(activated);
                    listener.onQuickActionActivated(activated);
                }
            });
        }

        @Override
        public boolean isQuickActionButtonsActivated() {
            // Reads the choice stored by displayQuickActionButtons.
            return ((ReaderPersistance.getInstance()).isQuickActionButtonActivated());
        }

    }

    /**
     * Operations the impl offers the OldAnnotationView it is passed to: open or search
     * annotations, sync them through the manager, and switch the quick action buttons.
     */
    public interface AnnotationBarImplementation {
        void process(IAnnotation annotation);

        void search(String query);

        void synchronize();

        void displayQuickActionButtons(boolean b);

        boolean isQuickActionButtonsActivated();

    }
}
