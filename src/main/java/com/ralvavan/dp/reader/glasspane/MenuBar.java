/*
 * Builds the reader's top menu bar and forwards its actions into the reader. initView creates,
 * once, a BookmarkAdapter and a MenuView wired to a MenuBarImplementation from buildImpl. It also
 * registers an annotation listener that refreshes the adapter on bookmark changes and on load, and
 * a page-change listener that passes the new article and page to the menu. Feature toggles and
 * quit requests go out as events through DispatchListenersManager, while navigation, clipping and
 * bookmarking act on the ReaderView and AnnotationsManager directly. BookmarkAdapter keeps its own
 * copy of the bookmark list, read on a background thread and swapped in on the view's thread.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralvavan.dp.reader.engine.OnGlasspaneChangeRequest;
import com.ralvavan.dp.reader.engine.OnReaderQuitRequest;
import com.ralvavan.dp.reader.engine.ReaderGlobalListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.clipping.ClippingToolActivity;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.locations.InternalPagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.dp.reader.util.BookmarkUtil;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchEvent2;
import com.ralvavan.events.DispatchListenersManager;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link Glasspane.GlasspaneBar} implementation for displaying the Reader menu bar.
 */
@Deprecated
public class MenuBar extends Glasspane.GlasspaneBar {

    /**
     * Null until initView; setFeatureState and the adapter's update and getView use it, so
     * initView must run first.
     */
    MenuView _menuBarView;
    /**
     * Shared by the menu view, through getDocumentBookmarks, and by the listeners that refresh it.
     */
    BookmarkAdapter _bookmarkAdapter;

    public MenuBar(Glasspane glasspane) {
        super(glasspane, 1, 0);
    }

    @NonNull
    @Override
    public View getView() {
        return _menuBarView;
    }

    @NonNull
    @Override
    public View initView(@NonNull Context context, String issueId, @NonNull AVEDocument doc, List<Reader> readers, @NonNull ReaderView readerView) {
        // Setup runs only once; repeat calls return the same view without registering the
        // listeners again.
        if (_menuBarView == null) {
            AnnotationsManager annotationsManager = doc.getAnnotationsManager();
            _bookmarkAdapter = new BookmarkAdapter(context, annotationsManager, issueId, doc);
            _menuBarView = new MenuView(context, buildImpl(context, issueId, doc, readerView, annotationsManager));
            // TOP with WRAP_CONTENT: GlasspaneLayout measures it at most as tall as the space left
            // and places it above the content views.
            _menuBarView.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, GlasspaneLayout.LayoutParams.Position.TOP));
            _menuBarView.setBackgroundColor(0x80000000);

            // Consumes all touches so they don't reach the reader below
            _menuBarView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // Only bookmark annotations trigger a refresh, and onLoaded refreshes too, since
            // update does nothing until the manager is initialized.
            annotationsManager.addModificationListener(new AnnotationsManager.AnnotationsModificationListener() {

                @Override
                public void onAnnotationUpdated(IAnnotation annotation, AnnotationsManager.ModificationType modificationType) {
                    if (annotation.getType() == AnnotationTypeEnum.BOOKMARK) {
                        _bookmarkAdapter.update();
                    }
                }

                @Override
                public void onLoaded() {
                    _bookmarkAdapter.update();
                }
            });

            readerView.getGlobalListener().addOnGoToPageInArticleListener(new ReaderGlobalListener.OnGoToPageInArticleListener() {

                @Override
                public void onGoToPageInArticle(LayoutContainer sender, int articleIndex, int pageIndex) {
                    doc.getArticle(articleIndex).getPage(context, pageIndex);
                    // Passes the newly reached article and page indexes on to the menu view.
                    _menuBarView.update(articleIndex, pageIndex);
                }
            });

