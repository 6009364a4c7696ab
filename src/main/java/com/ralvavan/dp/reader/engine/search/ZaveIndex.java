/*
 * Builds and queries a per-issue full-text search index for a reader document, stored in a shared
 * CentralizedIndexDB that is found from the document's parent folder. Construction with a Context
 * sets the issue id and gets the database; open() must then be called before indexIssue(), because
 * both index builders do nothing unless the database is already open. Indexing walks articles,
 * layouts and pages, builds a slash-separated identifier for each page, and skips identifiers
 * already stored. For each remaining page it pulls text out of the page's PDF elements and stores
 * it. search() and queryIndexedWordsStartingWith() open the database themselves, and the last
 * searched word is kept in a static field shared by all instances.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.layoutelements.pdf.tile.ZalteroUtils;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;
import com.ralvavan.dp.reader.services.search.listeners.PriorityListener;
import com.zaltero.gsdk.pdf.PDFPage;
import com.zaltero.gsdk.pdf.PDFTextPage;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Contains all code related to search feature and index document
 *
 */
public class ZaveIndex
{
    /**
     * Compile-time switch for the debug-level logging in indexIssue; ENABLE_CA_DB_COPY reuses this
     * value, so both are false together.
     */
    private static final Boolean ENABLE_LOG = false;
    /**
     * When set to true, an existing search database of the document is copied into the centralized index
     */
    private static final Boolean ENABLE_CA_DB_COPY = ENABLE_LOG;

    private final static String TAG = "ZaveIndex_Debug";

    /**
     * Set by every constructor except the Context plus issue-name one, which leaves it null, so
     * indexIssue then only logs an error.
     */
    private AVEDocument _aveDocument;

    /**
     * Shared database obtained in initialize; it stays null with the AVEDocument-only constructor,
     * and every method that checks it for null then returns early or logs an error.
     */
    private CentralizedIndexDB _centralizedIndexDB;

    /**
     * Key under which all pages, enrichments and the completion flag of this issue are stored. It
     * is derived from the last folder of the document path, for example "123_myissue" gives
     * "myissue".
     */
    private String _issueId;

    // service search
    private PriorityListener _priorityListener;

    /**
     * Static, so a search in any instance replaces the value seen by all of them; release() resets
     * it to an empty string, not null.
     */
    private static String _searchedText;

    /**
     * Set when the database manager has been initialized
     */
    private boolean _DBInitialized;

    /**
     * True if the document provides its own search database
     */
    private boolean _hasExistingDB;

    /**
     * if hasExistingDB is true, path of the existing database
     */
    private String _existingDatabasePath;

    /**
     * Leaves the database and issue id unset, so only document-level queries such as
     * haveToCentralizedDoc and hasExistingDB give useful results with this instance.
     */
    public ZaveIndex(AVEDocument aveDocument)
    {
        _aveDocument = aveDocument;
    }

    /**
     * Full initialization: records whether the document has its own search database, then derives
     * the issue id and the shared database from the document path.
     */
    public ZaveIndex(Context ctx, AVEDocument aveDocument)
    {
        initialize(ctx, aveDocument);
    }

    /**
     * Gets the database and issue id without a document, enough for search and word queries;
     * indexIssue logs an error because _aveDocument is null.
     */
    public ZaveIndex(Context ctx, String issueName)
    {
        initialize(ctx, issueName);
    }

    /**
     * Check whether the document provides its own search database
     * @param document
     */
    private void checkExistingDB(@NonNull final AVEDocument document){
        // If the document has no database of its own, both fields keep their defaults (false and
        // null).
        if (document.hasSearchIndexDB()) {
            _hasExistingDB = true;
            _existingDatabasePath = document.getSearchDBPath();
        }
    }

