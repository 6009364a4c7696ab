/*
 * Supplies a glasspane bar that holds a page thumbnail browser and connects that browser to the
 * document, reader view and annotations through an anonymous
 * DocumentThumbnailsBrowserImplementation. initView builds the view once, places it at the top or
 * bottom from the browse bar description, applies stack bar spacing and scroll timing, and
 * registers for annotation changes so bookmark edits refresh the thumbnails. Picking a thumbnail
 * dispatches a browser jump, moves the reader view and toggles the glasspane. The last reported
 * document position is kept so the browser can scroll to it when the bar fades in. Most overrides
 * use _browserBarView without a check, so initView must run first.
 */
package com.ralvavan.dp.reader.glasspane;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.dp.reader.model.locations.InternalPagePositionLocation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.LocationUtils;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.dp.reader.sdk.UserInterfaceService.Theme;
import com.ralvavan.framework.utils.view.LayoutDirectionCompat;

import java.io.File;
import java.util.List;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Personalized BAR implementation for BrowserView
 */
public class DocumentThumbnailsBrowserBar extends Glasspane.GlasspaneBar {

    //region Data Members
    AnnotationsManager _annotsManager;

    // internal browser view controlled by this bar
    DocumentThumbnailsBrowserView _browserBarView;

    // reader ID whose pages are displayed in the browser pager
    String _currentReaderID;

    // Article and Page focused on
    private int _currentArticle;
    /**
     * Together with _currentArticle, this holds the last position given to onNewDocumentPosition;
     * it is read by onFadeIn and is 0 until the first update.
     */
    private int _currentPage;
    //endregion
    //region Interface Enumeration
    AnnotationsManager.AnnotationsModificationListener _annotsListener = new AnnotationsManager.AnnotationsModificationListener() {
        @Override
        public void onAnnotationUpdated(IAnnotation pAnnotation, AnnotationsManager.ModificationType modificationType) {
            // Only bookmark changes refresh the thumbnails; other annotation types are ignored.
            if (pAnnotation.getType().equals(AnnotationTypeEnum.BOOKMARK)) {
                _browserBarView.invalidateAdapter();
            }
        }

        @Override
        public void onLoaded() {
            // Registered only in initView after _browserBarView exists, so this reference is set
            // whenever the listener fires.
            _browserBarView.invalidateAdapter();
        }
    };
    /**
     * Set by initView when the menu bar has an item of type 4; it decides whether the bar starts
     * shown and whether setFeatureState and onExtraSpaceRequest may change its state.
     */
    boolean _canHide = false;
    public interface DocumentThumbnailsBrowserImplementation {
        File getBookmarkIcon();

        Theme getTheme();

        void goToPageInArticle(int pArticleIdx, int pPageIdx);

        int countVerticalPages();

        int getArticleCount();

        String getArticleName(int pIdx);

        int getArticlePageCount(int pArticleIdx);

        Page getDisplayPage();

        Page getPage(int pArticleIdx, int pPageIdx);

        String getPageThumbPath(int pArticleIdx, int pPageIdx);

        int[] getPagerIndexOfLinearPageIndex(int pLinearIdx);

        int getSpreadPageCount(int pArticleIdx, int pSpreadPageIdx);

        void goToPageInSpreadInArticle(int pArticleIdx, int pSpreadPageIdx, int pInSpreadPageIdx);

        boolean isBookmarked(int pArticleIdx, int pPageIdx, int pCurrentPage);

        boolean isDocumentInLinearPagingMode();

        boolean isEnable();

        boolean isSpread(int pArticleIdx, int pPageIdx);

        boolean needsPageArrows();
    }
    //endregion

    //region Constructors
    public DocumentThumbnailsBrowserBar(Glasspane pGlasspane) {
        super(pGlasspane, 2, 0);
    }
    //endregion

