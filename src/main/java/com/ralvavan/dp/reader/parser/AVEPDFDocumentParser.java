/*
 * Builds an AVEDocument from a PDF-based document XML as a SAX handler, one element at a time.
 * Each spread element, or each page found outside a spread, becomes an Article that holds one
 * Spread. When the spread closes it gets background layout elements: PDF, image or comics. Boolean
 * mode flags set on start tags and cleared on end tags decide how an element is read, so the same
 * tag name (spread, page) means different things inside pages, sections or structure. The
 * structure block looks spreads up in _spreads by pageId, so it only finds spreads whose pages
 * block came earlier. Scenes and shots gathered there feed reading-motion chains and per-scene
 * layout elements, which are parsed by a delegated LEParser while _collectXML is set; closing
 * structure_info then assigns every page its location.
 */
package com.ralvavan.dp.reader.parser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.engine.ReaderEngineSettings;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Media;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingMotionDescription;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.dp.reader.model.Section;
import com.ralvavan.dp.reader.model.SectionList;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.json.JSONModelBuilder;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageComicsDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.parser.layoutelements.LEMarkerParser;
import com.ralvavan.dp.reader.parser.layoutelements.LEParser;
import com.ralvavan.dp.reader.parser.layoutelements.LEParserFactory;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.crypto.MD5;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for PDF based AVE documents.
 */

public class AVEPDFDocumentParser extends AVEDocumentParser {

    private static final String LOG_TAG = "AVEPDFDocumentParser";

    //-------------------------------------------------------------------------
    // Private variables
    //-------------------------------------------------------------------------

    private static int PAGE_INDEX;

    /**
     * Mode flags, each raised by a start tag and lowered by the matching end tag. _parseSection
     * decides whether a spread tag opens a new article (false) or only adds a page reference to
     * the current section (true). _parseStructure turns page tags into lookups of finished spreads
     * instead of new pages.
     */
    private boolean _parseSections;
    private boolean _parseSection;
    private boolean _parseStructure;
    private boolean _parseReader;
    private boolean _parseMedias;
    private boolean _parsePages;

    /**
     * Spread under construction between a spread (or spread-less page) start tag and its end tag;
     * null between spreads. Inside structure it holds the finished spread chosen by the last page
     * tag, and scenes attach to it.
     */
    private Spread _currentSpread;
    private Section _currentSection;

    /**
     * Media filled by media and locale tags; it is stored in the document when the media tag
     * closes.
     */
    private Media _currentMedia;

    // For PDF Layout
    private Article _currentArticle;
    /**
     * Incremented before each new article, so the first spread gets 0; stays -1 until one is seen.
     * It also feeds comics spread indexes and getCurrentArticleIndex.
     */
    private int _articleIndex = -1;
    /**
     * Position of the next page within the current spread; pre-incremented per page so the first
     * page is 0, and reset to -1 when the spread closes.
     */
    private int _indexInSpread = -1;

    /**
     * Finished spreads keyed by their index (the pageId attribute, or the page's index for a
     * synthesized spread); structure page tags use it to pick the spread their scenes belong to.
     */
    private Map<String, Spread> _spreads = new HashMap<>();

    // For Structure tracability
    private Map<String, Spread> _scenes = new HashMap<>();
    /**
     * Scene id to rectangle, in the raw x, y, width, height units of the scene attributes; used as
     * the zone of reading zones and as the frame of per-scene layout elements.
     */
    private Map<String, Constants.Rect> _sceneRects = new HashMap<>();
    /**
     * Scene id to the type attribute of its most recent shot; a scene with two shots of types 1
     * and 2 ends with type 2.
     */
    private Map<String, String> _sceneTypes = new HashMap<>();             // For structure information (SmartReading / Zooming)

    /**
     * Shot ids in document order. Together with _shots (shot to owning scene) and _shotRects (shot
     * to rectangle), they let each reading zone copy its shots in source order.
     */
    private List<String> _shotsId = new ArrayList<>();
    private Map<String, Constants.Rect> _shotRects = new HashMap<>();
    private Map<String, String> _shots = new HashMap<>();

    /**
     * Scene whose scene tag is open; shot and actions tags are ignored while it is null.
     */
    private String _currentScene;
    private String _currentShotId;

    // For reading motion
    private ReadingMotionDescription _currentRMDescription;                // reading motion description
    /**
     * Spread to its open ReadingMotion, created afresh for each populateReadingMotions call and
     * set to null at its end.
     */
    private Map<Spread, ReadingMotion> _currentMotions;

    // For reader parsing
    private String _currentReaderStartScene;
    /**
     * Attributes of the open reader tag, read when its extra or smartReading/smartZooming child
     * closes and cleared when the reader closes.
     */
    private String _currentReaderEndScene;
    private String _currentReaderType;
    private String _currentReaderSceneList;

    // Others
    private boolean _collectPageWithoutSpread = false;
    /**
     * True while inside an extra element, so that closing smartReading/smartZooming there does not
     * build motions a second time; the extra end tag builds them itself.
     */
    private boolean _parseExtra = false;

    //-------------------------------------------------------------------------
    // Parsing Layout Elements
    //-------------------------------------------------------------------------

    private String _currentLayoutNode;                                    // Node that contains a layout element description (ex : region, sound, ...)
    /**
     * While true, every start, characters and end event is forwarded to _layoutElementParser
     * instead of being dispatched here.
     */
    private boolean _collectXML;
    /**
     * Delegate chosen by LEParserFactory from _currentLayoutNode; null until the first child
     * element of actions or extra arrives, or when the factory has no parser for that name.
     */
    private LEParser<? extends LayoutElementDescription> _layoutElementParser;

    //-------------------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------------------

    public AVEPDFDocumentParser(Context context,
                                 String documentFolderPath,
                                 @Nullable AVEDocumentParser.Options options) {
        // PAGE_INDEX is static, so it is shared by all instances and restarts at 0 whenever a new
        // parser is built.
        super(context, documentFolderPath, options);
        // Running page number across the whole document, handed out to each page (and to page-less
        // spreads) in parse order.
        PAGE_INDEX = 0;
    }


    //--------------------------------------------------------------------------
    // Utils
    //--------------------------------------------------------------------------