    /**
     * Indexes a PDF-type document: for each Spread page it extracts the text of every background
     * PDF element and stores it together with the source path, page index, thumbnail and caption.
     * It does nothing unless open() has already opened the database.
     */
    private void createIndexPDF()
    {
        try
        {
            if (_centralizedIndexDB.databaseIsOpen())
            {
                long startTimeStamp = SystemClock.currentThreadTimeMillis();

                // Identifiers stored by an earlier, interrupted run; pages found here are skipped,
                // so a restarted run carries on where the last one stopped.
                List<String> indexedPathesForIssue = _centralizedIndexDB.getIndexedPath(_issueId);

                int allArticlesSize = _aveDocument.getArticles().size();
                int currentAticle = 0;

                Iterator<Article> itArticle = _aveDocument.getArticles().iterator();
                boolean stopIndexation = false;
                while (itArticle.hasNext())
                {
                    Article currentArticle = itArticle.next();

                    currentAticle++;
                    // Progress is reported per article, before that article is processed. With 3
                    // articles the values are 33, 66, then 100, because integer division truncates
                    // 100/3. A document with no articles never enters the loop, so the division by
                    // zero never happens.
                    setProgressToReader((currentAticle * 100) / allArticlesSize);

                    // The priority listener is polled once per article, so a stop request takes
                    // effect only at the next article boundary.
                    stopIndexation = isNewPriorityRetrievedFromService();

                    if (stopIndexation)
                        break;

                    for (Layout currentLayout : currentArticle.getLayouts())
                    {
                        for (Page currentPage : currentLayout.getPages())
                        {
                            // Only Spread pages are indexed in PDF mode; other page types add
                            // nothing to the index.
                            if (currentPage instanceof Spread)
                            {
                                Iterator<LayoutElementDescription> itBGElement = currentPage.getBackgroundElements().iterator();

                                // Counts every background element, PDF or not, so the last part of
                                // the identifier is the element's position among all background
                                // elements of the page.
                                int cptBGElement = 0;
                                while (itBGElement.hasNext())
                                {
                                    LayoutElementDescription currentLED = itBGElement.next();

                                    // The Spread test repeats the outer check and is always true
                                    // here; only the element type really filters.
                                    if (currentLED instanceof LEBackgroundPDFDescription && currentPage instanceof Spread)
                                    {

                                        int articleIndex = currentPage.getArticleIndex();
                                        int indexInArticle = currentPage.getIndexInArticle();
                                        // For PDF documents the orientation part is always "B".
                                        // Other document types use "V" or "H" from the layout
                                        // description, and keep "B" if the orientation is neither.
                                        String layoutOrientation = "B"; // Both

                                        if (_aveDocument.getDocumentType() != Constants.AVEDocumentType.AVEDocumentTypePdf)
                                        {
                                            if (currentLayout.getLayoutDescription().getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_VERTICAL)
                                                layoutOrientation = "V";// Vertical
                                            else if (currentLayout.getLayoutDescription().getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL)
                                                layoutOrientation = "H"; // Horizontal
                                        }

                                        // Example: article 2, vertical layout, page 0 of the
                                        // article, second background element gives "2/V/0/1". This
                                        // identifier is both the skip key and the value stored as
                                        // the page reference.
                                        String pageIndentifier = articleIndex + "/" + layoutOrientation + "/" + indexInArticle + "/" + cptBGElement;

                                        // Identifiers found in the stored list are skipped
                                        // completely, including the PDF parsing.
                                        if (!indexedPathesForIssue.contains(pageIndentifier))
                                        {
                                            String pageTitle = SpreadHelper.getPageCaptionForDisplay(currentPage, cptBGElement);

                                            // The absolute path of the PDF file and the page
                                            // inside it are stored with the text so a search hit
                                            // can point back to the source page.
                                            String path2Store = ((LEBackgroundPDFDescription) currentLED).getFileSource().getAbsoluteFilePath();
                                            int pageIndexToIndex = ((LEBackgroundPDFDescription) currentLED).getPageIndex();

                                            String textFromPage = null;

                                            ZalteroUtils.DocumentHolder docHolder = null;
                                            PDFPage pdfPage = null;
                                            PDFTextPage textPage = null;
                                            try
                                            {
                                                // There is no catch here, so a failure to open or
                                                // parse the PDF leaves this block after the cleanup
                                                // below runs, and the outer catch stops the whole
                                                // indexing run without marking the issue complete.
                                                docHolder = ZalteroUtils.createDocumentFromPath(path2Store);
                                                pdfPage = ZalteroUtils.getParsedPage(docHolder, pageIndexToIndex, true);

                                                textPage = PDFTextPage.create(pdfPage);
                                                textFromPage = textPage.getChars(0, textPage.countChars());
                                            }
                                            finally
                                            {
                                                // Resources are released in reverse order of
                                                // creation: the text page first, then the parsed
                                                // page, then the document. Nothing is released when
                                                // the holder or its native document is null.
                                                if (docHolder != null && docHolder._document != null)
                                                {
                                                    if (pdfPage != null)
                                                    {
                                                        if (textPage != null)
                                                            textPage.release();
                                                        docHolder.closePage(pdfPage);
                                                        pdfPage = null;
                                                    }
                                                    docHolder.close();
                                                    docHolder = null;
                                                }
                                            }

                                            // Pages with no extractable text are not stored, so
                                            // their identifier never enters the index and they are
                                            // tried again on the next run.
                                            if (!TextUtils.isEmpty(textFromPage))
                                            {
                                                String thumbnailFilePath = currentPage.getThumbnailFilePath();
                                                // A thumbnail path with semicolons holds one entry
                                                // per background element. For example "a.jpg;b.jpg"
                                                // with element 1 selects "b.jpg". An index past the
                                                // end keeps the whole string.
                                                if (!TextUtils.isEmpty(thumbnailFilePath) && thumbnailFilePath.contains(";"))
                                                {
                                                    String[] thumbnailPathSplit = thumbnailFilePath.split(";");
                                                    if (cptBGElement < thumbnailPathSplit.length)
                                                        thumbnailFilePath = thumbnailPathSplit[cptBGElement];
                                                }
                                                // Removing the document path turns the thumbnail
                                                // path into one relative to the document folder.
                                                if (thumbnailFilePath != null)
                                                    thumbnailFilePath = thumbnailFilePath.replace(_aveDocument.getDocumentPath(), "");

                                                // From background PDF
                                                _centralizedIndexDB.centralizeIssuePageAndText(_issueId, pageIndentifier, path2Store, pageIndexToIndex, thumbnailFilePath, pageTitle, pageIndentifier,
                                                    textFromPage);
                                            }
                                        }
                                    }
                                    // Increments for every background element, so the identifiers
                                    // of PDF elements stay tied to their position even when other
                                    // elements lie between them.
                                    cptBGElement++;
                                }
                            }
                        }
                    }
                }
                // On a stop request the progress is not pushed to 100 and the issue is not flagged
                // complete, so isAlreadyIndexed stays false and a later indexIssue resumes the
                // work.
                if (stopIndexation == false)
                {
                    setProgressToReader(100);
                    _centralizedIndexDB.updateIndexedIssueIsComplete(_issueId, 1);
                    Log.e("Search_Debug", ">>> Time to create index PDF " + (SystemClock.currentThreadTimeMillis() - startTimeStamp));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Retrieve the cache folder from document path: the parent folder of the document path
     *
     * @param documentPath
     * @return
     */
    private String getCacheFolderFromAveDoc(@NonNull final String documentPath)
    {
        // The database lives next to the document folder, so all documents in the same parent
        // folder share one CentralizedIndexDB.
        File avePath = new File(documentPath);
        return avePath.getParentFile().getAbsolutePath();
    }

    /**
     * Retrieve the issue name from the last folder of the document path
     * If the folder name has exactly two parts separated by "_", the first one (timestamp) is removed
     *
     * @param docPath
     * @return
     */
    private String getIssueNameFromAveDocFolder(@NonNull final String docPath)
    {
        String lastFolder = new File(docPath).getName();

        // Only a name with exactly one underscore is shortened: "123_myissue" becomes "myissue",
        // while "a_b_c" or "myissue" stay as they are.
        String[] split = lastFolder.split("_");
        return split.length == 2? split[1] : lastFolder;
    }

    public static String getSearchedText()
    {
        return _searchedText;
    }

    public static void setSearchedText(String searchedText)
    {
        _searchedText = searchedText;
    }

    /**
     * Initialize the databaseManager for the ZaveDocument
     * @param ctx
     * @param aveDocument
     */
    private void initialize(@NonNull final Context ctx, @NonNull final AVEDocument aveDocument){


        // The document must be stored before checkExistingDB and the path-based initialize, which
        // derive the existing-database flag, the issue id and the database from it.
        _aveDocument = aveDocument;
        checkExistingDB(_aveDocument);
        initialize(ctx, aveDocument.getDocumentPath());
    }

    /**
     * Initialize the databaseManager for the ZaveDocument
     * @param ctx
     * @param documentPath
     */
    private void initialize(@NonNull final Context ctx, @NonNull final String documentPath){

        // This flag is what lets open() proceed; only the Context constructors reach it.
        _DBInitialized = true;
        _issueId = getIssueNameFromAveDocFolder(documentPath);

        // Gets a CentralizedIndexDB for the parent folder of the document path; opening it is left
        // to open() or to the query methods.
        _centralizedIndexDB = CentralizedIndexDB.getInstance(ctx, getCacheFolderFromAveDoc(documentPath));
    }

    /**
     * check if indexation has to be stopped
     *
     * @return
     */
    private boolean isNewPriorityRetrievedFromService()
    {
        // With no listener attached, indexation is never interrupted.
        return _priorityListener != null && _priorityListener.stopIndexation();
    }

    public static void release()
    {
        // Clears the search word held in the static field shared by every instance.
        _searchedText = "";
    }

    /**
     * Needs one of the Context constructors, since only they set the database.
     */
    public void close(){
        _centralizedIndexDB.closeDatabase();
    }

    /**
     * Return true if a database already exist for this document otherwise return false
     *
     * @return
     */
    public boolean hasExistingDB()
    {
        return _hasExistingDB;
    }

    /**
     * Indexes a MAG-type document: every page of every layout is stored with its preview path and
     * caption, and then the text of its PDF enrichments is stored through indexEnrichmentText. The
     * stop and resume rules are the same as for the PDF indexation: a stop request leaves the
     * issue incomplete so a later run can resume.
     */
    public void createIndexMAG()
    {

        try
        {
            if (_centralizedIndexDB.databaseIsOpen())
            {
                long startTimeStamp = SystemClock.currentThreadTimeMillis();

                List<String> indexedPathesForIssue = _centralizedIndexDB.getIndexedPath(_issueId);

                int allArticlesSize = _aveDocument.getArticles().size();
                int currentAticle = 0;

                // Running counter over all pages of all layouts and articles, starting at 1, used
                // only as a fallback caption. It increments even for skipped pages, so numbers
                // stay stable between runs.
                int pageNumber = 1;

                Iterator<Article> itArticle = _aveDocument.getArticles().iterator();
                boolean stopIndexation = false;
                while (itArticle.hasNext())
                {
                    Article currentArticle = itArticle.next();

                    currentAticle++;

                    // Same per-article progress as in the PDF indexation, for example 4 articles
                    // report 25, 50, 75, 100.
                    setProgressToReader((currentAticle * 100) / allArticlesSize);

                    stopIndexation = isNewPriorityRetrievedFromService();

                    if (stopIndexation)
                        break;

                    for (Layout currentLayout : currentArticle.getLayouts())
                    {
                        if (currentLayout.getLayoutDescription().getOrientation() != LayoutDescription.LAYOUT_ORIENTATION_VERTICAL
                            && currentLayout.getLayoutDescription().getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL)
                        {
                        }

                        Iterator<Page> itPage = currentLayout.getPages().iterator();
                        // Resets for each layout, so it gives the page's position inside its
                        // layout and forms the last part of the identifier.
                        int cptPage = 0;

                        while (itPage.hasNext())
                        {
                            Page currentPage = itPage.next();

                            String layoutOrientation = "B"; // Both
                            int articleIndex = currentPage.getArticleIndex();
                            int indexInArticle = currentPage.getIndexInArticle();

                            // Unlike the PDF case, the orientation here comes from the layout
                            // whatever the document type, for example page 1 of a horizontal
                            // layout of article 3 at index 0 gives "3/H/0/1".
                            if (currentLayout.getLayoutDescription().getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_VERTICAL)
                                layoutOrientation = "V";// Vertical
                            else if (currentLayout.getLayoutDescription().getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL)
                                layoutOrientation = "H"; // Horizontal

                            // The page area index is part of the key used to get spread content in DB
                            String pageIndentifier = articleIndex + "/" + layoutOrientation + "/" + indexInArticle + "/" + cptPage;

                            // A page already stored is skipped together with its enrichments,
                            // because indexEnrichmentText is only called inside this branch.
                            if (!indexedPathesForIssue.contains(pageIndentifier))
                            {
                                String pageTitle = SpreadHelper.getPageCaptionForDisplay(currentPage, cptPage);

                                // Sometimes the page Title is empty, so we set a number
                                if (TextUtils.isEmpty(pageTitle))
                                    pageTitle = Integer.toString(pageNumber);

                                // Stored relative to the document folder by removing the document
                                // path; null previews are stored as null.
                                String previewFilePath = currentPage.getPreviewFilePath();
                                if (previewFilePath != null)
                                    previewFilePath = previewFilePath.replace(_aveDocument.getDocumentPath(), "");

                                // From MAG PAGE
                                _centralizedIndexDB.centralizeIssuePage(_issueId, pageIndentifier, previewFilePath, pageTitle);
                                // Area numbering starts at 0, and the page identifier is passed
                                // both as the parent key and as the prefix for the enrichment
                                // identifiers.
                                indexEnrichmentText(currentPage, 0, pageIndentifier, pageIndentifier, indexedPathesForIssue);
                            }

                            // Both counters advance whether or not the page was indexed.
                            pageNumber++;
                            cptPage++;

                        }
                    }
                }

                // The completion flag set here is what isAlreadyIndexed reads back later to skip
                // the whole issue.
                if (stopIndexation == false)
                {
                    setProgressToReader(100);
                    _centralizedIndexDB.updateIndexedIssueIsComplete(_issueId, 1);
                    Log.e("Search_Debug", ">>> Time to create index MAG " + (SystemClock.currentThreadTimeMillis() - startTimeStamp));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * True when the document has its own search database or is of PDF or MAG type, the two types
     * indexIssue knows how to index; needs a non-null document.
     */
    public boolean haveToCentralizedDoc()
    {

        boolean calculateIndex = false;
        Constants.AVEDocumentType docType = _aveDocument.getDocumentType();

        if (_aveDocument.hasSearchIndexDB()
            || docType.equals(Constants.AVEDocumentType.AVEDocumentTypePdf)
            || docType.equals(Constants.AVEDocumentType.AVEDocumentTypeMag))
        {
            calculateIndex = true;
        }

        return calculateIndex;
    }

    /**
     * Stores the text of each PDF layout element of a page as an enrichment linked to the
     * top-level page identifier, and recurses into the pages of sub layouts. pageH is the prefix
     * for the new identifiers and pageAreaIndex the first area number to use.
     */
    public void indexEnrichmentText(Page page, int pageAreaIndex, String pageIndentifier, String pageH, List<String> indexedPathesForIssue)
    {
        Iterator<LayoutElementDescription> itBGElement = page.getLayoutElements().iterator();
        // Only advanced inside the sub-layout branch, once per sub-layout page, so sub pages get
        // consecutive numbers across all sub layouts of this page.
        int cptBGElement = 0;
        while (itBGElement.hasNext())
        {
            LayoutElementDescription currentLED = itBGElement.next();

            if (currentLED instanceof LEPDFDescription)
            {
                // Example: prefix "2/H/0/0" and area 0 give "2/H/0/0/#0"; the next PDF element
                // with text gets "#1", because the area index only grows when text is stored.
                String pageIdentifierWithSubIdx = pageH + "/" + "#" + pageAreaIndex;

                String path2Store = ((LEPDFDescription) currentLED).getFileSource().getAbsoluteFilePath();

                int pageIndexToIndex = ((LEPDFDescription) currentLED).getPageIndex();
                String textFromPage = null;

                ZalteroUtils.DocumentHolder docHolder = null;
                PDFPage pdfPage = null;
                PDFTextPage textPage = null;
                try
                {
                    docHolder = ZalteroUtils.createDocumentFromPath(path2Store);
                    pdfPage = ZalteroUtils.getParsedPage(docHolder, pageIndexToIndex, true);

                    textPage = PDFTextPage.create(pdfPage);
                    textFromPage = textPage.getChars(0, textPage.countChars());
                }
                catch (Exception e)
                {
                    // Extraction failures are only logged here, so one unreadable PDF element is
                    // skipped and the loop goes on to the next element.
                    e.printStackTrace();
                }
                finally
                {
                    // Cleanup errors are also caught, so a failing release cannot stop the
                    // remaining elements of the page.
                    try
                    {
                        if (docHolder != null && docHolder._document != null)
                        {
                            if (pdfPage != null)
                            {
                                if (textPage != null)
                                    textPage.release();
                                docHolder.closePage(pdfPage);
                                pdfPage = null;
                            }

                            docHolder.close();
                            docHolder = null;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Empty or failed extractions are not stored and do not take an area number.
                if (!TextUtils.isEmpty(textFromPage))
                {
                    _centralizedIndexDB.centralizeIssueEnrichment(_issueId, pageIdentifierWithSubIdx, path2Store, pageIndexToIndex, pageIndentifier, textFromPage);
                    pageAreaIndex = pageAreaIndex + 1;
                }
            }
            else if (currentLED instanceof LESubLayoutDescription)
            {
                // Sub Layout case

                List<Page> subLayoutPages = ((LESubLayoutDescription) currentLED).getPages();

                // Numbers the pages inside this one sub layout and restarts at 0 for each sub
                // layout.
                int cptPage = 0;
                Iterator<Page> itPage = subLayoutPages.iterator();
                while (itPage.hasNext())
                {
                    Page currentPage = itPage.next();

                    // Sub-layout pages are marked with "N" in place of an orientation letter.
                    String layoutOrientation = "N"; // Sub Layout

                    // It’s a Sub layout, so it is not an horizontal Layout

                    String subPageIdentifier = pageH + "/" + "#" + cptBGElement + "/"
                        + layoutOrientation + "/"
                        + cptPage + "/" + 0;

                    // Example: prefix "2/H/0/0", first sub page gives "2/H/0/0/#0/N/0/0". The
                    // recursion keeps the top-level page identifier as the parent and restarts
                    // area numbering at 0.
                    indexEnrichmentText(currentPage, 0, pageIndentifier, subPageIdentifier, indexedPathesForIssue);

                    // Advanced after each sub page so the next one gets the following "#" number.
                    cptBGElement++;
                    cptPage++;
                }

            }

        }
    }

    /**
     * If the document has no database of its own and is not already indexed, create the index
     */
    public void indexIssue()
    {

        // Both fields are set only by the Context plus AVEDocument constructor, so the other
        // constructors end in the error branch.
        if (_aveDocument != null && _centralizedIndexDB != null)
        {

            // An issue already flagged complete is not indexed again. Document types other than
            // PDF and MAG are left unindexed.
            if (!_hasExistingDB){
                if (!isAlreadyIndexed()){
                    if (_aveDocument.getDocumentType().equals(Constants.AVEDocumentType.AVEDocumentTypePdf))
                    {
                        if (ENABLE_LOG)
                            Log.d(TAG, "Create Index for PDF");
                        createIndexPDF();
                    }
                    else if (_aveDocument.getDocumentType().equals(Constants.AVEDocumentType.AVEDocumentTypeMag))
                    {
                        if (ENABLE_LOG)
                            Log.d(TAG, "Create Index for MAG");
                        createIndexMAG();
                    }

                }
            } else if (ENABLE_CA_DB_COPY) {
                // Reached only when the document has its own database and the copy switch is on;
                // with the switch false, such documents are left as they are.
                _centralizedIndexDB.copyIndexIssue(_existingDatabasePath, _issueId);
            }
        }
        else
        {
            Log.e(TAG, "Cannot index issue with the the Zave(AveDocument) or Zave(Context, String) constructors");
        }
    }

    /**
     * Reads the completion flag of the issue row; it is false when the issue has no row, the flag
     * is not 1, or no database was set up.
     */
    public boolean isAlreadyIndexed()
    {

        boolean isAlreadyIndexed = false;
        if (_centralizedIndexDB != null)
        {

            // The cursor is closed whether or not a row was found.
            Cursor issueCursor = _centralizedIndexDB.issueCursor(_issueId);
            if (issueCursor.moveToFirst())
            {
                // Column 2 of the issue row holds the completion flag that
                // updateIndexedIssueIsComplete writes.
                int isIndexed = issueCursor.getInt(2);
                if (isIndexed == 1)
                    isAlreadyIndexed = true;
            }

            issueCursor.close();
        }
        else
        {
            Log.e(TAG, "Do not try to open database with Zave(AveDocument) constructor");
        }
        return isAlreadyIndexed;
    }

    /**
     * Must come before indexIssue or setIndexIssueCompleted, which check that the database is open
     * and otherwise do nothing.
     */
    public void open()
    {
        if (_DBInitialized) {
            _centralizedIndexDB.openDatabase();
        } else {
            Log.e(TAG, "Do not try to open database with Zave(AveDocument) constructor");
        }
    }

    /**
     * Find the a list of all tokens starting with this value
     * @param value token asked
     * @return List of all valid token indexed
     */
    @Nullable
    public List<String> queryIndexedWordsStartingWith(@NonNull final String value){

        // Returns null, not an empty list, when no database was set up.
        if (_centralizedIndexDB == null)
            return null;

        // Normally this done on the open method but if the doc has been opened it don't apply here.
        _centralizedIndexDB.openDatabase();
        return _centralizedIndexDB.queryIndexedWordsStartingWith(value);
    }

    /**
     * Synchronized so concurrent searches on the same instance do not interleave their updates of
     * the shared search word or their use of the database. With no database it returns a new empty
     * list.
     */
    public synchronized List<SearchResult> search(String searchWord, List<SearchResult> searchResults)
    {
        List<SearchResult> indexedSearchResults = new ArrayList<SearchResult>();

        if (_centralizedIndexDB != null)
        {
            _centralizedIndexDB.openDatabase();

            // Recorded before querying, so getSearchedText returns this word even while the query
            // is running.
            _searchedText = searchWord;

            // The caller's list and the document are handed to the database query; the returned
            // list becomes the result.
            indexedSearchResults = _centralizedIndexDB.getIssueSearchResults(_issueId, searchWord, searchResults, _aveDocument);
        }
        return indexedSearchResults;
    }

    /**
     * Lets a caller flag the issue complete without indexing; does nothing while the database is
     * closed.
     */
    public void setIndexIssueCompleted()
    {
        if (_centralizedIndexDB.databaseIsOpen())
        {
            _centralizedIndexDB.updateIndexedIssueIsComplete(_issueId, 1);
        }
    }

    /**
     * Sends nothing when there is no listener or no result receiver, so indexation works the same
     * without a reader attached.
     */
    private void setProgressToReader(int value)
    {
        // Send the indexation progress to the reader when a result receiver is available
        if (_priorityListener != null && _priorityListener.getResultReceiver() != null)
        {
            Bundle resultData = new Bundle();

            resultData.putInt("AndroidRalvavan.IndexationInProgress", value);

            // The progress percentage goes in the bundle under this key and is sent with result
            // code 4.
            _priorityListener.getResultReceiver().send(4, resultData);
        }
    }

    /**
     * Attaching a listener enables both progress reports and stop requests during indexation;
     * replacing it during a run affects the next check.
     */
    public void setPriorityListener(PriorityListener priorityListener)
    {
        _priorityListener = priorityListener;
    }
    
}
