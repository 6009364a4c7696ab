package com.ralvavan.dp.reader.model;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.gallery.AVEGallery;
import com.ralvavan.dp.reader.model.gui.BookmarkDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.SideToolbarDescription;
import com.ralvavan.dp.reader.model.json.JSONModelBuilder;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.locations.AnchorLocation;
import com.ralvavan.dp.reader.model.locations.ElementLocation;
import com.ralvavan.dp.reader.model.locations.InternalPagePositionLocation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.model.locations.SceneLocation;
import com.ralvavan.dp.reader.model.stats.StatSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The AVEDocument is the main entry point to retrieve the information of an AVE document (eg. the pages).
 */
public class AVEDocument implements Parcelable {

    /**
     * The path where the AVEDocument is located
     */
    private String _documentPath;

    /**
     * The path of the TOC
     */
    private String _tocPath;

    /**
     * The PageSettingsModel (settings defining a reader).
     */
    private ReaderSettings _readerSettings;

    /**
     * The ReflowSettingsModel (settings defining a reflow reader).
     */
    private ReflowSettings _reflowSettings;

    /**
     * The ID of the title.
     */
    private String _titleId;

    /**
     * The ID of the issue.
     */
    private String _issueId;

    /**
     * The title of the document.
     */
    private String _docTitle;

    /**
     * The list of the articles.
     */
    private List<Article> _articles;

    /**
     * The DocumentStatus of the document
     */
    private AVEDocumentStatus _documentStatus = new AVEDocumentStatus(this);

    /**
     * The scene of every layout element (layout element id, scene id).
     */
    private Map<String, String> _layoutElementsScenes;

    /**
     * The map of layout for MAG readers
     */
    private Hashtable<String, LayoutDescription> _layoutDescriptions;

    /**
     * A Map of medias for magazine
     */
    private Map<String, Media> _medias;

    /**
     * The map of Scenes for KMP
     */
    private Map<String, Spread> _scenes;

    /**
     * A map of scene type
     */
    private Map<String, String> _sceneType;

    /**
     * The list of every layout element by page.
     */
    private Map<String, Point> _layoutElementByPage;

    /**
     * The list of every scene rects for each scene id.
     */
    private Map<String, Constants.Rect> _sceneRects;

    /**
     * The map of TOCs corresponding to the reader type (pdf or mag).
     */
    private Map<String, TocInformation> _tocInformations;

    /**
     * The BookmarkDescription corresponding to this document.
     */
    private BookmarkDescription _bookmarkDescription;

    /**
     * The GUI menu bar corresponding to this document.
     */
    private MenuBarDescription _menuBar;

    /**
     * The GUI side toolbar corresponding to this document.
     */
    private SideToolbarDescription _sideToolbar;

    /**
     * The list of sections used to map locations.
     */
    private SectionList _sectionList;

    private String _searchDBPath;
    /**
     * Null means not yet checked. See hasSearchIndexDB and resetSearchIndexDBCache.
     */
    private Boolean _hasSearchIndexDBCache;
    /**
     * true if enableSearch is set by user through API
     */
    private boolean _enableSearchFromGUI = false;

    /**
     * Search must not search files but must scan the JSON content.
     */
    private boolean _searchContentInDB = false;

    /**
     * The gallery associated to this document.
     */
    private AVEGallery _gallery;

    /**
     * true if the document is in right-to-left mode.
     */
    private boolean _rightToLeftMode;

    /**
     * Contains all the styles defined in the document
     */
    private Map<String, TextStyle> _textStyles;

    /**
     * A map of anchors in the AVEDocument.
     */
    private Map<String, Anchor> _anchors;

    /**
     * A map of parts in the AVEDocument.
     */
    private Map<String, List<Page>> _parts;

    /**
     * Number of pages in the document.
     */
    private int _nbrPages = 0;

    /**
     * An atomic integer generator for uniqueId generation for pages.
     */
    private AtomicInteger _idGenerator = new AtomicInteger();

    /**
     * The description of AVEDocument
     */
    private AVEDocumentDescription _documentDescription;

    /**
     * The summary article, to allow the user to navigate directly to a specific article
     */
    private Article _summaryArticle;

    /**
     * true if swipe is enabled.
     */
    private boolean _swipeEnabled;

    /**
     * <i>customPagingMode</i> attribute definition.
     */
    private boolean _customPagingMode = false;

    /**
     * Paging mode for kmp document
     */
    public static final int PAGING_MODE_DEFAULT = -1;
    /**
     * PAGING_MODE_DEFAULT (-1) means no explicit paging mode for KMP documents.
     */
    public static final int PAGING_MODE_COLUMNED = 0;
    public static final int PAGING_MODE_LINEAR = 1;

    /**
     * Contains if document has, or not, two dimension (article and subarticle)
     */
    private Boolean _hasTwoDimensions;

    /**
     * Boolean if the last page read is saved.
     */
    private Boolean _saveLastPageRead;

    /**
     * Boolean if the last article session is saved.
     */
    private Boolean _saveArticleSession;

    /**
     * The type of navigation enabled on Article.
     */
    public static enum NavigationModeType {
        NONE(-2),
        SCROLL(-1),
        SWIPE(0),
        TAB(1),
        TAB_OVERLAY(2);

        private int _value;

