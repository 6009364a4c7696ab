/*
 * Builds and queries a SQLite full-text index of the text on a document's PDF pages. open either
 * attaches the document's prebuilt index or opens a local database through the open helper, and
 * sets _isOpened; most other methods do nothing until that flag is true. createIndex walks every
 * article, layout and spread, extracts each PDF background page's text, and stores a Page row plus
 * a PageContent row sharing one rowid, resuming after the last row already stored. search runs a
 * prefix MATCH joined back to Page, and processCursor turns each row into a SearchResult.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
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
import com.zaltero.gsdk.pdf.PDFPage;
import com.zaltero.gsdk.pdf.PDFTextPage;

import java.util.ArrayList;
import java.util.List;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * This class manages the creation and the requests on the search index db.
 */
public class ZaveIndexDB
{

	private SQLiteDatabase _db;
	private boolean _isOpened;
	/**
	 * The column order is fixed because processCursor reads columns by position 0 to 8. snippet()
	 * wraps matched terms in a bold, coloured HTML span. There is no WHERE clause, so search
	 * appends its MATCH condition with " AND " onto the join's ON clause.
	 */
	private final String SEARCH_QUERRY = "SELECT ArticleId, LayoutCode, SpreadId, Page.PageId, IndexInPdf, PdfPath, PreviewPath, IssueId, snippet(PageContent,'<b><font color=\"#73cdff\">','</font></b>') FROM Page JOIN PageContent ON Page.rowid = PageContent.rowid";
	private SearchDatabaseOpenHelper searchDatabaseOpenHelper;

	/**
	 * Static, so it is shared by every instance: the last text passed to search, until release
	 * resets it.
	 */
	private static String _searchedText;

	public static String getSearchedText()
	{
		return _searchedText;
	}

	public static void release()
	{
		// Resets to an empty string, not null, so callers of getSearchedText get "" after a
		// release.
		_searchedText = "";
	}

	private AVEDocument _doc;

	public ZaveIndexDB(Context context, AVEDocument doc)
	{
		_doc = doc;
		// The helper's database at the local path is used only when the document has no prebuilt
		// index.
		searchDatabaseOpenHelper = new SearchDatabaseOpenHelper(context, _doc.getLocalSearchDBPath());
	}

