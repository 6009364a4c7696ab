/*
 * Builds an AVEDocument from the XML of a magazine-type document as a SAX handler, with boolean
 * flags marking which section is open: the infos block with its layout declarations, text styles,
 * and the articles tree of article, layouts, layout and page. startElement first hands every tag
 * to an open transition parser or layout element parser; only when neither is open does it create
 * model objects by tag name. endElement reverses this by attaching each finished layout element to
 * its page, each page to its layout, each layout to its article and each article to the document.
 * Positions come from _articleIndex, _pageIndexInArticle and the static PAGE_INDEX, all of which
 * are read while pages and elements are created.
 */
package com.ralvavan.dp.reader.parser;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageTransition;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.parser.layoutelements.LEMarkerParser;
import com.ralvavan.dp.reader.parser.layoutelements.LEParser;
import com.ralvavan.dp.reader.parser.layoutelements.LEParserFactory;
import com.ralvavan.utils.DeviceUtils;

import java.io.File;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the document XML of AVEDocumentTypeMag documents.
 */
public class AVEMagDocumentParser extends AVEDocumentParser
{
    private static String LOG_TAG = "AVEMagDocumentParser";

    /**
     * Section flags, each set by an opening tag and cleared by its closing tag; tag handling
     * further down tests them so that a "layout" or "layouts" tag means a declaration inside infos
     * but a real layout inside an article.
     */
    private boolean _parseInfos;
    private boolean _parseLayoutsInfos;
    private boolean _parseArticles;
    private boolean _parseLayouts;
    private boolean _parsePage;
    private boolean _parsePageTransition;

    /**
     * Tag name of the page child currently being delegated; it is also left set for a child with
     * no parser, so that child's whole subtree is skipped until its end tag.
     */
    private String _currentLayoutNode;
    private Article _currentArticle;
    private Layout _currentLayout;
    private Page _currentPage;

    /**
     * Page counter, reset when each article and each layout opens and raised when each page
     * closes.
     */
    private int _pageIndexInArticle;
    /**
     * Starts at -1 so that the first article opened gets index 0.
     */
    private int _articleIndex;

    /**
     * At most one of these sub-parsers is expected open at a time; while one is set, the tags and
     * text go to it instead of being dispatched here.
     */
    private LEParser<? extends LayoutElementDescription> _layoutElementParser;
    private AVEPageTransitionParser _transitionParser;

    /**
     * Display size, fetched lazily by checkScreenSize and only when uniformSizeInScreenFrame is
     * on.
     */
    private Point _screenSize;

    /**
     * Running page number across all articles and layouts; being static it is shared by every
     * instance, and the constructor resets it so numbering restarts at 0 for each document.
     */
    private static int PAGE_INDEX = 0;

    private long _beginTimeParsingLE;
    private long _totalTimeParsingAllLE = 0;

    private static final boolean DEBUG_ENABLE = false;

    public AVEMagDocumentParser(Context context, String documentPath, @Nullable Options options)
    {
        // PAGE_INDEX is reset here, not at startDocument, so reusing one parser instance for a
        // second parse would continue the numbering.
        super(context, documentPath, options);

        PAGE_INDEX = 0;

        _pageIndexInArticle = 0;
        _articleIndex = -1;

        _parseInfos = false;

        _screenSize = null;
    }

    /**
     * Fetches the display size on first use and keeps it for every later layout and page.
     */
    private void checkScreenSize()
    {
        if (_screenSize == null)
        {
            _screenSize = DeviceUtils.getDisplaySize(_context);
        }
    }