    private void populatePage(Attributes attrs, Page page) {
        // Copies the common attributes of a spread or page tag into the given Page and registers
        // it as a document part.
        page.setIndex(attrs.getValue("pageId"));
        // A page nested in an open spread takes its files from the spread's resource folder. The
        // spread itself, or a page with no spread open, uses its own "ressource" attribute.
        String resourcesName = (page != _currentSpread && _currentSpread != null) ? _currentSpread.getResourceName() : attrs.getValue("ressource");

        int pageContentMode = Constants.parseInt(attrs.getValue("pageContentMode"), -1);
        page.setPageContentMode(pageContentMode);
        // The stored resource name is always the element's own attribute, even when the paths
        // below were built from the spread's resource.
        page.setResourceName(attrs.getValue("ressource"));
        page.setResourcesPath(computeAbsolutePath(resourcesName, ""));

        _aveDocument.addPart(resourcesName, page);

        String id = attrs.getValue("id");
        // The "id" attribute wins; only when it is absent is "singlePageId" read instead.
        String attrId = (id == null) ? "singlePageId" : "id";
        page.setId(attrs.getValue(attrId));

        String name = attrs.getValue("name");
        page.setName(name);

        String fileName = attrs.getValue("fileName");
        page.setFileName(fileName);

        String previewFileName = attrs.getValue("preview");
        if (!TextUtils.isEmpty(previewFileName)) {
            // The preview path is resolved inside the resource folder through computeAbsolutePath,
            // while the thumbnail below sits directly under the document root.
            page.setPreviewFilePath(computeAbsolutePath(resourcesName, previewFileName));
        }

        String thumbnailFileName = attrs.getValue("thumbnail");
        if (!TextUtils.isEmpty(thumbnailFileName)) {
            page.setThumbnailFilePath(_documentPath + File.separator + thumbnailFileName);
        }

        String stats = attrs.getValue("statsInfo");
        String statTag = attrs.getValue("stat");
        // "statsInfo" takes priority over "stat"; with neither present the tag is null.
        stats = (stats == null) ? statTag : stats;
        page.setStatTag(stats);

        String widthStr = attrs.getValue("width");
        String heightStr = attrs.getValue("height");
        // Size and scale are set only when both dimensions are present. Scale compares the page
        // width with the device display width: width 1536 on a 768-pixel-wide display gives 2.0.
        if ((widthStr != null) && (heightStr != null)) {
            Point size = DeviceUtils.getDisplaySize(_context);

            float width = Constants.parseFloat(widthStr);
            float height = Constants.parseFloat(heightStr);

            float deviceWidth = size.x;
            page.setSize(new Constants.Size(width, height));
            page.setOriginalScale(width / deviceWidth);
        }

        String indexInPdfStr = attrs.getValue("indexInPdf");

        // Left unset when the attribute is absent; createLEPDFDescription uses this value as the
        // PDF page number and in the unique id.
        if (indexInPdfStr != null) {
            page.setIndexInPDF(Constants.parseInt(indexInPdfStr));
        }
        String backgroundColor = attrs.getValue("backgroundColor");
        page.setBackgroundColor(backgroundColor);

        // Links the current spread id to its article's first page. This runs when the spread
        // itself is populated and again for each of its pages, so one spread id can be registered
        // several times. A page that opens a synthesized spread registers none, because the spread
        // does not exist yet when it is populated.
        if (_currentSpread != null && _currentSpread.getId() != null) {
            Anchor anchor =  new Anchor(_currentSpread.getId());
            anchor.setArticleIndex(_currentSpread.getArticleIndex());
            anchor.setPageIndexInArticle(0);
            registerAnchor(anchor);
        }
    }

    // Background buffer image is Layout Element Image Description
    private void buildLayoutElementsBackground(Spread currentSpread) {
        // Adds the background layout elements of a finished spread, choosing PDF, plain image or
        // comics form from the file names and the comics settings.
        LayoutElementDescription bckgroundImageDescription;

        // Especial case, no Page
        if (currentSpread.getPages().isEmpty()) {
            // Without child pages the spread is its own single page, drawn from the origin; a file
            // name containing ".pdf" selects the PDF form.
            Constants.Point loc = new Constants.Point(0, 0);
            if (currentSpread.getFileName().contains(".pdf")) {
                bckgroundImageDescription = createLEPDFDescription(currentSpread, currentSpread, loc);
            }
            else {
                bckgroundImageDescription = createLEImageDescription(currentSpread, currentSpread, loc);
            }

            currentSpread.addBackgroundElement(bckgroundImageDescription);
        }

        // Spread with pages
        else {
            // Non-comics mode builds one background per page. Each page is placed at the spread's
            // x offset for its index and centered vertically: a spread of height 1000 with a page
            // of height 800 gives y = 100.
            int numberOfPagesInSpread = currentSpread.getPages().size();

            JSONModelBuilder jsonModelBuilder = _aveDocument.getJSONModelBuilder();

            // The comics form needs both a JSON model builder and comics settings; if either is
            // missing, the per-page form is used.
            if (jsonModelBuilder == null || ReaderEngineSettings.COMICS_SETTINGS == null) {
                for (int i = 0; i < numberOfPagesInSpread; i++) {
                    Page page = currentSpread.getPages().get(i);

                    Constants.Point loc = new Constants.Point(currentSpread.getOffsetXForPageAtIndex(i),
                            (currentSpread.getSize().height - page.getSize().height) / 2);

                    // Use a PDF description when the page file is a PDF
                    if (!TextUtils.isEmpty(page.getFileName()) && page.getFileName().contains(".pdf")) {
                        bckgroundImageDescription = createLEPDFDescription(currentSpread, page, loc);
                    }
                    else {
                        bckgroundImageDescription = createLEImageDescription(currentSpread, page, loc);
                    }

                    // Add the LE above PDF
                    currentSpread.addBackgroundElement(bckgroundImageDescription);
                }
            }
            // Comics reader
            else {
                Page page, nextPage;

                // Comics mode packs up to two pages into a single element with left and right
                // images; a spread with any other page count gets no comics background.
                if (numberOfPagesInSpread == 2) {
                    page = currentSpread.getPages().get(0);
                    nextPage = currentSpread.getPages().get(1);
                    bckgroundImageDescription = createLEImageComicsDescription(currentSpread, page, nextPage);

                    currentSpread.addBackgroundElement(bckgroundImageDescription);
                }
                else if (numberOfPagesInSpread == 1) {
                    page = currentSpread.getPages().get(0);
                    nextPage = null;

                    bckgroundImageDescription = createLEImageComicsDescription(currentSpread, page, nextPage);

                    currentSpread.addBackgroundElement(bckgroundImageDescription);
                }

            }
        }
        // Marked in every branch, including the comics branch that adds nothing.
        currentSpread.setHasPreview(true);
    }

