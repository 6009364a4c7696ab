/*
 * Parses a comic description with SAX, either from a file path or from a byte array, using a new
 * AFAveXMLDocumentHandler for each parse. Each successful parse appends the handler's comic to the
 * comic vector, so repeated calls add to earlier results instead of replacing them. Both paths
 * build a namespace-aware parser with the external entity features turned off where the parser
 * supports them. The path variant only logs or prints failures, while the byte-array variant
 * reports them through its boolean result.
 */
package com.ralvavan.xml.zave;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class AFAveXMLReader
{
	
	public boolean hasDRM=false;
	public Dictionary<String, AFAveComic> modelObjectDictionary;
	public Vector<AFAveComic> comic;

	public Vector<AFAvePage> pages;

	public String  currentElementContent;

	public Boolean hasMultiplePhones;
	public Boolean isVersion10;

	public AFAveXMLReader()
	{
		modelObjectDictionary = new Hashtable<String, AFAveComic>();
		comic = null;
		pages = null;
		hasMultiplePhones = false;
		isVersion10 = true;
		// Every reader starts with an empty comic list that both read methods append to.
		comic = new Vector<AFAveComic>();
	}


	public Vector<AFAveComic> getComic() {
		return comic;
	}
    
    public String getCurrentElementContent() {
		return currentElementContent;
	}
	
	public Dictionary<String, ?> getModelObjectDictionary() {
		return modelObjectDictionary;
	}
    
    public Vector<AFAvePage> getPages() {
		return pages;
	}
	
	public void setComic(Vector<AFAveComic> comic) {
		this.comic = comic;
	}
	
	public void setCurrentElementContent(String currentElementContent) {
		this.currentElementContent = currentElementContent;
	}
    
    public void setCurrentModelObject(Dictionary<String, AFAveComic> currentModelObject) {
		this.modelObjectDictionary = currentModelObject;
	}
    
    public void setPages(Vector<AFAvePage> pages) {
		this.pages = pages;
	}

	// Turns off external entity resolution where the parser supports it
	private static void disableExternalEntities(SAXParserFactory spf)
	{
		// If the first setFeature throws, the second is skipped; the exception is dropped and the
		// factory is used as it is.
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// feature not supported by this parser
		}
	}

	public void readXMLAtPath(String path)
	{
		// Only a dot after the first character with text after it counts: "a.XML" yields "xml" and
		// passes, while ".xml" and "file." give an empty extension and are rejected.
		int lastPoint = path.lastIndexOf('.');
		String extension;
		if (lastPoint>0 && lastPoint<path.length()-1)
			extension= path.substring(lastPoint+1).toLowerCase();
		else
			extension = "";
		if (!extension.equals("xml") && !extension.equals("proj"))
		{
			Log.e("AveXmlReader","error : wrong extension");
			return;
		}

		// A missing file returns early, so comic is left unchanged.
		File fic = new File(path);

		if ( !fic.exists()){
			Log.e("AveXmlReader","File doesn't exist!");
			return;
		}

		AFAveXMLDocumentHandler aveHandler = new AFAveXMLDocumentHandler();

		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		disableExternalEntities(spf);
		SAXParser mSaxParser = null;
		try{
			mSaxParser = spf.newSAXParser();
		}catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		// a null parser ends up in the NullPointerException handler
		try {
			mSaxParser.parse(fic, aveHandler);
		} catch (NullPointerException e) {
			e.printStackTrace();
			return;
		} catch (SAXException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		// Runs only after a successful parse, so each such call adds one entry holding
		// what the handler has.
		comic.add(aveHandler.getComic());
	}

	/**
	 * Returns false for null content or for any failure while building the parser or parsing, and
	 * true only after the comic has been appended.
	 */
	public boolean readXMLByteArray(byte[] content)
	{
		if (content == null)
			return false;
		
		ByteArrayInputStream sax = null;
		try{
		 sax = new ByteArrayInputStream(content);
		}
		catch (Exception e) {
			return false;
		}
		
		// pages is replaced by a new empty Vector before parsing, so it is emptied even when the
		// parse later fails.
		if(pages!=null)
			pages = null;
		
		pages = new Vector<AFAvePage>();
		
		AFAveXMLDocumentHandler aveHandler = new AFAveXMLDocumentHandler();
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		disableExternalEntities(spf);
		SAXParser mSaxParser;
		try{
			mSaxParser = spf.newSAXParser();
		}catch (ParserConfigurationException e)
		{
			e.printStackTrace();
			return false;
		} catch (SAXException e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			mSaxParser.parse(sax, aveHandler);
		} catch (NullPointerException e) {
			e.printStackTrace();
			return false;
		} catch (SAXException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		comic.add(aveHandler.getComic());
		return true;
	}

}
