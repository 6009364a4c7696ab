package com.ralvavan.dp.reader.parser;

import android.text.TextUtils;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.TocContent;
import com.ralvavan.dp.reader.model.locations.AnchorLocation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extension of {@link DefaultHandler} to parse a toc_content file.
 */
public class TocContentParser extends DefaultHandler {

    private AVEDocument _document;

    private String _tocFilePath;

    private boolean _firstContent = false;

    /**
     * Name of the first element this parser sees. Elements with the same name are counted in
     * _rootElementInc, so isDone can tell when the outermost one closes.
     */
    private String _rootElement;

    /**
     * Depth of open elements named like _rootElement. Zero after the root closes.
     */
    private int _rootElementInc = 0;

    /**
     * Text buffer for title, subTitle, author and preview. It is cleared when one of these starts
     * and read when it ends.
     */
    private StringBuilder _parameterStringBuilder;

    TocContent _mainTocContent;

    /**
     * While true, every SAX event is forwarded to _currentTocContentParser, which builds one
     * nested content element.
     */
    private boolean isParsingAnOtherToc = false;

    TocContentParser _currentTocContentParser;

    /**
     * Constructor.
     *
     * @param document    The AVEDocument
     * @param tocFilePath the path of the toc
     */
    public TocContentParser(AVEDocument document, String tocFilePath) {
        _document = document;
        _tocFilePath = tocFilePath;
        _parameterStringBuilder = new StringBuilder();
    }


