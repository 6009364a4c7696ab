/*
 * Reads a GUI description XML file in one SAX pass and writes what it finds into the AVEDocument:
 * menu bars and their items, spread and stack browse bars on the current layout, reflow,
 * link-highlight and search settings, a side toolbar and a bookmark button. startElement and
 * endElement dispatch on each element's local name. A set of current-object fields and boolean
 * flags records which enclosing element is open, so nested elements attach to the right parent.
 * Action subtrees and side-toolbar content are handed to child parsers, which receive every event
 * until they finish; endElement then collects their result. Call parseDocument() after
 * construction; it opens the file from assets or through InputStreamFactory and runs the pass.
 */
package com.ralvavan.dp.reader.parser;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.HighlightStyle;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.LinkHighlighter;
import com.ralvavan.dp.reader.model.ReflowSettings;
import com.ralvavan.dp.reader.model.SearchSettings;
import com.ralvavan.dp.reader.model.gui.BookmarkDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.gui.QuickActionButtonDescription;
import com.ralvavan.dp.reader.model.gui.SideToolbarDescription;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.dp.reader.model.gui.SpreadScreenViewDescription;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.dp.reader.parser.layoutelements.LEParser;
import com.ralvavan.dp.reader.parser.layoutelements.LEParserFactory;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Acts as the root of a parser chain: it handles GUI elements itself and gives child parsers this
 * object as their parent.
 */
public class AVEGuiParser extends DefaultHandler implements ParserChainElement
{

    private static final String LOG_TAG = "AVEGuiParser";
    /**
     * Bar position codes stored on bar descriptions. Before any toolbar element,
     * _currentMenuPosition stays DEFAULT, which places a spread bar at TOP and a stack or menu bar
     * at BOTTOM.
     */
    final private int BAR_POSITION_TOP = 0;
    final private int BAR_POSITION_BOTTOM = 1;
    final private int BAR_POSITION_DEFAULT = 2;
    private Context _context;
    private AVEDocument _aveDocument;
    private LayoutDescription _currentLayout;
    /**
     * Visibility and enable flags of the enclosing top or bottom toolbar, copied onto each bar
     * created inside it; the end of each toolbar resets them to not-always-visible and enabled.
     */
    private boolean _currentMenuIsAlwaysVisible = false;
    /**
     * Starts false, so for non-magazine documents a bar created before any toolbar element is
     * disabled.
     */
    private boolean _currentMenuIsEnable = false;
    /**
     * Records which toolbar element was opened last; it is not reset at the toolbar's end, so it
     * carries over to later bars.
     */
    private int _currentMenuPosition = BAR_POSITION_DEFAULT;
    /**
     * Menu bar that item elements are added to; set by menuBar or spreadScreenMenuBar and cleared
     * only when a menuBar closes.
     */
    private MenuBarDescription _currentMenuBarDesc = null;
    /**
     * While set, a spreadScreenView element attaches to this spread bar rather than to an item.
     */
    private SpreadBarDescription _currentSpreadView = null;
    private SpreadScreenViewDescription _currentSpreadScreenView = null;
    /**
     * Item that receives nested action results; null outside an item, so action, actions and
     * spreadScreenView elements there fall through to later branches.
     */
    private MenuBarItemDescription _currentItem = null;
    private boolean _isAssetsFile = false;
    private String _guiFilePath;
    /**
     * While set, the action or actions parser receives the events of its subtree until its own
     * closing tag.
     */
    private AVEActionParser _actionParser;
    private AVEActionsParser _actionsParser;
    /**
     * Single instance shared with the document from the constructor on, so settings elements
     * update the object the document already holds.
     */
    private ReflowSettings _reflowSettings;
    /**
     * Open linkHighlighter and searcher blocks; non-null only between their start and end tags,
     * and they gate the style, highlight and underline branches.
     */
    private LinkHighlighter _linkHighlighter = null;
    private SearchSettings _searchSettings = null;
    /**
     * Last style built; one highlight element's style object is given to both the link highlighter
     * and the search settings when both blocks are open.
     */
    private HighlightStyle _highlightStyle = null;

    private SideToolbarDescription _sideToolbar = null;
    /**
     * Child parser for one side-toolbar content element; while non-null it gets every event ahead
     * of all other handling, until isDone() is true at an end tag.
     */
    private LEParser<? extends LayoutElementDescription> _layoutElementParser = null;

    /**
     * Nesting flags for toolbars, sideToolbar and content; content children are sent to
     * LEParserFactory only while _parsingToolbarContents is set.
     */
    private boolean _parsingToolbars = false;
    private boolean _parsingSideToolbar = false;
    private boolean _parsingToolbarContents = false;

