/*
 * Describes one page thumbnail in the stack bar: the page, its preview path, a gap, and its
 * article and page indices. StackBar fills every field from the Page right after construction.
 */
package com.ralvavan.dp.reader.gui.browsebar.stackbar;

import com.ralvavan.dp.reader.model.Page;

public class StackBarPageModel {
    private String _thumbnailPath;
    private int _gap;
    private int _pageIndex;
    private int _articleIndex;

    private Page _page;

    public StackBarPageModel(Page page) {
        super();
        _page = page;
        _thumbnailPath = "";
        // -1 marks an index as not yet set, until setPageIndex or setArticleIndex runs.
        _pageIndex = -1;
        _articleIndex = -1;
    }

    public int getArticleIndex() {
        return _articleIndex;
    }

    public int getGap() {
        return _gap;
    }

    public Page getPage() {
        return _page;
    }

    public int getPageIndex() {
        return _pageIndex;
    }

    public String getThumbnailPath() {
        return _thumbnailPath;
    }

    public void setArticleIndex(int articleIndex) {
        _articleIndex = articleIndex;
    }

    public void setGap(int gap) {
        _gap = gap;
    }

    public void setPage(Page page) {
        _page = page;
    }

    public void setPageIndex(int pageIndex) {
        _pageIndex = pageIndex;
    }

    public void setThumbnailPath(String thumbnailPath) {
        _thumbnailPath = thumbnailPath;
    }

}
