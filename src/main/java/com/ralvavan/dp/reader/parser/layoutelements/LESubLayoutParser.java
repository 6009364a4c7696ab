/*
 * Builds a sub-layout description from SAX events: a list of pages, each holding child layout
 * elements, markers and an optional transition. startElement hands each event to at most one
 * delegate. An open transition parser takes the event first, then an active child element parser.
 * Otherwise the method reads the subLayout attributes, opens a page, starts a transition, reads a
 * start location outside pages, or opens a child element. endElement mirrors this: it closes the
 * page, gives the finished transition to the page, or, once the child's own tag closes and its
 * parser reports done, adds the child to the page. For a marker child, it also fills in the anchor
 * and registers it with the root document parser.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutPageDescription;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.parser.AVEDocumentParser;
import com.ralvavan.dp.reader.parser.AVEPageTransitionParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LESubLayoutParser extends LEParser<LESubLayoutDescription>{
        
        private static String LOG_TAG = LESubLayoutParser.class.getSimpleName();
        
        /**
         * The current page being parsed.
         */
        protected LESubLayoutPageDescription _currentPage = null;
        
        /**
         * The tag name of the child layout element being parsed.
         */
        protected String _currentLayoutNode = null;

        /**
         * The current layout element being parsed.
         */
        protected LEParser <? extends LayoutElementDescription> _layoutElementParser = null;

        
        /**
         * Is already parsed
         */
        protected boolean _alreadyParsed = false;
                
        /**
         * Non-null only from a transition start tag inside a page until its end tag; while set,
         * every start tag goes to it before any child parser.
         */
        protected AVEPageTransitionParser _transitionParser = null;
        
        /**
         * Constructor
         * @param aveDocument
         */
        public LESubLayoutParser(AVEDocument aveDocument)
        {
                super(aveDocument);
        }
        
        
        /**
         * This method is called when element contents are parsed.
         * Forwards the text to the child layout element parser, if any.
         * @param char[] ch
         * @param int start
         * @param int len
         * @throws SAXException
         */
        public void characters(char[] ch, int start, int len) throws SAXException
        {
                super.characters(ch, start, len);
                if (_layoutElementParser != null)
                {
                        _layoutElementParser.characters(ch, start, len);
                }
        }
        
  
        public void endElement(String uri,String localName,String qName) throws SAXException
        {
                super.endElement(uri, localName, qName);
                
                //We detect end of a page. Adding this page to the current sublayout.
                if(_layoutElementParser == null && localName.equalsIgnoreCase("page") && _currentPage != null)
                {
                        // A page end tag closes the page only when no child parser is active, so a
                        // page tag nested in a child element is forwarded to that child. Setting
                        // the page to null sends later tags outside pages to the start-location
                        // branch.
                        _layoutElementDescription.addPage(_currentPage);
                        _currentPage = null;
                        return;
                }
                
                else if(_transitionParser != null && localName.equalsIgnoreCase("transition"))
                {
                        // The transition parser sees its own closing tag before the transition is
                        // read from it.
                        _transitionParser.endElement(uri, localName, qName);

                        // The page can already be gone if its end tag came while the transition
                        // was still open; the transition is then dropped with a warning.
                        if(_currentPage != null){
                            _currentPage.setTransition(_transitionParser.getPageTransition());
                        }
                        else{
                            Log.w(LOG_TAG, "Transition parsed but no page associated with it.");
                        }
                        
                        // Clearing the delegate returns start tags to normal routing.
                        _transitionParser = null;
                }
                
                //We are parsing a child layout element.
                else if (_layoutElementParser != null)
                {
                        // Every end tag is forwarded while a child is active, nested ones
                        // included.
                        _layoutElementParser.endElement(uri, localName, qName);
                        
                        // The child is finished only when the closing tag matches the saved node
                        // name and the child parser also reports done, so a nested tag of the same
                        // name alone does not end it.
                        if (localName.contentEquals(_currentLayoutNode) && _layoutElementParser.isDone()) //We are over parsing the child layout element
                        {
                                //Adding the layout element to the current page.
                                LayoutElementDescription childLayoutElement = _layoutElementParser.getLayoutElementDescription();
                                // A page is always open here: child parsers are only created while
                                // _currentPage is non-null, and a page end tag is not treated as
                                // such while a child is active.
                                _currentPage.add(childLayoutElement);
                                
                                //HANDLE MARKERS
                                if (_layoutElementParser instanceof LEMarkerParser)
                                {
                                        //1) Retrieving the Layout element Marker
                                        LEMarkerDescription leMarkerDescription = (LEMarkerDescription) _layoutElementParser.getLayoutElementDescription();
                                        
                                        //2) Retrieving the anchor
                                        Anchor anchor = ((LEMarkerParser)_layoutElementParser).getAnchor();
                                        
                                        if (anchor != null)
                                        {
                                                //2.1) Updating the anchor
                                                anchor.setLayoutElementID(this._layoutElementDescription.getID());
                                                // The index is the count of pages already added,
                                                // which is the index of the page still being parsed,
                                                // because a page is added only at its end. For
                                                // example, a marker on the third page gets index 2.
                                                anchor.setIndexInLayoutElement(this._layoutElementDescription.getPages().size());
                                                
                                                //2.2) Notifying the document parser that a new anchor has been discovered.
                                                AVEDocumentParser avedp = (AVEDocumentParser) getRootParser();
                                                
                                                // Without a root document parser the anchor keeps
                                                // the sub-layout ID and index but gets no article
                                                // indexes and is not registered.
                                                if(avedp != null){
                                                    anchor.setArticleIndex(avedp.getCurrentArticleIndex());
                                                    anchor.setPageIndexInArticle(avedp.getCurrentPageInArticleIndex());
                                                    avedp.registerAnchor(anchor);
                                                }else{
                                                    Log.w(LOG_TAG, "Can't retrive root document parser!");
                                                }
                                        }
                                        
                                        // The marker was already added to the page as an ordinary
                                        // child above; it is also kept in the page's marker list.
                                        _currentPage.addMarker(leMarkerDescription);
                                }
                                
                                //We are no-longer parsing child layout element.
                                _layoutElementParser = null;
                                // Clearing the node name lets the next start tag inside the page
                                // open a new child.
                                _currentLayoutNode = null;
                        }
                        
                }
                
                // An element without a parser releases its tag name when it ends.
                else if (_currentLayoutNode != null && localName.contentEquals(_currentLayoutNode))
                {
                        // When the factory gave no parser for a tag, its name stays saved so the
                        // tags nested in it are skipped; its own end tag frees the slot.
                        _currentLayoutNode = null;
                }

        }
        
        /**
         * Returns the page currently being parsed.
         */
        public Page getCurrentPage()
        {
                return _currentPage;
        }
        
        /**
         * {@inheritDoc}
         */
        public LESubLayoutDescription getLayoutElementDescription()
        {
                // Created lazily with a new unique ID from the document; later calls return the
                // same object.
                if (_layoutElementDescription == null)
                {
                    
                        _layoutElementDescription = new LESubLayoutDescription();

                        LESubLayoutDescription leWebView = _layoutElementDescription;
                        leWebView.setUniqueID(this._aveDocument.createUniqueId());
                }                
            return _layoutElementDescription;
        }
        
        /**
         * {@inheritDoc}
         */
        public boolean isParsingChildLayoutElement()
        {
            // True only while a child parser is delegated to; an open transition does not count.
            return (_layoutElementParser != null);
        }
        
        /**
         * When a start element is detected we look for identifying the layout elemented that should be parsed and start the parsing of it.
         * @param String uri
         * @param String localName
         * @param String qName
         * @param Attributes attributes
         * @throws SAXException
         */
        public void startElement(String uri,String localName,String qName, Attributes att) throws SAXException
        {
                super.startElement(uri, localName, qName, att);
                
                // The order of the checks sets priority: an open transition takes every start tag,
                // then an active child, and only after that are the sub-layout's own tags
                // recognised.
                if (_transitionParser != null)
                {
                        _transitionParser.startElement(uri, localName, qName, att);
                }
                else if(_layoutElementParser != null)
                {
                        _layoutElementParser.startElement(uri, localName, qName, att);
                }
                else if(localName.equalsIgnoreCase("subLayout") && !_alreadyParsed) {
                        
                        // Only the first subLayout tag sets these options; the second argument of
                        // each parse call is its fallback. The fallbacks are navigation mode 0,
                        // scroll bar off, arrows off, scroll propagated, scroll direction 0 and
                        // user interaction enabled.
                        int pageNav = Constants.parseInt(att.getValue("pageNavigationMode"), 0);
                        _layoutElementDescription.setPageNavigationMode(pageNav);
                        
                        boolean showScrollBar = Constants.parseBoolean(att.getValue("showScrollBar"), false);
                        _layoutElementDescription.setScrollBarShown(showScrollBar);
                        
                        boolean showArrows = Constants.parseBoolean(att.getValue("showArrows"), false);
                        _layoutElementDescription.setArrowsShown(showArrows);
                        
                        boolean scrollPropagated = Constants.parseBoolean(att.getValue("propagateScroll"), true);
                        _layoutElementDescription.setScrollPropagated(scrollPropagated);
                        
                        int scrollDirection = Constants.parseInt(att.getValue("scrollDirection"), 0);
                        _layoutElementDescription.setScrollDirection(scrollDirection);
                        
                        boolean userInteractionEnable = Constants.parseBoolean(att.getValue("userInteractionEnabled"), true);
                        _layoutElementDescription.setUserInteractionEnable(userInteractionEnable);
                        
                        _alreadyParsed = true;
                }
                
                //Adding a page to the current sublayout.
                else if(localName.equalsIgnoreCase("page"))
                {
                        // The new page gets the document's layout descriptions and reader
                        // settings.
                        this._currentPage = new LESubLayoutPageDescription();
                        _currentPage.setLayoutDescriptions(_aveDocument.getLayoutDesc());
                        _currentPage.setReaderSettings(_aveDocument.getReaderSettings());
                        String statsInfo = att.getValue("statsInfo");
                        _currentPage.setStatTag(statsInfo);
                        
                        float width = Constants.parseFloat(att.getValue("width"));
                        float height = Constants.parseFloat(att.getValue("height"));
                        _currentPage.setSize(new Constants.Size(width, height));
                        
                        float fadeSize = Constants.parseFloat(att.getValue("fadeSize"), 5.0F);
                        _currentPage.setFadeSize(fadeSize);
                        
                        // A page without its own scrollDirection inherits the sub-layout's, so the
                        // subLayout attributes must be read before the first page.
                        int scrollDirection = Constants.parseInt(att.getValue("scrollDirection"), _layoutElementDescription.getScrollDirection());
                        _currentPage.setScrollDirection(scrollDirection);
                        
                        int pageContentMode = Constants.parseInt(att.getValue("pageContentMode"), 0);
                        _currentPage.setPageContentMode(pageContentMode);
                        
                        // When no alignmentPosition is given, it is -1.
                        int alignementPosition = Constants.parseInt(att.getValue("alignmentPosition"), -1);
                        _currentPage.setAlignmentPosition(alignementPosition);
                }
                else if(_currentPage != null && localName.equalsIgnoreCase("transition"))
                {
                    // The new parser gets the transition start tag itself, matching the end tag
                    // forwarded to it in endElement.
                    _transitionParser = new AVEPageTransitionParser();
                    _transitionParser.startElement(uri, localName, qName, att);
                }
                else if(_currentPage == null)
                {
                        // Outside any page, only a start tag with both location and locationType
                        // non-empty sets the start location; any other tag here is ignored.
                        if(localName.equals("start") && !TextUtils.isEmpty(att.getValue("location")) && !TextUtils.isEmpty(att.getValue("locationType"))) {
                                ReaderLocation loc = ReaderLocation.createReaderLocationFromInteger(att.getValue("locationType"));
                                loc.setLocation(att.getValue("location"));
                                _layoutElementDescription.setStartLocation(loc);
                        }
                }
                
                //We start parsing a new layout element.
                else
                {
                        //Layout node will be the name of the next layout element. Saving this name in order to know when the next layout element ends.
                        if(_currentLayoutNode == null) {
                                // The tag name picks the parser from the factory and is saved so
                                // the matching end tag can be recognised.
                                this._currentLayoutNode = localName;
                                _layoutElementParser = LEParserFactory.getLayoutElementParser(this._aveDocument ,localName);
                                
                                if(_layoutElementParser != null)
                                {
                                    _layoutElementParser.setParentParser(this);
                                }
                        }
                        
                        // With no parser, this tag and everything nested in it are skipped until
                        // its end tag clears _currentLayoutNode.
                        if (_layoutElementParser == null)
                                return;
                        
                        // The child also receives its own opening tag, so it can read that tag's
                        // attributes.
                        _layoutElementParser.startElement(uri, localName, qName, att);
                }
        }
}
