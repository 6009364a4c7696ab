/*
 * Searches bookmarks by the text of the pages they mark. findAnnotations loads the non-deleted
 * bookmark rows from the annotation repository, limited to the unique issue when one is set. It
 * keeps those whose page the centralized index reports as containing the searched text. search
 * turns the kept bookmarks into one summary result per issue, while fullSearch builds a detailed
 * result per bookmark and asks the index again for page and preview details. The repository is
 * created by the inherited init, so init must run before either search method.
 */
package com.ralvavan.dp.reader.engine.search.multisearch.searchtype;

import android.content.Context;

import com.ralvavan.dp.reader.engine.search.CentralizedIndexDB;
import com.ralvavan.dp.reader.engine.search.multisearch.searchresult.ISearchResult;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.utils.dao.ObjectCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BookmarkSearch.java
 * <p/>
 * Implement the search for bookmark
 *
 */
public class BookmarkSearch extends AnnotationSearch {

    /**
     * Singleton index database built on the app cache directory; each batch of page lookups in
     * this class opens it before the batch and closes it after.
     */
    private CentralizedIndexDB _centralizedIndexDB;

    /**
     * Constructor
     */
    public BookmarkSearch(Context context) {
        super(context);
        // Uses the context's cache directory, not _cacheFolder, which is still unset while the
        // constructor runs.
        _centralizedIndexDB = CentralizedIndexDB.getInstance(context, context.getCacheDir().getAbsolutePath());
    }

    /**
     * Filtering keeps type BOOKMARK whatever the type argument is. With fullSearch false only the
     * first matching bookmark of each issue id is kept; with true every match is returned. Returns
     * an empty list, not null, when the repository returns null.
     */
    @Override
    public List<IAnnotation> findAnnotations(final String searchedText, AnnotationTypeEnum type,
                                             boolean fullSearch) {
        List<IAnnotation> bookmarks = new ArrayList<>();
        final boolean uniqueIssue = uniqueIssueExists();
        // The id prefix narrows the query to bookmark rows; ref_id is compared with the unique
        // issue id when one is set.
        List<IAnnotation> allResults = _annotationsEntities.getAnnotationRepository().find(new ObjectCriteria() {
            @Override
            public String getStringConditions() {
                String toReturn = "deleted=0 AND id like 'BOOKMARK#%'";

                if (uniqueIssue) {
                    toReturn += " AND ref_id=?";
                }

                return toReturn;
            }
            @Override
            public String[] getParams() {
                // Must match the placeholders: one parameter when ref_id=? was appended, none
                // otherwise.
                return uniqueIssue ? new String[]{_uniqueIssueId} : null;
            }
        });
        if (allResults != null) {
            // Opened once for the whole loop and closed after it, instead of once per bookmark.
            _centralizedIndexDB.openDatabase();
            for (IAnnotation result : allResults) {
                if (result.getType() == AnnotationTypeEnum.BOOKMARK) {
                    // A null map skips the bookmark; any non-null map counts as a match.
                    Map<String, String> bookmarkInformations = _centralizedIndexDB.containsSearchedTextInPage(searchedText, result.getIssueId(), result.getPath());
                    if (bookmarkInformations != null) {
                        if (!fullSearch) {
                            boolean isAdded = false;
                            // Linear scan over the bookmarks kept so far. Example: matches in
                            // issues A, A, B leave [first A, B].
                            for (IAnnotation bookmark : bookmarks) {
                                if (result.getIssueId().equals(bookmark.getIssueId())) {
                                    isAdded = true;
                                    break;
                                }
                            }

                            if (!isAdded) {
                                bookmarks.add(result);
                            }
                        } else {
                            bookmarks.add(result);
                        }
                    }
                }
            }
            _centralizedIndexDB.closeDatabase();
        }

        return bookmarks;
    }

