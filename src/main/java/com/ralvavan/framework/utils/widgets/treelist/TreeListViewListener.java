package com.ralvavan.framework.utils.widgets.treelist;

/**
 * Told when a group of a tree list is expanded or collapsed.
 */
public interface TreeListViewListener {

    void onGroupExpanded(int groupPosition);

    void onGroupCollapsed(int groupPosition);
}