        NavigationModeType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Returns null for a value that matches no constant.
         */
        public static NavigationModeType getTransitionType(int value) {
            for (NavigationModeType type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * The type of the navigation on article.
     */
    private NavigationModeType _articleNavigation;

    /**
     * The type of the navigation on pages.
     */
    private NavigationModeType _pageNavigation;

    /**
     * JSON model builder of this document
     */
    private JSONModelBuilder _jsonModelBuilder;

    /**
     * the annotation manager
     */
    private AnnotationsManager _annotationsManager;

    private List<StatSettings> _statsSettings;

    public static final Creator<AVEDocument> CREATOR = new Creator<AVEDocument>() {
        @Override
        public AVEDocument createFromParcel(Parcel source) {
            return new AVEDocument(source);
        }

        @Override
        public AVEDocument[] newArray(int size) {
            return new AVEDocument[size];
        }
    };

    /**
     * Constructor
     *
     * @param documentPath path of the document.
     */
    public AVEDocument(String documentPath) {
        _documentPath = documentPath;
        _readerSettings = new ReaderSettings();
        _articles = new ArrayList<Article>();
        _anchors = new HashMap<String, Anchor>();
        _layoutElementByPage = new HashMap<String, Point>();
        _layoutElementsScenes = new HashMap<String, String>();
        _reflowSettings = new ReflowSettings();
        // The same ReflowSettings instance is shared by the document and its reader settings.
        _readerSettings.setReflowSettings(_reflowSettings);
        _scenes = new HashMap<>();
        _sceneRects = new HashMap<>();
        _sceneType = new HashMap<>();
        _tocInformations = new HashMap<>();
        _medias = new HashMap<>();
        _textStyles = new HashMap<>();
        _layoutDescriptions = new Hashtable<>();
        _parts = new HashMap<>();
        _statsSettings = new ArrayList<>();
        _swipeEnabled = true;
        // Null means hasTwoDimension has not computed the value yet.
        _hasTwoDimensions = null;
        // Article sessions and last page read are saved unless turned off.
        _saveArticleSession = _saveLastPageRead = true;

        _articleNavigation = _pageNavigation = NavigationModeType.SWIPE;

        _jsonModelBuilder = new JSONModelBuilder(this);
    }

    private static final String LOG_TAG = "AVEDocument";

    /**
     * Adds an Article to the AVEDocument.
     *
     * @param article the Article.
     */
    public void add(Article article) {
        this._articles.add(article);
    }

    /**
     * Adds a LayoutDescription to the AVEDocument.
     *
     * @param layout the layout to add.
     */
    public void addLayoutDesc(LayoutDescription layout) {
        // A description with an id already present replaces the earlier one.
        this._layoutDescriptions.put(layout.getId(), layout);
    }

    public void addPart(String partName, Page p) {
        // Null or empty part names are ignored. Pages are appended in call order, and duplicates
        // are kept.
        if (TextUtils.isEmpty(partName)) {
            return;
        }
        List<Page> pages = _parts.get(partName);
        if (pages == null) {
            pages = new ArrayList<Page>();
            _parts.put(partName, pages);
        }
        pages.add(p);
    }

    public boolean canSearch() {
        // Search is possible with an index database on disk or when content is scanned from the
        // JSON database.
        return hasSearchIndexDB() || _searchContentInDB;
    }

    /**
     * Converts an AVE PDF page index to an AVE MAG position.
     *
     * @param position the AVE PDF page index.
     * @return a point with the article index as x and the page index in the article as y, or (-1, -1) if not found.
     */
    public Point convertPageIndexAVEPDFToMag(int position) {
        // The counter starts at -1 so that, after adding an article's pages, it holds the
        // zero-based index of that article's last page. An empty spread still counts as one page.
        // Example: with spreads of 2, 1 and 3 pages, the counter reads 1, 2 and 5 after each
        // article.
        final int DEFAULT_INDEX = -1;
        Point point = new Point(DEFAULT_INDEX, DEFAULT_INDEX);
        int numberOfPages = DEFAULT_INDEX;
        for (int i = 0; i < this._articles.size() && point.x == DEFAULT_INDEX; i++) {
            Layout layout = this._articles.get(i).getLayouts().get(0);
            Page page = layout.getPages().get(0);
            if (page instanceof Spread) {
                int nbrPages = ((Spread) page).getPages().size();
                nbrPages = (nbrPages == 0) ? 1 : nbrPages;
                numberOfPages = numberOfPages + nbrPages;
            }
            else {
                numberOfPages++;
            }

            // The loop condition stops at the first article whose last page index reaches the
            // position. In the 2, 1, 3 example, position 3 is found in article 2, and y = 3 - 1 -
            // (5 - 3) = 0, the first page of that spread.
            if (numberOfPages >= position) {
                point.x = i;
                point.y = ((page instanceof Spread) ? ((Spread) page).getPages().size() : 1) - 1 - (numberOfPages - position);
            }
        }

        return point;
    }

    /**
     * Creates a Layout using the default layout description, which is created if missing.
     *
     * @return the <code>Layout</code>.
     */
    public Layout createDefaultLayout() {
        // The "defaultLayout" description is created once and reused by later calls.
        LayoutDescription layoutDescription = _layoutDescriptions.get("defaultLayout");

        if (layoutDescription == null) {
            layoutDescription = new LayoutDescription("defaultLayout");
            layoutDescription.setOrientation(LayoutDescription.LAYOUT_ORIENTATION_UNDEFINED);
            _layoutDescriptions.put(layoutDescription.getId(), layoutDescription);
        }

        return new Layout(layoutDescription);
    }

    public synchronized String createUniqueId() {
        // Ids start at "1" and increase by one per call for the life of this instance.
        return Integer.toString(_idGenerator.incrementAndGet());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean displayGlassPan() {
        return _readerSettings.displayGlassPan();
    }

    public boolean enableSearchFromGUI() {
        return _enableSearchFromGUI;
    }

    /**
     * Finds a layout element description from an id. The document is parsed through all articles, layouts and pages.
     *
     * @param id of the element.
     * @return the corresponding layout element, or null if not found.
     */
    public LayoutElementDescription findLayoutElementDescriptionByID(String id) {
        // Every element is visited with no early exit, so when ids repeat, the last match in
        // article, layout and page order is returned.
        LayoutElementDescription globalLED = null;

        if (id != null) {
            Iterator<Article> itArticle = this._articles.iterator();
            while (itArticle.hasNext()) {
                Article article = itArticle.next();

                // Find in Layouts
                List<Layout> layouts = article.getLayouts();
                for (Layout layout : layouts) {
                    // Find in Pages
                    Iterator<Page> itPage = layout.getPages().iterator();
                    while (itPage.hasNext()) {
                        Page page = itPage.next();
                        // Find in LayoutElements
                        for (LayoutElementDescription led : page.getLayoutElements()) {
                            if (led.getID() != null && led.getID().equals(id)) {
                                globalLED = led;
                            }
                        }
                    }
                }
            }
        }
        return globalLED;
    }

    /**
     * This finds all the different LayoutElementDescription for a given id in every layout. The document is parsed through all articles, layouts and pages.
     *
     * @param id of the element.
     * @return the corresponding layout elements, or an empty list if not found.
     */
    public List<LayoutElementDescription> findLayoutElementDescriptionByIDInAllLayouts(String id) {

        List<LayoutElementDescription> globalLED = new ArrayList<LayoutElementDescription>();
        if (id != null) {
            Iterator<Article> itArticle = this._articles.iterator();
            while (itArticle.hasNext()) {
                Article article = itArticle.next();
                // Find in Layouts
                List<Layout> layouts = article.getLayouts();
                for (Layout layout : layouts) {
                    // Find in Pages
                    Iterator<Page> itPage = layout.getPages().iterator();
                    while (itPage.hasNext()) {
                        Page page = itPage.next();
                        // Find in LayoutElements
                        for (LayoutElementDescription led : page.getLayoutElements()) {
                            // Calling equals on the id tolerates elements whose own id is null.
                            if (id.equals(led.getID())) {
                                globalLED.add(led);
                            }
                        }
                    }
                }
            }
        }
        return globalLED;
    }

    /**
     * Returns an anchor by its name.
     *
     * @return the anchor, or null if not found.
     */
    public Anchor getAnchor(String anchor) {
        return this._anchors.get(anchor);
    }

    public Map<String, Anchor> getAnchors() {
        return _anchors;
    }

    public AnnotationsManager getAnnotationsManager() {
        return _annotationsManager;
    }

    /**
     * Returns an article by its index in the list of articles.
     *
     * @param articleIndex the article index.
     * @return the <code>Article</code> with the given index, or <code>null</code> if the index is out of bounds.
     */
    public Article getArticle(int articleIndex) {
        // Any index outside the article list, negative ones included, gives null rather than
        // throwing.
        return ((articleIndex >= 0) && (articleIndex < this._articles.size())) ? this._articles.get(articleIndex) : null;
    }

    public NavigationModeType getArticleNavigation() {
        return _articleNavigation;
    }

    /**
     * Returns all the articles included in the document.
     *
     * @return a <code>List </code> of <code>Article</code>.
     */
    public List<Article> getArticles() {
        return this._articles;
    }

    /**
     * Returns the best layout for a configuration according to {@link Context}.
     * <p>
     * Get the one from application's orientation or if not found set to {@link LayoutDescription#LAYOUT_ORIENTATION_UNDEFINED},
     * or if none find anyone.
     * </p>
     *
     * @param context {@link Context} to search right orientation.
     * @return the corresponding layout, or <code>null</code> if not found.
     */
    public LayoutDescription getBestLayout(Context context) {
        LayoutDescription bestLayout = null;

        int orientation = LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL;
        // Portrait maps to a vertical layout, and every other orientation to a horizontal one.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = LayoutDescription.LAYOUT_ORIENTATION_VERTICAL;
        }
        bestLayout = findRefLayoutByOrientation(orientation);
        if (bestLayout == null) {
            bestLayout = findRefLayoutByOrientation(LayoutDescription.LAYOUT_ORIENTATION_UNDEFINED);
        }
        // As a last resort, any layout is taken. Hashtable enumeration order is unspecified, so
        // which one is not fixed.
        if (bestLayout == null && !_layoutDescriptions.isEmpty()) {
            Enumeration<String> enumer = _layoutDescriptions.keys();
            bestLayout = _layoutDescriptions.get(enumer.nextElement());
        }

        return bestLayout;
    }

    public BookmarkDescription getBookmarkDescription() {
        return _bookmarkDescription;
    }

    public String getDocTitle() {
        return _docTitle;
    }

    public AVEDocumentDescription getDocumentDescription() {
        return _documentDescription;
    }

    /**
     * @return the document's path.
     */
    public String getDocumentPath() {
        return _documentPath;
    }

    public AVEDocumentStatus getDocumentStatus() {
        return _documentStatus;
    }

    public Constants.AVEDocumentType getDocumentType() {
        return _readerSettings.getDocumentType();
    }

    public AVEGallery getGallery() {
        return this._gallery;
    }

    public int getIndexArticleFromPageIndexAVEPDF(int position) {
        int indexArticle = -1;
        int numberOfPages = -1;
        // The index is incremented at the top of the body, so the first pass handles article 0 and
        // the loop exits once an article is found. Pages are counted as in
        // convertPageIndexAVEPDFToMag: the counter starts at -1 and an empty spread counts as one
        // page.
        for (int i = -1; i < this._articles.size() - 1 && indexArticle == -1; ) {
            i++;
            Layout layout = this._articles.get(i).getLayouts().get(0);
            Page page = layout.getPages().get(0);
            if (page instanceof Spread) {
                int nbrPages = ((Spread) page).getPages().size();
                nbrPages = (nbrPages == 0) ? 1 : nbrPages;
                numberOfPages = numberOfPages + nbrPages;
            }
            else {
                numberOfPages++;
            }

            // The first article whose last zero-based page index is at or beyond the position
            // wins. Example: with spreads of 2 and 3 pages, position 2 gives article 1, because
            // article 0 ends at index 1.
            if (numberOfPages >= position) {
                indexArticle = i;
            }
        }

        return indexArticle;
    }

    /**
     * Returns the index of an article from its ID.
     *
     * @param anchor the article's ID.
     * @return the article index, or -1 if not found.
     */
    public int getIndexForArticle(String anchor) {
        int indexArticle = 0;
        for (Article article : this._articles) {
            if (article.getID().equals(anchor)) {
                return indexArticle;
            }
            indexArticle++;
        }
        return -1;
    }

    /**
     * Get the index of the summary article
     *
     * @return index summary article
     */
    public int getIndexForSummaryArticle() {
        // Returns 0 when no article is a summary. If several are, the last one wins.
        int indexArticle = 0;
        int indexSummaryArticle = 0;
        for (Article article : this._articles) {
            if (article.isSummary()) {
                indexSummaryArticle = indexArticle;
            }
            indexArticle++;
        }
        return indexSummaryArticle;
    }

    /**
     * Converts the given location to its internal equivalent on this document.
     *
     * @param previousLocation location to convert.
     * @return equivalent internal location
     */
    public
    @Nullable
    PagePositionLocation getInternalPagePositionLocation(Context context, PagePositionLocation previousLocation) {
        // The context is not used. The cast assumes the mapped location is a page position
        // location.
        return (PagePositionLocation) AVEDocument.this.mapToInternalLocation(previousLocation);
    }

    public String getIssueId() {
        return _issueId;
    }

    public JSONModelBuilder getJSONModelBuilder() {
        return _jsonModelBuilder;
    }

    public LayoutDescription getLayout(LayoutDescription layoutDescription) {
        LayoutDescription returnedLayoutDescription = _layoutDescriptions.get(layoutDescription.getId());
        if (returnedLayoutDescription == null) {
            // Unknown ids fall back to an arbitrary layout. On an empty table, nextElement throws
            // NoSuchElementException.
            Enumeration<String> enumer = _layoutDescriptions.keys();
            returnedLayoutDescription = _layoutDescriptions.get(enumer.nextElement());
        }
        return returnedLayoutDescription;
    }

    public LayoutDescription getLayoutDesc(String id) {
        return _layoutDescriptions.get(id);
    }

    /**
     * Returns the LayoutDescription
     */
    public Hashtable<String, LayoutDescription> getLayoutDesc() {
        return _layoutDescriptions;
    }

    /**
     * layoutElementByPage getter.
     *
     * @return the layoutElementByPage dictionary.
     */
    public Map<String, Point> getLayoutElementByPage() {
        return _layoutElementByPage;
    }

    /**
     * get the dictionary of LayoutElements by scene.
     */
    public Map<String, String> getLayoutElementsByScenes() {
        return _layoutElementsScenes;
    }

    /**
     * get the local search index database path
     *
     * @return the local search index database path
     */
    public String getLocalSearchDBPath() {
        return getDocumentPath() + "/.search.db";
    }

    public Map<String, Media> getMedias() {
        return _medias;
    }

    public MenuBarDescription getMenuBar() {
        return _menuBar;
    }

    /**
     * Returns the total number of pages, computed once from the articles.
     *
     * @return <code>int</code> number of pages.
     */
    public int getNbrTotalPages() {
        // The sum is cached once it is nonzero. add and setArticles do not reset it, so articles
        // added after the first call are not counted. A document whose articles total zero pages
        // is recounted on every call.
        if (this._nbrPages == 0) {
            for (Article article : this._articles) {
                this._nbrPages += article.getNbrTotalPages();
            }
        }

        return _nbrPages;
    }

    /**
     * Gets a page from its article index and its page index.
     *
     * @param articleIndex the article's index.
     * @param pageIndex    the page's index within the article.
     * @return the Page, or <code>null</code> if not found.
     */
    public Page getPage(Context context, int articleIndex, int pageIndex) {
        Article article = this.getArticle(articleIndex);

        // Returns null when the article index is out of range. The page lookup is left to the
        // article.
        return (article != null) ? article.getPage(context, pageIndex) : null;
    }

    public Constants.PageDisplay getPageDisplay() {
        return _readerSettings.getPageDisplay();
    }

    /**
     * @param location of the requested page.
     * @return the the page at the requested location or null, if any.
     */
    public
    @Nullable
    Page getPageForLocation(Context context, ReaderLocation location) {
        Pair<Page, Spread> pair = internalPageForLocation(context, location);

        return pair != null ? pair.first : null;
    }

    /**
     * Get the internal page index for current document
     */
    public int getPageIndexInAVEMAG(@NonNull PagePositionLocation concernedLocation) {
        int numberOd = 0;
        // Adds the full page count of every section before this one. The location's page number is
        // then an offset into its own section.
        for (int i = 0; i < concernedLocation.getNumSection(); i++) {
            Article concernedArticle = this._articles.get(i);
            numberOd += concernedArticle.getNbrTotalPages();
        }

        return numberOd + concernedLocation.getNumPage();
    }

    /**
     * Get the internal page index for current document.
     */
    public int getPageIndexInAVEPDF(@NonNull Context context, @NonNull PagePositionLocation concernedLocation) {
        int pageNumber = 0;
        // Counts preceding sections the same way convertPageIndexAVEPDFToMag does: the number of
        // sub pages in a spread, with an empty spread counting as one page.
        for (int i = 0; i < concernedLocation.getNumSection(); i++) {
            Article concernedArticle = this._articles.get(i);
            Page page = concernedArticle.getFirstPage(context);
            if (page instanceof Spread) {
                int size = ((Spread) page).getPages().size();
                size = (size == 0) ? 1 : size;
                pageNumber = pageNumber + size;
            }
            else {
                pageNumber++;
            }
        }
        return pageNumber + concernedLocation.getNumPage();
    }

    public NavigationModeType getPageNavigation() {
        return _pageNavigation;
    }

    public ReflowSettings getReflowSettings() {
        return _reflowSettings;
    }

    /**
     * Converts the given internal location to the location of the page found there.
     *
     * @param internalLocation location to convert.
     * @return the equivalent PagePositionLocation, or null if none found.
     */
    public
    @Nullable
    PagePositionLocation getPagePositionLocation(Context context, InternalPagePositionLocation internalLocation) {
        // An internal location is resolved to its page, and the page's own location is returned.
        Page page = getPageForLocation(context, internalLocation);

        return page != null ? page.getLocation() : null;
    }

    public PageTransition.TransitionType getPageTransitionType() {
        return _readerSettings.getTransitionType();
    }

    /**
     * Returns the page identified by the given pageId.
     *
     * @param pageId the page identifier.
     * @return the corresponding Page, or null if not found.
     */
    public Page getPageWithPageId(Context context, String pageId) {
        Page foundPage = null;
        // All articles are searched, and the last article holding the page id wins.
        for (Article article : this._articles) {
            Page temp = article.getPage(context, pageId);
            if (temp != null) {
                foundPage = temp;
            }
        }

        return foundPage;
    }

    /**
     * Returns the different page names identifiers included in the whole document.
     *
     * @return a <code>List</code> of page names.
     */
    public List<String> getPagesNames() {
        List<String> pagesNames = new ArrayList<String>();
        for (Article article : this._articles) {
            List<String> listPageNames = article.getPagesNames();
            pagesNames.addAll(listPageNames);
        }

        return pagesNames;
    }

    /**
     * Get the paging mode for Kmp documents.
     *
     * @return paging mode.
     */
    public int getPagingMode() {
        return _readerSettings.getPagingMode();
    }

    /**
     * Gets the pages part by the part name.
     *
     * @param partName The name of the part
     * @return The list of pages in the part, null otherwise.
     */
    public List<Page> getPart(String partName) {
        return _parts.get(partName);
    }

    /**
     * Get all the parts of this document.
     *
     * @return all {@link Map} of {@link Page} with parts name as key.
     */
    public Map<String, List<Page>> getParts() {
        return _parts;
    }

    /**
     * Get the path of a FileSource
     */
    public String getPathForFileSource(FileSource fileSource) {
        // A null source, or one with a null or empty relative path, is logged and returns null.
        if (fileSource != null && !TextUtils.isEmpty(fileSource.getRelativePath())) {
            if (fileSource.getType() == Constants.FileSourceType.File) {
                return _documentPath + File.separator + fileSource.getRelativePath();
            }
            else if (fileSource.getType() == Constants.FileSourceType.MediaList) {
                Media media = getMedias().get(fileSource.getRelativePath());
                if (media != null) {
                    String path = media.getFileForDefaultLocale();
                    if (!path.startsWith("http://") && !path.startsWith("https://")) {
                        path = _documentPath + File.separator + path;
                    }
                    return path;
                }
            }
            else if (fileSource.getType() == Constants.FileSourceType.URL) {
                if (fileSource.getRelativePath().startsWith("http://") || fileSource.getRelativePath().startsWith("https://")) {
                    return fileSource.getRelativePath();
                }
                else {
                    return _documentPath + File.separator + fileSource.getRelativePath();
                }
            }
            else {
                // Default Behavior
                return _documentPath + File.separator + fileSource.getRelativePath();
            }
        }
        else {
            Log.w(LOG_TAG, "getPathForFileSource : fileSource is null or contains null or empty relative path .");
        }
        return null;
    }

    public float getProbableProgressFromLocation(@NonNull Context context, @NonNull PagePositionLocation location) {
        // Get the current internal page number
        int internalPageNumber = 0;
        if (getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf) {
            internalPageNumber = getPageIndexInAVEPDF(context, location);
        }
        else {
            internalPageNumber = getPageIndexInAVEMAG(location);
        }
        // Count the current page itself, so the first page never gives a progress of 0
        internalPageNumber++;
        return ((float) internalPageNumber) / getNbrTotalPages();
    }

    public ReaderSettings getReaderSettings() {
        return _readerSettings;
    }

    public String getReflowNextGenPath() {
        return getDocumentPath() + "/webReflow";
    }

    public String getSceneIdOfLayoutElement(String layoutElementID) {
        return _layoutElementsScenes.get(layoutElementID);
    }

    public Map<String, Constants.Rect> getSceneRect() {
        return this._sceneRects;
    }

    public Map<String, String> getSceneType() {
        return _sceneType;
    }

    public Map<String, Spread> getScenes() {
        return _scenes;
    }

    /**
     * get the search index database path of zave
     *
     * @return the search index database path of zave
     */
    public String getSearchDBPath() {
        // Defaults to "search.db" in the document folder. This is distinct from the local
        // ".search.db" file.
        return getDocumentPath() + "/" + ((_searchDBPath != null) ? _searchDBPath : "search.db");
    }

    /**
     * @return the SectionList
     */
    public SectionList getSectionList() {
        return _sectionList;
    }

    public SideToolbarDescription getSideToolbarDescription() {
        return _sideToolbar;
    }

    public List<StatSettings> getStatsSettings() {
        return _statsSettings;
    }

    public Article getSummaryArticle() {
        return _summaryArticle;
    }

    /**
     * Returns a text style by its name.
     *
     * @return the text style, or null if not found.
     */
    public TextStyle getTextStyles(String textStyle) {
        return _textStyles.get(textStyle);
    }

    /**
     * Returns all the different text styles.
     *
     * @return a <code>Map</code> of TextStyle by name.
     */
    public Map<String, TextStyle> getTextStyles() {
        return this._textStyles;
    }

    /**
     * @param location Location for looking thumbnail.
     * @return the thumbnail File for the given location, or null if not found.
     */
    public
    @Nullable
    File getThumbnailForLocation(Context context, ReaderLocation location) {
        Pair<Page, Spread> pair = internalPageForLocation(context, location);
        if (pair != null) {
            Page page = pair.first;
            Spread spread = pair.second;
            File thumbnailFile = null;
            // A spread thumbnail path holding several paths separated by ";" has one entry per sub
            // page, in the same order as getPages().
            if (spread != null && !TextUtils.isEmpty(spread.getThumbnailFilePath()) && spread.getThumbnailFilePath().contains(";")) {
                int index = spread.getPages().indexOf(page);
                String[] thumbnailPaths = spread.getThumbnailFilePath().split(";");
                return new File(thumbnailPaths[index]);
            }

            // A page without a thumbnail falls back to its preview file. If it has neither, the
            // result is null.
            if (!TextUtils.isEmpty(page.getThumbnailFilePath())) {
                thumbnailFile = new File(page.getThumbnailFilePath());
            }
            else if (!TextUtils.isEmpty(page.getPreviewFilePath())) {
                thumbnailFile = new File(page.getPreviewFilePath());
            }

            return thumbnailFile;
        }

        return null;
    }

    public String getTitleId() {
        return _titleId;
    }

    public TocContent getTocContent() {
        if (_tocInformations != null) {
            // Only the PDF reader type entry is consulted.
            TocInformation tocInformation = _tocInformations.get(Constants.ReaderType.ReaderTypePdf.getReaderType());
            if (tocInformation != null) {
                return tocInformation.getTocContent();
            }
        }

        return null;
    }

    /**
     * Gets the TocInformation corresponding to the given key.
     *
     * @param key the Toc Information key.
     * @return the corresponding Toc Information, or null if not found.
     */
    public TocInformation getTocInformations(String key) {
        return _tocInformations.get(key);
    }

    /**
     * Toc information getter.
     *
     * @return the TOC information dictionary.
     */
    public Map<String, TocInformation> getTocInformations() {
        return _tocInformations;
    }

    /**
     * @return the TOC path.
     */
    public String getTocPath() {
        return _tocPath;
    }

    public float getZoomMax() {
        return _readerSettings.getZoomMax();
    }

    /**
     * @param context {@link Context}.
     * @return true if every page of the best layout has a preview.
     */
    public boolean hasAllPreviews(Context context) {
        LayoutDescription layoutDescription = getBestLayout(context);
        int sizeArticle = _articles.size();
        for (int i = 0; i < sizeArticle; i++) {
            Article article = _articles.get(i);
            Layout layout = article.getLayout(layoutDescription);
            List<Page> pages = layout.getPages();
            int sizePage = pages.size();
            for (int j = 0; j < sizePage; j++) {
                Page page = pages.get(j);

                // Each sub page of a spread is tested on its own. An empty spread is tested as a
                // page itself.
                if (page instanceof Spread) {
                    List<Page> list = ((Spread) page).getPages();
                    if (list.size() > 0) {
                        int size = list.size();
                        for (int k = 0; k < size; k++) {
                            Page page_temp = list.get(k);
                            if (!hasAllPreviews_testPage(page_temp)) {
                                return false;
                            }
                        }
                    }
                    else {
                        if (!hasAllPreviews_testPage(page)) {
                            return false;
                        }
                    }
                }
                else {
                    if (!hasAllPreviews_testPage(page)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public boolean hasFadeTransitionEnable() {
        // Fade transitions are offered only for MAG documents.
        return getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypeMag;
    }

    /**
     * local search index database availability
     *
     * @return the local search index database availability
     */
    public boolean hasLocalSearchIndexDB() {
        // Checks the hidden ".search.db" file directly under the document path.
        final File searchDB = new File(getLocalSearchDBPath());
        return searchDB.exists();
    }

    /**
     * search index database availability
     *
     * @return the search index database availability
     */
    public boolean hasSearchIndexDB() {
        // The existence check touches the file system once, and the result is then reused. Call
        // resetSearchIndexDBCache after the index files change.
        if (_hasSearchIndexDBCache == null) {
            _hasSearchIndexDBCache = hasZaveSearchIndexDB() || hasLocalSearchIndexDB();
        }

        return _hasSearchIndexDBCache;
    }

    public boolean hasTwoDimension() {
        // Computed once and cached. It is true as soon as any layout holds more than one page.
        if (_hasTwoDimensions == null) {
            _hasTwoDimensions = Boolean.FALSE;
            // Find in Articles
            Iterator<Article> itArticle = this._articles.iterator();
            while (itArticle.hasNext()) {
                Article article = itArticle.next();
                // Find in Layouts
                List<Layout> layouts = article.getLayouts();
                for (Layout layout : layouts) {
                    // Find in Pages
                    if (layout.getPages().size() > 1) {
                        _hasTwoDimensions = Boolean.TRUE;
                        // This exits only the layout loop. The remaining articles are still
                        // iterated, but the result is already true.
                        break;
                    }
                }
            }
        }
        return _hasTwoDimensions;
    }

    /**
     * search index database availability of the zave
     *
     * @return the search index database availability of the zave
     */
    public boolean hasZaveSearchIndexDB() {
        final File searchDB = new File(getSearchDBPath());
        return searchDB.exists();
    }

    public boolean isArticleSessionSaved() {
        return _saveArticleSession;
    }

    public boolean isAvailableHLayout() {
        Enumeration<String> layoutNames = _layoutDescriptions.keys();
        boolean toReturn = false;
        while (layoutNames.hasMoreElements()) {
            String layoutName = layoutNames.nextElement();
            // A layout with undefined orientation counts as available in both horizontal and
            // vertical mode.
            if (_layoutDescriptions.get(layoutName).getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL
                    || (_layoutDescriptions.get(layoutName).getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_UNDEFINED)) {
                toReturn = true;
            }
        }
        return toReturn;
    }

    public boolean isAvailableVLayout() {
        Enumeration<String> layoutNames = _layoutDescriptions.keys();
        boolean toReturn = false;
        while (layoutNames.hasMoreElements()) {
            String layoutName = layoutNames.nextElement();
            if (_layoutDescriptions.get(layoutName).getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_VERTICAL
                    || (_layoutDescriptions.get(layoutName).getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_UNDEFINED)) {
                toReturn = true;
            }
        }
        return toReturn;
    }

    public boolean isCanZoom() {
        return _readerSettings.canZoom();
    }

    public boolean isCustomPagingMode() {
        return this._customPagingMode;
    }

    public boolean isLastPageReadSaved() {
        return _saveLastPageRead;
    }

    public boolean isPDFAnnotationEnabled() {
        return _readerSettings.isPDFAnnotationEnabled();
    }

    public boolean isRightToLeftMode() {
        return _rightToLeftMode;
    }

    /**
     * Returns true if single snap mode is activated.
     */
    public boolean isSingleSnapMode() {
        return _readerSettings.isSnapActivated();
    }

    /**
     * @return True if layout previews should be skipped, False otherwise.
     */
    public boolean isSkipPreviews() {
        return _readerSettings.isSkipPreviews();
    }

    public boolean isSubLayoutScrollBarsAlwaysVisible() {
        return _readerSettings.isSubLayoutScrollBarsAlwaysVisible();
    }

    public boolean isSubLayoutScrollBarsEnable() {
        return _readerSettings.isSubLayoutScrollBarsEnable();
    }

    public boolean isSwipeEnabled() {
        return _swipeEnabled;
    }

    /**
     * Converts the given ReaderLocation to its equivalent ReaderLocationInternalPagePosition on this document.
     *
     * @param previousLocation location to convert.
     * @return equivalent ReaderLocationInternalPagePosition
     */
    public ReaderLocation mapToInternalLocation(ReaderLocation previousLocation) {
        // A null location is returned as null. When a SectionList is set, it alone performs the
        // mapping. Without one, only page position locations (type 0) are rewritten, and every
        // other type is returned unchanged.
        if (previousLocation != null) {
            if (AVEDocument.this._sectionList != null) {
                return AVEDocument.this._sectionList.mapGoToLocation(previousLocation);
            }
            // A page position location (type 0) becomes an internal page position location (type -1)
            else if (previousLocation.getLocationType() == 0) {
                // Only the location value and reader id are carried over to the new internal
                // location.
                ReaderLocation locationToReturn = ReaderLocation.createReaderLocationFromInteger(-1);
                locationToReturn.setLocation(previousLocation.getLocation());
                locationToReturn.setReaderId(previousLocation.getReaderId());
                return locationToReturn;
            }
        }

        return previousLocation;
    }

    public void resetSearchIndexDBCache() {
        _hasSearchIndexDBCache = null;
    }

    /**
     * Sets the anchors map.
     *
     * @param anchors the anchors map.
     */
    public void setAnchors(Map<String, Anchor> anchors) {
        this._anchors = anchors;
    }

    /**
     * set the annotation manager
     */
    public void setAnnotationsManager(AnnotationsManager _annotationsManager) {
        this._annotationsManager = _annotationsManager;
    }

    public void setArticleNavigation(NavigationModeType navigationModel) {
        this._articleNavigation = navigationModel;
    }

    public void setArticles(List<Article> articles) {
        this._articles = articles;
    }

    public void setBookmarkDescription(BookmarkDescription bookmarkDescription) {
        _bookmarkDescription = bookmarkDescription;
    }

    public void setCanZoom(boolean canZoom) {
        _readerSettings.setCanZoom(canZoom);
    }

    public void setCustomPagingMode(boolean customPagingMode) {
        this._customPagingMode = customPagingMode;
    }

    public void setDisplayGlassPan(boolean displayGlasspan) {
        _readerSettings.setDisplayGlasspan(displayGlasspan);
    }

    public void setDocTitle(String docTitle) {
        this._docTitle = docTitle;
    }

    public void setDocumentDescription(AVEDocumentDescription documentDescription) {
        this._documentDescription = documentDescription;
    }

    /**
     * Set the document Status
     */
    public void setDocumentStatus(AVEDocumentStatus status) {
        this._documentStatus = status;
    }

    /**
     * Set the document type
     *
     * @param documentType the document type
     */
    public void setDocumentType(Constants.AVEDocumentType documentType) {
        // Setting the type also resets the page display: smart fill for MAG and the default
        // display for other types. Call setPageDisplay afterwards to override it.
        _readerSettings.setDocumentType(documentType);
        _readerSettings.setPageDisplay(documentType == Constants.AVEDocumentType.AVEDocumentTypeMag ? Constants.PageDisplay.PageDisplaySmartFill : Constants.PageDisplay.PageDisplayDefault);
    }

    public void setEnableSearch(boolean enableSearch) {
        this._enableSearchFromGUI = enableSearch;
    }

    /**
     * Set the gallery for this document
     *
     * @param gallery the gallery to set
     */
    public void setGallery(AVEGallery gallery) {
        this._gallery = gallery;
    }

    public void setIssueId(String issueId) {
        this._issueId = issueId;
    }

    /**
     * layoutElementByPage setter.
     *
     * @param layoutElementByPage the layoutElementByPage dictionary.
     */
    public void setLayoutElementByPage(Map<String, Point> layoutElementByPage) {
        this._layoutElementByPage = layoutElementByPage;
    }

    /**
     * set the dictionary of LayoutElements by scene.
     */
    public void setLayoutElementsbyScenes(Map<String, String> layoutElementsScenes) {
        this._layoutElementsScenes = layoutElementsScenes;
    }

    public void setMedias(Map<String, Media> medias) {
        this._medias = medias;
    }

    public void setMenuBar(MenuBarDescription menuBar) {
        _menuBar = menuBar;
    }

    public void setPDFAnnotationEnabled(boolean pdfAnnotationEnabled) {
        _readerSettings.setPDFAnnotationEnabled(pdfAnnotationEnabled);
    }

    public void setPageCaptionSummary(Constants.PageCaptionSummary summary) {
        _readerSettings.setPageCaptionSummary(summary);
    }

    public void setPageDisplay(Constants.PageDisplay pageDisplay) {
        _readerSettings.setPageDisplay(pageDisplay);
    }

    public void setPageNavigation(NavigationModeType pageNavigation) {
        this._pageNavigation = pageNavigation;
    }

    /**
     * Replaces the settings object used by all the delegating getters and setters. The reflow
     * settings are not copied over.
     */
    public void setPageSettings(ReaderSettings pageSettings) {
        _readerSettings = pageSettings;
    }

    public void setPageTransitionType(PageTransition.TransitionType transitionType) {
        _readerSettings.setTransitionType(transitionType);
    }

    public void setPagingMode(int mode) {
        _readerSettings.setPagingMode(mode);
    }

    public void setReflowSettings(ReflowSettings reflowSettings) {
        // Only this field changes. The ReaderSettings instance keeps the object it was given in
        // the constructor.
        this._reflowSettings = reflowSettings;
    }

    public void setRightToLeftMode(boolean _rightToLeftMode) {
        this._rightToLeftMode = _rightToLeftMode;
    }

    public void setSaveArticleSession(boolean saveArticleSession) {
        _saveArticleSession = saveArticleSession;
    }

    public void setSaveLastPageRead(boolean saveLastPageRead) {
        _saveLastPageRead = saveLastPageRead;
    }

    public void setSceneRect(Map<String, Constants.Rect> sceneRects) {
        // Scene rects, types and scenes are merged into the existing maps, so keys not in the
        // argument survive. The other map setters replace the whole map.
        this._sceneRects.putAll(sceneRects);
    }

    public void setSceneType(Map<String, String> sceneType) {
        // Merged into the existing map, like setSceneRect.
        _sceneType.putAll(sceneType);
    }

    public void setScenes(Map<String, Spread> scenes) {
        // Merged into the existing map, like setSceneRect.
        _scenes.putAll(scenes);
    }

    /**
     * set the search index database path
     *
     * @param searchDBPath the search index database path
     */
    public void setSearchDBPath(String searchDBPath) {
        this._searchDBPath = searchDBPath;
    }

    /**
     * @param pageList the SectionList to set
     */
    public void setSectionList(SectionList pageList) {
        this._sectionList = pageList;
    }

    public void setSideToolbarDescription(SideToolbarDescription sideToolbar) {
        this._sideToolbar = sideToolbar;
    }

    /**
     * Sets whether single snap mode is activated.
     *
     * @param singleSnapMode
     */
    public void setSingleSnapMode(boolean singleSnapMode) {
        _readerSettings.setSnapActivated(singleSnapMode);
    }

    public void setSkipPreviews(boolean skipPreviews) {
        _readerSettings.setSkipPreviews(skipPreviews);
    }

    public void setStatsSettings(List<StatSettings> statsSettings) {
        _statsSettings = statsSettings;
    }

    public void setSubLayoutScrollBarsAlwaysVisible(boolean subLayoutScrollBarsAlwaysVisible) {
        _readerSettings.setSubLayoutScrollBarsAlwaysVisible(subLayoutScrollBarsAlwaysVisible);
    }

    public void setSubLayoutScrollBarsEnable(boolean subLayoutScrollBarsEnable) {
        _readerSettings.setSubLayoutScrollBarsEnable(subLayoutScrollBarsEnable);
    }

    /**
     * @param article the summary article to set
     */
    public void setSummaryArticle(Article article) {
        this._summaryArticle = article;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        _swipeEnabled = swipeEnabled;
    }

    /**
     * textStyles setter.
     *
     * @param textStyles the textStyles dictionary.
     */
    public void setTextStyles(Map<String, TextStyle> textStyles) {
        this._textStyles = textStyles;
    }

    public void setTitleId(String titleId) {
        this._titleId = titleId;
    }

    public void setTocContent(TocContent tocContent) {
        if (_tocInformations == null) {
            this._tocInformations = new HashMap<>();
        }
        // The TOC is always stored under the PDF reader type key, which is the key getTocContent
        // reads.
        this._tocInformations.put(Constants.ReaderType.ReaderTypePdf.getReaderType(), new TocInformation(Constants.ReaderType.ReaderTypePdf.getReaderType(), tocContent));
    }

    /**
     * Toc information setter.
     *
     * @param infos the TOC information dictionary.
     */
    public void setTocInformations(Map<String, TocInformation> infos) {
        this._tocInformations = infos;
    }

    /**
     * @param tocPath the TOC path to set.
     */
    public void setTocPath(String tocPath) {
        this._tocPath = tocPath;
    }

    public void setZoomMax(float zoomMax) {
        _readerSettings.setZoomMax(zoomMax);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public void willBeCentralizedInDB(boolean centralizedInDB) {
        _searchContentInDB = centralizedInDB;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the path and the articles are written. The read order in AVEDocument(Parcel) must
        // match this write order.
        dest.writeString(_documentPath);
        dest.writeList(_articles);
    }

    /**
     * Only the path and articles are restored. The maps, settings and navigation fields stay null,
     * and the Boolean flags stay null too. Only field initializers run.
     */
    private AVEDocument(Parcel in) {
        _documentPath = in.readString();
        _articles = new ArrayList<Article>();
        in.readList(_articles, Article.class.getClassLoader());
    }

    /**
     * Finds a reference layout from an orientation.
     *
     * @param orientation to search.
     * @return the reference layout with the current orientation.
     */
    private LayoutDescription findRefLayoutByOrientation(int orientation) {
        // If several layouts share the orientation, the last one enumerated wins, in unspecified
        // order.
        LayoutDescription ref = null;
        Enumeration<String> layoutNames = this._layoutDescriptions.keys();
        while (layoutNames.hasMoreElements()) {
            String layoutName = layoutNames.nextElement();
            if (_layoutDescriptions.get(layoutName).getOrientation() == orientation) {
                ref = _layoutDescriptions.get(layoutName);
            }
        }
        return ref;
    }

    /**
     * Returns the page at an internal page position location, with its spread if any.
     */
    private
    @Nullable
    Pair<Page, Spread> getPageForInternalPagePositionLocation(Context context, InternalPagePositionLocation internalPositionLocation) {
        // -1 is the internal page position location type
        if (ReaderEngineConstants.DEBUG_MODE && internalPositionLocation.getLocationType() != -1) {
            throw new RuntimeException("getPageForInternalPagePositionLocation got a non converted location");
        }

        // A null location yields section -1, which getArticle rejects, so the method returns null.
        int sectionIndex = internalPositionLocation != null ? internalPositionLocation.getNumSection() : -1;
        int spreadIndex = internalPositionLocation != null ? internalPositionLocation.getNumSpread() : -1;
        int pageIndexInSpread = internalPositionLocation != null ? internalPositionLocation.getNumPage() : -1;

        Article article = getArticle(sectionIndex);
        Page page = article == null ? null : article.getPage(context, spreadIndex);
        if (page != null) {
            if (page instanceof Spread) {
                Spread spread = (Spread) page;

                // A spread with sub pages returns the sub page at the stored index together with
                // the spread. An empty spread is returned as both the page and the spread.
                if (spread.getPages().size() > 0) {
                    page = spread.getPages().get(pageIndexInSpread);
                    return new Pair<Page, Spread>(page, spread);
                }
                else {
                    return new Pair<Page, Spread>(page, spread);
                }
            }
            else {
                return new Pair<Page, Spread>(page, null);
            }
        }

        return null;
    }

    /**
     * Returns the page, or the sub page of a spread, covered by the given relative frame.
     */
    private
    @Nullable
    Pair<Page, Spread> getPageOrSubpageForRelativeRect(Page page, Constants.Rect relativeFrame) {
        // A null page is not a Spread, so it comes back as a pair of nulls rather than a null
        // pair.
        if (page instanceof Spread) {
            Spread spread = (Spread) page;

            // An empty spread is returned as both the page and the spread.
            if (spread.getPages().isEmpty()) {
                return new Pair<Page, Spread>(page, spread);
            }

            // A single-page spread returns its only sub page with no spread, as if it were a plain
            // page.
            if (spread.getPages().size() == 1) {
                return new Pair<Page, Spread>(spread.getPages().get(0), null);
            }

            // Without a usable frame, the first sub page is chosen and the spread is not reported.
            if (relativeFrame != null && !relativeFrame.isEmpty()) {
                return getSubpageFromRelativeRectInSpread(spread, relativeFrame);
            }
            else {
                return new Pair<Page, Spread>(spread.getPages().get(0), null);
            }
        }

        return new Pair<Page, Spread>(page, null);
    }

    /**
     * Returns the left or right sub page of the spread, the one that covers most of the given relative frame.
     */
    private
    @Nullable
    Pair<Page, Spread> getSubpageFromRelativeRectInSpread(Spread spread, Constants.Rect relativeFrame) {
        // The spread is divided in 2 pages
        Constants.Rect leftPageRect = new Constants.Rect(0.0, 0.0, 0.5, 1.0);
        // Both halves are expressed in coordinates relative to the spread, so the frame must be
        // relative too.
        Constants.Rect rightPageRect = new Constants.Rect(0.5, 0.0, 1.0, 1.0);

        double percentLeft = leftPageRect.percentSurface(relativeFrame);
        double percentRight = rightPageRect.percentSurface(relativeFrame);

        // Consider the best of left/right if they intersect
        int pageIndex = (percentLeft >= percentRight) ? 0 : 1;
        Page page = spread.getPages().get(pageIndex);

        return new Pair<Page, Spread>(page, spread);
    }

    private boolean hasAllPreviews_testPage(Page page) {
        // When a page has background elements, only its PDF backgrounds are checked for an image
        // path, and the page's own preview is not consulted. Other background types pass.
        List<LayoutElementDescription> list = page.getBackgroundElements();

        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                LayoutElementDescription led = list.get(i);

                if (led instanceof LEBackgroundPDFDescription) {
                    LEBackgroundPDFDescription lebd = (LEBackgroundPDFDescription) led;

                    if (TextUtils.isEmpty(lebd.getBackgroundImagePath())) {
                        return false;
                    }
                }
            }
        }
        else if (TextUtils.isEmpty(page.getPreviewFilePath())) {
            return false;
        }

        return true;
    }

    /**
     * Returns the page at the given location, with its spread if any.
     */
    private
    @Nullable
    Pair<Page, Spread> internalPageForLocation(Context context, ReaderLocation location) {
        if (location != null) {
            int locationType = location.getLocationType();

            // Location types: -1 internal page position, 0 page position, 1 anchor, 2 scene, 3 element
            if (locationType == -1) {
                InternalPagePositionLocation internalPageLocation = (InternalPagePositionLocation) location;

                return getPageForInternalPagePositionLocation(context, internalPageLocation);
            }
            else if (locationType == 0) {
                // A type 0 location is first mapped to its internal equivalent through
                // mapToInternalLocation.
                InternalPagePositionLocation toUse = (InternalPagePositionLocation) mapToInternalLocation(location);

                return getPageForInternalPagePositionLocation(context, toUse);
            }
            else if (locationType == 1) {
                AnchorLocation anchorLocation = (AnchorLocation) location;
                // The anchor supplies the article index, the page index within the article and the
                // relative frame that picks the sub page.
                Anchor anchor = _anchors.get(anchorLocation.getAnchorName());
                if (anchor == null) {
                    return null;
                }

                Page page = getArticle(anchor.getArticleIndex()).getPage(context, anchor.getPageIndexInArticle());
                return getPageOrSubpageForRelativeRect(page, anchor.getRelativeFrame());
            }
            else if (locationType == 2) {
                SceneLocation sceneLocation = (SceneLocation) location;

                // The scene id is the key into both _scenes and _sceneRects.
                return getPageOrSubpageForRelativeRect(_scenes.get(sceneLocation.getSceneId()), _sceneRects.get(sceneLocation.getSceneId()));
            }
            else if (locationType == 3) {
                ElementLocation elementLocation = (ElementLocation) location;
                // This is a full document scan, and when ids repeat, the last match is used.
                LayoutElementDescription led = findLayoutElementDescriptionByID(elementLocation.getElementID());
                if (led == null) {
                    return null;
                }

                return getPageOrSubpageForRelativeRect(led.getParentPage(), led.getRelativeFrame());
            }
        }

        return null;
    }
}
