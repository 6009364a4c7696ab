/*
 * Adapter for the pages of one article, picked by index at construction. Each call resolves the
 * document's best layout for the stored Context and reads that layout's page list, so count, items
 * and views follow whatever getBestLayout returns at that moment. getView builds or reuses a
 * LayoutPagerPage and loads the page at the position into it.
 */
package com.ralvavan.dp.reader.widget.pager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.navigation.LayoutPagerPage;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.Page;

public class PagerAdapterPage extends PagerAdapter {

    private Context _context;
    private AVEDocument _document;
    /**
     * Index into the document's article list, fixed for the life of the adapter.
     */
    private int _articleIndex;

    public PagerAdapterPage(Context context, AVEDocument aveDocument, int articleIndex) {
        _context = context;
        _document = aveDocument;
        _articleIndex = articleIndex;
    }

    public int getArticleIndex() {
        return _articleIndex;
    }

    @Override
    public int getCount() {

        // No null checks here: the document, the article index and the resolved layout must all be
        // valid.
        LayoutDescription layoutDescription = _document.getBestLayout(_context);
        final Layout layout = _document.getArticles().get(_articleIndex).getLayout(layoutDescription);

        return layout.getPages().size();
    }

    @Override
    public Object getItem(int position) {
        if (_document != null) {
            final LayoutDescription layoutDescription = _document.getBestLayout(_context);
            final Layout layout = _document.getArticles().get(_articleIndex).getLayout(layoutDescription);

            // Out-of-range positions, negative ones included, give null instead of throwing.
            if (position >= 0 && position < layout.getPages().size()) {
                return layout.getPages().get(position);
            }
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Page getPage(Context context, int position) {
        if (position >= 0) {
            return (Page) getItem(position);
        }

        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutPagerPage layoutPage;
        if (convertView == null) {
            layoutPage = new LayoutPagerPage(_context);
        }
        else {
            layoutPage = (LayoutPagerPage) convertView;
        }

        layoutPage.setPagerIndex(position);
        // For a position outside the page list, updateModel receives null.
        layoutPage.updateModel((Page) getItem(position));

        return layoutPage;
    }
}
