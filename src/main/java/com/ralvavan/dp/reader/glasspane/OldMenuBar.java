/*
 * Builds the reader's top glasspane menu bar and its bookmark feature: a bookmark button, an arrow
 * popup listing the document's bookmarks, and the adapter that feeds that list. initView creates
 * everything once and in a fixed order, because the popup reads the adapter through the
 * implementation object and the adapter's refresh posts through the menu bar. The adapter copies
 * bookmarks from the annotations manager on a worker thread, then swaps its list on the menu bar's
 * UI thread and refreshes the popup and button. onNewDocumentPosition records the current article
 * and page, which the popup uses to scroll to the matching bookmark. Other menu items and actions
 * are passed on to the hosting ReaderActivity.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.reader.BookmarkController;
import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.OnGlasspaneChangeRequest;
import com.ralvavan.dp.reader.engine.OnReaderQuitRequest;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.clipping.ClippingToolActivity;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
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
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.widgets.ArrowPopup;
import com.ralvavan.utils.widgets.SwipeDismissListViewTouchListener;
import com.github.garlatro.dwiinaar.bitmapmanager.AsyncImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This will create all elements that are part of our glass pane's bar
 */
@Deprecated
public class OldMenuBar extends Glasspane.GlasspaneBar implements com.ralvavan.dp.reader.gui.menubar.MenuBar.MenuBarListener, com.ralvavan.dp.reader.gui.menubar.MenuBar.CreateMenuItemListener
{

    /**
     * Operations the bookmark views call back into; buildImpl supplies the single instance, which
     * closes over the document, reader view and annotations manager given to initView.
     */
    public interface MenuBarImplementation
    {
        public boolean isCurrentPageBookmarked();

        public int getNumPagesInArticle(int articleNum);

        public boolean isSinglePagebyArticle();

        public BookmarkAdapter getDocumentBookmarks();

        public void toggleBookmarkForCurrentPage();

        public void toggleTOC();

        public void showTOC(boolean visible, boolean animated);

        public void quitReader();

        public void startClippingTool();

        public void gotoLocation(ReaderLocation location);
    }

    /**
     * One bookmark row, 64dp tall: a square thumbnail and a label. In right-to-left mode the child
     * order, padding side and text gravity are mirrored, so _RTL must already be set from the
     * document before any row is built.
     */
    class BookmarkView extends LinearLayout
    {
        protected AsyncImageView _thumbView;
        protected TextView _positionView;

        public BookmarkView(Context context)
        {
            super(context);

            int thumbSizePx = Pixels.convertDipsToPixels(64);

            setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thumbSizePx));
            setGravity(Gravity.CENTER_VERTICAL);

            _positionView = new TextView(context);
            _positionView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            _positionView.setPadding(_RTL ? 0 : 8, 0, _RTL ? 8 : 0, 0);
            _positionView.setTextColor(Color.WHITE);
            _positionView.setGravity(_RTL ? Gravity.RIGHT : Gravity.LEFT);

            _thumbView = new AsyncImageView(context, R.drawable.afdpreader_default_cover);
            _thumbView.setLayoutParams(new LinearLayout.LayoutParams(
                    thumbSizePx,
                    thumbSizePx));
            _thumbView.setMinimumWidth(thumbSizePx);
            _thumbView.setMinimumHeight(thumbSizePx);

