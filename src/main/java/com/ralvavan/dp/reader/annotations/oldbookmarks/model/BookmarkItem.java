/*
 * Base for persisted bookmark entries that point to an article and a page. ORMLite stores each
 * annotated field as a column, gives each entry a generated numeric id, and links it to its
 * BookmarkIssue. Ordering, equality and hashing use only the article id and page id. So two
 * entries at the same place are equal, whatever their title, names or issue, and entries sort by
 * article, then by page.
 */
package com.ralvavan.dp.reader.annotations.oldbookmarks.model;

import com.j256.ormlite.field.DatabaseField;

public abstract class BookmarkItem implements Comparable<BookmarkItem>{

    public static final String TITLE = "title";

    /*
     * DATABASE SPECIFICS
     */

    public static final String ID_BOOKMARKISSUE = "IssueId";
    public static final String ID_BOOKMARK = "bookmarkId";
    public static final String ID_ARTICLEID = "articleId";
    public static final String ID_ARTICLENAME = "articleName";
    public static final String ID_PAGEID = "pageId";
    public static final String ID_PAGENAME = "pageName";

    /**
     * This field has no DatabaseField annotation, so it is never stored or loaded.
     */
    protected String idx_position;

    @DatabaseField(columnName = ID_ARTICLEID, index = true)
    protected Integer _articleId = 0;

    @DatabaseField(columnName = ID_PAGEID, index = true)
    protected Integer _pageId = 0;

    @DatabaseField(columnName = ID_ARTICLENAME, index = true)
    private String _articleName = "";

    @DatabaseField(columnName = ID_PAGENAME, index = true)
    private String _pageName = "";

    @DatabaseField(columnName = TITLE)
    protected String _title = "";

    /**
     * This stays null until ORMLite inserts the row and assigns the generated key, so
     * getBookmarkId returns null for an item that has not been saved.
     */
    @DatabaseField(columnName = ID_BOOKMARK, generatedId = true)
    protected Long _bookmarkId;

    /**
     * With foreignAutoRefresh, reading an item also loads the whole referenced issue rather than
     * only its id; the column name is the same as BookmarkIssue's id column.
     */
    @DatabaseField(columnName = ID_BOOKMARKISSUE, foreign = true, foreignAutoRefresh = true)
    protected BookmarkIssue _bookmarkIssue;

    public BookmarkItem(){
    }

    /**
     * The int ids are boxed into the Integer fields, so an item built here never has a null
     * article or page id.
     */
    public BookmarkItem(BookmarkIssue bookmarkIssue, int articleId,
                            int pageId, String articleName, String pageName, String title){
        _articleId = articleId;
        _pageId = pageId;
        setArticleName(articleName);
        setPageName(pageName);
        _title = title;
        _bookmarkIssue = bookmarkIssue;
    }

    /**
     * Compares by article id first, and by page id only when the articles match. For example,
     * (article 2, page 5) comes before (article 3, page 1), and (2, 1) comes before (2, 5).
     */
    @Override
    public int compareTo(BookmarkItem bookmark) {
        if(_articleId.equals(bookmark._articleId)) {
            return _pageId.compareTo(bookmark._pageId);
        }
        return _articleId.compareTo(bookmark._articleId);
    }

    @Override
    public boolean equals(Object otherObj) {
        if(otherObj==null){
            return false;
        }
        if(otherObj instanceof BookmarkItem){
            BookmarkItem other= (BookmarkItem)otherObj;
            // A null id on one side only matches a null id on the other side, so items loaded with
            // missing ids still compare without throwing.
            return (_articleId == null ? other._articleId == null : _articleId.equals(other._articleId))
                    && (_pageId == null ? other._pageId == null : _pageId.equals(other._pageId));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Follows the same fields as equals; for example, article 2 and page 5 give 31 * 2 + 5 =
        // 67.
        int result = _articleId == null ? 0 : _articleId.hashCode();
        return 31 * result + (_pageId == null ? 0 : _pageId.hashCode());
    }

    public int getArticleId() {
        return _articleId;
    }
    public String getArticleName() {
        return _articleName;
    }
    public Long getBookmarkId() {
        return _bookmarkId;
    }

    public BookmarkIssue getBookmarkIssue() {
        return _bookmarkIssue;
    }

    public int getPageId() {
        return _pageId;
    }
    public String getPageName() {
        return _pageName;
    }

    public String getTitle() {
        return _title;
    }

    public void setArticleName(String articleName) {
        _articleName = articleName;
    }
    public void setPageName(String pageName) {
        _pageName = pageName;
    }
    public void setTitle(String title) {
        this._title = title;
    }


}