            // First refresh; if the manager is not initialized yet this does nothing, and onLoaded
            // fills the list later.
            _bookmarkAdapter.update();
        }

        return _menuBarView;
    }

    /**
     * bookmarkManager is the same AnnotationsManager the adapter holds; every method here closes
     * over the arguments given to initView.
     */
    private MenuBarImplementation buildImpl(final Context context, final String issueId, final AVEDocument doc, final ReaderView readerView, final AnnotationsManager bookmarkManager) {
        return new MenuBarImplementation() {

            @Override
            public BookmarkAdapter getDocumentBookmarks() {
                return _bookmarkAdapter;
            }

            @Override
            public void goToLocation(ReaderLocation readerLocation) {
                readerView.goToLocation(readerLocation);
                // Navigates first, then hides the whole glasspane with animation.
                getGlasspane().setVisibilityWithAnimation(false);
            }

            @Override
            public void toggleTOC() {
                // Sent as an event through DispatchListenersManager to OnGlasspaneChangeRequest
                // listeners instead of calling the glasspane directly; feature number 3 is also
                // the one showTOC targets.
                DispatchListenersManager.getInstance().perform(new DispatchEvent<OnGlasspaneChangeRequest>(OnGlasspaneChangeRequest.class) {

                    @Override
                    public void dispatch(OnGlasspaneChangeRequest listener) {
                        listener.requestToggleFeatureWithAnimation(3, null);
                    }
                });
            }

            @Override
            public void showTOC(final boolean show, final boolean currentOnly) {
                // The two booleans travel as the event's extra arguments and come back as dispatch
                // parameters, which shadow the outer show and currentOnly.
                DispatchListenersManager.getInstance().perform(new DispatchEvent2<OnGlasspaneChangeRequest, Boolean, Boolean>(OnGlasspaneChangeRequest.class) {

                    @Override
                    public void dispatch(OnGlasspaneChangeRequest listener, Boolean show, Boolean currentOnly) {
                        listener.requestFeatureVisibility(3, show, currentOnly, null);
                    }
                }, show, currentOnly);
            }

            @Override
            public void toggleSearch() {
                // Same event pattern as toggleTOC, with feature number 4, which showSearch also
                // targets.
                DispatchListenersManager.getInstance().perform(new DispatchEvent<OnGlasspaneChangeRequest>(OnGlasspaneChangeRequest.class) {

                    @Override
                    public void dispatch(OnGlasspaneChangeRequest listener) {
                        listener.requestToggleFeatureWithAnimation(4, null);
                    }
                });
            }

            @Override
            public void showSearch(final boolean show, final boolean currentOnly) {
                DispatchListenersManager.getInstance().perform(new DispatchEvent2<OnGlasspaneChangeRequest, Boolean, Boolean>(OnGlasspaneChangeRequest.class) {

                    @Override
                    public void dispatch(OnGlasspaneChangeRequest listener, Boolean show, Boolean currentOnly) {
                        listener.requestFeatureVisibility(4, show, currentOnly, null);
                    }
                }, show, currentOnly);
            }

            @Override
            public void toggleAnnotation() {
                // Feature number 6, which showAnnotation also targets.
                DispatchListenersManager.getInstance().perform(new DispatchEvent<OnGlasspaneChangeRequest>(OnGlasspaneChangeRequest.class) {

                    @Override
                    public void dispatch(OnGlasspaneChangeRequest listener) {
                        listener.requestToggleFeatureWithAnimation(6, null);
                    }
                });
            }

            @Override
            public void showAnnotation(final boolean show, final boolean currentOnly) {
                DispatchListenersManager.getInstance().perform(new DispatchEvent2<OnGlasspaneChangeRequest, Boolean, Boolean>(OnGlasspaneChangeRequest.class) {

                    @Override
                    public void dispatch(OnGlasspaneChangeRequest listener, Boolean show, Boolean currentOnly) {
                        listener.requestFeatureVisibility(6, show, currentOnly, null);
                    }
                }, show, currentOnly);
            }

            @Override
            public void startClippingTool() {
                // With no reader view nothing happens and the glasspane stays visible.
                if (readerView != null) {
                    getGlasspane().setVisibilityWithAnimation(false);
                    ClippingToolActivity.start(context, readerView, null);
                }
            }

            @Override
            public void toggleBookmarkForCurrentPage() {
                // Casts the context to AVEReaderContext, so initView must receive a context of
                // that type or this throws ClassCastException.
                BookmarkUtil.toogleBookmarks(bookmarkManager, readerView.getCurrentPage().getLocationList(), (AVEReaderContext) context, readerView);

            }

            @Override
            public boolean isCurrentPageBookmarked() {
                return bookmarkManager.isBookmarkedLocations(readerView.getCurrentPage().getLocations());
            }

            @Override
            public void quitReader() {
                // Quitting is only requested through an event; the OnReaderQuitRequest listeners
                // decide how the reader closes.
                DispatchListenersManager.getInstance().perform(new DispatchEvent<OnReaderQuitRequest>(OnReaderQuitRequest.class) {

                    @Override
                    public void dispatch(OnReaderQuitRequest listener) {
                        listener.onQuitCurrentReaderRequest();
                    }
                });
            }

            @Override
            public int getNumPagesInArticle(int articleIndex) {
                // Reports the article's total screen count as its page count.
                return doc.getArticle(articleIndex).getNbrTotalScreen();
            }
        };
    }

    @Override
    public void setFeatureState(boolean show, boolean currentOnly, Object extras) {
        // Only hiding is handled here: a true first flag leaves the menu as it is, and the second
        // flag and extras are not used.
        if (!show) {
            _menuBarView.fadeOut();
        }
    }

    @Override
    public void onFadeOut(boolean fadesFromExistent) {
        // Unlike setFeatureState, this tolerates a call before initView has built the view.
        if (_menuBarView != null) {
            _menuBarView.fadeOut();
        }
    }

    @Override
    public void onApplyTheme(@NonNull @SuppressWarnings("unused") UserInterfaceService.Theme theme) {
        /* NO-OP */
    }

    /**
     * Specialized Adapter for displaying the document's bookmarks
     */
    public class BookmarkAdapter extends BaseAdapter {

        String _issueID;
        AnnotationsManager _manager;

        Context _context;
        AVEDocument _doc;
        /**
         * Snapshot of the manager's bookmarks, replaced only by update's task posted to the menu
         * view, so the adapter reads it on the view's thread.
         */
        List<IAnnotation> _bookmarks = new ArrayList<IAnnotation>();

        public BookmarkAdapter(Context context, AnnotationsManager manager, String issueID, AVEDocument doc) {
            _context = context;
            _manager = manager;
            _issueID = issueID;
            _doc = doc;
        }

        /**
         * Copies the bookmarks on a new background thread, then posts the swap,
         * notifyDataSetChanged and a menu refresh to _menuBarView. Does nothing when the manager
         * is null or not yet initialized.
         */
        private void update() {
            if (_manager != null && _manager.isInitialized()) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // The copy is made on the background thread, so the posted task works on
                        // its own list rather than the one the manager returned.
                        final List<IAnnotation> bookmarks = new ArrayList<IAnnotation>(_manager.getBookmarks());

                        _menuBarView.post(new Runnable() {

                            @Override
                            public void run() {
                                _bookmarks.clear();
                                _bookmarks.addAll(bookmarks);
                                notifyDataSetChanged();
                                _menuBarView.update();
                            }
                        });
                    }
                }).start();
            }
        }

        /**
         * Deletes the bookmark at each given position from the manager and from the local list.
         */
        public void remove(int[] positions) {
            for (int position : positions) {
                IAnnotation removedItem = _bookmarks.get(position);

                if (removedItem != null) {
                    _manager.delete(removedItem);
                    _bookmarks.remove(position);
                }
            }
        }

        public String getPageThumbPath(ReaderLocation readerLocation) {
            Page page = _doc.getPageForLocation(_context, readerLocation);
            String pageThumbPath = page.getThumbnailFilePath();

            // Falls back to the preview file when the page's thumbnail path is null or empty.
            if (TextUtils.isEmpty(pageThumbPath)) {
                pageThumbPath = page.getPreviewFilePath();
            }

            return pageThumbPath;
        }

        /**
         * Linear search that maps each bookmark to an internal location and returns the first
         * index whose section and spread both match, or -1 when none does.
         */
        public int getAdapterPositionForDocumentPosition(int sectionIndex, int spreadIndex) {
            int adapterPosition = -1;

            for (int i = 0; i < _bookmarks.size(); i++) {
                IAnnotation bookmark = _bookmarks.get(i);
                // The cast relies on mapToInternalLocation returning an
                // InternalPagePositionLocation for each bookmark.
                InternalPagePositionLocation readerLocation = (InternalPagePositionLocation) _doc.mapToInternalLocation(bookmark.getLocation());
                int currentSectionIndex = readerLocation.getNumSection();
                int currentSpreadIndex = readerLocation.getNumSpread();

                if (currentSectionIndex == sectionIndex && currentSpreadIndex == spreadIndex) {
                    adapterPosition = i;
                    break;
                }
            }

            return adapterPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids come from the bookmark's page position rather than its list index, so an id
            // stays with its bookmark when the list changes.
            return true;
        }

        @Override
        public int getCount() {
            return _bookmarks.size();
        }

        @Override
        public Object getItem(int position) {
            return _bookmarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            IAnnotation bookmark = _bookmarks.get(position);
            InternalPagePositionLocation readerLocation = (InternalPagePositionLocation) _doc.mapToInternalLocation(bookmark.getLocation());

            // Example: section 2 and spread 5 give id 2 * 1000 + 5 = 2005.
            return readerLocation.getNumSection() * 1000 + readerLocation.getNumSpread();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as is; a null convertView gets a new BookmarkView bound to
            // this bar's MenuView.
            MenuView.BookmarkView bm = (MenuView.BookmarkView) convertView;

            if (bm == null) {
                bm = _menuBarView.new BookmarkView(_context);
            }

            IAnnotation bookmark = _bookmarks.get(position);
            final InternalPagePositionLocation readerLocation = (InternalPagePositionLocation) _doc.mapToInternalLocation(bookmark.getLocation());

            // The section and spread become the article and page indexes the bookmark view shows.
            int articleIndex = readerLocation.getNumSection();
            int pageIndex = readerLocation.getNumSpread();

            final String pageThumbPath = getPageThumbPath(readerLocation);

            bm.reuse(pageThumbPath, articleIndex, pageIndex);

            return bm;
        }
    }

    /**
     * Implementation of the forwarded calls to the Reader core.
     */
    public interface MenuBarImplementation {
        /**
         * Returns the adapter the menu lists the document's bookmarks from.
         */
        public BookmarkAdapter getDocumentBookmarks();

        /**
         * Returns the number of pages in the given article
         *
         * @return number of pages in the given article
         */
        public int getNumPagesInArticle(int articleIndex);

        /**
         * Changes the page position
         *
         * @param readerLocation location to go to
         */
        public void goToLocation(ReaderLocation readerLocation);

        /**
         * Tells the current page is a bookmarked one
         */
        public boolean isCurrentPageBookmarked();

        /**
         * Performs the call to open / close the table of contents
         */
        public void toggleTOC();

        /**
         * Performs the call to display / hide the table of contents
         *
         * @param show         if true, displays the table of contents, else hides it
         */
        public void showTOC(boolean show, boolean curreitnView);

        /**
         * Performs the call to open or close the search tool
         */
        public void toggleSearch();

        /**
         * Performs the call to display / hide the search screen
         *
         * @param show if true, displays the search screen, else hides it
         */
        public void showSearch(boolean show, boolean currentView);

        /**
         * Performs the call to open or close the annotation tool
         */
        public void toggleAnnotation();

        /**
         * Performs the call to display / hide the annotation screen
         *
         * @param show if true, displays the annotation screen, else hides it
         */
        public void showAnnotation(boolean show, boolean currentView);

        /**
         * Opens the clipping tool for the current page
         */
        public void startClippingTool();

        /**
         * Performs the call to bookmark or remove the bookmark for the current page.
         */
        public void toggleBookmarkForCurrentPage();

        /**
         * Quits the reader
         */
        public void quitReader();
    }
}
