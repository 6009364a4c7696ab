/*
 * Keeps one shared SQLite full-text index of issues. Each issue is registered as a row in Indexed,
 * each page as a row in Page with its preview and name, and each page's text as a Text row paired
 * by rowid with a TextContent full-text row. Data arrives either page by page through the
 * centralize methods or in bulk by copying a per-issue database attached under the alias issueDB.
 * Searches run MATCH queries with a trailing * prefix wildcard and return SearchResult lists or
 * raw cursors. openDatabase must come before any other call, because _database is only assigned
 * there. It shares a counter with closeDatabase, so the connection opens on the first open and
 * closes when the count returns to zero.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.AVEDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * Process-wide singleton reached through getInstance; every caller shares one connection and one
 * open counter.
 */
public class CentralizedIndexDB
{
    /**
     * Created on the first getInstance call; later calls ignore their context and directory
     * arguments.
     */
    private static CentralizedIndexDB _instance;

    /**
     * Null until the first openDatabase; most methods dereference it without a null check.
     */
    private SQLiteDatabase _database;
    private KioskSearchDatabaseOpenHelper _kioskSearchSQLite;

    /**
     * Number of openDatabase calls not yet matched by closeDatabase; for example open, open, close
     * leaves 1 and the connection stays open.
     */
    private AtomicInteger _openCounter = new AtomicInteger();

    /**
     * Only builds the open helper; no connection exists until openDatabase.
     */
    private CentralizedIndexDB(Context context, String dbDirectory)
    {
        _kioskSearchSQLite = new KioskSearchDatabaseOpenHelper(context, dbDirectory);
    }

    /**
     * Inserts a Text row and then reuses its returned rowid as the explicit rowid of the
     * TextContent row, which is how every query joins Text.rowid=TextContent.rowid. rootPath is
     * stored in the Path column and path in RootPath. Searches join Page on
     * Text.RootPath=Page.Path, so path must equal the Path written for that page. RootIssueId is
     * always the same issueId.
     */
    private void centralizeEnrichment(String issueId, String rootPath, String pdfPath, int pageIndex, String path, String content)
    {
        ContentValues contentValues;

        contentValues = new ContentValues();
        contentValues.put("IssueId", issueId);
        contentValues.put("Path", rootPath);
        contentValues.put("PdfPath", pdfPath);
        contentValues.put("IndexInPdf", pageIndex);
        contentValues.put("RootPath", path);
        contentValues.put("RootIssueId", issueId);

        // insert returns the new rowid, or -1 if the row could not be written.
        long i = _database.insert("Text", null, contentValues);
        contentValues = new ContentValues();
        contentValues.put("rowid", i);
        contentValues.put("Content", content);
        _database.insert("TextContent", null, contentValues);
    }

