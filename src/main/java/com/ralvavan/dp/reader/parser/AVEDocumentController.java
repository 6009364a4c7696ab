/*
 * Builds an AVEDocument model from a document folder on disk, starting from its documentInfo file,
 * which lists the readers. The start reader chooses the document type and the file handed to a
 * type-specific parser; gallery, navigation JSON, GUI, table-of-contents and statistics data are
 * then added to that same AVEDocument, and defaults are filled in for missing browse bars and menu
 * bar. parseDocument builds on the calling thread, while parseDocumentAsync builds on a new thread
 * and reports through OnAVEDocumentParsedListener via a handler. When comic settings are present,
 * two atomic flags, guarded by the controller's monitor, hold the listener back until both the
 * build and the translation renderer are ready. Static helpers parse the documentInfo readers and
 * links, or a table of contents, without a controller instance.
 */
package com.ralvavan.dp.reader.parser;

import static com.ralvavan.dp.reader.model.Constants.attributeValue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.engine.ReaderEngineSettings;
import com.ralvavan.dp.reader.layoutelements.translation.render.HtmlTranslationRenderImpl;
import com.ralvavan.dp.reader.layoutelements.translation.render.RenderListener;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.AVEDocumentDescription;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.PageTransition;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.TocContent;
import com.ralvavan.dp.reader.model.TocInformation;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.dp.reader.model.json.JSONModelBuilder;
import com.ralvavan.dp.reader.model.json.tocnextgen.JsonLocation;
import com.ralvavan.dp.reader.model.json.tocnextgen.JsonTocNextgen;
import com.ralvavan.dp.reader.model.json.tocnextgen.JsonTocNextgenContent;
import com.ralvavan.dp.reader.model.json.tocnextgen.JsonTocNextgenData;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.model.stats.ATXitiStatSettings;
import com.ralvavan.dp.reader.model.stats.FlurryStatSettings;
import com.ralvavan.dp.reader.model.stats.GoogleStatSettings;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.parser.gallery.AVEGalleryParser;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AVEDocumentController {

	private static final String LOG_TAG = "AVEDocumentController";

	/**
	 * Optional build settings; a null Options means the GUI XML is parsed and default parser
	 * options are created during the build.
	 */
	public static class Options {

		/**
		 * When true, no GUI file is parsed, whether gui.xml, magazine.xml or a custom path.
		 */
		public boolean ignoreGuiXML = false;
		/**
		 * Passed to the document parser factory. The build creates it if null and always
		 * overwrites its _currentReaderId with the start reader's id, so a caller-supplied
		 * instance is modified.
		 */
		public AVEDocumentParser.Options parserOptions = null;
	}

	/**
	 * Maps the "type" attribute of a <stats> element to the builder of its StatSettings;
	 * getStatSettings skips types that are not keys here.
	 */
	protected static HashMap<String, ProcessSettings> sMapStatSettings;

	static {
		sMapStatSettings = new HashMap<String, ProcessSettings>();
		// Type "2" builds ATXitiStatSettings; each missing attribute becomes an empty string
		// rather than null.
		sMapStatSettings.put("2", new ProcessSettings() {

			@Override
			public StatSettings process(Element element) {
				final String siteId = element.hasAttribute("siteId") ? element.getAttribute("siteId") : "";
				final String subDomain = element.hasAttribute("subDomain") ? element.getAttribute("subDomain") : "";
				final String subsiteId = element.hasAttribute("subsiteId") ? element.getAttribute("subsiteId") : "";
				final String pagePattern = element.hasAttribute("pagePattern") ? element.getAttribute("pagePattern") : "";

				StatSettings settings = new ATXitiStatSettings(subDomain, siteId, subsiteId, pagePattern);
				parseCommon(settings, element);
				return settings;

			}
		});
		// Type "4" builds GoogleStatSettings; issueId is set here and then set again by
		// parseCommon from the same attribute, which gives the same value.
		sMapStatSettings.put("4", new ProcessSettings() {

			@Override
			public StatSettings process(Element element) {
				final String accountId = element.hasAttribute("accountId") ? element.getAttribute("accountId") : "";
				final String pagePattern = element.hasAttribute("pagePattern") ? element.getAttribute("pagePattern") : "";
				final String issueId = element.hasAttribute("issueId") ? element.getAttribute("issueId") : "";

				StatSettings settings = new GoogleStatSettings(accountId, pagePattern);
				settings.setIssueId(issueId);
				parseCommon(settings, element);
				return settings;

			}
		});
		// Type "5" builds FlurryStatSettings from apiKey and pagePattern, and parseCommon adds
		// issueId.
		sMapStatSettings.put("5", new ProcessSettings() {

			@Override
			public StatSettings process(Element element) {

				final String apiKey = element.hasAttribute("apiKey") ? element.getAttribute("apiKey") : "";
				final String pagePattern = element.hasAttribute("pagePattern") ? element.getAttribute("pagePattern") : "";

				StatSettings settings = new FlurryStatSettings(apiKey, pagePattern);

				parseCommon(settings, element);
				return settings;

			}
		});
	}

	public final static int FLAG_IGNORE_GUIXML = 1 << 0;

	/**
	 * Posts listener callbacks from the parsing thread and from the translation renderer's
	 * readiness callback.
	 */
	private final Handler _handler;

	private Context _context;

	private Options _options;

	private String _documentPath;

	private String _guiXmlPath;

	private List<Reader> _readers;

	private AVEDocument _document;

	private Constants.AVEDocumentType _currentDocumentType;

	/**
	 * Starts true and is cleared only when comic settings are present. It becomes true again once
	 * the translation renderer reports ready or the chosen language is the origin language.
	 */
	private AtomicBoolean _isTranslationSystemInitialized;
	/**
	 * Set after an asynchronous build finishes. Together with _isTranslationSystemInitialized it
	 * decides which of the two completions posts the listener; both checks run under the
	 * controller's monitor.
	 */
	private AtomicBoolean _documentBuilt;

	private OnAVEDocumentParsedListener _onAVEDocumentParsedListener;

	/**
	 * Same as the three-argument constructor with null Options.
	 */
	public AVEDocumentController(Context applicationContext, String documentPath) {
		this(applicationContext, documentPath, null);
	}

	/**
	 * Stores the context, path and options only; nothing is read from disk until parseDocument or
	 * parseDocumentAsync runs.
	 */
	public AVEDocumentController(Context applicationContext, final String documentPath, @Nullable Options options) {
		_handler = SafeHandler.getInstance().createHandler();
		_isTranslationSystemInitialized = new AtomicBoolean(true);
		_documentBuilt = new AtomicBoolean(false);
		_context = applicationContext;
		_documentPath = documentPath;
		_options = options;
	}

	/**
	 * Main build path for a document folder. Readers are parsed first because the start reader
	 * decides the document type and the files used later. Every later step mutates the same
	 * _document, so their order matters; for example, the TOC file is parsed only if the
	 * navigation JSON did not already supply TOC information. I/O and XML errors from the
	 * documentInfo file propagate.
	 */
	private void buildDocumentFromAveFolder() throws IOException, ParserConfigurationException, SAXException {

		final Document documentInfoParser = AVEDocumentController.createDomParserForPath(_documentPath);
		List<Reader> readers = AVEDocumentController.parseDocumentInfo(_documentPath, documentInfoParser);

		// Copy readers to controller
		_readers = readers;

		// Find entry point reader
		Reader startReader = null;
		// The first reader flagged as start reader wins; later flagged readers are ignored.
		for (Reader reader : _readers) {
			if (reader.isStartReader()) {
				startReader = reader;
				break;
			}
		}

		// Without an explicit start reader the first listed reader is used; with no readers at all
		// the document type stays unset and no document is parsed.
		if (startReader == null && _readers.size() > 0) {
			startReader = _readers.get(0);
		}

		// Parse Document (articles, layouts, svg, etc..)
		String filename = null;
		String tocFileName = null;
		String galleryFileName = null;

		if (startReader != null) {
			final String type = startReader.getType();
			filename = startReader.getDocumentFileName();
			tocFileName = startReader.getToc();
			galleryFileName = startReader.getGallery();

			// Only the exact PDF and nextgen reflow type strings are matched; any other reader
			// type, including an unknown one, is treated as a magazine.
			if (type.contentEquals(Constants.ReaderType.ReaderTypePdf.getReaderType())) {
				_currentDocumentType = Constants.AVEDocumentType.AVEDocumentTypePdf;
			} else if (type.contentEquals(Constants.ReaderType.ReaderTypeReflowNextgen.getReaderType())) {
				_currentDocumentType = Constants.AVEDocumentType.AVEDocumentTypeReflow;
			} else {
				_currentDocumentType = Constants.AVEDocumentType.AVEDocumentTypeMag;
			}
		}

		// Requires a non-empty document file name. Otherwise this block is skipped and, unless an
		// earlier build on this controller already set _document, the requireNonNull check below
		// fails the build.
		if (filename != null && filename.length() != 0 && _currentDocumentType != null) {
			if (_options == null) {
				_options = new Options();
			}
			if (_options.parserOptions == null) {
				_options.parserOptions = new AVEDocumentParser.Options();
			}

			// startReader is non-null here because _currentDocumentType is only assigned inside
			// the startReader branch.
			_options.parserOptions._currentReaderId = startReader.getId();
			final AVEDocumentParser documentParser = AVEDocumentParserFactory.getFactory().getDocumentParser(_context, _currentDocumentType, _documentPath + File.separator + filename, _options.parserOptions);

			// Reflow documents get an empty AVEDocument rooted at the folder instead of the
			// parser's result.
			_document = _currentDocumentType.equals(Constants.AVEDocumentType.AVEDocumentTypeReflow) ? new AVEDocument(_documentPath) : documentParser.parseDocument();

			_document.setDocumentDescription(getDocumentDescription(documentInfoParser));
			_document.setDocumentType(_currentDocumentType);

			_document.setTocPath(tocFileName);

			// gallery.xml in the folder is the default. The reader's gallery attribute overrides
			// it only when that file exists, so a named but missing file falls back to
			// gallery.xml.
			String galleryFilePath = _documentPath + "/gallery.xml";

			if (galleryFileName != null) {
				if (new File(_documentPath + File.separator + galleryFileName).exists()) {
					galleryFilePath = _documentPath + File.separator + galleryFileName;
				}
			}

			File galleryFile = new File(galleryFilePath);

			// A gallery file that exists but cannot be read is skipped without error.
			if (galleryFile.exists()) {
				if (galleryFile.canRead()) {
					AVEGalleryParser galleryParser = new AVEGalleryParser(_document, _documentPath, galleryFilePath);

					_document.setGallery(galleryParser.parseDocument());
				}
			}

		}

		// Parse LinksDescription
		if (startReader != null) {
			// The navigation document is JSON. When present it supplies cross-reader links and
			// per-reader TOC information, and that information later skips the documentInfo TOC
			// file.
			final String linksPath = _documentPath + File.separator + startReader.getLinksRelativeFilePath();
			if (new File(linksPath).exists()) {
				final JsonTocNextgen tocNextgenData = JSONTocNextgenParser.parseFile(linksPath);
				// Retrieving locations (tocId corresponding to) from json

				// Filing the links
				fillReadersFromTocNextgen(_readers, tocNextgenData);

				// Filing the tocContent
				fillTocContentsFromTocNextgen(_document, tocNextgenData);
			}
		}

		// Ensure we have an AveDocument instance.
		Objects.requireNonNull(_document, "AVEDocument is null.");

		// Parse Document GuiXml
		String guiXmlPath = null;
		// A path set through setGuiXmlPath takes precedence over the folder's own GUI files.
		boolean isCustomGuiXMLPath = false;
		if (TextUtils.isEmpty(_guiXmlPath)) {
			// For a magazine without gui.xml, we take magazine.xml
			String guiXMLFileName;

			// Magazines without gui.xml fall back to magazine.xml; other document types always
			// look for gui.xml.
			if (_currentDocumentType == Constants.AVEDocumentType.AVEDocumentTypeMag && !(new File(_documentPath + File.separator + "gui.xml").exists())) {
				guiXMLFileName = "magazine.xml";
			} else {
				guiXMLFileName = "gui.xml";
			}

			guiXmlPath = _documentPath + File.separator + guiXMLFileName;
			isCustomGuiXMLPath = false;
		} else {
			guiXmlPath = _guiXmlPath;
			isCustomGuiXMLPath = true;
		}

		final boolean shouldParseGuiXML = _options == null || !_options.ignoreGuiXML;
		// A custom path is parsed without an existence check, while a default path is parsed only
		// if the file exists. The boolean passed to AVEGuiParser tells it which kind of path it
		// received.
		if (shouldParseGuiXML && (isCustomGuiXMLPath || new File(guiXmlPath).exists())) {
			final AVEGuiParser guiParser;
			if (isCustomGuiXMLPath) {
				guiParser = new AVEGuiParser(_context, _document, guiXmlPath, true);
			} else {
				guiParser = new AVEGuiParser(_context, _document, guiXmlPath, false);
			}

			guiParser.parseDocument();
		}

		if (_readers != null) {
			// Takes the search database of the first reader that names one, preferring that
			// reader's unicode61 database over its plain one; later readers are not consulted.
			for (Reader reader : _readers) {
				if (StringUtils.isNotEmpty(reader.getSearchDatabaseUnicode61FileName())) {
					_document.setSearchDBPath(reader.getSearchDatabaseUnicode61FileName());
					break;
				} else if (StringUtils.isNotEmpty(reader.getSearchDatabaseFileName())) {
					_document.setSearchDBPath(reader.getSearchDatabaseFileName());
					break;
				}
			}
		}

		// Parse Table Of Content
		if (_document.getTocInformations() == null || _document.getTocInformations().isEmpty()) {
			// Parsed only when the navigation JSON supplied no TOC information; the path joins the
			// folder with the start reader's toc attribute.
			if (new File(_documentPath + File.separator + _document.getTocPath()).exists()) {
				final TocContentParser tocParser = new TocContentParser(_document, _documentPath + File.separator + _document.getTocPath());
				_document.setTocContent(tocParser.parseDocument());
			}
		}

		// Assign default browse bars
		if (_currentDocumentType == Constants.AVEDocumentType.AVEDocumentTypePdf) {
			// Each PDF layout that lacks a browse bar gets a default SpreadBarDescription.
			final Enumeration<String> l_layoutKeysEnumeration = _document.getLayoutDesc().keys();

			while (l_layoutKeysEnumeration.hasMoreElements()) {
				final String l_layoutID = l_layoutKeysEnumeration.nextElement();

				if (_document.getLayoutDesc().get(l_layoutID).getBrowseBar() == null) {
					final SpreadBarDescription l_defaultSpreadBar = new SpreadBarDescription();
					_document.getLayoutDesc().get(l_layoutID).setBrowseBar(l_defaultSpreadBar);
				}
			}
		} else if (_currentDocumentType == Constants.AVEDocumentType.AVEDocumentTypeMag) {
			// Each magazine layout that lacks a browse bar gets a StackBarDescription with zero
			// gaps, position and deceleration, and a thumbnail size derived from the display.
			final Point l_displaySize = DeviceUtils.getDisplaySize(_context);
			final Enumeration<String> l_layoutKeysEnumeration = _document.getLayoutDesc().keys();

			while (l_layoutKeysEnumeration.hasMoreElements()) {
				final String l_layoutID = l_layoutKeysEnumeration.nextElement();
				final LayoutDescription l_mapLayoutDescription = _document.getLayoutDesc().get(l_layoutID);

				if (l_mapLayoutDescription.getBrowseBar() == null) {
					int l_defaultWidth = l_displaySize.x;
					int l_defaultHeight = l_displaySize.y;

					final float l_ratioDevice = ((float) l_defaultWidth / (float) l_defaultHeight);

					// In portrait the height is used as the reference width, so the size does not
					// depend on orientation. A 1080x1920 display gives a reference of 1920 and a
					// 480x480 starting thumbnail, the same as in 1920x1080 landscape.
					if (l_ratioDevice < 1.0f) {
						l_defaultWidth = l_defaultHeight;
					}

					int l_defaultThumbWidth = (int) Math.ceil(l_defaultWidth / 4.f);
					int l_defaultThumbHeight = (int) Math.ceil(l_defaultWidth / 4.f);

					// With a known layout size the thumbnail follows the layout's aspect ratio: a
					// wide layout reduces the height by ratioH, any other reduces the width by
					// ratioW. A zero dimension keeps the square thumbnail.
					if (l_mapLayoutDescription.getSize().width > 0 && l_mapLayoutDescription.getSize().height > 0) {
						final double l_ratioW = l_mapLayoutDescription.getSize().width / l_mapLayoutDescription.getSize().height;
						final double l_ratioH = l_mapLayoutDescription.getSize().height / l_mapLayoutDescription.getSize().width;

						if (l_ratioW > 1.0) {
							l_defaultThumbHeight = (int) (l_defaultThumbWidth * l_ratioH);
						} else {
							l_defaultThumbWidth = (int) (l_defaultThumbHeight * l_ratioW);
						}
					}

					final StackBarDescription l_defaultStackBar = new StackBarDescription();
					l_defaultStackBar.setArticleGap(0);
					l_defaultStackBar.setPageGap(0);
					l_defaultStackBar.setPosition(0);
					l_defaultStackBar.setScrollDeceleration(0);
					l_defaultStackBar.setArticleWidth(l_defaultThumbWidth);
					l_defaultStackBar.setArticleHeight(l_defaultThumbHeight);

					_document.getLayoutDesc().get(l_layoutID).setBrowseBar(l_defaultStackBar);
				}
			}

		}

		// Assign default menubar if not present
		if (_document.getMenuBar() == null) {
			// The default menu bar is built from the document and all readers, and only when the
			// GUI file did not define one.
			_document.setMenuBar(MenuBarDescription.getDefaultMenubar(_context, _document, _readers));
		}

		// Magazines are forced to a maximum zoom of 1.0 and the default page display, overriding
		// any value the GUI file set.
		if (_currentDocumentType == Constants.AVEDocumentType.AVEDocumentTypeMag) {
			_document.getReaderSettings().setZoomMax(1.0f);
			_document.getReaderSettings().setPageDisplay(Constants.PageDisplay.PageDisplayDefault);
		}

		// COMICS
		if (_document.getJSONModelBuilder() != null && ReaderEngineSettings.COMICS_SETTINGS != null) {
			_isTranslationSystemInitialized.set(false);
			// The themed getColor overload is used on newer platform versions, the single-argument
			// one otherwise.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
				ReaderEngineSettings.MASK_COLOR = _context.getResources().getColor(R.color.guided_reading_white, _context.getTheme());
			} else {
				ReaderEngineSettings.MASK_COLOR = _context.getResources().getColor(R.color.guided_reading_white);
			}

			final String localesFilePath = ReaderEngineSettings.COMICS_SETTINGS.LOCALES_FILE_PATH;
			final String panelingFilePath = ReaderEngineSettings.COMICS_SETTINGS.PANELING_FILE_PATH;
			final String translationFilePath = ReaderEngineSettings.COMICS_SETTINGS.TRANSLATION_FILE_PATH;
			final String languageId = ReaderEngineSettings.COMICS_SETTINGS.TRANSLATION_LANGUAGE_ID;

			final JSONModelBuilder jsonModelBuilder = _document.getJSONModelBuilder();
			// The builder is initialized with the language id before the locales, paneling and
			// translation files are loaded; each file step is skipped when its path is null.
			jsonModelBuilder.initialize(languageId);

			if (localesFilePath != null) {
				jsonModelBuilder.initializeLocales(localesFilePath);
			}
			if (panelingFilePath != null) {
				jsonModelBuilder.initializePaneling(panelingFilePath);
			}
			if (translationFilePath != null) {
				jsonModelBuilder.initializeTranslation(translationFilePath);
			}

			// The two branches differ in how the renderer singleton is obtained: the existing
			// instance is reused, or it is created with the context.
			if (HtmlTranslationRenderImpl.isInstanced()) {
				// For the origin language no translation render is started, and the system counts
				// as ready at once. The listener is then called directly, on the building thread,
				// only if an earlier asynchronous build on this controller already completed.
				if (jsonModelBuilder.getLocalesModelIssue().getLanguages().get(languageId).isOriginLanguage()) {
					// According to language Id and locales file, determine what to do
					_isTranslationSystemInitialized.set(true);
					if (_documentBuilt.get()) {
						performAVEDocumentParsedListener(true, _document);
					}
				} else {
					// For a translated language, readiness arrives later through isReady, which
					// calls comicsRendererReady; rendered bitmaps are ignored here.
					HtmlTranslationRenderImpl.getInstance().initTranslationRender(new RenderListener() {

						@Override
						public void onRender(Bitmap bmp) {
						}

						@Override
						public void isReady() {
							comicsRendererReady();
						}
					}, panelingFilePath, translationFilePath, null, 1.0f);
				}

			} else {
				if (jsonModelBuilder.getLocalesModelIssue().getLanguages().get(languageId).isOriginLanguage()) {
					// Creates the renderer singleton, but starts no translation render for the
					// origin language.
					HtmlTranslationRenderImpl.getInstance(_context);
					// According to language Id and locales file, determine what to do
					_isTranslationSystemInitialized.set(true);
					if (_documentBuilt.get()) {
						performAVEDocumentParsedListener(true, _document);
					}
				} else {
					HtmlTranslationRenderImpl.getInstance(_context).initTranslationRender(new RenderListener() {

						@Override
						public void onRender(Bitmap bmp) {
						}

						@Override
						public void isReady() {
							comicsRendererReady();
						}
					}, panelingFilePath, translationFilePath, null, 1.0f);
				}
			}

		} else {
			Log.d(LOG_TAG, "Not using COMICS_SETTINGS.");
		}

		// Set the transition type in the document if it is not for reflow
		if (!_currentDocumentType.equals(Constants.AVEDocumentType.AVEDocumentTypeReflow)) {
			final PageTransition.TransitionType transitionType = _document.getArticles().get(0).getLayouts().get(0).getPages().get(0).getTransition().getType();
			_document.setPageTransitionType(transitionType);
		}

		// Statistics settings are read from the same documentInfo DOM already parsed for the
		// readers.
		final List<StatSettings> statSettings = getStatSettings(documentInfoParser);
		_document.setStatsSettings(statSettings);
	}

	/**
	 * Dispatches on what _documentPath points to: an existing path ending in ".pdf", an existing
	 * directory, or neither, which fails. The suffix test comes first, so a directory named
	 * "x.pdf" also takes the PDF branch. That branch only sets the type, so parseDocument then
	 * returns whatever _document holds, null on a new controller.
	 */
	private void buildDocumentFromFile() throws Exception {
		// Check if _documentPath is present
		final File docPathRef = new File(_documentPath);

		if (docPathRef.exists() && _documentPath.endsWith(".pdf")) {
			buildDocumentFromPdfFile();
		} else if (docPathRef.exists() && docPathRef.isDirectory()) {
			buildDocumentFromAveFolder();
		} else if (docPathRef.exists()) {
			// Existing files without the ".pdf" suffix are rejected.
			throw new Exception(" document builder exception => unknown file format ! ");
		} else if (!docPathRef.exists()) {
			throw new Exception(" document builder exception => file doesn't exist ! ");
		}
	}

	private void buildDocumentFromPdfFile() {
		_currentDocumentType = Constants.AVEDocumentType.AVEDocumentTypePdf;
	}

	/**
	 * Readiness callback of the translation renderer. It synchronizes on the controller, the same
	 * monitor the async thread holds while setting _documentBuilt, so whichever side finishes
	 * second sees both flags set and posts the listener.
	 */
	private synchronized void comicsRendererReady() {
		_isTranslationSystemInitialized.set(true);
		if (_documentBuilt.get()) {
			_handler.post(new Runnable() {

				@Override
				public void run() {
					performAVEDocumentParsedListener(true, _document);
				}
			});
		}
	}

	/**
	 * Parses the folder's documentInfo file into a DOM, preferring documentInfo.proj and falling
	 * back to documentInfo.xml when the .proj file is absent. The stream comes from
	 * InputStreamFactory and is closed quietly even when parsing fails; parse errors propagate to
	 * the caller.
	 */
	public static Document createDomParserForPath(String documentPath) throws IOException, ParserConfigurationException, SAXException {
		InputStream input = null;
		Document parser;

		final DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

		String docInfoPath = documentPath + "/documentInfo.proj";

		if (!(new File(docInfoPath).exists())) {
			docInfoPath = documentPath + "/documentInfo.xml";
		}

		try {
			input = InputStreamFactory.getInstance().createInputStream(docInfoPath);
			parser = documentBuilder.parse(input);
		} finally {
			IOUtils.closeQuietly(input);
		}

		return parser;
	}

	/**
	 * Recursively collects leaf entries in depth-first order. An entry with a non-empty child list
	 * is replaced by its leaves, so A{B, C{D}} yields [B, D]; entries that have children are not
	 * added themselves.
	 */
	private void fillContent(List<JsonTocNextgenContent> contents, List<JsonTocNextgenContent> resultList) {
		Iterator<JsonTocNextgenContent> it = contents.iterator();

		while (it.hasNext()) {
			JsonTocNextgenContent content = it.next();

			if (content.getContent() != null && !content.getContent().isEmpty()) {
				fillContent(content.getContent(), resultList);
			} else {
				resultList.add(content);
			}
		}
	}

	/**
	 * Builds cross-reader links from the flattened navigation JSON, keyed by reader id. For each
	 * reader that has entries, every other reader's entries are matched to this reader's by equal
	 * tocId, and each matching source location maps to that other entry's default location. The
	 * reader's own entries map each location to the tocIds found there.
	 */
	private void fillReadersFromTocNextgen(List<Reader> readers, JsonTocNextgen tocNextgen) {
		Map<String, List<JsonTocNextgenContent>> map = flattenContents(tocNextgen);

		for (Reader reader : readers) {
			// On cherche les données concernant le reader 1 (ex : on choisit Ffpos en premier)
			List<JsonTocNextgenContent> jsonSourceList = map.get(reader.getId());

			// Readers without an entry in the JSON get neither links nor item ids.
			if (jsonSourceList != null) {
				// Si on a trouvé une liste de Content du JSON pour le Reader en cours
				// On crée les entités des liens entre les Readers
				for (Map.Entry<String, List<JsonTocNextgenContent>> entry : map.entrySet()) {

					// Each other map entry becomes links toward that reader id, and they are added
					// even when nothing matched and the map is empty.
					if (!entry.getKey().equals(reader.getId())) {
						// Pour chaque liste de Content du JSON pour les autres Readers (Ex : FaxoXml)

						// On crée une MAP qui représentera la liste des liens entre les Readers
						Map<
								ReaderLocation,
								List<ReaderLocation>> mapLinks = new HashMap<ReaderLocation, List<ReaderLocation>>();

						// Pour chaque liste de content JSON pour un Reader we iterate on all content
						for (JsonTocNextgenContent jsonTargetContent : entry.getValue()) {
							// We want to get the corresponding source
							List<JsonTocNextgenContent> jsonCorrespondingSources = getCorrespondingSourceContent(jsonSourceList, jsonTargetContent);

							// Targets without a default location are skipped, because the link
							// value is built from it.
							if (jsonCorrespondingSources != null && !jsonCorrespondingSources.isEmpty() && jsonTargetContent.getDefault_location() != null) {
								// If one or many corresponding sources found
								for (JsonTocNextgenContent jsonCorrespondingSource : jsonCorrespondingSources) {
									for (JsonLocation jsonLocation1 : jsonCorrespondingSource.getLocations()) {
										// We create a location for the key location
										final ReaderLocation key = ReaderLocation.createReaderLocationFromString(jsonLocation1.getType());
										key.setLocation(jsonLocation1.getLocation());
										// Source keys carry this reader's id and values carry the
										// target reader's id. Keys equal under ReaderLocation's
										// equality share one list, so a location matched by
										// several targets collects several values.
										key.setReaderId(reader.getId());

										// We create a location for the target location
										final ReaderLocation value = ReaderLocation.createReaderLocationFromString(jsonTargetContent.getDefault_location().getType());
										value.setLocation(jsonTargetContent.getDefault_location().getLocation());
										value.setReaderId(entry.getKey());

										List<ReaderLocation> readerLocationList = mapLinks.get(key);
										if (readerLocationList == null) {
											readerLocationList = new ArrayList<ReaderLocation>();
											readerLocationList.add(value);
											mapLinks.put(key, readerLocationList);
										} else {
											readerLocationList.add(value);
										}
									}
								}

							}
						}

						reader.addLinks(entry.getKey(), mapLinks);
					} else if (entry.getKey().equals(reader.getId())) {
						Map<
								ReaderLocation,
								List<String>> mapTocId = new HashMap<ReaderLocation, List<String>>();
						for (JsonTocNextgenContent jsonContent : entry.getValue()) {
							for (JsonLocation jsonLocation : jsonContent.getLocations()) {
								ReaderLocation key = ReaderLocation.createReaderLocationFromString(jsonLocation.getType());
								key.setLocation(jsonLocation.getLocation());
								key.setReaderId(entry.getKey());

								List<String> tocIds = mapTocId.get(key);

								if (StringUtils.isNotEmpty(jsonContent.getTocId())) {
									if (tocIds == null) {
										tocIds = new ArrayList<String>();
										tocIds.add(jsonContent.getTocId());
										mapTocId.put(key, tocIds);
									} else {
										tocIds.add(jsonContent.getTocId());
									}
								}

							}
						}

						// Replaces the reader's item-id map with the one built here.
						reader.setItemIds(mapTocId);
					}
				}
			}
		}

	}

	/**
	 * Adds one TocInformation per reader id in the navigation JSON to the document's map, creating
	 * and attaching the map when the document has none; an id already present is replaced. Each
	 * TocInformation wraps a root TocContent whose children are built from that reader's flattened
	 * leaf entries.
	 */
	private void fillTocContentsFromTocNextgen(AVEDocument avDocument, JsonTocNextgen tocNextgen) {
		Map<
				String,
				TocInformation> mapTocInformations = avDocument.getTocInformations();

		if (mapTocInformations == null) {
			mapTocInformations = new HashMap<String, TocInformation>();
			avDocument.setTocInformations(mapTocInformations);
		}

		if (tocNextgen.getNavigations() != null && tocNextgen.getNavigations().getTocs() != null) {
			Map<
					String,
					List<JsonTocNextgenContent>> map = flattenContents(tocNextgen);

			for (Map.Entry<String, List<JsonTocNextgenContent>> entry : map.entrySet()) {
				TocContent tocContent = new TocContent(avDocument.getDocumentPath());
				TocInformation tocInformation = new TocInformation(entry.getKey(), tocContent);

				for (JsonTocNextgenContent jsonTocContent : entry.getValue()) {
					tocContent.addChildToc(getTocContentFromJsonTocNextgenContent(avDocument, jsonTocContent, entry.getKey()));
				}

				mapTocInformations.put(entry.getKey(), tocInformation);
			}
		}

	}

	/**
	 * Returns reader id to flattened leaf entries, or an empty map when the JSON, its navigations
	 * or its tocs are missing. Exceptions during flattening are printed; outside debug mode they
	 * are swallowed and leave a partial map, and in debug mode they are rethrown.
	 */
	private Map<String, List<JsonTocNextgenContent>> flattenContents(JsonTocNextgen jsonLinks) {
		Map<String, List<JsonTocNextgenContent>> map = new HashMap<String, List<JsonTocNextgenContent>>();

		try {
			if (jsonLinks != null && jsonLinks.getNavigations() != null && jsonLinks.getNavigations().getTocs() != null) {

				for (Entry<String, JsonTocNextgenData> entry : jsonLinks.getNavigations().getTocs().entrySet()) {
					List<JsonTocNextgenContent> resultList = new ArrayList<JsonTocNextgenContent>();

					fillContent(entry.getValue().getContent(), resultList);

					map.put(entry.getKey(), resultList);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			if (ReaderEngineConstants.DEBUG_MODE) {
				throw e;
			}
		}

		return map;
	}

	/**
	 * Returns every source entry whose non-empty tocId equals the target's. The result is never
	 * null, and it is empty when the target has no tocId or the source list is null or empty.
	 */
	private List<JsonTocNextgenContent> getCorrespondingSourceContent(List<JsonTocNextgenContent> jsonSourceList, JsonTocNextgenContent jsonTargetContent) {
		List<JsonTocNextgenContent> jsonSourceListResult = new ArrayList<JsonTocNextgenContent>();

		if (jsonTargetContent != null && !TextUtils.isEmpty(jsonTargetContent.getTocId()) && jsonSourceList != null && !jsonSourceList.isEmpty()) {
			for (JsonTocNextgenContent jsonSourceContent : jsonSourceList) {
				if (!TextUtils.isEmpty(jsonSourceContent.getTocId()) && jsonTargetContent.getTocId().equals(jsonSourceContent.getTocId())) {
					jsonSourceListResult.add(jsonSourceContent);
				}
			}
		}

		return jsonSourceListResult;
	}

	private AVEDocumentDescription getDocumentDescription(Document parser) {
		AVEDocumentDescription infoDescription = null;

		try {
			InputStream input = null;
			Document documentInfo = parser;
			if (parser == null) {
				DocumentBuilderFactory parserfactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = parserfactory.newDocumentBuilder();

				try {
					input = InputStreamFactory.getInstance().createInputStream(_documentPath + "/documentInfo.proj");
					documentInfo = builder.parse(input);
				} finally {
					IOUtils.closeQuietly(input);
				}
			}

			Element element = documentInfo.getDocumentElement();
			NodeList documentNode = element.getElementsByTagName("document");
			infoDescription = new AVEDocumentDescription();

			if (documentNode.getLength() > 0) {
				Node node = documentNode.item(0);
				Node data_node;
				String nodeName;
				NodeList mainNode = node.getChildNodes();

				for (int pos = 0; pos < mainNode.getLength(); pos++) {
					data_node = mainNode.item(pos);
					nodeName = data_node.getNodeName();

					// getTextContent includes the text of nested elements, so a structured child
					// yields all of its text joined.
					final String nodeValue = data_node.getTextContent();
					if (nodeName.contentEquals("title")) {
						infoDescription.setTitle(nodeValue);
					} else if (nodeName.contentEquals("cover")) {
						infoDescription.setCoverPath(nodeValue);
					} else if (nodeName.contentEquals("author")) {
						infoDescription.setAuthor(nodeValue);
					} else if (nodeName.contentEquals("bookId")) {
						infoDescription.setBookID(nodeValue);
					} else if (nodeName.contentEquals("publisher")) {
						infoDescription.setPublisher(nodeValue);
					} else if (nodeName.contentEquals("creator")) {
						infoDescription.setCreator(nodeValue);
					} else if (nodeName.contentEquals("freeText")) {
						infoDescription.setFreeText(nodeValue);
					}
				}
			}
		} catch (Exception e) {
			Log.e("AVEDocumentController", "getDocumentDescription " + e.toString());
			e.printStackTrace();
		}

		return infoDescription;
	}

	/**
	 * Returns 4 for the nextgen reflow reader type and -2 for every other type, including unknown
	 * ones. The value is passed to ReaderLocation.createReaderLocationFromInteger.
	 */
	private static int getLocationTypeFromReaderType(final String readerTypeString) {
		final Constants.ReaderType readerType = Constants.ReaderType.getReaderType(readerTypeString);

		int locationType = -2;

		if (Constants.ReaderType.ReaderTypePdf.equals(readerType)) {
			locationType = -2;
		} else if (Constants.ReaderType.ReaderTypeReflowHTML.equals(readerType)) {
			locationType = -2;
		} else if (Constants.ReaderType.ReaderTypeReflowNextgen.equals(readerType)) {
			locationType = 4;
		}

		return locationType;
	}

	/**
	 * Collects one StatSettings per <stats> element anywhere under the root whose type attribute
	 * is a key of sMapStatSettings, in document order; elements without a type or with an unknown
	 * type are skipped. A null DOM is handled as in getDocumentDescription, and an error ends the
	 * loop and returns the settings gathered so far.
	 */
	private List<StatSettings> getStatSettings(Document parser) {
		List<StatSettings> settingsList = new ArrayList<StatSettings>();
		try {

			InputStream input = null;
			Document documentInfo = parser;
			if (parser == null) {
				DocumentBuilderFactory parserfactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = parserfactory.newDocumentBuilder();

				try {
					input = InputStreamFactory.getInstance().createInputStream(_documentPath + "/documentInfo.proj");
					documentInfo = builder.parse(input);
				} finally {
					IOUtils.closeQuietly(input);
				}
			}

			Element element = documentInfo.getDocumentElement();
			NodeList statsNodes = element.getElementsByTagName("stats");
			for (int i = 0; i < statsNodes.getLength(); i++) {
				// The cast holds because getElementsByTagName returns only elements.
				Element statsElement = (Element) statsNodes.item(i);

				if (!statsElement.hasAttribute("type"))
					continue;

				String strType = statsElement.getAttribute("type");
				if (sMapStatSettings.containsKey(strType)) {
					StatSettings settings = sMapStatSettings.get(strType).process(statsElement);
					settingsList.add(settings);
				}
			}

		} catch (Exception e) {
			Log.e("AVEDocumentController", "getStatDescription " + e.toString());
			e.printStackTrace();
		}

		return settingsList;
	}

	/**
	 * Converts one navigation JSON entry and, recursively, its children into a TocContent tree,
	 * tagging every location with readerId. A null entry yields an empty root. When
	 * getDefaultLocation is still null after the locations are set, the first location is set as
	 * the reader location.
	 */
	private TocContent getTocContentFromJsonTocNextgenContent(AVEDocument avDocument, JsonTocNextgenContent jsonTocNextgenContent, final String readerId) {
		// On initialise le document la racine.
		final TocContent tocContentRoot = new TocContent(avDocument.getDocumentPath());
		if (jsonTocNextgenContent != null) {
			// On set l'ensemble des propriétés, si il y a, du AVTocNextgenContent.
			tocContentRoot.setTocId(jsonTocNextgenContent.getTocId());
			tocContentRoot.setAuthor(jsonTocNextgenContent.getAuthor());
			tocContentRoot.setPreview(jsonTocNextgenContent.getPreview());
			tocContentRoot.setSubTitle(jsonTocNextgenContent.getSubTitle());
			tocContentRoot.setTitle(jsonTocNextgenContent.getTitle());

			if (jsonTocNextgenContent.getDefault_location() != null) {
				final ReaderLocation readerLocation = ReaderLocation.createReaderLocationFromString(jsonTocNextgenContent.getDefault_location().getType());
				readerLocation.setLocation(jsonTocNextgenContent.getDefault_location().getLocation());
				readerLocation.setReaderId(readerId);

				tocContentRoot.setReaderLocation(readerLocation);
			}

			if (jsonTocNextgenContent.getLocations() != null && !jsonTocNextgenContent.getLocations().isEmpty()) {
				final List<ReaderLocation> readerLocations = new ArrayList<ReaderLocation>();
				for (JsonLocation jsonLocation : jsonTocNextgenContent.getLocations()) {
					final ReaderLocation readerLocation = ReaderLocation.createReaderLocationFromString(jsonLocation.getType());
					readerLocation.setLocation(jsonLocation.getLocation());
					readerLocation.setReaderId(readerId);

					readerLocations.add(readerLocation);
				}

				tocContentRoot.setLocations(readerLocations);

				if (tocContentRoot.getDefaultLocation() == null && !readerLocations.isEmpty()) {
					tocContentRoot.setReaderLocation(readerLocations.get(0));
				}
			}
		}

		// On ajoute tous les AVTocContent enfants génèré avec la même méthode.
		if (jsonTocNextgenContent != null && jsonTocNextgenContent.getContent() != null && !jsonTocNextgenContent.getContent().isEmpty()) {
			for (JsonTocNextgenContent jsonTocNextgenChild : jsonTocNextgenContent.getContent()) {
				tocContentRoot.addChildToc(getTocContentFromJsonTocNextgenContent(avDocument, jsonTocNextgenChild, readerId));
			}
		}

		return tocContentRoot;
	}

	/**
	 * Sets issueId from the element, or an empty string when the attribute is absent, for every
	 * stats type.
	 */
	private static void parseCommon(StatSettings settings, Element statsElement) {
		String issueId = statsElement.hasAttribute("issueId") ? statsElement.getAttribute("issueId") : "";
		settings.setIssueId(issueId);
	}

	/**
	 * Parse the xml file and return the List of {@link Reader}s defined within.
	 * 
	 * @param infoPath The path of the document folder holding the documentInfo file
	 * @param documentInfoParser The xml document to parse. If users pass a null parser, it will be created based on the given infoPath
	 * @return a list of {@link Reader}s
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public static List<Reader> parseDocumentInfo(String infoPath, Document documentInfoParser) throws IOException, ParserConfigurationException, SAXException {
		// A null DOM is parsed from infoPath, so callers may pass either form.
		Document documentInfo = documentInfoParser;
		if (documentInfo == null)
			documentInfo = createDomParserForPath(infoPath);

		// Builds Reader objects from the first <readers> element in document order. A second pass
		// then rewrites link targets, once every reader's type is known.
		Element infoElement = documentInfo.getDocumentElement();

		List<Reader> readers = new ArrayList<Reader>();
		Map<
				String,
				Reader> readersA = new HashMap<String, Reader>();

		final NodeList readersList = ((Element) infoElement.getElementsByTagName("readers").item(0)).getChildNodes();

		// Only child nodes named "reader" are used; whitespace text and other elements between
		// them are skipped.
		for (int i = 0; i < readersList.getLength(); ++i) {
			final Node readerNode = readersList.item(i);

			if ("reader".equals(readerNode.getNodeName())) {

				final Reader reader = new Reader();

				reader.setId(attributeValue(readerNode, "id"));
				reader.setType(attributeValue(readerNode, "type"));

				// The location type used for this reader's link sources. readersA lets the second
				// pass find target readers by id; a later reader with a duplicate id replaces the
				// earlier one there.
				final int readerLocationType = getLocationTypeFromReaderType(reader.getType());
				readersA.put(reader.getId(), reader);

				reader.setDocumentFileName(attributeValue(readerNode, "fileName"));

				reader.setSearchDatabaseFileName(attributeValue(readerNode, "searchDatabase"));
				reader.setSearchDatabaseUnicode61FileName(attributeValue(readerNode, "searchDatabaseUnicode61"));

				// The plural "orientations" attribute wins, then the singular "orientation", then
				// an empty string.
				String orientations = attributeValue(readerNode, "orientations");
				if (TextUtils.isEmpty(orientations))
					orientations = attributeValue(readerNode, "orientation");
				if (TextUtils.isEmpty(orientations))
					orientations = "";
				reader.setOrientation(orientations);

				reader.setStartReader(Constants.parseBoolean(attributeValue(readerNode, "startReader")));
				reader.setToc(attributeValue(readerNode, "toc"));

				reader.setGallery(attributeValue(readerNode, "gallery"));
				reader.setLinksRelativeFilePath(attributeValue(readerNode, "navigationDocument"));

				// These three attributes are applied only when present; otherwise the Reader keeps
				// its own defaults.
				if (attributeValue(readerNode, "templateName") != null) {
					reader.setTemplateName(attributeValue(readerNode, "templateName"));
				}

				if (attributeValue(readerNode, "engineName") != null) {
					reader.setEngineName(attributeValue(readerNode, "engineName"));
				}

				if (attributeValue(readerNode, "engineType") != null) {
					reader.setEngineType(Constants.parseInt(attributeValue(readerNode, "engineType")));
				}

				final NodeList nodes = readerNode.getChildNodes();
				final int nodesLength = nodes.getLength();
				// Process profiles and links
				for (int j = 0; j < nodesLength; j++) {
					final Node node = nodes.item(j);
					if (node.getNodeName().equals("profiles")) {
						final NodeList nodeSubnodes = node.getChildNodes();
						final int nodeSubNodesLength = nodeSubnodes.getLength();

						// Process profilesList
						for (int k = 0; k < nodeSubNodesLength; k++) {

							final Node linkProfileNode = nodeSubnodes.item(k);

							// Every child node of <profiles> is read for id and name attributes,
							// not only element nodes.
							final int id = Constants.parseInt(attributeValue(linkProfileNode, "id"));
							final String value = attributeValue(linkProfileNode, "name");

							reader.addProfile(id, value);
						}

					} else if (node.getNodeName().equals("link")) {
						final Map<
								ReaderLocation,
								List<ReaderLocation>> mapLinks = new HashMap<ReaderLocation, List<ReaderLocation>>();
						final NodeList nodeSubnodes = node.getChildNodes();
						final int nodeSubNodesLength = nodeSubnodes.getLength();
						// The link element's target attribute names the target reader id, which
						// keys this group of links on the reader.
						final String tag = attributeValue(node, "target");

						// Process link entries
						for (int k = 0; k < nodeSubNodesLength; k++) {

							final Node linkProfileNode = nodeSubnodes.item(k);
							final String keyValue = attributeValue(linkProfileNode, "source");
							final String valValue = attributeValue(linkProfileNode, "target");

							// Entries need both a source and a target. Source keys get this
							// reader's location type and id; targets start with type -2 and no
							// reader id until the second pass.
							if (StringUtils.isNotEmpty(keyValue) && StringUtils.isNotEmpty(valValue)) {
								final ReaderLocation key = ReaderLocation.createReaderLocationFromInteger(readerLocationType);
								key.setLocation(keyValue);
								key.setReaderId(reader.getId());

								final ReaderLocation value = ReaderLocation.createReaderLocationFromInteger(-2);
								value.setLocation(valValue);

								List<ReaderLocation> readerLocations = mapLinks.get(key);
								if (readerLocations == null) {
									readerLocations = new ArrayList<ReaderLocation>();
									readerLocations.add(value);
									mapLinks.put(key, readerLocations);
								} else {
									readerLocations.add(value);
								}
							}
						}

						reader.addLinks(tag, mapLinks);
					}
				}

				readers.add(reader);
			}
		}

		// Second pass: each link target location whose type differs from the target reader's
		// location type is replaced in place by one of that type carrying the target reader's id.
		// For example, a PDF reader linking to a nextgen reflow reader has targets created with
		// -2; the reflow type gives 4, so each becomes a type-4 location tagged with the reflow
		// reader's id. Targets whose type already matches, such as links to a PDF reader, are left
		// as created, without a reader id.
		for (Reader reader : readers) {
			Map<
					String,
					Map<
							ReaderLocation,
							List<ReaderLocation>>> links = reader.getLinks();

			for (final Entry<String, Map<ReaderLocation, List<ReaderLocation>>> linkEntry : links.entrySet()) {
				final int readerLocationType = getLocationTypeFromReaderType(readersA.get(linkEntry.getKey()).getType());
				final String readerId = readersA.get(linkEntry.getKey()).getId();

				for (Entry<ReaderLocation, List<ReaderLocation>> targetLocationEntry : linkEntry.getValue().entrySet()) {
					final ListIterator<ReaderLocation> targetLocationListIt = targetLocationEntry.getValue().listIterator();

					while (targetLocationListIt.hasNext()) {
						final ReaderLocation targetLocation = targetLocationListIt.next();

						if (readerLocationType != targetLocation.getLocationType()) {
							final ReaderLocation newReaderLocation = ReaderLocation.createReaderLocationFromInteger(readerLocationType);
							newReaderLocation.setLocation(targetLocation.getLocation());
							newReaderLocation.setReaderId(readerId);
							targetLocationListIt.set(newReaderLocation);
						}
					}
				}
			}
		}

		return readers;
	}

	/**
	 * Returns the TOC parsed from toc.xml in the document folder when that file exists. Otherwise
	 * it re-reads documentInfo and uses the toc file of the first start reader whose file exists.
	 * Returns null when nothing is found or an error occurs; errors are only logged.
	 */
	public static TocContent parseTocFile(AVEDocument avDocument) {
		if (new File(avDocument.getDocumentPath() + File.separator + "toc.xml").exists()) {
			final TocContentParser tocParser = new TocContentParser(avDocument, avDocument.getDocumentPath() + File.separator + "toc.xml");
			return tocParser.parseDocument();
		} else {
			try {
				final Document documentInfoParser = AVEDocumentController.createDomParserForPath(avDocument.getDocumentPath());
				List<Reader> readers = AVEDocumentController.parseDocumentInfo(avDocument.getDocumentPath(), documentInfoParser);

				for (Reader reader : readers) {
					if (reader.isStartReader()) {
						final String toc = reader.getToc();

						if (new File(avDocument.getDocumentPath() + File.separator + toc).exists()) {
							final TocContentParser tocParser = new TocContentParser(avDocument, avDocument.getDocumentPath() + File.separator + toc);
							return tocParser.parseDocument();
						}
					}
				}
			} catch (Exception e) {
				Log.e("parseTocFile", "" + e);
			}

		}

		return null;
	}

	/**
	 * Re-reads documentInfo.proj from the document path instead of reusing the DOM parsed during
	 * the build.
	 */
	public AVEDocumentDescription getDocumentDescription() {
		return getDocumentDescription(null);
	}

	/**
	 * Null until a folder build has parsed documentInfo.
	 */
	public List<Reader> getReaders() {
		return _readers;
	}

	/**
	 * Builds the document
	 * 
	 * @return the document if the parsing succeed else null
	 */
	public AVEDocument parseDocument() {
		// Synchronous build on the calling thread; failures are logged and yield null. It neither
		// sets _documentBuilt nor calls the listener itself.
		try {
			buildDocumentFromFile();
		} catch (Exception e) {
			Log.e("AVEDocumentController", "Exception : " + e.toString());
			return null;
		}

		return _document;
	}

	/**
	 * Parse the document asynchronously. A call to setOnDocumentParsedListener is mandatory to trigger the callback.
	 */
	public void parseDocumentAsync() {
		// Parsing runs on a new plain thread; the result reaches the listener only through
		// _handler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					buildDocumentFromFile();

					// Holds the controller's monitor so that setting _documentBuilt and reading
					// the translation flag cannot interleave with comicsRendererReady. The
					// listener is posted here only if translation is already ready; otherwise
					// comicsRendererReady posts it later.
					synchronized (AVEDocumentController.this) {
						_documentBuilt.set(true);
						if (_isTranslationSystemInitialized.get()) {
							_handler.post(new Runnable() {

								@Override
								public void run() {
									performAVEDocumentParsedListener(true, _document);
								}
							});
						}
					}

				} catch (Exception e) {
					Log.e("AVEDocumentController", "Exception : " + e.toString());
					e.printStackTrace();
					// Any failure is reported as false with a null document, posted through the
					// handler like a success.
					_handler.post(new Runnable() {

						@Override
						public void run() {
							performAVEDocumentParsedListener(false, null);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Does nothing when no listener is set, and runs on whichever thread calls it.
	 */
	public void performAVEDocumentParsedListener(boolean success, AVEDocument document) {
		if (_onAVEDocumentParsedListener != null) {
			_onAVEDocumentParsedListener.onAVEDocumentParsed(success, document);
		}

	}

	/**
	 * Set a custom GUI.xml file path, used instead of the document's own gui file.
	 * 
	 * @param filePath a GUI.xml path. Null or empty values are ignored
	 */
	public void setGuiXmlPath(String filePath) {
		if (!TextUtils.isEmpty(filePath)) {
			_guiXmlPath = filePath;
		}
	}

	/**
	 * Set the OnDocumentParsedListener.
	 * 
	 * @param callback the listener notified when parsing ends
	 */
	public void setOnDocumentParsedListener(OnAVEDocumentParsedListener callback) {
		// The listener is read when the posted callback runs, so it must be set by then for the
		// result to be delivered.
		_onAVEDocumentParsedListener = callback;
	}

	public interface OnAVEDocumentParsedListener {

		/**
		 * The controller itself passes false only together with a null document.
		 */
		void onAVEDocumentParsed(boolean isSuccess, AVEDocument avDocument);
	}

	/**
	 * Builds one StatSettings from a <stats> element; the implementations are the entries of
	 * sMapStatSettings.
	 */
	protected interface ProcessSettings {

		StatSettings process(Element element);
	}

}
