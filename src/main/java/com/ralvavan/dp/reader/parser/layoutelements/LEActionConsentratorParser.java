/*
 * Builds an action-concentrator layout description from SAX events, handing every event inside an
 * actionLists element to a child AveActionListsParser. The child is created when actionLists opens
 * and receives all starts, ends and text until it reports done. Its lists are then added to the
 * description and the child is dropped. Character data is also gathered into a caption buffer for
 * the whole element.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.layoutelements.LEActionConcentratorDescription;
import com.ralvavan.dp.reader.parser.AveActionListsParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for an action concentrator description
 */
public class LEActionConsentratorParser extends LEParser<LEActionConcentratorDescription<String>> {
	
	/**
	 * Gathers every text chunk this parser receives, including text inside actionLists that is
	 * also forwarded to the child, because the append runs whether or not a child is active.
	 */
	private StringBuilder _captionBuilder;
	/**
	 * Non-null only while an actionLists element is open; start, end and text events are passed to
	 * it.
	 */
	private AveActionListsParser _actionListsParser;
	
	/**
	 * Create a new instance of an action concentrator parser
	 * @param aveDocument
	 */
	public LEActionConsentratorParser(AVEDocument aveDocument) {
		super(aveDocument);
		_captionBuilder = new StringBuilder();
	}

	/**
	 * @see LEParser#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);

		if (_actionListsParser != null) {
			_actionListsParser.characters(ch, start, length);			
		}

		_captionBuilder.append(ch, start, length);
	}
	
    /**
     * @see LEParser#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// An actionLists end may close a nested list, so only when the child reports done are its
		// lists stored and the child cleared, which lets a later actionLists start a fresh child.
		if (localName.contentEquals("actionLists") && _actionListsParser != null) {
    		_actionListsParser.endElement(uri, localName, name);
    		if (_actionListsParser.isDone()) {
    			_layoutElementDescription.addAveActionsLists(_actionListsParser.getLists());
    			_actionListsParser = null;
    		}
    	} else if (_actionListsParser != null) {
    		_actionListsParser.endElement(uri, localName, name);
    	}
		
		// The base handler sees the end after the child does, the reverse of startElement, where
		// super runs first.
		super.endElement(uri, localName, name);
	}

	/**
	 * @see LEParser#getLayoutElementDescription()
	 */
	@Override
	public LEActionConcentratorDescription<String> getLayoutElementDescription() {
		// Created once; later calls return the same instance, so a unique id is drawn from the
		// document only on the first call.
		if (_layoutElementDescription == null) {
			_layoutElementDescription = new LEActionConcentratorDescription<String>();
			_layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
		}
		return _layoutElementDescription;
	}

	/**
	 * @see LEParser#isParsingChildLayoutElement()
	 */
	@Override
	public boolean isParsingChildLayoutElement() {
		return false;
	}

	/**
	 * @see LEParser#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
	    super.startElement(uri, localName, name, attributes);

	    // Inject start-tag to AveActionListsParser
		if (_actionListsParser != null) {
			// While a child is active, any start belongs to it, a nested actionLists included.
			_actionListsParser.startElement(uri, localName, name, attributes);
		
		} else if (localName.contentEquals("actionLists") && _actionListsParser == null) {
			// The child gets this parser as its parent and is fed the opening tag itself.
			_actionListsParser = new AveActionListsParser(_aveDocument, this);
			_actionListsParser.startElement(uri, localName, name, attributes);
		}
	}
}
