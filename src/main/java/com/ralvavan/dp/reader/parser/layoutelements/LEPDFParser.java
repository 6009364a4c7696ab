/*
 * Turns a pdf element into an LEPDFDescription. The pdf start gives the page index, fileSource
 * gives the file, and content gives the source rectangle as relative and absolute values.
 * fileSource and content are skipped while the inherited _actionParser is non-null, so tags met
 * then leave the PDF's source unchanged.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LEPDFParser extends LEParser<LEPDFDescription>
{

    public LEPDFParser(AVEDocument aveDocument)
    {
        super(aveDocument);
    }

    @Override
    public LEPDFDescription getLayoutElementDescription()
    {
        // Created once with a new unique id from the document; later calls return the same object.
        if (_layoutElementDescription == null)
        {
            _layoutElementDescription = new LEPDFDescription();
            _layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
        }
        return _layoutElementDescription;
    }

    @Override
    public boolean isParsingChildLayoutElement()
    {
        return false;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        super.startElement(uri, localName, qName, attributes);
        if (localName.contentEquals("pdf"))
        {
            _layoutElementDescription.setPageIndex(Constants.parseInt(attributes.getValue("pageIndex")));
        }
        else if (localName.contentEquals("fileSource") && _actionParser == null)
        {
            _layoutElementDescription.setFileSource(parserFileSource(attributes));
        }
        else if (localName.contentEquals("content") && _actionParser == null)
        {
            // Parse relative rectangle
            float relativeX = Constants.parseFloat(attributes.getValue("relativeX"));
            float relativeY = Constants.parseFloat(attributes.getValue("relativeY"));
            float relativeW = Constants.parseFloat(attributes.getValue("relativeWidth"));
            float relativeH = Constants.parseFloat(attributes.getValue("relativeHeight"));
            // Each rect is kept only when its width and height are both positive. For example,
            // relativeWidth 0.5 with relativeHeight 0 stores no relative rect, but a valid
            // absolute rect from the same tag is still set, and both may be set together.
            if (relativeW > 0 && relativeH > 0)
            {
                _layoutElementDescription.setSrcRectRelative(new Rect(relativeX, relativeY, relativeW, relativeH));
            }

            // Parse absolute rectangle
            float x = Constants.parseFloat(attributes.getValue("x"));
            float y = Constants.parseFloat(attributes.getValue("y"));
            float w = Constants.parseFloat(attributes.getValue("width"));
            float h = Constants.parseFloat(attributes.getValue("height"));
            if (w > 0 && h > 0)
            {
                _layoutElementDescription.setSrcRect(new Rect(x, y, w, h));
            }
        }
    }
}
