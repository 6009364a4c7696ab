/*
 * Reads a hideAndSeek element on top of LEWithHiddenThingsParser, forwarding every tag except
 * layout to it. It also tracks whether parsing is inside a model, spotTitle or spotCount tag.
 * Those flags route the id of each objectReference into the matching reference on the
 * LEHideAndSeekDescription. Parsing reports done once the closing hideAndSeek tag is seen.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.layoutelements.LEHideAndSeekDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWithHiddenThingsDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LEHideAndSeekParser
        extends LEWithHiddenThingsParser {

    /**
     * The same object as _layoutElementDescription, held with its concrete type. It is assigned
     * only in getLayoutElementDescription, so the objectReference handling relies on that method
     * having created the description.
     */
    private LEHideAndSeekDescription _actualLEDesc;
    public boolean _isDone = false;
    public boolean _inModel = false;
    public boolean _inSpotTitle = false;
    public boolean _inSpotCount = false;

    public LEHideAndSeekParser(AVEDocument pAveDocument) {
        super(pAveDocument);
    }


    @Override
    public void endElement(String pUri, String pLocalName, String pQName)
            throws SAXException {

        // Layout tags are withheld from the base parser in both startElement and endElement, so
        // the start and end events it does receive stay paired.
        if (!pLocalName.equals("layout")) {
            super.endElement(pUri, pLocalName, pQName);
        }
        // Lorsqu'on atteins la fin de la balise
        if (pLocalName.equals("hideAndSeek")) {
            // Once set, this stays true, and isDone reports it to the caller driving the parse.
            _isDone = true;

        } else {
            // Autre tag
            if (pLocalName.equals("model")) {
                _inModel = false;
            } else {
                if (pLocalName.equals("spotTitle")) {
                    _inSpotTitle = false;
                } else {
                    if (pLocalName.equals("spotCount")) {
                        _inSpotCount = false;
                    }
                }
            }
        }
    }

    @Override
    public LEWithHiddenThingsDescription getLayoutElementDescription() {
        if (_layoutElementDescription == null) {
            // Creating the description through _actualLEDesc keeps both fields pointing at the
            // same object.
            _actualLEDesc = new LEHideAndSeekDescription();
            _actualLEDesc.setUniqueID(_aveDocument.createUniqueId());
            _layoutElementDescription = _actualLEDesc;
        }
        return (LEHideAndSeekDescription) _layoutElementDescription;
    }

    @Override
    public boolean isDone() {
        return _isDone;
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes)
            throws SAXException {

        if (!pLocalName.equals("layout")) {
            super.startElement(pUri, pLocalName, pQName, pAttributes);
        }
        // When flags overlap, model takes precedence, then spotCount, then spotTitle; an
        // objectReference outside all three only reaches the base parser.
        if (pLocalName.equals("objectReference")) {
            // juste remplir la valeur correctement !
            if (_inModel) {
                _actualLEDesc.setModelReference(pAttributes.getValue("id"));
            } else {
                if (_inSpotCount) {
                    _actualLEDesc.setSpotCountReference(pAttributes.getValue("id"));
                } else {
                    if (_inSpotTitle) {
                        _actualLEDesc.setSpotTitleReference(pAttributes.getValue("id"));
                    }
                }
            }
        } else {
            if (pLocalName.equals("model")) {
                _inModel = true;
            } else {
                if (pLocalName.equals("spotTitle")) {
                    _inSpotTitle = true;
                } else {
                    if (pLocalName.equals("spotCount")) {
                        _inSpotCount = true;
                    }
                }
            }
        }
    }
}
