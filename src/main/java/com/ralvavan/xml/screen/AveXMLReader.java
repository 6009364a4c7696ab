package com.ralvavan.xml.screen;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the comicInfo.proj of a screen comic into an AveComic through AveXMLDocumentHandler.
 */
public class AveXMLReader
{
	private AveComic _comic;

	public AveComic getComic() {
		return _comic;
	}

	/**
	 * Returns false, and keeps no comic, for null input or when the document cannot be parsed.
	 */
	public boolean readXMLByteArray(byte[] content)
	{
		_comic = null;
		if (content == null)
			return false;

		AveXMLDocumentHandler handler = new AveXMLDocumentHandler();
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// The handler matches element names on localName, which only a namespace-aware
			// parser fills in.
			spf.setNamespaceAware(true);
			SAXParser parser = spf.newSAXParser();
			parser.parse(new ByteArrayInputStream(content), handler);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		_comic = handler.getComic();
		return _comic != null;
	}
}