    /**
     * Builds one comics background covering the whole spread from a left page and an optional
     * right page.
     */
    private LayoutElementDescription createLEImageComicsDescription(Spread pageSpread,
                                                   Page page,
                                                   Page nextPage) {
        String absolutePath, absoluteNextPagePath;
        File imgFile, nextPageImgFile;

        Constants.Size layoutSize = pageSpread.getSize();

        // The frame is the unit rectangle, so the element spans the whole layout whatever the page
        // sizes are.
        Constants.Size size = new Constants.Size(1, 1);
        Constants.Point loc = new Constants.Point(0, 0);
        Constants.Rect frame = new Constants.Rect(loc, size);

        LEImageComicsDescription backgroundDesc = new LEImageComicsDescription();
        backgroundDesc.setUniqueID(_aveDocument.createUniqueId());
        backgroundDesc.setParentPage(pageSpread);
        backgroundDesc.setRelativeFrame(frame, layoutSize);
        backgroundDesc.setUserInteractionEnable(true);

        // The declared size is twice the spread size in both directions; a 768x1024 spread yields
        // 1536x2048.
        backgroundDesc.setSize(new Constants.Size(layoutSize.width * 2, layoutSize.height * 2));
        // Uses the article index current at call time, which is the spread being closed because
        // this runs from its end tag.
        backgroundDesc.setSpreadIndex(_articleIndex);

        backgroundDesc.setPanelingUrl(ReaderEngineSettings.COMICS_SETTINGS.PANELING_FILE_PATH);
        backgroundDesc.setTranslationUrl(ReaderEngineSettings.COMICS_SETTINGS.TRANSLATION_FILE_PATH);

        // Set up the left image source
        // The left page is expected to never be null
        String filename = page.getFileName();
        // Image file chosen from the page file in the spread's resource folder, then the preview
        // path, then the thumbnail path, taking the first non-empty one.
        absolutePath = StringUtils.firstNonNullOrEmpty(computeAbsolutePath(pageSpread.getResourceName(), filename),
                                                    page.getPreviewFilePath(),
                                                    page.getThumbnailFilePath());
        imgFile = new File(absolutePath);

        // A missing file is only logged; the description is still returned pointing at it.
        if (!imgFile.exists()) {
            Log.e(LOG_TAG, "Background left image file (" + imgFile + ") don't exists, zave either corrupted or illformed.");
        }

        // The relative path is the spread resource name plus the file's name, whichever of the
        // three candidates was picked.
        FileSource fileSource = new FileSource(Constants.FileSourceType.File,
                        pageSpread.getResourceName() + File.separator + imgFile.getName(),
                        imgFile.getAbsolutePath());

        backgroundDesc.setLeftFileSource(fileSource);

        // Set up the right image source
        if (nextPage != null) {
            // Same fallback order for the right-hand page; with no next page the right source
            // stays unset.
            absoluteNextPagePath = StringUtils.firstNonNullOrEmpty(computeAbsolutePath(pageSpread.getResourceName(),
                    nextPage.getFileName()),
                    nextPage.getPreviewFilePath(),
                    nextPage.getThumbnailFilePath());
            nextPageImgFile = new File(absoluteNextPagePath);

            if (!nextPageImgFile.exists()) {
                Log.e(LOG_TAG, "Background right image file (" + nextPageImgFile + ") don't exists, zave either corrupted or illformed.");
            }

            fileSource = new FileSource(Constants.FileSourceType.File,
                                        pageSpread.getResourceName() + File.separator + nextPageImgFile.getName(),
                                        nextPageImgFile.getAbsolutePath());

            backgroundDesc.setRightFileSource(fileSource);
        }
        return backgroundDesc;
    }

    /**
     * Builds an image background for one page, framed in coordinates relative to the spread.
     */
    private LEImageDescription createLEImageDescription(Spread pageSpread,
                                               Page page,
                                               Constants.Point loc) {
        String absolutePath;
        File imgFile;

        Constants.Size layoutSize = pageSpread.getSize();
        Constants.Size pageSize = page.getSize();

        // Frame in fractions of the spread: a 768x1024 page at (768, 0) in a 1536x1024 spread
        // becomes origin (0.5, 0) and size (0.5, 1).
        Constants.Size size = new Constants.Size(pageSize.width / layoutSize.width,
                pageSize.height / layoutSize.height);
        Constants.Point pageLoc = new Constants.Point(loc.x / layoutSize.width,
                loc.y / layoutSize.height);
        Constants.Rect frame = new Constants.Rect(pageLoc, size);

        // BACKGROUND IMAGE
        LEImageDescription backgroundDesc = new LEImageDescription();
        backgroundDesc.setUniqueID(_aveDocument.createUniqueId());
        backgroundDesc.setRelativeFrame(frame, layoutSize);
        // Unit transform rect: the whole image is shown with no crop.
        backgroundDesc.setRelativeTransformRect(new RectF(0f, 0f, 1f, 1f));
        backgroundDesc.setIsButton(false);
        backgroundDesc.setFullScreen(false);
        backgroundDesc.setTransparentInLayout(false);
        backgroundDesc.setCellBackgroundColor(0);
        backgroundDesc.setPanZoom(false);
        backgroundDesc.isBackgroundEnrichment(true);

        String filename = page.getFileName();
        // An empty page file name becomes null, so the preview and then the thumbnail path are
        // tried instead of a path ending in an empty name.
        absolutePath = StringUtils.firstNonNullOrEmpty(TextUtils.isEmpty(filename) ? null : computeAbsolutePath(pageSpread.getResourceName(), filename),
                                                    page.getPreviewFilePath(),
                                                    page.getThumbnailFilePath());
        imgFile = new File(absolutePath);

        if (!imgFile.exists()) {
            Log.e(LOG_TAG, "Background image file (" + imgFile + ") don't exists, zave either corrupted or illformed.");
        }

        backgroundDesc.setFileSource(new FileSource(Constants.FileSourceType.File,
                pageSpread.getResourceName() + File.separator + imgFile.getName(),
                imgFile.getAbsolutePath()));
        // Stores the folder and bare name of the chosen file separately.
        backgroundDesc.setFileName(imgFile.getParent(),imgFile.getName());
        return backgroundDesc;
    }

    /**
     * Builds documentPath/partFolder/resourceName/fileName. The part folder is added only when
     * resourceName does not already start with it. The resource segment is dropped when
     * resourceName is empty or fileName already starts with the part folder, leaving two adjacent
     * separators, e.g. "/doc//p.pdf".
     */
    protected String computeAbsolutePath(String resourceName, String fileName) {
        String partFolder = ReaderEngineConstants.ZAVE_PART_FOLDER;
        String separator = File.separator;
        String partPrefix = partFolder + separator;
        // Prefix the resource with the part folder unless one of the paths already contains it
        String resourcePath = TextUtils.isEmpty(resourceName) || fileName != null && fileName.startsWith(partPrefix) ? ""
                : resourceName.startsWith(partPrefix) ? resourceName : partPrefix + resourceName;
        // For resource "r" and file "a.pdf" the result is documentPath/<part folder>/r/a.pdf. A
        // null fileName is concatenated as the text "null".
        return _documentPath + separator + resourcePath + separator + fileName;
    }