            addView(_RTL ? _positionView : _thumbView);
            addView(_RTL ? _thumbView : _positionView);
        }

        /**
         * Rebinds a recycled row. The page count passed for plural selection adds one when
         * articles are not all single-page: an article of 3 screens gives quantity 4, or 3 if
         * every article has fewer than 2 screens. Section and spread are zero-based, so both are
         * shown plus one.
         */
        public void reuse(String thumbPath, int sectionIndex, int spreadIndex)
        {
            _thumbView.setImageFile(new File(thumbPath));
            int nbPages = _implementation.getNumPagesInArticle(sectionIndex) + (_implementation.isSinglePagebyArticle() ? 0 : 1);
            _positionView.setText(getContext().getResources().getQuantityString(R.plurals.afdpreader_article, nbPages, sectionIndex + 1, spreadIndex + 1));
        }
    }

    /**
     * List adapter over the document's bookmark annotations. _bookmarks is replaced as a whole by
     * update() on the UI thread, so the list view always sees a complete snapshot.
     */
    public class BookmarkAdapter extends BaseAdapter
    {
        List<IAnnotation> _bookmarks = new ArrayList<IAnnotation>();

        AnnotationsManager _manager;
        String _issueID;
        AVEDocument _doc;
        Context _context;

        public BookmarkAdapter(Context context, AnnotationsManager manager, String issueID, AVEDocument doc)
        {
            super();
            this._context = context;
            this._manager = manager;
            this._issueID = issueID;
            this._doc = doc;
        }

        /**
         * Does nothing until the manager is initialized; in that case the onLoaded callback
         * registered in initView triggers the first real refresh. The copy is read off the UI
         * thread, and the new list, the change notice and the popup and button refresh are all
         * posted through _menuBar, which must already exist.
         */
        private void update()
        {
            if (_manager != null && _manager.isInitialized())
            {
                Thread t = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final List<IAnnotation> bookmarks = new ArrayList<IAnnotation>(_manager.getBookmarks());
                        _menuBar.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                _bookmarks = bookmarks;
                                BookmarkAdapter.this.notifyDataSetChanged();
                                _bookmarkPopup.update();
                                _bookmarkButton.update();
                            }
                        });
                    }
                });
                t.start();
            }
        }

        @Override
        public int getCount()
        {
            return _bookmarks.size();
        }

        /**
         * Linear scan for the bookmark whose mapped location has the given section and spread;
         * returns the first match, or -1 if none match. Each bookmark location is cast to an
         * internal page position, so the document must map bookmarks to that type.
         */
        public int getAdapterPositionForDocumentPosition(int extra, int pageNumber)
        {
            InternalPagePositionLocation location = null;
            for (int i = 0; i < _bookmarks.size(); i++)
            {
                IAnnotation annotation = _bookmarks.get(i);
                location = (InternalPagePositionLocation) _doc.mapToInternalLocation(annotation.getLocation());

                int sectionNumber = location.getNumSection();
                int spreadNumber = location.getNumSpread();
                if (sectionNumber == extra && spreadNumber == pageNumber)
                {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public Object getItem(int position)
        {
            return _bookmarks.get(position);
        }

        /**
         * Builds the id from the page: section 2, spread 15 gives 2*1000+15 = 2015. hasStableIds
         * relies on this id following the bookmarked page rather than the row position.
         */
        @Override
        public long getItemId(int position)
        {
            IAnnotation annotation = _bookmarks.get(position);
            InternalPagePositionLocation location =
                (InternalPagePositionLocation) _doc.mapToInternalLocation(annotation.getLocation());
            int sectionNumber = location.getNumSection();
            int spreadNumber = location.getNumSpread();

            return sectionNumber*1000+spreadNumber;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        /**
         * Prefers the page thumbnail and falls back to the preview file when the thumbnail path is
         * null or empty.
         */
        public String getPageThumbPath(int sectionIndex, int spreadIndex)
        {
            Page page = _doc.getPage(_context, sectionIndex, spreadIndex);
            String thumbPath = page.getThumbnailFilePath();
            if (TextUtils.isEmpty(thumbPath))
                thumbPath = page.getPreviewFilePath();
            return thumbPath;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled views are cast straight to BookmarkView, since this adapter is the only one
            // that creates rows for this list.
            BookmarkView bv = (BookmarkView) (convertView != null ? convertView : new BookmarkView(_context));

            IAnnotation annotation = _bookmarks.get(position);
            InternalPagePositionLocation location =
                (InternalPagePositionLocation) _doc.mapToInternalLocation(annotation.getLocation());
            int sectionIndex = location.getNumSection();
            int spreadIndex = location.getNumSpread();
            String thumbPath = getPageThumbPath(sectionIndex, spreadIndex);
            bv.reuse(thumbPath, sectionIndex, spreadIndex);
            return bv;
        }

        /**
         * Called with positions in descending order by the swipe-dismiss callback; removing the
         * highest index first keeps the remaining indices valid. Each bookmark is deleted from the
         * manager as well as from the local list.
         */
        public void remove(int[] positions)
        {
            IAnnotation annotation = null;

            for (int position : positions)
            {
                annotation = _bookmarks.get(position);
                if (annotation != null)
                {
                    _manager.delete(annotation);
                    _bookmarks.remove(position);
                }
            }
        }
    }

    /**
     * Image button whose bitmap is loaded through a BitmapWrapper; the image appears when the
     * wrapper reports a valid bitmap, and a failure leaves the view as it was.
     */
    protected class MenuButton extends ImageView implements BitmapWrapper.BitmapWrapperListener
    {
        protected BitmapWrapper _bitmapWrapper;

        public MenuButton(Context context, int drawableResource)
        {
            super(context);

            _bitmapWrapper = new BitmapWrapper(context, drawableResource, this);
            _bitmapWrapper.load();

            setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Darkens the icon with a gray color filter while pressed and clears it on release or
         * cancel. The event is still passed to super so clicks are delivered.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            switch (event.getActionMasked())
            {
            case MotionEvent.ACTION_DOWN:
                setColorFilter(0x99999999);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setColorFilter(null);
                break;
            }

            return super.onTouchEvent(event);
        }

        @Override
        public void onValidBitmap(BitmapWrapper self, Bitmap bitmap)
        {
            setImageBitmap(bitmap);
        }

        @Override
        public void onInvalidBitmap(BitmapWrapper self, Throwable error)
        {
        }
    }

    /**
     * Toolbar button that opens or closes the bookmarks popup anchored to itself; its icon shows
     * whether the current page is bookmarked.
     */
    protected class BookmarkButton extends MenuButton
    {
        public BookmarkButton(Context context)
        {
            super(context, R.drawable.afdpreader_bookmark);

            setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!_bookmarkPopup.isShowing())
                        _bookmarkPopup.show(_bookmarkButton);
                    else
                        _bookmarkPopup.dismiss();
                }
            });
        }

        /**
         * Reuses the same wrapper with another resource and reloads it, so the new icon arrives
         * through onValidBitmap.
         */
        protected void updateDrawable(boolean isBookmarked)
        {
            _bitmapWrapper.reuse(isBookmarked ? R.drawable.afdpreader_bookmark_on : R.drawable.afdpreader_bookmark);
            _bitmapWrapper.load();
        }

        public void update()
        {
            updateDrawable(_implementation.isCurrentPageBookmarked());
        }
    }

    /**
     * Arrow popup with a header row that toggles the bookmark for the current page and a scrolling
     * list of all bookmarks. Rows can be tapped to jump to a page or swiped away to delete.
     */
    protected class BookmarksPopup extends ArrowPopup implements BitmapWrapper.BitmapWrapperListener
    {
        protected ListView _bookmarks;
        protected ImageView _bookmarkCheck;
        protected TextView _bookmarkText;
        protected BitmapWrapper _wrapper;

        public BookmarksPopup(Context context, int backgroundColor)
        {
            super(context);

            buildUI(context, backgroundColor);
        }

        protected void buildUI(Context context, int backgroundColor)
        {
            int itemHeightPx = Pixels.convertDipsToPixels(64);

            useOpaqueDrawables();
            // A white menu-bar color is swapped for dark gray here, because the popup's text is
            // drawn in white.
            setColorFilter(backgroundColor == Color.WHITE ? 0xff202020 : backgroundColor, PorterDuff.Mode.SRC_IN);

            LinearLayout contents = new LinearLayout(context);
            contents.setOrientation(LinearLayout.VERTICAL);
            contents.setPadding(1, 1, 1, 1);

            LinearLayout header = new LinearLayout(context);
            header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            header.setGravity(Gravity.CENTER_VERTICAL);

            // Shared by the check icon and the label, so a tap on either toggles the bookmark.
            // Neither view changes here; both are refreshed by update() when the adapter reloads.
            View.OnClickListener bookmarkToggleListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    _implementation.toggleBookmarkForCurrentPage();
                }
            };

            _bookmarkCheck = new ImageView(context);
            _bookmarkCheck.setOnClickListener(bookmarkToggleListener);
            _bookmarkCheck.setMinimumWidth(itemHeightPx);

            _bookmarkText = new TextView(context);
            _bookmarkText.setLayoutParams(new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(192), ViewGroup.LayoutParams.WRAP_CONTENT));
            _bookmarkText.setText(R.string.afdpreader_bookmark_this_page);
            _bookmarkText.setTextColor(Color.WHITE);
            _bookmarkText.setOnClickListener(bookmarkToggleListener);
            _bookmarkText.setGravity(Gravity.CENTER_VERTICAL | (_RTL ? Gravity.RIGHT : Gravity.LEFT));
            _bookmarkText.setPadding(16, Pixels.convertDipsToPixels(16), 0, Pixels.convertDipsToPixels(16));

            _wrapper = new BitmapWrapper(context, this);

            header.addView(_RTL ? _bookmarkText : _bookmarkCheck);
            header.addView(_RTL ? _bookmarkCheck : _bookmarkText);

            _bookmarks = new ListView(context);

            // Pressed rows get a solid highlight color; every other state uses a transparent
            // drawable.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xffcb384c));
            states.addState(StateSet.WILD_CARD, new ColorDrawable(0));
            _bookmarks.setSelector(states);
            _bookmarks.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
            _bookmarks.setScrollbarFadingEnabled(false);
            _bookmarks.setFadingEdgeLength(Pixels.convertDipsToPixels(16));
            _bookmarks.setVerticalFadingEdgeEnabled(true);

            // The adapter comes from the implementation, which returns _bookmarkAdapter, so the
            // adapter must be created before this popup. The first list height is one 64dp row
            // plus divider per bookmark, with no cap; fixPopup caps it later.
            _bookmarks.setAdapter(_implementation.getDocumentBookmarks());
            _bookmarks.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (itemHeightPx + _bookmarks.getDividerHeight()) * _bookmarks.getAdapter().getCount()));
            // Navigates to the tapped bookmark, which also hides the glasspane, then closes the
            // popup.
            _bookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    IAnnotation item = (IAnnotation) parent.getAdapter().getItem(position);
                    _implementation.gotoLocation(item.getLocation());
                    dismiss();
                }
            });
            // Any row can be swiped away; dismissed positions go to the adapter's remove, which
            // deletes them from the manager.
            _bookmarks.setOnTouchListener(new SwipeDismissListViewTouchListener(_bookmarks, new SwipeDismissListViewTouchListener.DismissCallbacks()
            {
                @Override
                public boolean canDismiss(int position)
                {
                    return true;
                }

                @Override
                public void onDismiss(ListView listView, int[] reverseSortedPositions)
                {
                    _implementation.getDocumentBookmarks().remove(reverseSortedPositions);
                }
            }));

            contents.addView(header);
            contents.addView(_bookmarks);
            setContentView(contents);
        }

        /**
         * Caps the list at three rows. For example, 64dp at density 2 is 128px, plus a 2px divider
         * gives 130px per row, so 5 bookmarks give 390px. The content is then measured with
         * unspecified specs and the popup is resized around the bookmark button. Finally the list
         * scrolls to the current page's bookmark, or to the top when the page is not bookmarked.
         */
        public void fixPopup()
        {
            int itemHeightPx = Pixels.convertDipsToPixels(64);

            if (_bookmarks.getAdapter().getCount() > 3)
                _bookmarks.getLayoutParams().height = (itemHeightPx + _bookmarks.getDividerHeight()) * 3;
            else
                _bookmarks.getLayoutParams().height = (itemHeightPx + _bookmarks.getDividerHeight()) * _bookmarks.getAdapter().getCount();

            getContentView().measure(0, 0);
            update(_bookmarkButton, getContentView().getMeasuredWidth(), getContentView().getMeasuredHeight());

            int bookmarkIndex = _implementation.isCurrentPageBookmarked() ? ((BookmarkAdapter) _bookmarks.getAdapter()).getAdapterPositionForDocumentPosition(_currentArticle, _currentPage) : 0;
            _bookmarks.smoothScrollToPosition(bookmarkIndex);
        }

        /**
         * Sizing runs after the popup is shown, so the list height and scroll position match the
         * bookmarks as they are now.
         */
        @Override
        public void show(View anchor)
        {
            super.show(anchor);

            fixPopup();
        }

        /**
         * Runs after each bookmark reload and each page change. It updates the check icon and the
         * label to match the current page, then resizes the popup.
         */
        @Override
        public void update()
        {
            super.update();

            boolean isBookmarked = _implementation.isCurrentPageBookmarked();
            _wrapper.reuse(isBookmarked ? R.drawable.afdpreader_check_on : R.drawable.afdpreader_check_off);
            _wrapper.load();
            _bookmarkText.setText(isBookmarked ? R.string.afdpreader_unbookmark_this_page : R.string.afdpreader_bookmark_this_page);
            fixPopup();
        }

        @Override
        public void onValidBitmap(BitmapWrapper self, Bitmap bitmap)
        {
            _bookmarkCheck.setImageBitmap(bitmap);
        }

        @Override
        public void onInvalidBitmap(BitmapWrapper self, Throwable error)
        {
        }
    }

    /**
     * Set once in initView. The inner views read it from their constructors and callbacks, so it
     * must be assigned before they are built.
     */
    protected MenuBarImplementation _implementation;

    protected com.ralvavan.dp.reader.gui.menubar.MenuBar _menuBar;

    protected BookmarksPopup _bookmarkPopup;
    protected AnnotationsManager _bookmarkManager;
    protected BookmarkAdapter _bookmarkAdapter;

    protected BookmarkButton _bookmarkButton;

    /**
     * Zero-based indices of the visible article and page; they stay -1 until the first
     * onNewDocumentPosition.
     */
    protected int _currentArticle = -1;
    protected int _currentPage = -1;

    /**
     * Weak reference, so getLayoutToUse and onNewDocumentPosition dereference it with get() while
     * the document is still alive.
     */
    protected WeakReference<AVEDocument> _document;

    /**
     * Copied from the document in initView before any view is created, because the row, popup and
     * button layouts read it while being built.
     */
    protected boolean _RTL = false;

    public OldMenuBar(@NonNull Glasspane glasspane)
    {
        super(glasspane, 1, 0);
    }

    @Override
    @NonNull
    public View getView()
    {
        return _menuBar;
    }

    /**
     * Tablets and other non-phone devices always get the default layout. A phone gets the phone
     * layout, or the dropdown when the document offers a vertical layout and has more than 4
     * items: for example, 5 items give PHONE_DROPDOWN and 4 items give PHONE_LAYOUT.
     */
    private com.ralvavan.dp.reader.gui.menubar.MenuBar.LayoutType getLayoutToUse(int itemsSize) {
        com.ralvavan.dp.reader.gui.menubar.MenuBar.LayoutType result = com.ralvavan.dp.reader.gui.menubar.MenuBar.LayoutType.DEFAULT_LAYOUT;
        if (DeviceUtils.getDeviceType(getGlasspane().getContext()) == DeviceUtils.DeviceType.PHONE) {
            result = com.ralvavan.dp.reader.gui.menubar.MenuBar.LayoutType.PHONE_LAYOUT;
            if (_document.get().isAvailableVLayout() && itemsSize > 4) {
                result = com.ralvavan.dp.reader.gui.menubar.MenuBar.LayoutType.PHONE_DROPDOWN;
            }
        }
        return result;
    }

    /**
     * The returned object captures the arguments for the life of the menu bar. The single-page
     * flag is computed once in initView and cached, not recomputed per call.
     */
    private MenuBarImplementation buildImpl(final Context ctx,
                                            final String issueID,
                                            final AVEDocument doc,
                                            final ReaderView readerView,
                                            final AnnotationsManager bookmarkManager,
                                            final boolean isSinglePagesForAllArticles)
    {
        return new MenuBarImplementation()
        {
            boolean _cacheSinglePagebyArticle = isSinglePagesForAllArticles;
            @Override
            public boolean isCurrentPageBookmarked()
            {
                // Asks the manager whether any location of the page currently shown in the reader
                // view is bookmarked.
                return bookmarkManager.isBookmarkedLocations(readerView.getCurrentPage().getLocations());
            }

            @Override
            public int getNumPagesInArticle(int articleNum)
            {
                int nbPages = doc.getArticle(articleNum).getNbrTotalScreen();
                return nbPages;
            }

            @Override
            public boolean isSinglePagebyArticle() {
                return _cacheSinglePagebyArticle;
            }

            @Override
            public BookmarkAdapter getDocumentBookmarks()
            {
                return _bookmarkAdapter;
            }

            @Override
            public void toggleBookmarkForCurrentPage()
            {
                // Requires ctx to implement AVEReaderContext, or the cast fails.
                AVEReaderContext avc = (AVEReaderContext) ctx;
                BookmarkUtil.toogleBookmarks(bookmarkManager, readerView.getCurrentPage().getLocationList(), avc, readerView);
            }

            @Override
            public void toggleTOC()
            {
                DispatchListenersManager.getInstance().perform(new DispatchEvent<OnGlasspaneChangeRequest>(OnGlasspaneChangeRequest.class)
                {
                    @Override
                    public void dispatch(OnGlasspaneChangeRequest listener)
                    {
                        // 3: table of contents feature
                        listener.requestToggleFeatureWithAnimation(3, null);
                    }
                });
            }

            @Override
            public void showTOC(final boolean visible, final boolean animated)
            {
                // The two flags travel as the event's extra arguments and reach the listener
                // boxed, together with the same feature id used by toggleTOC.
                DispatchListenersManager.getInstance().perform(new DispatchEvent2<OnGlasspaneChangeRequest, Boolean, Boolean>(
                        OnGlasspaneChangeRequest.class)
                {
                    @Override
                    public void dispatch(OnGlasspaneChangeRequest listener, Boolean visibleValue, final Boolean animatedValue)
                    {
                        listener.requestFeatureVisibility(3, visibleValue, animatedValue, null);

                    }
                }, visible, animated);
            }

            @Override
            public void startClippingTool() {
                // Hides the glasspane before opening the clipping screen; if there is no reader
                // view, nothing happens.
                if (readerView != null) {
                    getGlasspane().setVisibilityWithAnimation(false);
                    ClippingToolActivity.start(ctx, readerView, null);
                }
            }

            @Override
            public void quitReader()
            {
                DispatchListenersManager.getInstance().perform(new DispatchEvent<OnReaderQuitRequest>(OnReaderQuitRequest.class)
                {
                    @Override
                    public void dispatch(OnReaderQuitRequest listener)
                    {
                        listener.onQuitCurrentReaderRequest();
                    }
                });
            }

            @Override
            public void gotoLocation(ReaderLocation location)
            {
                // Navigates first, then hides the glasspane with animation.
                readerView.goToLocation(location);
                getGlasspane().setVisibilityWithAnimation(false);
            }
        };
    }

    @NonNull
    @Override
    public View initView(@NonNull Context ctx, @Nullable String issueID, @NonNull AVEDocument doc,
                                 List<Reader> readerList, @NonNull ReaderView readerView)
    {
        // Builds everything only on the first call; later calls return the existing bar and ignore
        // their arguments. The order matters: the implementation before the adapter's users, the
        // adapter before the popup that binds it, and the popup before the button whose click
        // shows it.
        if (_menuBar == null)
        {
            _RTL = doc.isRightToLeftMode();

            _bookmarkManager = doc.getAnnotationsManager();
            // An AND across all articles of "fewer than 2 screens": screen counts 1, 1, 3 give
            // false. A document with no articles leaves it true.
            boolean isSinglePageForAllArticles = true;
            for (Article article : doc.getArticles())
            {
                isSinglePageForAllArticles &= article.getNbrTotalScreen() < 2;
            }
            _document = new WeakReference<AVEDocument>(doc);
            _implementation = buildImpl(ctx, issueID, doc, readerView, _bookmarkManager,
                isSinglePageForAllArticles);

            _bookmarkAdapter = new BookmarkAdapter(ctx, _bookmarkManager, issueID, doc);
            _bookmarkPopup = new BookmarksPopup(ctx, doc.getMenuBar().getBackgroundColor());
            _bookmarkButton = new BookmarkButton(ctx);
            // The anonymous subclass invalidates the bookmark list on configuration changes so
            // rows are rebuilt. On attach it calls superclassOnAttachedToWindow in place of
            // MenuBar's own onAttachedToWindow.
            _menuBar = new com.ralvavan.dp.reader.gui.menubar.MenuBar(ctx, getLayoutToUse(doc.getMenuBar().getItems().size()), doc.getMenuBar(), this, this, doc.isRightToLeftMode())
            {
                @Override
                protected void onConfigurationChanged(Configuration newConfiguration)
                {
                    super.onConfigurationChanged(newConfiguration);

                    _bookmarkAdapter.notifyDataSetInvalidated();
                }

                @Override
                protected void onAttachedToWindow()
                {
                    super.superclassOnAttachedToWindow();
                }
            };
            // The height comes from the menu-bar settings in dips, or 44dp when none exist. It is
            // converted to pixels and passed as an exact measure spec, pinned to the top of the
            // glasspane.
            int height = Pixels.convertDipsToPixels(doc.getMenuBar() != null ? doc.getMenuBar().getHeight() : 44);
            _menuBar.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY), GlasspaneLayout.LayoutParams.Position.TOP));

            // Reloads the list when the manager finishes loading and whenever a bookmark changes;
            // changes to other annotation types are ignored.
            _bookmarkManager.addModificationListener(new AnnotationsManager.AnnotationsModificationListener()
            {
                @Override
                public void onLoaded()
                {
                    _bookmarkAdapter.update();
                }

                @Override
                public void onAnnotationUpdated(IAnnotation iAnnotation,
                        AnnotationsManager.ModificationType modificationType)
                {
                    if(iAnnotation.getType() == AnnotationTypeEnum.BOOKMARK) {
                        _bookmarkAdapter.update();
                    }

                }
            });

            // Initial load, which takes effect at once if the manager is already initialized.
            _bookmarkAdapter.update();
        }

        return _menuBar;
    }

    /**
     * Stores the position that fixPopup scrolls to, then refreshes the button icon and the popup
     * header for the new page.
     */
    @Override
    public void onNewDocumentPosition(int currentArticleIndex, int currentPageIndex,
        int nbPages)
    {
        _currentArticle = currentArticleIndex;
        _currentPage = currentPageIndex;
        _document.get().getArticle(currentArticleIndex).getPage(
                getGlasspane().getContext(), currentPageIndex);

        _bookmarkButton.update();
        _bookmarkPopup.update();
    }

    @Override
    public void onApplyTheme(@NonNull UserInterfaceService.Theme theme)
    {
    }

    /**
     * Closes the bookmarks popup when the bar is hidden; showing the bar leaves the popup closed.
     */
    @Override
    public void setFeatureState(boolean isVisible, boolean animated, Object extra)
    {
        if (!isVisible)
            _bookmarkPopup.dismiss();
    }

    /**
     * Returns the one shared bookmark button for its type. Every other type comes from the
     * activity's BookmarkController, or null when the activity has none. This requires the
     * glasspane's context to be a ReaderActivity.
     */
    @Override
    public View createView(int viewType) {
        // 11: bookmark menu item
        if (viewType == 11)
            return _bookmarkButton;
        else {
            BookmarkController bookmarkController = ((ReaderActivity)getGlasspane().getContext()).getBookmarkController();
            if (bookmarkController != null)
                return bookmarkController.createView(viewType);
            else
                return null;
        }
    }

    /**
     * Delegates to the hosting ReaderActivity; the glasspane's context must be one.
     */
    @Override
    public String getPageLabelDisplay() {
        return ((ReaderActivity) getGlasspane().getContext()).getPageLabelDisplay();
    }

    /**
     * Forwards every menu action unchanged to the hosting ReaderActivity.
     */
    @Override
    public void onMenuAction(View button, int actionId, Collection<AveActionDescription> actionDescriptions) {
        ((ReaderActivity) getGlasspane().getContext()).onMenuAction(button, actionId, actionDescriptions);
    }
}
