/*
 * A ListView that turns row clicks into expanding and collapsing a tree. Its own item click
 * listener first forwards the click to any listener the caller registered. It then asks the glue
 * adapter whether the row is expanded and dispatches the opposite change, which updates the glue
 * structure before informing the TreeListViewListener. setTreeAdapter wraps the tree in a
 * TreeGlueAdapter and installs it as the list's adapter.
 */
package com.ralvavan.framework.utils.widgets.treelist;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class TreeListView extends ListView {

    protected TreeGlueAdapter _glueAdapter;

    protected OnItemClickListener _clickListener;

    protected TreeListViewListener _listener;

    protected ITreeAdapter _treeAdapter;

    /* Constructors */

    public TreeListView(Context c) {
        super(c);
        // Register the group click
        super.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Dispatch user's click event
                if (_clickListener != null) {
                    _clickListener.onItemClick(parent, view, position, id);
                }

                // Dispatch the collapse/expand event
                if (_glueAdapter != null) {
                    if (_glueAdapter.isExpanded(position)) {
                        dispatchGroupCollapsed(position);
                    } else {
                        dispatchGroupExpanded(position);
                    }
                }
            }

        });

    }

    // Listener dispatch

    protected void dispatchGroupCollapsed(int position) {
        // The structure changes before the listener is called, so the listener sees the updated
        // rows.
        if (_glueAdapter != null) {
            _glueAdapter.onGroupCollapsed(position);
        }
        if (_listener != null) {
            _listener.onGroupCollapsed(position);
        }
    }

    protected void dispatchGroupExpanded(int position) {
        if (_glueAdapter != null) {
            _glueAdapter.onGroupExpanded(position);
        }
        if (_listener != null) {
            _listener.onGroupExpanded(position);
        }

    }


    /* Accessors / Mutators */

    public ITreeAdapter getTreeAdapter() {
        return _treeAdapter;
    }

    /**
     * As the click event is used to update the internal structure, user should use the appropriate
     * methods to register for events.
     *
     * @param listener
     */
    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        // Stores the caller's listener instead of replacing the internal one, which must stay in
        // place for clicks to keep toggling groups.
        _clickListener = listener;
    }

    public void setTreeAdapter(ITreeAdapter treeView) {

        _treeAdapter = treeView;

        // A null tree adapter also clears the list's adapter.
        _glueAdapter = treeView != null ? new TreeGlueAdapter(treeView) : null;
        super.setAdapter(_glueAdapter);
    }
}