    /**
     * Builds the PDF background for one page of a spread, or for a page-less spread passed as both
     * arguments.
     */
    public LEPDFDescription createLEPDFDescription(Spread pageSpread,
                                                   Page page,
                                                   Constants.Point point) {
        FileSource fileSource = new FileSource();
        fileSource.setType(Constants.FileSourceType.File);
        fileSource.setRelativePath(page.getFileName());
        // Both the relative and absolute paths use the page's own file name, resolved against the
        // spread's resource folder.
        fileSource.setAbsoluteFilePath(computeAbsolutePath(pageSpread.getResourceName(), page.getFileName()));
        boolean tileOnlyWhenScaled = false;

        // Check if there is en HQ concatenated preview to activate the tiling display mode for image rendering
        String previewPath = pageSpread.getPreviewFilePath();

        // A JPEG or PNG preview on the spread turns on tiling only when scaled; any other preview,
        // or none, leaves it off.
        if (!TextUtils.isEmpty(previewPath)
                && (previewPath.contains(".jpg") || previewPath.contains(".png"))) {
            tileOnlyWhenScaled = true;
        }

        Constants.Size layoutSize = pageSpread.getSize();
        Constants.Size pageSize = page.getSize();

        Constants.Size size = new Constants.Size(pageSize.width / layoutSize.width,
                pageSize.height / layoutSize.height);

        // Divides the caller's point in place to make it relative, so callers pass a freshly
        // created point each time.
        point.x /= layoutSize.width;
        point.y /= layoutSize.height;

        Constants.Rect frame = new Constants.Rect(point, size);

        LEBackgroundPDFDescription layoutElementDescription = new LEBackgroundPDFDescription();

        // Source rect is the whole PDF page in unit coordinates.
        layoutElementDescription.setSrcRect(new Constants.Rect(0, 0, 1f, 1f));
        layoutElementDescription.setRelativeFrame(frame, pageSpread.getSize());

        layoutElementDescription.setParentPage(page);
        layoutElementDescription.setFileSource(fileSource);
        layoutElementDescription.setPageIndex(page.getIndexInPDF());
        layoutElementDescription.setBackgroundColor(Color.WHITE);
        layoutElementDescription.setTileOnlyWhenScaledEnabled(tileOnlyWhenScaled);

        String uuid;
        String resource = page.getFileName();

        // Falls back to the spread's file name, then to an empty string, so the hash input is
        // never null.
        if (TextUtils.isEmpty(resource))
            resource = pageSpread.getFileName();

        if (resource == null)
            resource = "";

        // Unlike the image descriptions this id is derived, not freshly generated, so the same
        // page gives the same id on every parse: file "a.pdf", article 3, PDF page 2 hashes
        // "a.pdf3-2".
        uuid = MD5.getHashString(resource + page.getArticleIndex() + "-" + page.getIndexInPDF());
        layoutElementDescription.setUniqueID(uuid);

        // Add the background image information
        if (page != pageSpread &&
                (!TextUtils.isEmpty(page.getPreviewFilePath()) || !TextUtils.isEmpty(page.getThumbnailFilePath()))) {
            // Preview and thumbnail are attached only for a real child page, never when the spread
            // is drawn as its own page.
            layoutElementDescription.setBackgroundImagePath(page.getPreviewFilePath());
            layoutElementDescription.setBackgroundThumbPath(page.getThumbnailFilePath());
        }

        return layoutElementDescription;
    }

    /**
     * Returns the single open motion of a spread in _currentMotions, creating one tagged with the
     * spread index on first use.
     */
    private ReadingMotion getOrCreateReadingotionForSpread(String sceneKey, Spread spread) {
        ReadingMotion readingMotion = _currentMotions.get(spread);

        if (readingMotion == null) {
            readingMotion = new ReadingMotion();
            readingMotion.setPageID(spread.getIndex());
            _currentMotions.put(spread, readingMotion);
        }

        return readingMotion;
    }

    /**
     * Walks the scenes in reading order, grouping consecutive scenes on one spread into a motion's
     * zones and chaining motions forward and backward when the spread changes.
     */
    private void populateReadingMotions(String[] sceneList) {
        _currentMotions = new HashMap<Spread, ReadingMotion>();

        // The walk starts on the first scene's spread; currentPage only moves when a scene lies on
        // a different spread.
        Spread currentPage = _scenes.get(sceneList[0]);
        Spread currentSpread;
        String sceneKey;

        // Only "730" keeps its own type; every other reader type, including "712", is recorded as
        // "711".
        String typeMode = _currentReaderType.contentEquals("730") ? "730" : "711";

        for (int sceneIndex = 0; sceneIndex < sceneList.length; sceneIndex++) {
            sceneKey = sceneList[sceneIndex];
            currentSpread = _scenes.get(sceneKey);

            // The motion of the spread being read gets the shared description on every step, even
            // when the zone lands on the next spread.
            ReadingMotion readingMotion = getOrCreateReadingotionForSpread(sceneKey, currentPage);
            readingMotion.setReadingMotionDescription(_currentRMDescription);

            // Case 1 : Same page
            if (currentPage == currentSpread) {
                // Scene on the same spread: add it as one more zone of that spread's motion.
                ReadingZone currentZone = new ReadingZone();
                currentZone.setSceneID(sceneKey);
                currentZone.setZone(_sceneRects.get(sceneKey));
                // Zone type comes from the scene's last shot type, parsed as an integer.
                currentZone.setType(Constants.ReadingZoneType.getReadingZoneType(Constants.parseInt(_sceneTypes.get(sceneKey))));

                // Raw transfer in zoning
                for (String shotId : _shotsId) {
                    // Copies the shots whose owning scene is this scene, in document order.
                    if (_shots.get(shotId).equals(sceneKey)) {
                        currentZone.getShots().add(shotId);
                        currentZone.getShotRects().put(shotId, _shotRects.get(shotId));
                    }
                }

                readingMotion.getReadingZones().add(currentZone);
                readingMotion.setType(typeMode);
            }
            else {
                // Case 2 : Next page
                ReadingMotion nextReadingMotion = getOrCreateReadingotionForSpread(sceneKey, currentSpread);

                // Case 3 : Oups next page sequence is used  ! So we have to replicate scenes on different sequence
                if (nextReadingMotion.getNextReadingMotion() != null) {
                    // The spread's open motion already points forward, so the chain is coming back
                    // to a spread it left. That motion is archived on the spread and a fresh one
                    // starts. Example: scenes s1, s2 on A, s3 on B, s4 on A give A's first motion
                    // (s1, s2) then B (s3) then A's second motion (s4), with A ending up holding
                    // two motions.
                    currentSpread.getReadingMotions().add(nextReadingMotion);
                    _currentMotions.remove(currentSpread);
                    nextReadingMotion = getOrCreateReadingotionForSpread(sceneKey, currentSpread);
                }

                // Zone for the scene that opened the next spread's motion, built the same way as
                // the same-spread case.
                ReadingZone currentZone = new ReadingZone();

                currentZone.setZone(_sceneRects.get(sceneKey));
                currentZone.setSceneID(sceneKey);
                currentZone.setType(Constants.ReadingZoneType.getReadingZoneType(Constants.parseInt(_sceneTypes.get(sceneKey))));

                nextReadingMotion.getReadingZones().add(currentZone);
                nextReadingMotion.setType(typeMode);
                nextReadingMotion.setReadingMotionDescription(_currentRMDescription);

                // Raw transfer in zones
                for (String shotId : _shotsId) {
                    if (_shots.get(shotId).equals(sceneKey)) {
                        currentZone.getShots().add(shotId);
                        currentZone.getShotRects().put(shotId, _shotRects.get(shotId));
                    }
                }

                // Double link: the motion of the spread being left points to the new spread's
                // motion, and back again.
                readingMotion.setNextReadingMotion(nextReadingMotion);
                nextReadingMotion.setPreviousReadingMotion(readingMotion);
                // The reading continues from the spread just entered.
                currentPage = currentSpread;
            }
        }

        // Transfer in definitive Maps
        for (Map.Entry<Spread, ReadingMotion> entry : _currentMotions.entrySet()) {
            // Moves every still-open motion into its spread's list; motions archived during the
            // walk were added earlier, so each spread keeps its motions in the order they were
            // closed.
            entry.getKey().getReadingMotions().add(entry.getValue());
        }

        // Clear temporary Maps
        _currentMotions = null;
    }

