/*
 * Searches page text through the centralized index database. init gets the shared index for the
 * configured cache folder and opens it, so setCacheFolder must be called before init and init
 * before either search. search asks the index for hits across all issues and makes one summary
 * result per cursor row, keyed by the issue id in column 0. fullSearch queries the unique issue,
 * passing the limit through to the index, and turns each row into a detailed result with preview
 * path, page name, snippet and ids split from column 0.
 */
package com.ralvavan.dp.reader.engine.search.multisearch.searchtype;

import android.content.Context;
import android.database.Cursor;

import com.ralvavan.dp.reader.engine.search.CentralizedIndexDB;
import com.ralvavan.dp.reader.engine.search.multisearch.searchresult.ISearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TextSearch.java
 * <p/>
 * Implement the search by text input
 *
 */
public class TextSearch extends MultiSearch  {

    protected CentralizedIndexDB _centralizedIndexDB;

    /**
     * Constructor
     */
    public TextSearch(Context context) {
        super(context);
    }

    @Override
    public void init(){
        // Read here rather than in the constructor, since the folder is only known once
        // setCacheFolder has run.
        _centralizedIndexDB = CentralizedIndexDB.getInstance(_context, _cacheFolder);
        // Left open after init; the search methods close only their cursors.
        _centralizedIndexDB.openDatabase();
    }

    @Override
    public List<ISearchResult> search(String searchedText) {
        List<ISearchResult> searchResults = new ArrayList<>();
        Cursor cursor = _centralizedIndexDB.getKioskSearchResults(searchedText);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Map<String, String> viewResultInformations = new HashMap<>();
                viewResultInformations.put("ralvavan.Multi_SearchedText_SearchResult", searchedText);
                viewResultInformations.put("ralvavan.Page_Path_SearchResult", "0/0/0");
                viewResultInformations.put("ralvavan.Page_IssueId_SearchResult", cursor.getString(0));
                searchResults.add(createSearchResult(viewResultInformations, "ralvavan.Text_SearchResult"));
            }
            cursor.close();
        }

        return searchResults;
    }

    @Override
    public List<ISearchResult> fullSearch(String searchedText, int limit) {
        List<ISearchResult> searchResults = new ArrayList<>();

        // With no issue id set the index is not queried and the list stays empty.
        String currentUniqueIssueId = _uniqueIssueId;
        if (currentUniqueIssueId != null) {
            Cursor cursor = _centralizedIndexDB.getIssueSearchResults(currentUniqueIssueId, searchedText, limit);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Map<String, String> informations = new HashMap<>();

                    String previewPath = cursor.getString(2);

                    // Split as a regex on the issue id; the part before it plus the issue id plus
                    // column 3 forms the preview path. Example: "/c/ISS/p.jpg" gives "/c/ISS"
                    // followed by column 3.
                    String[] previewPathWithoutUniqueIssuePath = previewPath.split(_uniqueIssueId);

                    informations.put("ralvavan.Multi_SearchedText_SearchResult", searchedText);
                    informations.put("ralvavan.Page_IssueId_SearchResult", cursor.getString(6));
                    informations.put("ralvavan.Text_PreviewPath_SearchResult", previewPathWithoutUniqueIssuePath[0] + _uniqueIssueId + cursor.getString(3));
                    informations.put("ralvavan.Text_PageName_SearchResult", cursor.getString(4));
                    informations.put("ralvavan.Text_IndexInPdf_SearchResult", Integer.toString(cursor.getInt(1)));
                    informations.put("ralvavan.Text_Snippet_SearchResult", cursor.getString(5));
                    // Column 0 is read as four slash-separated ids in the order article, layout,
                    // spread, page; the page path drops the layout part. Example: "a/L/s/p" gives
                    // "a/s/p".
                    String[] splittedIds = cursor.getString(0).split("/");
                    informations.put("ralvavan.Text_ArticleId_SearchResult", splittedIds[0]);
                    informations.put("ralvavan.Text_LayoutCode_SearchResult", splittedIds[1]);
                    informations.put("ralvavan.Text_SpreadId_SearchResult", splittedIds[2]);
                    informations.put("ralvavan.Text_PageId_SearchResult", splittedIds[3]);
                    informations.put("ralvavan.Page_Path_SearchResult", splittedIds[0] + "/" + splittedIds[2] + "/" + splittedIds[3]);
                    ISearchResult searchResult;
                    try {
                        searchResult = _searchResultFactory.createSearchResult("ralvavan.Text_SearchResult");
                        searchResult.processSearchResult(informations);
                        searchResults.add(searchResult);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
            }
        }

        return searchResults;
    }
}
