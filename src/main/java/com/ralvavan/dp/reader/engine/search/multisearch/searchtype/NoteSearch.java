/*
 * Searches notes and highlights by matching the searched text against the text, title and note
 * columns of the annotation repository. findAnnotations builds one condition with LIKE patterns,
 * limited to the unique issue when one is set, and groups rows per issue or per annotation
 * depending on fullSearch. search makes one summary result per returned row, while fullSearch runs
 * one query per type, builds detailed highlight and note results and sorts them by creation date.
 * The inherited init must run first, since it creates the repository used here.
 */
package com.ralvavan.dp.reader.engine.search.multisearch.searchtype;

import android.content.Context;

import com.ralvavan.dp.reader.engine.search.multisearch.searchresult.AnnotationSearchResult;
import com.ralvavan.dp.reader.engine.search.multisearch.searchresult.ISearchResult;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.utils.dao.ObjectCriteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoteSearch extends AnnotationSearch {
    public NoteSearch(Context context) {
        super(context);
    }

    /**
     * Returns null when the repository returns null, otherwise a new list. With fullSearch true
     * only rows of the given type are kept; with false the type argument is not read and NOTE and
     * HIGHLIGHT rows both pass, so a null type works there.
     */
    @Override
    public List<IAnnotation> findAnnotations(final String searchedText, final AnnotationTypeEnum type,
                                             final boolean fullSearch) {
        final boolean uniqueIssue = uniqueIssueExists();
        List<IAnnotation> allResults = _annotationsEntities.getAnnotationRepository().find(new ObjectCriteria() {
            @Override
            public String[] getParams() {
                // The searched text is bound as a parameter for the text, title and note conditions
                String pattern = "%" + searchedText + "%";
                // Order follows the placeholders in getStringConditions: three patterns, then the
                // issue id if it was appended. Example: "tax" with an issue set gives ["%tax%",
                // "%tax%", "%tax%", issueId].
                return uniqueIssue ? new String[]{pattern, pattern, pattern, _uniqueIssueId}
                        : new String[]{pattern, pattern, pattern};
            }

            @Override
            public String getStringConditions() {
                String toReturn = "deleted=0 AND (text LIKE ? OR title LIKE ? OR note LIKE ?)";

                if (uniqueIssue) {
                    // Must be appended before GROUP BY, which SQL requires after the row
                    // conditions.
                    toReturn += " AND ref_id=?";
                }

                // Grouping by ref_id collapses all matches of one issue into a single row for the
                // summary search; grouping by id keeps each annotation once. Which row stands for
                // a group is left to the database.
                if (!fullSearch) {
                    toReturn += " GROUP BY ref_id";
                } else {
                    toReturn += " GROUP BY id";
                }
                return toReturn;
            }
        });

        List<IAnnotation> results;
        if (allResults != null) {
            results = new ArrayList<>();
            for (IAnnotation result : allResults) {
                AnnotationTypeEnum currentType = result.getType();

                if (fullSearch) {
                    if (currentType == type) {
                        results.add(result);
                    }
                } else {
                    if ((currentType == AnnotationTypeEnum.NOTE || result.getType() == AnnotationTypeEnum.HIGHLIGHT)) {
                        results.add(result);
                    }
                }
            }
        } else {
            results = null;
        }
        return results;
    }

    @Override
    public List<ISearchResult> search(String searchedText) {
        List<ISearchResult> searchResults = new ArrayList<>();
        // A null type is accepted here because the non-full path filters on NOTE and HIGHLIGHT
        // itself.
        List<IAnnotation> notes = findAnnotations(searchedText, null, false);
        if (notes != null) {
            for (IAnnotation note : notes) {
                Map<String, String> viewResultInformations = new HashMap<>();
                viewResultInformations.put("ralvavan.Multi_SearchedText_SearchResult", searchedText);
                // Placeholder path, since each result stands for an issue rather than a page.
                viewResultInformations.put("ralvavan.Page_Path_SearchResult", "0/0/0");
                viewResultInformations.put("ralvavan.Page_IssueId_SearchResult", note.getIssueId());
                searchResults.add(createSearchResult(viewResultInformations, "ralvavan.Note_SearchResult"));
            }
        }
        return searchResults;
    }

    @Override
    public List<ISearchResult> fullSearch(String searchedText, int limit) {
        List<ISearchResult> searchResults = new ArrayList<>();
        // Two queries, one per type, each grouped by id; an annotation can appear in at most one
        // list because each row has one type.
        List<IAnnotation> notes = findAnnotations(searchedText, AnnotationTypeEnum.NOTE, true);
        List<IAnnotation> highlights = findAnnotations(searchedText, AnnotationTypeEnum.HIGHLIGHT, true);

        // Highlights are added before notes, but the final sort reorders the combined list by
        // creation date.
        if (highlights != null) {
            for (IAnnotation highlight : highlights) {
                Map<String, String> informations = new HashMap<>();
                informations.put("ralvavan.Multi_SearchedText_SearchResult", searchedText);
                informations.put("ralvavan.Page_IssueId_SearchResult", highlight.getIssueId());
                informations.put("ralvavan.Page_Path_SearchResult", highlight.getPath());
                informations.put("ralvavan.Highlight_Text_SearchResult", highlight.getText());
                // The int color is stored as its decimal string, since every map value is a
                // String.
                informations.put("ralvavan.Highlight_Color_SearchResult", Integer.toString(highlight.getColor()));
                // The sort below reads this string back with Long.valueOf, so it has to be a
                // decimal number.
                informations.put("ralvavan.Annotation_CreationDate_SearchResult", highlight.getCreationDate().toString());
                informations.put("ralvavan.Annotation_ModificationDate_SearchResult", highlight.getModificationDate().toString());
                informations.put("ralvavan.Annotation_Metadata_SearchResult", highlight.getMetadata());
                ISearchResult searchResult;
                // A failure is logged and that highlight is left out; notes are handled the same
                // way below.
                try {
                    searchResult = _searchResultFactory.createSearchResult("ralvavan.Highlight_SearchResult");
                    searchResult.processSearchResult(informations);
                    searchResults.add(searchResult);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (notes != null) {
            for (IAnnotation note : notes) {
                Map<String, String> informations = new HashMap<>();
                informations.put("ralvavan.Multi_SearchedText_SearchResult", searchedText);
                informations.put("ralvavan.Page_IssueId_SearchResult", note.getIssueId());
                informations.put("ralvavan.Page_Path_SearchResult", note.getPath());
                informations.put("ralvavan.Note_Title_SearchResult", note.getTitle());
                informations.put("ralvavan.Note_Note_SearchResult", note.getNote());
                informations.put("ralvavan.Annotation_CreationDate_SearchResult", note.getCreationDate().toString());
                informations.put("ralvavan.Annotation_ModificationDate_SearchResult", note.getModificationDate().toString());
                informations.put("ralvavan.Annotation_Metadata_SearchResult", note.getMetadata());
                ISearchResult searchResult;
                try {
                    searchResult = _searchResultFactory.createSearchResult("ralvavan.Note_SearchResult");
                    searchResult.processSearchResult(informations);
                    searchResults.add(searchResult);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        //Sort by CreationDate. Just if it is the right instance
        Collections.sort(searchResults, new Comparator<ISearchResult>() {
            @Override
            public int compare(ISearchResult lhs, ISearchResult rhs) {

                // When either side is another result class, 1 is returned without reading any
                // date.
                if (!(lhs instanceof AnnotationSearchResult) || !(rhs instanceof AnnotationSearchResult)) {
                    return 1;
                }

                Map<String, String> lhsInformations = lhs.getInformations();
                Map<String, String> rhsInformations = rhs.getInformations();

                // The creation dates are compared as millisecond counts, so order follows the full
                // creation time, oldest first.
                long lhsDate = Long.valueOf(lhsInformations.get("ralvavan.Annotation_CreationDate_SearchResult"));
                long rhsDate = Long.valueOf(rhsInformations.get("ralvavan.Annotation_CreationDate_SearchResult"));
                // Explicit comparison rather than subtraction, which cast to int could overflow
                // and flip the sign.
                return lhsDate < rhsDate ? -1 : (lhsDate == rhsDate ? 0 : 1);
            }
        });

        return searchResults;
    }
}