    private BookmarkDescription _bookmarkDescription = null;
    private QuickActionButtonDescription _quickActionButtonDescription = null;
    /**
     * Nesting flags for bookmarkNote, bookmark and quickActionButton, which are recognised only in
     * that order.
     */
    private boolean _parsingBookmarkNote = false;
    private boolean _parsingBookmark = false;

    /**
     * Registers the fresh ReflowSettings on the document before any parse, so the document holds
     * it even if parsing fails or sets nothing.
     */
    public AVEGuiParser(Context context, AVEDocument aveDocument, String guiFilePath, boolean isAssetFile)
    {
        _context = context;
        _isAssetsFile = isAssetFile;
        _aveDocument = aveDocument;
        _guiFilePath = guiFilePath;
        _reflowSettings = new ReflowSettings();
        _aveDocument.setReflowSettings(_reflowSettings);
    }

    private String computeAbsPath(String filePath)
    {
        if (filePath != null && !filePath.startsWith("file:///android_asset"))
        {
            return _aveDocument.getDocumentPath() + File.separator + filePath;
        }
        return filePath;
    }

    /**
     * Runs one SAX pass with this object as handler. Any exception ends the pass and is only
     * logged, including runtime ones thrown while the handlers parse attributes. Whatever was
     * already written to the document stays in place.
     */
    private void parseDocument(InputStream inputStream)
    {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // The handlers match element names on localName, which only a namespace-aware parser
        // fills in.
        spf.setNamespaceAware(true);
        SAXParser sp;

        try
        {
            sp = spf.newSAXParser();

            // A stream that could not be opened arrives as null, and the pass is then skipped.
            if (inputStream != null)
            {
                sp.parse(inputStream, this);
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Parse error :" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Forwards text to the active child parser. The layout-element parser is checked first, then
     * the single action parser, then the actions parser; text anywhere else is dropped.
     */
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        super.characters(ch, start, length);
        if (_layoutElementParser != null)
        {
            _layoutElementParser.characters(ch, start, length);
        }
        else if (_actionParser != null)
        {
            _actionParser.characters(ch, start, length);
        }
        else if (_actionsParser != null)
        {
            _actionsParser.characters(ch, start, length);
        }
    }

    /**
     * Mirrors the routing in startElement. Child parsers get the event first, and a child is
     * collected and dropped when its own closing tag arrives. Otherwise the closing tag ends the
     * matching open block, either by clearing its current object or flag or by handing the
     * finished block's result to the document.
     */
    public void endElement(String uri, String localName, String name) throws SAXException
    {
        super.endElement(uri, localName, name);

        if(_layoutElementParser != null)
        {
            _layoutElementParser.endElement(uri, localName, name);

            // The description is appended to the side toolbar only when the element parser reports
            // completion, so nested closing tags inside one content element do not end it early.
            if(_layoutElementParser.isDone())
            {
                _sideToolbar._layoutElements.add(_layoutElementParser.getLayoutElementDescription());

                _layoutElementParser = null;
            }
        }

        else if (localName.equals("actions") && _actionsParser != null)
        {
            // The actions parser must see its own closing tag before getAveActions() is read; the
            // results go to the enclosing item.
            _actionsParser.endElement(uri, localName, name);
            _currentItem.addAveActions(_actionsParser.getAveActions());
            _actionsParser = null;
        }
        else if (_actionsParser != null)
        {
            // Any other closing tag inside the actions block belongs to the actions parser,
            // including nested action tags. That is why this check comes before the single-action
            // branch.
            _actionsParser.endElement(uri, localName, name);
        }
        else if (localName.equals("action") && _actionParser != null)
        {
            // The single action parser sees the closing tag first; its action is then added to the
            // current item and the parser is dropped.
            _actionParser.endElement(uri, localName, name);
            _currentItem.addAveAction(_actionParser.getAction());
            _actionParser = null;
        }
        else if (_actionParser != null)
        {
            _actionParser.endElement(uri, localName, name);
        }
        else if (localName.equals("topToolbar") || localName.equals("bottomToolbar"))
        {
            // Restores the defaults that startDocument sets for magazines, so bars after this
            // toolbar are enabled and not always visible; the toolbar position is kept.
            _currentMenuIsAlwaysVisible = false;
            _currentMenuIsEnable = true;
        }
        else if (localName.equals("spreadView"))
        {
            _currentSpreadView = null;
        }
        else if (localName.equals("spreadScreenView"))
        {
            _currentSpreadScreenView = null;
        }
        else if (localName.equals("menuBar"))
        {
            _currentMenuBarDesc = null;
        }
        else if (localName.equals("item"))
        {
            _currentItem = null;
        }
        else if(localName.equals("pdfReader") || localName.equals("reflowReader"))
        {
            // The reflow settings object, already shared with the document, is also handed to the
            // reader settings when either reader block closes.
            _aveDocument.getReaderSettings().setReflowSettings(_reflowSettings);

        }
        else if (localName.equals("linkHighlighter"))
        {
            // Publishes the highlighter built by the style, highlight and underline elements, then
            // clears it so later style elements are ignored.
            _aveDocument.getReaderSettings().setLinkHighlighter(_linkHighlighter);
            _linkHighlighter = null;
        }
        else if(localName.equals("searcher"))
        {
            _aveDocument.getReaderSettings().setSearchSettings(_searchSettings);
            _searchSettings = null;
        }
        else if(_parsingToolbars && localName.equals("toolbars"))
        {
            _parsingToolbars = false;
        }

        else if (_parsingSideToolbar && localName.equals("sideToolbar"))
        {
            _parsingSideToolbar = false;
            // The side toolbar and its content descriptions reach the document only at this
            // closing tag.
            _aveDocument.setSideToolbarDescription(_sideToolbar);
        }

        else if (_parsingBookmark && localName.equals("bookmark"))
        {
            // Attaches the quick action button, or null when the bookmark had none, and clears it
            // for the next bookmark.
            _bookmarkDescription.setActionButtonDescription(_quickActionButtonDescription);
            _quickActionButtonDescription = null;
            _parsingBookmark = false;
        }

        else if (_parsingBookmarkNote && localName.equals("bookmarkNote"))
        {
            // Stores the description from the last bookmark element on the document.
            _aveDocument.setBookmarkDescription(_bookmarkDescription);
        }

        else if (_parsingToolbarContents && localName.equals("content"))
        {
            _parsingToolbarContents = false;
        }
    }

    /**
     * Root of the chain: child parsers are given this object as their parent, and it has no parent
     * itself.
     */
    @Override
    public ParserChainElement getParentParser()
    {
        return null;
    }

    @Override
    public ParserChainElement getRootParser()
    {
        return this;
    }

    /**
     * Public entry point. It opens the GUI file from the app assets when built with isAssetFile,
     * otherwise through InputStreamFactory, then parses it and closes the stream. If the asset
     * cannot be opened, only a stack trace reports it, and the document keeps its defaults.
     */
    public void parseDocument()
    {
        InputStream guiFileStream = null;

        if (_isAssetsFile)
        {
            try
            {
                guiFileStream = _context.getAssets().open(_guiFilePath);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            guiFileStream = InputStreamFactory.getInstance().createInputStream(_guiFilePath);
        }

        parseDocument(guiFileStream);

        if (guiFileStream != null)
        {
            try
            {
                guiFileStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * For magazine documents, enables bars and makes them not always visible before any toolbar
     * element is read. Other document types keep the field defaults, in which enable is false.
     */
    @Override
    public void startDocument() throws SAXException
    {
        if (_aveDocument.getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypeMag)
        {
                _currentMenuIsAlwaysVisible = false;
                _currentMenuIsEnable = true;
        }
        super.startDocument();
    }

    /**
     * Dispatches on localName in a fixed order. An active layout-element parser takes everything,
     * then an active action or actions parser, then the named GUI branches, then bookmark elements
     * outside toolbar content, and finally toolbar content children, which go to LEParserFactory.
     * Because the named branches are tested first, an element inside toolbar content whose name
     * matches one of them, such as layout, style or menuButton, is handled there and not by the
     * factory.
     */
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
    {
        super.startElement(uri, localName, name, attributes);

        if (_layoutElementParser == null)
        {
            if (_actionParser != null)
            {
                _actionParser.startElement(uri, localName, name, attributes);
            }
            else if (_actionsParser != null)
            {
                _actionsParser.startElement(uri, localName, name, attributes);
            }
            else if (localName.equals("topToolbar") || localName.equals("bottomToolbar"))
            {
                if (localName.equals("topToolbar"))
                {
                    _currentMenuPosition = BAR_POSITION_TOP;
                }
                else
                {
                    _currentMenuPosition = BAR_POSITION_BOTTOM;
                }
                // Always visible only when visible is exactly 1. Enabled unless enable is exactly
                // 0, or in every case when ReaderEngineConstants.DEBUG_FORCE_MENUBAR is set.
                _currentMenuIsAlwaysVisible = attributes.getValue("visible") != null
                    && attributes.getValue("visible").equals("1");

                _currentMenuIsEnable = (attributes.getValue("enable") == null) || !attributes.getValue("enable").equals("0") || ReaderEngineConstants.DEBUG_FORCE_MENUBAR;
            }
            else if (localName.equals("layout"))
            {
                // Selects the layout that following spreadView and stackView bars attach to. A
                // layout without an id keeps the previous choice, and the choice is never reset at
                // the layout's end.
                String layoutId = attributes.getValue("id");

                if (layoutId != null)
                {
                    _currentLayout = _aveDocument.getLayoutDesc(layoutId);
                }

            }
            else if (localName.equals("spreadView"))
            {
                // Without a selected layout, takes the one under the first key of the document's
                // layout table, and builds a default layout if that gives null. An empty table
                // makes nextElement throw NoSuchElementException, which ends the whole parse.
                if (_currentLayout == null)
                {
                    Enumeration<String> layoutforEnum = _aveDocument.getLayoutDesc().keys();
                    _currentLayout = _aveDocument.getLayoutDesc().get(layoutforEnum.nextElement());
                    if (_currentLayout == null)
                    {
                        _currentLayout = _aveDocument.createDefaultLayout().getLayoutDescription();
                    }
                }

                _currentSpreadView = new SpreadBarDescription();

                if (attributes.getValue("color") != null)
                {
                    // Colour strings go through Constants.RGBAtoARGB before Color.parseColor,
                    // which throws IllegalArgumentException on input it cannot read.
                    _currentSpreadView.setColor(Color.parseColor(Constants.RGBAtoARGB(attributes.getValue("color"))));
                }
                if (attributes.getValue("height") != null)
                {
                    // Integer.parseInt throws NumberFormatException on a non-number, which ends
                    // the parse; this holds for every numeric attribute read with it here.
                    _currentSpreadView.setHeight(Integer.parseInt(attributes.getValue("height")));
                }
                if (attributes.getValue("translucent") != null)
                {
                    _currentSpreadView.setTranslucent(attributes.getValue("translucent").equals("1"));
                }
                if (attributes.getValue("usePopup") != null)
                {
                    _currentSpreadView.setUsePopup(attributes.getValue("usePopup").equals("1"));
                }
                if (attributes.getValue("paintMode") != null)
                {
                    _currentSpreadView.setPaintMode(Integer.parseInt(attributes.getValue("paintMode")));
                }
                if (attributes.getValue("popUpSize") != null)
                {
                    _currentSpreadView.setPopUpSize(Integer.parseInt(attributes.getValue("popUpSize")));
                }
                if (attributes.getValue("showArrows") != null)
                {
                    _currentSpreadView.setUseArrows(attributes.getValue("showArrows").equals("1"));
                }

                _currentSpreadView.setAlwaysVisible(_currentMenuIsAlwaysVisible);
                _currentSpreadView.setEnable(_currentMenuIsEnable);
                // The spread bar goes TOP unless the enclosing toolbar was topToolbar, in which
                // case it goes BOTTOM. The DEFAULT value before any toolbar also gives TOP.
                if (_currentMenuPosition != BAR_POSITION_TOP)
                {
                    _currentSpreadView.setPosition(BAR_POSITION_TOP);
                }
                else
                {
                    _currentSpreadView.setPosition(BAR_POSITION_BOTTOM);
                }
                _currentLayout.setBrowseBar(_currentSpreadView);
            }
            else if (localName.equals("stackView"))
            {
                if (_currentLayout == null)
                {
                    Enumeration<String> layoutforEnum = _aveDocument.getLayoutDesc().keys();
                    _currentLayout = _aveDocument.getLayoutDesc().get(layoutforEnum.nextElement());
                    if (_currentLayout == null)
                    {
                        _currentLayout = _aveDocument.createDefaultLayout().getLayoutDescription();
                    }
                }

                StackBarDescription stackBarDesc = new StackBarDescription();

                if (attributes.getValue("articleWidth") != null)
                {
                    stackBarDesc.setArticleWidth(Integer.parseInt(attributes.getValue("articleWidth")));
                }
                if (attributes.getValue("articleHeight") != null)
                {
                    stackBarDesc.setArticleHeight(Integer.parseInt(attributes.getValue("articleHeight")));
                }
                if (attributes.getValue("pageGap") != null)
                {
                    stackBarDesc.setPageGap(Integer.parseInt(attributes.getValue("pageGap")));
                }
                if (attributes.getValue("articleGap") != null)
                {
                    stackBarDesc.setArticleGap(Integer.parseInt(attributes.getValue("articleGap")));
                }
                if (attributes.getValue("scrollDeceleration") != null)
                {
                    stackBarDesc.setScrollDeceleration(Integer.parseInt(attributes.getValue("scrollDeceleration")));
                }

                stackBarDesc.setAlwaysVisible(_currentMenuIsAlwaysVisible);
                stackBarDesc.setEnable(_currentMenuIsEnable);

                // An explicit barPosition number is stored as is. Otherwise bottomToolbar gives
                // TOP, and topToolbar or no toolbar gives BOTTOM, so the DEFAULT case here differs
                // from spreadView.
                if (attributes.getValue("barPosition") != null)
                {
                    stackBarDesc.setPosition(Integer.parseInt(attributes.getValue("barPosition")));

                }
                else
                {
                    if (_currentMenuPosition == BAR_POSITION_BOTTOM)
                    {
                        stackBarDesc.setPosition(BAR_POSITION_TOP);
                    }
                    else
                    {
                        stackBarDesc.setPosition(BAR_POSITION_BOTTOM);
                    }

                }
                _currentLayout.setBrowseBar(stackBarDesc);
            }
            else if (localName.equals("menuBar"))
            {
                // A new top-level menu bar replaces the document's menu bar and becomes the target
                // of the item elements that follow.
                _currentMenuBarDesc = new MenuBarDescription();

                if (attributes.getValue("barType") != null)
                {
                    _currentMenuBarDesc.setBarType(Integer.parseInt(attributes.getValue("barType")));
                }
                if (attributes.getValue("height") != null)
                {
                    _currentMenuBarDesc.setHeight(Integer.parseInt(attributes.getValue("height")));
                }
                if (attributes.getValue("color") != null)
                {
                    _currentMenuBarDesc.setColor(Color.parseColor(Constants.RGBAtoARGB(attributes.getValue("color"))));
                }
                String backgroundImageFilePath = computeAbsPath(attributes.getValue("backgroundImage"));

                if (backgroundImageFilePath != null)
                {
                    _currentMenuBarDesc.setBackgroundImageFilePath(backgroundImageFilePath);
                }
                if (attributes.getValue("translucent") != null)
                {
                    _currentMenuBarDesc.setTranslucent(attributes.getValue("translucent").equals("1"));
                }
                else
                {
                    // Unlike spreadScreenMenuBar, a missing translucent attribute is written as
                    // false here.
                    _currentMenuBarDesc.setTranslucent(false);
                }

                // A visible attribute overrides the toolbar flag and is written back to it, so
                // later bars in the same toolbar inherit the value until the toolbar's end resets
                // it.
                if (attributes.getValue("visible") != null)
                {
                    _currentMenuIsAlwaysVisible = Constants.parseBoolean(attributes.getValue("visible"), false);
                    _currentMenuBarDesc.setAlwaysVisible(_currentMenuIsAlwaysVisible);
                }
                else
                {
                    _currentMenuBarDesc.setAlwaysVisible(_currentMenuIsAlwaysVisible);
                }

                _currentMenuBarDesc.setEnable(_currentMenuIsEnable);

                // Same rule as stackView without barPosition: bottomToolbar gives TOP, and
                // anything else gives BOTTOM.
                if (_currentMenuPosition == BAR_POSITION_BOTTOM)
                {
                    _currentMenuBarDesc.setPosition(BAR_POSITION_TOP);
                }
                else
                {
                    _currentMenuBarDesc.setPosition(BAR_POSITION_BOTTOM);
                }

                _aveDocument.setMenuBar(_currentMenuBarDesc);
            }
            else if (localName.equals("spreadScreenView") && _currentSpreadView != null)
            {
                // This branch is tested before the item variant, so inside an open spreadView the
                // screen view belongs to the spread bar even if an item is also open. Its presence
                // alone marks the bar as able to use full screen.
                _currentSpreadView.setCanUseFullScreen(true);
                // Get spreadScreenView element
                _currentSpreadScreenView = new SpreadScreenViewDescription();

                String backgroundImageAbsFilePath = computeAbsPath(attributes.getValue("backgroundImage"));

                if (backgroundImageAbsFilePath != null)
                {
                    _currentSpreadScreenView.setBackgroundImage(_context.getResources(), backgroundImageAbsFilePath);
                }
                if (attributes.getValue("itemShadow") != null)
                {
                    _currentSpreadScreenView.setItemShadow(attributes.getValue("itemShadow").equals("1"));
                }
                if (attributes.getValue("itemStrokeColor") != null)
                {
                    _currentSpreadScreenView.setItemStrokeColor(Color.parseColor(Constants.RGBAtoARGB(attributes.getValue("itemStrokeColor"))));
                }

                _currentSpreadView.setSpreadScreenViewDescription(_currentSpreadScreenView);
            }
            else if (localName.equals("spreadScreenMenuBar") && _currentSpreadScreenView != null)
            {
                // Replaces the current menu bar, so following item elements go into this one. No
                // end handler clears it, so it stays the target until a menuBar closes or another
                // bar opens. Its position is always BOTTOM.
                _currentMenuBarDesc = new MenuBarDescription();
                if (attributes.getValue("barType") != null)
                {
                    _currentMenuBarDesc.setBarType(Integer.parseInt(attributes.getValue("barType")));
                }
                if (attributes.getValue("height") != null)
                {
                    _currentMenuBarDesc.setHeight(Integer.parseInt(attributes.getValue("height")));
                }
                if (attributes.getValue("color") != null)
                {
                    _currentMenuBarDesc.setColor(Color.parseColor(Constants.RGBAtoARGB(attributes.getValue("color"))));
                }
                String backgroundImageFilePath = computeAbsPath(attributes.getValue("backgroundImage"));
                if (backgroundImageFilePath != null)
                {
                    _currentMenuBarDesc.setBackgroundImageFilePath(backgroundImageFilePath);
                }

                if (attributes.getValue("translucent") != null)
                {
                    _currentMenuBarDesc.setTranslucent(attributes.getValue("translucent").equals("1"));
                }

                _currentMenuBarDesc.setAlwaysVisible(_currentMenuIsAlwaysVisible);

                _currentMenuBarDesc.setEnable(_currentMenuIsEnable);

                _currentMenuBarDesc.setPosition(BAR_POSITION_BOTTOM);

                _currentSpreadScreenView.setMenuBar(_currentMenuBarDesc);
            }
            else if (localName.equals("item") && _currentMenuBarDesc != null)
            {

                // Items are built only while a menu bar is current.
                _currentItem = new MenuBarItemDescription();

                if (attributes.getValue("type") != null)
                {
                    int itemType = Integer.parseInt(attributes.getValue("type"));

                    // A type of 25 is stored as 13, and any other parsed type is kept. Without a
                    // type attribute the item keeps its default type.
                    if (itemType != 25)
                    {
                        _currentItem.setType(itemType);
                    }
                    else
                    {
                        _currentItem.setType(13);
                    }
                }

                String imageFilePath = computeAbsPath(attributes.getValue("imageName"));
                if (imageFilePath != null)
                {
                    _currentItem.setImageFilePath(imageFilePath);
                }

                imageFilePath = computeAbsPath(attributes.getValue("selectedImage"));

                if (imageFilePath != null)
                {
                    _currentItem.setSelectImageFilePath(imageFilePath);
                }
                if (attributes.getValue("title") != null)
                {
                    _currentItem.setTitle(attributes.getValue("title"));
                }
                if (attributes.getValue("textColor") != null)
                {
                    _currentItem.setTextColor(Color.parseColor(Constants.RGBAtoARGB(attributes.getValue("textColor"))));
                }

                String backgroundName = computeAbsPath(attributes.getValue("backgroundName"));

                if (backgroundName != null)
                {
                    _currentItem.setBackgroundFilePath(backgroundName);
                }

                // At most one item of each type is added to a bar. A duplicate still becomes the
                // current item, so its nested actions and screen view go to an object that is not
                // in the bar's list.
                if (!_currentMenuBarDesc.hasItemType(_currentItem.getType()))
                {
                    _currentMenuBarDesc.addItem(_currentItem);
                }
            }
            else if (localName.equals("action") && _currentItem != null)
            {
                // The action parser is created on the opening tag and given that tag too, so it
                // sees its whole subtree; later tags reach it through the forwarding at the top of
                // startElement.
                if (_actionParser == null)
                {
                    _actionParser = new AVEActionParser(_aveDocument);
                    _actionParser.setParentParser(this);
                    _actionParser.startElement(uri, localName, name, attributes);
                }
            }
            else if (localName.equals("actions") && _currentItem != null)
            {
                if (_actionsParser == null)
                {
                    // Same pattern for an actions block; this parser receives its parent through
                    // the constructor instead of setParentParser.
                    _actionsParser = new AVEActionsParser(_aveDocument, this);
                    _actionsParser.startElement(uri, localName, name, attributes);
                }
            }
            else if (localName.equals("spreadScreenView") && _currentItem != null)
            {
                if (_currentItem != null)
                {
                    // Reached only when no spreadView is open; here the screen view is attached to
                    // the item.
                    _currentSpreadScreenView = new SpreadScreenViewDescription();

                    String backgroundImageAbsFilePath = computeAbsPath(attributes.getValue("backgroundImage"));

                    if (backgroundImageAbsFilePath != null)
                    {
                        _currentSpreadScreenView.setBackgroundImage(_context.getResources(), backgroundImageAbsFilePath);
                    }
                    if (attributes.getValue("itemShadow") != null)
                    {
                        _currentSpreadScreenView.setItemShadow(attributes.getValue("itemShadow").equals("1"));
                    }
                    if (attributes.getValue("itemStrokeColor") != null)
                    {
                        _currentSpreadScreenView.setItemStrokeColor(Color.parseColor(Constants.RGBAtoARGB(attributes.getValue("itemStrokeColor"))));
                    }

                    _currentItem.setSpreadScreenViewDescription(_currentSpreadScreenView);
                }
            }

            // Magazine settings
            else if (localName.equals("menuButton"))
            {
                // Attributes here are read without null checks. The menuButton, sceneOverlay,
                // pageOverlay, articleLabel and reflowToPDFZoomed elements each need an enable
                // attribute; a missing one throws NullPointerException, which ends the parse.
                _reflowSettings.setMenuBarButtonEnabled(attributes.getValue("enable").equals("1"));
            }
            else if (localName.equals("sceneOverlay"))
            {
                _reflowSettings.setSceneHighlightEnabled(attributes.getValue("enable").equals("1"));
                _reflowSettings.setSceneHighlightColor(Color.parseColor(Constants.RGBAtoARGB(attributes.getValue("color"))));
                _reflowSettings.setChainedSceneUsed(attributes.getValue("useChainedScene").equals("1"));
            }
            else if (localName.equals("pageOverlay"))
            {
                _reflowSettings.setPageOverlayEnabled(attributes.getValue("enable").equals("1"));
                _reflowSettings.setPageOverlayColor(Color.parseColor(Constants.RGBAtoARGB(attributes.getValue("color"))));
            }
            else if (localName.equals("articleLabel"))
            {
                _reflowSettings.setArticleLabelEnabled(attributes.getValue("enable").equals("1"));
            }
            else if (localName.equals("guidedReading"))
            {
                // Unlike the enable flags above, mode is read through Constants.parseInt.
                _reflowSettings.setReadingMode(Constants.parseInt(attributes.getValue("mode")));
            }
            else if (localName.equals("reflowToPDFZoomed"))
            {
                _reflowSettings.setReflowToPDFZoomedEnabled(attributes.getValue("enable").equals("1"));
            }

            // Parse highlight properties
            else if (localName.equals("linkHighlighter"))
            {
                // Starts a block that style, highlight and underline fill in; endElement publishes
                // it.
                _linkHighlighter = new LinkHighlighter();
            }
            else if (localName.equals("searcher"))
            {
                _searchSettings = new SearchSettings();
            }

            else if (localName.equals("style"))
            {
                if (_linkHighlighter != null)
                {
                    String styleName = attributes.getValue("name");
                    // A name of exactly highlight selects HIGHLIGHT, and any other non-empty name
                    // selects UNDERLINE. An empty or missing name keeps the current type.
                    if (!TextUtils.isEmpty(styleName))
                    {
                        _linkHighlighter.setType(styleName.equals("highlight") ? LinkHighlighter.HighlightType.HIGHLIGHT : LinkHighlighter.HighlightType.UNDERLINE);
                    }
                    // Passes true as the fallback for persistence and 0 as the fallback for
                    // displayDuration.
                    _linkHighlighter.setPersistence(Constants.parseBoolean(attributes.getValue("persistence"), true));
                    _linkHighlighter.setDisplayDuration(Constants.parseInt(attributes.getValue("displayDuration"), 0));
                }
            }
            else if (localName.equals("highlight"))
            {
                // Highlight style is defined for both the link highlighter and the searcher
                if (_linkHighlighter != null || _searchSettings != null)
                {
                    _highlightStyle = new HighlightStyle();

                    String color = attributes.getValue("color");
                    if (!TextUtils.isEmpty(color))
                    {
                        // This colour goes straight to Color.parseColor without RGBAtoARGB, so it
                        // must already be in a format that method reads, such as #RRGGBB or
                        // #AARRGGBB.
                        _highlightStyle.setColor(Color.parseColor(color));
                    }

                    color = attributes.getValue("borderColor");
                    if (!TextUtils.isEmpty(color))
                    {
                        _highlightStyle.setBorderColor(Color.parseColor(color));
                    }

                    // Adding 0.5 before the int cast rounds non-negative widths to the nearest
                    // integer, with halves rounded up: 1.4 gives 1, 1.5 gives 2, and the fallback
                    // 1 gives 1.
                    _highlightStyle.setThickness((int) (Constants.parseFloat(attributes.getValue("borderWidth"), 1) + 0.5f));
                    _highlightStyle.setAlpha(Constants.parseFloat(attributes.getValue("alpha"), 1));
                    _highlightStyle.setPadding(Constants.parseFloat(attributes.getValue("padding"), 0));

                    // When both blocks are open, the same style object goes to both receivers, so
                    // a change to it shows in both.
                    if (_linkHighlighter != null)
                    {
                        _linkHighlighter.putStyle(LinkHighlighter.HighlightType.HIGHLIGHT, _highlightStyle);
                    }

                    if (_searchSettings != null)
                    {
                        _searchSettings.setHighlightStyle(_highlightStyle);
                    }
                }

            }
            else if (localName.equals("underline"))
            {
                if (_linkHighlighter != null)
                {
                    // The underline colour becomes the border colour, converted with RGBAtoARGB.
                    // lineThickness is rounded as in highlight, so 2.6 gives 3.
                    _highlightStyle = new HighlightStyle();
                    String color = attributes.getValue("color");
                    if (!TextUtils.isEmpty(color))
                    {
                        _highlightStyle.setBorderColor(Color.parseColor(Constants.RGBAtoARGB(color)));
                    }
                    _highlightStyle.setThickness((int) (Constants.parseFloat(attributes.getValue("lineThickness"), 1) + 0.5f));
                    _linkHighlighter.putStyle(LinkHighlighter.HighlightType.UNDERLINE, _highlightStyle);
                }
            }

            // Parse side toolbar properties
            else if (localName.equals("toolbars"))
            {
                // Only marks the toolbars block; a sideToolbar outside it is not handled by the
                // next branch.
                _parsingToolbars = true;

            }
            else if (_parsingToolbars && localName.equals("sideToolbar"))
            {
                _parsingSideToolbar = true;
                _sideToolbar = new SideToolbarDescription();

                // Size falls back to 200 and side falls back to 1 before
                // SideToolbarDescription.Side.decodeSide maps the number.
                _sideToolbar._dpSize = Constants.parseInt(attributes.getValue("size"), 200);
                _sideToolbar._side = SideToolbarDescription.Side.decodeSide(Constants.parseInt(attributes.getValue("side"), 1));

            }  else if (_parsingSideToolbar && localName.equals("content"))
            {
                // From here on, each child element of content that matches no earlier branch goes
                // to LEParserFactory.
                _parsingToolbarContents = true;
            }

            else if(!_parsingToolbarContents)
            {
                // Parse Bookmark properties
                if(localName.equals("bookmarkNote"))
                {
                    // Bookmark elements are recognised only outside toolbar content, and only
                    // inside their enclosing bookmarkNote and bookmark elements.
                    _parsingBookmarkNote = true;
                }
                else if (_parsingBookmarkNote && localName.equals("bookmark"))
                {
                    _bookmarkDescription = new BookmarkDescription();
                    _parsingBookmark = true;
                }
                else if (_parsingBookmark && localName.equals("quickActionButton"))
                {
                    _quickActionButtonDescription = new QuickActionButtonDescription();
                    _quickActionButtonDescription.setCheckedImagePath(computeAbsPath(attributes.getValue("enableImage")));
                    _quickActionButtonDescription.setUncheckedImagePath(computeAbsPath(attributes.getValue("disableImage")));
                    _quickActionButtonDescription.setX(Constants.parseInt(attributes.getValue("x"), 0));
                    _quickActionButtonDescription.setY(Constants.parseInt(attributes.getValue("y"), 0));
                    _quickActionButtonDescription.setWidth(Constants.parseInt(attributes.getValue("width"), 0));
                    _quickActionButtonDescription.setHeight(Constants.parseInt(attributes.getValue("height"), 0));
                    // align is an index into AlignmentEnum.values(). The fallback 0 takes the
                    // first constant, and a number outside the range throws
                    // ArrayIndexOutOfBoundsException.
                    _quickActionButtonDescription.setAlignment(QuickActionButtonDescription.AlignmentEnum.values()[Constants.parseInt(attributes.getValue("align"), 0)]);
                }
            }
            else
            {
                //Parsing contents of the toolbar
                _layoutElementParser = LEParserFactory.getLayoutElementParser(_aveDocument, localName);

                // An unknown tag leaves the field null, so each of its child elements is offered
                // to the factory in turn.
                if(_layoutElementParser == null)
                {
                    Log.d(LOG_TAG, "Unknown tag " + localName);
                }
                else
                {
                    // The new parser also receives its opening tag, and then every following event
                    // until it reports isDone().
                    _layoutElementParser.setParentParser(this);
                    _layoutElementParser.startElement(uri, localName, name, attributes);
                }
            }
        }
        else
        {
            // Every tag nested inside a content element is routed to its element parser, whatever
            // its name.
            _layoutElementParser.startElement(uri, localName, name, attributes);
        }
    }
}