    //region Methods
    private DocumentThumbnailsBrowserImplementation buildImpl(final Context pContext, final String pReaderID,
                                                              final AVEDocument pDoc, final ReaderView pReaderView) {
        // Each method reads the arguments captured here, except that locations are built from the
        // bar's _currentReaderID field.
        return new DocumentThumbnailsBrowserImplementation() {
            // Whether the bookmark icon has already been looked up
            boolean            _bookIconCached = false;

            // Cached bookmark icon file
            File _bookIconCache       = null;

            @Override
            public File getBookmarkIcon() {
                // The lookup runs only once, and even a null result is cached through the flag, so
                // later calls return that result without searching the menu again.
                if (!_bookIconCached) {
                    final MenuBarItemDescription bookmarkButton = getGlasspane().getMenuBarDescription()
                            .getItem(11);
                    if (bookmarkButton != null) {
                        // The selected image path takes priority, and the plain image path is used
                        // only when the selected one is empty.
                        final String pickedImage = bookmarkButton.getSelectImageFilePath();
                        if (!TextUtils.isEmpty(pickedImage)) {
                            _bookIconCache = new File(pickedImage);
                        } else {
                            final String unpickedImage = bookmarkButton.getImageFilePath();
                            if (!TextUtils.isEmpty(unpickedImage)) {
                                _bookIconCache = new File(unpickedImage);
                            }
                        }
                    }
                    _bookIconCached = true;
                }

                return _bookIconCache;
            }

            @Override
            public Theme getTheme() {
                return getGlasspane().getReaderTheme();
            }

            @Override
            public void goToPageInArticle(final int pArticleIdx, final int pPageIdx) {
                // pContext must implement AVEReaderContext, or the cast throws; the jump is
                // announced only when service 9 exists, but the reader view moves either way.
                UserInterfaceService aUIService = (UserInterfaceService) ((AVEReaderContext) pContext).getReaderService(9);
                if (aUIService != null) {
                    // The in-spread index is 0 because this path targets a whole page.
                    InternalPagePositionLocation aLocation = new InternalPagePositionLocation(_currentReaderID, pArticleIdx, pPageIdx, 0);
                    aUIService.dispatchBrowserJump(LocationUtils.fromReaderLocation(aLocation));
                }
                pReaderView.goToPageInArticle(pArticleIdx, pPageIdx);

                // Runs after navigation, so the glasspane toggles once the reader has reached the
                // chosen page.
                getGlasspane().toggleVisibilityWithAnimation();
            }

            @Override
            public int countVerticalPages() {
                int aCount = 0;
                for (int indexArticle = 0; indexArticle < pDoc.getArticles().size(); indexArticle++) {
                    // Each article adds its screen count minus one, so articles with 3 and 4
                    // screens give 2 + 3 = 5.
                    aCount += pDoc.getArticle(indexArticle).getNbrTotalScreen() - 1;
                }

                return aCount;
            }

            @Override
            public int getArticleCount() {
                return pDoc.getArticles().size();
            }

            @Override
            public String getArticleName(final int pIdx) {
                final Article aArticle = pDoc.getArticle(pIdx);
                return aArticle != null ? aArticle.getTitle() : null;
            }

            @Override
            public int getArticlePageCount(final int pArticleIdx) {
                return pDoc.getArticle(pArticleIdx).getNbrTotalScreen();
            }

            @Override
            public Page getDisplayPage() {
                // The probable location is recomputed before the current page is read.
                pReaderView.computeCurrentProbableLocation();
                return pReaderView.getCurrentPage();
            }

            @Override
            public Page getPage(final int pArticleIdx, final int pPageIdx) {
                return pDoc.getPage(pContext, pArticleIdx, pPageIdx);
            }

            @Override
            public String getPageThumbPath(final int pArticleIdx, final int pPageIdx) {
                String aThumbnailPath = null;
                Page aPage = pDoc.getPage(pContext, pArticleIdx, pPageIdx);
                if (aPage != null) {
                    aThumbnailPath = aPage.getThumbnailFilePath();
                    // A page without a thumbnail falls back to its preview image; a missing page
                    // gives null.
                    if (TextUtils.isEmpty(aThumbnailPath)) {
                        aThumbnailPath = aPage.getPreviewFilePath();
                    }
                }

                return aThumbnailPath;
            }

            @Override
            public int[] getPagerIndexOfLinearPageIndex(int aLinearIdx) {
                int[] aResult = new int[2];

                int aArticleIdx = 0;
                int aSumPageCount = 0;

                // Each article spans getNbrTotalScreen linear slots, and aSumPageCount +
                // aArticleIdx is the first slot of article aArticleIdx. With articles of 3 and 4
                // screens, index 4 passes article 0 (4 > 2), stops at article 1 (4 <= 6) and
                // yields [1, 4 - 2 - 1] = [1, 1]. Index 3 yields [1, 0].
                while (aArticleIdx < pDoc.getArticles().size()
                        && (aLinearIdx > (aSumPageCount + aArticleIdx
                                + pDoc.getArticle(aArticleIdx).getNbrTotalScreen() - 1))) {
                    aSumPageCount += pDoc.getArticle(aArticleIdx).getNbrTotalScreen() - 1;
                    aArticleIdx++;
                }

                // An index past the last page leaves aArticleIdx equal to the article count, and a
                // negative index yields article 0 with a negative page.
                aResult[0] = aArticleIdx;
                aResult[1] = aLinearIdx - aSumPageCount - aArticleIdx;

                return aResult;
            }

            @Override
            public int getSpreadPageCount(final int pArticleIdx, final int pSpreadPageIdx) {

                // The page must be a Spread, or the cast throws; isSpread checks that first.
                return ((Spread) pDoc.getPage(pContext, pArticleIdx, pSpreadPageIdx)).getPages().size();
            }

            @Override
            public void goToPageInSpreadInArticle(int pArticleIdx, int pSpreadPageIdx, int pInSpreadPageIdx) {
                UserInterfaceService aUIService = (UserInterfaceService) ((AVEReaderContext) pContext).getReaderService(9);
                if (aUIService != null) {
                    InternalPagePositionLocation aLocation = new InternalPagePositionLocation(_currentReaderID, pArticleIdx, pSpreadPageIdx, pInSpreadPageIdx);
                    aUIService.dispatchBrowserJump(LocationUtils.fromReaderLocation(aLocation));
                }
                pReaderView.goToPageInSpreadInArticle(pArticleIdx, pSpreadPageIdx, pInSpreadPageIdx, null, true);

                getGlasspane().toggleVisibilityWithAnimation();
            }

            @Override
            public boolean isBookmarked(int pArticleIdx, int pPageIdx, int pInSpreadPageIdx) {
                // An in-spread index of -1 is looked up as sub-page 0 of the page.
                InternalPagePositionLocation aInternalLocation = new InternalPagePositionLocation(_currentReaderID, pArticleIdx, pPageIdx, pInSpreadPageIdx == -1 ? 0 : pInSpreadPageIdx);
                PagePositionLocation aLocation = pDoc.getPagePositionLocation(pContext, aInternalLocation);
                return _annotsManager.isBookmarkedLocations(aLocation);
            }

            @Override
            public boolean isDocumentInLinearPagingMode() {
                // Requires paging mode 1 and at most two articles.
                return (pDoc.getPagingMode() == 1) && (pDoc.getArticles().size() <= 2);
            }

            @Override
            public boolean isEnable() {
                // A missing browse bar description counts as enabled; only a missing glasspane or
                // a description with isEnable false returns false.
                return getGlasspane() != null
                        && (getGlasspane().getBrowseBarDescription() == null
                        || getGlasspane().getBrowseBarDescription().isEnable());
            }

            @Override
            public boolean isSpread(int pArticleIdx, int pPageIdx) {
                return pDoc.getPage(pContext, pArticleIdx, pPageIdx) instanceof Spread;
            }

            @Override
            public boolean needsPageArrows() {
                BrowseBarDescription broBarDesc = getGlasspane().getBrowseBarDescription();
                // Arrows are used only by spread bar descriptions that ask for them; every other
                // description type gives false.
                return broBarDesc != null && broBarDesc instanceof SpreadBarDescription
                        && ((SpreadBarDescription)broBarDesc).useArrows();
            }
        };
    }

