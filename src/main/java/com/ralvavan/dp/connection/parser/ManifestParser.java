/*
 * Reads a manifest XML file into a DPManifest value object. The static parse method loads the
 * whole file as a DOM tree. It reads only the direct child elements of the root, taking text from
 * most tags and two attributes from the application tag. It returns null when the path is null or
 * empty, the file does not exist, or parsing fails. DPManifest only stores the values and exposes
 * getters, plus a static helper that hashes an issue name together with the app's package name.
 */
package com.ralvavan.dp.connection.parser;

import android.content.Context;
import android.util.Log;

import com.ralvavan.utils.crypto.MD5;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class ManifestParser {
	private final static String APPLICATION_TAG = "application";
	private final static String ISSUE_NAME_TAG = "issueName";
	private final static String HASH_TAG = "hash";
	private final static String PUBLISHER_TAG = "publisher";
	private final static String AUTHOR_TAG = "author";
	private final static String AVE_VERSION_TAG = "aveVersion";
	private final static String DATE_TAG = "date";
	
	private final static String NAME_ATTR = "name";
	private final static String PLUGIN_VERSION_ATTR = "pluginVersion";
	
	/**
	 * Holds the values exactly as parse read them; any field whose tag or attribute was absent
	 * stays null.
	 */
	public static class DPManifest {
		public DPManifest(String manifestPath, String hash, String application, String pluginVersion,
				String publisher, String issueName, String author, String aveVersion, String date) {
			_manifestPath = manifestPath;
			_hash = hash;
			_application = application;
			_pluginVersion = pluginVersion;
			_publisher = publisher;
			_issueName = issueName;
			_author = author;
			_aveVersion = aveVersion;
			_date = date;
		}
		
		public static String androidHash(Context context, String issueName, String bundlePrefixTobundle) {
			// The package name, issue name and bundle prefix are joined with no separator before
			// hashing. For example, "a"+"bc"+"d" and "ab"+"c"+"d" give the same input.
			return MD5.getHashString(context.getPackageName() + issueName + bundlePrefixTobundle);
		}
		public String getApplication() {
			return _application;
		}
		public String getAuthor() {
			return _author;
		}
		public String getAveVersion() {
			return _aveVersion;
		}
		public String getDate() {
			return _date;
		}
		public String getHash() {
			return _hash;
		}
		public String getIssueName() {
			return _issueName;
		}
		public String getManifestPath() {
			return _manifestPath;
		}
		public String getPluginVersion() {
			return _pluginVersion;
		}
		public String getPublisher() {
			return _publisher;
		}
		private String _manifestPath;
		private String _hash;
		private String _application;
		private String _pluginVersion;
		private String _publisher;
		private String _issueName;
		private String _author;
		private String _aveVersion;
		private String _date;
	}
	
	public static DPManifest parse(String manifestPath) {

		// Both null and "" skip straight to the final return null.
		if (manifestPath != null && !manifestPath.equals("")) {
			try {
				File manifestFile = new File(manifestPath);
				// A missing file returns null without logging, unlike parse errors below.
				if (!manifestFile.exists()) {
					return null;
				}
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// refuse external entities where the parser supports it
				try {
					dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// feature not supported by this parser
				}
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				// Throws SAXException for malformed XML and IOException for read errors; both are
				// caught at the end.
				Document doc = dBuilder.parse(manifestFile);
		 
				// optional, but recommended
				doc.getDocumentElement().normalize();

				// Only direct children of the document's root element are read. Deeper elements are
				// ignored.
				NodeList manifestNodeList = doc.getDocumentElement().getChildNodes();

				// All fields start as null, and each one changes only if its tag appears.
				String hash = null, application = null, pluginVersion = null,
						publisher = null, issueName = null, author = null,
						aveVersion = null, date = null;
				int nbNodes = manifestNodeList.getLength();
				for (int i = 0 ; i < nbNodes ; i++) {
					Node manifestNode = manifestNodeList.item(i);

					// Skips text and comment nodes, such as whitespace between tags.
					if (manifestNode.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					
					Element elementNode = (Element)manifestNode;
					// If a tag appears more than once, the last occurrence wins.
					if (elementNode.getTagName().equals(HASH_TAG)) {
						if (elementNode.hasChildNodes()) {
							// Only the first child is read. If the element starts with a child
							// element instead of text, getNodeValue returns null for that element
							// node.
							hash = elementNode.getFirstChild().getNodeValue();
						}
					} else if (elementNode.getTagName().equals(APPLICATION_TAG)) {
						// For application, the values come from the name and pluginVersion
						// attributes, not from the text; a missing attribute gives a null Attr and
						// leaves the field null.
						Attr nameAttr = elementNode.getAttributeNode(NAME_ATTR);
						if(nameAttr != null) {
							application = nameAttr.getValue();
						}
						Attr pluginVersionAttr = ((Element)manifestNode).getAttributeNode(PLUGIN_VERSION_ATTR);
						if(pluginVersionAttr != null) {
							pluginVersion = pluginVersionAttr.getValue();
						}
					} else if (elementNode.getTagName().equals(PUBLISHER_TAG)) {
						if (elementNode.hasChildNodes()) {
							publisher = elementNode.getFirstChild().getNodeValue();
						}
					} else if (elementNode.getTagName().equals(ISSUE_NAME_TAG)) {
						if (elementNode.hasChildNodes()) {
							issueName = elementNode.getFirstChild().getNodeValue();
						}
					} else if (elementNode.getTagName().equals(AUTHOR_TAG)) {
						if (elementNode.hasChildNodes()) {
							author = elementNode.getFirstChild().getNodeValue();
						}
					} else if (elementNode.getTagName().equals(AVE_VERSION_TAG)) {
						if (elementNode.hasChildNodes()) {
							aveVersion = elementNode.getFirstChild().getNodeValue();
						}
					} else if (elementNode.getTagName().equals(DATE_TAG)) {
						if (elementNode.hasChildNodes()) {
							date = elementNode.getFirstChild().getNodeValue();
						}
					}
				}
				// The path is stored as passed in, not made absolute.
				return new DPManifest(manifestPath, hash, application, pluginVersion, publisher, issueName,
						author, aveVersion, date);
			} catch (ParserConfigurationException e) {
				// All three failure types are logged the same way and end at return null.
				Log.e("ManifestParser", "Can not parse manifest: " + e.getMessage());
			} catch (SAXException e) {
				Log.e("ManifestParser", "Can not parse manifest: " + e.getMessage());
			} catch (IOException e) {
				Log.e("ManifestParser", "Can not parse manifest: " + e.getMessage());
			}
		}
		return null;
	}
}