    /**
     * A transition parser takes the text before a layout element parser; text arriving while
     * neither is open is dropped.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        if (_transitionParser != null)
            _transitionParser.characters(ch, start, length);
        else if (_layoutElementParser != null)
            _layoutElementParser.characters(ch, start, length);
    }

    @Override
    public void endDocument() throws SAXException
    {
        super.endDocument();
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // The base class sees every end tag first, including those owned by sub-parsers.
        super.endElement(uri, localName, qName);

        if (_layoutElementParser != null)
        {
            _layoutElementParser.endElement(uri, localName, qName);
            // The element counts as finished only when the closing tag has the name that opened it
            // and the sub-parser itself reports done, so inner tags of other names just pass
            // through.
            if (localName.contentEquals(_currentLayoutNode) && _layoutElementParser.isDone())
            {
                LayoutElementDescription layoutElementDescription = _layoutElementParser.getLayoutElementDescription();
                if (layoutElementDescription != null)
                {
                    // With uniform sizing, every element is stretched to the whole page frame,
                    // origin 0,0 and size 1 by 1 in relative units.
                    if (_options.uniformSizeInScreenFrame)
                    {
                        layoutElementDescription.getRelativeFrame().size.width = 1;
                        layoutElementDescription.getRelativeFrame().size.height = 1;
                        layoutElementDescription.getRelativeFrame().origin.x = 0;
                        layoutElementDescription.getRelativeFrame().origin.y = 0;
                    }
                    _currentPage.add(layoutElementDescription);

                    // Records the element ID against the current article index and page counter,
                    // which still hold this page's values because the page has not closed yet.
                    registerLayoutElement(layoutElementDescription);

                    // Markers also become navigation anchors: the anchor from the marker parser is
                    // given the element ID and the page position before it is registered, and the
                    // marker is listed on the page.
                    if (_layoutElementParser instanceof LEMarkerParser)
                    {
                        LEMarkerDescription markerDescription = (LEMarkerDescription)_layoutElementParser.getLayoutElementDescription();

                        Anchor anchor = ((LEMarkerParser) _layoutElementParser).getAnchor();

                        if (anchor != null)
                        {
                            anchor.setLayoutElementID(markerDescription.getID());
                            anchor.setArticleIndex(_currentPage.getArticleIndex());
                            anchor.setPageIndexInArticle(_currentPage.getIndexInArticle());
                            registerAnchor(anchor);
                        }

                        _currentPage.addMarker(markerDescription);
                    }
                }

                // Clearing both lets the next child of the page open a new sub-parser.
                _layoutElementParser = null;
                _currentLayoutNode = null;
            }
            // Returning here means no structural tag is examined while a layout element is open,
            // so a nested tag named like page or article cannot close those.
            return;
        }

        // An element without a parser releases its tag name when it ends.
        if (_currentLayoutNode != null && localName.equals(_currentLayoutNode))
        {
            _currentLayoutNode = null;
        }

        // Only this tag and the infos-level "layouts" are compared case-sensitively; the other
        // structural tags match in any case.
        if (localName.equals("infos"))
        {
            _parseInfos = false;
        }
        else if (localName.equals("layouts") && _parseInfos)
        {
            _parseLayoutsInfos = false;
        }
        else if (localName.equalsIgnoreCase("textStyles"))
        {
            _parseTextStyles = false;
        }
        else if (localName.equalsIgnoreCase("articles"))
        {
            _parseArticles = false;
        }
        else if (localName.equalsIgnoreCase("article") && _parseArticles && _currentArticle != null)
        {
            // A summary article is kept both as the summary and in the ordinary article list.
            if (_currentArticle.isSummary())
                _aveDocument.setSummaryArticle(_currentArticle);
            _aveDocument.add(_currentArticle);
            _currentArticle = null;
        }
        else if (localName.equalsIgnoreCase("layouts") && _parseArticles)
        {
            _parseLayouts = false;
        }
        else if (localName.equalsIgnoreCase("layout") && _parseLayouts && _currentLayout != null)
        {
            // Relies on the enclosing article still being open when its layout closes.
            _currentArticle.getLayouts().add(_currentLayout);
            _currentLayout = null;
        }
        else if (localName.equalsIgnoreCase("page") && _parsePage && _currentPage != null)
        {
            // The page is appended to its layout and linked back to it; a page with an id also
            // becomes an anchor at its article index and page counter.
            _currentLayout.getPages().add(_currentPage);
            _currentPage.setParentLayout(_currentLayout);
            if (_currentPage.getId() != null)
            {
                Anchor anchor = new Anchor(_currentPage.getId());
                anchor.setArticleIndex(_currentPage.getArticleIndex());
                anchor.setPageIndexInArticle(_currentPage.getIndexInArticle());
                registerAnchor(anchor);
            }

            _currentPage = null;
            _parsePage = false;

            // Because the counter is also reset when each layout opens, it numbers pages within
            // the current layout, e.g. the third page of the second layout of an article gets 2.
            _pageIndexInArticle++;
        }
        else if (localName.equalsIgnoreCase("transition"))
        {
            // The transition result is copied onto the page at its closing tag; if there is no
            // page it is only logged and dropped.
            if (_transitionParser != null && _parsePageTransition)
            {
                _transitionParser.endElement(uri, localName, qName);
                if (_currentPage != null)
                    _currentPage.setTransition(_transitionParser.getPageTransition());
                else
                    Log.w(LOG_TAG, "Transition parsed but no page associated with it.");
                _transitionParser = null;
                _parsePageTransition = false;
            }
        }
    }

    @Override
    public int getCurrentArticleIndex()
    {
        return _articleIndex;
    }

    @Override
    public Page getCurrentPage()
    {
        return _currentPage;
    }

    @Override
    public int getCurrentPageInArticleIndex()
    {
        return _pageIndexInArticle;
    }

    /**
     * Stores the position as a Point with x holding the article index and y the page counter.
     */
    public void registerLayoutElement(LayoutElementDescription le)
    {
        _aveDocument.getLayoutElementByPage().put(le.getID(), new Point(_articleIndex, _pageIndexInArticle));
    }