    /**
     * Gives every article's page, and every page inside a spread, a PagePositionLocation; called
     * when structure_info closes, after articles and sections exist.
     */
    private void computeLocation() {
        SectionList sectionList = _aveDocument.getSectionList();
        List<Article> allArticles = _aveDocument.getArticles();
        int sectionIndex = 0;
        int pageIndexInSection;
        int indexInSpread;

        // For SectionList and no Section like PDF Multi File
        if (sectionList != null) {
            // Articles are taken in document order, one per page-index entry across all sections;
            // only the number of entries counts, not their values. Sections with 2 and 3 entries
            // give articles 0-1 positions (0,0),(0,1) and articles 2-4 positions
            // (1,0),(1,1),(1,2).
            int totalIndex = 0;
            for (Section section: sectionList.getSectionList()) {
                pageIndexInSection = 0;
                for (Integer pageIndexInPart: section.getPageIndexesList()) {
                    // Entries beyond the number of articles are skipped, while the section still
                    // advances its index.
                    if (totalIndex < allArticles.size()) {
                        Article article = allArticles.get(totalIndex);
                        Page currentPage = article.getCurrentPage(_context);
                        // The spread's own location uses 0 as index in spread; its child pages
                        // then get 0, 1, ... in that last slot.
                        currentPage.setLocation(new PagePositionLocation(
                                        _options._currentReaderId,
                                        sectionIndex,
                                        pageIndexInSection,
                                        0));

                        if (currentPage instanceof Spread) {
                            Spread spread = (Spread)currentPage;

                            indexInSpread = 0;
                            for (Page page: spread.getPages()) {
                                page.setLocation(new PagePositionLocation(
                                                    _options._currentReaderId,
                                                    sectionIndex,
                                                    pageIndexInSection,
                                                    indexInSpread));
                                indexInSpread++;
                            }
                        }
                        pageIndexInSection++;
                        totalIndex++;
                    }
                }
                sectionIndex++;
            }
        }
        // Layout
        else {
            // Without sections each article acts as its own section: article n gets section index
            // n and position 0 within it.
            indexInSpread = 0;
            int pageIndex = 0;
            for (Article article: _aveDocument.getArticles()) {
                Page currentPage = article.getCurrentPage(_context);
                currentPage.setLocation(new PagePositionLocation(_options._currentReaderId,
                        pageIndex,
                        0,
                        0));
                if (currentPage instanceof Spread) {
                    Spread spread = (Spread)currentPage;

                    indexInSpread = 0;
                    for (Page page: spread.getPages()) {
                        page.setLocation(new PagePositionLocation(_options._currentReaderId,
                                pageIndex,
                                0,
                                indexInSpread));
                        indexInSpread++;
                    }
                }

                pageIndex++;
            }
        }
    }

    /**
     * Document-wide scene id to spread map, filled as scene tags are read.
     */
    public void registreScenes(String sceneKey, Spread page) {
        _aveDocument.getScenes().put(sceneKey, page);
    }

    /**
     * Keyed by layout element id, giving the scene that element was placed for.
     */
    public void registerLayoutElement(String sceneKey, String layoutElementID) {
        _aveDocument.getLayoutElementsByScenes().put(layoutElementID, sceneKey);
    }


    /**
     * -1 before the first spread, then the index of the latest article started.
     */
    @Override
    public int getCurrentArticleIndex() {
        return _articleIndex;
    }

    /**
     * Each article holds one spread, so the position inside the article is always 0.
     */
    @Override
    public int getCurrentPageInArticleIndex() {
        return 0;
    }


