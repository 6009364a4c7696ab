/*
 * Parses a multi-trigger element. Each trigger tag adds a named trigger with a boolean default,
 * and a triggeredAction block is handed to an AVEActionsParser. While that actions parser exists,
 * every start, end and character event goes to it as well as to the base class. The
 * triggeredAction end tag stores the parsed actions on the description and drops the parser.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEMultiTriggerDescription;
import com.ralvavan.dp.reader.parser.AVEActionsParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LETriggerParser extends LEParser<LEMultiTriggerDescription>{
    
    /**
     * The current actionsParser.
     */
    private AVEActionsParser<LEMultiTriggerDescription> _actionsParser;

    /**
     * Constructor.
     * @param AVEDocument aveDocument
     */
    public LETriggerParser(AVEDocument aveDocument)
    {
        super(aveDocument);
    }
    
    public void characters(char[] ch, int start, int length) throws SAXException
    {
            super.characters(ch, start, length);
            
            if (this._actionsParser != null)
            {
                _actionsParser.characters(ch, start, length);
            }
    }
    
    public void endElement(String uri,String localName,String qName) throws SAXException
    {

        // The actions parser gets its closing tag before its actions are read; it is then cleared,
        // so a later triggeredAction block starts a fresh parser.
        if(localName.contentEquals("triggeredAction") && _actionsParser != null)
        {
            //Let the parser closing his tag.
            this._actionsParser.endElement(uri, localName, qName);

            //The actions parser is over. Get the actions and unlink the actions parser.
            LEMultiTriggerDescription leActionSelectionDescription = this._layoutElementDescription;
            leActionSelectionDescription.setTriggeredAction(this._actionsParser.getAveActions());
            _actionsParser = null;    
        }
        else if (this._actionsParser != null){
            //Let the parser closing his tag.
            this._actionsParser.endElement(uri, localName, qName);            
        }
        
        //parent tag
        super.endElement(uri, localName, qName);
    }
    
    /**
     * {@inheritDoc}
     */
    public LEMultiTriggerDescription getLayoutElementDescription()
    {
        // Created lazily with a new unique ID; later calls return the same object.
        if (_layoutElementDescription == null)
        {
            this._layoutElementDescription = new LEMultiTriggerDescription();
            
            LEMultiTriggerDescription leActionSelectionDescription = this._layoutElementDescription;
            leActionSelectionDescription.setUniqueID(this._aveDocument.createUniqueId());
        }
        
        return _layoutElementDescription;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isParsingChildLayoutElement()
    {
        return false;
    }
    
    public void startElement(String uri,String localName,String qName, Attributes att) throws SAXException
    {
        super.startElement(uri, localName, qName, att);
        
        //If we are parsing actions, the actions parser handle the actions parsing.
        if(_actionsParser != null) {
            // Tags inside a triggeredAction block, trigger tags included, go only to the actions
            // parser and are not added as triggers here.
            this._actionsParser.startElement(uri, localName, qName, att);
        } else if (_actionsParser == null && localName.contentEquals("triggeredAction")){
            //Creating the actions parser.
            _actionsParser = new AVEActionsParser<LEMultiTriggerDescription>(this._aveDocument, this);
            
            //Asking the parser to parse the beginning of the triggered action tag.
            _actionsParser.startElement(uri, localName, qName, att);
        
        } else if(localName.contentEquals("trigger"))
        {
            // The one-argument parseBoolean is used here, without the explicit fallback the other
            // parsers pass.
            _layoutElementDescription.addTrigger(att.getValue("name"), Constants.parseBoolean(att.getValue("defaultValue")));
        }
        
    }
}
