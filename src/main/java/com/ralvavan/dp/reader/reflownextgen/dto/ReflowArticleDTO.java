/*
 * Carries one table-of-contents entry for the reflow view, the theme to draw it in, and a listener
 * that is told the touch point when the article is clicked. Identity comes from the entry:
 * hashCode uses its ID, and equals compares ID and title.
 */
package com.ralvavan.dp.reader.reflownextgen.dto;

import android.graphics.Point;

import com.ralvavan.dp.reader.sdk.TableOfContentsService;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;

import java.util.Arrays;

public class ReflowArticleDTO {

    private TableOfContentsService.TableOfContentItem _tableOfContentItem;
    private UserInterfaceService.Theme _theme;
    private ReflowArticleListener _listener;

    public ReflowArticleListener getListener() {
        return _listener;
    }

    public interface ReflowArticleListener {
        void onArticleClicked(ReflowArticleDTO reflowArticle, Point touchLocation);
    }

    public TableOfContentsService.TableOfContentItem getTableOfContentItem() {
        return _tableOfContentItem;
    }

    public void setTableOfContentItem(TableOfContentsService.TableOfContentItem tableOfContentItem) {
        _tableOfContentItem = tableOfContentItem;
    }

    public UserInterfaceService.Theme getTheme() {
        return _theme;
    }

    public void setTheme(UserInterfaceService.Theme theme) {
        _theme = theme;
    }

    public void setListener(ReflowArticleListener listener) {
        _listener = listener;
    }

    /**
     * Hashes only the entry's ID. This stays consistent with equals, because equal objects always
     * share an ID. A null entry makes this throw.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]
                {
                        getTableOfContentItem().getId()

                });
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance is equal at once. Otherwise another ReflowArticleDTO with an equal ID
        // and title is equal, whatever its theme or listener.
        boolean equals = super.equals(obj);

        if (!equals && obj instanceof ReflowArticleDTO) {
            ReflowArticleDTO other = (ReflowArticleDTO) obj;

            equals =
                    (getTableOfContentItem().getId().equals(other.getTableOfContentItem().getId())
                            && (getTableOfContentItem().getTitle().equals(other.getTableOfContentItem().getTitle())));
        }

        return equals;
    }
}
