/*
 * Adapter for the outer pager, with one item per article of an AVEDocument. getView builds or
 * reuses a LayoutPagerArticle, tells it whether its position lies ahead of the pager's pending or
 * current screen, and then hands it the article. getPage answers with the page the article is
 * showing now, so the base class picks the transition between two articles from their current
 * pages.
 */
package com.ralvavan.dp.reader.widget.pager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.navigation.LayoutPagerArticle;
import com.ralvavan.dp.reader.engine.navigation.OnPagerChangeListener;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;

public class PagerAdapterArticle extends PagerAdapter {

    private AVEDocument _aveDocument;
    private OnPagerChangeListener _onPagerChangeListener;
    /**
     * Both listeners are read only when a new LayoutPagerArticle is created, so setting them later
     * does not reach views that are reused.
     */
    private PagerLayout.OnScreenSwitchListener _onScreenSwitchListener;

    public PagerAdapterArticle(AVEDocument aveDocument) {
        _aveDocument = aveDocument;
    }

    @Override
    public int getCount() {

        // Unlike getItem, this assumes the document and its article list are non-null.
        return _aveDocument.getArticles().size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null; a negative position is not checked and reaches
        // List.get, which throws.
        if (_aveDocument != null && _aveDocument.getArticles() != null && position < _aveDocument.getArticles().size()) {
            return _aveDocument.getArticles().get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Page getPage(Context context, int position) {
        // Uses the article's current page rather than its first, so transitions start from where
        // the reader is inside each article.
        final Article article = (Article) getItem(position);

        if (article != null) {
            return article.getCurrentPage(context);
        }

        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutPagerArticle layoutPagerArticle;
        if (convertView == null) {
            layoutPagerArticle = new LayoutPagerArticle(parent.getContext(), _aveDocument, _onPagerChangeListener, _onScreenSwitchListener);
        }
        else {
            layoutPagerArticle = (LayoutPagerArticle) convertView;
        }

        // Set on every call because a reused view may have shown another position.
        layoutPagerArticle.setPagerIndex(position);
        Article article = _aveDocument.getArticles().get(position);

        // The parent must be a Pager; any other ViewGroup fails the cast.
        Pager pager = (Pager) parent;
        int currentPage = pager.getNextScreenIndex();
        // -1 is treated as no pending target, so the settled current page is used. With the pager
        // on 5, position 4 gives isForward false and positions 5 or more give true.
        if (currentPage == -1) {
            currentPage = pager.getCurrentPage();
        }

        boolean isForward = position - currentPage >= 0;

        layoutPagerArticle.updateModelNavigationPosition(isForward);
        layoutPagerArticle.updateModel(article);

        return layoutPagerArticle;
    }

    public void setPagerChangeListener(OnPagerChangeListener listener) {
        _onPagerChangeListener = listener;
    }

    public void setScreenSwitchListener(PagerLayout.OnScreenSwitchListener listener) {
        _onScreenSwitchListener = listener;
    }
}