    @Override
    public List<ISearchResult> search(String searchedText) {
        List<ISearchResult> searchResults = new ArrayList<>();
        // fullSearch false collapses matches to one per issue, so each result stands for an issue
        // and gets the placeholder path 0/0/0.
        List<IAnnotation> bookmarks = findAnnotations(searchedText, AnnotationTypeEnum.BOOKMARK, false);
        if (bookmarks != null) {
            for (IAnnotation bookmark : bookmarks) {
                Map<String, String> viewResultInformations = new HashMap<>();
                viewResultInformations.put("ralvavan.Multi_SearchedText_SearchResult", searchedText);
                viewResultInformations.put("ralvavan.Page_Path_SearchResult", "0/0/0");
                viewResultInformations.put("ralvavan.Page_IssueId_SearchResult", bookmark.getIssueId());
                searchResults.add(createSearchResult(viewResultInformations, "ralvavan.Bookmark_SearchResult"));
            }
        }

        return searchResults;
    }

    @Override
    public List<ISearchResult> fullSearch(String searchedText, int limit) {
        List<ISearchResult> searchResults = new ArrayList<>();
        List<IAnnotation> bookmarks = findAnnotations(searchedText, AnnotationTypeEnum.BOOKMARK, true);
        if (bookmarks != null) {
            // findAnnotations closed the database before returning, so it is reopened here for the
            // second lookup per bookmark, which supplies the page number and preview.
            _centralizedIndexDB.openDatabase();
            for (IAnnotation bookmark : bookmarks) {
                Map<String, String> informations = new HashMap<>();
                informations.put("ralvavan.Multi_SearchedText_SearchResult", searchedText);
                informations.put("ralvavan.Page_Path_SearchResult", bookmark.getPath());
                informations.put("ralvavan.Page_IssueId_SearchResult", bookmark.getIssueId());
                informations.put("ralvavan.Annotation_CreationDate_SearchResult", bookmark.getCreationDate().toString());
                informations.put("ralvavan.Annotation_ModificationDate_SearchResult", bookmark.getModificationDate().toString());
                informations.put("ralvavan.Annotation_Metadata_SearchResult", bookmark.getMetadata());

                Map<String, String> bookmarkInformations = _centralizedIndexDB.containsSearchedTextInPage(searchedText, bookmark.getIssueId(), bookmark.getPath());
                String pdfPath = bookmarkInformations.get("ralvavan.Bookmark_Pdf_Path_SearchResult");
                // split takes a regex. Without an issue id, or when it does not occur in pdfPath,
                // the result gets no preview. Example: "/c/ISS/x/p.pdf" split on "ISS" gives ["/c/",
                // "/x/p.pdf"]. Splitting the second part on "/" gives "" at index 0, so the
                // preview path becomes "/c/ISS" plus the stored preview.
                String[] pdfPathWithoutUniqueIssuePath = uniqueIssueExists() ? pdfPath.split(_uniqueIssueId) : new String[0];
                if (pdfPathWithoutUniqueIssuePath.length > 1) {
                    String[] cacheFolderPathSplitten = pdfPathWithoutUniqueIssuePath[1].split("/");
                    informations.put("ralvavan.Bookmark_Preview_SearchResult", pdfPathWithoutUniqueIssuePath[0] + _uniqueIssueId + cacheFolderPathSplitten[0] + bookmarkInformations.get("ralvavan.Bookmark_Preview_SearchResult"));
                }
                // Set whether or not a preview path could be built.
                informations.put("ralvavan.Bookmark_Page_SearchResult", bookmarkInformations.get("ralvavan.Bookmark_Page_SearchResult"));
                ISearchResult searchResult;
                // A result that fails to build or process is logged and skipped, so the list can
                // be shorter than the bookmark list.
                try {
                    searchResult = _searchResultFactory.createSearchResult("ralvavan.Bookmark_SearchResult");
                    searchResult.processSearchResult(informations);
                    searchResults.add(searchResult);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            _centralizedIndexDB.closeDatabase();
        }

        return searchResults;
    }
}
