/*
 * Pairs one table-of-contents entry with the theme and click listener the cell uses to show it.
 * Equality and hashing look only at the wrapped entry, so two wrappers around the same entry
 * collapse into one element of a hash set.
 */
package com.pelnenex.gongchengshibaodian.reader.glasspane.reflow;

import com.ralvavan.dp.reader.sdk.TableOfContentsService;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;

import java.util.Arrays;

public class ReflowArticleItem {

    private TableOfContentsService.TableOfContentItem item;
    private ItemClickListener listener;
    private UserInterfaceService.Theme theme;

    public TableOfContentsService.TableOfContentItem getItem() {
        return item;
    }

    public void setItem(TableOfContentsService.TableOfContentItem item) {
        this.item = item;
    }

    public UserInterfaceService.Theme getTheme() {
        return theme;
    }

    public void setTheme(UserInterfaceService.Theme theme) {
        this.theme = theme;
    }

    public ItemClickListener getListener() {
        return listener;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The same instance is equal to itself. Another ReflowArticleItem is equal when the entry ids
     * are equal and the titles are both null or equal; theme and listener are ignored. Example:
     * wrappers around entries with id "a" and title "X" count as one.
     */
    public boolean equals(Object obj) {
        boolean equals = super.equals(obj);
        if (!equals && obj instanceof ReflowArticleItem)
            if (getItem().getId().equals(((ReflowArticleItem) obj).getItem().getId()) &&
                    (getItem().getTitle() == null ? ((ReflowArticleItem) obj).getItem().getTitle() == null
                            : getItem().getTitle().equals(((ReflowArticleItem) obj).getItem().getTitle())))
                equals = true;
            else
                equals = false;
      return equals;
    }

    /**
     * Hashes only the entry id, which keeps it consistent with equals because equal items share an
     * id; getItem() must be non-null here.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[]{getItem().getId()});
    }

    interface ItemClickListener {

        void onItemClick(ReflowArticleItem item);
    }
}