    @Override
    public void startDocument() throws SAXException
    {
        super.startDocument();

        // SWIPE is the default for both navigation axes until articleNavigation or pageNavigation
        // tags override it.
        _aveDocument.setArticleNavigation(AVEDocument.NavigationModeType.SWIPE);
        _aveDocument.setPageNavigation(AVEDocument.NavigationModeType.SWIPE);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        // The base class sees every opening tag, even the ones delegated below.
        super.startElement(uri, localName, qName, attributes);

        // Once a transition is open, every nested tag such as its type child goes only to the
        // transition parser until the transition closes.
        if (_transitionParser != null && _parsePageTransition)
        {
            _transitionParser.startElement(uri, localName, qName, attributes);
            return;
        }

        if (_layoutElementParser != null)
        {
            _layoutElementParser.startElement(uri, localName, qName, attributes);
            return;
        }

        if (localName.equals("infos"))
        {
            _parseInfos = true;
        }
        else if (localName.equals("layoutMode"))
        {
            // Swiping is on when the attribute is absent or exactly "1"; any other value, e.g.
            // "0", turns it off.
            _aveDocument.setSwipeEnabled(attributes.getValue("swipeEnabled") == null || attributes.getValue("swipeEnabled").contentEquals("1"));

            // "columned" gives paging mode 0, "linear" gives 1, and "custom" gives 1 plus the
            // custom flag; other values leave the paging mode unchanged.
            if (attributes.getValue("mode") != null)
            {
                if (attributes.getValue("mode").contentEquals("columned"))
                {
                    _aveDocument.setPagingMode(0);
                }
                if (attributes.getValue("mode").contentEquals("linear"))
                {
                    _aveDocument.setPagingMode(1);
                }
                if (attributes.getValue("mode").contentEquals("custom"))
                {
                    _aveDocument.setPagingMode(1);
                    _aveDocument.setCustomPagingMode(true);
                }
            }

            // Zoom defaults to enabled when canZoom is absent.
            _aveDocument.setCanZoom(Constants.parseBoolean(attributes.getValue("canZoom"), true));
            _aveDocument.setRightToLeftMode(Constants.parseBoolean(attributes.getValue("rightToLeft")));

            String skipPreview = attributes.getValue("skipPreview");

            // Only the exact value "1" disables the glasspan preview; absent or other values leave
            // the reader settings as they are.
            if (!TextUtils.isEmpty(skipPreview) && skipPreview.equals("1"))
            {
                _aveDocument.getReaderSettings().disableGlasspanPreview(true);
            }

        }
        else if (localName.equals("navigationPersistence"))
        {
            String saveLastPageRead = attributes.getValue("saveLastPageRead");

            // Both persistence settings can only be switched off here, by the value "0"; absent or
            // other values keep the document's existing setting.
            if (saveLastPageRead != null && saveLastPageRead.equals("0"))
            {
                _aveDocument.setSaveLastPageRead(false);
            }

            String articleSessionPersistence = attributes.getValue("articleSessionPersistence");

            if (articleSessionPersistence != null && articleSessionPersistence.equals("0"))
            {
                _aveDocument.setSaveArticleSession(false);
            }
        }
        else if (localName.equals("articleNavigation"))
        {
            // A parsed value of -1 leaves the SWIPE default set in startDocument.
            int navModeType = Constants.parseInt(attributes.getValue("mode"));

            if (navModeType != -1)
            {
                _aveDocument.setArticleNavigation(AVEDocument.NavigationModeType.getTransitionType(navModeType));
            }
        }
        else if (localName.equals("pageNavigation"))
        {
            int navModeType = Constants.parseInt(attributes.getValue("mode"));

            if (navModeType != -1)
            {
                _aveDocument.setPageNavigation(AVEDocument.NavigationModeType.getTransitionType(navModeType));
            }
        }
        else if (localName.equals("layouts") && _parseInfos)
        {
            _parseLayoutsInfos = true;
        }
        else if (localName.equals("layout") && _parseLayoutsInfos)
        {
            // Declared layout sizes clamp negative values to 0, then a zero height is guessed from
            // a known width, e.g. width 768 with no height gives 768 by 1024; an unlisted width
            // keeps height 0.
            String layoutID = attributes.getValue("id");
            Constants.Size size = new Constants.Size(Constants.parseFloat(attributes.getValue("width")), Constants.parseFloat(attributes.getValue("height")));
            if (size.height < 0)
            {
                size.height = 0;
            }
            if (size.width < 0)
            {
                size.width = 0;
            }
            if (size.height == 0)
            {
                // .. try to guess it
                if (size.width == 1024)
                    size.height = 768;
                else if (size.width == 480)
                    size.height = 320;
                else if (size.width == 960)
                    size.height = 640;
                else if (size.width == 768)
                    size.height = 1024;
                else if (size.width == 640)
                    size.height = 960;
                else if (size.width == 320)
                    size.height = 480;
            }

            // Uniform sizing replaces the declared size with the display size after the guess, so
            // the guess only matters when the option is off.
            if (_options.uniformSizeInScreenFrame)
            {
                checkScreenSize();
                size.width = _screenSize.x;
                size.height = _screenSize.y;
            }

            int orientation = -1;
            if (attributes.getValue("orientation") != null)
            {
                orientation = Constants.parseInt(attributes.getValue("orientation"));
            }
            // No orientation given: derive it from the size
            if (orientation == -1)
            {
                // With the size derived above, e.g. 1024 by 768 gives horizontal, 768 by 1024
                // vertical, and an equal width and height undefined.
                if (size.width > size.height)
                {
                    orientation = LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL;
                }
                else if (size.width < size.height)
                {
                    orientation = LayoutDescription.LAYOUT_ORIENTATION_VERTICAL;
                }
                else
                {
                    // square layout ... we assume undefined orientation ...
                    orientation = LayoutDescription.LAYOUT_ORIENTATION_UNDEFINED;
                }
            }
            LayoutDescription layoutDesc = new LayoutDescription(layoutID, size);
            layoutDesc.setOrientation(orientation);
            _aveDocument.addLayoutDesc(layoutDesc);
        }
        else if (localName.equalsIgnoreCase("textStyles"))
        {
            _parseTextStyles = true;
        }
        else if (localName.equalsIgnoreCase("style") && _parseTextStyles)
        {
            // Each style entry is read only while the textStyles section is open.
            retrieveTextStyle(attributes);
        }
        else if (localName.equalsIgnoreCase("articles"))
        {
            _parseArticles = true;
        }
        else if (localName.equalsIgnoreCase("article") && _parseArticles)
        {
            _currentArticle = new Article();
            _currentArticle.setId(attributes.getValue("id"));
            _currentArticle.setTitle(attributes.getValue("title"));
            // _articleIndex is raised here, so the first article gets 0, and the page counter
            // restarts for the new article.
            _currentArticle.setSummary(Constants.parseBoolean(attributes.getValue("summary")));

            _articleIndex++;
            _pageIndexInArticle = 0;
        }
        else if (localName.equalsIgnoreCase("layouts") && _parseArticles && _currentArticle != null)
        {
            _parseLayouts = true;
        }
        else if (localName.equalsIgnoreCase("layout") && _parseLayouts)
        {
            // Layout not declared in infos: build its description from its own attributes
            LayoutDescription layoutDesc = _aveDocument.getLayoutDesc(attributes.getValue("id"));
            // A declaration made in infos takes priority; otherwise one is built here only when
            // the layout has both an id and a width, and it is also added to the document so later
            // pages can use it.
            if (layoutDesc == null && attributes.getValue("id") != null && attributes.getValue("width") != null)
            {
                String layoutID = attributes.getValue("id");
                Constants.Size size = new Constants.Size(Constants.parseFloat(attributes.getValue("width")), Constants.parseFloat(attributes.getValue("height")));
                if (size.height < 0)
                {
                    size.height = 0;
                }
                if (size.width < 0)
                {
                    size.width = 0;
                }
                // This guess covers only widths 1024, 480 and 960, fewer than the infos
                // declarations, so e.g. width 768 with no height keeps height 0 here.
                if (size.height == 0)
                {
                    // .. try to guess it
                    if (size.width == 1024)
                        size.height = 768;
                    else if (size.width == 480)
                        size.height = 320;
                    else if (size.width == 960)
                        size.height = 640;
                }

                if (_options.uniformSizeInScreenFrame)
                {
                    checkScreenSize();
                    size.width = _screenSize.x;
                    size.height = _screenSize.y;
                }

                int orientation = -1;
                if (attributes.getValue("orientation") != null)
                {
                    orientation = Constants.parseInt(attributes.getValue("orientation"));
                }
                // No orientation given: derive it from the size
                if (orientation == -1)
                {
                    if (size.width > size.height)
                    {
                        orientation = LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL;
                    }
                    else if (size.width < size.height)
                    {
                        orientation = LayoutDescription.LAYOUT_ORIENTATION_VERTICAL;
                    }
                    else
                    {
                        // square layout ... we assume undefined orientation ...
                        orientation = LayoutDescription.LAYOUT_ORIENTATION_UNDEFINED;
                    }
                }
                layoutDesc = new LayoutDescription(layoutID, size);
                layoutDesc.setOrientation(orientation);
                _aveDocument.addLayoutDesc(layoutDesc);
            }
            else if (layoutDesc == null)
            {
                // Without an id or width the layout gets a "default" description that is not added
                // to the document.
                layoutDesc = new LayoutDescription("default");
            }

            _currentLayout = new Layout();
            _currentLayout.setLayoutDescription(layoutDesc);

            // Restarting the counter per layout means page indexes in an article start at 0 again
            // in each of its layouts.
            _pageIndexInArticle = 0;
        }
        else if (localName.equalsIgnoreCase("page") && _parseLayouts && _currentLayout != null)
        {
            _currentPage = new Page();
            _currentPage.setReaderSettings(_aveDocument.getReaderSettings());

            // The document's layout descriptions are set before the size so that getBestLayout
            // below has them; a missing width or height falls back to that best layout's size.
            _currentPage.setLayoutDescriptions(_aveDocument.getLayoutDesc());

            if (_currentArticle != null)
                _currentPage.setParentArticleID(_currentArticle.getID());

            _currentPage.setIndex(attributes.getValue("index"));
            _currentPage.setId(attributes.getValue("id"));
            _currentPage.setPageContentMode(Constants.parseInt(attributes.getValue("pageContentMode"), -1));
            _currentPage.setSize(new Constants.Size(Constants.parseFloat(attributes.getValue("width"), (float) _currentPage.getBestLayout(_context).getSize().width),
                                                    Constants.parseFloat(attributes.getValue("height"), (float) _currentPage.getBestLayout(_context).getSize().height)));

            // Uniform sizing overrides both page dimensions with the display size, whatever the
            // attributes said.
            if (_options.uniformSizeInScreenFrame)
            {
                checkScreenSize();
                _currentPage.getSize().width = _screenSize.x;
                _currentPage.getSize().height = _screenSize.y;
            }

            _currentPage.setAlignmentPosition(Constants.parseInt(attributes.getValue("alignmentPosition"), -1));

            // The preview path is resolved against the document path, while the thumbnail is
            // stored exactly as given.
            _currentPage.setPreviewFilePath(attributes.getValue("preview") == null ? null : _documentPath + File.separator + attributes.getValue("preview"));
            _currentPage.setThumbnailFilePath(attributes.getValue("thumbnail"));

            String ressourceName = attributes.getValue("ressource");
            _currentPage.setResourceName(ressourceName);

            final String folderName = ReaderEngineConstants.ZAVE_PART_FOLDER + File.separator;
            String ressourceFolderName = "";

            // The name is prefixed with the part folder unless it already starts with it, e.g.
            // "p1" gives documentPath/ZAVE_PART_FOLDER/p1/; an empty or null name yields the
            // document path followed by two separators.
            if (!TextUtils.isEmpty(ressourceName))
            {
                ressourceFolderName = ressourceName.startsWith(folderName) ? ressourceName : folderName + ressourceName;
            }

            final String ressourcesPath = _documentPath + File.separator + ressourceFolderName + File.separator;
            _currentPage.setResourcesPath(ressourcesPath);
            // The part is registered under the raw attribute value, which may be null.
            _aveDocument.addPart(ressourceName, _currentPage);

            final String statsInfo = attributes.getValue("statsInfo");
            // statsInfo wins over stat when both are present.
            String statsTag = statsInfo == null ? attributes.getValue("stat") : statsInfo;
            _currentPage.setStatTag(statsTag);

            _currentPage.setArticleIndex(_articleIndex);
            _currentPage.setIndexInArticle(_pageIndexInArticle);

            _currentPage.setLocation(new PagePositionLocation(_options._currentReaderId, _articleIndex, _pageIndexInArticle, 0));

            // PAGE_INDEX is read before it is raised, so the first page of the document gets "0".
            _currentPage.setPageIndex(String.valueOf(PAGE_INDEX));
            PAGE_INDEX++;

            // Every page starts with the default magazine transition, which a transition child
            // replaces when that child closes.
            _currentPage.setTransition(PageTransition.getDefault(Constants.AVEDocumentType.AVEDocumentTypeMag));

            // Setting this flag is what lets transition and layout element tags be handled for
            // this page.
            _parsePage = true;
        }
        else if (localName.equalsIgnoreCase("transition") && _parseArticles && _parseLayouts && _parsePage && _currentPage != null)
        {
            _parsePageTransition = true;
            _transitionParser = new AVEPageTransitionParser();
            _transitionParser.startElement(uri, localName, qName, attributes);
        }
        else if (_parseArticles && _parseLayouts && _parsePage && _currentPage != null)
        {
            if (_currentLayoutNode == null)
            {
                _currentLayoutNode = localName;
                _layoutElementParser = LEParserFactory.getLayoutElementParser(_aveDocument, localName);
                if(_layoutElementParser != null)
                {
                    _layoutElementParser.setParentParser(this);
                }
            }

            // With no parser for the tag, the whole subtree is skipped, because _currentLayoutNode
            // stays set and blocks new parsers until its end tag releases it.
            if (_layoutElementParser == null)
            {
                return;
            }

            // The opening tag is forwarded too, so a new parser sees its own root element.
            _layoutElementParser.startElement(uri, localName, qName, attributes);
        }
    }
}