    /**
     * The spread being built, or inside structure the spread selected by the last page tag; null
     * otherwise.
     */
    @Override
    public Page getCurrentPage() {
        return _currentSpread;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

        // PDF documents always scroll, for both article and page navigation.
        _aveDocument.setArticleNavigation(AVEDocument.NavigationModeType.SCROLL);
        _aveDocument.setPageNavigation(AVEDocument.NavigationModeType.SCROLL);
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attrs) throws SAXException {
        // The base handler sees every element first, including those forwarded to the
        // layout-element delegate.
        super.startElement(namespaceURI, localName, qualifiedName, attrs);

        // Delegation mode for the contents of actions and extra: nothing below runs for these
        // elements.
        if (_collectXML) {
            // Start of XML
            if (_currentLayoutNode == null) {
                // Under extra the node starts null, so the first child element names the node and
                // selects the parser.
                _currentLayoutNode = localName;
                _layoutElementParser = LEParserFactory.getLayoutElementParser(_aveDocument, localName);
            }
            else if (_layoutElementParser == null) {
                // Under actions the node is "actions" and the parser is created on the first
                // child. If the factory returns null, each later child tries again.
                _layoutElementParser = LEParserFactory.getLayoutElementParser(_aveDocument, _currentLayoutNode);
            }

            if (_layoutElementParser != null) {
                _layoutElementParser.setParentParser(this);
                _layoutElementParser.startElement(namespaceURI, localName, qualifiedName, attrs);
            }

            return;
        }

        // DOCUMENT
        if (localName.equalsIgnoreCase("document")) {
            // Missing attributes fall back to defaults: zoom allowed, maximum zoom 5 and caption
            // summary 900.
            boolean canZoom = Constants.parseBoolean(attrs.getValue("canZoom"), true);
            _aveDocument.setCanZoom(canZoom);

            float zoomMax = Constants.parseFloat(attrs.getValue("zoomMax"), 5);
            _aveDocument.setZoomMax(zoomMax);

            int pageDisplay = Constants.parseInt(attrs.getValue("pageDisplay"));
            _aveDocument.setPageDisplay(Constants.PageDisplay.getPageDisplay(pageDisplay));

            boolean singleSnapMode = Constants.parseBoolean(attrs.getValue("singleSnap"));
            _aveDocument.setSingleSnapMode(singleSnapMode);

            boolean rightToLeftMode = Constants.parseBoolean(attrs.getValue("rightToLeft"));
            _aveDocument.setRightToLeftMode(rightToLeftMode);

            _aveDocument.setSkipPreviews(Constants.parseBoolean(attrs.getValue("skipPreview")));

            int captionSummary = Constants.parseInt(attrs.getValue("pageCaptionSummary"), 900);
            _aveDocument.setPageCaptionSummary(Constants.PageCaptionSummary.getPageCaption(captionSummary));
        }

        // LAYOUTMODE
        else if (localName.equalsIgnoreCase("layoutMode")) {
            String skipPreview = attrs.getValue("skipPreview");
            // Only the exact value "1" disables the glasspan preview; any other value leaves the
            // setting alone.
            if (!TextUtils.isEmpty(skipPreview) && skipPreview.equals("1")) {
                _aveDocument.getReaderSettings().disableGlasspanPreview(true);
            }
        }

        // PAGES AND SPREAD
        else if (localName.equalsIgnoreCase("pages") && !_parseStructure && !_parsePages) {
            // A pages tag inside structure is ignored, so structure page tags are read as spread
            // lookups.
            _parsePages = true;
        }
        else if (localName.equalsIgnoreCase("spread") && !_parseSection) {
            // Each spread outside a section opens a new article with one default layout holding
            // this spread.
            _articleIndex++;
            _currentArticle = new Article();
            _currentArticle.getLayouts().add(_aveDocument.createDefaultLayout());
            _currentSpread = new Spread();

            _currentSpread.setReaderSettings(_aveDocument.getReaderSettings());
            _currentSpread.setIndexInArticle(0);
            _currentSpread.setArticleIndex(_articleIndex);
            _currentArticle.setResource(attrs.getValue("ressource"));
            _currentSpread.setLayoutDescriptions(_aveDocument.getLayoutDesc());

            // Populated after _currentSpread is assigned, so populatePage treats it as the spread
            // itself and reads its own resource attribute.
            populatePage(attrs, _currentSpread);

            // A preview on the spread means a concatenated preview image is available.
            if (!TextUtils.isEmpty(_currentSpread.getPreviewFilePath())) {
                _currentSpread.setHasConcatPreview(true);
            }
        }
        else if (localName.equalsIgnoreCase("page")) {
            // Inside pages each page tag creates a Page appended to the open spread.
            if (_parsePages) {
                _indexInSpread++;

                Page page = new Page();

                page.setReaderSettings(_aveDocument.getReaderSettings());
                page.setLayoutDescriptions(_aveDocument.getLayoutDesc());
                populatePage(attrs, page);

                // Global page number from the static counter, taken before it is incremented.
                page.setPageIndex(String.valueOf(PAGE_INDEX));
                page.setArticleIndex(_articleIndex);
                page.setIndexInArticle(0);
                page.setIndexInSpread(_indexInSpread);

                PAGE_INDEX++;

                // A page with no enclosing spread gets a synthesized spread and article. The flag
                // below lets this page's own end tag close it like a spread end tag.
                if (_currentSpread == null) {
                    _collectPageWithoutSpread = true;

                    _articleIndex++;

                    _currentArticle = new Article();
                    _currentArticle.getLayouts().add(_aveDocument.createDefaultLayout());

                    _currentSpread = new Spread();
                    _currentSpread.setReaderSettings(_aveDocument.getReaderSettings());
                    _currentSpread.setLayoutDescriptions(_aveDocument.getLayoutDesc());
                    // The synthesized spread takes the page's index, so _spreads later keys it by
                    // the page's pageId.
                    _currentSpread.setIndex(page.getIndex());
                    _currentSpread.setName(page.getName());
                    _currentSpread.setIndexInArticle(0);
                    _currentSpread.setArticleIndex(_articleIndex);
                }

                _currentSpread.getPages().add(page);
            }
            else if (_parseStructure) {
                // Inside structure a page tag only selects the already-finished spread with that
                // pageId; an unknown id leaves _currentSpread null, and the following scenes are
                // skipped.
                _currentSpread = _spreads.get(attrs.getValue("pageId"));
            }
        }

        // SECTIONS / SECTION
        else if (localName.equalsIgnoreCase("sections")) {
            // Creates the document's section list, which computeLocation later switches to its
            // sectioned branch.
            _parseSections = true;
            _aveDocument.setSectionList(new SectionList());
        }
        else if (localName.equalsIgnoreCase("spread") && _parseSection) {
            if (_currentSection != null) {
                // In a section, a spread tag only records its pageId as an integer page index.
                _currentSection.addPageIndex(Constants.parseInt(attrs.getValue("pageId")));
            }
        }
        else if (localName.equalsIgnoreCase("section") && _parseSections) {
            _parseSection = true;

            // Reuses a section left open; a new one is created only after the previous section
            // closed.
            if (_currentSection == null) {
                _currentSection = new Section();
            }
        }

        // TEXT STYLES / MEDIAS / MEDIA / LOCALE
        else if (localName.equalsIgnoreCase("textStyles")) {
            _parseTextStyles = true;
        }
        else if (localName.equalsIgnoreCase("style") && _parseTextStyles) {
            // Style tags are read only inside textStyles.
            retrieveTextStyle(attrs);
        }
        else if (localName.equalsIgnoreCase("medias") && !_parseStructure) {
            // A medias block inside structure is ignored.
            _parseMedias = true;
        }
        else if (localName.equalsIgnoreCase("media") && _parseMedias) {
            // Width, height and type are parsed as numbers; the media is stored in the document
            // when its tag closes.
            _currentMedia = new Media();
            _currentMedia.setId(attrs.getValue("id"));
            _currentMedia.setMediaType(Constants.MediaType.getMediaType(Constants.parseInt(attrs.getValue("type"))));
            _currentMedia.setSize(new Constants.Size(Constants.parseFloat(attrs.getValue("width")),
                    Constants.parseFloat(attrs.getValue("height"))));
            _currentMedia.setDefaultLocale(attrs.getValue("lang"));
        }
        else if (localName.equalsIgnoreCase("locale") && _parseMedias) {
            // Maps a language to a file name on the media last opened.
            if (_currentMedia != null)
                _currentMedia.setFileForLocal(attrs.getValue("fileName"), attrs.getValue("lang"));
        }

        // TRACABILITY
        else if (localName.equalsIgnoreCase("structure")) {
            _parseStructure = true;
        }
        else if (localName.equalsIgnoreCase("scene") && _parseStructure) {
            // Scenes count only once a page tag has selected a spread. The rectangle is kept both
            // in this parser's maps and in the document.
            if (_currentSpread != null) {
                float sceneX = Constants.parseFloat(attrs.getValue("x"));
                float sceneY = Constants.parseFloat(attrs.getValue("y"));
                float sceneW = Constants.parseFloat(attrs.getValue("width"));
                float sceneH = Constants.parseFloat(attrs.getValue("height"));

                // Scene id shared by the following shot and actions tags until the scene closes.
                _currentScene = attrs.getValue("id");

                _scenes.put(_currentScene, _currentSpread);
                _sceneRects.put(_currentScene, new Constants.Rect(sceneX, sceneY, sceneW, sceneH));
                registreScenes(_currentScene, _currentSpread);
                _aveDocument.getSceneRect().put(_currentScene, new Constants.Rect(sceneX, sceneY, sceneW, sceneH));
            }
        }
        else if (localName.equalsIgnoreCase("shot") && _parseStructure) {
            if (_currentScene != null) {
                float x = Constants.parseFloat(attrs.getValue("x"));
                float y = Constants.parseFloat(attrs.getValue("y"));
                float w = Constants.parseFloat(attrs.getValue("width"));
                float h = Constants.parseFloat(attrs.getValue("height"));

                // Each shot is recorded in order with its rectangle and owning scene.
                _currentShotId = attrs.getValue("id");

                _shotsId.add(_currentShotId);
                _shots.put(_currentShotId, _currentScene);
                _shotRects.put(_currentShotId, new Constants.Rect(x, y, w, h));
                // The shot's type becomes the scene's type, so each later shot in the same scene
                // overwrites it.
                _sceneTypes.put(_currentScene, attrs.getValue("type"));
                _aveDocument.getSceneType().put(_currentScene, attrs.getValue("type"));
            }
        }
        else if (localName.equalsIgnoreCase("actions") && _parseStructure) {
            // Starts delegation for the scene's actions; the parser is picked when the first child
            // arrives, using "actions" as the node name.
            if (_currentScene != null) {
                _collectXML = true;
                _currentLayoutNode = localName;
                _layoutElementParser = null;
            }
        }
        else if (localName.equalsIgnoreCase("reader") && _parseStructure) {
            // The reader's attributes are only stored here; motions and layout elements are built
            // when its extra or smartReading/smartZooming child closes.
            _parseReader = true;

            _currentReaderType = attrs.getValue("type");
            _currentReaderSceneList = attrs.getValue("scene_list");
            _currentReaderStartScene = attrs.getValue("start_scene");
            _currentReaderEndScene = attrs.getValue("end_scene");
        }
        else if (localName.equalsIgnoreCase("smartReading") && _parseStructure) {
            // Every styling attribute is optional and gets a default when absent.
            _currentRMDescription = new ReadingMotionDescription();

            // Set the stat tag
            if (attrs.getValue("statsInfo") != null) {
                // Set only when present; otherwise the description keeps whatever stat tag it
                // starts with.
                _currentRMDescription.setStatTag(attrs.getValue("statsInfo"));
            }

            // Set the overlay
            if (attrs.getValue("showOverlay") != null) {
                // Boolean.parseBoolean yields true only for "true", ignoring case; any other text
                // turns the overlay off.
                _currentRMDescription.setShowOverlay(Boolean.parseBoolean(attrs.getValue("showOverlay")));
            } else {
                _currentRMDescription.setShowOverlay(true);
            }

            // Set the background color
            if (attrs.getValue("backgroundColor") != null) {
                String colorString = attrs.getValue("backgroundColor");
                // Attribute colors are RGBA and are reordered to ARGB before Color.parseColor; an
                // unparseable string makes parseColor throw out of this handler.
                _currentRMDescription.setBackgroundColor(Color.parseColor(Constants.RGBAtoARGB(colorString)));
            } else {
                // Default background is white with alpha 0x4C, about 30% opaque.
                _currentRMDescription.setBackgroundColor(Color.argb(0x4C, 0xFF, 0xFF, 0xFF));
            }

            // Set the border color
            if (attrs.getValue("borderColor") != null) {
                String borderRGBAColor = attrs.getValue("borderColor");

                _currentRMDescription.setBorderColor(Color.parseColor(Constants.RGBAtoARGB(borderRGBAColor)));
            } else {
                // Defaults: light gray border, slightly darker gray shadow.
                _currentRMDescription.setBorderColor(Color.rgb(0xD8, 0xD8, 0xD8));
            }

            // Set the shadow color
            if (attrs.getValue("shadowColor") != null) {
                String shadowRGBAColor = attrs.getValue("shadowColor");

                _currentRMDescription.setShadowColor(Color.parseColor(Constants.RGBAtoARGB(shadowRGBAColor)));
            } else {
                _currentRMDescription.setShadowColor(Color.rgb(0xBF, 0xBF, 0xBF));
            }

            // Set Shadow Blur
            if (attrs.getValue("shadowBlur") != null) {
                String shadowBlur = attrs.getValue("shadowBlur");

                // A non-numeric value throws NumberFormatException out of this handler; the same
                // holds for the offsets and border width below.
                _currentRMDescription.setShadowBlur(Float.parseFloat(shadowBlur));
            } else {
                // Blur, both shadow offsets and border width all default to 5.
                _currentRMDescription.setShadowBlur(5f);
            }

            // Set shadow offset x
            if (attrs.getValue("shadowOffsetX") != null) {
                String shadowOffsetX = attrs.getValue("shadowOffsetX");

                _currentRMDescription.setShadowOffsetX(Float.parseFloat(shadowOffsetX));
            } else {
                _currentRMDescription.setShadowOffsetX(5f);
            }

            // Set shadow offset y
            if (attrs.getValue("shadowOffsetY") != null) {
                String shadowOffsetY = attrs.getValue("shadowOffsetY");

                _currentRMDescription.setShadowOffsetY(Float.parseFloat(shadowOffsetY));
            } else {
                _currentRMDescription.setShadowOffsetY(5f);
            }

            // Set border width
            if (attrs.getValue("borderWidth") != null) {
                String borderWidth = attrs.getValue("borderWidth");

                _currentRMDescription.setBorderWidth(Float.parseFloat(borderWidth));
            } else {
                _currentRMDescription.setBorderWidth(5f);
            }
        }
        else if (localName.equalsIgnoreCase("extra") && _parseReader) {
            // An extra tag counts only inside a reader that has a type.
            if (_currentReaderType != null) {
                _collectXML = true;
                // Node left null so the first child element inside extra selects the
                // layout-element parser.
                _currentLayoutNode = null;
                // Tells the smartReading/smartZooming end handler that this extra will build the
                // motions.
                _parseExtra = true;
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        // Text is forwarded only while delegating and only once a delegate exists.
        if (_collectXML) {
            if (_layoutElementParser != null) {
                _layoutElementParser.characters(ch, start, length);
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
        // The base handler sees the end tag before any delegation check.
        super.endElement(namespaceURI, localName, qualifiedName);

        if (_collectXML) {
            // While delegating, the end tag goes to the delegate. Only once it reports done does
            // the tag reach the handling below, which is how the closing actions or extra tag gets
            // processed.
            if (_layoutElementParser != null) {
                _layoutElementParser.endElement(namespaceURI, localName, qualifiedName);

                if (!_layoutElementParser.isDone()) {
                    return;
                }
            }
        }

        // A pages end tag is handled only while the pages flag is set.
        if (localName.equalsIgnoreCase("pages") && _parsePages) {
            _parsePages = false;
        }

        // SPREAD
        else if ((localName.equalsIgnoreCase("spread") || (localName.equalsIgnoreCase("page") && _collectPageWithoutSpread))
                && _parsePages) {
            // Closes either a spread tag or the end tag of a page that opened a synthesized
            // spread; spread and page tags outside pages are not closed here.
            if (_currentSpread != null) {
                // No pages collected: the spread itself gets the next page index
                if (_currentSpread.getPages().size() == 0 && _currentSpread.getName() != null) {
                    // A spread without child pages takes the next global page number itself. It is
                    // then replaced by a Spread built from its page description, so everything
                    // below uses the new object.
                    _currentSpread.setPageIndex(String.valueOf(PAGE_INDEX));
                    PAGE_INDEX++;
                    Page firstPage = _currentSpread.getPageDescription();
                    _currentSpread = new Spread(firstPage);
                }

                // Resets the counter so the first page of the next spread is 0.
                _indexInSpread = -1;
                // Backgrounds are built only now, once every page and its size are known.
                buildLayoutElementsBackground(_currentSpread);
                _currentArticle.getLayouts().get(0).getPages().add(_currentSpread);
                _currentSpread.setParentLayout(_currentArticle.getLayouts().get(0));
                _aveDocument.add(_currentArticle);

                // Right-to-left renumbers this spread's pages backwards from the counter. After
                // pages "4" and "5", PAGE_INDEX is 6, so the first page becomes "5" and the second
                // "4".
                if(_aveDocument.isRightToLeftMode()) {
                    int i = 1;
                    // set back output page index (inverted page index)
                    for (Page page : _currentSpread.getPages()) {
                        page.setPageIndex(String.valueOf(PAGE_INDEX - i));
                        i++;
                    }

                }
                // Stored under the spread index so a later structure page tag can find it.
                _spreads.put(_currentSpread.getIndex(), _currentSpread);
                // Clearing both lets the next page tag outside a spread synthesize a new one.
                _currentSpread = null;
                _collectPageWithoutSpread = false;
            }
        }

        // END SECTIONS / SECTION
        else if (localName.equalsIgnoreCase("sections")) {
            // Closing sections stops section handling; the section list stays on the document.
            _parseSections = false;
        }
        else if (localName.equalsIgnoreCase("section") && _parseSections) {
            // The finished section is appended and cleared, so the next section tag creates a new
            // one.
            if (_currentSection != null) {
                _aveDocument.getSectionList().addSection(_currentSection);
                _currentSection = null;
            }
            _parseSection = false;
        }

        // END MEDIAS / MEDIA
        else if (localName.equalsIgnoreCase("medias") && _parseMedias) {
            // Closing medias stops media handling.
            _parseMedias = false;
        }
        else if (localName.equalsIgnoreCase("media") && _parseMedias) {
            if (_currentMedia != null) {
                // Stored by id; a later media with the same id replaces it.
                _aveDocument.getMedias().put(_currentMedia.getId(), _currentMedia);
            }
        }

        else if (localName.equalsIgnoreCase("scene") && _parseStructure) {
            // Mirrors the scene start: the scene is cleared only when a spread was selected.
            if (_currentSpread != null) {
                _currentScene = null;
            }
        }
        else if (localName.equalsIgnoreCase("actions") && _parseStructure) {
            if (_currentScene != null) {
                // Puts the delegate's description on the scene's spread, framed by the scene
                // rectangle against the spread size. Any failure, such as the scene having no
                // spread, is logged and skipped.
                if (_layoutElementParser != null) {
                    try {
                        Spread spread = _scenes.get(_currentScene);
                        LayoutElementDescription layoutElementDescription = _layoutElementParser.getLayoutElementDescription();

                        layoutElementDescription.setFrame(_sceneRects.get(_currentScene), spread.getSize());
                        spread.add(layoutElementDescription);

                    } catch (Exception e) {
                        Log.e("AVEPdfDocumentParser", e.toString());
                        e.printStackTrace();
                    }
                }

                // Ends delegation whether or not an element was added.
                _collectXML = false;
                _layoutElementParser = null;
                _currentLayoutNode = null;
            }
        }
        else if (localName.equalsIgnoreCase("reader") && _parseStructure) {
            // Closing the reader drops its stored attributes, so a later extra or smartReading end
            // outside a reader builds nothing.
            _parseReader = false;
            _currentReaderStartScene = null;
            _currentReaderEndScene = null;
            _currentReaderType = null;
            _currentReaderSceneList = null;
        }
        else if (localName.equalsIgnoreCase("extra") && _parseReader) {
            // Builds the scene list for this reader, then its motions and its per-scene layout
            // elements.
            String[] sceneList = null;

            if (_currentReaderType != null) {
                try {
                    // Case 1 : the sceneList attribute is not empty
                    if (_currentReaderSceneList != null && _currentReaderSceneList.length() != 0) {
                        // An explicit comma-separated scene_list wins over start and end scenes.
                        sceneList = _currentReaderSceneList.split(",");
                    }

                    // Case 2 : Only scene start & scene end are defined
                    else if (_currentReaderStartScene != null) {
                        // The end scene is different from the start scene
                        if (!_currentReaderStartScene.equals(_currentReaderEndScene))
                            sceneList = new String[]{ _currentReaderStartScene, _currentReaderEndScene };

                        // The scene start is the scene end
                        else {
                            // Start equal to end gives a one-scene list; with no start scene the
                            // list stays null and nothing is built.
                            sceneList = new String[] { _currentReaderStartScene };
                        }
                    }

                    // Populate the Reading Motions
                    if ((_currentReaderType.contentEquals("711") ||
                            _currentReaderType.contentEquals("712") ||
                            _currentReaderType.contentEquals("730")) && sceneList != null) {
                        // Only reader types 711, 712 and 730 produce reading motions.
                        populateReadingMotions(sceneList);
                    }

                    // Populate the Marker & Snd

                    if (_layoutElementParser != null && sceneList != null) {
                        // Each scene gets its own clone of the delegate's description, so one
                        // extra definition can appear on several spreads.
                        for (String sceneKey: sceneList) {
                            Spread spread = _scenes.get(sceneKey);
                            LayoutElementDescription layoutElementDescription = _layoutElementParser.getLayoutElementDescription();

                            // The clone is framed from the scene rectangle and added to the
                            // scene's spread; an unknown scene makes the lookup return null and
                            // ends the loop in the catch below.
                            layoutElementDescription = (LayoutElementDescription) layoutElementDescription.clone();

                            layoutElementDescription.setFrame(_sceneRects.get(sceneKey), spread.getSize());
                            spread.add(layoutElementDescription);
                            // Maps the clone's id to the scene it was placed for.
                            registerLayoutElement(sceneKey,layoutElementDescription.getID());

                            // For markers, the delegate's own description (not the clone) is added
                            // as the spread's marker. Its anchor is re-pointed at this spread's
                            // article and registered again for each scene.
                            if(_layoutElementParser instanceof LEMarkerParser){
                                LEMarkerParser lemarkerParser = (LEMarkerParser) _layoutElementParser;
                                LEMarkerDescription leMarkerDescription = lemarkerParser.getLayoutElementDescription();
                                // The anchor may be absent, in which case the marker is added
                                // without one.
                                Anchor anchor = lemarkerParser.getAnchor();
                                if(anchor != null){
                                    anchor.setLayoutElementID(leMarkerDescription.getID());
                                    anchor.setArticleIndex(spread.getArticleIndex());
                                    anchor.setPageIndexInArticle(0);
                                    registerAnchor(anchor);
                                }
                                spread.addMarker(leMarkerDescription);
                            }
                        }
                    }

                }
                catch (Exception e) {
                    // Any failure while building this reader is logged, and the state reset below
                    // still runs.
                    Log.e("AVEPdfDocumentParser", e.getMessage());
                    e.printStackTrace();
                }

                // Clears the reader's state and ends delegation, so the next reader starts fresh.
                _currentRMDescription = null;
                _currentReaderSceneList = null;
                _currentReaderStartScene = null;
                _currentReaderEndScene = null;
                _currentReaderType = null;
                _collectXML = false;
                _currentLayoutNode = null;
                _layoutElementParser = null;
            }
        }
        else if ((localName.equalsIgnoreCase("smartReading") || localName.equalsIgnoreCase("smartZooming")) && _parseReader) {
            // Builds motions from scene_list only when not inside extra, since extra builds its
            // own. A reader with only start and end scenes gets no motions here.
            if (_currentReaderType != null) {
                if (_currentReaderSceneList != null && _currentReaderSceneList.length() != 0 && !_parseExtra) {
                    // Same comma split and same reader types as the extra branch.
                    String[] sceneList = _currentReaderSceneList.split(",");
                    if (_currentReaderType.contentEquals("711") ||
                            _currentReaderType.contentEquals("712") ||
                            _currentReaderType.contentEquals("730")) {
                        populateReadingMotions(sceneList);
                    }
                }
            }
        }
        else if (localName.equalsIgnoreCase("structure_info")) {
            // Runs after pages, sections and structure have been read, so every article exists
            // when locations are assigned.
            computeLocation();
        }

        // Separate from the chain above, so leaving any extra element clears the flag whichever
        // branch handled it.
        if (localName.equalsIgnoreCase("extra")) {
            _parseExtra = false;
        }
    }
}