    /**
     * Parse the documents.
     *
     * @param inStream {@link InputStream} containing the toc content
     */
    private void parseDocument(InputStream inStream) {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // The handlers match element names on localName, which only a namespace-aware parser
        // fills in.
        spf.setNamespaceAware(true);
        // Do not resolve external entities
        try {
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
        }
        try {
            SAXParser sp = spf.newSAXParser();
            sp.parse(inStream, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Add an {@link ReaderLocation} in the TocContent.
     *
     * @param location     the location value
     * @param locationType the type of location
     */
    public void addLocationWithPossibleSimplification(String location, String locationType) {

        // Set once an anchor is replaced by a page location. Otherwise the raw location is stored.
        boolean isValidated = false;

        // Both the type and the value must be non-empty, or no location is set at all.
        if (!TextUtils.isEmpty(locationType)) {
            if (!TextUtils.isEmpty(location)) {
                ReaderLocation readerLocation = ReaderLocation.createReaderLocationFromInteger(locationType);
                readerLocation.setLocation(location);

                // anchor location: replaced by the page of the spread the anchor is on
                if (readerLocation.getLocationType() == 1) {

                    AnchorLocation aveAnchorLocation = (AnchorLocation) readerLocation;
                    Anchor aveAnchor = _document.getAnchor(aveAnchorLocation.getAnchorName());
                    if (aveAnchor != null) {

                        String sceneId = _document.getSceneIdOfLayoutElement(aveAnchor.getLayoutElementID());
                        // A scene id with no entry gives a null spread, and the anchor is then
                        // stored as is.
                        Spread spread = _document.getScenes().get(sceneId);

                        if (spread != null) {

                            Constants.Rect sceneRectCurrentPage = new Constants.Rect();
                            Constants.Rect current = new Constants.Rect();
                            int currentPageIndex = -1;
                            // Starts below any real area, so the first page is always chosen at
                            // least once.
                            double currentArea = -1;

                            // Each page gets a rectangle in units of the spread size, placed right
                            // after the previous page. For example, a 1536 wide spread with two
                            // 768 wide pages gives widths of 0.5 at origins 0 and 0.5.
                            for (Page page : spread.getPages()) {
                                Constants.Rect sceneRect = _document.getSceneRect().get(sceneId);
                                sceneRectCurrentPage.origin.x += sceneRectCurrentPage.size.width;

                                sceneRectCurrentPage.size.height = page.getSize().height / spread.getSize().height;
                                sceneRectCurrentPage.size.width = page.getSize().width / spread.getSize().width;

                                current.set(sceneRectCurrentPage);

                                sceneRect.intersect(current);
                                double newArea = current.size.width * current.size.height;
                                // The comparison is strict, so on equal areas the earlier page is
                                // kept.
                                if (newArea > currentArea) {
                                    currentPageIndex = spread.getPages().indexOf(page);
                                    currentArea = newArea;
                                }
                            }

                            // Still -1 only when the spread has no pages.
                            if (currentPageIndex != -1) {
                                PagePositionLocation pagePositionLocation = new PagePositionLocation(spread.getArticleIndex(),
                                        spread.getIndexInArticle(), currentPageIndex);
                                _mainTocContent.setReaderLocation(pagePositionLocation);
                                isValidated = true;
                            }

                        }
                    }
                }

                if (!isValidated) {
                    _mainTocContent.setReaderLocation(readerLocation);
                }
            }

        }
    }

    /**
     * Receive notification of character data inside an element.
     *
     * The data is forwarded to the child parser if any, otherwise it is buffered.
     *
     * @param ch     The characters.
     * @param start  The start position in the character array.
     * @param length The number of characters to use from the character array.
     * @throws SAXException Any SAX exception, possibly wrapping another exception.
     * @see org.xml.sax.ContentHandler#characters
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        // Text inside a nested content belongs to the child parser. Only text outside it goes into
        // this parser's buffer.
        if (_currentTocContentParser != null) {
            _currentTocContentParser.characters(ch, start, length);
        }
        else {
            _parameterStringBuilder.append(ch, start, length);
        }
    }

    /**
     * Receive notification of the end of an element.
     *
     * @param uri       The Namespace URI, or the empty string if the element has no Namespace URI or if Namespace processing is not being performed.
     * @param localName The local name (without prefix), or the empty string if Namespace processing is not being performed.
     * @param qName     The qualified name (with prefix), or the empty string if qualified names are not available.
     * @throws SAXException Any SAX exception, possibly wrapping another exception.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Counts down when an element with the root's name closes. isDone turns true when the
        // count reaches zero.
        if (_rootElement.contentEquals(localName)) {
            --_rootElementInc;
        }

        // The child sees the closing tag before the done check below, so the closing tag of its
        // own root marks it done.
        if (isParsingAnOtherToc) {
            _currentTocContentParser.endElement(uri, localName, qName);
        }

        // A nested content closing inside the child only ends the child when the child's own
        // counter reaches zero. A null or empty child toc is dropped.
        if (localName.equals("content") && isParsingAnOtherToc) {
            if (_currentTocContentParser.isDone()) {
                TocContent tocContent = _currentTocContentParser.getTocCreated();
                if (tocContent != null && !tocContent.isNull()) {
                    _mainTocContent.addChildToc(tocContent);
                }
                // From here on, events are handled by this parser again.
                isParsingAnOtherToc = false;
                _currentTocContentParser = null;
            }
        }

        else if (localName.equals("title") && !isParsingAnOtherToc) {
            // The buffer holds the text collected since the matching start tag cleared it.
            _mainTocContent.setTitle(_parameterStringBuilder.toString());
        }

        else if (localName.equals("subTitle") && !isParsingAnOtherToc) {
            _mainTocContent.setSubTitle(_parameterStringBuilder.toString());
        }

        else if (localName.equals("author") && !isParsingAnOtherToc) {
            _mainTocContent.setAuthor(_parameterStringBuilder.toString());
        }

        else if (localName.equals("preview") && !isParsingAnOtherToc) {
            _mainTocContent.setPreview(_parameterStringBuilder.toString());
        }

        else if (localName.equals("contents") && !isParsingAnOtherToc) {
            if (_firstContent) {
                _firstContent = false;
            }
        }
    }

    /**
     * @return the {@link TocContent} created
     */
    public TocContent getTocCreated() {
        return _mainTocContent;
    }

    /**
     * False before any element has been seen. True once the outermost element named like the first
     * one has closed.
     */
    public boolean isDone() {
        return _rootElementInc == 0 && _rootElement != null;
    }

    /**
     * Parse the document.
     *
     * @return the {@link TocContent} created during the parse
     */
    public TocContent parseDocument() {

        // Makes the first startElement create _mainTocContent from the root element's attributes,
        // whatever its name. Child parsers never set this flag.
        _firstContent = true;

        InputStream tocContentStream = null;
        try {
            tocContentStream = InputStreamFactory.getInstance().createFileInputStream(_tocFilePath);
            parseDocument(tocContentStream);
        } finally {
            // The stream is closed even if parsing fails. Parse errors are caught inside, so
            // whatever was built is returned, possibly null.
            IOUtils.closeQuietly(tocContentStream);
        }

        return _mainTocContent;
    }

    /**
     * Receive notification of the beginning of the document.
     *
     * @throws SAXException Any SAX exception, possibly wrapping another exception.
     * @see org.xml.sax.ContentHandler#startDocument
     */
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    /**
     * Receive notification of the beginning of an element.
     *
     * @param uri        The Namespace URI, or the empty string if the element has no Namespace URI or if Namespace processing is not being performed.
     * @param localName  The local name (without prefix), or the empty string if Namespace processing is not being performed.
     * @param qName      The qualified name (with prefix), or the empty string if qualified names are not available.
     * @param attributes The attributes attached to the element. If there are no attributes, it shall be an empty Attributes object.
     * @throws SAXException Any SAX exception, possibly wrapping another exception.
     * @see org.xml.sax.ContentHandler#startElement
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);


        // Counts nested elements that share the root's name.
        if (_rootElement != null && _rootElement.contentEquals(localName)) {
            ++_rootElementInc;
        }

        // Runs only for the first element of a parse started through parseDocument().
        if (_firstContent && _rootElement == null) {
            _mainTocContent = new TocContent(_document.getDocumentPath());
            String location = attributes.getValue("location");
            String locationType = attributes.getValue("locationType");
            addLocationWithPossibleSimplification(location, locationType);
            _rootElement = localName;
            ++_rootElementInc;
        }

        if (isParsingAnOtherToc) {
            _currentTocContentParser.startElement(uri, localName, qName, attributes);
        }
        else {

            // In a child parser the first forwarded element is the nested content. It starts the
            // child's TocContent and becomes its root.
            if (_rootElement == null) {
                if (localName.equals("content")) {
                    _mainTocContent = new TocContent(_document.getDocumentPath());
                    String location = attributes.getValue("location");
                    String locationType = attributes.getValue("locationType");
                    addLocationWithPossibleSimplification(location, locationType);
                }

                _rootElement = localName;
                ++_rootElementInc;
            }
            else if (localName.equals("content") && !isParsingAnOtherToc) {

                // Each nested content gets its own parser sharing the document and path. The
                // parser receives this start tag itself, so its root is the content element.
                _currentTocContentParser = new TocContentParser(_document, _tocFilePath);
                isParsingAnOtherToc = true;
                _currentTocContentParser.startElement(uri, localName, qName, attributes);
            }

            else if ((localName.equals("title") && !isParsingAnOtherToc) ||

                    (localName.equals("subTitle") && !isParsingAnOtherToc) ||

                    (localName.equals("author") && !isParsingAnOtherToc) ||

                    (localName.equals("preview") && !isParsingAnOtherToc)

                    ) {
                // Clears the buffer so only this element's text is kept.
                _parameterStringBuilder.setLength(0);
            }
        }
    }
}
