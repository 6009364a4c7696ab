/*
 * SAX handler that reads a languages block from an XML configuration, collecting the text of each
 * language element inside it as an authorized language and remembering the one whose default
 * attribute is true. Boolean flags track where the parser is: startElement opens a language and
 * clears the text buffer, characters appends only while inside one, and endElement stores the
 * text. The results are read through the getters after parsing, and isParsingFinished becomes true
 * only when the closing languages tag is seen.
 */
package com.ralvavan.dp.kioskwidgets.application.configuration.language;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ApplicationConfigurationDocumentHandler extends DefaultHandler {

    private boolean _isLanguagesNodeParsing = false;
    private boolean _isLanguagesAuthorizedNodeParsing = false;
    private boolean _isDefaultLanguageParsing = false;
    private boolean _isParsingFinished = false;

    private StringBuilder      _xmlStringBuilder     = new StringBuilder();

    private String _defaultLanguage = "";
    private List<String> _languagesAuthorized = new ArrayList<>();

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text is buffered only inside a language element, so whitespace between elements is
        // ignored; the parser may deliver one text in several chunks, hence the append.
        if(_isLanguagesAuthorizedNodeParsing) {
            _xmlStringBuilder.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        if(localName.contentEquals("languages")) {
            _isLanguagesNodeParsing = false;
            // Set only here, so a document cut off before this closing tag never reports
            // completion.
            _isParsingFinished = true;
        }
        else if (_isLanguagesNodeParsing && localName.contentEquals("language")) {
            _isLanguagesAuthorizedNodeParsing = false;
            String language = _xmlStringBuilder.toString();
            _languagesAuthorized.add(language);
            if(_isDefaultLanguageParsing) {
                _defaultLanguage = language;
                _isDefaultLanguageParsing = false;
            }
        }
    }

    public String getLanguageDefault() {
        return _defaultLanguage;
    }

    public List<String> getLanguagesAuthorized() {
        return _languagesAuthorized;
    }

    public boolean isParsingFinished() {
        return _isParsingFinished;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        if(localName.contentEquals("languages")) {
            _isLanguagesNodeParsing = true;
        }
        else if (_isLanguagesNodeParsing && localName.contentEquals("language")) {
            _isLanguagesAuthorizedNodeParsing = true;
            String isDefaultLangString = attributes.getValue("default");
            // A missing default attribute leaves the flag unchanged; any value other than true
            // clears it.
            if(isDefaultLangString!=null) {
                _isDefaultLanguageParsing = isDefaultLangString.equals("true");
            }

            _xmlStringBuilder.setLength(0);
        }
    }
}
