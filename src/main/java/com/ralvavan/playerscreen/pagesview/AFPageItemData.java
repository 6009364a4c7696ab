/*
 * Holds the page id, thumbnail URL and title for one grid cell; the item view displays the URL and
 * title.
 */
package com.ralvavan.playerscreen.pagesview;

public class AFPageItemData {

    private String _url;
    private String _title;
    private String _pageID;

    public AFPageItemData(String pageID, String url, String title) {
        _pageID = pageID;
        _url = url;
        _title = title;
    }

    public String getPageID() {
        return _pageID;
    }

    public String getTitle() {
        return _title;
    }

    public String getUrl() {
        return _url;
    }

}