	/**
	 * Open the search index database
	 */
	public void open()
	{
		try
		{
			if (_doc != null)
			{
				if (_doc.hasZaveSearchIndexDB())
				{
					// A prebuilt index shipped with the document is opened directly;
					// NO_LOCALIZED_COLLATORS skips setting up the locale collator.
					_db = SQLiteDatabase.openDatabase(_doc.getSearchDBPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				}
				else
				{
					_db = searchDatabaseOpenHelper.getWritableDatabase();
				}

				_isOpened = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// After a failure the flag stays false, so query and insert methods return their
			// defaults (false, null, -1) instead of touching _db.
			_isOpened = false;
		}
	}

	public void close()
	{
		_db.close();
		// Clearing the flag makes later calls no-ops until open is called again.
		_isOpened = false;
	}

	/**
	 * Create the index for this document
	 */
	public void createIndex()
	{
		String pageText = null;
		boolean isParsing = false;

		try
		{

			// An index is treated as complete as soon as the Indexed table has any row, so
			// finished documents are never reparsed.
			if (_isOpened && !isIndexed())
			{
				long cpu = SystemClock.currentThreadTimeMillis();

				// Resume point for an interrupted run. For example, if the last stored row is
				// article 2, layout "V", spread 5, page 1, parsing stays off until the loop
				// reaches that element, then turns on so the next element is the first new one.
				// With no stored row, parsing starts at once.
				SearchResult lastIndexedElement = getLastPage();

				int idLastArticleIndexed = -1;
				int idLastSpreadIndexed = -1;
				int idLastPageIndexed = -1;
				String idLastLayoutIndexed = null;

				if (lastIndexedElement != null)
				{
					// Resume parsing only after the last page already stored
					idLastArticleIndexed = lastIndexedElement.getArticleIndex();
					idLastSpreadIndexed = lastIndexedElement.getSpreadIndex();
					idLastPageIndexed = lastIndexedElement.pageIndex;
					idLastLayoutIndexed = lastIndexedElement.layout;
					isParsing = false;
				}
				else
				{
					isParsing = true;
				}

				for (Article currentArticle : _doc.getArticles())
				{
					for (Layout currentLayout : currentArticle.getLayouts())
					{
						for (Page currentPage : currentLayout.getPages())
						{
							// Only Spread pages contribute to the index; other page types are
							// skipped.
							if (!(currentPage instanceof Spread))
								continue;

							// Counts every background element of the spread, not only the PDF
							// ones. It is stored as PageId, selects the thumbnail, and is compared
							// with the resume key.
							int page = 0;
							for (LayoutElementDescription description : currentPage.getBackgroundElements())
							{
								pageText = null;

								if (description instanceof LEBackgroundPDFDescription && currentPage instanceof Spread)
								{

									if (isParsing)
									{
										String path = ((LEBackgroundPDFDescription) description).getFileSource().getAbsoluteFilePath();
										int index = ((LEBackgroundPDFDescription) description).getPageIndex();

										ZalteroUtils.DocumentHolder document = null;
										PDFPage pdfPage = null;
										PDFTextPage textPage = null;
										try
										{
											document = ZalteroUtils.createDocumentFromPath(path);
											pdfPage = ZalteroUtils.getParsedPage(document, index, true);
											textPage = PDFTextPage.create(pdfPage);
											// Reads the whole text layer, from character 0 up to
											// the page's character count.
											pageText = textPage.getChars(0, textPage.countChars());
										}
										catch (Exception e)
										{
											e.printStackTrace();
											pageText = null;
										}
										finally
										{
											// Resources are freed in reverse order of creation
											// (text page, then PDF page, then document), and only
											// what was actually created. Errors here are logged so
											// one page cannot stop the indexing loop.
											try
											{
												if (document != null && document._document != null)
												{
													if (pdfPage != null)
													{
														if (textPage != null)
														{
															textPage.release();
														}
														document.closePage(pdfPage);
														
													}
													document.close();
												}
											}
											catch (Exception e)
											{
												e.printStackTrace();
											}
										}

										// A page whose text is empty or failed to extract gets no
										// row, so it can never be a search hit or a resume point.
										if (!TextUtils.isEmpty(pageText))
										{
											String previewPath = currentPage.getThumbnailFilePath();

											// A spread's thumbnail path can hold one path per
											// page, separated by ';'. For example, "a.jpg;b.jpg"
											// with page 1 gives "b.jpg"; if page is past the last
											// entry, the whole string is kept.
											if (!TextUtils.isEmpty(previewPath) && previewPath.contains(";"))
											{
												String[] split = previewPath.split(";");
												if (page < split.length)
													previewPath = split[page];
											}

											final Constants.AVEDocumentType documentType = _doc.getDocumentType();

											// Same mapping as getLayoutCode: PDF documents always
											// get "B", other documents get "V" or "H" by
											// orientation, and "B" otherwise.
											String layoutCode;

											if (documentType == Constants.AVEDocumentType.AVEDocumentTypePdf)
											{
												layoutCode = "B";
											}
											else
											{
												if (currentLayout.getLayoutDescription().getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_VERTICAL)
												{
													layoutCode = "V";
												}
												else if (currentLayout.getLayoutDescription().getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL)
												{
													layoutCode = "H";
												}
												else
												{
													layoutCode = "B";
												}
											}

											// The preview path is stored relative to the document
											// path; processCursor adds the document path and "/"
											// back when reading results.
											this.createPage(currentPage.getArticleIndex(), layoutCode, currentPage.getIndexInArticle(), page, path,
													previewPath != null ? previewPath.replace(_doc.getDocumentPath(), "") : null,
													SpreadHelper.getPageCaptionForDisplay(currentPage, page), index, pageText);
										}
									}

									// Tested after the insert step, so the element that matches
									// the resume key is not inserted again; only the elements
									// after it are.
									if (currentPage.getArticleIndex() == idLastArticleIndexed && currentPage.getIndexInArticle() == idLastSpreadIndexed
											&& page == idLastPageIndexed && TextUtils.equals(getLayoutCode(currentLayout), idLastLayoutIndexed))
									{
										isParsing = true;
									}
								}

								// Next page index of the current spread
								page++;
							}
						}
					}
				}

				// Marks the document as indexed even if some pages failed or were skipped, so a
				// later call will not retry them.
				setIsIndexed(true);

				Log.e("Debug", ">>> Time to index Document " + (SystemClock.currentThreadTimeMillis() - cpu));
				// Lets the document drop cached state about its search index now that the database
				// has changed.
				_doc.resetSearchIndexDBCache();
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Gives the same code as the inline branch in createIndex, so the resume comparison matches
	 * the LayoutCode values that were stored.
	 */
	private String getLayoutCode(Layout layout)
	{
		if (_doc.getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf)
			return "B";
		if (layout.getLayoutDescription().getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_VERTICAL)
			return "V";
		if (layout.getLayoutDescription().getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL)
			return "H";
		return "B";
	}

	/**
	 * True if a Page row exists for this exact article, layout, spread and page position; false
	 * when the database is not open.
	 */
	public synchronized boolean exists(int articleIndex, String layoutCode, int spreadIndex, int pageIndex)
	{
		boolean exists = false;

		if (_isOpened)
		{
			ContentValues cVal = new ContentValues();

			cVal.put("ArticleId", articleIndex);
			cVal.put("LayoutCode", layoutCode);
			cVal.put("SpreadId", spreadIndex);
			cVal.put("Page.PageId", pageIndex);

			// layoutCode is bound as a query argument, while the integer keys are concatenated
			// into the clause.
			String whereClause = "LayoutCode=? AND " + "ArticleId=" + articleIndex + " AND " + "SpreadId=" + spreadIndex + " AND " + "Page.PageId="
					+ pageIndex;

			Cursor c = _db.query("Page", new String[] { "ArticleId" }, whereClause, new String[] { layoutCode }, null, null, null);
			exists = c.moveToFirst();
			c.close();
		}

		return exists;
	}

	/**
	 * Add the specified page and a reference to the PDF asset in the search index database
	 * @param articleIndex the article's id containing the page
	 * @param layoutCode the layout's id containing the page
	 * @param spreadId the spread's index (for V/H layout) containing the page
	 * @param pageIndex the page's index in his spread
	 * @param assetPath the PDF asset corresponding to the page path
	 * @param previewFileName the page's thumbnail path
	 * @param pageName the page's name
	 * @param indexInPdf the page's index in the PDF asset
	 * @param textIndex the page's text content
	 * @return the row id of the inserted page, or -1 if it could not be inserted
	 */
	public synchronized long createPage(int articleIndex, String layoutCode, int spreadId, int pageIndex, String assetPath, String previewFileName, String pageName,
			int indexInPdf, String textIndex)
	{
		long idPage = -1;
		if (_isOpened)
		{
			// Both inserts share one transaction: if either throws, endTransaction runs without
			// setTransactionSuccessful and neither row is committed.
			_db.beginTransaction();
			try
			{
				ContentValues cVal = new ContentValues();

				cVal.put("ArticleId", articleIndex);
				cVal.put("LayoutCode", layoutCode);
				cVal.put("SpreadId", spreadId);
				cVal.put("PageId", pageIndex);
				cVal.put("PdfPath", assetPath);
				cVal.put("PreviewPath", previewFileName);
				cVal.put("PageName", pageName);
				cVal.put("IndexInPdf", indexInPdf);

				idPage = _db.insert("Page", null, cVal);

				cVal = new ContentValues();
				// Giving the content row the same rowid as the Page row is what lets SEARCH_QUERRY
				// join the two tables.
				cVal.put("rowid", idPage);
				cVal.put("Content", textIndex);

				_db.insert("PageContent", null, cVal);

				_db.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				_db.endTransaction();
			}
		}

		return idPage;
	}

	/**
	 * Get the last page indexed in the database for this document
	 */
	public SearchResult getLastPage()
	{
		SearchResult lastIndexedElement = null;
		if (_isOpened)
		{
			// There is no ORDER BY, so the last page is whatever row the cursor returns last. The
			// method returns null when the table is empty or the database is not open.
			String query = "SELECT ArticleId, LayoutCode, SpreadId, Page.PageId From Page";
			Cursor rawQuery = _db.rawQuery(query, null);

			if (rawQuery.moveToLast())
			{
				lastIndexedElement = new SearchResult();
				lastIndexedElement.articleIndex = rawQuery.getInt(0);
				lastIndexedElement.layout = rawQuery.getString(1);
				lastIndexedElement.spreadIndex = rawQuery.getInt(2);
				lastIndexedElement.pageIndex = rawQuery.getInt(3);
			}
			rawQuery.close();
		}
		return lastIndexedElement;
	}

	public synchronized void setIsIndexed(boolean value)
	{
		// Inserts a marker row only when none exists, so repeated calls add nothing.
		if (_db != null)
		{
			boolean isIndexed = isIndexed();
			if (!isIndexed)
			{
				ContentValues cVal = new ContentValues();
				cVal.put("IsIndexed", value ? 1 : 0);
				_db.insert("Indexed", null, cVal);
			}
		}
	}

	public synchronized boolean isIndexed()
	{
		boolean indexed = false;

		if (_isOpened)
		{
			// Only the presence of a row is checked, not its IsIndexed value, so a row stored with
			// 0 still counts as indexed.
			Cursor c = _db.query("Indexed", new String[] { "IsIndexed" }, null, null, null, null, null);
			indexed = c.moveToFirst();
			c.close();
		}

		return indexed;
	}

	/**
	 * Reads columns by position as laid out in SEARCH_QUERRY and skips column 7. The page caption
	 * is taken from the live document through getPage, and the cursor is always closed here. The
	 * result is an empty list when no rows match.
	 */
	protected List<SearchResult> processCursor(Context context, AVEDocument doc, String text, Cursor rawQuery)
	{
		List<SearchResult> result = new ArrayList<SearchResult>();

		while (rawQuery.moveToNext())
		{
			SearchResult currentResult = new SearchResult();
			currentResult.searchedText = text;

			currentResult.articleIndex = rawQuery.getInt(0);
			currentResult.layout = rawQuery.getString(1);
			currentResult.spreadIndex = rawQuery.getInt(2);
			currentResult.pageIndex = rawQuery.getInt(3);
			currentResult.pdfPageIndex = rawQuery.getInt(4);
			currentResult.pdfPath = _doc.getDocumentPath() + "/" + rawQuery.getString(5);
			currentResult.previewPath = _doc.getDocumentPath() + "/" + rawQuery.getString(6);
			currentResult.snippet = rawQuery.getString(8);

			Page page = doc.getPage(context, currentResult.articleIndex, currentResult.spreadIndex);
			currentResult.pageName = SpreadHelper.getPageCaptionForDisplay(page, currentResult.pageIndex);

			result.add(currentResult);
		}
		rawQuery.close();

		return result;
	}

	public synchronized List<SearchResult> search(Context context, AVEDocument doc, String text)
	{
		_searchedText = text;
		List<SearchResult> currentResult = null;

		if (_isOpened)
		{
			Cursor rawQuery;
			// Prefix search on the full text content
			String query = SEARCH_QUERRY + " AND PageContent MATCH ?";

			rawQuery = _db.rawQuery(query, new String[] { text + "*" });
			try
			{
				currentResult = processCursor(context, doc, text, rawQuery);
			}
			catch (SQLiteException e)
			{
				// A failure while reading rows gives an empty list rather than an exception. When
				// the database is not open, search returns null instead.
				e.printStackTrace();
				rawQuery.close();
				currentResult = new ArrayList<SearchResult>();
			}
		}

		return currentResult;
	}

}
