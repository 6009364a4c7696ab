/*
 * Base SAX handler that reads a document's XML file into an AVEDocument and leaves element
 * handling and page tracking to subclasses. The constructor resolves the document folder and loads
 * the font files from its fonts subfolder. parseDocument then opens the file through
 * InputStreamFactory, runs a namespace-aware SAX parser with this object as the handler, and
 * returns the document that startDocument created. Subclass callbacks fill that document through
 * helpers such as retrieveTextStyle and registerAnchor, which need startDocument to have run.
 * Parse problems go to logError, which reports the position from the SAX locator when one was
 * supplied.
 */
package com.ralvavan.dp.reader.parser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.TextStyle;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AVEDocumentParser extends DefaultHandler implements ParserChainElement {

    // error levels used by logError
    private static final int FATAL_ERROR = 0;
    private static final int ERROR = 1;
    private static final int WARNING = 2;

    protected String _documentPath;

    private String _documentXMLPath;

    private Locator _locator;

    protected Context _context;

    /**
     * Font folder path with a trailing slash, or null when the document has no fonts folder.
     */
    protected String _fontFolderPath = null;

    /**
     * Loaded typefaces keyed by file name. Without a fonts folder it stays null, and getFontPath
     * then returns an empty string.
     */
    protected HashMap<String, Typeface> _fonts = null;

    public static class Options {

        public boolean uniformSizeInScreenFrame = false;
        public String _currentReaderId;

    }

    protected Options _options;

    protected boolean _parseTextStyles;

    protected AVEDocument _aveDocument;

    public AVEDocumentParser(Context context, String documentPath, Options options) {
        this._documentXMLPath = documentPath;
        this._documentPath = new File(_documentXMLPath).getParent();
        // Only the application context is kept, so the parser holds no reference to the context
        // passed in.
        _context = context.getApplicationContext();
        this._options = options == null ? new Options() : options;
        loadFonts();
    }

    private void loadFonts() {
        _fontFolderPath = _documentPath + "/fonts/";

        File fontDir = new File(_fontFolderPath);
        if (!fontDir.exists()) {
            _fontFolderPath = null;
            return;
        }

        _fonts = new HashMap<String, Typeface>();

        String[] fontList = fontDir.list();
        // Each file loads on its own: one that Typeface cannot read is logged and skipped, and the
        // rest still load.
        for (int i = 0; i < fontList.length; i++) {
            if (fontList[i] != null) {
                try {
                    Typeface tf = Typeface.createFromFile(_fontFolderPath + fontList[i]);
                    _fonts.put(fontList[i], tf);
                } catch (Exception e) {
                    Log.e("AveDocumentParser", "can not load font " + _fontFolderPath + fontList[i]);
                    e.printStackTrace();
                }
            }
        }
    }

    private AVEDocument parseDocument(InputStream inputStream) {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // The handlers match element names on localName, which only a namespace-aware parser
        // fills in.
        spf.setNamespaceAware(true);
        try {
            // Turning off external general and parameter entities stops the parser from fetching
            // content that the XML references. A parser that rejects these features throws, and
            // parsing then goes on with its defaults.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // parser does not support these features
        }
        try {
            SAXParser sp = spf.newSAXParser();
            sp.parse(inputStream, this);
        } catch (Exception e) {
            // Errors land here, including fatal parse errors that DefaultHandler rethrows. They
            // are logged, and whatever _aveDocument holds is returned: partly built if parsing
            // stopped midway, or null if startDocument never ran on a fresh parser.
            logError(FATAL_ERROR, e);
            e.printStackTrace();
        }

        return _aveDocument;
    }

    @Override
    public void error(SAXParseException exception) {
        // Recoverable errors and warnings are reported only in debug mode and never stop parsing.
        if (ReaderEngineConstants.DEBUG_MODE) {
            logError(ERROR, exception);
        }
    }

    public abstract int getCurrentArticleIndex();

    public abstract Page getCurrentPage();

    public abstract int getCurrentPageInArticleIndex();

    @SuppressLint("DefaultLocale")
    protected String getFontPath(String font) {
        if (_fonts == null)
            return "";

        String retour = "";
        ArrayList<String> contains = new ArrayList<String>();
        for (String key : _fonts.keySet()) {
            String value = key;
            // Strips font file extensions and the -Pro or -pro suffix, so "Helvetica-Pro.otf"
            // compares as "Helvetica".
            value = value.replace(".ttf", "").replace(".otf", "").replace("-Pro", "").replace("-pro", "").replace(".ttc", "").replace(".pfb", "")
                    .replace(".pfm", "").replace(".dfont", "").replace(".pfa", "").replace(".afm", "");
            // An exact, case-insensitive match wins at once. Otherwise a key becomes a candidate
            // when either name is a prefix of the other, as "HelveticaNeue" for "Helvetica". A key
            // also becomes a candidate when the requested name contains one of its space-separated
            // words, and it is added once for each matching word.
            if (value.equalsIgnoreCase(font)) {
                retour = _fontFolderPath + key;
                break;
            } else if (value.toLowerCase().startsWith(font.toLowerCase()) || font.toLowerCase().startsWith(value.toLowerCase())) {
                contains.add(key);
            } else {
                String[] words = value.split(" ");
                for (String word : words) {
                    if (font.toLowerCase().contains(word.toLowerCase())) {
                        contains.add(key);
                    }
                }
            }
        }

        // Without an exact match, the first candidate in the HashMap's iteration order is used;
        // with no candidate the result stays an empty string.
        if (TextUtils.isEmpty(retour) && !contains.isEmpty()) {
            retour = contains.size() == 1 ? _fontFolderPath : _fontFolderPath;
            retour += contains.get(0);
        }
        return retour;
    }

    @Override
    public ParserChainElement getParentParser() {
        return null;
    }

    @Override
    public ParserChainElement getRootParser() {
        return this;
    }

    void logError(int level, Exception ex) {
        String locatorSystemId;
        int locatorLineNumber;
        int locatorColumnNumber;

        // Position comes from the locator first, then from a SAXParseException. Otherwise the
        // document path is reported with -1, which leaves out the line and column.
        if (_locator != null) {
            locatorSystemId = _locator.getSystemId();
            locatorLineNumber = _locator.getLineNumber();
            locatorColumnNumber = _locator.getColumnNumber();
        } else if (ex instanceof SAXParseException) {
            SAXParseException spEx = ((SAXParseException) ex);
            locatorSystemId = spEx.getSystemId();
            locatorLineNumber = spEx.getLineNumber();
            locatorColumnNumber = spEx.getColumnNumber();
        } else {
            logError(level, ex, _documentXMLPath, -1, -1);
            return;
        }

        logError(level, ex, locatorSystemId, locatorLineNumber, locatorColumnNumber);
    }

    void logError(int level, Exception ex, String locatorSystemId, int locatorLineNumber, int locatorColumnNumber) {

        StringBuilder messageBuilder = new StringBuilder();

        switch (level) {
        case FATAL_ERROR:
            messageBuilder.append("Fatal error");
            break;
        case ERROR:
            messageBuilder.append("Recoverable error");
            break;
        case WARNING:
            messageBuilder.append("Warning");
            break;
        }

        messageBuilder.append(" while parsing document : ");
        messageBuilder.append(locatorSystemId);

        // Line and column are added only when both are positive.
        if (locatorLineNumber > 0 && locatorColumnNumber > 0) {
            messageBuilder.append(" line ");
            messageBuilder.append(locatorLineNumber);
            messageBuilder.append(", column ");
            messageBuilder.append(locatorColumnNumber);
        }

        Log.e("AVEDocumentParser", messageBuilder.toString());
    }

    public AVEDocument parseDocument() {
        InputStream documentInputStream = null;
        try {
            documentInputStream = InputStreamFactory.getInstance().createInputStream(_documentXMLPath);
            return parseDocument(documentInputStream);
        } finally {
            // The stream is closed whether parsing returns or throws, and closeQuietly also
            // accepts the null left when createInputStream fails.
            IOUtils.closeQuietly(documentInputStream);
        }
    }

   
    public void registerAnchor(Anchor anchor) {
        _aveDocument.getAnchors().put(anchor.getName(), anchor);
    }

    protected void retrieveTextStyle(Attributes attributes) {
        TextStyle tStyle = new TextStyle();

        tStyle.setName(attributes.getValue("name"));
        tStyle.setTextAlignment(attributes.getValue("textAlignment"));
        String textFont = attributes.getValue("textFont");
        // Font lookup falls back to Arial when textFont is missing, while the style still receives
        // the raw, possibly null, name.
        String textFontPath = getFontPath(textFont != null ? textFont : "Arial");
        tStyle.setTextFont(textFont, textFontPath);
        tStyle.setTextColor(attributes.getValue("textColor"));

        if (attributes.getValue("lineSpacing") != null) {
            float lSpacing = Constants.parseFloat(attributes.getValue("lineSpacing"));
            tStyle.setLineSpacing(lSpacing);
        }

        // Parsed after lineSpacing, so leading overrides it when both are present.
        if (attributes.getValue("leading") != null) {
            float lSpacing = Constants.parseFloat(attributes.getValue("leading"));
            tStyle.setLineSpacing(lSpacing);
        }

        if (attributes.getValue("textSize") != null) {
            float tSize = Constants.parseFloat(attributes.getValue("textSize"));
            tStyle.setTextSize(tSize);
        }

        if (attributes.getValue("kern") != null) {
            float kern = Constants.parseFloat(attributes.getValue("kern"));
            tStyle.setKern(kern);
        }

        // Styles are keyed by name, so a repeated name replaces the earlier style.
        _aveDocument.getTextStyles().put(tStyle.getName(), tStyle);

    }

    @Override
    public void setDocumentLocator(Locator locator) {
        super.setDocumentLocator(locator);
        _locator = locator;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // Each parse starts a fresh document rooted at the document folder.
        _aveDocument = new AVEDocument(_documentPath);
    }

    @Override
    public void warning(SAXParseException exception) {
        if (ReaderEngineConstants.DEBUG_MODE) {
            logError(WARNING, exception);
        }
    }

}
