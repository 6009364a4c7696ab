/*
 * Holds an article title, a current thumbnail index and a list of thumbnail paths.
 * setThumbnailsPath copies the paths into the model's own list and leaves it empty for null. The
 * getter returns that list directly, so a caller's edits change the model.
 */
package com.ralvavan.dp.reader.gui.browsebar.stackbar;

import java.util.ArrayList;
import java.util.List;

public class StackBarModel {
    private List<String> _thumbnailsPath;
    private String _articleTitle;

    private int _currentIndexThumbnail;

    public StackBarModel() {
        super();
        _thumbnailsPath = new ArrayList<>();
        _articleTitle = "";
    }

    public String getArticleTitle() {
        return _articleTitle;
    }

    public int getCurrentIndexThumbnail() {
        return _currentIndexThumbnail;
    }

    public List<String> getThumbnailsPath() {
        return _thumbnailsPath;
    }

    public void setArticleTitle(String articleTitle) {
        _articleTitle = articleTitle;
    }

    public void setCurrentIndexThumbnail(int currentIndexThumbnail) {
        _currentIndexThumbnail = currentIndexThumbnail;
    }

    public void setThumbnailsPath(List<String> thumbnailsPath) {
        _thumbnailsPath.clear();
        if (thumbnailsPath != null) {
            _thumbnailsPath.addAll(thumbnailsPath);
        }

    }
}
