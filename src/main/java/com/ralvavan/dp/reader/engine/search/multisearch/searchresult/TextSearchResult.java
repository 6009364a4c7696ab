/*
 * Holds a text match in an issue, located by article, spread, page and PDF page index, and carries
 * a layout code, a preview path, a page name and a snippet. It round-trips through the same string
 * map as the other results, with the int fields stored as decimal strings. Results sort by article
 * index, then page name. Two results are equal when their article index and issue id match, so two
 * matches in the same article of the same issue count as one in hash-based collections.
 */
package com.ralvavan.dp.reader.engine.search.multisearch.searchresult;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

public class TextSearchResult extends PageSearchResult implements Comparable<TextSearchResult> {

    public static final String TEXT_ARTICLE_ID = "ralvavan.Text_ArticleId_SearchResult";
    public static final String TEXT_LAYOUT_CODE = "ralvavan.Text_LayoutCode_SearchResult";
    public static final String TEXT_SPREAD_ID = "ralvavan.Text_SpreadId_SearchResult";
    public static final String TEXT_PAGE_ID = "ralvavan.Text_PageId_SearchResult";
    public static final String TEXT_PREVIEW_PATH = "ralvavan.Text_PreviewPath_SearchResult";
    public static final String TEXT_PAGE_NAME = "ralvavan.Text_PageName_SearchResult";
    public static final String TEXT_INDEX_IN_PDF = "ralvavan.Text_IndexInPdf_SearchResult";
    public static final String TEXT_SNIPPET = "ralvavan.Text_Snippet_SearchResult";

    /**
     * compareTo, equals and hashCode all use this value, so changing it while a result sits in a
     * hash-based collection breaks lookups there.
     */
    private int _articleId;
    private String _layoutCode;
    private int _spreadId;
    private int _pageId;
    private String _previewPath;
    private String _pageName;
    private int _indexInPdf;
    private String _snippet;

    public TextSearchResult(Context context) {
        super(context);
    }

    @Override
    public int compareTo(TextSearchResult another) {
        // Orders by article index, then by page name.
        if (this.getArticleIndex() != another.getArticleIndex()) {
            return this.getArticleIndex() < another.getArticleIndex() ? -1 : 1;
        }

        return this.getPageName().compareTo(another.getPageName());
    }

    @Override
    public int hashCode() {
        // The hash mixes the same two values that equals compares, so equal results hash alike.
        // For article 2 and a null issue id the hash is 62.
        return 31 * _articleId + (_issueId == null ? 0 : _issueId.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof TextSearchResult) {
            // Fields such as the page, the snippet and the path are ignored. A null issue id on
            // this object throws NullPointerException when the article indexes match.
            if (this._articleId == ((TextSearchResult) o).getArticleIndex() && this._issueId.equals(((TextSearchResult) o).getIssueId())) {
                return true;
            }
        }

        return false;
    }

    public int getArticleIndex() {
        return _articleId;
    }

    @Override
    public Map<String, String> getInformations() {
        // The int fields are always written as decimal strings, so an unset index appears as "0";
        // the string fields may be put as null.
        Map<String, String> map = super.getInformations();
        map.put(TEXT_ARTICLE_ID, Integer.toString(_articleId));
        map.put(TEXT_LAYOUT_CODE, _layoutCode);
        map.put(TEXT_SPREAD_ID, Integer.toString(_spreadId));
        map.put(TEXT_PAGE_ID, Integer.toString(_pageId));
        map.put(TEXT_PREVIEW_PATH, _previewPath);
        map.put(TEXT_PAGE_NAME, _pageName);
        map.put(TEXT_INDEX_IN_PDF, Integer.toString(_indexInPdf));
        map.put(TEXT_SNIPPET, _snippet);
        return map;
    }

    public String getLayout() {
        return _layoutCode;
    }

    public int getPageIndex() {
        return _pageId;
    }

    public String getPageName() {
        return _pageName;
    }

    public int getPdfPageIndex() {
        return _indexInPdf;
    }

    public String getPreviewPath() {
        return _previewPath;
    }

    public String getSnippet() {
        return _snippet;
    }

    public int getSpreadIndex() {
        return _spreadId;
    }

    @Override
    public void processSearchResult(Map<String, String> informationMap) throws Exception {

        // The parent validates the path, the issue id and the searched text first. Keys are then
        // read in field order, and empty or missing entries keep the current value. A non-numeric
        // index such as "p3" in the spread entry makes Integer.parseInt throw
        // NumberFormatException after the article index and the layout code are already updated.
        super.processSearchResult(informationMap);

        String articleId = informationMap.get(TEXT_ARTICLE_ID);
        String layoutCode = informationMap.get(TEXT_LAYOUT_CODE);
        String spreadId = informationMap.get(TEXT_SPREAD_ID);
        String pageId = informationMap.get(TEXT_PAGE_ID);
        String previewPath = informationMap.get(TEXT_PREVIEW_PATH);
        String pageName = informationMap.get(TEXT_PAGE_NAME);
        String indexInPdf = informationMap.get(TEXT_INDEX_IN_PDF);
        String snippet = informationMap.get(TEXT_SNIPPET);

        if (!TextUtils.isEmpty(articleId)) {
            _articleId = Integer.parseInt(articleId);
        }
        if (!TextUtils.isEmpty(layoutCode)) {
            _layoutCode = layoutCode;
        }
        if (!TextUtils.isEmpty(spreadId)) {
            _spreadId = Integer.parseInt(spreadId);
        }
        if (!TextUtils.isEmpty(pageId)) {
            _pageId = Integer.parseInt(pageId);
        }
        if (!TextUtils.isEmpty(previewPath)) {
            _previewPath = previewPath;
        }
        if (!TextUtils.isEmpty(pageName)) {
            _pageName = pageName;
        }
        if (!TextUtils.isEmpty(indexInPdf)) {
            _indexInPdf = Integer.parseInt(indexInPdf);
        }
        if (!TextUtils.isEmpty(snippet)) {
            _snippet = snippet;
        }

    }

    public void setArticleIndex(int articleIndex) {
        _articleId = articleIndex;
    }

    public void setLayout(String layout) {
        _layoutCode = layout;
    }

    public void setPageIndex(int pageIndex) {
        _pageId = pageIndex;
    }

    public void setPageName(String pageName) {
        _pageName = pageName;
    }

    public void setPdfPageIndex(int pdfPageIndex) {
        _indexInPdf = pdfPageIndex;
    }

    public void setPreviewPath(String previewPath) {
        _previewPath = previewPath;
    }

    public void setSnippet(String snippet) {
        _snippet = snippet;
    }

    public void setSpreadIndex(int spreadIndex) {
        _spreadId = spreadIndex;
    }

    @Override
    public String toString() {
        // The output is debug text, and it leaves out the article, layout, spread and page values.
        return "\nISSUE:" + this._issueId + "\nSEARCHED-TEXT:" + this._searchedText + "\nPATH:" + this._path +

        "\nPREVIEW:" + this._previewPath + "\nPAGE-NAME:" + this._pageName +

        "\nINDEX-IN-PDF:" + this._indexInPdf + "\nSNIPPET:" + this._snippet;
    }

}