    @Override
    public boolean getBarState() {
        // View.isShown is true only when this view and all its ancestors are visible and it is
        // attached to a window.
        return _browserBarView.isShown();
    }

    @NonNull
    @Override
    public View getView() {
        return _browserBarView;
    }

    public DocumentThumbnailsBrowserView inflateContentView(Context p_pContext) {
        // Inflates with the glasspane as parent only for layout parameters, without attaching;
        // initView sets the final parameters itself.
        return (DocumentThumbnailsBrowserView) LayoutInflater.from(p_pContext).inflate(R.layout.documentthumbnailsbrowser_with_fadingedge, getGlasspane(), false);
    }
    //endregion

    //region Overridden from parent class (GlasspaneBar)
    @NonNull
    @Override
    public View initView(@NonNull final Context pContext, final String pReaderID, @NonNull final AVEDocument pDoc,
                         final List<Reader> pListReader, @NonNull final ReaderView pReaderView) {
        // Later calls skip set-up and return the existing view, so the annotation listener is
        // registered only once.
        if (_browserBarView == null) {
            _annotsManager = pDoc.getAnnotationsManager();

            if (pContext instanceof ReaderActivity) {
                // The reader id is taken from the activity's current reader and is used by every
                // location the implementation builds.
                _currentReaderID = ((ReaderActivity) pContext).getCurrentReader().getId();
            }

            BrowseBarDescription description = getGlasspane().getBrowseBarDescription();
            // Position 1 places the bar at the top; any other value or a missing description
            // places it at the bottom.
            boolean onTop = description != null && description.getPosition() == 1;
            GlasspaneLayout.LayoutParams.Position position = onTop ?
                    GlasspaneLayout.LayoutParams.Position.TOP : GlasspaneLayout.LayoutParams.Position.BOTTOM;

            _browserBarView = inflateContentView(pContext);
            _browserBarView.initialize(buildImpl(pContext, pReaderID, pDoc, pReaderView), onTop,
                    pDoc.isRightToLeftMode() ? LayoutDirectionCompat.Directions.RTL : LayoutDirectionCompat.Directions.LTR);
            _browserBarView.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, position));