    /**
     * Looks the issue up in Indexed and registers it through initIndexedIssue when it is absent,
     * then writes the Page row. Returns the Indexed rowid, or -1 when the cursor is null or
     * registration fails; in that case no page is written. Callers test for a value above -1
     * before writing text.
     */
    private long centralizePage(String issueId, String rootPath, String previewPath, String pageName)
    {
        long indexedIssueId = -1;
        Cursor pageCursor = this.issueCursor(issueId);
        if (pageCursor != null)
        {
            if (!pageCursor.moveToFirst())
            {
                indexedIssueId = initIndexedIssue(issueId);
            }
            else
            {
                // Column 0 of issueCursor's query is the Indexed rowid.
                indexedIssueId = pageCursor.getInt(0);
            }
            if (indexedIssueId > -1)
            {
                ContentValues page = new ContentValues();
                page.put("IssueId", issueId);
                page.put("Path", rootPath);
                page.put("PageName", pageName);
                page.put("PreviewPath", previewPath);
                _database.insert("Page", null, page);
            }
            pageCursor.close();
        }
        return indexedIssueId;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized CentralizedIndexDB getInstance(Context context, String databaseDir)
    {
        if (_instance == null)
        {
            _instance = new CentralizedIndexDB(context, databaseDir);
        }
        return _instance;
    }

    /**
     * Reads a row shaped by getIssueSearchResults' SELECT: 0 RootPath, 1 IndexInPdf, 2 PdfPath, 3
     * PreviewPath, 4 PageName, 5 snippet, 6 RootIssueId. Returns null when the filter already
     * holds an equal result.
     */
    private SearchResult processIssueCursor(Cursor resultCursor, String query, List<SearchResult> searchResultFilter, AVEDocument document)
    {
        SearchResult searchResult = new SearchResult();
        // RootPath must have four slash-separated parts: article, layout, spread and page. For
        // example "3/P/1/2" gives article 3, layout P, spread 1, page 2. A non-numeric article,
        // spread or page part throws NumberFormatException, and fewer parts throw
        // ArrayIndexOutOfBoundsException.
        String[] split = resultCursor.getString(0).split("/");
        searchResult.setSearchedText(query);
        searchResult.setArticleIndex(Integer.parseInt(split[0]));
        searchResult.setLayout(split[1]);
        searchResult.setSpreadIndex(Integer.parseInt(split[2]));
        searchResult.setPageIndex(Integer.parseInt(split[3]));
        searchResult.setPdfPageIndex(resultCursor.getInt(1));
        searchResult.setPdfPath(resultCursor.getString(2));
        // The stored preview path is relative; it is made absolute under the document's directory.
        searchResult.setPreviewPath(document.getDocumentPath() + File.separator + resultCursor.getString(3));
        searchResult.setSnippet(resultCursor.getString(5));
        searchResult.setPageName(resultCursor.getString(4));
        searchResult.setDocId(resultCursor.getString(6));

        // List.contains decides this, so SearchResult's equals sets what counts as a duplicate.
        if (searchResultFilter != null && searchResultFilter.contains(searchResult))
        {
            return null;
        }
        return searchResult;
    }

    /**
     * Writes text only for an issue that is already registered in Indexed; unlike
     * centralizeIssuePageAndText, it never registers one. An empty or null issueId is ignored. Any
     * exception is printed and the transaction ends without success, which rolls it back.
     */
    public void centralizeIssueEnrichment(String issueId, String rootPath, String pdfPath, int pageIndex, String path, String content)
    {
        if (TextUtils.isEmpty(issueId))
        {
            return;
        }
        _database.beginTransaction();
        Cursor crs = null;
        try
        {
            crs = issueCursor(issueId);
            if (crs != null && crs.moveToFirst())
            {
                centralizeEnrichment(issueId, rootPath, pdfPath, pageIndex, path, content);
            }
            // Also reached when the issue is not registered; the commit then contains nothing.
            _database.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (crs != null)
            {
                crs.close();
            }
            _database.endTransaction();
        }
    }

    /**
     * Registers the issue if needed and writes its page inside one transaction, so the
     * registration and the page roll back together on an exception.
     */
    public void centralizeIssuePage(String issueId, String rootPath, String previewPath, String pageName)
    {
        if (TextUtils.isEmpty(issueId))
        {
            return;
        }
        _database.beginTransaction();
        try
        {
            centralizePage(issueId, rootPath, previewPath, pageName);
            _database.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            _database.endTransaction();
        }
    }

    /**
     * Writes the page and then its text in one transaction. The text is written only when
     * centralizePage produced a valid Indexed rowid, so no text row exists without its page.
     */
    public synchronized void centralizeIssuePageAndText(String issueId, String rootPath, String pdfPath, int pageIndex, String previewPath, String pageName, String path, String content)
    {
        if (TextUtils.isEmpty(issueId))
        {
            return;
        }

        _database.beginTransaction();
        try
        {
            long indexedIssueId = centralizePage(issueId, rootPath, previewPath, pageName);
            if (indexedIssueId > -1)
            {
                centralizeEnrichment(issueId, rootPath, pdfPath, pageIndex, path, content);
            }
            _database.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            _database.endTransaction();
        }
    }

    /**
     * Closes only when the count drops to exactly zero, so each call must match an earlier
     * openDatabase.
     */
    public synchronized void closeDatabase()
    {
        if(_openCounter.decrementAndGet() == 0)
        {
            _database.close();
        }
    }

    /**
     * Returns the preview, page name and PDF path of the first matching row, or null when nothing
     * matches. docId is wrapped in %, so any IssueId that contains it matches.
     */
    public Map<String, String> containsSearchedTextInPage(String searchedText, String docId, String rootPath)
    {
        Map<String, String> result = null;

        // rootPath needs at least three slash parts; the pattern below inserts the
        // single-character LIKE wildcard after the first part. For example "4/2/7" becomes
        // "4/_/2/7", which matches article 4, any one-character layout, spread 2, page 7. With no
        // % in the pattern, the whole Path must have that shape.
        String[] rootPathSplit = rootPath.split("/");

        String rawQuery = "SELECT PreviewPath, PageName, PdfPath" +
                " FROM Text JOIN Page ON Text.RootIssueId=Page.IssueId AND Text.RootPath=Page.Path" +
                " JOIN TextContent ON Text.rowid=TextContent.rowid" +
                " WHERE Text.IssueId LIKE ?" +
                " AND Page.Path LIKE ?" +
                " AND TextContent MATCH ?";
        String[] selectionArgs = {
                "%" + docId + "%",
                rootPathSplit[0] + "/_/" + rootPathSplit[1] + "/" + rootPathSplit[2],
                searchedText + "*"
        };
        Cursor cursor = _database.rawQuery(rawQuery, selectionArgs);

        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                // Only the first matching row is read.
                if (cursor.moveToNext())
                {
                    result = new HashMap<String, String>();
                    result.put("ralvavan.Bookmark_Preview_SearchResult", cursor.getString(0));
                    result.put("ralvavan.Bookmark_Page_SearchResult", cursor.getString(1));
                    result.put("ralvavan.Bookmark_Pdf_Path_SearchResult", cursor.getString(2));
                }
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Bulk-imports a per-issue index database into the central one, and only when the issue is not
     * yet registered. A docId with an underscore is cut to its second part, so "abc_123_x" becomes
     * "123". The steps are: attach, copy Page, Text and TextContent, mark IndexComplete 1, commit,
     * then detach. Any exception is printed; finally rolls back an open transaction and detaches.
     */
    public void copyIndexIssue(String issueDBPath, String docId)
    {
        if (docId.split("_").length >= 2)
        {
            docId = docId.split("_")[1];
        }
        Cursor cursor = issueCursor(docId);

        if (cursor != null)
        {
            boolean attached = false;
            boolean inTransaction = false;
            try
            {
                // In effect true only when Indexed has no row for docId.
                if (cursor.getCount() <= 1 && !cursor.moveToFirst())
                {
                    // SQLite refuses ATTACH inside a transaction, so attaching comes before
                    // beginTransaction.
                    _database.execSQL("attach Database ? as issueDB", new String[]{issueDBPath});
                    attached = true;
                    _database.beginTransaction();
                    inTransaction = true;

                    initIndexedIssue(docId);

                    Cursor getColumnsCursor = _database.rawQuery("SELECT * FROM IssueDB.Page LIMIT 0,1", null);
                    // When the attached Page table has no PageName column, its ID column is copied
                    // as the page name instead.
                    boolean isIndexSave = getColumnsCursor.getColumnIndex("PageName") >= 0;
                    getColumnsCursor.close();

                    // The existing Text row count offsets the copied rowids: with 500 Text rows,
                    // issue page rowid 1 becomes TextContent rowid 501. This lines up with the new
                    // Text rows only when the existing Text rowids run 1..count and the inserts
                    // follow issueDB.Page rowid order.
                    Cursor textCursor = _database.rawQuery("SELECT * FROM Text", null);
                    int textRowOffset = textCursor.getCount();
                    textCursor.close();

                    if (isIndexSave)
                    {
                        _database.execSQL("INSERT INTO Page(IssueId, Path, PageName, PreviewPath)"
                                + " SELECT ?, ArticleId || '/' || LayoutCode || '/' || SpreadId || '/' || PageId, PageName, PreviewPath"
                                + " FROM issueDB.Page", new Object[]{docId});
                    }
                    else
                    {
                        _database.execSQL("INSERT INTO Page(IssueId, Path, PageName, PreviewPath)"
                                + " SELECT ?, ArticleId || '/' || LayoutCode || '/' || SpreadId || '/' || PageId, ID, PreviewPath"
                                + " FROM issueDB.Page", new Object[]{docId});
                    }
                    // Path and RootPath both receive the same article/layout/spread/page string
                    // built for Page, so the search join on RootIssueId and RootPath finds each
                    // page.
                    _database.execSQL("INSERT INTO Text(IssueId, Path, PdfPath, IndexInPdf, RootPath, RootIssueId)"
                            + " SELECT ?, ArticleId || '/' || LayoutCode || '/' || SpreadId || '/' || PageId, PdfPath, IndexInPdf"
                            + ", ArticleId || '/' || LayoutCode || '/' || SpreadId || '/' || PageId"
                            + ", ?"
                            + " FROM issueDB.Page", new Object[]{docId, docId});
                    _database.execSQL("INSERT INTO TextContent(rowid, content)"
                            + " SELECT (" + textRowOffset + " + Page.rowid), content"
                            + " FROM issueDB.PageContent"
                            + " JOIN issueDB.Page ON Page.rowid=PageContent.rowid");

                    updateIndexedIssueIsComplete(docId, 1);

                    _database.setTransactionSuccessful();
                    // The transaction must end before DETACH, which SQLite rejects inside a
                    // transaction. Clearing the flags stops finally from ending or detaching a
                    // second time.
                    _database.endTransaction();
                    inTransaction = false;

                    _database.execSQL("detach Database issueDB");
                    attached = false;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (inTransaction)
                {
                    _database.endTransaction();
                }
                if (attached)
                {
                    _database.execSQL("detach Database issueDB");
                }
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
    }

    public synchronized boolean databaseIsOpen()
    {
        return (_database != null && _database.isOpen());
    }

    /**
     * Deletes only the row whose IssueId equals docId exactly.
     */
    public synchronized boolean deleteIndexedIssue(String docId)
    {
        return _database.delete("Indexed", "IssueId = ?", new String[]{docId}) > 0;
    }

    /**
     * Deletes every Indexed row whose IssueId contains docId; for example "12" also removes "112".
     */
    public synchronized boolean deleteIndexedIssueById(String docId)
    {
        return _database.delete("Indexed", "IssueId LIKE ?", new String[]{"%" + docId + "%"}) > 0;
    }

    /**
     * Returns the Page paths stored under exactly this IssueId, or an empty list when there are
     * none.
     */
    public List<String> getIndexedPath(String docId)
    {
        List<String> result = new ArrayList<String>();
        Cursor cursor = null;

        String rawQuery = "SELECT Page.Path" +
                " FROM Page" +
                " WHERE Page.IssueId=?";
        String[] selectionArgs = { docId };
        cursor = _database.rawQuery(rawQuery, selectionArgs);

        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                while (cursor.getCount() > 0 && cursor.moveToNext())
                {
                    result.add(cursor.getString(0));
                }
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Returns the raw search cursor, with columns laid out as processIssueCursor expects, or null
     * when the issue is not registered; the caller must close it. A searchResultLimit of zero or
     * less means no limit. The inner subquery groups by PreviewPath, so each preview image appears
     * at most once.
     */
    public Cursor getIssueSearchResults(String docId, String query, int searchResultLimit)
    {
        Cursor searchResultCursor = null;

        Set<SearchResult> result = new TreeSet<SearchResult>();

        Cursor indexCursor = issueCursor(docId);

        if (indexCursor != null)
        {
            try
            {
                // Column 0 is the rowid, so this tests whether the issue is registered.
                if (indexCursor.moveToFirst() && indexCursor.getInt(0) > -1)
                {
                    String rawQuery = "SELECT Text.RootPath, Text.IndexInPdf, Text.PdfPath, Text2.PreviewPath, Text2.PageName, snippet(TextContent,'<b><font color=\"#73cdff\">','</font></b>'), Text.RootIssueId" +
                            " FROM Text JOIN TextContent ON Text.rowid=TextContent.rowid" +
                            " JOIN(SELECT Page.PreviewPath AS PreviewPath, Page.PageName AS PageName, Text.rowid AS id" +
                            " FROM Text JOIN Page ON Text.RootIssueId=Page.IssueId AND Text.RootPath=Page.Path" +
                            " JOIN TextContent ON Text.rowid=TextContent.rowid" +
                            " WHERE Text.IssueId=? AND TextContent MATCH ? GROUP BY Page.PreviewPath) AS Text2 ON Text.rowid=Text2.id" +
                            " WHERE TextContent MATCH ?" +
                            " ORDER BY Text2.PreviewPath";

                    if (searchResultLimit > 0)
                    {
                        rawQuery += " LIMIT " + searchResultLimit;
                    }

                    // In order: the inner IssueId, the inner MATCH and the outer MATCH, each MATCH
                    // with a trailing * for prefix search.
                    String[] selectionArgs = { docId, query + "*", query + "*" };
                    searchResultCursor = _database.rawQuery(rawQuery, selectionArgs);
                }
            }
            finally
            {
                if (indexCursor != null)
                {
                    indexCursor.close();
                }
            }
        }
        return searchResultCursor;
    }

    /**
     * Same query as the cursor variant, except the outer MATCH term also gets a leading *. Rows
     * pass through processIssueCursor into a TreeSet, which orders them by SearchResult's ordering
     * and keeps one of any that compare equal. Returns an empty list when the issue is not
     * registered or nothing matches.
     */
    public synchronized List<SearchResult> getIssueSearchResults(String docId, String query, List<SearchResult> searchResultFilter, AVEDocument document)
    {
        Set<SearchResult> result = new TreeSet<SearchResult>();
        Cursor crs = issueCursor(docId);
        Cursor searchResultCursor = null;

        if (crs != null)
        {
            try
            {
                if (crs.moveToFirst() && crs.getInt(0) > -1)
                {

                    String rawQuery = "SELECT Text.RootPath, Text.IndexInPdf, Text.PdfPath, Text2.PreviewPath, Text2.PageName, snippet(TextContent,'<b><font color=\"#73cdff\">','</font></b>'), Text.RootIssueId" +
                            " FROM Text JOIN TextContent ON Text.rowid=TextContent.rowid" +
                            " JOIN(SELECT Page.PreviewPath AS PreviewPath, Page.PageName AS PageName, Text.rowid AS id" +
                            " FROM Text JOIN Page ON Text.RootIssueId=Page.IssueId AND Text.RootPath=Page.Path" +
                            " JOIN TextContent ON Text.rowid=TextContent.rowid" +
                            " WHERE Text.IssueId=? AND TextContent MATCH ? GROUP BY Page.PreviewPath) AS Text2 ON Text.rowid=Text2.id" +
                            " WHERE TextContent MATCH ?" +
                            " ORDER BY Text2.PreviewPath";

                    String[] selectionArgs = {docId, query + "*", "*" + query + "*"};

                    searchResultCursor = _database.rawQuery(rawQuery, selectionArgs);
                    if (searchResultCursor != null)
                    {
                        while (searchResultCursor.moveToNext())
                        {
                            SearchResult searchResult = processIssueCursor(searchResultCursor, query, searchResultFilter, document);
                            if (searchResult != null)
                            {
                                result.add(searchResult);
                            }
                        }
                        searchResultCursor.close();
                    }
                }
            }
            catch (SQLiteException e)
            {
                // A query that is not a valid full-text expression, such as one with an unclosed
                // quote, finds nothing.
                if (searchResultCursor != null)
                {
                    searchResultCursor.close();
                }
            }
            finally
            {
                crs.close();
            }
        }
        return new ArrayList<SearchResult>(result);
    }

    /**
     * Returns a cursor of the distinct root issue ids whose text matches; the caller closes it.
     */
    public Cursor getKioskSearchResults(String query)
    {
        String rawQuery = "SELECT DISTINCT RootIssueId" +
                " FROM Text JOIN TextContent ON Text.rowid=TextContent.rowid" +
                " WHERE TextContent MATCH ? ";

        return _database.rawQuery(rawQuery, new String[]{"*" + query + "*"});
    }

    /**
     * Inserts a row with IndexComplete 0 and returns its rowid, or -1 on failure. It does not
     * check for an existing row, so callers test issueCursor first.
     */
    public synchronized long initIndexedIssue(String docId)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("IndexComplete", 0);
        contentValues.put("IssueId", docId);

        return _database.insert("Indexed", null, contentValues);
    }

    /**
     * Returns an unpositioned cursor over rowid, IssueId and IndexComplete for an exact IssueId;
     * callers must call moveToFirst and close it.
     */
    public Cursor issueCursor(String docId)
    {
        Cursor pageCursor = null;
        String rawQuery = "SELECT rowid, IssueId, IndexComplete FROM Indexed WHERE IssueId=?";
        String[] selectionArgs = { docId };
        pageCursor = _database.rawQuery(rawQuery, selectionArgs);
        return pageCursor;
    }

    /**
     * Only the first outstanding open gets the writable database, which may run the helper's
     * onCreate or onUpgrade. It also creates __terms, the fts4aux vocabulary read by
     * queryIndexedWordsStartingWith.
     */
    public synchronized void openDatabase()
    {
        if(_openCounter.incrementAndGet() == 1)
        {
            _database = _kioskSearchSQLite.getWritableDatabase();
            if (_database != null)
            {
                // Create the fts table that will allow us to query the words we index
                _database.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS __terms USING fts4aux(TextContent);");
            }
        }
    }

    /**
     * @param part The partial word
     * @return All the words in the database that start with the given String
     */
    @Nullable
    public List<String> queryIndexedWordsStartingWith(@NonNull String part)
    {
        // Returns null rather than an empty list both before openDatabase and when no term
        // matches.
        if (_database != null)
        {
            // fts4aux yields several rows per term (one per column plus a '*' total), so GROUP BY
            // leaves one row per term. A % or _ in part also acts as a LIKE wildcard.
            Cursor cursor = _database.rawQuery("SELECT term FROM __terms WHERE term LIKE ? GROUP BY term;", new String[]{part + "%"});

            if (cursor == null)
            {
                return null;
            }

            if (cursor.getCount() == 0)
            {
                cursor.close();
                return null;
            }

            List<String> wordsFound = new ArrayList<String>();
            while (cursor.moveToNext())
            {
                wordsFound.add(cursor.getString(0));
            }

            cursor.close();

            return wordsFound;
        }

        return null;
    }

    public synchronized boolean updateIndexedIssueIsComplete(String docId, int indexed)
    {

        ContentValues indexedContentValues = new ContentValues();
        indexedContentValues.put("IndexComplete", indexed);

        // True when at least one Indexed row changed.
        return _database.update("Indexed", indexedContentValues, "IssueId=?", new String[]{docId}) > 0;
    }

    /**
     * Renames the IssueId in Indexed only; Page and Text rows keep the old id.
     */
    public synchronized boolean updateIndexedIssueName(String docId, String newName)
    {

        ContentValues indexedContentValues = new ContentValues();
        indexedContentValues.put("IssueId", newName);

        return _database.update("Indexed", indexedContentValues, "IssueId=?", new String[]{docId}) > 0;
    }
}
