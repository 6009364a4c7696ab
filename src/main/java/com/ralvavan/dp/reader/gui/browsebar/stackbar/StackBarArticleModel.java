/*
 * Holds one stack bar entry: its title, article gap, a current thumbnail index and a list of page
 * models. The constructor starts with an empty list and an empty title. setPagesModel copies the
 * given elements into the model's own list, so later changes to the caller's list don't reach it.
 * getPagesModel returns that internal list itself, so edits made through it change the model.
 */
package com.ralvavan.dp.reader.gui.browsebar.stackbar;

import java.util.ArrayList;
import java.util.List;

public class StackBarArticleModel {
    private int _gap;

    private int _currentIndexThumbnail;

    private List<StackBarPageModel> _pagesModel;
    private String _articleTitle;

    public StackBarArticleModel() {
        super();
        _pagesModel = new ArrayList<>();
        _articleTitle = "";
    }

    public String getArticleTitle() {
        return _articleTitle;
    }

    public int getCurrentIndexThumbnail() {
        return _currentIndexThumbnail;
    }

    public int getGap() {
        return _gap;
    }

    public List<StackBarPageModel> getPagesModel() {
        return _pagesModel;
    }

    public void setArticleTitle(String articleTitle) {
        _articleTitle = articleTitle;
    }

    public void setCurrentIndexThumbnail(int currentIndexThumbnail) {
        _currentIndexThumbnail = currentIndexThumbnail;
    }

    public void setGap(int gap) {
        _gap = gap;
    }

    public void setPagesModel(List<StackBarPageModel> pagesModel) {
        // A null argument leaves the list empty.
        _pagesModel.clear();
        if (pagesModel != null) {
            _pagesModel.addAll(pagesModel);
        }
    }
}
