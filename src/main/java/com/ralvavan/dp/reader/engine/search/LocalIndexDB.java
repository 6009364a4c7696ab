/*
 * Runs full-text searches over a document's SQLite search index and turns matching rows into
 * SearchResult objects. Callers bracket use with openDatabase and closeDatabase, which share one
 * reference-counted connection. The first open also adds an fts4aux table listing the terms
 * indexed in PageContent. queryIndexedWordsStartingWith reads that term table for prefix
 * suggestions. search runs a prefix MATCH and hands the cursor to processCursor, which resolves
 * page captions and drops rows that have no page.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.SpreadHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class LocalIndexDB {

	private Context _context;
	private AVEDocument _aveDocument;
	private SQLiteDatabase _database;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase; the connection stays open
     * while this is above zero.
     */
    private AtomicInteger _openCounter = new AtomicInteger();

	
	public LocalIndexDB(Context context, AVEDocument aveDocument) {
		_context = context;
		_aveDocument = aveDocument;		
	}

    /**
     * Closes the database once every caller of openDatabase has closed it.
     */
    public synchronized void closeDatabase() {
        if (_openCounter.decrementAndGet() == 0) {
            _database.close();
        } 
    }
    
    /**
     * Opens the database on the first call only; later calls just count the reference.
     */
    public synchronized void openDatabase() {
        if (_openCounter.incrementAndGet() == 1) {
            // No OPEN_READONLY flag is given, so the file opens read-write, which the CREATE below
            // needs; NO_LOCALIZED_COLLATORS skips the locale collator setup.
            _database = SQLiteDatabase.openDatabase(_aveDocument.getSearchDBPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            if (_database != null) {
                // fts4aux exposes the index vocabulary that queryIndexedWordsStartingWith reads;
                // IF NOT EXISTS lets a later first open succeed on a file that already has the
                // table.
                _database.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS __terms USING fts4aux(PageContent);");
            }
        }
    }

	/**
	 * Reads each row of the SELECT built in search by column position (0 ID through 9 snippet,
	 * with 8 left unread), so that column order and these indexes must change together; the cursor
	 * is closed before returning.
	 */
	protected List<SearchResult> processCursor(String searchedText, Cursor cursor) {
		List<SearchResult> searchResultList = new ArrayList<>();

		while (cursor.moveToNext()) {
	        String searchResultId = cursor.getString(0);

	        SearchResult searchResult = new SearchResult();
	        searchResult.setSearchedText(searchedText);
	        searchResult.setArticleIndex(cursor.getInt(1));
	        searchResult.setLayout(cursor.getString(2));
	        searchResult.setSpreadIndex(cursor.getInt(3));
	        searchResult.setPageIndex(cursor.getInt(4));
	        searchResult.setPdfPageIndex(cursor.getInt(5));
	        // Stored PDF and preview paths are relative to the document folder and are joined to
	        // it here.
	        searchResult.setPdfPath(_aveDocument.getDocumentPath() + "/" + cursor.getString(6));
	        searchResult.setPreviewPath(_aveDocument.getDocumentPath() + "/" + cursor.getString(7));
	        searchResult.setSnippet(cursor.getString(9));

            // Rows whose article and spread resolve to no page are logged and left out of the
            // list.
            if (_aveDocument.getPage(_context, searchResult.getArticleIndex(), searchResult.getSpreadIndex()) != null) {
                String pageName = SpreadHelper.getPageCaptionForDisplay(_aveDocument.getPage(_context, searchResult.getArticleIndex(), searchResult.getSpreadIndex()), searchResult.getPageIndex());
                if (TextUtils.isEmpty(pageName)) {
                    // Without a caption the name falls back to the row ID plus one, e.g. ID "4"
                    // gives "5"; a non-numeric ID would throw NumberFormatException.
                    searchResult.setPageName(Integer.toString(Integer.parseInt(searchResultId) + 1));
                } else {
                    searchResult.setPageName(pageName);
                }


                searchResultList.add(searchResult);
            } else {
                Log.d("Debug", "processCursor - aricle: " + searchResult.getArticleIndex() + " spread: " + searchResult.getSpreadIndex());
            }
	    }

		cursor.close();

		return searchResultList;
	}

	public List<String> queryIndexedWordsStartingWith(String params) {
		Cursor cursor;
		List<String> words;

		if (_database != null) {
			// fts4aux returns several rows per term, one per column and one aggregate, so GROUP BY
			// keeps each word once. The appended % makes this a prefix match, e.g. "ca" finds
			// "cat" and "car".
			cursor = _database.rawQuery("SELECT term FROM __terms WHERE term LIKE ? GROUP BY term;", new String[] { params + "%" });
			if (cursor != null) {
				// No matching word gives null rather than an empty list, the same as a missing
				// database or cursor.
				if (cursor.getCount() == 0) { 
					cursor.close();
					return null; 
				}
				words = new ArrayList<String>();
				while (cursor.moveToNext()) { words.add(cursor.getString(0)); }
				cursor.close();
				return words;
			} else { 
				return null; 
			}
		} else { 
			return null; 
		}
	}

	public List<SearchResult> search(String searchedText) {
		ZaveIndex.setSearchedText(searchedText);

        List<String> whereParams = new ArrayList<>();
		StringBuilder sqlBuilder = new StringBuilder();
		
		List<SearchResult> searchResultList = null;


		// openDatabase must have run first; when the connection is closed the method returns null.
		if (_database.isOpen()) {
			// snippet() wraps each matched term in bold coloured HTML, which SearchItemView
			// renders; the * appended to the parameter turns the MATCH into a prefix search.
			sqlBuilder.append("SELECT ID, ArticleId, LayoutCode, SpreadId, Page.PageId, IndexInPdf, PdfPath, PreviewPath, IssueId, snippet(PageContent,'<b><font color=\"#73cdff\">','</font></b>') FROM Page JOIN PageContent ON Page.ID = PageContent.PageId AND PageContent MATCH ?");
			whereParams.add(searchedText + "*");
			
			Cursor cursor = null;
			try {
				cursor = _database.rawQuery(sqlBuilder.toString(), whereParams.toArray(new String[0]));
				searchResultList = processCursor(searchedText, cursor);
			} catch (SQLiteException e) {
				if (cursor != null) {
					cursor.close();
				}
				// A malformed MATCH expression fails here and yields an empty list instead of
				// propagating the exception.
				searchResultList = new ArrayList<>();
			}
		}

		return searchResultList;
	}

}
