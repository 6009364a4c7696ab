package com.ralvavan.dp.reader.engine.search;

import com.ralvavan.dp.reader.model.locations.InternalPagePositionLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * One full-text hit: where it sits in the document, plus the text and paths used to display it.
 */
public class SearchResult implements Comparable<SearchResult> {
	
	int articleIndex;
	String searchedText;
	String docId;
	String docPath;
	String layout;
	int spreadIndex;
	int pageIndex;
	String pageName;
	int pdfPageIndex;
    String pdfPath;
    String previewPath;
	String snippet;

	/**
	 * Starts as an empty list; setOffsets replaces the list itself.
	 */
	List<OffsetResult> offsets = new ArrayList<OffsetResult>();
	private InternalPagePositionLocation _readerLocation;

    @Override
	public int compareTo(SearchResult searchResult) {
		// Orders by article index, then by page name; returns 0 only for the same article index
		// and page name. pageName must be non-null.
		if (getArticleIndex() != searchResult.getArticleIndex()) {
			return getArticleIndex() < searchResult.getArticleIndex() ? -1 : 1;
		} else {
			return getPageName().compareTo(searchResult.getPageName());
		}
	}

    @Override
    public boolean equals(Object o) {
        // Equality uses only searchedText, articleIndex and docId, so hits on different pages of
        // one article are equal. searchedText and docId must be non-null on this object.
        if (o != null && o instanceof SearchResult && searchedText.equals(((SearchResult) o).getSearchedText())
                && articleIndex == ((SearchResult) o).getArticleIndex()
                && docId.equals(((SearchResult) o).getDocId())) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = searchedText != null ? searchedText.hashCode() : 0;
        result = 31 * result + articleIndex;
        result = 31 * result + (docId != null ? docId.hashCode() : 0);
        return result;
    }

	/**
	 * @return the articleIndex
	 */
	public int getArticleIndex() {
		return articleIndex;
	}

	/**
	 * @return the docId
	 */
	public String getDocId() {
		return docId;
	}

	/**
	 * @return the docPath
	 */
	public String getDocPath() {
		return docPath;
	}

	/**
	 * @return the layout
	 */
	public String getLayout() {
		return layout;
	}

	/**
	 * The location object is created once and reused. Later calls reset it from the current fields
	 * as "article/spread/page", e.g. article 2, spread 5, page 1 gives "2/5/1".
	 */
	public InternalPagePositionLocation getLocation() {
		if (_readerLocation == null) {
			_readerLocation = new InternalPagePositionLocation(null, articleIndex, spreadIndex, pageIndex);
		} else {
			_readerLocation.setLocation(String.format("%d/%d/%d", articleIndex, spreadIndex, pageIndex));
		}
		
		return _readerLocation;
	}

	/**
	 * @return the offsets
	 */
	public List<OffsetResult> getOffsets() {
		return offsets;
	}

	/**
	 * @return the pageIndex
	 */
	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * @return the pageName
	 */
	public String getPageName() {
		return pageName;
	}

	/**
	 * @return the pdfPageIndex
	 */
	public int getPdfPageIndex() {
		return pdfPageIndex;
	}

	/**
	 * @return the pdfPath
	 */
	public String getPdfPath() {
		return pdfPath;
	}

	/**
	 * @return the previewPath
	 */
	public String getPreviewPath() {
		return previewPath;
	}

	/**
	 * @return the searchedText
	 */
	public String getSearchedText() {
		return searchedText;
	}

	public String getSnippet() {
		return snippet;
	}
	
	/**
	 * @return the spreadIndex
	 */
	public int getSpreadIndex() {
		return spreadIndex;
	}

	/**
	 * @param articleIndex the articleIndex to set
	 */
	public void setArticleIndex(int articleIndex) {
		this.articleIndex = articleIndex;
	}

	/**
	 * @param docId the docId to set
	 */
	public void setDocId(String docId) {
		this.docId = docId;
	}

	/**
	 * @param docPath the docPath to set
	 */
	public void setDocPath(String docPath) {
		this.docPath = docPath;
	}

	/**
	 * @param layout the layout to set
	 */
	public void setLayout(String layout) {
		this.layout = layout;
	}

	/**
	 * @param offsets the offsets to set
	 */
	public void setOffsets(List<OffsetResult> offsets) {
		this.offsets = offsets;
	}

	/**
	 * @param pageIndex the pageIndex to set
	 */
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	/**
	 * @param pageName the pageName to set
	 */
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	/**
	 * @param pdfPageIndex the pdfPageIndex to set
	 */
	public void setPdfPageIndex(int pdfPageIndex) {
		this.pdfPageIndex = pdfPageIndex;
	}

	/**
	 * @param pdfPath the pdfPath to set
	 */
	public void setPdfPath(String pdfPath) {
		this.pdfPath = pdfPath;
	}

	/**
	 * @param previewPath the previewPath to set
	 */
	public void setPreviewPath(String previewPath) {
		this.previewPath = previewPath;
	}

	/**
	 * @param searchedText the searchedText to set
	 */
	public void setSearchedText(String searchedText) {
		this.searchedText = searchedText;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}
	
	/**
	 * @param spreadIndex the spreadIndex to set
	 */
	public void setSpreadIndex(int spreadIndex) {
		this.spreadIndex = spreadIndex;
	}

}