            if (description != null && description instanceof StackBarDescription) {
                StackBarDescription sDescription = (StackBarDescription) description;
                // Zero deceleration gives an 800 ms scroll, any other value gives 500 ms.
                int duration = sDescription.getScrollDeceleration() == 0
                        ? 800 : 500;
                _browserBarView.configure(sDescription.getArticleGap(), sDescription.getPageGap(),
                        duration);
            }

            getGlasspane().getReaderTheme();
            MenuBarDescription menu = pDoc.getMenuBar();
            if (menu != null) {
                // _canHide becomes true as soon as any item has type 4 and stays true for the rest
                // of the loop.
                for (MenuBarItemDescription menuItem: menu.getItems()) {
                    if (menuItem.getType() == 4) {
                        _canHide = true;
                    }
                }
            }
            // Bars that cannot hide start shown, and hideable bars start hidden.
            _browserBarView.setState(!_canHide, false);
            _annotsManager.addModificationListener(_annotsListener);
        }
        return _browserBarView;
    }

    @Override
    public void onApplyTheme(@NonNull final Theme pTheme) {
        // The browser is themed first; the window color is changed only for an Activity context
        // that has a browse bar description.
        _browserBarView.onApplyTheme(pTheme);

        Context context = getGlasspane().getContext();

        if (context instanceof Activity) {
            // apply theme color on status bar / navigation bar
            Activity activity = (Activity) context;

            BrowseBarDescription description = getGlasspane().getBrowseBarDescription();
            if (description != null) {
                final int displayPosition = description.getPosition();

                Window window = activity.getWindow();
                int color = pTheme.getDarkPrimaryColor();
                // The color goes on the system bar next to the browse bar: the status bar for top
                // position 1, the navigation bar otherwise.
                if (displayPosition == 1) {
                    window.setStatusBarColor(color);
                } else {
                    window.setNavigationBarColor(color);
                }
            }
        }
    }

    @Override
    public void onExtraSpaceRequest(boolean pRequested) {
        // A request always collapses the bar, but release reopens it only for bars that cannot
        // hide, because hideable bars follow setFeatureState.
        if (pRequested) {
            _browserBarView.setState(false, true);
        } else if (!_canHide) {
            _browserBarView.setState(true, true);
        }
    }

    @Override
    public void onFadeIn(boolean pFadeIn) {
        super.onFadeIn(pFadeIn);

        DocumentThumbnailsBrowserView browser = _browserBarView;
        if (browser != null) {
            browser.onBarFadeIn(pFadeIn);
        }

        // Scrolls to the position stored by onNewDocumentPosition, so the browser opens at the
        // page being read.
        if (pFadeIn && browser != null) {
            browser.scrollToPageInArticle(_currentArticle, _currentPage,
                    getGlasspane().getVisibility() == View.VISIBLE);
        }
    }

    @Override
    public void onFadeOut(boolean pAnimated) {
        super.onFadeOut(pAnimated);

        // Flush memory caches when the bar is closed
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    @Override
    public void onNewDocumentPosition(final int pArticleIdx, final int pPageIdx, final int pSpreadIdx) {
        // The position is stored even while hidden, so onFadeIn can scroll to it later.
        _currentArticle = pArticleIdx;
        _currentPage = pPageIdx;

        // Scrolls only while the glasspane is visible, so the visibility argument passed on is
        // always true here.
        if (_browserBarView != null && getGlasspane().getVisibility() == View.VISIBLE) {
            _browserBarView.scrollToPageInArticle(pArticleIdx, pPageIdx,
                    getGlasspane().getVisibility() == View.VISIBLE);
        }
    }

    @Override
    public void setFeatureState(boolean state, boolean newBrowsing, Object data) {
        super.setFeatureState(state, newBrowsing, data);
        // Only hideable bars follow the feature state; bars that cannot hide keep the state set in
        // initView and onExtraSpaceRequest.
        if (_canHide) {
            _browserBarView.setState(state, newBrowsing);
        }
    }

    //endregion

}
