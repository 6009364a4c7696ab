/*
 * Collects the rectangles of highlighted words into an LEHighlightDescription. A word tag opens a
 * list, each rect inside it adds one Constants.Rect built from x, y, width and height, and the
 * closing word tag hands the whole list to the description. For example, a word with two rects
 * produces one addHighlights call with a list of two.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEHighlightDescription;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * LayoutElement Parser to parse the text highlights
 *
 */
public class LEHighlightParser extends LEParser<LEHighlightDescription>
{
    /**
     * Rectangles of the word being read, or null outside any word; rects that arrive while it is
     * null are dropped.
     */
    private List<Constants.Rect> _currentWord;

    /**
     * Public constructor
     * @param pAveDocument the document parent
     */
    public LEHighlightParser(AVEDocument pAveDocument)
    {
        super(pAveDocument);
    }

    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
        super.endElement(pUri, pLocalName, pQName);

        if(pLocalName.contentEquals("word")) {
            // The list is handed over and then dropped here, so the next word starts with a fresh
            // list instead of adding to this one. A word without rects still contributes an empty
            // list.
            if(_currentWord != null) {
                _layoutElementDescription.addHighlights(_currentWord);
                _currentWord = null;
            }
        }
    }

    @Override
    public LEHighlightDescription getLayoutElementDescription() {

        if (_layoutElementDescription == null) {
            _layoutElementDescription = new LEHighlightDescription();
            _layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
        }
        return _layoutElementDescription;
    }

    @Override
    public boolean isParsingChildLayoutElement() {
        return false;
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
        super.startElement(pUri, pLocalName, pQName, pAttributes);

        if (pLocalName.contentEquals("word"))
        {
            // A word start inside a word that is still open keeps the list already being filled.
            if(_currentWord == null) {
                _currentWord = new ArrayList<Constants.Rect>();
            }

        }
        if (pLocalName.contentEquals("rect") && _currentWord != null) {
            float x = Constants.parseFloat(pAttributes.getValue("x"));
            float y = Constants.parseFloat(pAttributes.getValue("y"));
            float width = Constants.parseFloat(pAttributes.getValue("width"));
            float height = Constants.parseFloat(pAttributes.getValue("height"));

            Constants.Rect r = new Constants.Rect(x, y, width, height);

            _currentWord.add(r);
        }
    }

}
